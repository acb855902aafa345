package gaia.cu5.caltools.elsf.processor.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.ElsfDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.OptCorPartialProcessorJob;
import gaia.cu5.caltools.elsf.processor.OptCorPartialProcessor;
import gaia.cu5.caltools.elsf.util.BasisComponentSetUtil;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.MeanLsfUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link OptCorPartialProcessor}.
 */
public class OptCorPartialProcessorTest extends CalibrationToolsTestCase {

    protected static Logger logger = LoggerFactory.getLogger(OptCorPartialProcessorTest.class);

    /**
     * The fields are FOV, row, strip left name, gate and window class. The same format is used for
     * log lines and for output file names.
     */
    private static final String CALUNIT_FORMAT = "%s_%s_%s_%s_WC%d";

    private static final File ELSFCAL_DIR = new File("data/elsf/gaia.cu5.caltools.elsf.dm.ELSFCalibrator/07446-07450-F1R1Sm1Af1Af2");
    private static final File MEANLSF_GBIN_1D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_1D_ELSF-4.2.gbin");
    private static final File MEANLSF_GBIN_2D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_2D_ELSF-4.2.gbin");
    private static final File BASISCOMPONENTSET_GBIN_1D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_1D_ELSF-4.2.gbin");
    private static final File BASISCOMPONENTSET_GBIN_2D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_2D_ELSF-4.2.gbin");
    private static final File OPTCORHHPARTIAL_DIR = new File("data/elsf/gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial/07446-07450-F1R1Sm1Af1Af2");

    /**
     * This map is filled once in setUp and shared by every test. The calibration-unit comparator
     * keeps the iteration order fixed.
     */
    final static Map<CalibrationUnit, List<OptCorPartialProcessorJob>> optCorPartialProcessorJobsByCalUnit = new TreeMap<>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);

    /**
     * This is the OBMT (ns) of the breakpoint event, and it is also the split point for the
     * solution-id checks in testProcessor. If it changes, the event and the assertions move
     * together.
     */
    final static long ELSF_BREAKPOINT_NS = 160870300992000000l;
    /**
     * These expected solution ids must match the MeanLsf and BasisComponentSet records in the gbin
     * inputs that apply before and after the breakpoint.
     */
    static final long PRE_BREAKPOINT_MEANLSF_SOLID = 1;
    static final long POST_BREAKPOINT_MEANLSF_SOLID = 2;
    static final long PRE_BREAKPOINT_BCS_SOLID = 1;
    static final long POST_BREAKPOINT_BCS_SOLID = 2;

    /**
     * Set up the default CDB and create the jobs to test.
     * 
     * @throws GaiaException
     */
    @BeforeClass
    public static void setUp() throws GaiaException {

        setUpTheDefaultCdb();

        // Read meanLsfs
        List<MeanLsf> meanLsfs = new LinkedList<>();
        meanLsfs.addAll(IOUtil.<MeanLsf> readGbin(MEANLSF_GBIN_1D, MeanLsf.class));
        meanLsfs.addAll(IOUtil.<MeanLsf> readGbin(MEANLSF_GBIN_2D, MeanLsf.class));

        // Read BasisComponentSets
        List<BasisComponentSet> basisComponentSets = new LinkedList<>();
        basisComponentSets.addAll(IOUtil.<BasisComponentSet> readGbin(BASISCOMPONENTSET_GBIN_1D, BasisComponentSet.class));
        basisComponentSets.addAll(IOUtil.<BasisComponentSet> readGbin(BASISCOMPONENTSET_GBIN_2D, BasisComponentSet.class));

        // Create ElsfDataObmtEvent to signal MeanLsf/BCS discontinuities
        List<ElsfDataObmtEvent> elsfDataEvents = new LinkedList<>();
        final ElsfDataObmtEvent dataEvent = new ElsfDataObmtEventImpl();
        dataEvent.setDescription("#BREAKPOINT");
        dataEvent.setStartTime(ELSF_BREAKPOINT_NS);
        dataEvent.setEndTime(ELSF_BREAKPOINT_NS);
        // -128 is written into the FOV, row and strip fields as a single shared value, so that
        // this one event is not tied to a particular FOV, row or strip.
        dataEvent.setFov((byte) -128);
        dataEvent.setCcdRow((byte) -128);
        dataEvent.setCcdStrip((byte) -128);
        // The event is marked as a determination event and not an application event. The processor
        // is then expected to split its MeanLsf and BasisComponentSet choice at the breakpoint,
        // which is what testProcessor asserts.
        dataEvent.setIsApplicationEvent(false);
        dataEvent.setIsDeterminationEvent(true);
        elsfDataEvents.add(dataEvent);

        // Read ELSF Calibrators into time buckets
        Map<CalibrationUnit, Map<LongRange, List<ELSFCalibrator>>> elsfCalsByCalUnitTime = loadAndMapElsfCalibrators();

        // setUp builds one job per unit per time bucket, so two units and four buckets give eight
        // jobs.
        for (final CalibrationUnit calUnit : elsfCalsByCalUnitTime.keySet()) {

            CalibrationName calName = CalibrationName.OPTCOR1D;
            if (calUnit.is2D()) {
                calName = CalibrationName.OPTCOR2D;
            }

            // Grab the time buckets for this CalibrationUnit
            Map<LongRange, List<ELSFCalibrator>> elsfCalsByTime = elsfCalsByCalUnitTime.get(calUnit);

            // Create the jobs for this CalibrationUnit
            List<OptCorPartialProcessorJob> jobs = new LinkedList<>();

            // Get the MeanLsfs and BasisComponentSets corresponding this CalibrationUnit
            List<MeanLsf> meanLsf = MeanLsfUtil.findMeanLsfsForCalUnit(meanLsfs, calUnit);
            // The same MeanLsf and BasisComponentSet lists, covering both sides of the breakpoint,
            // are given to every job for this unit. Picking the right one by time is left to the
            // processor.
            List<BasisComponentSet> bcs = BasisComponentSetUtil.findBasisComponentSetsForCalUnit(basisComponentSets,
                calUnit);

            // Set the ELSFCalibrators for each time bucket and add the job to the list
            for (LongRange range : elsfCalsByTime.keySet()) {
                final OptCorPartialProcessorJob job = new OptCorPartialProcessorJob();
                // Each job spans exactly one bucket, with start and end taken from the range's
                // inclusive bounds.
                job.setBasisComponentSets(bcs);
                job.setCalibrators(elsfCalsByTime.get(range));
                job.setCalUnit(calUnit);
                job.setEndObmtNs(range.getMaximumLong());
                job.setMeanLsfs(meanLsf);
                job.setStartObmtNs(range.getMinimumLong());
                job.setCalibrationName(calName);
                // All jobs share a single event list instance.
                job.setElsfDataObmtEvents(elsfDataEvents);
                jobs.add(job);
            }

            // Add the Jobs for the current CalibrationUnit
            optCorPartialProcessorJobsByCalUnit.put(calUnit, jobs);
        }
    }

    /**
     * Create the set of CalibrationUnit(s) to test.
     * 
     * @return The Set of CalibrationUnit(s) to test
     */
    private static Set<CalibrationUnit> getCalUnitsToTest() {
        // Setup calibration units
        final FOV fov = FOV.FOV1;
        final CCD_ROW row = CCD_ROW.ROW1;
        final CCD_STRIP af2 = CCD_STRIP.AF2;
        final CCD_GATE g10 = CCD_GATE.GATE10;
        final CCD_GATE g0 = CCD_GATE.NOGATE;

        // The set uses the calibration-unit comparator, so contains() in loadAndMapElsfCalibrators
        // matches by that comparator, not by equals().
        Set<CalibrationUnit> calUnits = new TreeSet<>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
        // This creates one gated unit and one ungated unit with different window classes. The
        // window-class argument decides is2D() in setUp, which selects OPTCOR2D or OPTCOR1D.
        calUnits.add(new CalibrationUnit(fov, row, af2, g0, (byte) 1));
        calUnits.add(new CalibrationUnit(fov, row, af2, g10, (byte) 0));
        return calUnits;
    }

    /**
     * Create the consecutive set of time ranges to test.
     * 
     * @return The consecutive set of time ranges to test
     */
    private static LongRange[] getTimeRangesToTest() {
        // The range/cadence to use for each time bucket
        final long[] steps = {
            TimeUtil.getApproxObmtNsFromRev(7446),
            TimeUtil.getApproxObmtNsFromRev(7447),
            TimeUtil.getApproxObmtNsFromRev(7448),
            TimeUtil.getApproxObmtNsFromRev(7449),
            TimeUtil.getApproxObmtNsFromRev(7450)
            };

        // Each range ends one nanosecond before the next revolution starts, so the buckets are
        // contiguous and never overlap, and a calibrator exactly on a boundary falls into the
        // later bucket only. With steps at revolutions 7446 to 7450, four buckets cover 7446 up to
        // just before 7450.
        final LongRange[] ranges = { new LongRange(steps[0], steps[1] - 1), // 7446-7447
            new LongRange(steps[1], steps[2] - 1), // 7447-7448
            new LongRange(steps[2], steps[3] - 1), // 7448-7449
            new LongRange(steps[3], steps[4] - 1) // 7449-7450
        };
        return ranges;
    }

    /**
     * Load the ELSFCalibrators and map them into time buckets and the TreeMap by their corresponding CalibrationUnits.
     * 
     * @return The ELSFCalibrators mapped into time buckets and the TreeMap by their corresponding CalibrationUnits
     * @throws GaiaException
     */
    private static Map<CalibrationUnit, Map<LongRange, List<ELSFCalibrator>>> loadAndMapElsfCalibrators()
            throws GaiaException {

        // The time ranges to use
        final LongRange[] ranges = getTimeRangesToTest();

        // Setup calibration units
        final Set<CalibrationUnit> calUnits = getCalUnitsToTest();

        Map<CalibrationUnit, Map<LongRange, List<ELSFCalibrator>>> elsfCalsByCalUnitTime = new TreeMap<>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
        for (CalibrationUnit calUnit : calUnits) {
            // Instantiate the time buckets and the Map for this CalibrationUnit
            Map<LongRange, List<ELSFCalibrator>> elsfCalsByTime = new TreeMap<>((r1, r2) -> Long.compare(
                r1.getMinimumLong(), r2.getMinimumLong()));
            // Every range gets an empty list up front, so a bucket with no calibrators still
            // produces a job with an empty calibrator list.
            for (LongRange range : ranges) {
                elsfCalsByTime.put(range, new LinkedList<>());
            }

            elsfCalsByCalUnitTime.put(calUnit, elsfCalsByTime);
        }

        // The search recurses into subdirectories and takes only files with the .gbin extension.
        Collection<File> files = FileUtils.listFiles(ELSFCAL_DIR, new String[] { "gbin" }, true);
        for (File file : files) {

            List<ELSFCalibrator> elsfCals = IOUtil.<ELSFCalibrator> readGbin(file, ELSFCalibrator.class);

            // Map the ELSFCalibrators into their corresponding time bucket
            for (ELSFCalibrator elsfCal : elsfCals) {

                CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(elsfCal);

                // Filter out ELSFCalibrators that we don't need here
                if (!calUnits.contains(calUnit)) {
                    continue;
                }

                // Map the ELSFCalibrator into the corresponding time bucket
                LongRange range = null;
                // This is a linear search over the four ranges. A calibrator whose strip OBMT
                // falls before revolution 7446 or at or after 7450 gets no bucket.
                for (LongRange r : ranges) {
                    if (r.containsLong(elsfCal.getStripObmt())) {
                        range = r;
                        break;
                    }
                }

                // Filter out ELSFCalibrators with STRIP_OBMTs outside the bounds of our time ranges
                if (range != null) {
                    elsfCalsByCalUnitTime.get(calUnit).get(range).add(elsfCal);
                }
            }
        }

        // Log the number of ELSFCalibrators in each bucket
        for (CalibrationUnit calUnit : elsfCalsByCalUnitTime.keySet()) {

            final String calUnitStr = String.format(CALUNIT_FORMAT, calUnit.getSelFov(), calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());

            Map<LongRange, List<ELSFCalibrator>> elsfCalsByTime = elsfCalsByCalUnitTime.get(calUnit);

            for (LongRange range : elsfCalsByTime.keySet()) {

                double startObmtRev = TimeUtil.getObmtRev(range.getMinimumLong());
                double endObmtRev = TimeUtil.getObmtRev(range.getMaximumLong());

                int nElsfCals = elsfCalsByTime.get(range).size();
                String info = String.format("Loaded %d ELSFCalibrators for %s over %.1f -> %.1f [rev]", nElsfCals,
                    calUnitStr, startObmtRev, endObmtRev);
                logger.info(info);
            }
        }

        return elsfCalsByCalUnitTime;
    }

    /**
     * Tests that creating a processor and running it works. Does not write anything to disk.
     * 
     * @throws GaiaException
     */
    @Test
    public void testProcessorNoWrite() throws GaiaException {
        testProcessor(false);
    }

    /**
     * Test that creating a processor and running it works. Writes OpticalCorrectionsHHPartial(s) to disk.
     * <p>
     * This test is currently {@literal @}Ignored.
     * 
     * @throws GaiaException
     */
    @Ignore
    @Test
    public void testProcessorWrite() throws GaiaException {
        // This variant writes gbin files into the data tree, which is why it does not run by
        // default.
        testProcessor(true);
    }

    /**
     * Test that creating a processor works, and running it works.
     * 
     * @param writeOutputs
     *            True if output should be written to disk, false otherwise
     * @throws GaiaException
     */
    public void testProcessor(boolean writeOutputs) throws GaiaException {

        // Run the OptCorPartialProcessors for each job
        for (CalibrationUnit calUnit : optCorPartialProcessorJobsByCalUnit.keySet()) {
            for (OptCorPartialProcessorJob job : optCorPartialProcessorJobsByCalUnit.get(calUnit)) {

                OptCorPartialProcessor processor = new OptCorPartialProcessor(job);
                processor.run();

                // An empty result list passes these checks without running any assertion.
                List<OpticalCorrectionsHHPartial> partialSolutions = processor.getPartialSolutions();

                // Make sure all the correct MeanLsfs and BasisComponentSets are being used
                for (OpticalCorrectionsHHPartial partialSolution : partialSolutions) {

                    // A partial solution that starts exactly at the breakpoint counts as
                    // post-breakpoint.
                    if (partialSolution.getStartTime() < ELSF_BREAKPOINT_NS) {
                        Assert.assertEquals(partialSolution.getMeanLsfId(), PRE_BREAKPOINT_MEANLSF_SOLID);
                        Assert.assertEquals(partialSolution.getBasisComponentSetId(), PRE_BREAKPOINT_BCS_SOLID);
                    } else {
                        Assert.assertEquals(partialSolution.getMeanLsfId(), POST_BREAKPOINT_MEANLSF_SOLID);
                        Assert.assertEquals(partialSolution.getBasisComponentSetId(), POST_BREAKPOINT_BCS_SOLID);
                    }
                }

                if (writeOutputs) {
                    // Create a filename for the solution
                    final String calUnitStr = String.format(CALUNIT_FORMAT, calUnit.getSelFov(), calUnit.getSelCcdRow(),
                        calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());
                    double startObmtRev = TimeUtil.getObmtRev(job.getStartObmtNs());
                    double endObmtRev = TimeUtil.getObmtRev(job.getEndObmtNs());
                    // The revolution bounds use three decimals in the file name, so jobs with
                    // distinct start and end revolutions get distinct names within a unit.
                    String filename = String.format("elsf_ochh_partial.%s.%.3f-%.3f.gbin", calUnitStr, startObmtRev,
                        endObmtRev);
                    File file = new File(OPTCORHHPARTIAL_DIR, filename);

                    // Write the OpticalCorrectionsHHPartial(s)
                    logger.info("Writing " + partialSolutions.size() + " OpticalCorrectionsHHPartial(s) to file " + file.getAbsolutePath());
                    // Output goes into the test data directory next to the inputs.
                    IOUtil.writeGbin(file, partialSolutions, false);
                }
            }
        }
    }
}
