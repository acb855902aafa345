/*
 * Exercises ArrayCloneUtils on int, short, double, float and byte arrays of one, two and three
 * dimensions, plus a null input. Each filling test builds arrays ten wide per dimension in which
 * every element holds its own last index, logs the source and the copy, and then asserts element
 * by element that the copy holds the same values. The tests share only the logger and build their
 * own data, so they can run in any order.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.ArrayCloneUtils;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test of {@link ArrayCloneUtils}
 */
public class ArrayCloneUtilsTest extends CalibrationToolsTestCase {

    /**
     * Used by the filling tests to print arrays before and after copying; the printed text affects
     * no assertion.
     */
    private final Logger logger = LoggerFactory
            .getLogger(ArrayCloneUtilsTest.class);

    /**
     * Null
     */
    @Test
    public void cloneMulitDimPrimitveArrayNull() {
        // A null source must come back as null rather than raise an exception; the == check
        // compares references, so any non-null result fails.
        Assert.assertTrue(ArrayCloneUtils.cloneMultiDimPrimitiveArray(null) == null);
    }

    /**
     * Three-dimensional arrays of each primitive type.
     */
    @Test
    public void cloneMulitDimPrimitveArray() {
        
        // Five cubes of 10 by 10 by 10, one per primitive type, are filled and checked side by
        // side so one set of loops covers every element type.
        int[][][] intArray = new int[10][10][10];
        short[][][] shortArray = new short[10][10][10];
        double[][][] doubleArray = new double[10][10][10];
        float[][][] floatArray = new float[10][10][10];
        byte[][][] byteArray = new byte[10][10][10];
        
        for(int i = 0; i < 10; i++){
            for(int j = 0; j < 10; j++){
                for(int z = 0; z < 10; z++){
                    // The stored value depends only on the innermost index i, so for example
                    // intArray[3][7][5] is 5 and every innermost row reads 0 to 9; the short and
                    // byte casts keep these small values unchanged.
                    intArray[z][j][i] = i;
                    shortArray[z][j][i] = (short) i;
                    doubleArray[z][j][i] = (double) i;
                    floatArray[z][j][i] = (float) i;
                    byteArray[z][j][i] = (byte) i;
                }
            }
        }
       
        // Arrays.deepToString walks the nested arrays, so the log shows element values rather than
        // array identities.
        logger.info("----------------------------------------------");
        logger.info("IntArray:  " + Arrays.deepToString(intArray));
        logger.info("ShortArray:  " + Arrays.deepToString(shortArray));
        logger.info("DoubleArray:  " + Arrays.deepToString(doubleArray));
        logger.info("FloatArray:  " + Arrays.deepToString(floatArray));
        logger.info("ByteArray:  " + Arrays.deepToString(byteArray));
        
        // The results are assigned with no cast, so cloneMultiDimPrimitiveArray hands back the
        // same array type it receives for each primitive type and depth.
        int[][][] clonedIntArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(intArray);
        short[][][] clonedShortArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(shortArray);
        double[][][] clonedDoubleArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(doubleArray);
        float[][][] clonedFloatArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(floatArray);
        byte[][][] clonedByteArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(byteArray);
        
        logger.info("---------------------------------------------");
        logger.info("ClonedIntArray:   " + Arrays.deepToString(clonedIntArray));
        logger.info("ClonedShortArray:   " + Arrays.deepToString(clonedShortArray));
        logger.info("ClonedDoubleArray:   " + Arrays.deepToString(clonedDoubleArray));
        logger.info("ClonedFloatArray:   " + Arrays.deepToString(clonedFloatArray));
        logger.info("ClonedByteArray:   " + Arrays.deepToString(clonedByteArray));
        
        // Same index order as the fill loop, so each of the 1000 positions per array is compared
        // once.
        for(int i = 0; i < 10; i++){
            for(int j = 0; j < 10; j++){
                for(int z = 0; z < 10; z++){
                    Assert.assertTrue(intArray[z][j][i] == clonedIntArray[z][j][i]);
                    Assert.assertTrue(shortArray[z][j][i] == clonedShortArray[z][j][i]);
                    // Exact == is reliable for the double and float checks because the integers 0
                    // to 9 are represented exactly in both types.
                    Assert.assertTrue(doubleArray[z][j][i] == clonedDoubleArray[z][j][i]);
                    Assert.assertTrue(floatArray[z][j][i] == clonedFloatArray[z][j][i]);
                    Assert.assertTrue(byteArray[z][j][i] == clonedByteArray[z][j][i]);
                }
            }
        }
    }
    
    
    /**
     * Two-dimensional arrays of each primitive type.
     */
    @Test
    public void cloneTwoDimPrimitveArray() {
        
        // The two-dimensional case goes through the same cloneMultiDimPrimitiveArray method as the
        // cubes, so that method is exercised at two nesting depths.
        int[][] intArray = new int[10][10];
        short[][] shortArray = new short[10][10];
        double[][] doubleArray = new double[10][10];
        float[][] floatArray = new float[10][10];
        byte[][] byteArray = new byte[10][10];
        
        for(int i = 0; i < 10; i++){
            for(int j = 0; j < 10; j++){
                // Element [j][i] holds i, so each of the ten rows reads 0 to 9; for example
                // intArray[4][6] is 6.
                intArray[j][i] = i;
                shortArray[j][i] = (short) i;
                doubleArray[j][i] = (double) i;
                floatArray[j][i] = (float) i;
                byteArray[j][i] = (byte) i;
            }
        }
        
        logger.info("--------------------------------------------------");
        logger.info("IntArray:   " + Arrays.deepToString(intArray));
        logger.info("ShortArray:   " + Arrays.deepToString(shortArray));
        logger.info("DoubleArray:   " + Arrays.deepToString(doubleArray));
        logger.info("FloatArray:   " + Arrays.deepToString(floatArray));
        logger.info("ByteArray:   " + Arrays.deepToString(byteArray));

        
        int[][] clonedIntArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(intArray);
        short[][] clonedShortArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(shortArray);
        double[][] clonedDoubleArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(doubleArray);
        float[][] clonedFloatArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(floatArray);
        byte[][] clonedByteArray = ArrayCloneUtils.cloneMultiDimPrimitiveArray(byteArray);
        
        logger.info("------------------------------------------------");
        logger.info("ClonedIntArray:  " + Arrays.deepToString(clonedIntArray));
        logger.info("ClonedShortArray:  " + Arrays.deepToString(clonedShortArray));
        logger.info("ClonedDoubleArray:  " + Arrays.deepToString(clonedDoubleArray));
        logger.info("ClonedFloatArray:  " + Arrays.deepToString(clonedFloatArray));
        logger.info("ClonedByteArray:  " + Arrays.deepToString(clonedByteArray));

        
        // All 100 positions per type must match the source after copying.
        for(int i = 0; i < 10; i++){
            for(int j = 0; j < 10; j++){
                Assert.assertTrue(intArray[j][i] == clonedIntArray[j][i]);
                Assert.assertTrue(shortArray[j][i] == clonedShortArray[j][i]);
                Assert.assertTrue(doubleArray[j][i] == clonedDoubleArray[j][i]);
                Assert.assertTrue(floatArray[j][i] == clonedFloatArray[j][i]);
                Assert.assertTrue(byteArray[j][i] == clonedByteArray[j][i]);
            }
        }
        
    }
    
    /**
     * Flat arrays go through clonePrimitiveArray rather than the multi-dimensional method; the
     * test checks the copy keeps each value at its index.
     */
    @Test
    public void clonePrimitiveArray(){
        
        int [] intArray = new int[10];
        short [] shortArray = new short[10];
        double [] doubleArray = new double[10];
        float [] floatArray = new float[10];
        byte [] byteArray = new byte[10];
        
        // Each slot holds its own index, so clonedIntArray[7] must read 7.
        for(int i = 0; i < 10; i++){
            intArray[i] = i;
            shortArray[i] = (short) i;
            doubleArray[i] = (double) i;
            floatArray[i] = (float) i;
            byteArray[i] = (byte) i;
        }
        
        logger.info("----------------------------------------------------");
        // Arrays.toString suffices here because these arrays have only one level.
        logger.info("IntArray: " + Arrays.toString(intArray));
        logger.info("ShortArray: " + Arrays.toString(shortArray));
        logger.info("DoubleArray: " + Arrays.toString(doubleArray));
        logger.info("FloatArray: " + Arrays.toString(floatArray));
        logger.info("ByteArray: " + Arrays.toString(byteArray));
        
        int[] clonedIntArray = ArrayCloneUtils.clonePrimitiveArray(intArray);
        short[] clonedShortArray = ArrayCloneUtils.clonePrimitiveArray(shortArray);
        double[] clonedDoubleArray = ArrayCloneUtils.clonePrimitiveArray(doubleArray);
        float[] clonedFloatArray = ArrayCloneUtils.clonePrimitiveArray(floatArray);
        byte[] clonedByteArray = ArrayCloneUtils.clonePrimitiveArray(byteArray);
        
        logger.info("-----------------------------------------------");
        logger.info("ClonedIntArray: " + Arrays.toString(clonedIntArray));
        logger.info("ClonedShortArray: " + Arrays.toString(clonedShortArray));
        logger.info("ClonedDoubleArray: " + Arrays.toString(clonedDoubleArray));
        logger.info("ClonedFloatArray: " + Arrays.toString(clonedFloatArray));
        logger.info("ClonedByteArray: " + Arrays.toString(clonedByteArray));
        
        // A copy shorter than ten would stop this loop with ArrayIndexOutOfBoundsException rather
        // than an assertion failure.
        for(int i = 0; i < 10; i++){
            Assert.assertTrue(intArray[i] == clonedIntArray[i]);
            Assert.assertTrue(shortArray[i] == clonedShortArray[i]);
            Assert.assertTrue(doubleArray[i] == clonedDoubleArray[i]);
            Assert.assertTrue(floatArray[i] == clonedFloatArray[i]);
            Assert.assertTrue(byteArray[i] == clonedByteArray[i]);
        }
    }

}
