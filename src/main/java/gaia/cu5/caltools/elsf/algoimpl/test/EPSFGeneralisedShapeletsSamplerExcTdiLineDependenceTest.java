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
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerExcTdiLineDependence;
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
import gaia.cu5.caltools.elsf.util.NativeAcRateUtil;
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
 * JUnit test for {@link EPSFGeneralisedShapeletsSamplerExcTdiLineDependence} class.
 */
public class EPSFGeneralisedShapeletsSamplerExcTdiLineDependenceTest extends CalibrationToolsTestCase {

  private static final File MEAN_LSF_FILE_2D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_2D_ELSF-4.2.gbin");
  private static final File BASIS_COMPONENT_SET_FILE_2D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_2D_ELSF-4.2.gbin");

  /** ELSF optical corrections (with TDI line exclusion chosen for evaluation) */
  private static final File OPT_CORS_2D_EXC_TDILINE_GBIN = new File(
          "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/OpticalCorrections_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar_ExcTdiLineDep.gbin");

  /** ELSF optical corrections (with TDI line inclusion chosen for evaluation) */
  private static final File OPT_CORS_2D_INC_TDILINE_GBIN = new File(
          "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/OpticalCorrections_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar_IncTdiLineDep.gbin");

  private static FOV fov = FOV.FOV2;

  private static CCD_ROW ccdRow = CCD_ROW.ROW2;

  private static CCD_STRIP ccdStrip = CCD_STRIP.AF7;

  /** Win class */
  private static byte winClass = 0;
  
  /**
   * Custom properties
   */
  private static final String LSFPSF_CALIBRATION_CONSTRAINTS_PROP = "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

  private SwsInfo swsInfo;

  /** The two-dimensional mean LSF (at given observation time) */
  private MeanLsf meanLsf2d;

  /** The two-dimensional basis component set (at given observation time) */
  private BasisComponentSet basisComponentSet2d;

  /** The two-dimensional optical corrections (with TDI line exclusion) */
  private OpticalCorrections optCor2dExcTdiLine;

  /** The two-dimensional optical corrections (with TDI line inclusion) */
  private OpticalCorrections optCor2dIncTdiLine;

  /** Observation key containing empirical ELSF observation parameters (excl. TDI inclusion) */
  private static ElsfObservationKey obsKey;

  /** Container for the ELSF calibration quantities (excl. TDI inclusion) */
  private static ELSFCalibrationSet elsfCalibrationSetExcTdiLine;

  /** Container for the ELSF calibration quantities (incl. TDI inclusion) */
  private static ELSFCalibrationSet elsfCalibrationSetIncTdiLine;

  /** Calibration unit */
  private static CalibrationUnit calUnit;

  @Before
  public void setUp() throws GaiaException {

    // The custom CDB extract must be loaded first, because the SWS info, native AC rate and
    // centring offset all rely on it.
    CalibrationToolsTestCase.setUpTheCustomCdb("data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00");

    // Read ELSF optical corrections (Gen Shapelets) from gbin files
    optCor2dExcTdiLine = IOUtil.readGbin(OPT_CORS_2D_EXC_TDILINE_GBIN, OpticalCorrections.class).get(0);
    optCor2dIncTdiLine = IOUtil.readGbin(OPT_CORS_2D_INC_TDILINE_GBIN, OpticalCorrections.class).get(0);

    // Calibration unit
    calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, CCD_GATE.NOGATE, winClass);

    // Compute SWS info
    swsInfo = SwsUtil.getSwsInfoWithWinClass(optCor2dExcTdiLine.getStartTime(), ccdRow, ccdStrip, winClass, true, fov);

    // Observation (obmt) time
    // (not timestamp)
    long obmtNs = TimeUtil.getApproxObmtNsFromRev(1001);

    // Read the mean LSFs and basis component sets from gbin files
    List<MeanLsf> meanLsfs = IOUtil.readGbin(MEAN_LSF_FILE_2D, MeanLsf.class);
    List<BasisComponentSet> basisComponentSets = IOUtil.readGbin(BASIS_COMPONENT_SET_FILE_2D, BasisComponentSet.class);

    // Select the 2D mean LSF and basis component set for the calibration unit and time
    meanLsf2d = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfs, calUnit, obmtNs);
    basisComponentSet2d = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(basisComponentSets, calUnit, obmtNs);

    // 2D ELSF calibration set (excl. TDI line)
    elsfCalibrationSetExcTdiLine = new ELSFCalibrationSet(meanLsf2d, basisComponentSet2d, optCor2dExcTdiLine,
            null);

    // 2D ELSF calibration set (incl. TDI line)
    elsfCalibrationSetIncTdiLine = new ELSFCalibrationSet(meanLsf2d, basisComponentSet2d, optCor2dIncTdiLine,
            null);

    // 2D empirical ELSF observation key
    obsKey = new ElsfObservationKeyImpl();

    // Set empirical ELSF parameter fields in observation key
    obsKey.setWinAcPos((short) 1000);
    obsKey.setDistToLastCi((short) 100);
    // Source electrons are the flux of a G = 15 source multiplied by the ungated integration time.
    obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
    obsKey.setWaveNumber(0.00145);
    obsKey.setAcRate(0.4);
    // An AL rate of 0.05 above the nominal TDI rate keeps the exclusion and inclusion models
    // different in the other tests.
    obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND + 0.05);
    obsKey.setBackground(10.);
    obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, obmtNs));

  }

  @Test
  public void testSampler() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = null;

    sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);

    sampler.computeValueAndFirstDerivatives(0, 0, 1, 1);

    sampler.getModelSamplesAndDerivatives(swsInfo);

    sampler.getModelVariance(swsInfo);

    sampler.getModelCovariance(swsInfo);

    sampler.getModelMask(swsInfo);

    sampler.setALLocation(1);
    sampler.setACLocation(-1);

    sampler.getObsParamsAreClamped();

  }

  @Test
  public void testCovarianceMethods() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);
    sampler.setALLocation(1.);
    sampler.setACLocation(-1.);

    // covariance
    double[][] cov1 = sampler.getModelCovariance(swsInfo);
    int[] alLsfSwsInfo = ElsfSwsUtil.getLsfSamplingInfo(swsInfo, false);
    double[] als = ElsfSwsUtil.getSamplePositions(alLsfSwsInfo[0], alLsfSwsInfo[1]);
    int[] acLsfSwsInfo = ElsfSwsUtil.getLsfSamplingInfo(swsInfo, true);
    double[] acs = ElsfSwsUtil.getSamplePositions(acLsfSwsInfo[0], acLsfSwsInfo[1]);
    // The explicit-position covariance, built from the same sampling info, must reproduce
    // getModelCovariance.
    double[][] cov2 = sampler.computeCovariance(als, acs, 
        swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
    Assert.assertEquals(cov1.length, cov2.length);
    for (int i = 0; i < cov1.length; i++) {
      Assert.assertEquals(cov1[i].length, cov2[i].length);
      Assert.assertArrayEquals(cov1[i], cov2[i], 1e-9);
    }
    
    // variance
    double[] modelVariance = sampler.getModelVariance(swsInfo);
    Assert.assertEquals(modelVariance.length, cov1.length);
    for (int i = 0; i < cov1.length; i++) {
      // The model variance must equal the covariance diagonal.
      Assert.assertEquals(modelVariance[i], cov1[i][i], 1.e-12);
    }
    double[] computedVariance = sampler.computeVariance(als, acs, 
        swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
    Assert.assertEquals(modelVariance.length, computedVariance.length);
    Assert.assertArrayEquals(modelVariance, computedVariance, 1e-12);
  }

  /**
   * Test sampler method, to check it returns values only if that is asked for.
   */
  @Test
  public void testSamplerValuesOnlyMethod() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);

    double[][] psfDeriv = sampler.getModelSamplesAndDerivatives(swsInfo);
    double[] psf = sampler.getModelSamples(swsInfo);
    Assert.assertEquals(psfDeriv[0].length, psf.length);
    for (int k = 0; k < psfDeriv[0].length; k++) {
      // The values-only call must agree with row 0 of the samples-and-derivatives output, for both
      // the full window and the sub-window.
      Assert.assertEquals(psfDeriv[0][k], psf[k], 1.e-19);
    }

    // Sub-window arguments are the AL start offset and the AL sample count; here that is samples 3
    // to 10.
    psfDeriv = sampler.getModelSamplesAndDerivatives(swsInfo, 3, 8);
    psf = sampler.getModelSamples(swsInfo, 3, 8);
    Assert.assertEquals(psfDeriv[0].length, psf.length);
    for (int k = 0; k < psfDeriv[0].length; k++) {
      Assert.assertEquals(psfDeriv[0][k], psf[k], 1.e-19);
    }
  }

  /**
   * Test constraints are applied correctly when requested by a property
   */
  @Test
  public void testSamplerPsfCalibrationConstraints() {

    // ---------------------------------------------------
    // First test with constraints ON:
    PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.TRUE.toString());

    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);
    sampler.setALLocation(0.);
    sampler.setACLocation(0.);
    sampler.setObsKey(obsKey);

    double[][] psfEnabled = sampler.getModelSamplesAndDerivatives(swsInfo);

    // ---------------------------------------------------
    // Now test with constraints OFF
    PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.FALSE.toString());

    // Re-create sampler object
    sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);
    sampler.setALLocation(0.);
    sampler.setACLocation(0.);
    sampler.setObsKey(obsKey);

    double[][] psfDisabled = sampler.getModelSamplesAndDerivatives(swsInfo);

    // ---------------------------------------------------
    // compare
    Assert.assertEquals(psfEnabled.length, psfDisabled.length);

    boolean diff = false;
    for (int i = 0; i < psfEnabled.length; i++) {
      Assert.assertEquals(psfEnabled[i].length, psfDisabled[i].length);

      for (int j = 0; j < psfEnabled[i].length; j++) {
        if (Math.abs(psfEnabled[i][j] - psfDisabled[i][j]) > 1.0e-9) {
          diff = true;
        }
        // Only the constrained output is checked for finiteness.
        Assert.assertTrue(Double.isFinite(psfEnabled[i][j]));
      }
    }

    // Turning the constraints property on must change at least one value or derivative by more
    // than 1e-9, otherwise the property would have no effect.
    Assert.assertTrue(diff);
  }

  /**
   * Test covariance sub-window method, to check it returns the correct values 
   * as a sub-set of the full sampling window covariance.
   */
  @Test
  public void testCovarianceSubWindow() {
    
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = 
        new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, 
            obsKey, calUnit);
    sampler.setALLocation(0.);
    sampler.setACLocation(0.);

    // Retrieve the full sampling window covariance
    double[][] covFull = sampler.getModelCovariance(swsInfo);
    
    // Base check on square size
    int rows = covFull.length;
    for (int i = 0; i < rows; i++) {
      Assert.assertEquals(rows, covFull[i].length);
    }

    // Retrieve a sampling sub-window covariance, with 3 along-scan samples offset
    // and 6 along-scan samples in total. The number of AC samples remain
    // the same as when computing the covariance matrix element.
    int alOffset = 3;
    int numAlSamplesSubWindow = 6;
    double[][] covSubWin = sampler.getModelCovariance(swsInfo, alOffset, numAlSamplesSubWindow);

    // Base check on square size
    Assert.assertEquals(covFull.length, covSubWin.length);
    for (int i = 0; i < rows; i++) {
      Assert.assertEquals(rows, covSubWin[i].length);
    }

    // Check matrix element values
    for (int alIdx = 0; alIdx < swsInfo.getAlSamples(); alIdx++) {
      for (int acIdx = 0; acIdx < swsInfo.getAcSamples(); acIdx++) {
        // Samples are stored AC-fastest: sample index = alIdx * acSamples + acIdx, so with 12 AC
        // samples, AL sample 3, AC sample 2 sits at index 38.
        int sIdx = alIdx * swsInfo.getAcSamples() + acIdx; 
        // Only diagonal elements inside the AL sub-window are compared; outside it the sub-window
        // covariance need not match the full-window values.
        if (alIdx >= alOffset && alIdx < (alOffset + numAlSamplesSubWindow)) {
          Assert.assertEquals(covFull[sIdx][sIdx], covSubWin[sIdx][sIdx], 1.e-11);
        }
      }
    }
  }
  
  /**
   * Test correct function of setting and getting/retrieving clamped observation parameters if the 
   * requested parameter values are out of range.
   */
  @Test
  public void testClampedParameters() {
    
    double cachedWavenum = obsKey.getWaveNumber();
    double cachedAcRate  = obsKey.getAcRate();
    
    // ObKey - set WN and AR in range
    obsKey.setWaveNumber(0.0014);
    obsKey.setAcRate(0.9);
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, 
        obsKey, calUnit);
    
    // Check parameters are NOT clamped
    Assert.assertFalse(sampler.getObsParamsAreClamped());
    
    // ObKey - set WN OUT of range
    obsKey.setWaveNumber(0.0004);
    obsKey.setAcRate(0.4);
    sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey,
            calUnit);

    // Check parameters ARE clamped and a Clamped ObKey IS set
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    ElsfObservationKey clampedObsKey = sampler.getClampedObsKey();
    Assert.assertNotNull(clampedObsKey);

    // Reset ObKey
    obsKey.setWaveNumber(cachedWavenum);
    obsKey.setAcRate(cachedAcRate);
  }
  
  /**
   * Sample over a full grid and check the values and first derivatives against single evaluation calls
   */
  @Test
  public void testSamplerGrid() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);
    sampler.setALLocation(1);
    sampler.setACLocation(-1);

    // A grid of 180 x 120 points at a 0.1 step covers AL from -9 to 8.9 and AC from -6 to 5.9.
    double[] alSamples = new double[180];
    double[] acSamples = new double[120];
    for (int alIdx = 0; alIdx < alSamples.length; alIdx++) {
      alSamples[alIdx] = -9 + alIdx * 0.1;
    }
    for (int acIdx = 0; acIdx < acSamples.length; acIdx++) {
      acSamples[acIdx] = -6 + acIdx * 0.1;
    }
    
    double[][] psfGrid = sampler.computeValueAndFirstDerivatives(alSamples, acSamples, 1, 1);
    
    // Row 0 holds the value and rows 1 and 2 hold the two first derivatives, indexed the same way
    // as the grid output.
    double[][] psfSingle = new double[3][alSamples.length * acSamples.length];
    for (int alIdx = 0; alIdx < alSamples.length; alIdx++) {
      for (int acIdx = 0; acIdx < acSamples.length; acIdx++) {
        int sIdx = alIdx * acSamples.length + acIdx;
        double[] sample = sampler.computeValueAndFirstDerivatives(alSamples[alIdx], acSamples[acIdx], 1, 1);

        psfSingle[0][sIdx] = sample[0];
        psfSingle[1][sIdx] = sample[1];
        psfSingle[2][sIdx] = sample[2];
      }
    }

    Assert.assertArrayEquals(psfSingle[0], psfGrid[0], 1e-9);
    Assert.assertArrayEquals(psfSingle[1], psfGrid[1], 1e-9);
    Assert.assertArrayEquals(psfSingle[2], psfGrid[2], 1e-9);
  }
  
  @Test(expected = IllegalArgumentException.class)
  public void testSamplerIllegalSubWindow1() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);

    // 5 + 18 exceeds the number of samples
    sampler.getModelSamplesAndDerivatives(swsInfo, 5, 18);
  }
  
  @Test(expected = IllegalArgumentException.class)
  public void testSamplerIllegalSubWindow2() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);

    // -5 < 0 i.e. below start index not allowed
    sampler.getModelSamplesAndDerivatives(swsInfo, -5, 10);
  }
  
  @Test
  public void testSamplerLegalSubWindow() {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, obsKey, calUnit);

    // 5 + 10 within the number of samples
    sampler.getModelSamplesAndDerivatives(swsInfo, 5, 10);
    // position 0 okay
    sampler.getModelSamplesAndDerivatives(swsInfo, 0, 10);
    // 18 samples are okay
    sampler.getModelSamplesAndDerivatives(swsInfo, 0, 18);
  }
  
  /**
   * Test to check that both the {@link EPSFGeneralisedShapeletsSamplerExcTdiLineDependence} and
   * {@link EPSFGeneralisedShapeletsSamplerIncTdiLineDependence} compute correctly when
   * the alRate value is set to the nominal TDI rate and the acRate to the native AC rate
   * (in ELSF Observation Key) for the TDI line inclusion calibration set.
   * In this case these two samplers should compute exactly the same deterministic LSF model.
   * 
   * @throws GaiaException
   */
  @Test
  public void testTdiLineHandling() throws GaiaException {

    // Back up alRate and acRate (since we wish to temporarily modify these values)
    double acRateTmp = obsKey.getAcRate();
    double alRateTmp = obsKey.getAlRate();

    // Temporarily modify acRate and alRate to suit the test
    obsKey.setAcRate(NativeAcRateUtil.getNativeAcRate(calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip()));
    // These rates are the conditions under which the two samplers are expected to agree; other
    // rates would make the comparison meaningless.
    obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);

    // Create a 2D sampler with TDI line exclusion (using the TDI line inclusion calibration set)
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence samplerExcTdiLine = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetIncTdiLine, obsKey, calUnit);

    // Create a 2D sampler with TDI line inclusion
    EPSFGeneralisedShapeletsSamplerIncTdiLineDependence samplerIncTdiLine = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(elsfCalibrationSetIncTdiLine, obsKey, calUnit);

    samplerExcTdiLine.setALLocation(1);
    samplerExcTdiLine.setACLocation(-1);

    samplerIncTdiLine.setALLocation(1);
    samplerIncTdiLine.setACLocation(-1);

    // Set AL and AC samples
    double[] alSamples = new double[180];
    double[] acSamples = new double[120];
    for (int alIdx = 0; alIdx < alSamples.length; alIdx++) {
      alSamples[alIdx] = -9 + alIdx * 0.1;
    }
    for (int acIdx = 0; acIdx < acSamples.length; acIdx++) {
      acSamples[acIdx] = -6 + acIdx * 0.1;
    }

    // Compute psf for TDI line inclusion approach
    double[][] psfIncTdi = new double[3][alSamples.length * acSamples.length];
    // The inclusion sampler is evaluated at the gate's fiducial TDI line, which is where the
    // exclusion sampler's model is expected to coincide with it.
    double tdiLine = calUnit.getSelGate().getFiducialLine();
    samplerIncTdiLine.computeInstantaneousPsfPerSample(alSamples, acSamples, 1, 1, psfIncTdi, 0, true, tdiLine);

    // Compute psf from TDI line exclusion focused sampler
    double[][] psfExcTdi = samplerExcTdiLine.computeValueAndFirstDerivatives(alSamples, acSamples, 1, 1);

    // Compare psf and first derivatives for the two approaches
    Assert.assertEquals(psfIncTdi.length, psfExcTdi.length);
    for (int i = 0; i < psfIncTdi.length; i++) {
      Assert.assertEquals(psfIncTdi[i].length, psfExcTdi[i].length);
      for (int j = 0; j < psfIncTdi[i].length; j++) {
        // The tolerance of 1e-32 demands practically bit-identical results; the two samplers must
        // reduce to the same model when the AL rate is the nominal TDI rate and the AC rate is the
        // native AC rate.
        Assert.assertEquals(psfIncTdi[i][j], psfExcTdi[i][j], 1.e-32);
      }
    }

    // Restore acRate and alRate (required for tests which run later)
    obsKey.setAcRate(acRateTmp);
    obsKey.setAlRate(alRateTmp);
  }

  /**
   * Tests:
   * <ol>
   * <li>An ELSF observation key in which the wavenumber and window AC position
   * are both at the middle of their ranges produces a deterministic LSF model
   * evaluation with no clamping.</li>
   * 
   * <li>An ELSF observation key in which the wavenumber and/or window AC position
   * are out of range produces a deterministic LSF model evaluation with clamping
   * applied to the out-of-range parameter values. Individually, values below the
   * minimum and above the maximum of these parameters are tested, as well as
   * both parameters together at either of the two extremes.</li>
   * </ol>
   * 
   * @throws GaiaException
   */
  @Test
  public void testObservationParameterClamping() throws GaiaException {
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = null;

    // Create generalised shapelets sampler to use for computations of model
    // LSFs and samples derivatives for the specific observation represented by
    // the specifically supplied ELSF observation key
    sampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, null, calUnit);

    // Get ranges of the dimensions of the component amplitude solutions
    ComponentAmplitudeSolution[] cas = elsfCalibrationSetExcTdiLine.getOpticalCorrections().getComponentAmplitudeSolutions();
    DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
    double[][] dimRanges = cas[0].getDimensionRanges();

    // Get indices and ranges for specific dimensions of interest
    int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
    int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
    double[] nuEffRange = dimRanges[nuEffDimIdx];
    double[] acPosRange = dimRanges[acPosDimIdx];

    // Set parameter values within or outside ranges as appropriate
    double nuEffNominal = (nuEffRange[0] + nuEffRange[1]) / 2.;
    // The cast to short truncates toward zero, so a midpoint such as 1200.5 becomes 1200, which
    // still lies inside the range.
    short acPosNominal = (short) ((acPosRange[0] + acPosRange[1]) / 2.);
    // Half a range width beyond each limit: for a range [a, b], (3a - b) / 2 = a - (b - a) / 2, so
    // with a range of [1000, 1400] the low value is 800 and the high value is 1600.
    double nuEffOutOfRangeLow = (3 * nuEffRange[0] - nuEffRange[1]) / 2.;
    short acPosOutOfRangeLow = (short) ((3 * acPosRange[0] - acPosRange[1]) / 2.);
    double nuEffOutOfRangeHigh = (3 * nuEffRange[1] - nuEffRange[0]) / 2.;
    short acPosOutOfRangeHigh = (short) ((3 * acPosRange[1] - acPosRange[0]) / 2.);

    // Define a temporary ELSF Observation Key
    ElsfObservationKey obsKeyTmp = new ElsfObservationKeyImpl();
    obsKeyTmp.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.) * calUnit.getSelGate().getIntegrationTimeAsSecs());
    obsKeyTmp.setDistToLastCi((short) 100);
    // Zero rates keep the key independent of the shared fixture; only the wavenumber and window AC
    // position are varied below.
    obsKeyTmp.setAcRate(0.0);
    obsKeyTmp.setAlRate(0.0);

    /*
     * Check a) out-of-range Wavenumber and/or Window AC Position values, when
     * supplied in isolation, are detected correctly as out-of-range, and the
     * out-of-range parameter values are clamped to their nearest range limit b)
     * supplying values which are both in range produces correct behaviour that
     * no clamping is applied.
     */
    obsKeyTmp.setWinAcPos(acPosNominal);
    obsKeyTmp.setWaveNumber(nuEffNominal);
    // setObsKey is called again after every change, so clamping is re-evaluated each time and not
    // cached from an earlier key.
    sampler.setObsKey(obsKeyTmp);
    Assert.assertFalse(sampler.getObsParamsAreClamped());
    //
    obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    Assert.assertEquals(nuEffRange[0], sampler.getClampedObsKey().getWaveNumber(), 1e-12);
    //
    obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    Assert.assertEquals(nuEffRange[1], sampler.getClampedObsKey().getWaveNumber(), 1e-12);
    //
    obsKeyTmp.setWaveNumber(nuEffNominal);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertFalse(sampler.getObsParamsAreClamped());
    //
    obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    Assert.assertEquals(acPosRange[0], sampler.getClampedObsKey().getWinAcPos(), 1e-12);
    //
    obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    Assert.assertEquals(acPosRange[1], sampler.getClampedObsKey().getWinAcPos(), 1e-12);
    //
    obsKeyTmp.setWinAcPos(acPosNominal);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertFalse(sampler.getObsParamsAreClamped());

    /*
     * Check c) out-of-range Wavenumber and out-of-range Window AC Position
     * values are detected correctly as out-of-range, and parameter values are
     * clamped to their nearest range limit
     */
    obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
    obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    Assert.assertEquals(acPosRange[0], sampler.getClampedObsKey().getWinAcPos(), 1e-12);
    Assert.assertEquals(nuEffRange[0], sampler.getClampedObsKey().getWaveNumber(), 1e-12);
    //
    obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
    obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
    sampler.setObsKey(obsKeyTmp);
    Assert.assertTrue(sampler.getObsParamsAreClamped());
    Assert.assertEquals(acPosRange[1], sampler.getClampedObsKey().getWinAcPos(), 1e-12);
    Assert.assertEquals(nuEffRange[1], sampler.getClampedObsKey().getWaveNumber(), 1e-12);
    
  }

  /**
   * Test the Sampler methods related to the Serial Load Coefficient. This variant of the
   * Shapelets Sampler has no SLC implementation, and as such the SLC-related methods are
   * only implemented such that SLC is never enabled (using this sampler):
   * 
   *  1. Calling {@code setSlcEnabled(true)} on the sampler always throws a {@code GaiaRuntimeException}.
   *  2. {@code getSlcEnabled} returns false.
   *  3. {@code hasSlc} returns false.  
   */
  @Test(expected = GaiaRuntimeException.class)
  public void testSetSlcEnabled() {

    // Create generalised shapelets sampler for specific observation
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = 
        new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, 
            obsKey, calUnit);

    // This sampler has no SLC support, so enabling it must throw a GaiaRuntimeException.
    sampler.setSlcEnabled(true);        
  
  }
  
  @Test
  public void testSlcMethods() {

    // Create generalised shapelets sampler for specific observation
    EPSFGeneralisedShapeletsSamplerExcTdiLineDependence sampler = 
        new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSetExcTdiLine, 
            obsKey, calUnit);

    Assert.assertFalse(sampler.getSlcEnabled());
    Assert.assertFalse(sampler.hasSlc());
    
  }
  
}
