/*
 * Calls the Gaussian value-and-first-derivative calculation once, with x=1, u=0 and sigma2=1, and
 * asserts nothing, so the test fails only if the call throws.
 */
package gaia.cu5.caltools.numeric.stats.test;

import gaia.cu5.caltools.numeric.stats.GaussianUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Test;

/**
 * Test class for Gaussian utilities.
 */
public class GaussianUtilTest extends CalibrationToolsTestCase {

    @Test
    public void testGetGaussianValueAndFirstDerivative() {
        double x = 1.;
        double u = 0.0;
        double sigma2 = 1.0;
        GaussianUtil.getGaussianValueAndFirstDerivative(x, u, sigma2);
    }

}
