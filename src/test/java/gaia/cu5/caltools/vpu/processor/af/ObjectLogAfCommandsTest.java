package gaia.cu5.caltools.vpu.processor.af;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AcShiftsImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The VPU commands of each TDI line of an AF strip rebuilt from object logs. Expected lines and AC
 * positions follow from the object logs: window centre = AF1 TDI + AL phasing of the strip, 18 lines; AC window of
 * 12 pixels centred on the AF1 AC coordinate, moved by the AC shift of the FOV; one command per pixel for a 2D
 * (class 0) window, one 12-pixel command for a 1D window; prescan commands first, a braking sample before each
 * leading edge.
 */
public class ObjectLogAfCommandsTest extends CalibrationToolsTestCase {

    /**
     * Shared with the XP command test.
     */
    public static final long T0 = TimeUtil.getApproxObmtNsFromRev(1000.0);
    /**
     * AC shifts of the two fields of view; both are applied on every strip.
     */
    public static final short SHIFT_FOV1 = 3;
    public static final short SHIFT_FOV2 = -2;

    /** An object log of ROW1 (SP variant: BP and RP windows allocated, SMO window on BP, above). */
    public static ObjectLogAFXP objectLog(long af1Obmt, int fovId, int af1Ac, int gClass, int priority) {
        ObjectLogAFXPImpl o = new ObjectLogAFXPImpl();
        // Row 1 always; FOV id 0 is FOV1.
        o.setTransitId(TransitIdParser.generateTransitId(af1Obmt / 50, (byte) fovId, (byte) 1, (short) af1Ac));
        o.setResRefTime((short) ((af1Obmt / 50) & 63));
        o.setGClass((byte) gClass);
        o.setGPriority((short) priority);
        o.setSpVariant((byte) 0x1B);
        return o;
    }

    /** One AC shift record of ROW1 from OBMT 0 on, for every strip (SM, AF2-AF9, BP, RP). */
    public static List<AcShifts> acShifts() {
        AcShiftsImpl s = new AcShiftsImpl();
        s.setCcdRow((byte) 1);
        // Time 0 makes the one record cover every later OBMT.
        s.setTime(0L);
        // Eleven entries: SM, AF2-AF9 and BP, RP (1 + 8 + 2).
        short[] f1 = new short[11];
        short[] f2 = new short[11];
        Arrays.fill(f1, SHIFT_FOV1);
        Arrays.fill(f2, SHIFT_FOV2);
        s.setShiftFov1(f1);
        s.setShiftFov2(f2);
        return Collections.singletonList(s);
    }

    static long firstLine(long af1Obmt, CCD_STRIP strip, int alLength) throws GaiaException {
        long centre = af1Obmt / Params.TDI_TO_NANOSEC
                + GaiaFactory.getCdbDataManager().getAlPhasingOffset(CCD_ROW.ROW1, strip, af1Obmt);
        // Integer division: an 18-line window starts 9 lines before the centre and ends 8 after
        // it.
        return centre - alLength / 2;
    }

    /** "TYPE acStart x binning" of each command of a line, in order. */
    public static List<String> describe(List<Command> line) {
        List<String> out = new ArrayList<>();
        for (Command c : line) {
            // E.g. "SOURCE 497x1".
            out.add(c.getType() + " " + c.getSampleAcStart() + "x" + c.getSampleAcBinning());
        }
        return out;
    }

    static void addSamples(List<String> line, String type, int acStart, int count, int binning) {
        for (int i = 0; i < count; i++) {
            // Each sample starts one binning after the one before.
            line.add(type + " " + (acStart + i * binning) + "x" + binning);
        }
    }

    static List<String> prescan(int secondBinning) {
        // Two prescan commands, the second binned by secondBinning.
        return new ArrayList<>(Arrays.asList("PRESCAN 1x1", "PRESCAN 2x" + secondBinning));
    }

    @Test
    public void commandsOfTwoFieldsOfView() throws GaiaException {
        // FOV1, 2D window at AF1 AC 500; FOV2, 1D window at AF1 AC 800, 40 lines later
        long t2 = T0 + 40 * Params.TDI_TO_NANOSEC;
        List<ObjectLogAFXP> logs = Arrays.asList(objectLog(T0, 0, 500, 0, 10), objectLog(t2, 1, 800, 2, 5));

        Map<Long, List<Command>> commands = new ObjectLogAfProcessor(acShifts(), true).getCommands(logs,
                CCD_STRIP.AF2);

        long first1 = firstLine(T0, CCD_STRIP.AF2, 18);
        long first2 = firstLine(t2, CCD_STRIP.AF2, 18);
        // 18 lines of each window, 18 + 18.
        Assert.assertEquals(36, commands.size());
        for (int l = 0; l < 18; l++) {
            List<String> line1 = prescan(12);
            // 500 - 6 + 3 = 497.
            int start1 = 500 - 6 + SHIFT_FOV1;
            line1.add("BRAKING " + (start1 - 1) + "x1");
            addSamples(line1, "SOURCE", start1, 12, 1);
            Assert.assertEquals(line1, describe(commands.get(first1 + l)));

            List<String> line2 = prescan(12);
            int start2 = 800 - 6 + SHIFT_FOV2;
            line2.add("BRAKING " + (start2 - 1) + "x1");
            // A 1D window is one command of 12 binned pixels.
            addSamples(line2, "SOURCE", start2, 1, 12);
            Assert.assertEquals(line2, describe(commands.get(first2 + l)));
        }
        // Index 3 is the first SOURCE command, after two PRESCAN and one BRAKING.
        Command c = commands.get(first1).get(3);
        Assert.assertEquals(0, c.getFov());
        Assert.assertEquals(10, c.getPriority());
        Assert.assertEquals(logs.get(0).getTransitId(), c.getTransiId());
    }

    /**
     * Conflicts and CCD edges: across fields of view the lower priority loses the samples that overlap; within one
     * field of view the later window is cut to its free part; a window over the last light-sensitive column (1979)
     * is cut there.
     */
    @Test
    public void conflictsAndCcdEdge() throws GaiaException {
        long tIntra = T0 + 100 * Params.TDI_TO_NANOSEC;
        long tEdge = T0 + 200 * Params.TDI_TO_NANOSEC;
        List<ObjectLogAFXP> logs = Arrays.asList(
                objectLog(T0, 0, 500, 0, 10), // FOV1 497..508
                objectLog(T0, 1, 509, 0, 5), // FOV2 501..512: keeps 509..512
                objectLog(tIntra, 0, 300, 2, 9), // FOV1 1D 297..308
                objectLog(tIntra, 0, 305, 2, 4), // FOV1 1D 302..313: cut to 309..313
                objectLog(tEdge, 0, 1975, 2, 7)); // FOV1 1D 1972..1983: cut to 1972..1979

        Map<Long, List<Command>> commands = new ObjectLogAfProcessor(acShifts(), true).getCommands(logs,
                CCD_STRIP.AF3);

        List<String> inter = prescan(12);
        // The same AF1 time puts both windows on the same lines; 497..508 from FOV1 and 509..512
        // from FOV2 give 16 samples behind one braking sample.
        inter.add("BRAKING 496x1");
        addSamples(inter, "SOURCE", 497, 16, 1);
        Assert.assertEquals(inter, describe(commands.get(firstLine(T0, CCD_STRIP.AF3, 18) + 5)));
        List<Command> interLine = commands.get(firstLine(T0, CCD_STRIP.AF3, 18) + 5);
        // Of the 19 commands the last is 512 (FOV2); the fifth from the end is 508 (FOV1).
        Assert.assertEquals(1, interLine.get(inter.size() - 1).getFov());
        Assert.assertEquals(0, interLine.get(inter.size() - 5).getFov());

        List<String> intra = prescan(12);
        // The cut window starts right after the first, so it gets no braking sample of its own.
        intra.addAll(Arrays.asList("BRAKING 296x1", "SOURCE 297x12", "SOURCE 309x5"));
        Assert.assertEquals(intra, describe(commands.get(firstLine(tIntra, CCD_STRIP.AF3, 18))));

        List<String> edge = prescan(12);
        // 1972..1979 is 8 pixels; line +17 is the last line of the window.
        edge.addAll(Arrays.asList("BRAKING 1971x1", "SOURCE 1972x8"));
        Assert.assertEquals(edge, describe(commands.get(firstLine(tEdge, CCD_STRIP.AF3, 18) + 17)));
    }

    @Test(expected = CalibrationToolsInvalidDataException.class)
    public void notAnAfStrip() throws GaiaException {
        // BP is not an AF strip.
        new ObjectLogAfProcessor(acShifts()).getCommands(Collections.singletonList(objectLog(T0, 0, 500, 0, 10)),
                CCD_STRIP.BP);
    }
}
