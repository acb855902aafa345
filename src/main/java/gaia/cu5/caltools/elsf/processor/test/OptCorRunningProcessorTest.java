/*
 * Loads partial optical-correction solutions from gbin files and sorts them by calibration unit
 * and by one-revolution time range. It then builds one OptCorRunningProcessor job per unit and
 * range and runs the jobs in chained order. setUp fills the static job map once per class, and
 * testProcessor reads it afterwards. Each call re-sorts every job list in place and resets each
 * job's direction and seed. The running solution a job produces becomes the seed of the next job
 * for the same unit, forwards or backwards in time.
 */
package gaia.cu5.caltools.elsf.processor.test;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.ElsfDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.OptCorRunningProcessorJob;
import gaia.cu5.caltools.elsf.processor.OptCorRunningProcessor;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.LongRange;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptCorRunningProcessorTest extends CalibrationToolsTestCase {

    protected static Logger logger = LoggerFactory.getLogger(OptCorRunningProcessorTest.class);

    /**
     * Label fields are FOV, CCD row, strip left name, gate and window class, the last written
     * after "WC". The label is used both in log messages and in output file names.
     */
    private static final String CALUNIT_FORMAT = "%s_%s_%s_%s_WC%d";

    private static final File OPTCORHHPARTIAL_DIR = new File(
            "data/elsf/gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial/"
                    + "07446-07450-F1R1Sm1Af1Af2");
    private static final File OPTCORHH_DIR = new File(
            "data/elsf/gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/"
                    + "07446-07450-F1R1Sm1Af1Af2");

    /**
     * Ordered by the calibration-unit comparator. The job lists are shared across test methods and
     * sorted in place by testProcessor, so their order on entry carries no meaning.
     */
    static final Map<CalibrationUnit, List<OptCorRunningProcessorJob>> optCorRunningProcessorJobsByCalUnit = new TreeMap<>(
            CalibrationUnitUtil.CAL_UNIT_COMPARATOR);

    @BeforeClass
    public static void setUp() throws GaiaException {

        setUpTheDefaultCdb();

        // The same single-event list is handed to every job. The event sits at one instant, with
        // start equal to end, and is flagged for determination but not for application.
        List<ElsfDataObmtEvent> elsfDataEvents = new LinkedList<>();
        ElsfDataObmtEvent dataEvent = new ElsfDataObmtEventImpl();
        dataEvent.setDescription("#BREAKPOINT");
        dataEvent.setStartTime(TimeUtil.getApproxObmtNsFromRev(7447.69912));
        dataEvent.setEndTime(TimeUtil.getApproxObmtNsFromRev(7447.69912));
        dataEvent.setFov((byte) -128);
        dataEvent.setCcdRow((byte) -128);
        dataEvent.setCcdStrip((byte) -128);
        dataEvent.setIsApplicationEvent(false);
        dataEvent.setIsDeterminationEvent(true);
        elsfDataEvents.add(dataEvent);

        // Every selected unit maps to all four time ranges, each with a list of partial solutions
        // that may be empty.
        Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHHPartial>>> pSolutionsByCalUnitTime = loadAndMapPartialSolutions();

        // Make a job for each of the calibration units and time ranges from
        // the partial solutions.
        for (CalibrationUnit calUnit : pSolutionsByCalUnitTime.keySet()) {

            // 2D units get the 2D calibration name; every other unit stays 1D.
            CalibrationName calName = CalibrationName.OPTCOR1D;
            if (calUnit.is2D()) {
                calName = CalibrationName.OPTCOR2D;
            }

            Map<LongRange, List<OpticalCorrectionsHHPartial>> optCorsByTime = pSolutionsByCalUnitTime
                    .get(calUnit);

            List<OptCorRunningProcessorJob> jobs = new LinkedList<>();

            for (LongRange range : optCorsByTime.keySet()) {

                OptCorRunningProcessorJob job = new OptCorRunningProcessorJob();

                job.setCalUnit(calUnit);
                // Both range ends are inclusive; the maximum is one nanosecond before the next
                // revolution step.
                job.setEndObmtNs(range.getMaximumLong());
                job.setStartObmtNs(range.getMinimumLong());

                job.setCalibrationName(calName);
                job.setElsfDataObmtEvents(elsfDataEvents);
                job.setPartialSolutions(optCorsByTime.get(range));
                // Placeholders only: testProcessor overwrites the direction and the seed solution
                // before each run.
                job.setIsForwards(false);
                job.setRunningSolution(null);

                jobs.add(job);
            }

            optCorRunningProcessorJobsByCalUnit.put(calUnit, jobs);
        }
    }

    /**
     * Two AF2 units on FOV1 row 1: ungated with window class 1, and gate 10 with window class 0.
     * Because the set uses the unit comparator, the contains check in the loader matches by that
     * comparator.
     */
    private static Set<CalibrationUnit> getCalUnitsToTest() {
        FOV fov = FOV.FOV1;
        CCD_ROW row = CCD_ROW.ROW1;
        CCD_STRIP af2 = CCD_STRIP.AF2;
        CCD_GATE g10 = CCD_GATE.GATE10;
        CCD_GATE g0 = CCD_GATE.NOGATE;
        Set<CalibrationUnit> calUnits = new TreeSet<>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
        calUnits.add(new CalibrationUnit(fov, row, af2, g0, (byte) 1));
        calUnits.add(new CalibrationUnit(fov, row, af2, g10, (byte) 0));
        return calUnits;
    }

    private static LongRange[] getTimeRangesToTest() {
        long[] steps = new long[] { TimeUtil.getApproxObmtNsFromRev(7446.0),
                TimeUtil.getApproxObmtNsFromRev(7447.0), TimeUtil.getApproxObmtNsFromRev(7448.0),
                TimeUtil.getApproxObmtNsFromRev(7449.0), TimeUtil.getApproxObmtNsFromRev(7450.0) };
        // Four adjacent ranges cover revolutions 7446 to 7450, for example [rev 7446, rev 7447 − 1
        // ns]. The −1 keeps a timestamp exactly on a step inside one range only.
        LongRange[] ranges = new LongRange[] { new LongRange(steps[0], steps[1] - 1),
                new LongRange(steps[1], steps[2] - 1), new LongRange(steps[2], steps[3] - 1),
                new LongRange(steps[3], steps[4] - 1) };
        return ranges;
    }

    private static Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHHPartial>>> loadAndMapPartialSolutions()
            throws GaiaException {
        LongRange[] ranges = getTimeRangesToTest();
        Set<CalibrationUnit> calUnits = getCalUnitsToTest();

        Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHHPartial>>> optCorsByCalUnitTime = new TreeMap<>(
                CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
        for (CalibrationUnit calUnit : calUnits) {

            // Keyed by range minimum, so iteration and the jobs built from it run in time order.
            Map<LongRange, List<OpticalCorrectionsHHPartial>> partialSolutionsByTime = new TreeMap<>(
                    (r1, r2) -> Long.compare(r1.getMinimumLong(), r2.getMinimumLong()));

            // Pre-filling every range ensures each unit gets a job for each range even when no
            // file contributes to it.
            for (LongRange range : ranges) {
                partialSolutionsByTime.put(range, new LinkedList<OpticalCorrectionsHHPartial>());
            }
            optCorsByCalUnitTime.put(calUnit, partialSolutionsByTime);
        }

        // Searches subdirectories recursively and keeps only files with the gbin extension.
        Collection<File> files = FileUtils.listFiles(OPTCORHHPARTIAL_DIR, new String[] { "gbin" }, true);
        for (File file : files) {
            List<OpticalCorrectionsHHPartial> optCors = IOUtil.readGbin(file,
                    OpticalCorrectionsHHPartial.class);

            for (OpticalCorrectionsHHPartial optCor : optCors) {

                CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);

                // Solutions for units outside the test set are dropped.
                if (!calUnits.contains(calUnit)) {
                    continue;
                }

                LongRange optCorRange = new LongRange(optCor.getStartTime(), optCor.getEndTime());

                LongRange range = null;
                // The range array is in time order and the loop stops at the first overlap. A
                // solution spanning a step boundary therefore goes to the earlier range; for
                // example, one covering rev 7446.8 to 7447.2 lands in the 7446 range.
                for (LongRange r : ranges) {
                    if (r.overlapsRange(optCorRange)) {
                        range = r;
                        break;
                    }
                }

                // A solution overlapping none of the four ranges is discarded.
                if (range != null) {
                    optCorsByCalUnitTime.get(calUnit).get(range).add(optCor);
                }
            }
        }

        // Logging only: reports how many partial solutions each unit and range received.
        for (CalibrationUnit calUnit : optCorsByCalUnitTime.keySet()) {

            String calUnitStr = String.format(CALUNIT_FORMAT, calUnit.getSelFov(), calUnit.getSelCcdRow(),
                    calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(),
                    calUnit.getSelWinClass());

            Map<LongRange, List<OpticalCorrectionsHHPartial>> optCorsByTime = optCorsByCalUnitTime
                    .get(calUnit);
            for (LongRange range : optCorsByTime.keySet()) {
                double startObmtRev = TimeUtil.getObmtRev(range.getMinimumLong());
                double endObmtRev = TimeUtil.getObmtRev(range.getMaximumLong());
                int nOptCors = optCorsByTime.get(range).size();
                String info = String.format(
                        "Loaded %d OpticalCorrectionsHHPartial for %s over %.1f -> %.1f [rev]",
                        nOptCors, calUnitStr, startObmtRev, endObmtRev);

                logger.info(info);
            }
        }

        return optCorsByCalUnitTime;
    }

    @Test
    public void testProcessorForwardsNoWrite() throws GaiaException {
        testProcessor(false, true);
    }

    @Test
    public void testProcessorBackwardsNoWrite() throws GaiaException {
        testProcessor(false, false);
    }

    /**
     * The write variants are ignored, so a default run never writes gbin files.
     */
    @Ignore
    @Test
    public void testProcessorForwardsWrite() throws GaiaException {
        testProcessor(true, true);
    }

    @Ignore
    @Test
    public void testProcessorBackwardsWrite() throws GaiaException {
        testProcessor(true, false);
    }

    /**
     * For each unit, jobs run in start-time order, ascending when isForwards and descending
     * otherwise. The first job gets a null seed. Each later job is seeded with one solution taken
     * from the previous job's output.
     */
    public void testProcessor(boolean writeOutputs, boolean isForwards) throws GaiaException {

        for (CalibrationUnit calUnit : optCorRunningProcessorJobsByCalUnit.keySet()) {

            String calUnitStr = String.format(CALUNIT_FORMAT, calUnit.getSelFov(), calUnit.getSelCcdRow(),
                    calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(),
                    calUnit.getSelWinClass());

            List<OptCorRunningProcessorJob> jobs = optCorRunningProcessorJobsByCalUnit.get(calUnit);

            if (isForwards) {
                // Sorting here rather than in setUp lets both directions reuse the same job lists.
                Collections.sort(jobs, (o1, o2) -> Long.compare(o1.getStartObmtNs(), o2.getStartObmtNs()));
            } else {
                Collections.sort(jobs, (o1, o2) -> Long.compare(o2.getStartObmtNs(), o1.getStartObmtNs()));
            }

            OpticalCorrectionsHH runningSolution = null;

            for (OptCorRunningProcessorJob job : jobs) {
                job.setIsForwards(isForwards);
                // Both setters must be called before the processor is constructed, because the
                // processor receives the job itself.
                job.setRunningSolution(runningSolution);

                double startObmtRev = TimeUtil.getObmtRev(job.getStartObmtNs());
                double endObmtRev = TimeUtil.getObmtRev(job.getEndObmtNs());
                logger.info(String.format("Executing %s over time range: %.3f -> %.3f [rev]", calUnitStr,
                        startObmtRev, endObmtRev));

                OptCorRunningProcessor processor = new OptCorRunningProcessor(job);
                processor.run();

                List<OpticalCorrectionsHH> runningSolutions = processor.getRunningSolutions();

                // Forwards, the last returned solution seeds the next (later) range; backwards,
                // the first seeds the next (earlier) range. An empty result list makes get throw
                // IndexOutOfBoundsException.
                if (isForwards) {
                    runningSolution = runningSolutions.get(runningSolutions.size() - 1);
                } else {
                    runningSolution = runningSolutions.get(0);
                }

                if (writeOutputs) {
                    // The file name combines the unit label with the job's start and end
                    // revolutions to three decimals, for example
                    // elsf_ochh.<label>.7446.000-7446.999.gbin (the end value is illustrative).
                    String filename = String.format("elsf_ochh.%s.%.3f-%.3f.gbin", calUnitStr, startObmtRev,
                            endObmtRev);
                    // Backwards output goes to a "backwards" subdirectory of the
                    // OpticalCorrectionsHH data directory, and forwards output replaces it with
                    // "forwards".
                    File outputSubDir = new File(OPTCORHH_DIR, "backwards");
                    if (isForwards) {
                        outputSubDir = new File(OPTCORHH_DIR, "forwards");
                    }
                    File file = new File(outputSubDir, filename);

                    logger.info("Writing " + runningSolutions.size() + " OpticalCorrectionsHH(s) to file "
                            + file.getAbsolutePath());
                    // Writes every running solution of this job, not only the one carried forward
                    // as the next seed.
                    IOUtil.writeGbin(file, runningSolutions, false);
                }
            }
        }
    }
}
