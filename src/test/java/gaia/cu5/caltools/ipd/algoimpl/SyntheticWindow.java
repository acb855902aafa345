package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.EmpiricalLsfLibraryImpl;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFGaussianSampler;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGaussianSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.ipd.dm.ElsfInfo;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Collections;
import java.util.Random;

/**
 * Test input: an AF4 window of a point source whose LSF/PSF is the Gaussian of the analytic samplers (AL variance
 * 0.935 pix^2, AC 1.129 pix^2, density at pixel centres), with background and Gaussian noise of its Poisson and
 * read-out variance.
 */
public final class SyntheticWindow {

    /**
     * Approximate OBMT (ns) of revolution 1000, a fixed time, so every test gets the same window
     * strategy.
     */
    public static final long AF1_OBMT = TimeUtil.getApproxObmtNsFromRev(1000);
    /**
     * Read-out noise in e-; the noise variance of a sample gets its square, 20.25 e-^2.
     */
    public static final double RON = 4.5;

    private SyntheticWindow() {
    }

    /** AF4 window strategy of a window class: 0 is 18x12 samples (2D), 1 is 18 samples (1D). */
    public static SwsInfo sws(byte winClass) throws GaiaException {
        return SwsUtil.getSwsInfoWithWinClass(AF1_OBMT, CCD_ROW.ROW3, CCD_STRIP.AF4, winClass, true, FOV.FOV1);
    }

    public static ElsfSolutionKey solKey(byte winClass) {
        return solKey(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, winClass);
    }

    /** The solution key of ungated windows of a class on a device seen through a FOV. */
    public static ElsfSolutionKey solKey(FOV fov, CCD_ROW row, CCD_STRIP strip, byte winClass) {
        ElsfSolutionKey key = new ElsfSolutionKeyImpl();
        key.setSolutionKeyFoV(fov);
        key.setCcdRow(row);
        key.setCcdStrip(strip);
        key.setCcdGate(CCD_GATE.NOGATE);
        key.setWinClass(winClass);
        return key;
    }

    /** A modeller of the Gaussian LSF (1D windows) or PSF (2D windows). */
    public static WindowModellerIPDSingle modeller(SwsInfo sws, boolean fitLocalBackground) {
        ElsfObservationKeyImpl obsKey = new ElsfObservationKeyImpl();
        // A 1D window has no AC profile and is modelled with the LSF; a 2D window is modelled with
        // the PSF.
        if (sws.is1D()) {
            return new WindowModellerIPDSingle(new ELSFGaussianSampler(obsKey, solKey(sws.getWindowClass())), sws,
                fitLocalBackground);
        }
        return new WindowModellerIPDSingle(new EPSFGaussianSampler(obsKey, solKey(sws.getWindowClass())), sws,
            fitLocalBackground);
    }

    /** LSF/PSF served as the analytic Gaussians, whatever the device (the library holds no solution). */
    public static ElsfInfo gaussianElsfInfo(byte winClass) throws GaiaException {
        // The library holds no solution. The two overridden getters return the analytic Gaussians
        // for any key and time.
        EmpiricalLsfLibraryImpl lib = new EmpiricalLsfLibraryImpl();
        lib.setStartTime(0);
        lib.setLsfSolutions(new EmpiricalLsfSolution[0]);
        ElsfManager manager = new ElsfManager(Collections.singletonList(lib)) {
            @Override
            public ELSFSampler getAlongScanLSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, long obmt) {
                return new ELSFGaussianSampler(obsKey, solKey);
            }

            @Override
            public EPSFSampler getPSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, long obmt) {
                return new EPSFGaussianSampler(obsKey, solKey);
            }
        };
        ElsfInfo info = new ElsfInfo();
        info.setElsfManager(manager);
        info.setElsfSolutionKey(solKey(winClass));
        ElsfObservationKeyImpl obsKey = new ElsfObservationKeyImpl();
        obsKey.setWaveNumber(1.6);
        info.setObsKey(obsKey);
        info.setAf1ObmtNs(AF1_OBMT);
        return info;
    }

    private static double gauss(double x, double var) {
        // Normalised Gaussian density of variance var at offset x, taken at the pixel centre
        // rather than integrated over the pixel.
        return Math.exp(-x * x / (2 * var)) / Math.sqrt(2 * Math.PI * var);
    }

    /** Expected samples (1-pixel samples, AL major); ac is ignored for a 1D window. */
    public static double[] expected(SwsInfo sws, double al, double ac, double flux, double bkg) {
        int alSamples = sws.getAlSamples();
        int acSamples = sws.getAcSamples();
        double[] model = new double[sws.getTotalSamples()];
        for (int i = 0; i < alSamples; i++) {
            // Location 0 is the window centre. With 18 AL samples the sample centres run from -8.5
            // to 8.5, and 0 lies between samples 8 and 9.
            double alProfile = gauss(i + 0.5 - alSamples / 2.0 - al, 0.935);
            for (int j = 0; j < acSamples; j++) {
                // A 1D sample spans the whole AC extent, so it carries the full AL-marginal flux.
                double acProfile = sws.is1D() ? 1 : gauss(j + 0.5 - acSamples / 2.0 - ac, 1.129);
                // AL-major layout: sample (i, j) is at i * acSamples + j.
                model[i * acSamples + j] = flux * alProfile * acProfile + bkg;
            }
        }
        return model;
    }

    /** The expected samples with noise drawn from a seeded generator. */
    public static double[] observed(SwsInfo sws, double al, double ac, double flux, double bkg, long seed) {
        // Seeded, so each test sees the same noise on every run.
        Random random = new Random(seed);
        double[] data = expected(sws, al, ac, flux, bkg);
        for (int i = 0; i < data.length; i++) {
            // Sigma comes from the noiseless value before it is changed: the Poisson variance of
            // all expected electrons plus RON^2. For example, 100 e- gives sqrt(120.25), about 11
            // e-.
            data[i] += random.nextGaussian() * Math.sqrt(data[i] + RON * RON);
        }
        return data;
    }
}
