package gaia.cu5.caltools.util.test;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu5.caltools.util.Accumulator;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

public class AccumulatorTest extends CalibrationToolsTestCase {
    
    private static final int TEST_ELEMENTS = 10000;
    
    /**
     * Test {@link gaia.cu5.caltools.util.Accumulator} class.
     */
    @Test
    public void testAccumulator() {
        Accumulator a = new Accumulator();
        
        // Values are added in increasing order, so the first added is the minimum and the last the
        // maximum.
        for (int i = 0; i < TEST_ELEMENTS; i++) {
            a.add((double) i);
        }
        
        // JUnit expects the expected value first; the arguments are reversed, which only affects
        // the failure message.
        Assert.assertEquals(a.size(), TEST_ELEMENTS);
        
        // Ensure that what has been stored they can be recovered.
        for (int i = 0; i < TEST_ELEMENTS; i++) {
            Assert.assertTrue(a.get(i) == i);
        }
        
        // Ensure that left and right values have been properly established during
        // building.
        Assert.assertTrue(a.getMin() == 0);
        Assert.assertTrue(a.getMax() == 9999);
        
    }

    /**
     * Test {@link gaia.cu5.caltools.util.Accumulator} class.
     */
    @Test
    public void testAccumulatorInt() {
        // The constructor argument gives an initial size; the same number of elements is then
        // added, so no growth beyond it is needed.
        Accumulator a = new Accumulator(TEST_ELEMENTS);
        
        // Feed the accumulator with 10000 elements and test that the maximum 
        // value has been properly set.
        for (int i = 0; i < TEST_ELEMENTS; i++) {
            a.add((double) i);
            // Each new value exceeds all earlier ones, so the maximum must track the latest
            // addition.
            Assert.assertTrue(a.getMax() == i);
        }
           
        Assert.assertTrue(a.getMin() == 0);
        Assert.assertEquals(a.size(), TEST_ELEMENTS);
        
        // Check that the values set are the proper ones.
        for (int i = 0; i < TEST_ELEMENTS; i++) {
            Assert.assertTrue(a.get(i) == i);
        }
        
        // Now delete elements from the accumulator
        for (int i = 0; i < TEST_ELEMENTS-1; i++) {
            // Removing values in ascending order always removes the current minimum, so the next
            // value becomes the minimum while 9999 stays the maximum.
            a.remove((double) i);
            Assert.assertTrue(a.getMin() == i+1);  // The new left value is the next element.
            Assert.assertTrue(a.getMax() == 9999); // the right value remains.
        }
        
        // Now delete the last element
        a.remove(9999.0);
        
        // Min and max are unset once the accumulator is empty.
        Assert.assertTrue(a.getMin() == null);
        // After the final removal both bounds are null rather than a numeric default, so callers
        // must handle an empty accumulator.
        Assert.assertTrue(a.getMax() == null);
    }

    /**
     * Tests building a {@link GVectorNd} from an {@link gaia.cu5.caltools.util.Accumulator}.
     */
    @Test
    public void testGetAsGVectorNd() {
        Accumulator a = new Accumulator();
        
        // Fill the accumulator with 10000 elements
        for (int i = 0; i < TEST_ELEMENTS; i++) {
            a.add(0.0);
        }
        
        // Get a GVectorNd with the same length filled with zeros.
        GVectorNd gvec = new GVectorNd(TEST_ELEMENTS);
        
        // Do the same using an accumulator.
        GVectorNd  gvTest = new GVectorNd(a); 
        // A vector built from 10000 zeros must equal a freshly allocated vector of that length,
        // which starts all zeros.
        Assert.assertEquals(gvec, gvTest);
    }
    
    /**
     * Tests {@link gaia.cu5.caltools.util.Accumulator#toArray()} method.
     */
    @Test
    public void testToArray() {
        Accumulator a = new Accumulator();
        for (int i = 0; i < TEST_ELEMENTS; i++) {
            a.add((double)i);
        }
        
        for (double i = 0; i < TEST_ELEMENTS; i++) {
            // toArray is called again on each iteration, and its elements are compared as Double
            // objects.
            Assert.assertEquals(Double.valueOf(i), a.toArray()[(int)i]);
        }
    }
}
