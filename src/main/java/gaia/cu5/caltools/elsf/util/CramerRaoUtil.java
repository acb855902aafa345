package gaia.cu5.caltools.elsf.util;

import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.util.ArrayUtil;

/**
 * Convenience methods related to the Cramer-Rao analysis.
 * 
 */
public class CramerRaoUtil {

    /**
     * Selects which finite difference estimates the profile slope: backward (LEFT), forward
     * (RIGHT) or central (CENTER).
     */
    public enum TYPE {
        LEFT, CENTER, RIGHT;
    }
    private static final String ERR_SAMPLES = "Expected %d %s samples but found %s";

    /**
     * Computes the sigmaEta and sigmaEta_obs/Cramer-Rao.
     * 
     * @param ccdStrip
     *            The CCD strip of the measurement.
     * @param swsInfo
     *            The {@link SwsInfo} from which one can retrieve dimension information.
     * @param type
     *            Aims to mimic what the CU5 Star Image Processing module does for LEFT, CENTER, and RIGHT windows.
     * @param samples
     *            Array of samples.
     * @param bkg
     *            Array of background values corresponding to the data pixels.
     * @param ron
     *            The Read out noise.
     * @return An array of length 2 of [ sigmaEta, sigmaEta_obs / Cramer-Rao ].
     */
    public static double[] computeSigmaEtaObsAndRelativeCramerRao(CCD_STRIP ccdStrip, SwsInfo swsInfo, TYPE type, double[] samples, double[] bkg, double ron) {
        if (!ccdStrip.isAf()) {
            throw new GaiaFailure("Only AF strips are supported! Requested strip: " + ccdStrip.toString());
        }

        // Both arrays must hold exactly one value per window sample; in 2D they are read AL-major,
        // index alIdx * acSamples + acIdx.
        if (swsInfo.getTotalSamples() != samples.length) {
            throw new GaiaFailure(String.format(ERR_SAMPLES, swsInfo.getTotalSamples(), "window", samples.length));
        }

        if (swsInfo.getTotalSamples() != bkg.length) {
            throw new GaiaFailure(String.format(ERR_SAMPLES, swsInfo.getTotalSamples(), "background", bkg.length));
        }

        // store the AL function samples into an array
        double[] alLsf = new double[swsInfo.getAlSamples()];
        // similar for the background samples
        double[] alBkg = new double[swsInfo.getAlSamples()];

        double r;

        if (swsInfo.is2D()) {
            // recompute ronn due to 2D measurements!
            r = ron * Math.sqrt(swsInfo.getAcSamples());

            // sum the samples over AC to obtain the AL profiles
            for (int alIdx = 0; alIdx < swsInfo.getAlSamples(); alIdx++) {
                for (int acIdx = 0; acIdx < swsInfo.getAcSamples(); acIdx++) {
                    alLsf[alIdx] += samples[(alIdx * swsInfo.getAcSamples()) + acIdx];
                    alBkg[alIdx] += bkg[(alIdx * swsInfo.getAcSamples()) + acIdx];

                }

            }

        } else {
            r = ron;

            // In 1D total and AL sample counts are equal, so one copy fills the profiles;
            // repeating it inside the loop gives the same result.
            for (int i = 0; i < swsInfo.getTotalSamples(); i++) {
                System.arraycopy(samples, 0, alLsf, 0, swsInfo.getTotalSamples());
                System.arraycopy(bkg, 0, alBkg, 0, swsInfo.getTotalSamples());
            }
        }

        double sigmaEta = 0;
        double sum = ArrayUtil.sum(alLsf);
        double tmp;

        // mimic the way the CU5 Star Image Processing module computes the sigmaEta-s
        switch (type) {
        case LEFT:
            for (int i = 1; i < alLsf.length; i++) {
                tmp = alLsf[i] - alLsf[i - 1];
                // Squared slope over the per-sample variance (read noise squared plus background
                // plus signal) is the Fisher information term for location.
                sigmaEta += (tmp * tmp) / (r * r + alBkg[i] + alLsf[i]);
            }
            break;
        case RIGHT:
            for (int i = 0; i < alLsf.length - 1; i++) {
                tmp = alLsf[i + 1] - alLsf[i];
                sigmaEta += (tmp * tmp) / (r * r + alBkg[i] + alLsf[i]);
            }

            break;
        case CENTER:
            // The central difference needs both neighbours, so the first and last samples are
            // skipped; fewer than three AL samples gives no terms.
            for (int i = 1; i < alLsf.length - 1; i++) {
                tmp = 0.5 * (alLsf[i + 1] - alLsf[i - 1]);
                sigmaEta += (tmp * tmp) / (r * r + alBkg[i] + alLsf[i]);
            }
            break;
        default:
            throw new GaiaFailure("Unsupported " + TYPE.class.getCanonicalName() + ": " + type.toString());
        }

        // With no accumulated information the sum is zero and sigmaEta becomes infinity.
        sigmaEta = 1. / Math.sqrt(sigmaEta);
        // sqrt(sum) is the noise-free scale for total flux, so this ratio compares sigmaEta with
        // that limit; e.g. sigmaEta 0.02 with flux 10000 gives 2.
        double relativeCramerRaoPerObs = sigmaEta * Math.sqrt(sum);

        return new double[] { sigmaEta, relativeCramerRaoPerObs };
    }

}
