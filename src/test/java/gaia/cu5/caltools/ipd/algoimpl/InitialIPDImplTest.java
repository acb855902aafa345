package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * First-guess location and flux of a 2D window: centre of flux, brightest sample, Tukey biweight, and the
 * cross-correlation with the PSF that InitialIPDImpl uses when samples are masked.
 */
public class InitialIPDImplTest extends CalibrationToolsTestCase {

    private static final double AL = -1.2;
    private static final double AC = 0.8;
    private static final double FLUX = 50000;

    /**
     * Reused by every estimator in a test. The background of 10 e- per sample is the one the
     * synthetic windows are built on, so only the source is left to locate.
     */
    private static double[] guess(IPD ipd, SwsInfo sws, double[] data, boolean[] mask) throws GaiaException {
        ipd.reset();
        ipd.setDataValues(data);
        ipd.setIpdMask(mask);
        ipd.setBackground(ArrayUtil.fillArray(data.length, 10));
        ipd.setSwsInfo(sws);
        ipd.setReadOutNoise(SyntheticWindow.RON);
        ipd.setFitLocalBackground(false);
        ipd.setWinModeller(SyntheticWindow.modeller(sws, false));
        ipd.invoke();
        return ipd.getNewParamEstimates();
    }

    @Test
    public void firstGuessesLieNearTheSource() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        double[] data = SyntheticWindow.observed(sws, AL, AC, FLUX, 10, 3);
        boolean[] noMask = new boolean[data.length];

        double[] cof = guess(new CentreOfFluxIPDImpl(), sws, data, noMask);
        Assert.assertEquals(AL, cof[0], 0.15);
        Assert.assertEquals(AC, cof[1], 0.15);
        Assert.assertEquals(FLUX, cof[2], 0.03 * FLUX);

        // the brightest sample: within a sample (1 pix) of the source
        double[] max = guess(new MaxSampleIPDImpl(), sws, data, noMask);
        Assert.assertEquals(AL, max[0], 1.0);
        Assert.assertEquals(AC, max[1], 1.0);

        TukeyBiweightIPDImpl tukey = new TukeyBiweightIPDImpl();
        double[] tuk = guess(tukey, sws, data, noMask);
        Assert.assertEquals(IpdStatus.SUCCESS, tukey.getIpdStatus());
        Assert.assertEquals(AL, tuk[0], 0.15);
        Assert.assertEquals(AC, tuk[1], 0.15);

        // the peak sample masked: the grid cross-correlation (AL steps 0.1, AC steps 0.2 pix) finds the source, and
        // the flux is corrected for the PSF fraction under the mask
        boolean[] mask = new boolean[data.length];
        // AL sample 7 and AC sample 6 of the 12-wide window (90). The centre of AL sample i is i +
        // 0.5 - 9, so -1.2 falls in sample 7 (centre -1.5). The centre of AC sample j is j + 0.5 -
        // 6, so 0.8 falls in sample 6 (centre 0.5).
        int peak = 7 * 12 + 6;
        mask[peak] = true;
        double[] init = guess(new InitialIPDImpl(), sws, data, mask);
        // The tolerances are just over one grid step in each direction.
        Assert.assertEquals(AL, init[0], 0.11);
        Assert.assertEquals(AC, init[1], 0.21);
        Assert.assertEquals(FLUX, init[2], 0.03 * FLUX);
        // without the correction the masked sample's share would be missing
        double share = (SyntheticWindow.expected(sws, AL, AC, FLUX, 10)[peak] - 10) / FLUX;
        // The peak holds more than 5 % of the flux, so an estimate missing that share would fail
        // the 3 % tolerance above.
        Assert.assertTrue(share > 0.05);
    }

    @Test
    public void brightestSampleGivesTheCentreOfThatSample() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        // a noiseless source on the centre of a sample
        double[] data = SyntheticWindow.expected(sws, -1.5, 0.5, FLUX, 10);
        double[] max = guess(new MaxSampleIPDImpl(), sws, data, new boolean[data.length]);
        Assert.assertEquals(-1.5, max[0], 1e-9);
        Assert.assertEquals(0.5, max[1], 1e-9);
    }
}
