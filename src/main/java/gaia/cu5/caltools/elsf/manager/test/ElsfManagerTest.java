/*
 * Tests the ElsfManager that ElsfFactory builds, either from a list of EmpiricalLsfLibrary objects
 * or from a map of applicability OBMT to library. The tests check the manager's timeline of start
 * OBMT to solution id, the along-scan LSF and PSF samplers it returns, and the exceptions it
 * raises on bad input. Before each test, setUp loads the default CDB and rebuilds the shared
 * static manager from the first library in a gbin file. Most queries use the fixed keys from
 * getSolutionKey and getObservationKey, which cover row 5 and FOV2. Timeline tests instead build
 * small in-memory libraries with empty solution arrays, so only ids and times vary.
 */
package gaia.cu5.caltools.elsf.manager.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.EmpiricalLsfSolutionImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.EmpiricalLsfLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088SlcSampler;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSlcSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test methods in the ElsfManager.
 * <p>
 * In particular this checks for issues relating to missing LSF solutions within a library and getting PSFs.
 */
public class ElsfManagerTest extends CalibrationToolsTestCase {

    /** Logger. */
    protected Logger logger = LoggerFactory.getLogger(ElsfManagerTest.class);

    /**
     * Assertion messages shared by several tests: the first two label the key array (start OBMTs)
     * and the value array (solution ids) copied from a timeline, the third labels the sample-count
     * check.
     */
    private static final String ERROR_TIMELINE_KEY = "Incorrect timeline keys.";
    private static final String ERROR_TIMELINE_VAL = "Incorrect timeline values.";
    private static final String ERROR_LSF_LENGTH = "Sampled LSF has incorrect length.";

    /**
     * Path to a file containing an {@link EmpiricalLsfLibrary}.
     */
    private static final File ELSF_LIB_PATH = new File(
            "data/elsf/processor/test/ElsfValidationProcessorTest/EmpiricalLsfLibrary/elsf_ELSF-4.2.04500.00000-99999.00000_.gbin");

    /**
     * Path to a file containing an {@link EmpiricalLsfLibrary} with SLCs for along scan calibration units.
     */
    private static final File ELSF_SLC_LIB_PATH = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_DBVOR-65_with_slc_AF.04400.00000-99999.00000.gbin");

    /**
     * The OBMT of the {@link EmpiricalLsfLibrary} in {@link #ELSF_LIB_PATH}.
     * <p>
     * This value is obstensibly nominal. i.e., the ELSF manager <em>should</em> return a valid PSF for the test
     * methods that use it.
     */
    private static final long OBMT_NS = TimeUtil.getApproxObmtNsFromRev(4500.5);

    /**
     * The OBMT that is pre-timeline, based on the {@link EmpiricalLsfLibrary} in {@link #ELSF_LIB_PATH}.
     * <p>
     * This value should be earlier than the {@link #OBMT_NS}.
     */
    private static final long OBMT_NS_EARLY = TimeUtil.getApproxObmtNsFromRev(4000.0);

    /**
     * Instance of a ElsfManager that is correctly initialised with a default CDB.
     */
    private static ElsfManager manager;

    /**
     * Runs before every test, so the static manager is rebuilt each time from the unmodified file.
     * The default CDB is set up before the manager is created, and the new manager's timeline is
     * only logged, never asserted here.
     */
    @Before
    public void setUp() throws GaiaException {

        setUpTheDefaultCdb();
        manager = getElsfManager(ELSF_LIB_PATH);
        Map<Long, Long> timeLine = manager.getTimeLine();
        logTimeLine(timeLine);
    }

    /**
     * Builds a second manager from the library with SLCs. Every fixed 1D calibration unit must get
     * an ELSFLl088SlcSampler from getAlongScanLSF, and every fixed non-SM 2D unit must get an
     * EPSFGeneralisedShapeletsSlcSampler from getPSF.
     */
    @Test
    public void testLibraryWithSlcs() throws GaiaException {
        // create a manager with SLCs from the library
        ElsfManager managerWithSlcs = getElsfManager(ELSF_SLC_LIB_PATH);
        // all Calibration Units should now return an SLC sampler
        for (CalibrationUnit calUnit1d : ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D)) {
            // Each calibration unit is turned into the solution key used for the query, while the
            // observation key and OBMT_NS stay the same for every unit.
            ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit1d);
            ELSFSampler elsfSampler = managerWithSlcs.getAlongScanLSF(solKey, getObservationKey(), OBMT_NS);
            // A unit that yields the expected sampler passes silently; only a mismatch falls
            // through to building a readable label and failing.
            if (elsfSampler instanceof ELSFLl088SlcSampler) {
                continue;
            }
            // The label joins FOV, row, left strip name, gate and window class, so a unit with
            // window class 2 ends in "WC2".
            String calUnit = String.format("%s %s %s %s WC%d", calUnit1d.getSelFov(),
                    calUnit1d.getSelCcdRow(), calUnit1d.getSelCcdStrip().getLeftName(), calUnit1d.getSelGate(),
                    calUnit1d.getSelWinClass());
            Assert.fail(
                    "Expected " + ELSFLl088SlcSampler.class.getSimpleName() +
                            ", found " + elsfSampler.getClass().getSimpleName() +
                            " for " + calUnit
                    );
        }
        for (CalibrationUnit calUnit2d : ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D)) {
            ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit2d);
            EPSFSampler epsfSampler = managerWithSlcs.getPSF(solKey, getObservationKey(), OBMT_NS);
            // SM strips are skipped whatever sampler comes back, so only non-SM 2D units are
            // required to carry the shapelet SLC sampler.
            if (calUnit2d.getSelCcdStrip().isSm() || epsfSampler instanceof EPSFGeneralisedShapeletsSlcSampler) {
                continue;
            }
            if (calUnit2d.getSelCcdStrip().isSm()) {
                // SM has no SLCs
                continue;
            }
            String calUnit = String.format("%s %s %s %s WC%d", calUnit2d.getSelFov(),
                    calUnit2d.getSelCcdRow(), calUnit2d.getSelCcdStrip().getLeftName(), calUnit2d.getSelGate(),
                    calUnit2d.getSelWinClass());
            Assert.fail(
                    "Expected " + EPSFGeneralisedShapeletsSlcSampler.class.getSimpleName() +
                            ", found " + epsfSampler.getClass().getSimpleName() +
                            " for " + calUnit
                    );
        }
    }

    /**
     * Nominal case: OBMT_NS within the library's timeline and no gate, so the along-scan query
     * must return a sampler and evaluate without throwing.
     */
    @Test
    public void testSingleLibraryValid() throws GaiaException {

        queryManagerForAL(manager, OBMT_NS, CCD_GATE.NOGATE);
    }

    /**
     * Identical to the nominal case except for OBMT_NS_EARLY, which per its field contract lies
     * before the timeline; the query must throw a GaiaException.
     */
    @Test(expected = GaiaException.class)
    public void testSingleLibraryPreTimeline() throws GaiaException {

        queryManagerForAL(manager, OBMT_NS_EARLY, CCD_GATE.NOGATE);
    }

    /**
     * Identical to the nominal case except that the key uses GATE4 instead of NOGATE; the test
     * requires a GaiaException for it.
     */
    @Test(expected = GaiaException.class)
    public void testSingleLibraryNonNominalGate() throws GaiaException {

        queryManagerForAL(manager, OBMT_NS, CCD_GATE.GATE4);
    }

    /**
     * Removes every ROW5 solution from the library and requires the along-scan query for the
     * default ROW5 key to throw rather than return a sampler.
     */
    @Test(expected = GaiaException.class)
    public void testSingleLibraryMissingSolution() throws GaiaException {

        // Read in the library from the gbin.
        EmpiricalLsfLibrary lib = IOUtil.readGbin(ELSF_LIB_PATH, EmpiricalLsfLibrary.class).get(0);

        // remove the solutions for row5 from the library
        final List<EmpiricalLsfSolution> lsfSolutions = new LinkedList<EmpiricalLsfSolution>();
        // Keeps each solution whose row is not ROW5; getCcdRow maps the stored row value to the
        // enum before the comparison.
        for (EmpiricalLsfSolution lsfSolution : lib.getLsfSolutions()) {
            if (CCD_ROW.getCcdRow(lsfSolution.getCcdRow()) != CCD_ROW.ROW5) {
                lsfSolutions.add(lsfSolution);
            }
        }
        // The filtered list is written back as an array, so the library holds no solution for the
        // row that getSolutionKey always uses.
        lib.setLsfSolutions(lsfSolutions.toArray(new EmpiricalLsfSolution[lsfSolutions.size()]));

        // now create a new Manager using this modified Library.
        final List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();
        libraries.add(lib);
        // A fresh manager is required because the shared one was built from the unmodified file
        // and still holds the ROW5 solutions.
        ElsfManager managerTmp = ElsfFactory.getNewElsfManager(libraries);

        // we should not be able to get an AL LSF for the nominal ROW5.
        queryManagerForAL(managerTmp, OBMT_NS, CCD_GATE.NOGATE);
    }

    /**
     * Three libraries with ascending start times 100, 200, 300 and ids 1, 2, 3. The timeline keys
     * must equal those start times and the values the ids, in the same order.
     */
    @Test
    public void testNominalValidTimeline() throws GaiaException {

        logger.info("Testing ordered input Validity timeline...");
        final List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();
        long[] solIds = { 1l, 2l, 3l };
        long[] startObmts = { 100l, 200l, 300l };
        int numLib = solIds.length;
        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            lib.setStartTime(startObmts[libIdx]);
            // The libraries carry no solutions; the checks in the timeline tests depend only on
            // solution id and start time.
            lib.setLsfSolutions(new EmpiricalLsfSolutionImpl[] {});
            libraries.add(lib);
        }
        ElsfManager managerTmp = ElsfFactory.getNewElsfManager(libraries);

        Map<Long, Long> timeLine = managerTmp.getTimeLine();
        logTimeLine(timeLine);

        // Entries are copied into arrays in iteration order, so the array comparison also requires
        // getTimeLine to iterate by ascending start OBMT.
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        Assert.assertArrayEquals(ERROR_TIMELINE_KEY, startObmts, timeLineStarts);
        Assert.assertArrayEquals(ERROR_TIMELINE_VAL, solIds, timeLineSolIds);

    }

    /**
     * With a map as input, the map keys become the timeline keys. The timeline must read 150, 250,
     * 300 (not the start times 100, 200, 300), with the last library's applicability equal to its
     * start time.
     */
    @Test
    public void testNominalApplicTimeline() throws GaiaException {

        logger.info("Testing ordered input Applicibility timeline...");
        long[] solIds = { 1l, 2l, 3l };
        long[] startObmts = { 100l, 200l, 300l };
        long[] applicObmts = { 150l, 250l, 300l };
        int numLib = solIds.length;

        // The TreeMap already orders its keys, so the input reaches the factory sorted by
        // applicability OBMT.
        Map<Long, EmpiricalLsfLibrary> inputTimeLine = new TreeMap<Long, EmpiricalLsfLibrary>();
        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            lib.setStartTime(startObmts[libIdx]);
            lib.setLsfSolutions(new EmpiricalLsfSolutionImpl[] {});
            inputTimeLine.put(applicObmts[libIdx], lib);
        }

        ElsfManager managerLoc = ElsfFactory.getNewElsfManager(inputTimeLine);

        Map<Long, Long> timeLine = managerLoc.getTimeLine();
        logTimeLine(timeLine);

        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        Assert.assertArrayEquals(ERROR_TIMELINE_KEY, applicObmts, timeLineStarts);
        Assert.assertArrayEquals(ERROR_TIMELINE_VAL, solIds, timeLineSolIds);

    }

    /**
     * Like the nominal applicability case, but the second library is keyed by null instead of 250.
     * The factory must throw GaiaInvalidDataException, so the timeline checks below are reached
     * only if it does not.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullStartApplicTimeline() throws GaiaException {

        logger.info("Testing missing start time input Applicibility timeline...");
        long[] solIds = { 1l, 2l, 3l };
        long[] startObmts = { 100l, 200l, 300l };
        long[] applicObmts = { 150l, 250l, 300l };
        int numLib = solIds.length;

        // A HashMap is used because it accepts one null key, while a TreeMap with natural ordering
        // throws on put(null, ...).
        Map<Long, EmpiricalLsfLibrary> inputTimeLine = new HashMap<Long, EmpiricalLsfLibrary>();
        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            lib.setStartTime(startObmts[libIdx]);
            lib.setLsfSolutions(new EmpiricalLsfSolutionImpl[] {});
            if (libIdx == 1) {
                inputTimeLine.put(null, lib);
            } else {
                inputTimeLine.put(applicObmts[libIdx], lib);
            }
        }

        ElsfManager managerLoc = ElsfFactory.getNewElsfManager(inputTimeLine);

        Map<Long, Long> timeLine = managerLoc.getTimeLine();
        logTimeLine(timeLine);

        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        Assert.assertArrayEquals(ERROR_TIMELINE_KEY, applicObmts, timeLineStarts);
        Assert.assertArrayEquals(ERROR_TIMELINE_VAL, solIds, timeLineSolIds);

    }

    /**
     * Differs from the nominal applicability case only in the second time: 170 instead of 250,
     * which lies before that library's start of 200. The other pairs (150 against 100, 300 against
     * 300) are unchanged, and the factory must reject the map.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testInvalidStartApplicTimeline() throws GaiaException {

        logger.info("Testing invalid start time input Applicibility timeline...");
        long[] solIds = { 1l, 2l, 3l };
        long[] startObmts = { 100l, 200l, 300l };
        long[] applicObmts = { 150l, 170l, 300l };
        int numLib = solIds.length;

        Map<Long, EmpiricalLsfLibrary> inputTimeLine = new HashMap<Long, EmpiricalLsfLibrary>();
        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            logger.info("libIdx: " + libIdx);
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            lib.setStartTime(startObmts[libIdx]);
            lib.setLsfSolutions(new EmpiricalLsfSolutionImpl[] {});
            inputTimeLine.put(applicObmts[libIdx], lib);
        }

        // The returned manager is discarded; construction alone must raise the exception.
        ElsfFactory.getNewElsfManager(inputTimeLine);

    }

    /**
     * Ensure that the manager handles the case of shuffled Libraries based on the startObmt.
     * 
     * @throws GaiaException
     */
    @Test
    public void testUnorderedValidTimeline() throws GaiaException {

        // Input order is 300, 100, 200 with ids 3, 1, 2. The expected arrays require the timeline
        // sorted by start OBMT, with each id still paired to its own start time, for example id 3
        // with 300.
        logger.info("Testing unordered input Validity timeline...");
        final List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();
        long[] solIds = { 3l, 1l, 2l };
        long[] startObmts = { 300l, 100l, 200l };
        int numLib = solIds.length;
        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            lib.setStartTime(startObmts[libIdx]);
            lib.setLsfSolutions(new EmpiricalLsfSolutionImpl[] {});
            libraries.add(lib);
        }

        ElsfManager managerLoc = ElsfFactory.getNewElsfManager(libraries);

        Map<Long, Long> timeLine = managerLoc.getTimeLine();
        logTimeLine(timeLine);

        long[] expectedStartObmts = { 100l, 200l, 300l };
        long[] expectedSolIds = { 1l, 2l, 3l };
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        Assert.assertArrayEquals(ERROR_TIMELINE_KEY, expectedStartObmts, timeLineStarts);
        Assert.assertArrayEquals(ERROR_TIMELINE_VAL, expectedSolIds, timeLineSolIds);
    }

    @Test
    public void testUnorderedApplicTimeline() throws GaiaException {

        // Applicability times 350, 150, 250 are stored in a TreeMap, which sorts them. The check
        // is that each library stays paired with its own applicability time rather than its start
        // time, for example id 1 with 150.
        logger.info("Testing unordered input Applicability timeline...");
        long[] solIds = { 3l, 1l, 2l };
        long[] startObmts = { 300l, 100l, 200l };
        long[] applicObmts = { 350l, 150l, 250l };
        int numLib = solIds.length;

        Map<Long, EmpiricalLsfLibrary> inputTimeLine = new TreeMap<Long, EmpiricalLsfLibrary>();
        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            lib.setStartTime(startObmts[libIdx]);
            lib.setLsfSolutions(new EmpiricalLsfSolutionImpl[] {});
            inputTimeLine.put(applicObmts[libIdx], lib);
        }

        ElsfManager managerLoc = ElsfFactory.getNewElsfManager(inputTimeLine);

        Map<Long, Long> timeLine = managerLoc.getTimeLine();
        logTimeLine(timeLine);

        long[] expectedStartObmts = { 150l, 250l, 350l };
        long[] expectedSolIds = { 1l, 2l, 3l };
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        Assert.assertArrayEquals(ERROR_TIMELINE_KEY, expectedStartObmts, timeLineStarts);
        Assert.assertArrayEquals(ERROR_TIMELINE_VAL, expectedSolIds, timeLineSolIds);
    }

    /**
     * Ensure that an exception is thrown when an empty EmpiricalLsf list is used to construct the timeline.
     * 
     * @throws GaiaException
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testEmptyValidTimeLine() throws GaiaException {

        // An empty list holds no library to define any timeline entry, and the factory must reject
        // it with GaiaInvalidDataException.
        logger.info("Testing ElsfManager creation with empty EmpiricalLsfLibrary list...");
        final List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();

        ElsfFactory.getNewElsfManager(libraries);
    }

    /**
     * Ensure that an exception is thrown when a null EmpiricalLsf list is used to construct the timeline.
     * 
     * @throws GaiaException
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullValidTimeLine() throws GaiaException {

        logger.info("Testing ElsfManager creation with null EmpiricalLsfLibrary list...");
        // The typed local selects the List overload of getNewElsfManager; a bare null argument
        // would not compile, because both the List and Map overloads could take it.
        final List<EmpiricalLsfLibrary> libraries = null;

        ElsfFactory.getNewElsfManager(libraries);
    }
    
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullApplicTimeLine() throws GaiaException {
        
        // Same check as the null list, but the Map-typed local routes the null to the
        // applicability-map overload.
        logger.info("Testing null input applicability timeline...");
        
        Map<Long, EmpiricalLsfLibrary> timeLine = null;
        ElsfFactory.getNewElsfManager(timeLine);
        
    }
    
    @Test(expected = GaiaInvalidDataException.class)
    public void testEmptyApplicTimeLine() throws GaiaException {
        
        logger.info("Testing empty input applicability timeline...");
        
        // An empty TreeMap reaches the factory as a real object with no entries, and must be
        // rejected just like null.
        Map<Long, EmpiricalLsfLibrary> timeLine = new TreeMap<Long, EmpiricalLsfLibrary>();
        ElsfFactory.getNewElsfManager(timeLine);
        
    }

    /**
     * Queries by OBMT with the default 1D key (row 5, AF4, FOV2, window class 2). The SwsInfo is
     * built for the same row, strip, window class and FOV, and the sampled LSF must have exactly
     * 12 values.
     */
    @Test
    public void testAlongScanOBMT() throws GaiaException {

        final ElsfSolutionKey solKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        final SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(OBMT_NS, solKey.getCcdRow(), solKey.getCcdStrip(),
                solKey.getWinClass(), true, solKey.getSolutionKeyFoV());

        ELSFSampler sampler = manager.getAlongScanLSF(solKey, obsKey, OBMT_NS);

        double[] modelSamples = sampler.getModelSamples(swsInfo);
        Assert.assertEquals(ERROR_LSF_LENGTH, 12, modelSamples.length);

    }
    
    /**
     * Same check as testAlongScanOBMT, but the query passes an AstroObservation instead of an
     * OBMT. Its transit id and acquisition flags carry the observation's details to the manager,
     * and the result must again have 12 samples.
     */
    @Test
    public void testAlongScanAO() throws GaiaException {
        
        final ElsfSolutionKey solKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        final SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(OBMT_NS, solKey.getCcdRow(), solKey.getCcdStrip(),
                solKey.getWinClass(), true, solKey.getSolutionKeyFoV());
        
        final AstroObservation ao = new AstroObservationImpl();
        // The transit id is built from OBMT_NS divided by 50 with integer division, FOV2's index,
        // row 5's number and the value 1000. That value equals the window AC position set in
        // getObservationKey.
        final long transitId = TransitIdParser.generateTransitId(OBMT_NS / 50L, FOV.FOV2.getIndex(),
                CCD_ROW.ROW5.getCcdRowNumber(), (short) 1000);
        ao.setTransitId(transitId);
        // Ten flag bytes, indexed by strip number minus 3. Only the AF4 entry is set to 0x40 and
        // the others stay zero.
        final byte[] ccdAcqFlags = new byte[10];
        ccdAcqFlags[CCD_STRIP.AF4.getCcdStripNumber() - 3] = (byte) 0x40;
        ao.setCcdAcqFlags(ccdAcqFlags);
        
        ELSFSampler sampler = manager.getAlongScanLSF(solKey, obsKey, ao);

        double[] modelSamples = sampler.getModelSamples(swsInfo);
        Assert.assertEquals(ERROR_LSF_LENGTH, 12, modelSamples.length);
        
    }

    /**
     * Builds a 2D key by hand for AF4 with window class 0, whereas getSolutionKey(true) gives AF2,
     * then calls getPSF and getCachedPSF. The test passes when neither call throws, as nothing is
     * asserted on the results.
     */
    @Test
    public void testGetPSF() throws GaiaException {

        ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        solKey.setCcdGate(CCD_GATE.NOGATE);
        solKey.setCcdRow(CCD_ROW.ROW5);
        solKey.setCcdStrip(CCD_STRIP.AF4);
        solKey.setSolutionKeyFoV(FOV.FOV2);
        solKey.setWinClass((byte) 0);

        ElsfObservationKey obsKey = getObservationKey();

        manager.getPSF(solKey, obsKey, OBMT_NS);

        manager.getCachedPSF(solKey, obsKey, OBMT_NS);

    }

    /**
     * Ensure that an invalid (null) LSFSolution for a solutionKey in a library doesn't cause an obscure
     * Null PointerException.
     * 
     * @throws GaiaException
     */
    @Test(expected = GaiaException.class)
    public void testGetPSFMissingSolution() throws GaiaException {

        // Read in the library from the gbin.
        EmpiricalLsfLibrary lib = IOUtil.readGbin(ELSF_LIB_PATH, EmpiricalLsfLibrary.class).get(0);

        // remove the solutions for row5 from the library
        final List<EmpiricalLsfSolution> lsfSolutions = new LinkedList<EmpiricalLsfSolution>();
        // Same ROW5 filtering as testSingleLibraryMissingSolution: only solutions from other rows
        // are kept.
        for (EmpiricalLsfSolution lsfSolution : lib.getLsfSolutions()) {
            if (CCD_ROW.getCcdRow(lsfSolution.getCcdRow()) != CCD_ROW.ROW5) {
                lsfSolutions.add(lsfSolution);
            }
        }
        lib.setLsfSolutions(lsfSolutions.toArray(new EmpiricalLsfSolution[lsfSolutions.size()]));

        // now create a new Manager using this modified Library.
        final List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();
        libraries.add(lib);
        ElsfManager managerTmp = ElsfFactory.getNewElsfManager(libraries);

        ElsfObservationKey obsKey = getObservationKey();
        // The 2D key is on ROW5, whose solutions were just removed, so getPSF must end in a
        // GaiaException rather than any unchecked exception.
        ElsfSolutionKey solKey = getSolutionKey(true);

        managerTmp.getPSF(solKey, obsKey, OBMT_NS);
    }

    /**
     * Both keys are null, and the along-scan query must reject them with GaiaInvalidDataException.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullSolutionKey() throws GaiaException {
        final ElsfSolutionKey alSolKey = null;
        final ElsfObservationKey obsKey = null;
        manager.getAlongScanLSF(alSolKey, obsKey, OBMT_NS);
    }

    /**
     * Starts from the valid default key and changes only the strip to BP, which must make the
     * along-scan query invalid.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNonSMAFSolutionKey() throws GaiaException {
        final ElsfSolutionKey alSolKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        alSolKey.setCcdStrip(CCD_STRIP.BP);
        manager.getAlongScanLSF(alSolKey, obsKey, OBMT_NS);
    }

    /**
     * Row 4 paired with AF9_WFS is required to be an invalid solution key; every other field keeps
     * its valid default.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testROW4AF9SolutionKey() throws GaiaException {
        final ElsfSolutionKey alSolKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        alSolKey.setCcdRow(CCD_ROW.ROW4);
        alSolKey.setCcdStrip(CCD_STRIP.AF9_WFS);
        manager.getAlongScanLSF(alSolKey, obsKey, OBMT_NS);
    }

    /**
     * Only the FOV changes, to FOV4, and that alone must make the key invalid.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testFOV4SolutionKey() throws GaiaException {
        final ElsfSolutionKey alSolKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        alSolKey.setSolutionKeyFoV(FOV.FOV4);
        manager.getAlongScanLSF(alSolKey, obsKey, OBMT_NS);
    }

    /**
     * For SM1 the key with FOV2 must be rejected. The next test uses FOV1, so there only the
     * window class of 2 can make the key invalid.
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testSMBadFOVSolutionKey() throws GaiaException {
        final ElsfSolutionKey alSolKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        alSolKey.setCcdStrip(CCD_STRIP.SM1);
        alSolKey.setSolutionKeyFoV(FOV.FOV2);
        manager.getAlongScanLSF(alSolKey, obsKey, OBMT_NS);
    }

    @Test(expected = GaiaInvalidDataException.class)
    public void testSMBadWinClassSolutionKey() throws GaiaException {
        final ElsfSolutionKey alSolKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        alSolKey.setCcdStrip(CCD_STRIP.SM1);
        alSolKey.setSolutionKeyFoV(FOV.FOV1);
        alSolKey.setWinClass((byte) 2);
        manager.getAlongScanLSF(alSolKey, obsKey, OBMT_NS);
    }

    /**
     * Two cached calls in one thread must return equal samplers, while the uncached call must
     * return one that is not equal. All three must give the same samples within 1e-9. A worker
     * thread asking the cache with the same arguments must also get a sampler not equal to the
     * first but with identical samples.
     */
    @Test
    public void testLsfSamplerCache() throws GaiaException, InterruptedException {

        final ElsfSolutionKey solKey = getSolutionKey(false);
        final ElsfObservationKey obsKey = getObservationKey();
        final SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(OBMT_NS, solKey.getCcdRow(), solKey.getCcdStrip(),
                solKey.getWinClass(), true, solKey.getSolutionKeyFoV());

        ELSFSampler sampler1 = manager.getCachedAlongScanLSF(solKey, obsKey, OBMT_NS);
        ELSFSampler sampler2 = manager.getCachedAlongScanLSF(solKey, obsKey, OBMT_NS);
        ELSFSampler sampler3 = manager.getAlongScanLSF(solKey, obsKey, OBMT_NS);

        double[] modelSamples1 = sampler1.getModelSamples(swsInfo);
        double[] modelSamples2 = sampler2.getModelSamples(swsInfo);
        double[] modelSamples3 = sampler3.getModelSamples(swsInfo);

        Assert.assertEquals(sampler1, sampler2);
        Assert.assertArrayEquals(modelSamples1, modelSamples2, 1e-9);
        Assert.assertNotEquals(sampler1, sampler3);
        Assert.assertArrayEquals(modelSamples1, modelSamples3, 1e-9);

        // One-element arrays let the anonymous Runnable pass its results back, because it can
        // capture only effectively final locals, not assign them.
        final ELSFSampler[] sampler4 = new ELSFSampler[1];
        final double[][] modelSamples4 = new double[1][];
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    sampler4[0] = manager.getCachedAlongScanLSF(solKey, obsKey, OBMT_NS);
                    modelSamples4[0] = sampler4[0].getModelSamples(swsInfo);
                } catch (GaiaException e) {
                    // Assert.fail throws in the worker thread, not in the test thread. It becomes
                    // visible only because the result arrays then stay null for the checks after
                    // join.
                    Assert.fail(e.getMessage());
                }
            }
        };

        Thread thread1 = new Thread(runnable, "LSF Thread");
        thread1.start();
        // join waits for the worker to finish and makes its writes to the arrays visible before
        // the assertions read them.
        thread1.join();

        Assert.assertNotEquals(sampler1, sampler4[0]);
        Assert.assertArrayEquals(modelSamples1, modelSamples4[0], 1e-9);

    }
    
    /**
     * The PSF version of the cache test, using the default 2D key. getModelSamplesAndDerivatives
     * returns several arrays, and those at indices 0, 1 and 2 are each compared separately, within
     * the thread and across the worker thread.
     */
    @Test
    public void testPsfSamplerCacheThreadSafety() throws GaiaException, InterruptedException {
        
        final ElsfObservationKey obsKey = getObservationKey();
        final ElsfSolutionKey acSolKey = getSolutionKey(true);
        final SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(OBMT_NS, acSolKey.getCcdRow(),
                acSolKey.getCcdStrip(),
                acSolKey.getWinClass(), true, acSolKey.getSolutionKeyFoV());
        
        EPSFSampler sampler1 = manager.getCachedPSF(acSolKey, obsKey, OBMT_NS);
        EPSFSampler sampler2 = manager.getCachedPSF(acSolKey, obsKey, OBMT_NS);
        EPSFSampler sampler3 = manager.getPSF(acSolKey, obsKey, OBMT_NS);
        
        double[][] modelSamples1 = sampler1.getModelSamplesAndDerivatives(swsInfo);
        double[][] modelSamples2 = sampler2.getModelSamplesAndDerivatives(swsInfo);
        double[][] modelSamples3 = sampler3.getModelSamplesAndDerivatives(swsInfo);
        
        Assert.assertEquals(sampler1, sampler2);
        Assert.assertArrayEquals(modelSamples1[0], modelSamples2[0], 1e-9);
        Assert.assertArrayEquals(modelSamples1[1], modelSamples2[1], 1e-9);
        Assert.assertArrayEquals(modelSamples1[2], modelSamples2[2], 1e-9);

        Assert.assertNotEquals(sampler1, sampler3);
        Assert.assertArrayEquals(modelSamples1[0], modelSamples3[0], 1e-9);
        Assert.assertArrayEquals(modelSamples1[1], modelSamples3[1], 1e-9);
        Assert.assertArrayEquals(modelSamples1[2], modelSamples3[2], 1e-9);
        
        // One-element holders as in the LSF cache test; the second is three-dimensional because
        // each result is itself an array of sample arrays.
        final EPSFSampler[] sampler4 = new EPSFSampler[1];
        final double[][][] modelSamples4 = new double[1][][];
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    sampler4[0] = manager.getCachedPSF(acSolKey, obsKey, OBMT_NS);
                    modelSamples4[0] = sampler4[0].getModelSamplesAndDerivatives(swsInfo);
                } catch (GaiaException e) {
                    Assert.fail(e.getMessage());
                }
            }
        };

        Thread thread1 = new Thread(runnable, "PSF Thread");
        thread1.start();
        thread1.join();
        
        // The worker thread's cached sampler must not equal this thread's, yet all three of its
        // arrays must match within 1e-9.
        Assert.assertNotEquals(sampler1, sampler4[0]);
        Assert.assertArrayEquals(modelSamples1[0], modelSamples4[0][0], 1e-9);
        Assert.assertArrayEquals(modelSamples1[1], modelSamples4[0][1], 1e-9);
        Assert.assertArrayEquals(modelSamples1[2], modelSamples4[0][2], 1e-9);

    }

    /**
     * Shared by the single-library tests. It builds the default 1D key with the given gate and
     * queries the given manager at obmt, but the SwsInfo is always built at OBMT_NS whatever obmt
     * is. A GaiaException is logged and rethrown, so tests expecting one still receive it.
     */
    private void queryManagerForAL(ElsfManager managerTmp, long obmt, CCD_GATE ccdGate) throws GaiaException {
        final ElsfSolutionKey solKey = getSolutionKey(false);
        solKey.setCcdGate(ccdGate);
        final SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(OBMT_NS, solKey.getCcdRow(), solKey.getCcdStrip(),
                solKey.getWinClass(), true, solKey.getSolutionKeyFoV());

        final ElsfObservationKey obsKey = getObservationKey();

        try {
            ELSFSampler sampler = managerTmp.getAlongScanLSF(solKey, obsKey, obmt);

            double[] modelSamples = sampler.getModelSamples(swsInfo);
            logger.info("AL LSF samples: " + Arrays.toString(modelSamples));
        } catch (GaiaException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

    /**
     * Logs each timeline entry (start OBMT to library solution id) in the map's iteration order.
     * Unboxing the value to long would throw if an id were null.
     */
    private void logTimeLine(Map<Long, Long> timeLine) {

        logger.info("ELSF Manager Time Line: ");
        for (Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            logger.info("Start OBMT [ns]: \t" + obmtStart + "\t EmpiricalLsfLibrary solutionId: " + libSolId);
        }

    }

    /**
     * Reads the gbin and builds a manager from its first library only; get(0) throws if the file
     * holds no library.
     */
    private static ElsfManager getElsfManager(File gbin) throws GaiaException {
        EmpiricalLsfLibrary lib = IOUtil.readGbin(gbin, EmpiricalLsfLibrary.class).get(0);
        List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();
        libraries.add(lib);
        return ElsfFactory.getNewElsfManager(libraries);
    }

    /**
     * Get a default ElsfSolutionKey
     * 
     * @param is2D whether to return a key for a 2D solution
     * @return a default ElsfSolutionKey: FovII_Row5_AF2_NoGate_WC0 if 2D, otherwise FovII_Row5_AF4_NoGate_WC2
     */
    private ElsfSolutionKey getSolutionKey(boolean is2D) {

        ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();

        // The 2D key differs from the 1D key only in strip (AF2 instead of AF4) and window class
        // (0 instead of 2); gate, row and FOV are the same.
        if (is2D) {
            solKey.setCcdGate(CCD_GATE.NOGATE);
            solKey.setCcdRow(CCD_ROW.ROW5);
            solKey.setCcdStrip(CCD_STRIP.AF2);
            solKey.setSolutionKeyFoV(FOV.FOV2);
            solKey.setWinClass((byte) 0);
        } else {
            solKey.setCcdGate(CCD_GATE.NOGATE);
            solKey.setCcdRow(CCD_ROW.ROW5);
            solKey.setCcdStrip(CCD_STRIP.AF4);
            solKey.setSolutionKeyFoV(FOV.FOV2);
            solKey.setWinClass((byte) 2);
        }

        return solKey;

    }

    /**
     * Get a default ElsfObservationKey
     * 
     * @return a default ElsfObservationKey
     */
    private ElsfObservationKey getObservationKey() {

        // The fixed observation used by every query. The values are plain test inputs, and only
        // the AC location and source electrons are derived.
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();

        obsKey.setWinAcPos((short) 1000);
        obsKey.setDistToLastCi((short) 500);
        // Source electrons are the G flux for magnitude 18 with the nominal zero point, multiplied
        // by the ungated integration time in seconds.
        obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(18d) *
                CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKey.setBackground(50d);
        obsKey.setWaveNumber(0.00155d);
        obsKey.setAcRate(0.5d);
        // The AL rate sits exactly 0.01 below ELSFUtil.TDI1_PER_SECOND.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND - 0.01d);
        // The AC location is the window-centering offset for FOV2, row 5, AF4 at OBMT_NS, the same
        // configuration as the default 1D solution key.
        obsKey.setSrcAcLoc(
                WindowCenteringOffsetsUtil.getAcCenteringOffset(FOV.FOV2, CCD_ROW.ROW5, CCD_STRIP.AF4, OBMT_NS));

        return obsKey;
    }
}
