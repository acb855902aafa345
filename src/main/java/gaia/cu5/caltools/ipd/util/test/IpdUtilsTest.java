/*
 * Checks IpdUtils helpers against values the test computes itself. It covers the mean background
 * and its mean error, recovering the sky level and sky error from those means, and the pair of
 * integers that applyDynamicSMSubWindow returns. That pair is checked for window class 0 and 1
 * summary masks that are all discarded, all valid, or valid with a short discarded run in the
 * middle.
 */
package gaia.cu5.caltools.ipd.util.test;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for IpdUtils
 */
public class IpdUtilsTest extends CalibrationToolsTestCase {

    /**
     * Unit test for IpdUtils.computeMeanBackground and
     * IpdUtils.computeMeanBackgroundError methods.
     */
    @Test
    public void testMeanBkgMethods() {
        // A fixed seed makes every run draw the same sky, crValues and error numbers, so the 1e-10
        // tolerances stay reproducible.
        Random rr = new Random(4532523532L);
        int numSamples = 12;
        double skyValue = 0 + 31.0d * rr.nextDouble();
        double[] crValues = new double[numSamples];
        double skyError = rr.nextDouble();
        double[] crErrors = new double[numSamples];
        for (int i = 0; i < crErrors.length; i++) {
            crValues[i] = rr.nextDouble();
            crErrors[i] = rr.nextDouble();
        }

        double[] bkgValues = new double[numSamples];
        double[] bkgErrors = new double[numSamples];
        for (int i = 0; i < bkgErrors.length; i++) {
            // Each sample background is the shared sky level plus its own crValues entry, so the
            // mean of bkgValues is skyValue plus the mean of crValues.
            bkgValues[i] = (skyValue + crValues[i]);
            // Sky and per-sample errors are combined in quadrature, e.g. errors 0.3 and 0.4 give
            // 0.5.
            bkgErrors[i] = Math.sqrt((skyError * skyError + crErrors[i] * crErrors[i]));
        }

        double meanValue = ArrayUtil.totalArray(bkgValues) / numSamples;
        double meanError = ArrayUtil.totalArray(bkgErrors) / numSamples;

        Assert.assertEquals(meanValue, IpdUtils.computeMeanBackground(bkgValues), 1.e-10);
        Assert.assertEquals(meanError, IpdUtils.computeMeanBackgroundError(bkgErrors), 1.e-10);


        // The test expects getSkyBackground to take the crValues part back out of the mean and
        // return the drawn skyValue within 1e-10.
        Assert.assertEquals(skyValue, IpdUtils.getSkyBackground(meanValue, crValues), 1.e-10);
        Assert.assertEquals(skyError, IpdUtils.getSkyBackgroundError(meanError, crErrors), 1.e-10);
    }

    /**
     * Unit test for IpdUtils.applyDynamicSMSubWindow method.
     */
    @Test
    public void dynamicSMSubWindowTest() {
        int smUnmaskedTargetNumWc0 = IpdUtils.getSMUnmaskedTargetNum((byte) 0);
        int smUnmaskedTargetNumWc1 = IpdUtils.getSMUnmaskedTargetNum((byte) 1);

        ObservationMasks obsMasks = new ObservationMasks();

        int minAlSize = 8;
        WindowSampleMask[] summaryMask = new WindowSampleMask[240];
        obsMasks.setSummaryMask(summaryMask);
        Arrays.fill(summaryMask, WindowSampleMask.DISCARD);
        // With every one of the 240 samples discarded, the expected result is {40, 0}.
        int[] subWinInfo = IpdUtils.applyDynamicSMSubWindow(obsMasks, (byte) 0, smUnmaskedTargetNumWc0, minAlSize);
        Assert.assertArrayEquals(new int[]{40, 0}, subWinInfo);

        Arrays.fill(summaryMask, WindowSampleMask.VALID);
        subWinInfo = IpdUtils.applyDynamicSMSubWindow(obsMasks, (byte) 0, smUnmaskedTargetNumWc0, minAlSize);
        // With all samples valid, the expected pair is {8, 16}, i.e. minAlSize and twice
        // minAlSize.
        Assert.assertArrayEquals(new int[]{minAlSize, minAlSize * 2}, subWinInfo);

        Arrays.fill(summaryMask, WindowSampleMask.VALID);
        summaryMask[120] = WindowSampleMask.DISCARD;
        summaryMask[121] = WindowSampleMask.DISCARD;
        summaryMask[122] = WindowSampleMask.DISCARD;
        subWinInfo = IpdUtils.applyDynamicSMSubWindow(obsMasks, (byte) 0, smUnmaskedTargetNumWc0, minAlSize);
        // Discarding samples 120 to 122 raises the expected first value by one, to 9, while the
        // second stays 16.
        Assert.assertArrayEquals(new int[]{minAlSize + 1, minAlSize * 2}, subWinInfo);

        minAlSize = 4;
        // Window class 1 uses a fresh 60-sample mask and minAlSize 4, with expectations {20, 0}
        // all discarded, {4, 8} all valid and {5, 8} with sample 30 discarded.
        summaryMask = new WindowSampleMask[60];
        obsMasks.setSummaryMask(summaryMask);
        Arrays.fill(summaryMask, WindowSampleMask.DISCARD);
        subWinInfo = IpdUtils.applyDynamicSMSubWindow(obsMasks, (byte) 1, smUnmaskedTargetNumWc1, minAlSize);
        Assert.assertArrayEquals(new int[]{20, 0}, subWinInfo);

        Arrays.fill(summaryMask, WindowSampleMask.VALID);
        subWinInfo = IpdUtils.applyDynamicSMSubWindow(obsMasks, (byte) 1, smUnmaskedTargetNumWc1, minAlSize);
        Assert.assertArrayEquals(new int[]{minAlSize, minAlSize * 2}, subWinInfo);

        Arrays.fill(summaryMask, WindowSampleMask.VALID);
        summaryMask[30] = WindowSampleMask.DISCARD;
        subWinInfo = IpdUtils.applyDynamicSMSubWindow(obsMasks, (byte) 1, smUnmaskedTargetNumWc1, minAlSize);
        Assert.assertArrayEquals(new int[]{minAlSize + 1, minAlSize * 2}, subWinInfo);

    }

}
