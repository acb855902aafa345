package gaia.cu5.caltools.elsf.util.test;

import gaia.cu5.caltools.elsf.util.DeconvolutionUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test for {@link DeconvolutionUtil}.
 * 
 */
public class DeconvolutionUtilTest extends CalibrationToolsTestCase {

	/**
	 * this class logger
	 */
	protected Logger logger = LoggerFactory.getLogger(DeconvolutionUtilTest.class);

	@Test
	public void testDeconvolutionUtilMethods() {
		//NB this is a very very (very very) crude test
		double[] input = {0.0046d, 0.0159d, 0.0432d, 0.0915d, 0.1509d, 0.1938d, 0.1938d, 0.1509d, 0.0915d, 0.0432d, 0.0159d, 0.0046d};
		double topHatWidth = 3.0d;
		// The test only checks that every output is finite; the values themselves are not
		// verified.
		double[] output = DeconvolutionUtil.richardsonLucyDeconvTopHat(input, topHatWidth);
		for (double element : output) {
			Assert.assertFalse(Double.isNaN(element));
			Assert.assertFalse(Double.isInfinite(element));
		}
	}

	@Test
	public void testConvolution() {
		//NB this is a very very (very very) crude test
		double[] input = {0.0046d, 0.0159d, 0.0432d, 0.0915d, 0.1509d, 0.1938d, 0.1938d, 0.1509d, 0.0915d, 0.0432d, 0.0159d, 0.0046d};
		double topHatWidth = 3.0d;
		// The same symmetric 12-sample profile and width 3 are used, and again only finiteness is
		// asserted.
		double[] output = DeconvolutionUtil.convTopHat(input, topHatWidth);
		for (double element : output) {
			Assert.assertFalse(Double.isNaN(element));
			Assert.assertFalse(Double.isInfinite(element));
		}
	}
}
