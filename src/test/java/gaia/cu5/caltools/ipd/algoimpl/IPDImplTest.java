package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Maximum-likelihood image parameters of a window (IPDImpl with WindowModellerIPDSingle and MLFitterImpl).
 */
public class IPDImplTest extends CalibrationToolsTestCase {

    private static IPDImpl ipd(SwsInfo sws, double[] data, boolean[] mask, double bkg, double[] init,
        boolean fitLocalBackground) {
        IPDImpl ipd = new IPDImpl();
        // Starts from a reset state before the inputs are set.
        ipd.reset();
        ipd.setDataValues(data);
        ipd.setIpdMask(mask);
        // The known background is the same for every sample.
        ipd.setBackground(ArrayUtil.fillArray(data.length, bkg));
        ipd.setSwsInfo(sws);
        ipd.setReadOutNoise(SyntheticWindow.RON);
        ipd.setInitialParamEstimates(init);
        ipd.setFitLocalBackground(fitLocalBackground);
        // The tolerances depend on the strip, on whether the window is 2D and on whether a local
        // background is fitted.
        ipd.setAbsoluteTolerances(IpdUtils.getAbsoluteTolerances(CCD_STRIP.AF4, sws.is2D(), fitLocalBackground));
        ipd.setFracError(IpdUtils.getFracError());
        ipd.setMaxIter(IpdUtils.getMaxIter());
        ipd.setWinModeller(SyntheticWindow.modeller(sws, fitLocalBackground));
        return ipd;
    }

    private static void assertWithin(double truth, double value, double err, double nSigma) {
        // err > 0 is required, so a zero error fails instead of making the check empty.
        Assert.assertTrue(value + " +- " + err + " vs " + truth, err > 0 && Math.abs(value - truth) < nSigma * err);
    }

    @Test
    public void fitsLocationAndFluxIn1DAndLocationsFluxAndLocalBackgroundIn2D() throws GaiaException {
        // 1D: AL location 0.7 pix, 20000 e-, on 10 e- per sample
        SwsInfo sws1 = SyntheticWindow.sws((byte) 1);
        double[] data1 = SyntheticWindow.observed(sws1, 0.7, 0, 20000, 10, 1);
        // An all-false mask uses all 18 samples; the start at -0.5 pix and 12000 e- is far from
        // the truth.
        IPDImpl ipd1 = ipd(sws1, data1, new boolean[18], 10, new double[] { -0.5, 12000 }, false);
        // Needed for the per-iteration parameters and errors checked below.
        ipd1.setRecordIpdInfo(true);
        ipd1.invoke();
        Assert.assertEquals(IpdStatus.SUCCESS, ipd1.getIpdStatus());
        double[] p = ipd1.getNewParamEstimates();
        double[] e = ipd1.getNewParamErrors();
        assertWithin(0.7, p[0], e[0], 4);
        assertWithin(20000, p[1], e[1], 4);
        // 18 samples, 2 parameters; the chi2 of a right model is about its degrees of freedom
        Assert.assertEquals(16, ipd1.getIpdDoF());
        // The variance of chi2 is 2 dof = 32, so the bound is about 16 + 33.9 = 49.9.
        Assert.assertTrue(ipd1.getIpdChi2Proxy() < 16 + 6 * Math.sqrt(32));
        // the Poisson deviance of a right model agrees with its chi2 to second order in the residuals
        Assert.assertEquals(ipd1.getIpdChi2Proxy(), ipd1.getIpdDeviance(), 0.1 * ipd1.getIpdChi2Proxy());
        // every iteration keeps its own errors: the first ones (at the poor start) differ from the final ones
        List<double[]> errsByIter = ipd1.getIpdInfo().getParamErrsByIter();
        Assert.assertEquals(ipd1.getIpdInfo().getParamsByIter().size(), errsByIter.size());
        Assert.assertArrayEquals(e, errsByIter.get(errsByIter.size() - 1), 0);
        // The first and final flux errors have to differ by more than 0.1% of the final one.
        Assert.assertNotEquals(e[1], errsByIter.get(0)[1], 1e-3 * e[1]);

        // 2D: AL -1.2 pix, AC 0.8 pix, 50000 e-, and 3 e- of local background above the 10 e- known
        SwsInfo sws0 = SyntheticWindow.sws((byte) 0);
        // The data use a background of 13 e-, while the fit is told 10 e-, so the local background
        // to find is 3 e-.
        double[] data0 = SyntheticWindow.observed(sws0, -1.2, 0.8, 50000, 13, 2);
        // 216 samples in the 2D window; the parameters are AL, AC, flux and local background.
        IPDImpl ipd0 = ipd(sws0, data0, new boolean[216], 10, new double[] { 0, 0, 40000, 0 }, true);
        ipd0.invoke();
        Assert.assertEquals(IpdStatus.SUCCESS, ipd0.getIpdStatus());
        p = ipd0.getNewParamEstimates();
        e = ipd0.getNewParamErrors();
        assertWithin(-1.2, p[0], e[0], 4);
        assertWithin(0.8, p[1], e[1], 4);
        assertWithin(50000, p[2], e[2], 4);
        assertWithin(3, p[3], e[3], 4);
        // 216 samples minus 4 parameters.
        Assert.assertEquals(212, ipd0.getIpdDoF());
        Assert.assertEquals(4, ipd0.getIpdCovariance().getRowDimension());
    }

    @Test
    public void rejectsUnusableWindowsAndStopsAtTheIterationLimit() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 1);
        double[] data = SyntheticWindow.observed(sws, 0.7, 0, 20000, 10, 1);
        double[] init = { 0, 15000 };

        // All-zero data.
        IPDImpl empty = ipd(sws, new double[18], new boolean[18], 10, init, false);
        empty.invoke();
        Assert.assertEquals(IpdStatus.EMPTY_WINDOW, empty.getIpdStatus());

        IPDImpl negativeBkg = ipd(sws, data, new boolean[18], -1, init, false);
        negativeBkg.invoke();
        Assert.assertEquals(IpdStatus.INVALID_BKG, negativeBkg.getIpdStatus());

        // two unmasked samples leave no degree of freedom for two parameters
        boolean[] mask = new boolean[18];
        // true masks a sample: samples 2 to 17 are masked, which leaves only 0 and 1.
        Arrays.fill(mask, 2, 18, true);
        IPDImpl tooFew = ipd(sws, data, mask, 10, init, false);
        tooFew.invoke();
        Assert.assertEquals(IpdStatus.INSUFFICIENT_DATA, tooFew.getIpdStatus());

        // a start beyond the half-width (9 pix) of the window
        IPDImpl outside = ipd(sws, data, new boolean[18], 10, new double[] { 9.5, 15000 }, false);
        outside.invoke();
        Assert.assertEquals(IpdStatus.INVALID_AL_POS, outside.getIpdStatus());

        IPDImpl oneStep = ipd(sws, data, new boolean[18], 10, init, false);
        // Even with a limit of 0, one iteration is done before the status is set.
        oneStep.setMaxIter(0);
        oneStep.invoke();
        Assert.assertEquals(IpdStatus.MAX_ITER_REACHED, oneStep.getIpdStatus());
        Assert.assertEquals(1, oneStep.getIterationCount());
    }
}
