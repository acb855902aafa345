/*
 * Checks definite integrals of polynomials given by coefficients in ascending powers, including
 * that swapping the limits flips the sign.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu5.caltools.numeric.interpolation.LightPolynomialFunction;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link LightPolynomialFunction}.
 */
public class LightPolynomialFunctionTest extends CalibrationToolsTestCase {
	/**
	 * Test that the computation of the definite integral is done properly.
	 */
	@Test
	public void testDefiniteIntegral() {
		LightPolynomialFunction poly1 = new LightPolynomialFunction(new double[] { -5.0d, 2.0d, 3.0d });
		// For -5 + 2x + 3x², the antiderivative -5x + x² + x³ is 21 at 3 and 5 at -1, giving 16.
		Assert.assertEquals(16.0, poly1.getDefiniteIntegral(-1.0, 3.0), 1.0E-15);
		Assert.assertEquals(-16.0, poly1.getDefiniteIntegral(3.0, -1.0), 1.0E-15);

		LightPolynomialFunction poly2 = new LightPolynomialFunction(new double[] { 2.0d, -5.23d, 4.2d, -9.0d });
		Assert.assertEquals(-130.725d, poly2.getDefiniteIntegral(2.0, 3.0), 1.0E-15);
		Assert.assertEquals(130.725d, poly2.getDefiniteIntegral(3.0, 2.0), 1.0E-15);
	}
}
