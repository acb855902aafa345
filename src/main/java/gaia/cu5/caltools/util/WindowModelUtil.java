/*
 * Converts Gaia window samples between a flat array, in which the AC index varies fastest, and a
 * 2D array indexed [ac][al]. The forward conversion comes in int, boolean and double versions, and
 * the inverse in int and double versions.
 */
package gaia.cu5.caltools.util;

public abstract class WindowModelUtil {

	/*
	 ************************************
	 * ROW MAJOR TO COLUMN MAJOR CONVERSION
	 ************************************
	 */
	public static int[][] convertGaia1DTo2DArray(int[] oneDArray, int alSize, int acSize) {
		int[][] twoDArray = new int[acSize][alSize];
		int nSamples = alSize*acSize;
		int alPos, acPos;
		// Sample index i maps to al = i / acSize and ac = i % acSize; with acSize 3, index 7 lands
		// at [1][2]. A flat array shorter than alSize*acSize throws.
		for (int sampleIndex=0; sampleIndex<nSamples; ++sampleIndex) {
			alPos = sampleIndex / acSize;
			acPos = sampleIndex % acSize;
			twoDArray[acPos][alPos] = oneDArray[sampleIndex];
		}
		return twoDArray;
	}

	public static boolean[][] convertGaia1DTo2DArray(boolean[] oneDArray, int alSize, int acSize) {
		boolean[][] twoDArray = new boolean[acSize][alSize];
		int nSamples = alSize*acSize;
		int alPos, acPos;
		for (int sampleIndex=0; sampleIndex<nSamples; ++sampleIndex) {
			alPos = sampleIndex / acSize;
			acPos = sampleIndex % acSize;
			twoDArray[acPos][alPos] = oneDArray[sampleIndex];
		}
		return twoDArray;
	}

	public static double[][] convertGaia1DTo2DArray(double[] oneDArray, int alSize, int acSize) {
		double[][] twoDArray = new double[acSize][alSize];
		int nSamples = alSize*acSize;
		int alPos, acPos;
		for (int sampleIndex=0; sampleIndex<nSamples; ++sampleIndex) {
			alPos = sampleIndex / acSize;
			acPos = sampleIndex % acSize;
			twoDArray[acPos][alPos] = oneDArray[sampleIndex];
		}
		return twoDArray;
	}

	public static int[] convert2DTo1DGaiaArray(int[][] twoDArray) {
		// The sizes come from the array itself, so it must be non-empty and rectangular, with
		// every row as long as row 0.
		int acSize = twoDArray.length;
		int alSize = twoDArray[0].length;
		int[] oneDArray = new int[acSize*alSize];
		int nSamples = alSize*acSize;
		int alPos, acPos;
		// This uses the same index mapping as the forward conversion, so converting forward and
		// then back restores the original order.
		for (int sampleIndex=0; sampleIndex<nSamples; ++sampleIndex) {
			alPos = sampleIndex / acSize;
			acPos = sampleIndex % acSize;
			oneDArray[sampleIndex] = twoDArray[acPos][alPos];
		}
		return oneDArray;
	}

	public static double[] convert2DTo1DGaiaArray(double[][] twoDArray) {
		int acSize = twoDArray.length;
		int alSize = twoDArray[0].length;
		double[] oneDArray = new double[acSize*alSize];
		int nSamples = alSize*acSize;
		int alPos, acPos;
		for (int sampleIndex=0; sampleIndex<nSamples; ++sampleIndex) {
			alPos = sampleIndex / acSize;
			acPos = sampleIndex % acSize;
			oneDArray[sampleIndex] = twoDArray[acPos][alPos];
		}
		return oneDArray;
	}
}
