/*
 * Tests a PSF sampler built from a mean LSF, a basis component set and optical corrections read
 * from gbin files, for one calibration unit (FOV2, ROW2, AF7, no gate, window class 0). Before
 * every test, setUp installs a CDB extract and reads the optical corrections. It derives the SWS
 * sample layout from their start time, picks the mean LSF and basis set for an OBMT near
 * revolution 1001, and builds a fresh observation key. Most tests check one sampler path against
 * another: matrix against vector covariance, values-only against value-plus-derivative samples,
 * grid against per-sample evaluation, and full against sub-window covariance. The rest check
 * parameter clamping, sub-window argument checks and SLC state.
 */
package gaia.cu5.caltools.elsf.algoimpl.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerIncTdiLineDependence;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.BasisComponentSetUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.elsf.util.MeanLsfUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for EPSFGeneralisedShapeletsSamplerIncTdiLineDependence.
 */
public class EPSFGeneralisedShapeletsSamplerIncTdiLineDependenceTest extends CalibrationToolsTestCase {
    /**
     * Relative paths, so java.io.File resolves them against the working directory the tests run
     * from.
     */
    private static final File MEAN_LSF_FILE_2D =
        new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/" +
            "MeanLsf_2D_ELSF-4.2.gbin");
    private static final File BASIS_COMPONENT_SET_FILE_2D =
        new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/" +
            "BasisComponentSet_2D_ELSF-4.2.gbin");

    /**
     * Only the first record of this file is used; its start time also fixes the SWS info shared by
     * all tests.
     */
    private static final File OPT_CORS_2D_GBIN =
        new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/" +
            "OpticalCorrections_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar_IncTdiLineDep.gbin");
    // Configuration for units of interest
    private static FOV fov = FOV.FOV2;
    /**
     * Row, strip, FOV and window class go into both the CalibrationUnit and the SWS lookup, so the
     * sample layout and the calibration unit describe the same CCD and window class.
     */
    private static CCD_ROW ccdRow = CCD_ROW.ROW2;
    private static CCD_STRIP ccdStrip = CCD_STRIP.AF7;
    private static byte winClass = 0;

    /**
     * Property for turning on/off PSF calibration applied as constraints
     */
    private static final String LSFPSF_CALIBRATION_CONSTRAINTS_PROP =
        "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

    /**
     * Window sampling layout for the unit; the sub-window tests depend on its AL sample count.
     */
    private SwsInfo swsInfo;
    private MeanLsf meanLsf2d;
    private BasisComponentSet basisComponentSet2d;
    private OpticalCorrections optCor2d;

    /**
     * Static but reassigned in every setUp, so a test that mutates it only affects itself;
     * testClampedParameters still restores the values it changes.
     */
    private static ElsfObservationKey obsKey;
    private static ELSFCalibrationSet elsfCalibrationSet;
    private static CalibrationUnit calUnit;
    
    /**
     * Runs before each test, so every sampler below starts from freshly read calibration data.
     */
    @Before
    public void setUp() throws GaiaException {
        // Done before any of the reads and lookups below.
        CalibrationToolsTestCase.setUpTheCustomCdb("data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00");
        // The gbin may hold several records; only index 0 is taken.
        optCor2d = IOUtil.<OpticalCorrections> readGbin(OPT_CORS_2D_GBIN, OpticalCorrections.class).get(0);

        // NOGATE here is what later calls to getSelGate() see, both for the integration time used
        // in setUp and for the fiducial TDI line in testInstantaneousPsf.
        calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, CCD_GATE.NOGATE, winClass);

        // Looked up at the optical corrections' start time rather than at the OBMT below.
        swsInfo = SwsUtil.getSwsInfoWithWinClass(optCor2d.getStartTime(), ccdRow, ccdStrip, winClass, true, fov);

        // need to compute the obmt for the observation-keys
        final long obmtNs = TimeUtil.getApproxObmtNsFromRev(1001d);
        // All records are loaded and the ones matching the calibration unit at obmtNs are picked
        // below.
        final List<MeanLsf> meanLsfs = IOUtil.readGbin(MEAN_LSF_FILE_2D, MeanLsf.class);
        final List<BasisComponentSet> basisComponentSets = IOUtil.readGbin(BASIS_COMPONENT_SET_FILE_2D, BasisComponentSet.class);
        // The OBMT from revolution 1001 picks which mean LSF and basis set apply when the files
        // hold more than one.
        meanLsf2d = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfs, calUnit, obmtNs);
        basisComponentSet2d = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(basisComponentSets, calUnit, obmtNs);

        // The fourth component is passed as null; the tests only exercise the mean LSF, basis set
        // and optical corrections.
        elsfCalibrationSet = new ELSFCalibrationSet(meanLsf2d, basisComponentSet2d, optCor2d, null);

        // different values for each test because the objects can be changed in some occasions
        obsKey = new ElsfObservationKeyImpl();
        obsKey.setWinAcPos((short) 1000);
        obsKey.setDistToLastCi((short) 100);
        // Electrons are the G flux of a magnitude-15 source multiplied by the selected gate's
        // integration time in seconds.
        obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15) * calUnit.getSelGate().getIntegrationTimeAsSecs());
        obsKey.setWaveNumber(0.00145);
        obsKey.setAcRate(0.4);
        // The AL rate is set 0.05 above ELSFUtil.TDI1_PER_SECOND.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND + 0.05);
        obsKey.setBackground(10);
        // The source AC location is the window centring offset for this FOV, row and strip at
        // obmtNs.
        obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, obmtNs));

    }

    /**
     * Test the construction and some basic functions of the object.
     */
    @Test
    public void testSampler() {
        // Smoke test with no asserts: it passes as long as none of these calls throws.
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);
        
        sampler.computeValueAndFirstDerivatives(0., 0., 1, 1);
        sampler.getModelSamplesAndDerivatives(swsInfo);
        sampler.getModelVariance(swsInfo);
        sampler.getModelCovariance(swsInfo);
        sampler.getModelMask(swsInfo);
        sampler.setALLocation(1.);
        sampler.setACLocation(-1.);
        sampler.getObsParamsAreClamped();
    }

    @Test
    public void testCovarianceMethods() {
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);

        // An off-centre source, so the covariance is not tested only at the symmetric origin.
        sampler.setALLocation(1.);
        sampler.setACLocation(-1.);

        // Reference covariance built from the SWS info; the next block rebuilds it from explicit
        // sample positions.
        double[][] cov1 = sampler.getModelCovariance(swsInfo);

        // Test against the vector based covariance calculation
        int[] alLsfSwsInfo = ElsfSwsUtil.getLsfSamplingInfo(swsInfo, false);
        double[] als = ElsfSwsUtil.getSamplePositions(alLsfSwsInfo[0], alLsfSwsInfo[1]);
        int[] acLsfSwsInfo = ElsfSwsUtil.getLsfSamplingInfo(swsInfo, true);
        double[] acs = ElsfSwsUtil.getSamplePositions(acLsfSwsInfo[0], acLsfSwsInfo[1]);
        double[][] cov2 = sampler.computeCovariance(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
        // Shapes are checked first so that a size mismatch fails clearly rather than inside
        // assertArrayEquals.
        Assert.assertEquals(cov1.length, cov2.length);
        for (int i = 0; i < cov1.length; i++) {
            Assert.assertEquals(cov1[i].length, cov2[i].length);
            Assert.assertArrayEquals(cov1[i], cov2[i], 1e-9);
        }

        // test that the variances from the variance vector matches the diagonal of the covariance
        final double[] modelVariance = sampler.getModelVariance(swsInfo);
        Assert.assertEquals(modelVariance.length, cov1.length);
        for (int i = 0; i < cov1.length; i++) {
            Assert.assertEquals(modelVariance[i], cov1[i][i], 1e-12);
        }
        // Vector-based variance from the same positions must match getModelVariance, closing the
        // loop between all four covariance and variance paths.
        final double[] cmp2 = sampler.computeVariance(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
        Assert.assertEquals(modelVariance.length, cmp2.length);
        Assert.assertArrayEquals(modelVariance, cmp2, 1e-12);
    }

    @Test
    public void testSamplerValuesOnlyMethod() {
        // Check that the zeroth order derivative computed by the non-values only method
        // is exactly the same as the method that computes values only
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);
        // Row 0 of the derivative result holds the model values; the following asserts compare it
        // against the values-only call.
        double[][] psfDeriv = sampler.getModelSamplesAndDerivatives(swsInfo);

        double[] psf = sampler.getModelSamples(swsInfo);
        Assert.assertEquals(psfDeriv[0].length, psf.length);
        for (int k = 0; k < psfDeriv[0].length; k++) {
            // A 1e-19 tolerance makes this effectively an exact-equality check.
            Assert.assertEquals(psfDeriv[0][k], psf[k], 1.0e-19);
        }

        // Same comparison repeated on a sub-window of 8 AL samples starting at AL offset 3.
        psfDeriv = sampler.getModelSamplesAndDerivatives(swsInfo, 3, 8);

        psf = sampler.getModelSamples(swsInfo, 3, 8);
        Assert.assertEquals(psfDeriv[0].length, psf.length);
        for (int k = 0; k < psfDeriv[0].length; k++) {
            Assert.assertEquals(psfDeriv[0][k], psf[k], 1.0e-19);
        }
    }

    /**
     * Test the construction and getModelSamplesAndDerivatives with calibration constraints applied
     */
    @Test
    public void testSamplerPsfCalibrationConstraints() {
        // The property is set before the sampler is built. A second sampler is built only after it
        // is switched off, so each result comes from one setting.
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.TRUE.toString());
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);

        sampler.setALLocation(0);
        sampler.setACLocation(0);
        sampler.setObsKey(obsKey);
        double[][] psfEnabled = sampler.getModelSamplesAndDerivatives(swsInfo);

        // The property stays false after this test.
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.FALSE.toString());
        sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);

        sampler.setALLocation(0);
        sampler.setACLocation(0);
        sampler.setObsKey(obsKey);
        final double[][] psfDisabled = sampler.getModelSamplesAndDerivatives(swsInfo);

        // check that the PSFs differ and that the constrained one is finite
        Assert.assertEquals(psfEnabled.length, psfDisabled.length);
        boolean diff = false;
        for (int i = 0; i < psfEnabled.length; i++) {

            Assert.assertEquals(psfEnabled[i].length, psfDisabled[i].length);

            for (int j = 0; j < psfEnabled[i].length; j++) {

                // The results need only differ somewhere by more than 1e-9, and finiteness is
                // asserted only for the constrained result.
                if (Math.abs((psfEnabled[i][j] - psfDisabled[i][j])) > 1e-9) {
                    diff = true;
                }
                Assert.assertTrue(Double.isFinite(psfEnabled[i][j]));
            }
        }
        Assert.assertTrue(diff);
    }

    @Test
    public void testCovarianceSubWindow() {
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);

        // centre in order to compare results better
        sampler.setALLocation(0);
        // Both locations are zero here, unlike the 1 and -1 used elsewhere.
        sampler.setACLocation(0);

        // The full covariance must be square, rows by rows, with one row per window sample.
        final double[][] covFull = sampler.getModelCovariance(swsInfo);
        final int rows = covFull.length;
        for (int i = 0; i < rows; i++) {
            Assert.assertEquals(rows, covFull[i].length);
        }

        final int alOffset = 3;
        final int numAlSamplesSubWindow = 6;

        // Sub-window of 6 AL samples from offset 3. The result keeps the full window size, so
        // indices line up with covFull.
        double[][] covSubWin = sampler.getModelCovariance(swsInfo, alOffset, numAlSamplesSubWindow);
        Assert.assertEquals(covFull.length, covSubWin.length);
        for (int i = 0; i < rows; i++) {
            Assert.assertEquals(rows, covSubWin[i].length);
        }
        for (int alIdx = 0; alIdx < swsInfo.getAlSamples(); alIdx++) {
            for (int acIdx = 0; acIdx < swsInfo.getAcSamples(); acIdx++) {
                // Samples are AL-major: with 12 AC samples, alIdx 3 and acIdx 2 give sIdx 3*12+2 =
                // 38.
                final int sIdx = alIdx * swsInfo.getAcSamples() + acIdx;
                // Inside the sub-window only compare the diagonal elements
                if (alIdx >= alOffset && alIdx < alOffset + numAlSamplesSubWindow) {
                    // Only diagonal elements inside the sub-window are compared; entries outside
                    // it are not checked at all.
                    Assert.assertEquals(covFull[sIdx][sIdx], covSubWin[sIdx][sIdx], 1e-11);
                }
            }
        }
    }

    /**
     * tests if the clamped parameters are not null if out of bound.
     */
    @Test
    public void testClampedParameters() {
        // save the actual values, we will change in the test
        final double cachedWavenum = obsKey.getWaveNumber();
        // The current values are saved here and written back at the end of the test.
        final double cachedAcRate = obsKey.getAcRate();

        // These values are expected to fall inside the calibrated ranges, so the first sampler
        // reports no clamping.
        obsKey.setWaveNumber(0.0014);
        obsKey.setAcRate(0.9);

        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);
        Assert.assertFalse(sampler.getObsParamsAreClamped());

        // Only the wavenumber moves out of range here; the AC rate goes back to the setUp value.
        obsKey.setWaveNumber(0.0004);// out of bounds
        obsKey.setAcRate(0.4);

        sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(elsfCalibrationSet, obsKey, calUnit);
        // A new sampler is built instead of calling setObsKey, so the clamping is checked at
        // construction time.
        Assert.assertTrue(sampler.getObsParamsAreClamped());

        final ElsfObservationKey clampedObsKey = sampler.getClampedObsKey();
        Assert.assertNotNull(clampedObsKey);

        // reset the object for the next test
        obsKey.setWaveNumber(cachedWavenum);
        // Restoration happens only if all asserts above pass.
        obsKey.setAcRate(cachedAcRate);
    }

    /**
     * Test that the grid computation matches the per-sample computation.
     */
    @Test
    public void testSamplerGrid() {

        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);

        sampler.setALLocation(1.);
        sampler.setACLocation(-1.);

        // 180 AL positions from -9.0 to 8.9 and 120 AC positions from -6.0 to 5.9, both in steps
        // of 0.1.
        final double[] alSamples = new double[180];
        final double[] acSamples = new double[120];
        for (int alIdx = 0; alIdx < alSamples.length; alIdx++) {
            alSamples[alIdx] = -9.0 + (alIdx * 0.1);
        }
        for (int acIdx = 0; acIdx < acSamples.length; acIdx++) {
            acSamples[acIdx] = -6.0 + (acIdx * 0.1);
        }

        // The grid call returns three rows, the value and two first derivatives, each over 180*120
        // = 21600 samples.
        final double[][] psfGrid = sampler.computeValueAndFirstDerivatives(alSamples,
                                                                           acSamples,
                                                                           1,
                                                                           1);

        // obtain the value of the PSF, one sample at a time
        final double[][] psfSingle = new double[3][alSamples.length * acSamples.length];
        for (int alIdx = 0; alIdx < alSamples.length; alIdx++) {
            for (int acIdx = 0; acIdx < acSamples.length; acIdx++) {
                // AL-major flattening, the same layout the grid result is asserted to use.
                final int sIdx = alIdx * acSamples.length + acIdx;
                final double[] sample = sampler.computeValueAndFirstDerivatives(alSamples[alIdx],
                                                                                 acSamples[acIdx],
                                                                                 1,
                                                                                 1);
                // Each single-point call returns value and derivatives as elements 0 to 2, copied
                // into the matching rows.
                psfSingle[0][sIdx] = sample[0];
                psfSingle[1][sIdx] = sample[1];
                psfSingle[2][sIdx] = sample[2];
            }
        }

        // Check that the values match
        Assert.assertArrayEquals(psfSingle[0], psfGrid[0], 1e-9);
        Assert.assertArrayEquals(psfSingle[1], psfGrid[1], 1e-9);
        Assert.assertArrayEquals(psfSingle[2], psfGrid[2], 1e-9);
    }

    /**
     * Test the function that computes the PSF only.
     */
    @Test
    public void testInstantaneousPsf() {

        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);

        sampler.setALLocation(1.);
        sampler.setACLocation(-1.);

        final double[] alSamples = new double[180];
        final double[] acSamples = new double[120];
        for (int alIdx = 0; alIdx < alSamples.length; alIdx++) {
            alSamples[alIdx] = -9.0 + (alIdx * 0.1);
        }
        for (int acIdx = 0; acIdx < acSamples.length; acIdx++) {
            acSamples[acIdx] = -6.0 + (acIdx * 0.1);
        }
        // The caller allocates the three output rows, and the sampler fills them in place starting
        // at offset 0.
        final double[][] psf = new double[3][alSamples.length * acSamples.length];
        // evaluate at the fiducial TDI line of the selected gate
        final double tdiLine = calUnit.getSelGate().getFiducialLine();
        // Evaluated at the fiducial line of the NOGATE gate selected in setUp.
        sampler.computeInstantaneousPsfPerSample(alSamples,
                                                 acSamples,
                                                 1,
                                                 1,
                                                 psf,
                                                 0,
                                                 true, // computeRawTdiLinesPsf
                                                 tdiLine);

        // check that the PSF is finite in all samples and derivatives.
        for (final double[] element : psf) {
            for (final double element2 : element) {
                Assert.assertTrue(Double.isFinite(element2));
            }
        }
    }

    /**
     * Test sampler with illegal sub-window offset and size
     */
    @Test(expected = IllegalArgumentException.class)
    public void testSamplerIllegalSubWindow1() {
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);
        // Offset 5 plus 18 samples reaches index 23, past the window end, while
        // testSamplerLegalSubWindow shows 18 samples from offset 0 still fit.
        sampler.getModelSamplesAndDerivatives(swsInfo, 5, 18); // offset + length > al sample size
    }

    /**
     * Test sampler with illegal sub-window offset (<0)
     */
    @Test(expected = IllegalArgumentException.class)
    public void testSamplerIllegalSubWindow2() {
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = null;
        sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(elsfCalibrationSet, obsKey, calUnit);
        // A negative offset must be rejected even though offset plus length (5) stays inside the
        // window.
        sampler.getModelSamplesAndDerivatives(swsInfo, -5, 10);
    }

    /**
     * Test sampler with correct sub-window offset and size
     * 
     * No asserts, passes if no exceptions raised.
     */
    @Test
    public void testSamplerLegalSubWindow() {
        // No asserts: the test passes if these sub-windows, including one of 18 samples from
        // offset 0, are accepted without exception.
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = null;
        sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(elsfCalibrationSet, obsKey, calUnit);
        sampler.getModelSamplesAndDerivatives(swsInfo, 5, 10);
        sampler.getModelSamplesAndDerivatives(swsInfo, 0, 10);
        sampler.getModelSamplesAndDerivatives(swsInfo, 0, 18);
    }

    @Test
    public void testObservationParameterClamping() throws GaiaException {
        // Built with a null observation key, which is supplied later through setObsKey.
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            null,
            calUnit);

        // Ranges come from the first component amplitude solution only.
        final ComponentAmplitudeSolution[] cas = elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions();

        final DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        final double[][] dimRanges = cas[0].getDimensionRanges();

        // Dimensions numbers for obs-keys of interest
        final int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        final int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);

        final double[] nuEffRange = dimRanges[nuEffDimIdx];
        final double[] acPosRange = dimRanges[acPosDimIdx];

        // Midpoints of each range serve as in-range values; the AC midpoint is truncated to short.
        final double nuEffNominal = (nuEffRange[0] + nuEffRange[1]) / 2;
        final short acPosNominal = (short) ((acPosRange[0] + acPosRange[1]) / 2);

        // Half a range width beyond each end: for a range [1000, 2000] the low value is
        // (3000-2000)/2 = 500 and the high value is (6000-1000)/2 = 2500.
        final double nuEffOutOfRangeLow = (3.0 * nuEffRange[0] - nuEffRange[1]) / 2.0;
        final short acPosOutOfRangeLow = (short) ((3.0 * acPosRange[0] - acPosRange[1]) / 2.0);

        final double nuEffOutOfRangeHigh = (3.0 * nuEffRange[1] - nuEffRange[0]) / 2.0;
        final short acPosOutOfRangeHigh = (short) ((3.0 * acPosRange[1] - acPosRange[0]) / 2.0);

        final ElsfObservationKey obsKeyTmp = new ElsfObservationKeyImpl();
        obsKeyTmp.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15) * calUnit.getSelGate().getIntegrationTimeAsSecs());
        obsKeyTmp.setDistToLastCi((short) 100);
        // Both rates are zero, so only the wavenumber and AC position vary in this test.
        obsKeyTmp.setAcRate(0);
        obsKeyTmp.setAlRate(0);

        // Start from nominal parameters
        obsKeyTmp.setWinAcPos(acPosNominal);// within range
        obsKeyTmp.setWaveNumber(nuEffNominal);// within range

        // The same key object is mutated and passed in again after each change, because clamping
        // is evaluated when setObsKey is called.
        sampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(sampler.getObsParamsAreClamped());

        // Wave number parameter tests
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped());
        // An out-of-range value is clamped to the nearest range bound: the low side maps to
        // nuEffRange[0].
        Assert.assertEquals(nuEffRange[0], sampler.getClampedObsKey().getWaveNumber(), 1e-12);

        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped());
        Assert.assertEquals(nuEffRange[1], sampler.getClampedObsKey().getWaveNumber(), 1e-12);

        obsKeyTmp.setWaveNumber(nuEffNominal); // Reset back to nominal value
        sampler.setObsKey(obsKeyTmp);
        // Going back to nominal must clear the clamped flag, so clamping does not stick from an
        // earlier key.
        Assert.assertFalse(sampler.getObsParamsAreClamped());

        // AC position parameter tests
        obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped());
        // The short AC position is compared as a double against the range bound.
        Assert.assertEquals(acPosRange[0], sampler.getClampedObsKey().getWinAcPos(), 1e-12);

        obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped());
        Assert.assertEquals(acPosRange[1], sampler.getClampedObsKey().getWinAcPos(), 1e-12);

        obsKeyTmp.setWinAcPos(acPosNominal); // Reset back to nominal value
        sampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(sampler.getObsParamsAreClamped());

        // simultaneous out of range tests
        obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
        // Both parameters out of range together, which checks that each is clamped to its own
        // bound independently.
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped());
        Assert.assertEquals(acPosRange[0], sampler.getClampedObsKey().getWinAcPos(), 1e-12);
        Assert.assertEquals(nuEffRange[0], sampler.getClampedObsKey().getWaveNumber(), 1e-12);

        obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped());
        Assert.assertEquals(acPosRange[1], sampler.getClampedObsKey().getWinAcPos(), 1e-12);
        Assert.assertEquals(nuEffRange[1], sampler.getClampedObsKey().getWaveNumber(), 1e-12);
    }

    @Test( expected = GaiaRuntimeException.class)
    public void testSetSlcEnabled() {
        // Enabling SLC on this sampler is expected to throw GaiaRuntimeException.
        final EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);
        sampler.setSlcEnabled(true);
    }

    /**
     * Test SLC methods of the sampler.
     */
    @Test
    public void testSlcMethods() {
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(
            elsfCalibrationSet,
            obsKey,
            calUnit);
        // A freshly built sampler has SLC disabled and reports no SLC.
        Assert.assertFalse(sampler.getSlcEnabled());
        Assert.assertFalse(sampler.hasSlc());
    }

}
