/*
 * Fits the primary of a window that also holds a companion, using the system window modeller that
 * is told the companion's offset and flux ratio. The data are two Gaussians plus a 10 e-
 * background and noise of their Poisson and read-out variance. The primary's AL, AC and flux must
 * come back within four errors, and the chi-square proxy must stay at noise level.
 */
package gaia.cu5.caltools.ipd.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ipd.algoimpl.IPDImpl;
import gaia.cu5.caltools.ipd.algoimpl.SyntheticWindow;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.model.processor.WindowModellerIPD;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * IPD of a window holding a known companion at a fixed offset and flux ratio (the system window modeller).
 */
public class TransitDetectionUtilsTest extends CalibrationToolsTestCase {

    @Test
    public void primaryOfAKnownSystemIsFitted() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        // primary at AL 0.5, AC 0.2 pix with 30000 e-; companion 2.5 pix later AL, 1.5 pix lower AC, 40 % of the flux
        double[] primary = SyntheticWindow.expected(sws, 0.5, 0.2, 30000, 10);
        // Companion: AL 0.5 + 2.5 = 3.0, AC 0.2 - 1.5 = -1.3, flux 0.4 * 30000 = 12000; background
        // 0 because the primary already carries it.
        double[] companion = SyntheticWindow.expected(sws, 3.0, -1.3, 12000, 0);
        double[] data = new double[primary.length];
        Random random = new Random(5);
        for (int i = 0; i < data.length; i++) {
            double m = primary[i] + companion[i];
            data[i] = m + random.nextGaussian() * Math.sqrt(m + SyntheticWindow.RON * SyntheticWindow.RON);
        }

        // One entry per companion in each array: AL offset, AC offset and flux ratio as used for
        // the data above.
        WindowModellerIPD system = TransitDetectionUtils.getSystemWindowModeller(SyntheticWindow.gaussianElsfInfo((byte) 0),
            sws, false, new float[] { 2.5f }, new float[] { -1.5f }, new float[] { 0.4f }, new float[] { 1.6f });

        IPDImpl ipd = new IPDImpl();
        ipd.reset();
        ipd.setDataValues(data);
        ipd.setIpdMask(new boolean[data.length]);
        ipd.setBackground(ArrayUtil.fillArray(data.length, 10));
        ipd.setSwsInfo(sws);
        ipd.setReadOutNoise(SyntheticWindow.RON);
        // Parameters are AL, AC and flux of the primary; the start is away from the truth (0.5,
        // 0.2, 30000).
        ipd.setInitialParamEstimates(new double[] { 0, 0, 40000 });
        ipd.setFitLocalBackground(false);
        ipd.setAbsoluteTolerances(IpdUtils.getAbsoluteTolerances(CCD_STRIP.AF4, true, false));
        ipd.setFracError(IpdUtils.getFracError());
        ipd.setMaxIter(IpdUtils.getMaxIter());
        ipd.setWinModeller(system);
        ipd.invoke();

        Assert.assertEquals(IpdStatus.SUCCESS, ipd.getIpdStatus());
        double[] p = ipd.getNewParamEstimates();
        double[] e = ipd.getNewParamErrors();
        double[] truth = { 0.5, 0.2, 30000 };
        for (int k = 0; k < 3; k++) {
            Assert.assertEquals(truth[k], p[k], 4 * e[k]);
        }
        // the model holds both sources: its residuals are noise
        double chi2 = ipd.getIpdChi2Proxy();
        // 18x12 = 216 samples less 3 fitted parameters gives 213 degrees of freedom; the bound is
        // mean plus six standard deviations, 213 + 6 * sqrt(426), about 336.8.
        Assert.assertTrue(chi2 < 213 + 6 * Math.sqrt(2 * 213));
    }
}
