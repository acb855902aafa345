/*
 * Checks the analytic samplers against closed forms. The 1D sampler gives Gaussian values and
 * slopes at sample centres. The 2D sampler gives that AL profile times an AC Gaussian box-averaged
 * over the smear, computed from normal CDF differences. The signal-level-correction sampler must
 * match the plain one exactly until switched on, then mix in the sample before by the factor k.
 */
package gaia.cu5.caltools.elsf.algoimpl;

import static gaia.cu5.caltools.elsf.ElsfTestLibraries.obsKey;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.slc;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import org.apache.commons.numbers.gamma.Erf;
import org.junit.Assert;
import org.junit.Test;

/**
 * The analytic samplers on AF4 windows of one-pixel samples (window class 1: 18 AL samples; class 0:
 * 18 x 12). The LSF is a Gaussian of variance 0.935 pixel^2 taken at pixel centres; the PSF multiplies it by an AC
 * Gaussian of variance 1.129 pixel^2 averaged over the AC motion during the integration (|AC rate| x 4.42 s).
 */
public class GaussianSamplersTest extends CalibrationToolsTestCase {

    /**
     * Window class 1 gives the 1D window of 18 AL samples that the first test loops over.
     */
    private static final CalibrationUnit CU1D =
        new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 1);
    /**
     * Window class 0 gives the 18 x 12 window, read row-major as p[i * 12 + j].
     */
    private static final CalibrationUnit CU2D =
        new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 0);

    /**
     * Both tests take the window geometry from here, so the loop bounds 18 and 12 depend on it.
     */
    private static SwsInfo sws(CalibrationUnit cu) throws GaiaException {
        return SwsUtil.getSwsInfoWithWinClass(TimeUtil.getApproxObmtNsFromRev(1000), cu.getSelCcdRow(),
            cu.getSelCcdStrip(), cu.getSelWinClass(), true, cu.getSelFov());
    }

    private static double gauss(double x, double var) {
        return Math.exp(-0.5 * x * x / var) / Math.sqrt(2 * Math.PI * var);
    }

    /**
     * Standard normal CDF from erf, used to integrate the AC Gaussian over the smear interval.
     */
    private static double phi(double z) {
        return 0.5 * (1 + Erf.value(z / Math.sqrt(2)));
    }

    @Test
    public void samplesTheGaussianLsfAndTheAcSmearedPsf() throws GaiaException {
        double al = 0.35;
        ELSFGaussianSampler lsf = new ELSFGaussianSampler(obsKey(0.0015, 0), CU1D);
        lsf.setLocation(al);
        double[][] l = lsf.getModelSamplesAndDerivatives(sws(CU1D));
        for (int i = 0; i < 18; i++) {
            // Offset of sample i's centre from the LSF location in a window centred on 9; for
            // example, i = 0 gives 0.5 - 9 - 0.35 = -8.85.
            double x = i + 0.5 - 9 - al;
            Assert.assertEquals(gauss(x, 0.935), l[0][i], 1e-15);
            // The derivative row equals the Gaussian's slope in x, -x/var times its value.
            Assert.assertEquals(-x / 0.935 * gauss(x, 0.935), l[1][i], 1e-15);
        }

        double ac = -0.6;
        double acRate = 0.2;
        // AC smear width in pixels; at 0.2 pixel/s over 4.42 s this is 0.884.
        double smear = acRate * CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        double sigmaAc = Math.sqrt(1.129);
        EPSFGaussianSampler psf = new EPSFGaussianSampler(obsKey(0.0015, -acRate), CU2D);
        psf.setALLocation(al);
        psf.setACLocation(ac);
        double[] p = psf.getModelSamples(sws(CU2D));
        double sum = 0;
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 12; j++) {
                double y = j + 0.5 - 6 - ac;
                // Mean of the AC Gaussian over [y - smear/2, y + smear/2], as a CDF difference
                // over the width.
                double acProfile = (phi((y + smear / 2) / sigmaAc) - phi((y - smear / 2) / sigmaAc)) / smear;
                Assert.assertEquals(l[0][i] * acProfile, p[i * 12 + j], 1e-15);
                sum += p[i * 12 + j];
            }
        }
        // smearing spreads the light but keeps it
        Assert.assertEquals(1, sum, 1e-3);
    }

    @Test
    public void slcSamplerMovesChargeOnlyWhenEnabled() throws GaiaException {
        double k = 0.03;
        double al = -0.8;
        ELSFSampler plain = new ELSFGaussianSampler(obsKey(0.0015, 0), CU1D);
        ELSFSampler withSlc = new ELSFGaussianSlcSampler(slc(CU1D, k), obsKey(0.0015, 0), CU1D);
        Assert.assertTrue(withSlc.hasSlc());
        plain.setLocation(al);
        double[] m = plain.getModelSamples(sws(CU1D));
        // Moving the location one pixel on gives, at each index, the value of the sample before.
        plain.setLocation(al + 1);
        double[] previous = plain.getModelSamples(sws(CU1D));
        withSlc.setLocation(al);
        // Zero tolerance: while disabled, the corrections must leave the samples bit-for-bit
        // unchanged.
        Assert.assertArrayEquals(m, withSlc.getModelSamples(sws(CU1D)), 0);

        withSlc.setSlcEnabled(true);
        double[] corrected = withSlc.getModelSamples(sws(CU1D));
        for (int i = 0; i < m.length; i++) {
            // With k = 0.03, each corrected sample is 0.97 m plus 0.03 times the previous sample.
            Assert.assertEquals(m[i] + k * (previous[i] - m[i]), corrected[i], 1e-12);
        }
        // defined on whole samples only; and the plain sampler has no corrections to switch on
        Assert.assertThrows(UnsupportedOperationException.class, () -> withSlc.computeValue(new double[] { 0 }, 1));
        // Enabling corrections on a sampler that has none throws instead of being ignored.
        Assert.assertThrows(GaiaRuntimeException.class, () -> plain.setSlcEnabled(true));
    }
}
