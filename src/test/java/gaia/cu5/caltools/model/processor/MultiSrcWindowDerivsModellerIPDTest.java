/*
 * Checks window models built from Gaussian PSFs: the two-source modeller against summed
 * SyntheticWindow samples, its variance and its derivatives against central differences, and a
 * single source's variance and covariance with a calibration term. CalibratedGaussian adds a
 * rank-one covariance so the expected calibration terms can be written by hand. twoSources builds
 * the modeller from parameters, so a derivative is checked by rebuilding it with one parameter
 * moved. A last test checks that samples outside a sub-window are NaN.
 */
package gaia.cu5.caltools.model.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGaussianSampler;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.ipd.algoimpl.SyntheticWindow;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Window models of one or two sources: samples, derivatives, variance and covariance.
 */
public class MultiSrcWindowDerivsModellerIPDTest extends CalibrationToolsTestCase {

    /**
     * Each row is {AL pix, AC pix, electrons}.
     */
    private static final double[][] SRC = { { -1.2, 0.8, 30000 }, { 3.0, -2.0, 8000 } };

    /** A Gaussian PSF whose calibration covariance per unit flux is 1e-4 p_i p_j (p the unit-flux samples). */
    private static final class CalibratedGaussian extends EPSFGaussianSampler {
        CalibratedGaussian() {
            super(new ElsfObservationKeyImpl(), SyntheticWindow.solKey((byte) 0));
        }

        @Override
        public double[][] getModelCovariance(SwsInfo sws, int alOffset, int numAlSamples) {
            // Outer product of the unit-flux samples, so the covariance has rank one; samples of
            // 0.1 and 0.2 give a term of 1e-4 * 0.02 = 2e-6.
            double[] p = getModelSamples(sws, alOffset, numAlSamples);
            double[][] cov = new double[p.length][p.length];
            for (int i = 0; i < p.length; i++) {
                for (int j = 0; j < p.length; j++) {
                    cov[i][j] = 1e-4 * p[i] * p[j];
                }
            }
            return cov;
        }

        @Override
        public double[] getModelVariance(SwsInfo sws, int alOffset, int numAlSamples) {
            // Taking the diagonal keeps variance and covariance consistent.
            double[][] cov = getModelCovariance(sws, alOffset, numAlSamples);
            double[] var = new double[cov.length];
            for (int i = 0; i < var.length; i++) {
                var[i] = cov[i][i];
            }
            return var;
        }
    }

    private static MultiSrcWindowDerivsModellerIPD twoSources(SwsInfo sws, double[] params, double bkg)
        throws GaiaException {
        WindowModellerIPDSingle[] singles = { new WindowModellerIPDSingle(new CalibratedGaussian(), sws, true),
            new WindowModellerIPDSingle(new CalibratedGaussian(), sws, true) };
        for (WindowModellerIPDSingle single : singles) {
            // Each source gets zero background so that the 10 e- given to the sum below is counted
            // once, not three times.
            single.setBackground(new double[sws.getTotalSamples()], new boolean[sws.getTotalSamples()]);
        }
        MultiSrcWindowDerivsModellerIPD multi = new MultiSrcWindowDerivsModellerIPD(singles, sws, true);
        multi.setBackground(ArrayUtil.fillArray(sws.getTotalSamples(), bkg), new boolean[sws.getTotalSamples()]);
        for (int s = 0; s < 2; s++) {
            // Parameters run three per source: AL at 3s, AC at 3s + 1, flux at 3s + 2.
            multi.setALLocation(s, params[3 * s]);
            multi.setACLocation(s, params[3 * s + 1]);
            multi.setSrcElectrons(s, params[3 * s + 2]);
        }
        // With the second flag false, the variance is expected to hold no calibration term; the
        // single-source case below passes true and expects it.
        multi.update(true, false);
        return multi;
    }

    @Test
    public void twoSourceModelDerivativesVarianceAndCalibrationCovariance() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        double[] params = { SRC[0][0], SRC[0][1], SRC[0][2], SRC[1][0], SRC[1][1], SRC[1][2] };
        MultiSrcWindowDerivsModellerIPD multi = twoSources(sws, params, 10);
        double[] model = multi.getSampleModel().clone();
        double[][] derivs = multi.getSampleModelDerivatives();

        double[] a = SyntheticWindow.expected(sws, SRC[0][0], SRC[0][1], SRC[0][2], 10);
        double[] b = SyntheticWindow.expected(sws, SRC[1][0], SRC[1][1], SRC[1][2], 0);
        for (int i = 0; i < model.length; i++) {
            Assert.assertEquals(a[i] + b[i], model[i], 1e-9 * model[i]);
            // Poisson variance of the sources (the background is given to the sum, not to the sources), no
            // calibration term asked for
            Assert.assertEquals(model[i] - 10, multi.getSampleModelVariance()[i], 1e-9 * model[i]);
            // Row 6 follows the six source parameters and is the local-background derivative, 1
            // for every sample.
            Assert.assertEquals(1.0, derivs[6][i], 0);
        }
        // each source parameter's row against central differences of the model
        for (int k = 0; k < 6; k++) {
            // The model is linear in flux, so a 1 e- step is exact there; location steps are 1e-5
            // pix.
            double h = k % 3 == 2 ? 1.0 : 1e-5;
            double[] up = params.clone();
            double[] down = params.clone();
            up[k] += h;
            down[k] -= h;
            double[] mUp = twoSources(sws, up, 10).getSampleModel();
            double[] mDown = twoSources(sws, down, 10).getSampleModel();
            for (int i = 0; i < model.length; i++) {
                double numeric = (mUp[i] - mDown[i]) / (2 * h);
                // The tolerance is relative for large derivatives and absolute near zero.
                Assert.assertEquals("param " + k + " sample " + i, numeric, derivs[k][i], 1e-5 * (1 + Math.abs(numeric)));
            }
        }

        // one source with a calibrated PSF: variance and covariance gain flux^2 times the calibration terms
        WindowModellerIPDSingle single = new WindowModellerIPDSingle(new CalibratedGaussian(), sws, false);
        // fitLocalBackground is false here and the 10 e- background is set directly on the single
        // source.
        single.setBackground(ArrayUtil.fillArray(sws.getTotalSamples(), 10), new boolean[sws.getTotalSamples()]);
        single.setALLocation(SRC[0][0]);
        single.setACLocation(SRC[0][1]);
        single.setSrcElectrons(SRC[0][2]);
        single.update(true, true);
        double[][] cov = single.getModelCovariance(sws, 0, sws.getAlSamples());
        for (int i = 0; i < a.length; i++) {
            double si = a[i] - 10;
            // Variance is the Poisson term a[i] plus 1e-4 * (flux * p_i)^2, where flux * p_i =
            // a[i] - 10; a source part of 1000 e- adds 100.
            Assert.assertEquals(a[i] + 1e-4 * si * si, single.getSampleModelVariance()[i], 1e-9 * a[i]);
            // Only one partner j = 7i mod 216 per row is checked rather than every pair.
            int j = (i * 7) % a.length;
            Assert.assertEquals(1e-4 * si * (a[j] - 10), cov[i][j], 1e-9 * (1 + Math.abs(cov[i][j])));
        }
    }

    @Test
    public void samplesOutsideTheSubWindowAreNotModelled() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        WindowModellerIPDSingle single = SyntheticWindow.modeller(sws, false);
        // AL samples 4 to 13 are modelled; outside them model and derivatives must be NaN.
        single.setSubWindow(4, 10);
        single.setBackground(ArrayUtil.fillArray(sws.getTotalSamples(), 10), new boolean[sws.getTotalSamples()]);
        single.setALLocation(0.3);
        single.setACLocation(0.0);
        single.setSrcElectrons(20000);
        single.update(false, false);
        double[] model = single.getSampleModel();
        double[][] derivs = single.getSampleModelDerivatives();
        double[] expected = SyntheticWindow.expected(sws, 0.3, 0.0, 20000, 10);
        for (int i = 0; i < model.length; i++) {
            int al = i / sws.getAcSamples();
            if (al < 4 || al >= 14) {
                Assert.assertTrue(Double.isNaN(model[i]) && Double.isNaN(derivs[0][i]));
            } else {
                Assert.assertEquals(expected[i], model[i], 1e-9 * model[i]);
            }
        }
    }
}
