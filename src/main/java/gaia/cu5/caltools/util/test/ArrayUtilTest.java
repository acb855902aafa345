package gaia.cu5.caltools.util.test;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * This class is the test case for {@link ArrayUtil} class.
 * 
 */
public class ArrayUtilTest extends CalibrationToolsTestCase {

    /**
     * The test case for {@link ArrayUtil#fillArray(int, double)} method.
     */
    @Test
    public void testFillArray() {

        double[] referenceData = { 1.1, 1.1, 1.1 };

        double[] testData = ArrayUtil.fillArray(3, 1.1);

        double delta = 0d;
        // The loop runs over the returned length, so a result shorter than the reference would
        // still pass; only the values that come back are checked.
        for (int i = 0; i < testData.length; i++) {
            Assert.assertEquals(referenceData[i], testData[i], delta);
        }
    }

    /**
     * The test case for {@link ArrayUtil#getGVecArrayAsVectorByCol(GVectorNd[])} method.
     */
    @Test
    public void testGetGVecArrayAsVectorByCol() {

        final GVectorNd[] inputData = new GVectorNd[2];
        inputData[0] = new GVectorNd(new double[] { 1d, 2d, 3d });
        inputData[1] = new GVectorNd(new double[] { 4d, 5d, 6d });
        // Expected order interleaves the vectors column by column: element 0 of each vector, then
        // element 1 of each, giving 1, 4, 2, 5, 3, 6 rather than the row-wise 1, 2, 3, 4, 5, 6.
        double[] referenceData = { 1d, 4d, 2d, 5d, 3d, 6d };

        double[] testData = ArrayUtil.getGVecArrayAsVectorByCol(inputData);

        double delta = 0d;
        for (int i = 0; i < testData.length; i++) {
            Assert.assertEquals(referenceData[i], testData[i], delta);
        }
    }

    /**
     * The test case for {@link ArrayUtil#totalArray(double[])} method.
     */
    @Test
    public void testTotalArray() {
        // The sum 0 + 1 + 2 + 3 + 4 is 10, and these small integers are exact in double, so a zero
        // delta holds.
        double[] inputData = { 0, 1, 2, 3, 4 };
        double referenceValue = 10;

        double testValue = ArrayUtil.totalArray(inputData);

        double delta = 0d;
        Assert.assertEquals(10, testValue, delta);
    }

    /**
     * The test case for {@link ArrayUtil#makePdf(double[][])} method.
     */
    @Test
    public void testMakePdf() {
        // A single row summing to 10 normalises to 0, 0.1, 0.2, 0.3, 0.4, whose total is expected
        // to come back exactly 1 with zero delta.
        double[][] inputData = { { 0, 1, 2, 3, 4 } };

        double[][] testData = ArrayUtil.makePdf(inputData);
        double testValue = ArrayUtil.totalArray(testData);

        double delta = 0d;
        Assert.assertEquals(1, testValue, delta);
    }

    /**
     * The test case for {@link ArrayUtil#scale(double[], double)} method.
     */
    @Test
    public void testScale() {

        double[] inputData = { 0d, 1d, 2d, 3d, 4d };

        double[] referenceData = { 0d, 10d, 20d, 30d, 40d };
        double factor = 10d;

        // Each element is multiplied by the factor, so 3 becomes 30; the zero stays zero.
        double[] testData = ArrayUtil.scale(inputData, 10d);

        double delta = 0d;
        for (int i = 0; i < testData.length; i++) {
            Assert.assertEquals(referenceData[i], testData[i], delta);
        }
    }

    /**
     * The test for {@link ArrayUtil#addArrays(double[], double[])} method.
     */
    @Test
    public void testAddDoubleArrays() {

        double[] array1 = {0.0, 1.0, 2.0};
        double[] array2 = {3.0, 4.0, 5.0};
        double[] referenceData = {3.0, 5.0, 7.0};

        double[] testData = ArrayUtil.addArrays(array1, array2);
            
        double delta = 0d;
        for (int i = 0; i < testData.length; i++) {
            Assert.assertEquals(referenceData[i], testData[i], delta);
        }
    }
    
    /**
     * The test for {@link ArrayUtil#addArrays(double[][], double[][])} method.
     */
    @Test
    public void testAdd2dDoubleArrays() {

        double[][] array1 = {{0.0, 1.0, 2.0}, {3.0, 4.0, 5.0}};
        double[][] array2 = {{6.0, 7.0, 8.0}, {9.0, 10.0, 11.0}};
        double[][] referenceData = {{6.0, 8.0, 10.0}, {12.0, 14.0, 16.0}};

        double[][] testData = ArrayUtil.addArrays(array1, array2);
            
        double delta = 0d;
        for (int i = 0; i < testData.length; i++) {
            double[] currentTestArray = testData[i];
            for (int j = 0; j < currentTestArray.length; j++) {
                Assert.assertEquals(referenceData[i][j], testData[i][j], delta);
            }   
        }
    }

    /**
     * The test for {@link ArrayUtil#addArrays(int[], int[])} method.
     */
    @Test
    public void testAddIntArrays() {

        int[] array1 = {0, 1, 2};
        int[] array2 = {3, 4, 5};
        int[] referenceData = {3, 5, 7};

        int[] testData = ArrayUtil.addArrays(array1, array2);
            
        for (int i = 0; i < testData.length; i++) {
            Assert.assertEquals(referenceData[i], testData[i]);
        }
    }

    /**
     * The test for {@link ArrayUtil#addArrays(int[][], int[][])} method.
     */
    @Test
    public void testAdd2dIntArrays() {

        int[][] array1 = {{0, 1, 2}, {3, 4, 5}};
        int[][] array2 = {{6, 7, 8}, {9, 10, 11}};
        int[][] referenceData = {{6, 8, 10}, {12, 14, 16}};

        int[][] testData = ArrayUtil.addArrays(array1, array2);
            
        int delta = 0;
        for (int i = 0; i < testData.length; i++) {
            int[] currentTestArray = testData[i];
            for (int j = 0; j < currentTestArray.length; j++) {
                Assert.assertEquals(referenceData[i][j], testData[i][j], delta);
            }   
        }
    }

    /**
     * This test case tests the {@link ArrayUtil#arrayContentsAreZero(double[])} method.
     */
    @Test
    public void testArrayContentsAreZero() {

        double[] zeroArray = {0d, 0d, 0d};
        double[] notAllZeroArray = {0d, 1d, 0d};
        Assert.assertTrue(ArrayUtil.arrayContentsAreZero(zeroArray));
        Assert.assertFalse(ArrayUtil.arrayContentsAreZero(notAllZeroArray));            
    }

    /**
     * This test case tests the {@link ArrayUtil#containsTrue(boolean[])} method.
     */
    @Test
    public void testContainsTrue() {

        boolean[] containsTrueArray = {false, true, true};
        boolean[] falseArray = {false, false, false};
        Assert.assertTrue(ArrayUtil.containsTrue(containsTrueArray));
        Assert.assertFalse(ArrayUtil.containsTrue(falseArray));            
    }

    /**
     * This test case tests the {@link ArrayUtil#floatToDoubleArray(float[])} method.
     */
    @Test
    public void testFloatToDoubleArray() {

        float[] fArray = {0.0f, 1.0f, 2.0f};
        double[] testArray = ArrayUtil.floatToDoubleArray(fArray);
        double[] refArray = {0.0, 1.0, 2.0};

        double delta = 0d;
        for (int i = 0; i < testArray.length; i++) {
            Assert.assertEquals(refArray[i], testArray[i], delta);
        }
    }

    /**
     * This test case tests the {@link ArrayUtil#floatToIntArray(float[])} method.
     */
    @Test
    public void testFloatToIntArray() {

        // Conversion truncates toward zero, so -2.7 gives -2 and not -3, and 1.2 gives 1.
        float[] fArray = {0.0f, 1.2f, -2.7f};
        int[] testArray = ArrayUtil.floatToIntArray(fArray);
        int[] refArray = {0, 1, -2};

        for (int i = 0; i < testArray.length; i++) {
            Assert.assertEquals(refArray[i], testArray[i]);
        }
    }

    /**
     * This test case tests the {@link ArrayUtil#intToDouble2DArray(int[][])} method.
     */
    @Test
    public void testIntToDouble2DArray() {

        int[][] intArray = {{0, 1, 2}, {3, 4, 5}};
        double[][] refArray = {{0.0, 1.0, 2.0}, {3.0, 4.0, 5.0}};
        double[][] testArray = ArrayUtil.intToDouble2DArray(intArray);

        int delta = 0;
        for (int i = 0; i < testArray.length; i++) {
            double[] currentTestArray = testArray[i];
            for (int j = 0; j < currentTestArray.length; j++) {
                Assert.assertEquals(refArray[i][j], testArray[i][j], delta);
            }
        }
    }

    /**
     * This test case tests the {@link ArrayUtil#intToFloatArray(int[])} method.
     */
    @Test
    public void testIntToFloatArray() {

        int[] intArray = {0, 1, -2};
        float[] refArray = {0.0f, 1.0f, -2.0f};
        float[] testArray = ArrayUtil.intToFloatArray(intArray);

        int delta = 0;
        for (int i = 0; i < testArray.length; i++) {
            Assert.assertEquals(refArray[i], testArray[i], delta);
        }
    }

    /**
     * This test case tests the {@link ArrayUtil#longToDoubleArray(long[])} method.
     */
    @Test
    public void longToDoubleArray() {

        long[] longArray = {0L, 1L, -2L};
        double[] refArray = {0, 1.0, -2.0};
        double[] testArray = ArrayUtil.longToDoubleArray(longArray);

        int delta = 0;
        for (int i = 0; i < testArray.length; i++) {
            Assert.assertEquals(refArray[i], testArray[i], delta);
        }
    }

    /**
     * This test case tests the {@link ArrayUtil#maxArray(double[][])} method.
     */
    @Test
    public void testmax2dDoubleArray() {

        // The maximum is searched across every row, not only the first; 11235.8 sits in the second
        // row.
        double[][] doubleArray = {{10.0, 5.2, Math.PI}, {3.0, 11235.8, 5.0}};

        Assert.assertEquals(11235.8, ArrayUtil.maxArray(doubleArray), 0);
        
    }

    /**
     * This test case tests the {@link ArrayUtil#minArray(double[][])} method.
     */
    @Test
    public void testmin2dDoubleArray() {

        // Math.PI is the smallest value across both rows and lies in the first row, so both rows
        // must be scanned.
        double[][] doubleArray = {{10.0, 5.2, Math.PI}, {4.0, 11235.8, 5.0}};

        Assert.assertEquals(Math.PI, ArrayUtil.minArray(doubleArray), 0);
        
    }

    /**
     * The test for {@link ArrayUtil#subArrays(double[], double[])} method.
     */
    @Test
    public void testSubDoubleArrays() {

        double[] array1 = {0.0, 1.0, 2.0};
        double[] array2 = {3.0, 4.0, 5.0};
        double[] referenceData = {-3.0, -3.0, -3.0};

        double[] testData = ArrayUtil.subArrays(array1, array2);
            
        double delta = 0d;
        for (int i = 0; i < testData.length; i++) {
            Assert.assertEquals(referenceData[i], testData[i], delta);
        }
    }
    
    /**
     * The test for {@link ArrayUtil#subArrays(double[][], double[][])} method.
     */
    @Test
    public void testSub2dDoubleArrays() {

        double[][] array1 = {{5.0, 4.0, 3.0}, {0.0, 10.0, 12.0}};
        double[][] array2 = {{0.0, 1.0, 2.0}, {3.0, 4.0, 5.0}};
        // Subtraction is first argument minus second, element by element; for example 0.0 - 3.0
        // gives -3.0.
        double[][] referenceData = {{5.0, 3.0, 1.0}, {-3.0, 6.0, 7.0}};

        double[][] testData = ArrayUtil.subArrays(array1, array2);
            
        double delta = 0d;
        for (int i = 0; i < testData.length; i++) {
            double[] currentTestArray = testData[i];
            for (int j = 0; j < currentTestArray.length; j++) {
                Assert.assertEquals(referenceData[i][j], testData[i][j], delta);
            }   
        }
    }

    /**
     * The test for {@link ArrayUtil#sum(double[])} method.
     */
    @Test
    public void testSumDoubleArray() {

        double[] doubleArray = {0.0, Math.E, Math.PI, -1.12358};
        // Expected value of 0 + e + pi - 1.12358 as summed in double; a zero delta pins the exact
        // floating-point result, so a different order of addition could change the last bit.
        double expectedSum = 4.736294482048837;

        Assert.assertEquals(4.736294482048837, ArrayUtil.sum(doubleArray), 0);

    }

    /**
     * This test case tests the {@link ArrayUtil#totalArray(int[][])} method.
     */
    @Test
    public void testTotal2dArray() {
        // Rows of unequal length (3 and 4) are summed fully: 6 + 22 = 28.
        int[][] intArray = {{1, 2, 3}, {4, 5, 6, 7}};
        int expectedSum = 28;

        Assert.assertEquals(expectedSum, ArrayUtil.totalArray(intArray));
    }

    /**
     * The test for {@link ArrayUtil#maxArray(double[])} method.
     */
    @Test
    public void testMaxDoubleArray() {
        
        double[] array = { -2d, -1d, 50d, 1d, 2d };
        double referenceData = 50d;

        double testData = ArrayUtil.maxArray(array);
        
        double delta = 0d;
        Assert.assertEquals(referenceData, testData, delta);
    }

    /**
     * The test for {@link ArrayUtil#maxArray(int[])} method.
     */
    @Test
    public void testMaxIntArray() {
        
        int[] array = { -2, -1, 50, 1, 2 };
        int referenceData = 50;

        int testData = ArrayUtil.maxArray(array);
        
        Assert.assertEquals(referenceData, testData);
    }

    /**
     * The test for {@link ArrayUtil#minArray(int[])} method.
     */
    @Test
    public void testMinIntArray() {
        
        // The minimum -4 is not at either end, so a scan that stopped early would miss it.
        int[] array = { -2, -1, 50, 1, -4, 2 };
        int referenceData = -4;

        int testData = ArrayUtil.minArray(array);
        
        Assert.assertEquals(referenceData, testData);
        
        // Both bounds are passed as indices, the last being length - 1, and the range form must
        // give the same minimum as the whole-array form.
        int testDataRange = ArrayUtil.minArray(array, 0, array.length - 1);
        
        Assert.assertEquals(referenceData, testDataRange);
    }

    /**
     * The test for {@link ArrayUtil#maxArray(byte[])} method.
     */
    @Test
    public void testMaxByteArray() {
        
        byte[] array = { -2, -1, 50, 1, 2 };
        byte referenceData = 50;

        byte testData = ArrayUtil.maxArray(array);
        
        Assert.assertEquals(referenceData, testData);
    }

    /**
     * The test for {@link ArrayUtil#minArray(double[])} method.
     */
    @Test
    public void testMinArray() {
        
        double[] array = { -2d, -20d, -1d, 50d, 1d, 2d };
        double referenceData = -20d;

        double testData = ArrayUtil.minArray(array);
        
        double delta = 0d;
        Assert.assertEquals(referenceData, testData, delta);
    }

    /**
     * The test for {@link ArrayUtil#doubleArrayNaNPresent(double[])} method.
     */
    @Test
    public void testDoubleArrayNaNPresent() {
        
        // NaN never equals itself, so its presence has to be detected explicitly; the second array
        // without NaN must report false.
        double[] array = { -2d, -1d, 50d, 1d, Double.NaN, 2d };
        boolean referenceData = true;

        boolean testData = ArrayUtil.doubleArrayNaNPresent(array);
        
        Assert.assertEquals(referenceData, testData);

        array = new double[]{ -2d, -1d, 50d, 1d, 2d };
        referenceData = false;

        testData = ArrayUtil.doubleArrayNaNPresent(array);
        
        Assert.assertEquals(referenceData, testData);
    }

    /**
     * The test for the {@code ArrayUtil.isNull} method.
     */
    @Test
    public void testIsNull() {
        
        // A freshly allocated primitive array holds zeros, not nulls, so isNull reports false for
        // it.
        double[][] arrayPrim2D = new double[10][10];
        double[][][] arrayPrim3D= new double[10][10][10];
        // Object arrays start with every element null, at every nesting depth.
        Object[] array1D = new Object[10];
        Object[][] array2D = new Object[10][10];
        Object[][][] array3D= new Object[10][10][10];

        // Test the prim arrays cannot be null
        Assert.assertFalse(ArrayUtil.isNull(arrayPrim2D));
        Assert.assertFalse(ArrayUtil.isNull(arrayPrim3D));

        // Now test the 1D array and 2D array of object are null.
        Assert.assertTrue(ArrayUtil.isNull(array1D));
        Assert.assertTrue(ArrayUtil.isNull(array2D));

        // Now test the 3D array of object is null.
        Assert.assertTrue(ArrayUtil.isNull(array3D));

        // Now test that other entries are null except for element [2][3] that we set to a value. 
        array2D[2][3] = 2;
        Assert.assertFalse(ArrayUtil.isNull(array2D));

        // Finally test a fully null element.
        Assert.assertTrue(ArrayUtil.isNull(null));
    }

    /**
     * This test case tests the constructor for completeness of the coverage. There is no functionality to test.
     */
    @Test
    public void testConstructor() {
        // Construction is called only so that the constructor counts toward coverage; nothing is
        // asserted.
        new ArrayUtil();
    }
}
