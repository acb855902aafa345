package gaia.cu5.caltools.ccd.algo;

import gaia.cu1.tools.exception.GaiaException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Source masking: samples above the bias by more than kSigma read noises are flagged.
 */
public class SourceMaskerAlgoTest {

    @Test
    public void testSamplesAboveBiasFlagged() throws GaiaException {
        SourceMaskerAlgo algo = new SourceMaskerAlgo(6, 2.0);
        algo.setInputSamples(new int[] { 101, 106, 107, 130, 99, 104 });
        // The mask is strict: 106 equals bias + 6 and stays unflagged.
        algo.setBias(100);
        algo.invoke();
        // 3 sigma of 2 ADU: 106 is not above bias + 6, 107 is.
        Assert.assertArrayEquals(new boolean[] { false, false, true, true, false, false }, algo.getSrcMask());

        // Without a bias the faintest sample (99) stands for it; kSigma 2 makes the threshold 103.
        algo.reset();
        // Only kSigma is set again, so the noise of 2 ADU survives reset: 99 + 2 * 2 = 103, which
        // flags 104 but not 101.
        algo.setKSigma(2.0);
        algo.setInputSamples(new int[] { 101, 106, 107, 130, 99, 104 });
        algo.invoke();
        Assert.assertArrayEquals(new boolean[] { false, true, true, true, false, true }, algo.getSrcMask());
    }
}
