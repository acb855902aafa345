package gaia.cu5.caltools.vpu.processor.af.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.biasnonuniformity.dm.LineCommandBiases;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;
import gaia.cu5.caltools.vpu.processor.af.ObjectLogAfProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for an ObjectLog AF commands.
 * 
 */
public class ObjectLogAfProcessorTest extends CalibrationToolsTestCase {

    /**
     * Test data are read relative to the working directory, so the tests must run from the module
     * root.
     */
    private static final String ROOT_PATH = "data" + File.separator + "test" + File.separator + "PEMNU" + File.separator
            + "VAL";

    /**
     * Only this row's AL phasing offset is used to turn AF1 TDI indices into this strip's TDI
     * lines.
     */
    private static final CCD_ROW CCD_ROW_TO_TEST = CCD_ROW.ROW2;

    /** Object log to test */
    private static final File OBJECT_LOG_TEST_FILE = new File(ROOT_PATH + File.separator + "ObjectLogAFXP.gbin");

    /** Astro Observations file */
    private static final File ASTRO_OBS_FILE = new File(ROOT_PATH + File.separator + "AstroObservations_1716.gbin");

    /** File with the VS commands ranges */
    private static final String LINE_COMMANDS_FILE_FORMAT = ROOT_PATH + File.separator + "LineCommandBiases_%s.gbin";

    /** Input Ac shifts */
    private static final File AC_SHIFTS = new File(ROOT_PATH + File.separator + "AcShifts.gbin");

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectLogAfProcessorTest.class);

    private static final String CDB = ROOT_PATH + File.separator + "cdb";

    @Test
    public void testAF1() throws GaiaException {
        testStrip(CCD_STRIP.AF1);
    }

    @Test
    public void testAF2() throws GaiaException {
        testStrip(CCD_STRIP.AF2);
    }

    @Test
    public void testAF3() throws GaiaException {
        testStrip(CCD_STRIP.AF3);
    }

    @Test
    public void testAF4() throws GaiaException {
        testStrip(CCD_STRIP.AF4);
    }

    @Test
    public void testAF5() throws GaiaException {
        testStrip(CCD_STRIP.AF5);
    }

    @Test
    public void testAF6() throws GaiaException {
        testStrip(CCD_STRIP.AF6);
    }

    /**
     * AF7 to AF9 are excluded from the run, so only AF1 to AF6 are checked against the reference
     * line commands.
     */
    @Test
    @Ignore
    public void testAF7() throws GaiaException {
        testStrip(CCD_STRIP.AF7);
    }

    @Test
    @Ignore
    public void testAF8() throws GaiaException {
        testStrip(CCD_STRIP.AF8);
    }

    @Test
    @Ignore
    public void testAF9() throws GaiaException {
        testStrip(CCD_STRIP.AF9_WFS);
    }

    public void testStrip(CCD_STRIP ccdStrip) throws GaiaException {

        // The custom CDB is set up before anything else because the processor and the phasing
        // offset lookup both read from it.
        CalibrationToolsTestCase.setUpTheCustomCdb(CDB);
        LOGGER.info("Testing " + ccdStrip);

        // *** READ THE INPUT FILES *****
        // Read object log input file
        GbinReader<ObjectLogAFXP> objLogsReader = GbinFactory.getGbinReader(OBJECT_LOG_TEST_FILE);
        List<ObjectLogAFXP> objLogs = new ArrayList<>();
        objLogsReader.readAllToList(objLogs);
        objLogsReader.close();

        // Read line commands file
        GbinReader<LineCommandBiases> lineCommandsReader = GbinFactory.getGbinReader(new File(String.format(
                LINE_COMMANDS_FILE_FORMAT, ccdStrip)));
        List<LineCommandBiases> vsLineCommandBiases = new ArrayList<>();
        lineCommandsReader.readAllToList(vsLineCommandBiases);
        lineCommandsReader.close();

        // Read AC shifts
        GbinReader<AcShifts> reader = GbinFactory.getGbinReader(AC_SHIFTS);
        List<AcShifts> acShifts = new ArrayList<>();
        reader.readAllToList(acShifts);
        reader.close();

        // Check commands
        assertCommands(objLogs, ccdStrip, acShifts, vsLineCommandBiases);
    }

    /**
     * Utility method to get the TDI index ranges that should be ignored in assertCommands() from the Astro Observations
     * configured in the input file
     * 
     * @param ccdStrip
     * 
     * @return the TDI lines covered by the windows of unsuitable observations
     * @throws GaiaException
     */
    protected Set<Long> getTdiLinesToIgnoreFromAOs(CCD_STRIP ccdStrip) throws GaiaException {

        // Read astro observations
        GbinReader<AstroObservation> aoReader = GbinFactory.getGbinReader(ASTRO_OBS_FILE);
        List<AstroObservation> aos = new ArrayList<>();
        aoReader.readAllToList(aos);
        aoReader.close();

        Set<Long> tdiLinesToIgnore = new HashSet<>();
        for (AstroObservation ao : aos) {
            if (!isAoSuitable(ao, ccdStrip)) {
                // Every AL TDI line from the window's first to its last coordinate, both ends
                // included, is ignored.
                long[] windowAlCoord = BasicObservationUtils.getWindowAlCoords(ao, ccdStrip,
                                                                               SamplingStrategy.ACQUIRED);
                for (long i = windowAlCoord[0]; i <= windowAlCoord[1]; i++) {
                    tdiLinesToIgnore.add(i);
                }
            }
        }
        return tdiLinesToIgnore;
    }

    public void assertCommands(List<ObjectLogAFXP> reqData, CCD_STRIP ccdStrip, List<AcShifts> acShifts,
            List<LineCommandBiases> vsLineCommandBiases) throws GaiaException {

        // Get the TDI index ranges that should be ignored from the Astro Observations
        Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromAOs(ccdStrip);

        // Get commands from processor
        ObjectLogAfProcessor afProc = new ObjectLogAfProcessor(acShifts, true);
        // Braking samples are switched on so the test can also check that at least one was added
        // on each compared line.
        Map<Long, List<Command>> commandsMap = afProc.getCommands(reqData, ccdStrip);

        // Check differences for each TDI line
        for (LineCommandBiases lnCommands : vsLineCommandBiases) {
            Command[] vsCommands = lnCommands.getLineCommands();
            long af1TdiIndex = lnCommands.getAf1TdiIndex();
            // Compute regular AF TDI Line (phase offsets removal)
            long tdi = af1TdiIndex
                    + GaiaFactory.getCdbDataManager().getAlPhasingOffset(CCD_ROW_TO_TEST, ccdStrip,
                                                                         af1TdiIndex * Params.TDI_TO_NANOSEC);
            // Reference lines with no simulated commands, and lines covered by unsuitable windows,
            // are skipped rather than failed.
            if (commandsMap.containsKey(tdi)) {
                if (!tdiLinesToIgnore.contains(tdi)) {
                    // Compare commands
                    List<Command> simulatedCommands = commandsMap.get(tdi);
                    List<Command> simulatedNonBrakingCommands = getNonBrakingCommands(simulatedCommands);

                    // Only non-braking commands are compared one by one with the reference, so the
                    // order of the processor output must match the reference order.
                    Assert.assertEquals(vsCommands.length, simulatedNonBrakingCommands.size());
                    // Each compared line must carry at least one braking sample, so the test
                    // depends on every such line having a leading edge inside the sensitive range.
                    Assert.assertTrue(simulatedNonBrakingCommands.size() < simulatedCommands.size());
                    for (int i = 0; i < vsCommands.length; i++) {
                        Command simulatedCommand = simulatedNonBrakingCommands.get(i);
                        // This check never fails here, because braking commands were already
                        // filtered out.
                        if (simulatedCommand.getType() != Command.CommandType.BRAKING) {
                            byte decGClass = simulatedCommand.getGClass();
                            Assert.assertEquals(vsCommands[i].getSampleAcStart(),
                                                simulatedCommand.getSampleAcStart());
                            Assert.assertEquals(vsCommands[i].getSampleAcBinning(),
                                                simulatedCommand.getSampleAcBinning());
                            // Prescan commands are compared only on AC start and binning, because
                            // G class and FoV are checked only for other command types.
                            if (simulatedCommand.getType() != Command.CommandType.PRESCAN) {
                                // Commands not PRESCAN
                                Assert.assertEquals(vsCommands[i].getDs23().getSp1Class(), decGClass);
                                Assert.assertEquals(vsCommands[i].getDs23().getFov(), simulatedCommand.getFov());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Check whether an observation is suitable for VPU simulation.
     * 
     * @param ao
     * @param ccdStrip
     * @return false if the window is at the CCD edge, missing or has missing samples
     */
    private boolean isAoSuitable(AstroObservation ao, CCD_STRIP ccdStrip) {

        boolean isSuitable = true;

        // The checks run in order and the first that matches makes the window unsuitable; the
        // result is the same whichever one matches.
        if (AstroObservationUtils.isWindowAtCcdEdge(ao, ccdStrip)) {
            isSuitable = false;
        } else if (AstroObservationUtils.isMissingWindow(ao, ccdStrip)) {
            // Handle windows with missing image
            isSuitable = false;
        } else if (AstroObservationUtils.hasMissingSamples(ao, ccdStrip)) {
            // Handle windows with missing samples
            isSuitable = false;
        }
        return isSuitable;
    }

    /**
     * Return a list of commands without the braking samples
     * 
     * @param commands
     * @return the commands that are not braking samples
     */
    public static <T extends Command> List<T> getNonBrakingCommands(Collection<T> commands) {

        // Input order is kept, which the index-by-index comparison relies on.
        List<T> list = new ArrayList<>();

        for (T c : commands) {
            if (c.getType() != Command.CommandType.BRAKING) {
                list.add(c);
            }
        }
        return list;
    }
}
