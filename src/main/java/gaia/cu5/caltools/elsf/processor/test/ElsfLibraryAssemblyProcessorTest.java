/*
 * Exercises the ELSF library assembly processor end to end on stored data. A class-level setup
 * installs a custom CDB extract and reads mean profiles, basis component sets and optical
 * corrections from gbin files into static lists that every test shares. Each test builds an
 * assembly job from those lists, runs the processor and inspects the libraries and
 * optical-correction snapshots it returns. The tests cover nominal assembly, splitting the FOV2
 * corrections in time to get two libraries, and how the copyAfWc1Wc2 and copySmWc0Wc1 properties
 * change which input corrections end up in the solutions.
 */
package gaia.cu5.caltools.elsf.processor.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibraryWithErrors;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfLibraryAssemblyJob;
import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsLibSnapshot;
import gaia.cu5.caltools.elsf.processor.ElsfLibraryAssemblyProcessor;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit tests for {@link ElsfLibraryAssemblyProcessor}
 * 
 */
public class ElsfLibraryAssemblyProcessorTest extends CalibrationToolsTestCase {

    /* --------------- Constants ------------ */

    /** Logger object **/
    protected static final Logger LOGGER = LoggerFactory.getLogger(ElsfLibraryAssemblyProcessorTest.class.getCanonicalName());
    
    /** Relative path to the customised CDB gbin directory **/
    private static final String CDB_GBIN_PATH = "data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00";

    /** Path to the ELSF mean profile for the 1D AF gates **/
    private static final File MEANLSF_1D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_1D_ELSF-4.2.gbin");

    /** Path to the ELSF mean profile for the 2D AF gates **/
    private static final File MEANLSF_2D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_2D_ELSF-4.2.gbin");

    /** Path to the basis component set for the the 1D AF gates **/
    private static final File BCS_1D_GBIN = new File(
            "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_1D_ELSF-4.2.gbin");

    /** Path to the basis component set for the the 2D AF gates **/
    private static final File BCS_2D_GBIN = new File(
            "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_2D_ELSF-4.2.gbin");

    /** Path to the directory of input optical corrections **/
    private static final File OPTCOR_GBIN_DIR = new File(
            "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/07446-07447-AllSmAf");

    /* ---------------- Private static fields ---------------- */

    /** Input mean profiles **/
    private static List<MeanLsf> meanLsfs = new LinkedList<MeanLsf>();

    /** Input basis component sets **/
    private static List<BasisComponentSet> basisComponentSets = new LinkedList<BasisComponentSet>();

    /** Input optical corrections **/
    private static List<OpticalCorrections> optCorsIn = new LinkedList<OpticalCorrections>();

    /**
     * Load the inputs required for {@link ElsfLibraryAssemblyProcessor}
     */
    @BeforeClass
    public static void setUp() {

        // Set up the custom CDB
        setUpTheCustomCdb(CDB_GBIN_PATH);

        // A read failure is only logged, not rethrown, so the tests still run on whatever was
        // loaded before the failing read.
        try {
            // Read in ELSF inputs
            meanLsfs.addAll(IOUtil.readGbin(MEANLSF_1D_GBIN, MeanLsf.class));
            meanLsfs.addAll(IOUtil.readGbin(MEANLSF_2D_GBIN, MeanLsf.class));
            basisComponentSets.addAll(IOUtil.readGbin(BCS_1D_GBIN, BasisComponentSet.class));
            basisComponentSets.addAll(IOUtil.readGbin(BCS_2D_GBIN, BasisComponentSet.class));
            // Unlike the appends above, this replaces the list with everything read from the whole
            // directory. The auto record status of each entry is then cleared.
            optCorsIn = IOUtil.readGbins(OPTCOR_GBIN_DIR, OpticalCorrections.class);

            // Reset the auto record status of the input optical corrections
            optCorsIn.forEach(oc -> oc.setAutoRecordStatus((byte) 0));

        } catch (final GaiaException e) {
            LOGGER.error("Unable to load input data.", e);
        }

    }

    /**
     * Assembles libraries from the unmodified inputs and checks the fit status and the size of the
     * correction snapshot.
     */
    @Test
    public void testNominalProcessing() {
        ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
        job.setBasisComponentSets(basisComponentSets);
        job.setMeanLsfs(meanLsfs);
        job.setOptCors(optCorsIn);

        ElsfLibraryAssemblyProcessor processor = new ElsfLibraryAssemblyProcessor(job);
        
        // The libraries, libraries with errors and snapshots are read only after run has returned.
        processor.run();

        List<EmpiricalLsfLibrary> iduElsfLibs = processor.getIduElsfLibs();
        List<EmpiricalLsfLibraryWithErrors> iduElsfLibWes = processor.getIduElsfLibWithErrors();
        List<OpticalCorrectionsLibSnapshot> optCors = processor.getOptCorLibSnapshot();
        // The return value is discarded, so this only checks that the call completes without
        // throwing.
        processor.getH01Corrections();
        
        // Only the first library of each kind is checked.
        Assert.assertEquals(SolutionStatus.FITTED, iduElsfLibs.get(0).getStatus());
        Assert.assertEquals(SolutionStatus.FITTED, iduElsfLibWes.get(0).getStatus());

        //Check that there are 14 less optical corrections
        Assert.assertEquals(optCors.size(), optCorsIn.size() - 14);
    }

    /**
     * Splits every FOV2 calibration unit's correction into two time segments and expects the
     * processor to produce two libraries.
     */
    @Test
    public void testMultipleLibraries() {
        // Approximate OBMT in nanoseconds halfway through revolution 7446, used as the boundary
        // between the two segments.
        long midNs = TimeUtil.getApproxObmtNsFromRev(7446.5);

        // Construct new optical corrections for FOV2 that split the effective time range.
        List<OpticalCorrections> optCorsDup = new LinkedList<OpticalCorrections>();
        for (OpticalCorrections optCor : optCorsIn) {
            CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
             // FOV2 corrections are replaced by two copies and all other corrections pass through
             // unchanged, so only FOV2 gains a second time segment.
             if (calUnit.getSelFov() == FOV.FOV2) {

                 // Take a deep copy of the optical corrections so that we don't modify the persisted versions
                 gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections copy1 = OptCorUtil.deepCopy(optCor, false);
                 // The copies are of the non-IDU data-model type, so they are converted back
                 // before being added to the IDU list below.
                 gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections copy2 = OptCorUtil.deepCopy(optCor, false);

                 // Split the effective time range at the mid point
                 copy1.setEndTime(midNs);
                 // After this, copy1 runs from the original start to midNs and copy2 from midNs to
                 // the original end, so the two segments meet at midNs.
                 copy2.setStartTime(midNs);

                 // Both halves are converted to the IDU OpticalCorrections type that the job
                 // expects.
                 optCorsDup.add(OptCorUtil.getIduOpticalCorrections(copy1));
                 optCorsDup.add(OptCorUtil.getIduOpticalCorrections(copy2));
             } else {
                 optCorsDup.add(optCor);
             }
        }

        ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
        job.setBasisComponentSets(basisComponentSets);
        job.setMeanLsfs(meanLsfs);
        job.setOptCors(optCorsDup);

        ElsfLibraryAssemblyProcessor processor = new ElsfLibraryAssemblyProcessor(job);
        
        processor.run();

        // Expects one library and one library with errors for each of the two time segments.
        Assert.assertEquals(processor.getIduElsfLibs().size(), 2L);
        Assert.assertEquals(processor.getIduElsfLibWithErrors().size(), 2L);

        List<OpticalCorrectionsLibSnapshot> optCors = processor.getOptCorLibSnapshot();

        // Expected snapshot count for this input directory after the split.
        Assert.assertEquals(1902L, optCors.size());
    }

    /**
     * With default properties, checks the chi-squared of the solutions against the input window
     * class 1 corrections.
     */
    @Test
    public void testCopyAfWc1toAfWc2() {

        // Using default settings

        ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
        job.setBasisComponentSets(basisComponentSets);
        job.setMeanLsfs(meanLsfs);
        job.setOptCors(optCorsIn);

        ElsfLibraryAssemblyProcessor processor = new ElsfLibraryAssemblyProcessor(job);
                
        processor.run();

        Map<CalibrationUnit, OpticalCorrections> optCorAfWc1Map = new HashMap<CalibrationUnit, OpticalCorrections>();

        // Input
        for (OpticalCorrections optCor : optCorsIn) {
            CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
            // Keys the AF window class 1 inputs by calibration unit, so the lookups below depend
            // on CalibrationUnit equality.
            if (calUnit.getSelCcdStrip().isAf() && (calUnit.getSelWinClass() == 1)) {
                optCorAfWc1Map.put(calUnit, optCor);
            }
        }

        // Output
        EmpiricalLsfLibrary iduElsfLibOut = processor.getIduElsfLibs().get(0);
        // Indexes the solutions of the first output library by calibration unit.
        Map<CalibrationUnit, EmpiricalLsfSolution> solMap = new HashMap<CalibrationUnit, EmpiricalLsfSolution>();
        for (EmpiricalLsfSolution elsfSol : iduElsfLibOut.getLsfSolutions()) {
            solMap.put(CalibrationUnitUtil.getCalibrationUnit(elsfSol), elsfSol);
        }

        // Compare output corrections for Sm WC2 to input AF WC1
        for (CalibrationUnit calUnit : solMap.keySet()) {
            // Only SM solutions with window class 2 are compared.
            if (calUnit.getSelCcdStrip().isSm() && (calUnit.getSelWinClass() == 2)) {
                // The WC2 sol (chisq) should be equal to the input WC1 AF
                gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCorAfWc2 = solMap.get(calUnit).getOptCor();
                // The unit is switched to window class 1 in place so that it selects the matching
                // input entry.
                calUnit.setSelWinClass((byte) 1);
                // An equal chi-squared within 1e-9 is taken as evidence that the correction was
                // carried over unchanged.
                Assert.assertEquals(optCorAfWc1Map.get(calUnit).getChisq(), optCorAfWc2.getChisq(), 1e-9);
            }
        }

    }

    /**
     * Turns copyAfWc1Wc2 off and checks that the window class 2 solutions keep their own window
     * class 2 input corrections.
     */
    @Test
    public void testNoCopyAfWc1toAfWc2() {

        // Property key read through PropertyLoader, a global setting shared with the other tests.
        String prop = "gaia.cu5.caltools.elsf.processor.ElsfLibraryAssemblyProcessor.copyAfWc1Wc2";

        // Cache the current property an change it for the test
        boolean cache = PropertyLoader.getPropertyAsBoolean(prop);
        // Set before the job and processor are built and run, and restored to the cached value at
        // the end of the test.
        PropertyLoader.setProperty(prop, Boolean.FALSE.toString());

        ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
        job.setBasisComponentSets(basisComponentSets);
        job.setMeanLsfs(meanLsfs);
        job.setOptCors(optCorsIn);

        ElsfLibraryAssemblyProcessor processor = new ElsfLibraryAssemblyProcessor(job);
        
        processor.run();

        Map<CalibrationUnit, OpticalCorrections> optCorAfWc2Map = new HashMap<CalibrationUnit, OpticalCorrections>();

        // Input
        for (OpticalCorrections optCor : optCorsIn) {
            CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
            // Collects the AF window class 2 inputs, since no substitution is expected in this
            // case.
            if (calUnit.getSelCcdStrip().isAf() && (calUnit.getSelWinClass() == 2)) {
                optCorAfWc2Map.put(calUnit, optCor);
            }
        }

        // Output
        EmpiricalLsfLibrary iduElsfLib = processor.getIduElsfLibs().get(0);
        Map<CalibrationUnit, EmpiricalLsfSolution> solMap = new HashMap<CalibrationUnit, EmpiricalLsfSolution>();
        for (EmpiricalLsfSolution elsfSol : iduElsfLib.getLsfSolutions()) {
            solMap.put(CalibrationUnitUtil.getCalibrationUnit(elsfSol), elsfSol);
        }

        // Compare output corrections for Sm WC2 to input AF WC2 -> they should be equal
        for (CalibrationUnit calUnit : solMap.keySet()) {
            // Each SM window class 2 solution is looked up unchanged in the AF window class 2
            // input map.
            if (calUnit.getSelCcdStrip().isSm() && (calUnit.getSelWinClass() == 2)) {
                gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCorAfWc2 = solMap.get(calUnit).getOptCor();
                // Matching chi-squared shows that the solution kept its own input correction.
                Assert.assertEquals(optCorAfWc2Map.get(calUnit).getChisq(), optCorAfWc2.getChisq(), 1e-9);
            }
        }

        // Reset the old property value
        PropertyLoader.setProperty(prop, Boolean.toString(cache));
    }

    /**
     * With default properties, checks that the SM window class 1 solutions carry the chi-squared
     * of the SM window class 3 inputs.
     */
    @Test
    public void testCopySmWc0toSmWc1() {

        // Using default settings

        ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
        job.setBasisComponentSets(basisComponentSets);
        job.setMeanLsfs(meanLsfs);
        job.setOptCors(optCorsIn);

        ElsfLibraryAssemblyProcessor processor = new ElsfLibraryAssemblyProcessor(job);
        
        processor.run();

        Map<CalibrationUnit, OpticalCorrections> optCorSmWc3Map = new HashMap<CalibrationUnit, OpticalCorrections>();

        // Input
        for (OpticalCorrections optCor : optCorsIn) {
            CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
            // Keys the SM window class 3 inputs by calibration unit for the lookup below.
            if (calUnit.getSelCcdStrip().isSm() && (calUnit.getSelWinClass() == 3)) {
                optCorSmWc3Map.put(calUnit, optCor);
            }
        }

        // Output
        EmpiricalLsfLibrary iduElsfLibOut = processor.getIduElsfLibs().get(0);
        Map<CalibrationUnit, EmpiricalLsfSolution> solMap = new HashMap<CalibrationUnit, EmpiricalLsfSolution>();
        for (EmpiricalLsfSolution elsfSol : iduElsfLibOut.getLsfSolutions()) {
            solMap.put(CalibrationUnitUtil.getCalibrationUnit(elsfSol), elsfSol);
        }

        // Compare output corrections for Sm WC1 to input Sm WC3
        for (CalibrationUnit calUnit : solMap.keySet()) {
            // Only SM solutions with window class 1 are compared.
            if (calUnit.getSelCcdStrip().isSm() && (calUnit.getSelWinClass() == 1)) {
                // The SmWc1 sol should be equal to SmWc3
                gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCorSmWc1 = solMap.get(calUnit).getOptCor();
                // Changes the unit in place to window class 3 so that it selects the SM window
                // class 3 input entry.
                calUnit.setSelWinClass((byte) 3);
                // A unit with no window class 3 input returns null here, and the next line then
                // fails the test.
                OpticalCorrections optCorSmWc3 = optCorSmWc3Map.get(calUnit);
                // Equal chi-squared within 1e-9 means the window class 3 correction was used for
                // window class 1.
                Assert.assertEquals(optCorSmWc3.getChisq(), optCorSmWc1.getChisq(), 1e-9);
            }
        }

    }

    /**
     * Turns copySmWc0Wc1 off and checks that the SM window class 1 solutions keep their own input
     * corrections.
     */
    @Test
    public void testNoCopySmWc0toSmWc1() {

        String prop = "gaia.cu5.caltools.elsf.processor.ElsfLibraryAssemblyProcessor.copySmWc0Wc1";

        // Cache the current property an change it for the test
        boolean cache = PropertyLoader.getPropertyAsBoolean(prop);
        // Set before the processor runs and restored from the cached value at the end of the test.
        PropertyLoader.setProperty(prop, Boolean.FALSE.toString());

        ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
        job.setBasisComponentSets(basisComponentSets);
        job.setMeanLsfs(meanLsfs);
        job.setOptCors(optCorsIn);

        ElsfLibraryAssemblyProcessor processor = new ElsfLibraryAssemblyProcessor(job);
                        
        processor.run();

        Map<CalibrationUnit, OpticalCorrections> optCorSmWc1Map = new HashMap<CalibrationUnit, OpticalCorrections>();

        // Input
        for (OpticalCorrections optCor : optCorsIn) {
            CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
            // Collects the SM window class 1 inputs, which the solutions should match when no copy
            // is made.
            if (calUnit.getSelCcdStrip().isSm() && (calUnit.getSelWinClass() == 1)) {
                optCorSmWc1Map.put(calUnit, optCor);
            }
        }

        // Output
        EmpiricalLsfLibrary iduElsfLib = processor.getIduElsfLibs().get(0);
        Map<CalibrationUnit, EmpiricalLsfSolution> solMap = new HashMap<CalibrationUnit, EmpiricalLsfSolution>();
        for (EmpiricalLsfSolution elsfSol : iduElsfLib.getLsfSolutions()) {
            solMap.put(CalibrationUnitUtil.getCalibrationUnit(elsfSol), elsfSol);
        }

        // Compare output corrections for Sm WC1 to input Sm WC1 -> they should be equal
        for (CalibrationUnit calUnit : solMap.keySet()) {
            // Each SM window class 1 solution is compared with the input for the same unique unit.
            if (calUnit.getSelCcdStrip().isSm() && (calUnit.getSelWinClass() == 1)) {
                gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCorSmWc1 = solMap.get(calUnit).getOptCor();
                // Same 1e-9 chi-squared tolerance as the other comparison tests.
                Assert.assertEquals(optCorSmWc1Map.get(calUnit).getChisq(), optCorSmWc1.getChisq(), 1e-9);
            }
        }

        // Reset the old property value
        PropertyLoader.setProperty(prop, Boolean.toString(cache));
    }
}
