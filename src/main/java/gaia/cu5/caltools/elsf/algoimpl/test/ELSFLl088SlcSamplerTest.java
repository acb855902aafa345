/*
 * Checks the signal-level-correction (SLC) LL088 line-spread-function sampler against a stored
 * ELSF library. Before each test, setUp installs a calibration database extract and reads the
 * library. It builds a manager from it, takes the library start time as the observation time, and
 * fills a shared observation key. Most tests get their sampler through getElsfSampler, which asks
 * the manager for the along-scan LSF at that time and fails unless the result is an SLC-capable
 * ELSFLl088SlcSampler. The tests then check four things: that unsupported operations throw, that
 * samples react to source flux and background, that disabling SLC reproduces the plain LL088
 * sampler, and that out-of-range parameters are clamped.
 */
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
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088Sampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088SlcSampler;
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
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link ELSFLl088SlcSampler}.
 */
public class ELSFLl088SlcSamplerTest extends CalibrationToolsTestCase {
    /**
     * ELSF library including signal-level corrections.
     */
    private static final File ELSF_SLC_LIB_PATH = new File(
            "data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/"
                    + "elsf_DBVOR-65_with_slc_AF.04400.00000-99999.00000.gbin");

    /**
     * Name of property that controls whether LSF and PSF calibration constraints should be
     * applied or not.
     */
    private static final String LSFPSF_CALIBRATION_CONSTRAINTS_PROP = "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

    /** The ELSF manager. */
    ElsfManager manager;
    /** An OBMT time (ns). This matches the ELSF start time. */
    long obmtNs;
    /** ELSF observation key. */
    ElsfObservationKey obsKey;

    /**
     * Runs before every test, so each test starts from a freshly built manager and observation
     * key, even when an earlier test changed the key's fields.
     */
    @Before
    public void setUp() throws GaiaException {
        // Installs the calibration database extract first, so the library read and the key values
        // computed below all run with this extract in place.
        setUpTheCustomCdb("data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00");

        List<EmpiricalLsfLibrary> elsfLibs = IOUtil.readGbin(ELSF_SLC_LIB_PATH, EmpiricalLsfLibrary.class);

        this.manager = ElsfFactory.getNewElsfManager(elsfLibs);

        // Only the first library is used, and reading an empty gbin list would throw here; every
        // sampler lookup and the AF1 SWS queries use this start time.
        obmtNs = elsfLibs.get(0).getStartTime();

        obsKey = new ElsfObservationKeyImpl();
        obsKey.setAcRate(0);
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND + 0.001);
        obsKey.setWinAcPos((short) 1000);
        obsKey.setDistToLastCi((short) 100);
        obsKey.setWaveNumber(0.00145);
        // Source electrons are the flux of a G=15 source with the nominal zero point, multiplied
        // by the ungated integration time in seconds, giving the charge collected over one full
        // transit.
        obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKey.setBackground(50);
        // Replaces the along-scan rate set a few lines above, so the key holds exactly
        // TDI1_PER_SECOND without the 0.001 offset.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        // The across-scan source location is the window-centering offset for FOV1, row 1, AF1 at
        // obmtNs, the same unit most tests sample.
        obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1,
                obmtNs));
        // Replaces the background of 50 set earlier, so tests start from a background of 10.
        obsKey.setBackground(10);
    }

    /**
     * Runs the access checks on four calibration units: strips AF1 and AF3, each with window
     * classes 1 and 2.
     */
    @Test
    public void testElsfSamplerAccess() throws GaiaException {
        CalibrationUnit calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE,
                (byte) 1);
        // The SWS info is built for the same row, strip, window class and field of view as the
        // calibration unit, so the sampled window matches the solution being used.
        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),
                calUnit.getSelWinClass(), true, calUnit.getSelFov());
        testElsfSamplerAccess(getElsfSampler(calUnit), swsInfo);

        calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE, (byte) 2);
        swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),
                calUnit.getSelWinClass(), true, calUnit.getSelFov());
        testElsfSamplerAccess(getElsfSampler(calUnit), swsInfo);

        calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 1);
        // For AF3 the SWS info comes from an approximate OBMT at revolution 1001.0 rather than
        // obmtNs, but getElsfSampler still fetches the sampler at obmtNs.
        swsInfo = SwsUtil.getSwsInfoWithWinClass(TimeUtil.getApproxObmtNsFromRev(1001.0), calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip(), calUnit.getSelWinClass(), true, calUnit.getSelFov());
        testElsfSamplerAccess(getElsfSampler(calUnit), swsInfo);

        calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 2);
        swsInfo = SwsUtil.getSwsInfoWithWinClass(TimeUtil.getApproxObmtNsFromRev(1001.0), calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip(), calUnit.getSelWinClass(), true, calUnit.getSelFov());
        testElsfSamplerAccess(getElsfSampler(calUnit), swsInfo);
    }

    /**
     * The getters and sampling calls discard their results, so this part passes as long as none of
     * them throws. Each remaining call must throw UnsupportedOperationException: Assert.fail after
     * the call turns a normal return into a failure, the empty catch accepts the expected
     * exception, and any other exception type propagates and fails the test.
     */
    private void testElsfSamplerAccess(ELSFLl088SlcSampler elsfSampler, SwsInfo swsInfo) {
        // The key and location are set before any sampling call, so the getters below work on a
        // configured sampler.
        elsfSampler.setObsKey(obsKey);
        elsfSampler.setLocation(0.5);

        elsfSampler.getLocation();
        elsfSampler.getObsParamsAreClamped();
        elsfSampler.getClampedObsKey();
        elsfSampler.getAlShift();
        elsfSampler.getModelName();
        elsfSampler.getModelSamplesAndDerivatives(swsInfo, 0, 0);
        elsfSampler.getModelSamples(swsInfo, 0, 0);

        elsfSampler.getModelMask(swsInfo, 0, 0);

        // Each try block below follows the same pattern: the call is expected to throw before the
        // Assert.fail line is reached.
        try {
            elsfSampler.computeValueAndFirstDerivative(0, 1);

            Assert.fail("Expected UnsupportedOperationException from computeValueAndFirstDerivative(double, int)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.computeValueAndFirstDerivative(new double[] { 0, 0 }, 1);

            Assert.fail("Expected UnsupportedOperationException from computeValueAndFirstDerivative(double[], int)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.computeValue(new double[] { 0, 0 }, 1);

            Assert.fail("Expected UnsupportedOperationException from computeValue(double[], int)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.computeCovariance(new double[] { 0, 0 }, 1);

            Assert.fail("Expected UnsupportedOperationException from computeCovariance(double[], int)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.computeVariance(new double[] { 0, 0 }, 1);

            Assert.fail("Expected UnsupportedOperationException from computeVariance(double[], int)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.getModelVariance(swsInfo);

            Assert.fail("Expected UnsupportedOperationException from getModelVariance(SwsInfo)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.getModelVariance(swsInfo, 0, 0);

            Assert.fail("Expected UnsupportedOperationException from getModelVariance(SwsInfo, int, int)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.getModelCovariance(swsInfo);

            Assert.fail("Expected UnsupportedOperationException from getModelCovariance(SwsInfo)");
        } catch (UnsupportedOperationException e) {
        }

        try {
            elsfSampler.getModelCovariance(swsInfo, 0, 0);

            Assert.fail("Expected UnsupportedOperationException from getModelCovariance(SwsInfo, int, int)");
        } catch (UnsupportedOperationException e) {
        }
    }

    /**
     * Verifies that the signal level corrections are being applied.
     * 
     * @throws GaiaException
     */
    @Test
    public void testSignalLevelCorrections() throws GaiaException {
        // Uses the shared obsKey for unit FOV1, row 1, AF1, NOGATE, window class 1, and changes
        // one signal parameter at a time against a baseline.
        CalibrationUnit calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE,
                (byte) 1);

        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        ELSFLl088SlcSampler elsfSampler = getElsfSampler(calUnit);

        // SLC is switched on explicitly so the samples may depend on source electrons and
        // background.
        elsfSampler.setSlcEnabled(true);

        elsfSampler.setObsKey(obsKey);
        // Baseline samples, taken with the key exactly as setUp left it.
        double[] lsfNominal = elsfSampler.getModelSamples(swsInfo);

        double srcE = obsKey.getSrcElectrons();
        // Raises source electrons by 10%. setObsKey is called again so the sampler sees the
        // change, whether it keeps a reference to the key or a copy of it.
        obsKey.setSrcElectrons(srcE * 1.1);
        elsfSampler.setObsKey(obsKey);
        double[] lsfSrcE = elsfSampler.getModelSamples(swsInfo);

        boolean diffSrcE = false;
        // A single sample differing by more than 1e-12 is enough to set the flag; the loop indexes
        // lsfSrcE with lsfNominal's length.
        for (int i = 0; i < lsfNominal.length; i++) {
            if (Math.abs(lsfNominal[i] - lsfSrcE[i]) > 1e-12) {
                diffSrcE = true;
            }
        }

        Assert.assertTrue(diffSrcE);

        // Electrons are restored first so that only the background differs in the second
        // comparison; the background goes from 10 to 20.
        obsKey.setSrcElectrons(srcE);
        double bkg = obsKey.getBackground();
        obsKey.setBackground(bkg + 10.0);
        elsfSampler.setObsKey(obsKey);
        double[] lsfBkg = elsfSampler.getModelSamples(swsInfo);

        boolean diffBkg = false;
        for (int i = 0; i < lsfNominal.length; i++) {
            if (Math.abs(lsfNominal[i] - lsfBkg[i]) > 1e-12) {
                diffBkg = true;
            }
        }

        Assert.assertTrue(diffBkg);
    }

    /**
     * Verifies that it is possible to use {@link ELSFLl088SlcSampler} to get LSF samples with SLC deviations
     * excluded.
     * 
     * @throws GaiaException
     */
    @Test
    public void testDisableSignalLevelCorrections() throws GaiaException {
        CalibrationUnit calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE,
                (byte) 1);

        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        // Reads the library again to reach its raw solutions, bypassing the manager so both
        // samplers can be built from the same solution.
        EmpiricalLsfLibrary elsfLib = IOUtil.readGbin(ELSF_SLC_LIB_PATH, EmpiricalLsfLibrary.class).get(0);

        EmpiricalLsfSolution elsfSol = null;
        // Takes the first solution whose calibration unit equals calUnit; if none matches, elsfSol
        // stays null.
        for (EmpiricalLsfSolution sol : elsfLib.getLsfSolutions()) {
            if (CalibrationUnitUtil.getCalibrationUnit(sol).equals(calUnit)) {
                elsfSol = sol;
                break;
            }
        }

        // Both samplers share the same solution, key and unit, so any difference between their
        // outputs comes only from SLC handling.
        ELSFLl088SlcSampler elsfLl088SlcSampler = new ELSFLl088SlcSampler(new ELSFCalibrationSet(elsfSol), obsKey,
                calUnit);

        ELSFLl088Sampler elsfLl088Sampler = new ELSFLl088Sampler(new ELSFCalibrationSet(elsfSol), obsKey, calUnit);

        // Compare SLC-included samples with SLC-excluded samples.
        elsfLl088SlcSampler.setSlcEnabled(true);
        // Compares every element of the two-dimensional sample-and-derivative arrays; any
        // difference above 1e-12 sets the flag, despite its name referring to source electrons.
        double[][] lsfIncSlcs = elsfLl088SlcSampler.getModelSamplesAndDerivatives(swsInfo);
        double[][] lsfExcSlcs = elsfLl088Sampler.getModelSamplesAndDerivatives(swsInfo);
        boolean diffSrcE = false;
        for (int i = 0; i < lsfExcSlcs.length; i++) {
            for (int j = 0; j < lsfExcSlcs[i].length; j++) {
                if (Math.abs(lsfIncSlcs[i][j] - lsfExcSlcs[i][j]) > 1e-12) {
                    diffSrcE = true;
                }
            }
        }

        Assert.assertTrue(diffSrcE);

        // Compare SLC-disabled samples with the SLC-excluded values.
        elsfLl088SlcSampler.setSlcEnabled(false);
        // With SLC disabled, the SLC sampler must reproduce the plain LL088 sampler to within a
        // tolerance of 1e-12 on every row.
        lsfIncSlcs = elsfLl088SlcSampler.getModelSamplesAndDerivatives(swsInfo);
        for (int i = 0; i < lsfExcSlcs.length; i++) {
            Assert.assertArrayEquals(lsfIncSlcs[i], lsfExcSlcs[i], 1e-12);
        }
    }

    /**
     * Test verifying that enabling and disabling the LSF calibration constraints changes the LSF samples.
     * 
     * @throws GaiaException
     */
    @Test
    public void testLsfCalibrationConstraints() throws GaiaException {
        // Compares samples from two samplers built after switching the LSF/PSF calibration
        // constraints property on and then off.
        CalibrationUnit calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE,
                (byte) 1);

        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),
                calUnit.getSelWinClass(), true, calUnit.getSelFov());

        // The property is set before getElsfSampler, and a fresh sampler is fetched after each
        // change; the property is left at false when the test ends.
        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.TRUE.toString());
        ELSFLl088SlcSampler elsfSamplerEnabled = getElsfSampler(calUnit);
        elsfSamplerEnabled.setObsKey(obsKey);
        double[] lsfEnabled = elsfSamplerEnabled.getModelSamples(swsInfo);

        PropertyLoader.setProperty(LSFPSF_CALIBRATION_CONSTRAINTS_PROP, Boolean.FALSE.toString());
        ELSFLl088SlcSampler elsfSamplerDisabled = getElsfSampler(calUnit);
        elsfSamplerDisabled.setObsKey(obsKey);
        double[] lsfDisabled = elsfSamplerDisabled.getModelSamples(swsInfo);

        // Checking equal lengths first keeps the loop's indexing into lsfDisabled in bounds.
        Assert.assertEquals(lsfEnabled.length, lsfDisabled.length);

        boolean diff = false;
        for (int i = 0; i < lsfEnabled.length; i++) {
            if (Math.abs(lsfEnabled[i] - lsfDisabled[i]) > 1e-12) {
                diff = true;
            }

            // Only the samples with constraints enabled are checked for finiteness.
            Assert.assertTrue(Double.isFinite(lsfEnabled[i]));
        }

        Assert.assertTrue(diff);
    }

    /**
     * Verifies the methods that clamps the ELSF observation parameters around their range boundaries.
     * 
     * @throws GaiaException
     */
    @Test
    public void testObservationParameterClamping() throws GaiaException {
        // The ranges are 0.00108 to 0.0019 for wave number and 14 to 1979 for window AC position.
        // The clamping assertions hold only if these match the bounds the sampler applies for this
        // unit.
        CalibrationUnit calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF1, CCD_GATE.NOGATE,
                (byte) 1);

        DimensionName[] dimNames = { DimensionName.WAVENUMBER, DimensionName.WIN_AC_POS };
        double[][] dimRanges = { { 0.00108, 0.0019 }, { 14, 1979.0 } };

        testObservationParameterClamping(getElsfSampler(calUnit), dimNames, dimRanges);
    }

    /**
     * Verifies the methods that clamps the ELSF observation parameters around their range boundaries.
     * 
     * @throws GaiaException
     */
    public void testObservationParameterClamping(ELSFLl088SlcSampler elsfSampler, DimensionName[] dimNames,
            double[][] dimRanges) throws GaiaException {

        // Indices are looked up by dimension name, so dimNames and dimRanges only need to list
        // their entries in the same order as each other.
        final int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
        final int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);

        final double[] nuEffRange = dimRanges[nuEffDimIdx];
        final double[] acPosRange = dimRanges[acPosDimIdx];

        // Midpoints: wave number (0.00108 + 0.0019) / 2 = 0.00149. AC position (14 + 1979) / 2 =
        // 996.5, which the short cast truncates to 996.
        double nuEffNominal = (nuEffRange[0] + nuEffRange[1]) / 2;
        short acPosNominal = (short) ((acPosRange[0] + acPosRange[1]) / 2);

        // Half a range width below the lower bound: wave number (0.00324 - 0.0019) / 2 = 0.00067.
        // AC position (42 - 1979) / 2 = -968.5, which the cast truncates toward zero to -968.
        double nuEffOutOfRangeLow = (3 * nuEffRange[0] - nuEffRange[1]) / 2;
        short acPosOutOfRangeLow = (short) ((3 * acPosRange[0] - acPosRange[1]) / 2);

        // Half a range width above the upper bound: wave number (0.0057 - 0.00108) / 2 = 0.00231.
        // AC position (5937 - 14) / 2 = 2961.5, which truncates to 2961 and fits in a short.
        double nuEffOutOfRangeHigh = (3 * nuEffRange[1] - nuEffRange[0]) / 2;
        short acPosOutOfRangeHigh = (short) ((3 * acPosRange[1] - acPosRange[0]) / 2);

        // A separate key is built here, so the shared obsKey is untouched; both scan rates are
        // zero and no background is set.
        ElsfObservationKey obsKeyTmp = new ElsfObservationKeyImpl();
        obsKeyTmp.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKeyTmp.setDistToLastCi((short) 100);
        obsKeyTmp.setAcRate(0);
        obsKeyTmp.setAlRate(0);

        obsKeyTmp.setWinAcPos(acPosNominal);
        obsKeyTmp.setWaveNumber(nuEffNominal);

        // Nominal parameter gives values inside the range:
        elsfSampler.setObsKey(obsKeyTmp);
        // With both parameters at their midpoints, nothing should be clamped.
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());

        // Low WAVENUMBER below the resolution range clamps at the lower boundary:
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        // The clamped key must carry the lower bound itself, to within 1e-12, not the out-of-range
        // value.
        Assert.assertEquals(nuEffRange[0], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);

        // High WAVENUMBER above the resolution range clamps at the upper boundary:
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(nuEffRange[1], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);

        // Restoring the nominal wave number and checking that the flag clears ensures the
        // following AC position cases test that dimension alone.
        obsKeyTmp.setWaveNumber(nuEffNominal);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());

        // Low WIN_AC_POS below the "ac position" range clamps at the lower boundary:
        obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        // The short AC position is widened to double for comparison with the range bound 14.0.
        Assert.assertEquals(acPosRange[0], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);

        // High WIN_AC_POS above the "ac position" range clamps at the upper boundary:
        obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(acPosRange[1], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);

        obsKeyTmp.setWinAcPos(acPosNominal);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertFalse(elsfSampler.getObsParamsAreClamped());

        // Both observation parameters below the resolution and "ac position" range clamps at
        // both lower boundaries:
        obsKeyTmp.setWinAcPos(acPosOutOfRangeLow);
        // Both parameters are pushed out of range at once, to check that clamping one does not
        // stop the other from being clamped.
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeLow);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(acPosRange[0], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);
        Assert.assertEquals(nuEffRange[0], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);

        // Both observation parameters above the resolution and "ac position" range clamp at
        // both upper boundaries:
        obsKeyTmp.setWinAcPos(acPosOutOfRangeHigh);
        obsKeyTmp.setWaveNumber(nuEffOutOfRangeHigh);
        elsfSampler.setObsKey(obsKeyTmp);
        Assert.assertTrue(elsfSampler.getObsParamsAreClamped());
        Assert.assertEquals(acPosRange[1], elsfSampler.getClampedObsKey().getWinAcPos(), 1e-12);
        Assert.assertEquals(nuEffRange[1], elsfSampler.getClampedObsKey().getWaveNumber(), 1e-12);
    }

    /**
     * Returns the along-scan LSF sampler for the specified {@link CalibrationUnit}, failing the test if it is
     * not an SLC-enabled {@link ELSFLl088SlcSampler}.
     * 
     * @param calUnit the {@code CalibrationUnit}
     * @return the along-scan {@code ELSFLl088SlcSampler} for the specified {@code CalibrationUnit}.
     * @throws GaiaException
     */
    private ELSFLl088SlcSampler getElsfSampler(CalibrationUnit calUnit) throws GaiaException {
        // The solution key is derived from the calibration unit, and the manager is asked for the
        // along-scan LSF at obmtNs.
        final ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit);
        final ELSFSampler elsfSampler = this.manager.getAlongScanLSF(solKey, null, obmtNs);
        // The failure is raised if the sampler lacks SLC or is the wrong class. Because
        // Assert.fail throws, the cast below is reached only when both conditions hold.
        if (!elsfSampler.hasSlc() || !(elsfSampler instanceof ELSFLl088SlcSampler)) {
            // The unit description names the field of view, row, strip, gate and window class, so
            // a failure message identifies which unit returned the wrong sampler type.
            String calUnitStr = String.format("%s %s %s %s WC%d", calUnit.getSelFov(), calUnit.getSelCcdRow(),
                    calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());

            Assert.fail("Expected " + ELSFLl088SlcSampler.class.getSimpleName() + ", found "
                    + elsfSampler.getClass().getSimpleName() + " for " + calUnitStr);
        }

        return (ELSFLl088SlcSampler) elsfSampler;
    }
}
