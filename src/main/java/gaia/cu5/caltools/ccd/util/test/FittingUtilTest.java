/*
 * Exercises FittingUtil.estimateBkg with a trailing int argument of 0 or 1. One realistic sample
 * set has its estimate checked against a known level, and small degenerate arrays must either
 * raise GaiaException or complete.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu5.caltools.ccd.util.FittingUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FittingUtilTest extends CalibrationToolsTestCase {

    protected static final Logger logger = LoggerFactory.getLogger(FittingUtilTest.class);

    @Test
    public void testEstimateBkg() throws GaiaException {
        final double trueBkgLevel = 10;
        double[] samples = {11, 10, 7, 25, 26, 28, 28, 39, 29, 29, 34, 38};
        logger.info("samples = " + Arrays.toString(samples));
        // The estimate passes if it lies within its own square root of 10, the value of
        // trueBkgLevel; an estimate of 10.5, for example, deviates by 0.5 against an allowed 3.24.
        double bkgEst = FittingUtil.estimateBkg(samples, 3, new GMaskImpl(samples.length), 0);
        double bkgEstError = Math.sqrt(bkgEst);
        double bkgDev = Math.abs(bkgEst - 10);
        logger.info("bkgEst = " + bkgEst + " error = " + bkgEstError + " bkgDev = " + bkgDev);
        Assert.assertTrue(bkgDev < bkgEstError);
    }

    @Test(expected = GaiaException.class)
    public void testEstimateBkgTooFewSamples() throws GaiaException {
        double[] sampleToTest = new double[1];
        
        // A single sample with a null mask must throw, whereas the two-sample array in
        // testEstimateBkgTwoSample is accepted.
        FittingUtil.estimateBkg(sampleToTest, 3, null, 0);
    }
    
    public void testEstimateBkgZeroSample() throws GaiaException {
        double[] sampleToTest = new double[2];
        
        FittingUtil.estimateBkg(sampleToTest, 3, null, 1);
    }
    
    @Test(expected = GaiaException.class)
    public void testEstimateTooNegSample() throws GaiaException {
        double[] sampleToTest = {-3, -4};
        
        FittingUtil.estimateBkg(sampleToTest, 3, null, 1);
    }
    
    @Test(expected = GaiaException.class)
    public void testEstimateBkgNaNSample() throws GaiaException {
        
        // An array filled with NaN values must also be rejected with GaiaException.
        FittingUtil.estimateBkg(ArrayUtil.fillArray(3, Double.NaN), 3, null, 0);
    }

    @Test
    public void testEstimateBkgTwoSample() throws GaiaException {
        double[] sampleToTest = {30, 40};
        
        FittingUtil.estimateBkg(sampleToTest, 3, null, 0);
    }
}
