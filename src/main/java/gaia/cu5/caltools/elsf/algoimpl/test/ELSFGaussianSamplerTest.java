/*
 * Tests a Gaussian line-spread sampler built from an observation key and a calibration unit. A
 * shared setup builds the fixture, and the tests then run both construction paths, compare the
 * analytic first derivative with a forward difference over a grid of AC rates and positions, and
 * check that the variance and covariance calls and enabling SLC throw while the SLC queries report
 * false. The fields are static, but setUp runs before every test, so the AC rate changed in
 * testFirstDerivatives is reset before the next test.
 */
package gaia.cu5.caltools.elsf.algoimpl.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFGaussianSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for ELSFGaussianSampler class.
 */
public class ELSFGaussianSamplerTest extends CalibrationToolsTestCase {

    /** An observation key for all test case. */
    private static ElsfObservationKey obsKey;

    /** A calibration unit for all test case. */
    private static CalibrationUnit calUnit;

    /** A SWS information for all test case. */
    private static SwsInfo swsInfo;

    /**
     * Load the CDB and SWS information and prepare an observation key.
     * 
     * @throws GaiaException on error
     */
    @Before
    public void setUp() throws GaiaException {

        // Runs before every test because of @Before, so each test starts from this CDB extract and
        // a freshly built observation key.
        CalibrationToolsTestCase.setUpTheCustomCdb("data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00");

        // Approximate OBMT at revolution 1000
        long obmtNs = TimeUtil.getApproxObmtNsFromRev(1000.0);

        // The trailing byte is the window class, read back through getSelWinClass for the SWS
        // lookup and for the solution key.
        calUnit = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 1);

        obsKey = new ElsfObservationKeyImpl();

        obsKey.setWinAcPos((short) 1000);
        obsKey.setDistToLastCi((short) 100);

        // 15 mag source flux
        obsKey.setSrcElectrons(
                GMag.getGFluxWithNominalGpdbZeroPoint(15) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        obsKey.setWaveNumber(0.145 / 100.0);

        // An AC rate of zero is the baseline that testFirstDerivatives overrides with its own
        // sweep.
        obsKey.setAcRate(0.0);
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        obsKey.setBackground(10);

        // The AC source location is the centering offset for this FOV, row and strip at the
        // revolution-1000 OBMT.
        obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(calUnit.getSelFov(), calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip(), obmtNs));

        // Uses the same OBMT, row, strip, window class and FOV as the calibration unit, so the SWS
        // info matches the sampler.
        swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtNs, calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(),
                calUnit.getSelWinClass(), true, calUnit.getSelFov());
    }

    /**
     * Test construction and access.
     */
    @Test 
    public void testConstructionAndAccess() {
        
        // These calls only check that each method runs without throwing; none of the returned
        // values is examined.
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

        // Set location and get samples
        sampler.setLocation(0.0);
        sampler.getModelSamplesAndDerivatives(swsInfo);

        // Get mask and clamping info
        sampler.getModelMask(swsInfo);
        sampler.getObsParamsAreClamped();
        sampler.getClampedObsKey();

        // Construct from a solution key
        ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        solKey.setSolutionKeyFoV(calUnit.getSelFov());
        solKey.setCcdRow(calUnit.getSelCcdRow());
        solKey.setCcdStrip(calUnit.getSelCcdStrip());
        solKey.setCcdGate(calUnit.getSelGate());
        solKey.setWinClass(calUnit.getSelWinClass());
        // Second constructor path: the solution key copies every selector of calUnit, so both
        // samplers describe the same unit.
        sampler = new ELSFGaussianSampler(obsKey, solKey);
    }

    /**
     * Validate the first derivatives against numerical first derivatives.
     */
    @Test 
    public void testFirstDerivatives() {

        // h is both the forward-difference step and the assertion tolerance; the forward
        // difference is off by roughly h/2 times the second derivative, so the check holds while
        // that derivative stays below about 2 in magnitude.
        double h = 1.0e-7;
        String message = "Analytical & numerical derivatives are different for AC rate = %.1f and x = %.1f";

        // Accumulating 0.1 gives about 20 AC rates from -1.0 up to just under 1.0; because 0.1 is
        // inexact, rounding decides whether a final value near 1.0 is included.
        for (double acRate = -1.0; acRate < 1.0; acRate += 0.1) {
            
            obsKey.setAcRate(acRate);
            ELSFGaussianSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

            for (double x = -6.0; x < 6.0; x += 0.1) {
                
                // Element 0 of the returned array is used as the value and element 1 as the first
                // derivative.
                double analyticDerivative = sampler.computeValueAndFirstDerivative(x, 1)[1];

                double numericalDerivative = (sampler.computeValueAndFirstDerivative(x + h, 1)[0] -
                        sampler.computeValueAndFirstDerivative(x, 1)[0]) / h;

                // The message prints the AC rate and x to one decimal, so a failure names the grid
                // point.
                Assert.assertEquals(String.format(message, acRate, x), numericalDerivative, analyticDerivative, h);
            }
        }
    }


    /**
     * getModelVariance should not be supported.
     */
    @Test(expected = java.lang.UnsupportedOperationException.class) 
    public void testGetModelVariance() {
        
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

        // Construction must succeed so that the expected exception comes from this call.
        sampler.getModelVariance(swsInfo);
    }

    /**
     * getModelCovariance should not be supported.
     */
    @Test(expected = java.lang.UnsupportedOperationException.class) 
    public void testGetModelCovariance() {
        
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);
        
        sampler.getModelCovariance(swsInfo);
    }

    /**
     * computeCovariance should not be supported.
     */
    @Test(expected = java.lang.UnsupportedOperationException.class) 
    public void testComputeCovariance() {
        
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

        sampler.computeCovariance(new double[] {-0.5, 0.5}, 1);
    }

    /**
     * computeVariance should not be supported.
     */
    @Test(expected = java.lang.UnsupportedOperationException.class) 
    public void testComputeVariance() {
        
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

        sampler.computeVariance(new double[] {-0.5, 0.5}, 1);
    }
    
    /**
     * Test set SLC enabled (we expect the exception)
     */
    @Test(expected = GaiaRuntimeException.class) 
    public void testSetSlcEnabled() {
    
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

        // Enabling SLC is expected to throw GaiaRuntimeException.
        sampler.setSlcEnabled(true);
    }
    
    /**
     * Test other SLC methods
     */
    @Test 
    public void testSlcMethods() {
    
        ELSFSampler sampler = new ELSFGaussianSampler(obsKey, calUnit);

        // When SLC has not been enabled, both SLC queries report false.
        Assert.assertFalse(sampler.getSlcEnabled());
        Assert.assertFalse(sampler.hasSlc());
    }
}
