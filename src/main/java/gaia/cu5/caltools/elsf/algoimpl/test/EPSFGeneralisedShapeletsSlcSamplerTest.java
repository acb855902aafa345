package gaia.cu5.caltools.elsf.algoimpl.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerExcTdiLineDependence;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerIncTdiLineDependence;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSlcSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link EPSFGeneralisedShapeletsSlcSampler}.
 * 
 */
public class EPSFGeneralisedShapeletsSlcSamplerTest extends
        CalibrationToolsTestCase {
    /** The path to the ELSF SLC calibration. */
    private final static File ELSF_SLC_LIB_PATH = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/"
                    + "elsf_DBVOR-65_with_slc_AF.04400.00000-99999.00000.gbin");

    /** The name of the property defining if calibration constraints are applied */
    private static final String LSFPSF_CALIBRATION_CONSTRAINTS_PROP =
            "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

    /** The ELSF manager. */
    ElsfManager manager;

    /** The OBMT start time of the ELSF library [ns]. */
    long obmtNs;

    /** An observation key for the SLC corrections which can be tuned */
    ElsfObservationKey obsKey;

    /**
     * Setup required CDB data.
     * 
     * @throws GaiaException if there is a problem reading the calibration.
     */
    @Before
    public void setUp() throws GaiaException {
        // The CDB extract has to be loaded before the library is read and the SWS info is built,
        // since both depend on calibration data.
        setUpTheCustomCdb("data/elsf/CalibratorData/"
                        + "CDB_EXTRACT_10Feb2015_1700p00_1800p00");
        List<EmpiricalLsfLibrary> elsfLibs = IOUtil.readGbin(ELSF_SLC_LIB_PATH,
                EmpiricalLsfLibrary.class);
        manager = ElsfFactory.getNewElsfManager(elsfLibs);
        // Only the first library is used for the start time; the file is expected to hold at least
        // one.
        obmtNs = elsfLibs.get(0).getStartTime();

        // initialize the observation key. If the SLC corrections need to be modified
        // for specific tests these values can be chosen accordingly.
        obsKey = new ElsfObservationKeyImpl();
        obsKey.setAcRate(0.4);
        // AL rate just above the nominal TDI rate per second.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND + 0.001);
        // use a G=15 source flux integrated over the ungated exposure time
        obsKey.setWinAcPos((short) 1000);
        obsKey.setDistToLastCi((short) 100);
        obsKey.setWaveNumber(0.00145);
        // G=15 flux times the ungated integration time gives the expected source electrons. The
        // same value is used for gated units too.
        obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.0) //
                * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKey.setBackground(50);
        // Source AC location comes from the window centring offset for FOV1 ROW1 AF1 at the
        // library start time, even in tests that use other strips.
        obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(//
                FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, obmtNs));
    }

    /**
     * Test the various methods which provide access to ePSF calibration data.
     */
    @Test
    public void testEpsfSamplerAccess() throws GaiaException {
        /*
         * test two AF strips, both ungated
         */
        CalibrationUnit calUnit = new CalibrationUnit(//
                FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE, (byte) 0);
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs,//
                calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),//
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        testEpsfSamplerAccess(getEpsfSampler(calUnit), swsInfo);

        calUnit = new CalibrationUnit(//
                FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0);
        swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs,//
                calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),//
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        testEpsfSamplerAccess(getEpsfSampler(calUnit), swsInfo);
    }

    /**
     * Test ePSF calibration data access through sampler API.
     * 
     * @param epsfSampler
     *            ePSF sampler to test
     * @param swsInfo
     *            CU12 SWS record
     */
    private void testEpsfSamplerAccess(EPSFGeneralisedShapeletsSlcSampler epsfSampler, SwsInfo swsInfo) {
        // STUFF WE SHOULD BE ABLE TO DO
        epsfSampler.setObsKey(obsKey);
        epsfSampler.setALLocation(0.5);
        epsfSampler.getALLocation();
        epsfSampler.setACLocation(0.5);
        epsfSampler.getACLocation();
        epsfSampler.getObsParamsAreClamped();
        epsfSampler.getClampedObsKey();
        epsfSampler.getAlAcShifts();
        epsfSampler.getModelName();
        // The call only has to complete without an exception for the full AL sample range starting
        // at 0; the results are not checked.
        epsfSampler.getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
        epsfSampler.getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
        epsfSampler.getModelMask(swsInfo, 0, swsInfo.getAlSamples());

        // STUFF WE EXPECT TO FAIL ARE UNIMPLEMENTED
        try {
            // These operations must throw UnsupportedOperationException; the test fails if any of
            // them returns normally.
            epsfSampler.computeValueAndFirstDerivatives(0.0, 0.0, 1, 1);
            Assert.fail("Expected UnsupportedOperationException from computeValueAndFirstDerivatives(double, double, int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.computeValueAndFirstDerivatives(new double[] {0.0, 0.0}, new double[] {0.0, 0.0}, 1, 1);
            Assert.fail("Expected UnsupportedOperationException from computeValueAndFirstDerivatives(double[], double[], int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.computeValue(new double[] {0.0, 0.0}, new double[] {0.0, 0.0}, 1, 1);
            Assert.fail("Expected UnsupportedOperationException from computeValue(double[], double[], int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.computeCovariance(new double[] {0.0, 0.0}, new double[] {0.0, 0.0}, 1, 1);
            Assert.fail("Expected UnsupportedOperationException from computeCovariance(double[], double[], int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.computeVariance(new double[] {0.0, 0.0}, new double[] {0.0, 0.0}, 1, 1);
            Assert.fail("Expected UnsupportedOperationException from computeVariance(double[], double[], int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.getModelVariance(swsInfo);
            Assert.fail("Expected UnsupportedOperationException from getModelVariance(SwsInfo)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.getModelVariance(swsInfo, 0, 0);
            Assert.fail("Expected UnsupportedOperationException from getModelVariance(SwsInfo, int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.getModelCovariance(swsInfo);
            Assert.fail("Expected UnsupportedOperationException from getModelCovariance(SwsInfo)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
        try {
            epsfSampler.getModelCovariance(swsInfo, 0, 0);
            Assert.fail("Expected UnsupportedOperationException from getModelCovariance(SwsInfo, int, int)");
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }

    /** Get an ePSF sampler for the specified calibration unit using the test ELSF manager. */
    private EPSFGeneralisedShapeletsSlcSampler getEpsfSampler(CalibrationUnit calUnit) throws GaiaException {
        ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit);

        // Null is passed as the second argument and obmtNs as the library start time, so the
        // solution valid at the start of the library is selected.
        EPSFSampler epsfSampler = manager.getPSF(solKey, null, obmtNs);

        // Fails the test unless the manager returned an SLC-capable shapelets sampler for this
        // unit, and names the unit in the message; the cast below relies on this check.
        if (! epsfSampler.hasSlc()
                || ! (epsfSampler instanceof EPSFGeneralisedShapeletsSlcSampler)) {
            String calUnitStr = String.format("%s %s %s %s WC%d",//
                    calUnit.getSelFov(), calUnit.getSelCcdRow(), //
                    calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), //
                    calUnit.getSelWinClass());
            Assert.fail("Expected " + EPSFGeneralisedShapeletsSlcSampler.class.getSimpleName()
                    + ", found " + epsfSampler.getClass().getSimpleName() + " for "
                    + calUnitStr);
        }

        return (EPSFGeneralisedShapeletsSlcSampler) epsfSampler;
    }

    /**
     * A test that check that resulting PSFs are different for different values of predicted source electrons and
     * window background. The models are evaluated for the same SWS info and ELSF model using different values for
     * the observational parameters corresponding to the CUs in {@link #ELSF_SLC_LIB_PATH}.
     * 
     * @throws GaiaException
     */
    @Test
    public void testSignalLevelCorrections() throws GaiaException {
        testSignalLevelCorrections(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE, (byte) 0));
        testSignalLevelCorrections(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.GATE9, (byte) 0));
    }

    @SuppressWarnings("javadoc")
    private void testSignalLevelCorrections(CalibrationUnit calUnit) throws GaiaException {
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs,//
                calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),//
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        // get ePSF sampler for this calibration unit
        EPSFGeneralisedShapeletsSlcSampler epsfSampler = getEpsfSampler(calUnit);
        // SLC is enabled explicitly so the comparisons below measure the effect of the
        // corrections, whatever the sampler's default is.
        epsfSampler.setSlcEnabled(true);

        // get the reference set of samples for the nominal observation key
        epsfSampler.setObsKey(obsKey);
        double[] psfNominal = epsfSampler.getModelSamples(swsInfo);

        // calculate a set of samples with a different source electron number
        double srcE = obsKey.getSrcElectrons();
        // A 10% rise in source electrons must change at least one sample, showing the signal level
        // corrections depend on source flux.
        obsKey.setSrcElectrons(srcE * 1.1);
        epsfSampler.setObsKey(obsKey);
        double[] psfSrcE = epsfSampler.getModelSamples(swsInfo);
        boolean diffSrcE = false; // should be true
        for (int i = 0; i < psfNominal.length; i++) {
            // if just one sample is at least slightly different, they're different
            if (Math.abs(psfNominal[i] - psfSrcE[i]) > 1e-12) {
                diffSrcE = true;
            }
        }
        Assert.assertTrue(diffSrcE);

        // calculate a set of samples with different background
        obsKey.setSrcElectrons(srcE); // reset source electrons
        double bkg = obsKey.getBackground();
        obsKey.setBackground(bkg + 10);
        epsfSampler.setObsKey(obsKey);
        double[] psfBkg = epsfSampler.getModelSamples(swsInfo);
        boolean diffBkg = false; // should be true
        for (int i = 0; i < psfNominal.length; i++) {
            // if just one sample is at least slightly different, they're different
            if (Math.abs(psfNominal[i] - psfBkg[i]) > 1e-12) {
                diffBkg = true;
            }
        }
        Assert.assertTrue(diffBkg);
    }

    /**
     * A test that compares the PSFs of an {@link EPSFGeneralisedShapeletsSlcSampler} with the PSFs of a sampler
     * without signal level corrections built from the same ELSF solution.
     * 
     * @throws GaiaException
     */
    @Test
    public void testDisableSignalLevelCorrections() throws GaiaException {
        testDisableSignalLevelCorrections(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE, (byte) 0));
        testDisableSignalLevelCorrections(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.GATE9, (byte) 0));
    }

    @SuppressWarnings("javadoc")
    public void testDisableSignalLevelCorrections(CalibrationUnit calUnit) throws GaiaException {
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs,//
                calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),//
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        /*
         * The test depends internals of EPSFGeneralisedShapeletsSlcSampler. Thus it is important to emulate the
         * PSF used in the production. Thus, an EPSFGeneralisedShapeletsSlcSampler with non-null SLC shapelets is
         * built (i.e. samplerIncSlc) and a non-slc, basis functions based sampler (i.e. samplerExcSlc).
         */
        EmpiricalLsfLibrary elsfLib = IOUtil.readGbin(ELSF_SLC_LIB_PATH, EmpiricalLsfLibrary.class).get(0);
        // Stays null if no solution in the library matches calUnit, and the constructor call below
        // then gets a null solution.
        EmpiricalLsfSolution elsfSol = null;
        for (EmpiricalLsfSolution sol : elsfLib.getLsfSolutions()) {
            if (CalibrationUnitUtil.getCalibrationUnit(sol).equals(calUnit)) {
                elsfSol = sol;
                break;
            }
        }
        EPSFGeneralisedShapeletsSlcSampler samplerIncSlc = new EPSFGeneralisedShapeletsSlcSampler(//
                new ELSFCalibrationSet(elsfSol), obsKey, calUnit);
        EPSFSampler samplerExcSlc = null;
        // The non-SLC reference has to match the production model: the TDI-line-dependent sampler
        // is used only when the solution fits the TDILINE dimension.
        if (ELSFUtil.dimensionIsFitted(elsfSol.getOptCor().getComponentAmplitudeSolutions(),
                DimensionName.TDILINE)) {
            samplerExcSlc = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(//
                    new ELSFCalibrationSet(elsfSol), obsKey, calUnit);
        } else {
            samplerExcSlc = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(//
                    new ELSFCalibrationSet(elsfSol), obsKey, calUnit);
        }

        samplerIncSlc.setSlcEnabled(true);
        double[][] psfIncSlcs = samplerIncSlc.getModelSamplesAndDerivatives(swsInfo);
        double[][] psfExcSlcs = samplerExcSlc.getModelSamplesAndDerivatives(swsInfo);

        boolean diffSrcE = false; // should be true
        for (int i = 0; i < psfExcSlcs.length; i++) {
            for (int j = 0; j < psfExcSlcs[i].length; j++) {
                // if just one sample is at least slightly different, they're different
                if (Math.abs(psfIncSlcs[i][j] - psfExcSlcs[i][j]) > 1e-12) {
                    diffSrcE = true;
                }
            }
        }
        Assert.assertTrue(diffSrcE);

        samplerIncSlc.setSlcEnabled(false);
        // With SLC disabled, samplerIncSlc must reproduce the samples of the non-SLC sampler.
        psfIncSlcs = samplerIncSlc.getModelSamplesAndDerivatives(swsInfo);
        for (int i = 0; i < psfExcSlcs.length; i++) {
            Assert.assertArrayEquals(psfIncSlcs[i], psfExcSlcs[i], 1e-12);
        }
    }

    /**
     * A test that check that {@link EPSFGeneralisedShapeletsSlcSampler} disable the calibration constraints for PSFs
     * when {@code gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints} is set to {@code false}.
     * <p> 
     * Two samplers are created for the same calibration unit and evaluated with the same
     * {@link ElsfObservationKey}. The resulting PSFs are compared by checking that the constrained one has only
     * finite values and that both are different.
     * 
     * @throws GaiaException
     */
    @Test
    public void testPsfCalibrationConstraints() throws GaiaException{
        testPsfCalibrationConstraints(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE, (byte) 0));
        testPsfCalibrationConstraints(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.GATE9, (byte) 0));
    }

    @SuppressWarnings("javadoc")
    private void testPsfCalibrationConstraints(CalibrationUnit calUnit) throws GaiaException{
        
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs,//
                calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),//
                calUnit.getSelWinClass(), true, calUnit.getSelFov());
        
        // The property is read when the sampler is obtained, so it must be set before each
        // getEpsfSampler call. It is left false afterwards and stays set for later tests in the
        // same JVM.
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.TRUE.toString());
        EPSFGeneralisedShapeletsSlcSampler epsfSamplerEnabled = getEpsfSampler(calUnit);
        epsfSamplerEnabled.setObsKey(obsKey);
        double[] psfEnabled = epsfSamplerEnabled.getModelSamples(swsInfo);
         
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.FALSE.toString());
        EPSFGeneralisedShapeletsSlcSampler epsfSamplerDisabled = getEpsfSampler(calUnit);
        epsfSamplerDisabled.setObsKey(obsKey);
        double[] psfDisabled = epsfSamplerDisabled.getModelSamples(swsInfo);
     
        Assert.assertEquals(psfEnabled.length, psfDisabled.length);
        
        boolean diff = false;
        for(int i = 0; i <psfEnabled.length; i++){
            // 1e-12 tolerance: a single sample differing by more than this is enough to count the
            // PSFs as different. The same threshold is used in the other tests.
            if(Math.abs(psfEnabled[i] - psfDisabled[i]) > 1e-12){
                diff = true;
            }
            // Only the constrained PSF must be finite; the unconstrained one may hold non-finite
            // values.
            Assert.assertTrue(Double.isFinite(psfEnabled[i]));
        }
        
        Assert.assertTrue(diff);
    }
    
    /**
     * This is a test for checking that the clamped observation parameters have the correct value and
     * {@link EPSFGeneralisedShapeletsSlcSampler#getObsParamsAreClamped()} gives the correct information.
     * 
     * @throws GaiaException
     */
    @Test
    public void testObservationParameterClamping() throws GaiaException{
        // dimensions of the observation parameters to clamp
        DimensionName[] dimNames = new DimensionName[]{DimensionName.WAVENUMBER, DimensionName.WIN_AC_POS};
        // the ranges for the 2 observation parameters
        double[][] dimRanges = new double[][]{{0.00108, 0.00190 }, { 14, 1979 }};
        // AF3 is used here; the wavenumber and AC ranges are assumed to be the calibrated ranges
        // of these two units, for both NOGATE and GATE9.
        testObservationParameterClamping(getEpsfSampler(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0)), dimNames, dimRanges);
        testObservationParameterClamping(getEpsfSampler(new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.GATE9, (byte) 0)), dimNames, dimRanges);
    }
    
    /** 
     * Test the wavenumber and AC position clamping using a specific ELSF sampler.
     */
    @SuppressWarnings("javadoc")
    private void testObservationParameterClamping(EPSFGeneralisedShapeletsSlcSampler sampler, DimensionName[] dimNames, double[][] dimRanges) throws GaiaException{
        // get the index of the element in dimNames which corresponds to each of the observation parameters.
        int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
        
        // get the range for effective wavenumber and AC window position
        double[] nuEffRange = dimRanges[nuEffDimIdx];
        double[] acPosRange = dimRanges[acPosDimIdx];
        
        // these will be the nominal and out-of-range values for nuEff and acPos
        double nuEffNominal = (nuEffRange[0] + nuEffRange[1]) / 2D;
        // Midpoint of the AC range, truncated by the short cast: (14 + 1979) / 2 = 996.5 becomes
        // 996, still inside the range, so no clamping is expected.
        short acPosNominal = (short)((acPosRange[0] + acPosRange[1]) / 2D);
        // Out-of-range values lie half a range beyond each bound: low = lo - (hi-lo)/2, high = hi
        // + (hi-lo)/2. For wavenumber {0.00108, 0.00190} that gives 0.00067 and 0.00231; for AC
        // position {14, 1979} it gives -968.5 and 2961.5, truncated to -968 and 2961 by the short
        // cast.
        double nuEffOutOfRangeLow = (3D*nuEffRange[0] - nuEffRange[1]) / 2D;
        short acPosOutOfRangeLow = (short)((3D*acPosRange[0] - acPosRange[1]) / 2D);
        double nuEffOutOfRangeHigh = (3D*nuEffRange[1] - nuEffRange[0]) / 2D;
        short acPosOutOfRangeHigh = (short)((3D*acPosRange[1] - acPosRange[0]) / 2D);
        
        // the temporary observation key with in-range and out-of-range values for nuEff and ACWinPos
        ElsfObservationKey obsKeyTmp = new ElsfObservationKeyImpl();
        obsKeyTmp.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15.0) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKeyTmp.setDistToLastCi((short) 100);
        // Zero AC and AL rates, unlike the shared key, so only wavenumber and AC position change
        // between checks.
        obsKeyTmp.setAcRate(0D);
        obsKeyTmp.setAlRate(0D);
                
        // first the simple case with only one dimension out of range and the other at its nominal value
        obsKeyTmp.setWinAcPos(acPosNominal);
        obsKeyTmp.setWaveNumber(nuEffNominal);
        sampler.setObsKey(obsKeyTmp);
        // Each setObsKey call recomputes the clamped state, so the same key object can be edited
        // and set again between assertions.
        Assert.assertFalse(sampler.getObsParamsAreClamped()); // calibration clamping must be false
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped()); // clamping must be true
        // A value below the range must be clamped to exactly the lower bound, not only moved
        // inside the range.
        Assert.assertEquals(nuEffRange[0], sampler.getClampedObsKey().getWaveNumber(), 1e-12); // nu eff corrected to lowest nuEff
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped()); // clamping must be true
        Assert.assertEquals(nuEffRange[1], sampler.getClampedObsKey().getWaveNumber(), 1e-12); // nu eff corrected to highest nuEff
        // Wavenumber goes back to nominal before AC position is tested, so any clamping seen next
        // comes only from AC position.
        obsKeyTmp.setWaveNumber(nuEffNominal); // back to nominal
        sampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(sampler.getObsParamsAreClamped()); // calibration clamping must be false
        
        obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped()); // clamping must be true
        Assert.assertEquals(acPosRange[0], sampler.getClampedObsKey().getWinAcPos(), 1e-12); // AC win pos corrected to lowest AC win pos
        obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped()); // clamping must be true
        Assert.assertEquals(acPosRange[1], sampler.getClampedObsKey().getWinAcPos(), 1e-12); // AC win pos corrected to highest AC win pos
        obsKeyTmp.setWinAcPos(acPosNominal); // back to nominal
        sampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(sampler.getObsParamsAreClamped()); // calibration clamping must be false
        
        // the more complex case with both dimensions out of range
        obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
        // Both parameters out of range at once: each must be clamped to its own bound
        // independently of the other.
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped()); // clamping must be true
        Assert.assertEquals(acPosRange[0], sampler.getClampedObsKey().getWinAcPos(), 1e-12); // AC win pos corrected to lowest AC win pos
        Assert.assertEquals(nuEffRange[0], sampler.getClampedObsKey().getWaveNumber(), 1e-12); // nu eff corrected to lowest nuEff
        obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        sampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(sampler.getObsParamsAreClamped()); // clamping must be true
        Assert.assertEquals(acPosRange[1], sampler.getClampedObsKey().getWinAcPos(), 1e-12); // AC win pos corrected to highest AC win pos
        Assert.assertEquals(nuEffRange[1], sampler.getClampedObsKey().getWaveNumber(), 1e-12); // nu eff corrected to highest nuEff
    }
}
