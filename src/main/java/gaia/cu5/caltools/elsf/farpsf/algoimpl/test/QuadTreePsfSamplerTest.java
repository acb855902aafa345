/*
 * Exercises QuadTreePsfSampler on a quad-tree PSF read from a gbin file and on one observation key
 * built in setUp. setUp loads a calibration database extract, takes the first PSF record, and uses
 * its FOV, row, strip and start time to get the sample-window info that every test passes to the
 * sampler. The tests check that values-only sampling matches the value row of sampling with
 * derivatives, and that grid evaluation matches point-by-point evaluation. They also check that
 * bad sub-windows throw IllegalArgumentException, that variance and covariance are unsupported,
 * and that SLC cannot be enabled.
 */
package gaia.cu5.caltools.elsf.farpsf.algoimpl.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsf;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.farpsf.algoimpl.QuadTreePsfSampler;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuadTreePsfSamplerTest extends CalibrationToolsTestCase {
    /**
     * logger
     */
    protected static Logger logger = LoggerFactory.getLogger(QuadTreePsfSamplerTest.class.getCanonicalName());

    private static final File QUADTREEPSF_FILE_2D = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsf/QuadTreePsf_FOV1_ROW1_SM1_GATE12_4340_4660.gbin");
    
    private SwsInfo swsInfo;
    private QuadTreePsf qtPsf;
    /**
     * Static, yet setUp replaces it before every test, so no test sees values left by another.
     */
    private static ElsfObservationKey obsKey;
    
    @Before
    public void setUp() throws GaiaException {
    	// Points the tools at the CDB extract before the sample-window, flux and centering lookups
    	// below use it.
    	CalibrationToolsTestCase.setUpTheCustomCdb("data/elsf/CalibratorData/CDB_EXTRACT_10Feb2015_1700p00_1800p00");
    	// Only the first record in the file is used; any others are ignored.
    	qtPsf = (QuadTreePsf)IOUtil.readGbin(QUADTREEPSF_FILE_2D, QuadTreePsf.class).get(0);
    	final FOV fov = FOV.getFov(qtPsf.getFov());
        final CCD_ROW row = CCD_ROW.getCcdRow(qtPsf.getCcdRow());
        final CCD_STRIP strip = CCD_STRIP.getCcdStrip(qtPsf.getCcdStrip());
        swsInfo = SwsUtil.getSwsInfoWithWinClass(qtPsf.getStartTime(), row, strip, (byte)0, true, fov);
        // Construct an observation
        obsKey = new ElsfObservationKeyImpl();
        obsKey.setWinAcPos((short)1000);
        obsKey.setDistToLastCi((short)100);
        // Expected source electrons: the flux of a G=15 source with the nominal zero point, times
        // the GATE12 integration time.
        obsKey.setSrcElectrons( GMag.getGFluxWithNominalGpdbZeroPoint(15.0) * CCD_GATE.GATE12.getIntegrationTimeAsSecs() );
        obsKey.setWaveNumber(0.00145);
        obsKey.setAcRate(0.4);
        // AL rate is set 0.05 above the nominal TDI rate.
        obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND + 0.05);
        obsKey.setBackground(10.0);
        // The source AC location is the window centering offset for this FOV, row and strip at the
        // PSF start time.
        obsKey.setSrcAcLoc( WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, row, strip, qtPsf.getStartTime()) );
    }
    
    @Test
    public void testSampler() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);

        // A smoke test with no assertions; it passes as long as none of these calls throws.
        sampler.computeValueAndFirstDerivatives(0, 0, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());
        sampler.getModelSamplesAndDerivatives(swsInfo);

        sampler.getModelMask(swsInfo);
        sampler.setALLocation(1);
        sampler.setACLocation(-1);
        sampler.getObsParamsAreClamped();
    }

    /**
     * Compares the values-only sampling with the values from the sampling with derivatives.
     */
    @Test
    public void testSamplerValuesOnlyMethod() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);

        // Whole window first: compare PSF self/deriv and PSF self
        double[][] psfDeriv = sampler.getModelSamplesAndDerivatives(swsInfo);
        double[] psf = sampler.getModelSamples(swsInfo);
        Assert.assertEquals(psfDeriv[0].length, psf.length);
        for (int k=0; k<psfDeriv[0].length; ++k) {
            // A tolerance of 1e-19 demands a near-exact match, not just agreement within rounding.
            Assert.assertEquals(psfDeriv[0][k], psf[k], 1e-19);
        }

        // Now sub-window
        psfDeriv = sampler.getModelSamplesAndDerivatives(swsInfo, 3, 8);
        psf = sampler.getModelSamples(swsInfo, 3, 8);
        Assert.assertEquals(psfDeriv[0].length, psf.length);
        for (int k=0; k<psfDeriv[0].length; ++k) {
            Assert.assertEquals(psfDeriv[0][k], psf[k], 1e-19);
        }
    }

    /**
     * Grid vs. single-point test
     */
    @Test
    public void testSamplerGrid() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        sampler.setALLocation(1);
        sampler.setACLocation(-1);

        // Set up sampling grid
        double[] alSamples = new double[180];
        double[] acSamples = new double[120];
        // The AL grid has 180 points from -9 to 8.9 in steps of 0.1; the AC grid below has 120
        // points from -6 to 5.9.
        for (int alIdx=0; alIdx < alSamples.length; ++alIdx) {
            alSamples[alIdx] = -9 + 0.1*alIdx;	
        }
        for (int acIdx=0; acIdx < acSamples.length; ++acIdx) {
            acSamples[acIdx] = -6 + 0.1*acIdx;	
        }

        // PSF on the whole grid (value, AL deriv, AC deriv)
        double[][] psfGrid = sampler.computeValueAndFirstDerivatives(alSamples, acSamples, 
                swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize());

        // Rows are value, AL derivative and AC derivative, matching each single-point result.
        // Samples are flattened AL-major, for example alIdx 2, acIdx 5 gives index 2*120+5 = 245,
        // so the grid call must use the same ordering.
        double[][] psfSingle = new double[3][alSamples.length*acSamples.length];
        for (int alIdx=0; alIdx < alSamples.length; ++alIdx) {
            for (int acIdx=0; acIdx < acSamples.length; ++acIdx) {
                final int sIdx = alIdx*acSamples.length + acIdx;
                final double[] sample = sampler.computeValueAndFirstDerivatives(alSamples[alIdx], acSamples[acIdx],
                        swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize()); 
                psfSingle[0][sIdx] = sample[0];
                psfSingle[1][sIdx] = sample[1];
                psfSingle[2][sIdx] = sample[2];
            }
        }

        // Grid and single-point results may differ by up to 1e-9 per element.
        Assert.assertArrayEquals(psfSingle[0], psfGrid[0], 1e-9);
        Assert.assertArrayEquals(psfSingle[1], psfGrid[1], 1e-9);
        Assert.assertArrayEquals(psfSingle[2], psfGrid[2], 1e-9);
    }

    /**
     * Test error conditions: illegal sub-SWS
     */
    @Test(expected=IllegalArgumentException.class)
    public void testSamplerIllegalSubWindow1() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        // A sub-window that starts at 5 and reaches the full AL sample count must be rejected.
        sampler.getModelSamplesAndDerivatives(swsInfo, 5, swsInfo.getAlSamples());
    }

    /**
     * Test error conditions: illegal sub-SWS
     */
    @Test(expected=IllegalArgumentException.class)
    public void testSamplerIllegalSubWindow2() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        // A negative sub-window start must be rejected.
        sampler.getModelSamplesAndDerivatives(swsInfo, -5, 10);
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testGetVariance() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        sampler.getModelVariance(swsInfo);
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testGetCovariance() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        sampler.getModelCovariance(swsInfo);
    }

    @Test(expected=GaiaRuntimeException.class)
    public void testSetSlcEnabled() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        // Trying to enable SLC on this sampler is expected to throw GaiaRuntimeException.
        sampler.setSlcEnabled(true);
    }

    @Test
    public void testSlcMethods() {
        final QuadTreePsfSampler sampler = new QuadTreePsfSampler(qtPsf, obsKey);
        // A fresh sampler reports SLC as disabled and not present.
        Assert.assertFalse(sampler.getSlcEnabled());
        Assert.assertFalse(sampler.hasSlc());
    }

}
