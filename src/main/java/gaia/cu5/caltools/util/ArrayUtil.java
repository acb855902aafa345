/*
 * Static helpers for element-wise arithmetic, type conversion, filling, min/max/sum reductions,
 * null checks, and random or boolean index selection on arrays. Every method is stateless. Most
 * build and return a new array, while shuffleArray permutes its argument in place and
 * getRandomIndices builds on it. The 2D overloads delegate row by row to their 1D counterparts,
 * and makePdf normalises with totalArray.
 */
package gaia.cu5.caltools.util;

import gaia.cu1.tools.numeric.algebra.GVectorNd;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * This utility class manipulates values contained in arrays.
 *
 */
public class ArrayUtil {

    /**
     * The output length comes from array1: a shorter array2 throws ArrayIndexOutOfBoundsException,
     * and extra elements of a longer array2 are ignored.
     */
    public static double[] addArrays(final double[] array1, final double[] array2) {
        final double[] output = new double[array1.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = array1[i] + array2[i];
        }
        return output;
    }

    /**
     * Rows preallocated with array1[0].length are replaced by each row's 1D result, so jagged
     * inputs keep each row's own length; an empty outer array1 throws on array1[0].
     */
    public static double[][] addArrays(final double[][] array1, final double[][] array2) {
        final double[][] output = new double[array1.length][array1[0].length];
        for (int i = 0; i < output.length; i++) {
            output[i] = addArrays(array1[i], array2[i]);
        }
        return output;
    }

    /**
     * Same length rule as the double version; int sums wrap silently on overflow, e.g.
     * Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE.
     */
    public static int[] addArrays(final int[] array1, final int[] array2) {
        final int[] output = new int[array1.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = array1[i] + array2[i];
        }
        return output;
    }

    /**
     * Row handling is the same as in the double[][] overload.
     */
    public static int[][] addArrays(final int[][] array1, final int[][] array2) {
        final int[][] output = new int[array1.length][array1[0].length];
        for (int i = 0; i < output.length; i++) {
            output[i] = addArrays(array1[i], array2[i]);
        }
        return output;
    }

    /**
     * @param obj The array of doubles to check
     * 
     * @return true if all the elements in the passed array are 0, false otherwise
     */
    public static boolean arrayContentsAreZero(final double[] obj) {
        // A null array is reported as all zero, and so is an empty one.
        if (obj != null) {
            for (final double element : obj) {
                // Double.compare tells -0.0 apart from 0.0 and treats NaN as unequal, so an
                // element of -0.0 or NaN makes the result false.
                if (Double.compare(0.0, element) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first NaN; a null array throws NullPointerException from the enhanced for loop.
     */
    public static boolean doubleArrayNaNPresent(final double[] array) {
        for (final double element : array) {
            if (Double.isNaN(element)) {
                return true;
            }
        }
        return false;
    }

    public static float[] doubleToFloatArray(final double[] dArray) {

        if (dArray == null) {
            return null;
        }

        final float[] lArray = new float[dArray.length];

        for (int i = 0; i < dArray.length; i++) {
            // The narrowing cast rounds to the nearest float, and magnitudes beyond float range
            // become infinities.
            lArray[i] = (float) dArray[i];
        }
        return lArray;
    }

    public static long[] doubleToLongArray(final double[] dArray) {

        long[] lArray = null;

        if (dArray != null) {
            lArray = new long[dArray.length];
            for (int i = 0; i < dArray.length; i++) {
                // The cast truncates toward zero (2.7 becomes 2, -2.7 becomes -2), NaN becomes 0,
                // and out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
                lArray[i] = (long) dArray[i];
            }
        }

        return lArray;
    }

    public static boolean[] fillArray(final int arraySize, final boolean value) {
        final boolean[] array = new boolean[arraySize];
        Arrays.fill(array, value);
        return array;
    }

    public static double[] fillArray(final int arraySize, final double value) {
        final double[] array = new double[arraySize];
        Arrays.fill(array, value);
        return array;
    }

    /**
     * The result is indexed [ac][al] even though the AL size comes first: fillArray(3, 2, v) gives
     * 2 rows of 3 values, each row a separate array.
     */
    public static double[][] fillArray(final int arrayAlSize, final int arrayAcSize, final double value) {
        final double[][] array = new double[arrayAcSize][];
        for (int i = 0; i < array.length; i++) {
            array[i] = fillArray(arrayAlSize, value);
        }
        return array;
    }


    public static double[] floatToDoubleArray(final float[] fArray) {

        if (fArray == null) {
            return null;
        }

        final double[] lArray = new double[fArray.length];

        for (int i = 0; i < fArray.length; i++) {
            lArray[i] = fArray[i];
        }
        return lArray;
    }

    public static int[] floatToIntArray(final float[] dArray) {

        if (dArray == null) {
            return null;
        }

        final int[] lArray = new int[dArray.length];

        for (int i = 0; i < dArray.length; i++) {
            // The cast truncates toward zero, NaN becomes 0, and out-of-range values clamp to
            // Integer.MIN_VALUE or Integer.MAX_VALUE.
            lArray[i] = (int) dArray[i];
        }
        return lArray;
    }

    /**
     * Utility method to convert a 2d array of GVectors to one column vector of
     * doubles.
     */
    public static double[] getGVecArrayAsVectorByCol(final GVectorNd[] gvecTwoD) {
        // A first pass sums every vector's dimensionality to size the output.
        int nElem = 0;
        for (final GVectorNd element : gvecTwoD) {
            final GVectorNd gvec = element;
            nElem += gvec.dimensionality();
        }

        final double[] vector = new double[nElem];

        int samp = 0;
        for (int i = 0; i < gvecTwoD.length; i++) {
            final GVectorNd gvec = gvecTwoD[i];
            for (int j = 0; j < gvec.dimensionality(); j++) {
                // Column-major interleave: element j of vector i lands at j * count + i. With two
                // vectors of three elements, vector 0 fills indices 0, 2, 4 and vector 1 fills 1,
                // 3, 5; the layout is contiguous when all vectors share one dimensionality.
                samp = j * gvecTwoD.length + i;
                vector[samp] = gvec.getElementAsDouble(j);
            }

        }

        return vector;
    }

    public static double[][] intToDouble2DArray(final int[][] dArray) {

        if (dArray == null) {
            return null;
        }

        final double[][] lArray = new double[dArray.length][];

        for (int i = 0; i < dArray.length; i++) {
            // Each output row is sized from its own input row, so jagged arrays keep their shape;
            // a null row throws NullPointerException.
            lArray[i] = new double[dArray[i].length];
            for (int k = 0; k < dArray[i].length; k++) {
                lArray[i][k] = dArray[i][k];
            }
        }
        return lArray;
    }

    public static double[] intToDoubleArray(final int[] intArray) {
        double[] doubleArray = null;

        if (intArray != null) {
            doubleArray = new double[intArray.length];
            for (int i = 0; i < doubleArray.length; i++) {
                doubleArray[i] = intArray[i];
            }
        }
        return doubleArray;
    }

    public static float[] intToFloatArray(final int[] intArray) {
        float[] rtn = null;
        if (intArray != null) {
            rtn = new float[intArray.length];
            for (int i = 0; i < rtn.length; i++) {
                rtn[i] = intArray[i];

            }
        }
        return rtn;
    }

    /**
     * Determine if an array and sub arrays are entirely null.
     * 
     * @param array
     * @return boolean
     */
    public static boolean isNull(final Object[] array) {

        // A null or empty array is reported as null.
        if (array != null) {

            // Returns false at the first non-null leaf, searching nested object arrays
            // recursively: {null, {null, null}} counts as null, but {null, {null, "x"}} does not.
            for (final Object element : array) {
                if (element != null) {
                    final Class<? extends Object> c = element.getClass();
                    if (c.isArray()) {
                    	if (c.getComponentType().isPrimitive()) {
                            // if this is called on correct data it should not happen, treat it as filled
                            return false;
                    	} else {
                    		// object array, recurse
                            if (!ArrayUtil.isNull((Object[]) element)) {
                                return false;
                            }                    		
                    	}
                    } else {
                    	// not null at this point of recursion..
                    	return false;
                    }
                }
            }
        }
        return true;
    }

    public static double[] longToDoubleArray(final long[] dArray) {

        if (dArray == null) {
            return null;
        }

        final double[] lArray = new double[dArray.length];

        for (int i = 0; i < dArray.length; i++) {
            lArray[i] = dArray[i];
        }
        return lArray;
    }

    /**
     * Scale input array for it to be a proper probability density function.
     * 
     * @param inputArray The array to make "pdf"-like
     * @return
     */
    public static double[][] makePdf(final double[][] inputArray) {
        // Every cell is divided by the grand total from totalArray, so {{1, 3}} becomes {{0.25,
        // 0.75}} and the result sums to 1 up to rounding. A zero total yields NaN or infinite
        // cells, and each row must be at least inputArray[0].length long.
        final int acSize = inputArray.length;
        final int alSize = inputArray[0].length;
        final double[][] norm = new double[acSize][alSize];
        final double total = ArrayUtil.totalArray(inputArray);
        for (int i = 0; i < acSize; i++) {
            for (int j = 0; j < alSize; j++) {
                norm[i][j] = inputArray[i][j] / total;
            }
        }
        return norm;
    }

    public static byte maxArray(final byte[] array) {
    	// Starts from the smallest byte, so an empty array returns Byte.MIN_VALUE.
    	byte maxVal = Byte.MIN_VALUE;
    	for (final byte element : array) {
    		if (element > maxVal) {
    			maxVal = element;
    		}
    	}
    	return maxVal;
    }

    public static double maxArray(final double[] array) {
        // NaN elements never pass the > test and are skipped; an empty or all-NaN array returns
        // negative infinity.
        double maxVal = Double.NEGATIVE_INFINITY;
        for (final double element : array) {
            if (element > maxVal) {
                maxVal = element;
            }
        }
        return maxVal;
    }

    public static double maxArray(final double[][] array) {
        double maxVal = Double.NEGATIVE_INFINITY;
        for (final double[] element : array) {
            // An empty outer array, or one whose rows are all empty, gives negative infinity.
            if (ArrayUtil.maxArray(element) > maxVal) {
                maxVal = ArrayUtil.maxArray(element);
            }

        }
        return maxVal;
    }

    public static int maxArray(final int[] array) {
        // An empty array returns Integer.MIN_VALUE.
        int maxVal = Integer.MIN_VALUE;
        for (final int element : array) {
            if (element > maxVal) {
                maxVal = element;
            }
        }
        return maxVal;
    }

    public static double minArray(final double[] array) {
        // NaN elements never pass the < test; an empty or all-NaN array returns positive infinity.
        double minVal = Double.POSITIVE_INFINITY;
        for (final double element : array) {
            if (element < minVal) {
                minVal = element;
            }
        }
        return minVal;
    }

    public static double minArray(final double[][] array) {
        double minVal = Double.POSITIVE_INFINITY;
        for (final double[] element : array) {
            if (ArrayUtil.minArray(element) < minVal) {
                minVal = ArrayUtil.minArray(element);
            }
        }
        return minVal;
    }

    public static int minArray(final int[] array) {
        // An empty array returns Integer.MAX_VALUE.
        int minVal = Integer.MAX_VALUE;
        for (final int element : array) {
            if (element < minVal) {
                minVal = element;
            }
        }
        return minVal;
    }

    /**
     * @param array
     * @param startIdx start index, included
     * @param endIdx end index, included
     * @return minimum value between startIdx and endIdx
     */
    public static int minArray(final int[] array, final int startIdx, final int endIdx) {
        // Both bounds are inclusive, so minArray(a, 2, 4) reads a[2], a[3] and a[4]. When startIdx
        // exceeds endIdx nothing is read and Integer.MAX_VALUE is returned; an index outside the
        // array throws ArrayIndexOutOfBoundsException.
        int min = Integer.MAX_VALUE;
        for (int i = startIdx; i <= endIdx; i++) {
			if (array[i] < min) {
				min = array[i];
			}
		}
        return min;
    }

    public static double[] scale(final double[] inputArray, final double factor) {
        final double[] outputArray = new double[inputArray.length];
        for (int i = 0; i < inputArray.length; i++) {
            outputArray[i] = inputArray[i] * factor;
        }
        return outputArray;
    }

    public static double[][] scale(final double[][] inputArray, final double factor) {
        // The preallocated rows are replaced by the 1D results, so each output row takes its own
        // input row's length.
        final double[][] outputArray = new double[inputArray.length][inputArray[0].length];
        for (int i = 0; i < inputArray.length; i++) {
            outputArray[i] = ArrayUtil.scale(inputArray[i], factor);
        }
        return outputArray;
    }

    public static double[] subArrays(final double[] array1, final double[] array2) {
        // The output length is driven by array1, as in addArrays.
        final double[] output = new double[array1.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = array1[i] - array2[i];
        }
        return output;
    }

    public static double[][] subArrays(final double[][] array1, final double[][] array2) {
        final double[][] output = new double[array1.length][array1[0].length];
        for (int i = 0; i < output.length; i++) {
            output[i] = ArrayUtil.subArrays(array1[i], array2[i]);
        }
        return output;
    }

    public static double sum(final double[] array) {
        // Gives the same result as totalArray(double[]); an empty array sums to 0.
        double sum = 0;
        for (final double d : array) {
            sum += d;
        }
        return sum;
    }

    /**
     * Sum the values in the 1D array.
     * 
     * @param inputArray
     * 
     * @return
     */
    public static double totalArray(final double[] inputArray) {
        double total = 0;
        for (final double element : inputArray) {
            total += element;
        }
        return total;
    }

    /**
     * Sum the values in the 2D array.
     * 
     * @param inputArray
     * 
     * @return
     */
    public static double totalArray(final double[][] inputArray) {
        double total = 0;
        for (final double[] element : inputArray) {
            total += ArrayUtil.totalArray(element);
        }
        return total;
    }

    /**
     * Sum the values in the 1D array.
     * 
     * @param inputArray
     * @return
     */
    public static int totalArray(final int[] inputArray) {
        // The int total wraps silently on overflow.
        int total = 0;
        for (final int element : inputArray) {
            total += element;
        }
        return total;
    }

    /**
     * Sum the values in the 2D array.
     * 
     * @param inputArray
     * @return
     */
    public static int totalArray(final int[][] inputArray) {
        // Row totals are added into one int, which can also wrap.
        int total = 0;
        for (final int[] element : inputArray) {
            total += ArrayUtil.totalArray(element);
        }
        return total;
    }

    /**
     * Return true if given array contains at least one 'true' value
     * @param arr
     * @return
     */
    public static boolean containsTrue(final boolean[] arr) {
		boolean containsTrue = false;
		
		// Each element is boxed to Boolean; the loop breaks at the first true, and an empty array
		// gives false.
		for (final Boolean element : arr) {
			if (element) {
				containsTrue = true;
				break;
			}
		}
		
		return containsTrue;
	}

    /**
     * Randomize an integer array. Fisher-Yates shuffle implementation.
     * 
     * @param array The array to shuffle
     * @param rand The random number generation
     */
    public static void shuffleArray(final int[] array, final Random rand) {
        // Walks from the last slot down, swapping each slot with one chosen uniformly from [0, i]
        // inclusive, which makes every permutation equally likely for a uniform generator. Arrays
        // of length 0 or 1 are left unchanged, and the same seeded Random reproduces the same
        // order.
        for (int i = array.length - 1; i > 0; i--) {
            final int index = rand.nextInt(i + 1);
            final int a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }
    
    /**
     * Generate a vector of size n with random indices.
     */
    public static int[] getRandomIndices(final int n, final Random rand) {
    	// Starts from the identity 0..n-1 and shuffles it in place, so each index appears exactly
    	// once; n of 0 gives an empty array, and a negative n throws NegativeArraySizeException.
    	final int[] indices = new int[n];
    	
    	for (int i=0; i<n; i++) {
    		indices[i] = i;
    	}
    	
    	shuffleArray(indices, rand);

        return indices;
    }
    
    /**
     * Return the indices that match a given value in a boolean array.
     * Example for false: [false, true, false, true, false] --> [0, 2, 4]. 
     * 
     * @param array Boolean array to be searched for
     * @param value Search for either true or false
     * @return A new array of matching indices
     */
    public static int[] getIndices(final boolean[] array, final boolean value) {		
        // Matches are collected in a list first because their count is only known after the full
        // scan; they are then copied in ascending order into an exactly sized int array.
        final List<Integer> indicesList = new LinkedList<>();	        
        
        for (int idx=0; idx<array.length; idx++) {	        	
        	if (array[idx] == value) {
        		indicesList.add(idx);
        	}
        }
        
        final int[] indicesArray = new int[indicesList.size()]; 
        
        int nextIdx = 0;
        for (final Integer index : indicesList) {
        	indicesArray[nextIdx++] = index.intValue();
        }
        
        return indicesArray;
    }    
}
