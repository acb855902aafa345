/*
 * Tests WindowModelUtil's conversions between a packed 1D sample array and a 2D array with one row
 * per AC index and one column per AL index. For the int, boolean and double overloads, the packed
 * array is read in AL-major order, so the AC index changes fastest. The last two tests build the
 * same 2D arrays and check that they pack back to the original order. A tolerance of zero means
 * the values must match exactly.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.WindowModelUtil;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Testing the construction and conversions to the correct order WindowModel
 * arrays.
 */
public class WindowModelUtilTest extends CalibrationToolsTestCase {

	@Test
	public void testConvertGaia1DTo2DArray() {
		final int[] packedSamples = { 0, 1, 2, 3, 4, 5 };
		final int alSize = 3;
		final int acSize = 2;
		// AL size 3 and AC size 2 put packed index k at row k % 2 and column k / 2. For example,
		// value 3 lands in unpackedSamples[1][1], so row 0 holds the even values and row 1 the odd
		// ones.
		final int[][] unpackedSamples = WindowModelUtil.convertGaia1DTo2DArray(
				packedSamples, 3, 2);
		final int tol=0;
		final int[] ref0 = { 0, 2, 4 };
		final int[] ref1 = { 1, 3, 5 };
		

		assertArrayEquals(ref0, unpackedSamples[0], tol);
		assertArrayEquals(ref1, unpackedSamples[1], tol);

	}

	@Test
	public void testConvertGaia1DTo2DBoolean() {
		// The alternating pattern makes the interleave plain: with AC size 2, every false lands in
		// row 0 and every true in row 1.
		final boolean[] packedSamples = { false, true, false, true, false, true };
		final int alSize = 3;
		final int acSize = 2;
		final boolean[][] unpackedSamples = WindowModelUtil.convertGaia1DTo2DArray(
				packedSamples, 3, 2);
		
		final boolean[] ref0 = { false, false, false };
		final boolean[] ref1 = { true, true, true };
		

		Assert.assertTrue(Arrays.equals(ref0, unpackedSamples[0]));
		Assert.assertTrue(Arrays.equals(ref1, unpackedSamples[1]));

	}

	@Test
	public void testConvertGaia1DTo2DArrayDouble() {
		final double[] packedSamples = { 0, 1, 2, 3, 4, 5 };
		final int alSize = 3;
		final int acSize = 2;
		final double[][] unpackedSamples = WindowModelUtil.convertGaia1DTo2DArray(
				packedSamples, 3, 2);
		
		final double tol=0.0;
		final double[] ref0 = { 0, 2, 4 };
		final double[] ref1 = { 1, 3, 5 };
		

		assertArrayEquals(ref0, unpackedSamples[0], tol);
		assertArrayEquals(ref1, unpackedSamples[1], tol);

	}
	
	@Test
	public void testConvert2DTo1DGaiaArray() {
		final int[] ref0 = { 0, 2, 4 };
		final int[] ref1 = { 1, 3, 5 };
		final int[][] unpackedSamples = {ref0,ref1};
		// Packing reads column by column, taking row 0 and then row 1 at each AL index, so {0,2,4}
		// and {1,3,5} give 0,1,2,3,4,5.
		final int[] packedSamples = WindowModelUtil.convert2DTo1DGaiaArray(
				unpackedSamples);
		final int[] refPackedSamples = { 0, 1, 2, 3, 4, 5 };
		
		final int tol=0;

		assertArrayEquals(refPackedSamples, packedSamples, tol);

	}

	
	@Test
	public void testConvert2DTo1DGaiaArrayDouble() {
		final double[] ref0 = { 0, 2, 4 };
		final double[] ref1 = { 1, 3, 5 };
		final double[][] unpackedSamples = {ref0,ref1};
		final double[] packedSamples = WindowModelUtil.convert2DTo1DGaiaArray(
				unpackedSamples);
		
		final double[] refPackedSamples = { 0, 1, 2, 3, 4, 5 };
		
		
		final double tol=0.0;
		

		assertArrayEquals(refPackedSamples, packedSamples, tol);

	}

}
