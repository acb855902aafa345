package gaia.cu5.caltools.vpu.processor.xp;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.vpu.processor.af.ObjectLogAfCommandsTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The VPU commands of an XP strip rebuilt from object logs. The 60-line XP window starts 28 lines
 * before its reference time (AF1 TDI + dynamic AL shift - (XP offset + shift) mod 4 + AL phasing); one command is
 * issued per 4-line macro-sample, and the SMO window lies one window width above the source window.
 */
public class ObjectLogXpCommandsTest extends CalibrationToolsTestCase {

    @Test
    public void bpCommandsWithSmoWindow() throws GaiaException {
        long t0 = ObjectLogAfCommandsTest.T0;
        // FOV1 at AF1 AC 700, G class 2, priority 8; SP variant 0x1B puts a BP window.
        ObjectLogAFXP log = ObjectLogAfCommandsTest.objectLog(t0, 0, 700, 2, 8);
        ObjectLogAFXP notOnBp = ObjectLogAfCommandsTest.objectLog(t0, 1, 1200, 2, 8);
        ((gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl) notOnBp).setSpVariant((byte) 0x10);

        Map<Long, List<Command>> commands = new ObjectLogXpProcessor(ObjectLogAfCommandsTest.acShifts(), true)
                .getCommands(Arrays.asList(log, notOnBp), CCD_STRIP.BP);

        short dynAlShift = GaiaFactory.getCdbDataManager().getVpuParameter(DynAlShift.class, CCD_ROW.ROW1, t0, true)
                .getDynAlShift()[0][0][700];
        // The XP offset is left at 0, so (XP offset + shift) mod 4 is dynAlShift % 4.
        long refTime = t0 / Params.TDI_TO_NANOSEC + dynAlShift - dynAlShift % 4
                + GaiaFactory.getCdbDataManager().getAlPhasingOffset(CCD_ROW.ROW1, CCD_STRIP.BP, t0);
        // 700 - 6 + 3 = 697.
        int acStart = 700 - 6 + ObjectLogAfCommandsTest.SHIFT_FOV1;
        List<String> expected = new ArrayList<>(Arrays.asList("PRESCAN 1x1", "PRESCAN 2x12",
                "BRAKING " + (acStart - 1) + "x1", "SOURCE " + acStart + "x12", "SMO " + (acStart + 12) + "x12"));

        // A 60-line window in 4-line macro-samples gives 15 commands.
        Assert.assertEquals(15, commands.size());
        for (int k = 0; k < 15; k++) {
            // Macro-samples start 28 lines before the reference time and follow each other every 4
            // lines.
            Assert.assertEquals(expected, ObjectLogAfCommandsTest.describe(commands.get(refTime - 28 + 4 * k)));
        }
    }
}
