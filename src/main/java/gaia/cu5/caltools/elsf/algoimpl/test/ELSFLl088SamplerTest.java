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
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088Sampler;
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
 * Unit tests for {@link ELSFLl088Sampler}.
 * 
 */
public class ELSFLl088SamplerTest extends CalibrationToolsTestCase {

    // FOV and CCD location.
    private static FOV fov = FOV.FOV2;
    private static CCD_ROW ccdRow = CCD_ROW.ROW2;
    private static CCD_STRIP ccdStrip = CCD_STRIP.AF7;

    // Calibration set, observation key and calibration unit.
    private static ELSFCalibrationSet calSet;
    private static ElsfObservationKey obsKey;
    private static CalibrationUnit calUnit;
    
    // SWS info object
    private static SwsInfo swsInfo;

    // Test data
    private static final File MEAN_LSF_FILE = new File("data/elsf/" + MeanLsf.class.getName() + "/"
            + "MeanLsf_ELSF-5.1_06300.00000-07447.16095.gbin");
    private static final File BCS_FILE = new File("data/elsf/" + BasisComponentSet.class.getName() + "/"
            + "BasisComponentSet_ELSF-5.1_06300.00000-07447.16095.gbin");
    private static final File OPT_COR_FILE = new File("data/elsf/" + OpticalCorrections.class.getName() + "/"
            + "OpticalCorrections_FOV2_ROW2_AF7_NOGATE_WINCLASS1_FullCovar.gbin");
    
    /**
     * Property that enables or disables the LSF/PSF calibration constraints.
     */
    private final static String LSFPSF_CALIBRATION_CONSTRAINTS_PROP = "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

    /**
     * Set up a CDB with necessary caltools params and read in relevant test data.
     * @throws GaiaException 
     */
    @Before
    public void setUp() throws GaiaException {

        // Load data and initialise objects.
        setUpTheCustomCdb("data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00");
        
        long obmtNs = TimeUtil.getApproxObmtNsFromRev(1001.0);
        calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, CCD_GATE.NOGATE, (byte) 1);
        
        List<MeanLsf> meanLsfs = IOUtil.readGbin(MEAN_LSF_FILE, MeanLsf.class);
        // The LSF and basis set are selected at revolution 7446, inside the 06300-07447 span of
        // the data files, while obmtNs (revolution 1001) is used only for the SWS and centring
        // offset lookups.
        MeanLsf meanLsf = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfs, calUnit,
                TimeUtil.getApproxObmtNsFromRev(7446.0));
        
        List<BasisComponentSet> basisComponentSets = IOUtil.readGbin(BCS_FILE, BasisComponentSet.class);
        BasisComponentSet basisComponentSet = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(
                basisComponentSets, calUnit, TimeUtil.getApproxObmtNsFromRev(7446.0));
        
        // The file is assumed to contain exactly the one FOV2/ROW2/AF7 window-class-1 correction,
        // so the first entry is taken.
        OpticalCorrections optCor = (OpticalCorrections) IOUtil.readGbin(OPT_COR_FILE, OpticalCorrections.class).get(0);
        
        // The window class 1 passed here matches the window class of calUnit, so the sampling
        // layout agrees with the calibration data.
        swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, ccdRow, ccdStrip, (byte) 1, true, fov);
        
        // The fourth calibration item is null; the sampler must work without it.
        calSet = new ELSFCalibrationSet(meanLsf, basisComponentSet, optCor, null);

        obsKey = new ElsfObservationKeyImpl();
        obsKey.setWinAcPos((short) 1000);
        obsKey.setDistToLastCi((short) 100);
        // Source electrons are the G = 15 flux times the ungated integration time, consistent with
        // CCD_GATE.NOGATE in calUnit.
        obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.0) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKey.setWaveNumber(0.00145);
        obsKey.setAcRate(0.0);
        // One TDI period per second is the nominal along-scan rate; the clamping test instead sets
        // it to zero.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, obmtNs));
        obsKey.setBackground(10.0);
    }

    /**
     * Test the ELSFSampler class' access methods.
     */
    @Test
    public void testElsfSamplerAccess() {
        ELSFSampler sampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
        // A location must be set before any samples are requested.
        sampler.setLocation(0.5);

        // Just test that the methods can be called.
        sampler.getModelSamplesAndDerivatives(swsInfo);
        sampler.getModelMask(swsInfo);
        sampler.getModelCovariance(swsInfo);
        sampler.getModelVariance(swsInfo);
        sampler.getObsParamsAreClamped();
        sampler.getClampedObsKey();
    }

    /**
     * Check that the covariance matrix computed by the ESLFSampler class is internally consistent. 
     */
    @Test
    public void testElsfSamplerCovariance() {
        ELSFSampler elsfSampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
        elsfSampler.setLocation(0.5);
        double[][] cov1 = elsfSampler.getModelCovariance(swsInfo);
        
        // Passing false to getLsfSamplingInfo gives the first two elements, which are passed to
        // getSamplePositions here; these are expected to reproduce the positions
        // getModelCovariance uses internally, which is what the comparison below relies on.
        int[] lsfSwsInfo = ElsfSwsUtil.getLsfSamplingInfo(swsInfo, false);
        double[] x = ElsfSwsUtil.getSamplePositions(lsfSwsInfo[0], lsfSwsInfo[1]);
        double[][] cov2 = elsfSampler.computeCovariance(x, swsInfo.getAlSampleSize());
        
        // Test that we got the same covariance matrix when we used ElsfSwsUtil to get sample positions as we 
        // did when we used ELSFSampler.getModelCovariance()
        Assert.assertEquals(cov1.length, cov2.length);
        for (int i =0; i < cov1.length; i++) {
            Assert.assertEquals(cov1[i].length, cov2[i].length);
            // The 1e-9 tolerance allows rounding differences between the two routes to the same
            // matrix.
            Assert.assertArrayEquals(cov1[i], cov2[i], 1.e-9);
        }
        
        double[] computedVariance = elsfSampler.computeVariance(x, swsInfo.getAlSampleSize());
        Assert.assertEquals(computedVariance.length, cov1.length);
        for (int i =0; i < cov1.length; i++) {
            // The variance must equal the covariance diagonal, which ties computeVariance to
            // computeCovariance.
            Assert.assertEquals(computedVariance[i], cov1[i][i], 1.e-12);
        }
        
        double[] modelVariance = elsfSampler.getModelVariance(swsInfo);
        Assert.assertEquals(computedVariance.length, modelVariance.length);
        Assert.assertArrayEquals(computedVariance, modelVariance, 1.e-12);
        
    }
    
    /**
     * Tests the ElSFSampler LSF PSF calibration constraints.
     */
    @Test
    public void testLsfCalibrationConstraints() {
        // Make sure that constraints are enabled and record the LSF that we got.
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.TRUE.toString());
        // The property is read when the sampler is built, so a new sampler is created after each
        // change to pick up the setting.
        ELSFSampler elsfSampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
        elsfSampler.setLocation(0.5);
        // Samples are taken at the same location and with the same SWS info as the disabled case
        // below, so any difference comes only from the constraint setting.
        double[] lsfEnabled = elsfSampler.getModelSamples(swsInfo);
        
        // Now disable the constraints and check that we get a DIFFERENT LSF.
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.FALSE.toString());
        // The property change is global and is not restored here; later tests that build samplers
        // will see it disabled.
        elsfSampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
        elsfSampler.setLocation(0.5);
        double[] lsfDisabled = elsfSampler.getModelSamples(swsInfo);
        
        // Test that the arrays from the enabled and disabled LSFs are the same length
        Assert.assertEquals(lsfEnabled.length, lsfDisabled.length);
        
        // Test that there is at least one value that is different between the two arrays
        boolean diff = false;
        for (int i = 0; i < lsfEnabled.length; ++i){
            // A single sample differing by more than 1e-12 counts as a different LSF; the loop
            // does not stop early, because every enabled sample is also checked for finiteness.
            if (Math.abs(lsfEnabled[i] - lsfDisabled[i]) > 1.e-12){
                diff = true;
            }
            Assert.assertTrue(Double.isFinite(lsfEnabled[i]));
        }
        Assert.assertTrue(diff);
    }

    
    /**
     * This test tests that the parameter clamping functionality of the ELSFSampler operates correctly,
     * both for parameters individually and in combinations. The procedure is to define nominal, out-of-range low and
     * out-of-range high values for each parameter. The parameter values in the returned clamped ElsfObservationKeyImpl should
     * be set to the in-range or out-of-range limit as appropriate. The getObsParamsAreClamped() method is tested for
     * correct return values depending on whether parameters are clamped or not.
     * 
     * @throws GaiaException
     */
    @Test
    public void testObservationParameterClamping() throws GaiaException {
        // Set up the ELSFSampler.
        ELSFSampler elsfSampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
        
        // Get the combination set dimension names and ranges from Optical Corrections file.
        ComponentAmplitudeSolution[] cas = calSet.getOpticalCorrections().getComponentAmplitudeSolutions();
        // Only the first amplitude solution's dimensions and ranges are used, so the clamping
        // limits asserted below are those of cas[0].
        DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
        double[][] dimRanges = cas[0].getDimensionRanges();
        
        // Extract nominal, out-of-range low and out-of-range high values for the parameters of interest.
        // Also retain their indices in the dimNames and dimRanges arrays.
        // Because of the format of elements in the dimRanges[] array, the nominal value is just the arithmetic mean
        // of the max and min values, whether or not the range is continuous or discrete in the physical dimension.  
        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        int srcAcLocDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.SRC_AC_LOC);
        
        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] winAcPosRange = dimRanges[winAcPosDimIdx];
        double[] srcAcLocRange = dimRanges[srcAcLocDimIdx];
        
        // Here are the nominal values. Because winAcPos and srcAcLoc are shorts, need to cast.
        double nuEffNominal = (nuEffRange[0] + nuEffRange[1]) / 2;
        // The cast truncates toward zero, so for an odd-width integer range such as [0, 1965] the
        // nominal becomes 982 rather than 982.5; it still lies strictly inside the range, which is
        // all the non-clamped checks need.
        short winAcPosNominal = (short) ((winAcPosRange[0] + winAcPosRange[1]) / 2); 
        short srcAcLocNominal = (short) ((srcAcLocRange[0] + srcAcLocRange[1]) / 2);
        
        // Here are the out-of-range low values. Because winAcPos and srcAcLoc are shorts in ElsfObservationKey, need 
        // to cast.
        double nuEffOutOfRangeLow = (3 * nuEffRange[0] - nuEffRange[1]) / 2;
        // Three-halves rule mirrored below the range: for a range [10, 20] this gives (30 - 20) /
        // 2 = 5, half a range width under the minimum, so the value is out of range whatever the
        // range width.
        short winAcPosOutOfRangeLow = (short) ((3 * winAcPosRange[0] - winAcPosRange[1]) / 2);
        short srcAcLocOutOfRangeLow = (short) ((3 * srcAcLocRange[0] - srcAcLocRange[1]) / 2);
 
        // Here are the out-of-range high values. Because winAcPos and srcAcLoc are shorts in ElsfObservationKey, need 
        // to cast.
        double nuEffOutOfRangeHigh = (3 * nuEffRange[1] - nuEffRange[0]) / 2;
        // Mirror of the low case: for [10, 20] this gives (60 - 10) / 2 = 25, half a range width
        // above the maximum. The short cast truncates toward zero, which can only move the value
        // by less than one unit and keeps it outside a range wider than two units.
        short winAcPosOutOfRangeHigh = (short) ((3 * winAcPosRange[1] - winAcPosRange[0]) / 2);
        short srcAcLocOutOfRangeHigh = (short) ((3 * srcAcLocRange[1] - srcAcLocRange[0]) / 2); 
        
        // Set up the observation parameters with sensible values
        ElsfObservationKey obsKeyTmp = new ElsfObservationKeyImpl();
        obsKeyTmp.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.0) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKeyTmp.setDistToLastCi((short) 100);
        obsKeyTmp.setAcRate(0.0);
        obsKeyTmp.setAlRate(0.0);
        obsKeyTmp.setWinAcPos(winAcPosNominal);
        obsKeyTmp.setWaveNumber(nuEffNominal);
        obsKeyTmp.setSrcAcLoc(srcAcLocNominal);
        
        // Do the nominal check for observation parameters
        elsfSampler.setObsKey(obsKeyTmp);
        // All three parameters sit at range midpoints, so no clamping is expected; this is the
        // baseline the later single-parameter checks return to.
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());
        
        // Try replacing the nuEff value with each of the out of range values. Check that this triggers clamping,
        // and that the value is clamped to the max or min of the parameter range.
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(nuEffRange[0], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(nuEffRange[1], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);
        // Restoring the nominal value before the next parameter is varied keeps each
        // single-parameter check isolated, so a clamp flag can only come from the parameter under
        // test.
        obsKeyTmp.setWaveNumber(nuEffNominal);
        elsfSampler.setObsKey(obsKeyTmp);
        // Re-setting the key with nominal values must clear the clamp flag, showing the flag is
        // recomputed on every setObsKey rather than latched.
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());
        
        // Try replacing the WinAcPos value with each of the out of range values. Check that this triggers clamping,
        // and that the value is clamped to the max or min of the parameter range.
        obsKeyTmp.setWinAcPos(winAcPosOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        // The clamped value is compared as a double against the range limit, so the limits of the
        // integer dimensions must be whole numbers for the short field to match within 1e-12.
        Assert.assertEquals(winAcPosRange[0], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);
        obsKeyTmp.setWinAcPos(winAcPosOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(winAcPosRange[1], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);
        obsKeyTmp.setWinAcPos(winAcPosNominal);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());
        
        // Try replacing the SrcAcLoc value with each of the out of range values. Check that this triggers clamping,
        // and that the value is clamped to the max or min of the parameter range.
        obsKeyTmp.setSrcAcLoc(srcAcLocOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(srcAcLocRange[0], elsfSampler.getClampedObsKey().getSrcAcLoc(), 1e-12);
        obsKeyTmp.setSrcAcLoc(srcAcLocOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(srcAcLocRange[1], elsfSampler.getClampedObsKey().getSrcAcLoc(), 1e-12);
        obsKeyTmp.setSrcAcLoc(srcAcLocNominal);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());

        // Set all three parameters of interest to their low out-of-range values. Check that clamping is triggered
        // in this case and that all parameter values are clamped to the low end of their range.
        obsKeyTmp.setWinAcPos(winAcPosOutOfRangeLow);
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        obsKeyTmp.setSrcAcLoc(srcAcLocOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(nuEffRange[0], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);
        Assert.assertEquals(winAcPosRange[0], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);
        Assert.assertEquals(srcAcLocRange[0], elsfSampler.getClampedObsKey().getSrcAcLoc(), 1e-12);

        // Now set all three parameters of interest to their high out-of-range values. Check that clamping is triggered
        // in this case and that all parameter values are clamped to the high end of their range.
        obsKeyTmp.setWinAcPos(winAcPosOutOfRangeHigh);
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        obsKeyTmp.setSrcAcLoc(srcAcLocOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(nuEffRange[1], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);
        Assert.assertEquals(winAcPosRange[1], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);
        Assert.assertEquals(srcAcLocRange[1], elsfSampler.getClampedObsKey().getSrcAcLoc(), 1e-12);
    }

    /**
     * Test setSlcEnabled in ElsfLl088Sampler
     */
     @Test (expected = GaiaRuntimeException.class)
     public void testSetSlcEnabled() {
           // SLC is not supported by this sampler, so enabling it throws.
           ELSFSampler sampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
           // the following should throw an exception
           sampler.setSlcEnabled(true);
    }

    /**
     * Test SLC methods in ElsfLl088Sampler
     */
     @Test
     public void testSlcMethods() {
         ELSFSampler sampler = new ELSFLl088Sampler(calSet, obsKey, calUnit);
         // A freshly built sampler reports SLC as both disabled and absent.
         Assert.assertFalse(sampler.getSlcEnabled());
         Assert.assertFalse(sampler.hasSlc());
   }

}
