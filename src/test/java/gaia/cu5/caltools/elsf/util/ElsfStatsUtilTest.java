package gaia.cu5.caltools.elsf.util;

import static gaia.cu5.caltools.elsf.ElsfTestLibraries.H;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.N;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.amplitudes;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.component;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.gaussianWeights;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.library;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.obsKey;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.solution;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.splineCentre;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfProfileStats;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

/**
 * Shape statistics of an AL LSF (AF4, window class 1) made of splines with Gaussian weights (sigma 0.7
 * pixel) about 0. Each spline of weight w at x contributes w to the flux and, being symmetric about x with
 * variance 2H^2/3 and fourth central moment 7H^4/6, w x^2 + w 2H^2/3 to the variance and
 * w (x^4 + 6 x^2 2H^2/3 + 7H^4/6) to the fourth moment.
 */
public class ElsfStatsUtilTest extends CalibrationToolsTestCase {

    private static final CalibrationUnit CU =
        new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 1);
    private static final long START = TimeUtil.getApproxObmtNsFromRev(1000);
    private static final long END = TimeUtil.getApproxObmtNsFromRev(1100);

    @Test
    public void profileStatisticsFollowFromTheSplineWeights() throws GaiaException {
        // The weights sum to 1, so the flux checked below is 1.
        double[] w = gaussianWeights(0.7);
        BasisComponent[] noComponents = {};
        // The mean LSF only, with no basis components.
        EmpiricalLsfLibrary lib = library(1, START, END, solution(CU, component(0, amplitudes(w)), noComponents,
            null, START, null));
        ElsfSolutionKey key = CalibrationUnitUtil.getElsfSolutionKey(CU);
        ElsfObservationKey obsKey = obsKey(0.0015, 0);

        ElsfProfileStats stats = new ElsfStatsUtil(lib).getProfileStatistics(key, obsKey);

        // The variance of a single spline about its own centre.
        double splineVar = 2 * H * H / 3;
        double var = splineVar;
        // The terms of the spline itself enter once, since the weights sum to 1.
        double mu4 = 7 * Math.pow(H, 4) / 6;
        for (int l = 0; l < N; l++) {
            double x = splineCentre(l);
            var += w[l] * x * x;
            // The cross term 6 x^2 splineVar comes from expanding (x + t)^4 about the spline
            // centre.
            mu4 += w[l] * (Math.pow(x, 4) + 6 * x * x * splineVar);
        }
        // (Simpson integration over [-9, 9] to about 1e-9)
        Assert.assertEquals(1, stats.getSum(), 1e-7);
        // The weights are symmetric about 0, so the mean and the odd moments vanish.
        Assert.assertEquals(0, stats.getMean(), 1e-9);
        Assert.assertEquals(0, stats.getCentralMomentOne(), 1e-9);
        Assert.assertEquals(var, stats.getVariance(), 1e-7);
        Assert.assertEquals(0, stats.getSkewness(), 1e-7);
        // The plain kurtosis mu4 / var^2, which is 3 for a Gaussian.
        Assert.assertEquals(mu4 / (var * var), stats.getKurtosis(), 1e-6);

        // the FWHM spans the two points at half the peak (the peak is at 0 by symmetry)
        ElsfManager manager = ElsfFactory.getNewElsfManager(Collections.singletonList(lib));
        ELSFSampler lsf = manager.getAlongScanLSF(key, obsKey, START);
        double peak = lsf.computeValue(new double[] { 0 }, 1)[0];
        double[] halves = lsf.computeValue(new double[] { -stats.getFwhm() / 2, stats.getFwhm() / 2 }, 1);
        Assert.assertEquals(peak / 2, halves[0], 1e-9);
        Assert.assertEquals(peak / 2, halves[1], 1e-9);
        // about 2.35 sigma for a near-Gaussian profile
        Assert.assertEquals(Math.sqrt(8 * Math.log(2) * var), stats.getFwhm(), 0.05);

        // the bound is that of a G = 19 star on 40 e- per sample with the AF read-out noise of
        // data/GainTDN/BMMV-RSE-Dec2016.asc (6.5 e-), over the window of the unit
        SwsInfo sws = SwsUtil.getSwsInfoWithWinClass(START, CU.getSelCcdRow(), CU.getSelCcdStrip(),
            CU.getSelWinClass(), true, CU.getSelFov());
        // The model samples are scaled to the charge of a G = 19 star over one ungated
        // integration.
        double[] signal = ArrayUtil.scale(lsf.getModelSamples(sws),
            GMag.getGFluxWithNominalGpdbZeroPoint(19) * CCD_GATE.NOGATE.getIntegrationTimeAsSecs());
        double[] crlb = CramerRaoUtil.computeSigmaEtaObsAndRelativeCramerRao(CU.getSelCcdStrip(), sws,
            CramerRaoUtil.TYPE.LEFT, signal, ArrayUtil.fillArray(signal.length, 40), 6.5);
        // Element 1 of the result is the relative Cramer-Rao bound compared here.
        Assert.assertEquals(crlb[1], stats.getCrlb(), 1e-12);
    }
}
