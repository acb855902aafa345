package gaia.cu5.caltools.elsf.manager;

import static gaia.cu5.caltools.elsf.ElsfTestLibraries.H;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.amplitude;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.amplitudes;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.component;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.component2d;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.gaussianWeights;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.library;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.obsKey;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.shiftDifference;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.solution;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerExcTdiLineDependence;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerIncTdiLineDependence;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.NativeAcRateUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * The PSF of a 2D window (AF4 window class 0, 18 x 12 samples of one pixel). The mean PSF is f0(al) g0(ac)
 * (splines of Gaussians of sigma 0.8 and 1.0 pixel); basis component 1 is (f0 moved by H - f0) g0, the AL
 * derivative, and component 2 is f0 (g0 moved by H - g0), the AC derivative. Library 1 has no optical corrections;
 * library 2 gives component 1 an amplitude linear in TDI line (A0 on the first line to A1 on the last) and
 * component 2 the constant B.
 */
public class ElsfManagerPsfTest extends CalibrationToolsTestCase {

    /**
     * Window class 0 makes this the 2D unit; the same unit with window class 1 has no PSF, as the
     * last test asserts.
     */
    private static final CalibrationUnit CU =
        new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 0);
    private static final ElsfSolutionKey KEY = CalibrationUnitUtil.getElsfSolutionKey(CU);
    /**
     * Library 1 spans REV1000 to REV2000 and library 2 spans REV2000 to REV3000, so REV1500 picks
     * library 1 and REV2500 picks library 2.
     */
    private static final long REV1000 = TimeUtil.getApproxObmtNsFromRev(1000);
    private static final long REV1500 = TimeUtil.getApproxObmtNsFromRev(1500);
    private static final long REV2000 = TimeUtil.getApproxObmtNsFromRev(2000);
    private static final long REV2500 = TimeUtil.getApproxObmtNsFromRev(2500);
    private static final long REV3000 = TimeUtil.getApproxObmtNsFromRev(3000);
    private static final double A0 = 0.1;
    private static final double A1 = 0.3;
    private static final double B = -0.2;
    private static final double[] TDI_LINES = { 1, 4500 };

    /** The 2D solution; the amplitude of component 1 is linear in TDI line when tdiDependent, else the constant A0. */
    private static EmpiricalLsfSolution solution2d(boolean withOptCor, boolean tdiDependent) {
        double[] f0 = amplitudes(gaussianWeights(0.8));
        double[] g0 = amplitudes(gaussianWeights(1.0));
        BasisComponent1D[] al = { component(0, f0), component(1, shiftDifference(f0)) };
        BasisComponent1D[] ac = { component(0, g0), component(1, shiftDifference(g0)) };
        BasisComponent mean = component2d(al, ac, 1, 0, 0, 0);
        BasisComponent[] comps = { component2d(al, ac, 0, 1, 0, 0), component2d(al, ac, 0, 0, 1, 0) };
        ComponentAmplitudeSolution[] cas = null;
        if (withOptCor) {
            cas = new ComponentAmplitudeSolution[] { amplitude(1, "tdiLine", TDI_LINES, tdiDependent ? 2 : -1, A0, A1),
                amplitude(2, "tdiLine", TDI_LINES, -1, B, B) };
        }
        return solution(CU, mean, comps, cas, REV2000, null);
    }

    private static ElsfManager manager(boolean tdiDependent) throws GaiaException {
        return ElsfFactory.getNewElsfManager(Arrays.asList(library(1, REV1000, REV2000, solution2d(false, false)),
            library(2, REV2000, REV3000, solution2d(true, tdiDependent))));
    }

    private static SwsInfo sws() throws GaiaException {
        return SwsUtil.getSwsInfoWithWinClass(REV2000, CU.getSelCcdRow(), CU.getSelCcdStrip(), CU.getSelWinClass(),
            true, CU.getSelFov());
    }

    /** A source moving AC at the rate the PSFs were calibrated for: no AC smear. */
    private static ElsfObservationKey key() throws GaiaException {
        return obsKey(0.0016, NativeAcRateUtil.getNativeAcRate(CU.getSelFov(), CU.getSelCcdRow(), CU.getSelCcdStrip()));
    }

    private static double[] samples(EPSFSampler sampler, double al, double ac) throws GaiaException {
        sampler.setALLocation(al);
        sampler.setACLocation(ac);
        return sampler.getModelSamples(sws());
    }

    /** Samples of the mean PSF (library 1) at a location. */
    private static double[] mean(ElsfManager manager, double al, double ac) throws GaiaException {
        // Library 1 has no optical corrections, so these are samples of the mean PSF alone.
        return samples(manager.getPSF(KEY, key(), REV1500), al, ac);
    }

    @Test
    public void samplesThePsfWithItsTdiLineDependentCorrections() throws GaiaException {
        ElsfManager manager = manager(true);
        double al = 0.3;
        double ac = -0.7;
        // Even though the manager was built TDI-dependent, REV1500 falls in library 1, which has
        // no corrections, so the sampler without TDI line dependence is expected.
        EPSFSampler plain = manager.getPSF(KEY, key(), REV1500);
        Assert.assertTrue(plain instanceof EPSFGeneralisedShapeletsSamplerExcTdiLineDependence);
        double[] s = samples(plain, al, ac);
        SwsInfo sws = sws();
        Assert.assertEquals(18 * 12, s.length);

        // the mean PSF: unit flux, centred on the location, and separable (every 2x2 minor vanishes)
        double sum = 0;
        double alCentroid = 0;
        double acCentroid = 0;
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 12; j++) {
                // Samples are row-major: i is the AL sample, j the AC sample, and there are 12 AC
                // samples per AL row.
                double v = s[i * 12 + j];
                sum += v;
                // Offset of the pixel centre from the window centre, in pixels: i = 0 gives 0.5 -
                // 9 = -8.5 and i = 17 gives 8.5.
                alCentroid += (i + 0.5 - 9) * v;
                acCentroid += (j + 0.5 - 6) * v;
                // Separability means v(i,0) v(0,j) = v(0,0) v(i,j) for every i and j.
                Assert.assertEquals(s[i * 12] * s[j], s[0] * v, 1e-15);
            }
        }
        Assert.assertEquals(1, sum, 1e-4);
        Assert.assertEquals(al, alCentroid, 1e-4);
        Assert.assertEquals(ac, acCentroid, 1e-4);

        // library 2: the AL derivative weighted by its amplitude averaged over the exposure's TDI lines, i.e.
        // at mid-range, and the AC derivative by B
        EPSFSampler corrected = manager.getCachedPSF(KEY, key(), REV2500);
        Assert.assertTrue(corrected instanceof EPSFGeneralisedShapeletsSamplerIncTdiLineDependence);
        double[] c = samples(corrected, al, ac);
        double[] alMoved = mean(manager, al + H, ac);
        double[] acMoved = mean(manager, al, ac + H);
        // The amplitude is linear in TDI line, so its exposure average equals its value at
        // mid-range: 0.2.
        double w1 = (A0 + A1) / 2;
        for (int k = 0; k < c.length; k++) {
            Assert.assertEquals(s[k] + w1 * (alMoved[k] - s[k]) + B * (acMoved[k] - s[k]), c[k], 1e-5);
        }

        // the mask (with optical corrections) drops AL samples beyond (18 + 1) / 2 and AC samples beyond
        // (12 + 1) / 2 pixels from the PSF centre
        corrected.setALLocation(2);
        corrected.setACLocation(-1.5);
        boolean[] mask = corrected.getModelMask(sws);
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 12; j++) {
                Assert.assertEquals(i == 0 || j == 11, mask[i * 12 + j]);
            }
        }
    }

    @Test
    public void moreQuadraturePointsAverageTheTdiLineDependentCorrectionsAlike() throws GaiaException {
        // the amplitudes are linear in TDI line, so twelve Gauss points average them as exactly as nine
        EPSFGeneralisedShapeletsSamplerIncTdiLineDependence sampler =
            (EPSFGeneralisedShapeletsSamplerIncTdiLineDependence) manager(true).getPSF(KEY, key(), REV2500);
        double[] nine = samples(sampler, 0.3, -0.7);
        // Gauss quadrature integrates a linear integrand exactly with any number of points, so the
        // samples must agree to 1e-12.
        sampler.setNumberOfGaussQuadraturePoints(12);
        sampler.setObsKey(key());
        Assert.assertArrayEquals(nine, samples(sampler, 0.3, -0.7), 1e-12);
    }

    @Test
    public void samplerFollowsTheFittedDimensions() throws GaiaException {
        // corrections constant in TDI line: the sampler without TDI line dependence, same PSF with amplitude A0
        ElsfManager manager = manager(false);
        EPSFSampler sampler = manager.getPSF(KEY, key(), REV2500);
        Assert.assertTrue(sampler instanceof EPSFGeneralisedShapeletsSamplerExcTdiLineDependence);
        double al = -1.1;
        double ac = 0.4;
        double[] s = mean(manager, al, ac);
        double[] alMoved = mean(manager, al + H, ac);
        double[] acMoved = mean(manager, al, ac + H);
        double[] c = samples(sampler, al, ac);
        for (int k = 0; k < c.length; k++) {
            // Without TDI line dependence, component 1 has the constant amplitude A0 on every
            // line.
            Assert.assertEquals(s[k] + A0 * (alMoved[k] - s[k]) + B * (acMoved[k] - s[k]), c[k], 1e-12);
        }
        // a 1D unit has no PSF
        ElsfSolutionKey key1d = CalibrationUnitUtil.getElsfSolutionKey(
            new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 1));
        Assert.assertThrows(GaiaException.class, () -> manager.getPSF(key1d, key(), REV2500));
    }
}
