/*
 * Round-trips random floats through FloatPacker, which packs two floats into one double and
 * unpacks them again. First it checks single pairs, then NaN, negative infinity, Float.MAX_VALUE
 * and Float.MIN_VALUE. Last it checks the array form with even and odd lengths. Inputs are random
 * with no fixed seed, so values differ between runs.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.FloatPacker;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link FloatPacker} class.
 * 
 */
public class FloatPackerTest extends CalibrationToolsTestCase {

    @Test
    public void test() {

        for (int ii = 0; ii < 10; ii++) {
            float oneFloat = ThreadLocalRandom.current().nextFloat();
            float twoFloat = ThreadLocalRandom.current().nextFloat();
            double doubleValue = FloatPacker.pack(oneFloat, twoFloat);
            float[] floatValues = FloatPacker.unpack(doubleValue);
            Assert.assertEquals(oneFloat, floatValues[0], 1.0e-6);          
            Assert.assertEquals(twoFloat, floatValues[1], 1.0e-6);
        }
 
        // Special values go through the same path: NaN in the first slot and the largest finite
        // float in the second.
        double doubleValue = FloatPacker.pack(Float.NaN, Float.MAX_VALUE);
        float[] floatValues = FloatPacker.unpack(doubleValue);
        Assert.assertTrue(Float.isNaN(floatValues[0]));          
        Assert.assertEquals(Float.MAX_VALUE, floatValues[1], 1.0e-6);

        doubleValue = FloatPacker.pack(Float.NEGATIVE_INFINITY, Float.MIN_VALUE);
        floatValues = FloatPacker.unpack(doubleValue);
        // Float.isInfinite accepts either sign, so this assertion does not check that the negative
        // sign survives.
        Assert.assertTrue(Float.isInfinite(floatValues[0]));          
        Assert.assertEquals(Float.MIN_VALUE, floatValues[1], 1.0e-6);
        
        float[]toPackEven = new float[32];
        float[]toPackOdd = new float[33];
        for (int i=0;i<toPackEven.length;i++) {
            toPackEven[i] = ThreadLocalRandom.current().nextFloat();
        }
        for (int i=0;i<toPackOdd.length;i++) {
            toPackOdd[i] = ThreadLocalRandom.current().nextFloat();
        }
        double[] packedEven = FloatPacker.pack(toPackEven);
        double[] packedOdd = FloatPacker.pack(toPackOdd);
        // Integer division sets the expected lengths: 32 floats pack into 32/2 = 16 doubles, and
        // 33 floats into 33/2 + 1 = 17, with the last double half used.
        Assert.assertEquals(packedEven.length, toPackEven.length/2);
        Assert.assertEquals(packedOdd.length, toPackOdd.length/2+1);
        // The flag must match the parity of the original data: true turns the 17 odd-case doubles
        // back into 33 floats, and false turns 16 doubles into 32.
        float[] unpackedEven = FloatPacker.unpack(packedEven,false);
        float[] unpackedOdd = FloatPacker.unpack(packedOdd,true);
        Assert.assertEquals(unpackedEven.length, toPackEven.length);
        Assert.assertEquals(unpackedOdd.length, toPackOdd.length);
        Assert.assertArrayEquals(toPackEven,unpackedEven,1.0e-6f);
        Assert.assertArrayEquals(toPackOdd,unpackedOdd,1.0e-6f);
        
    }

}
