package gaia.cu5.caltools.elsf.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.util.SwsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for LSF centroiding
 * 
 * It calculates the centre-of-flux and the Tukey biweight location. 
 * 
 * <p>
 * The code has been implemented so that it can be called in several ways: with
 * {@link SwsInfo}, or with explicit SWS information.
 */
public class CentroidUtil {

    /** Logger */
    protected static Logger logger = LoggerFactory.getLogger(CentroidUtil.class.getCanonicalName());

    /** LOCAL ITERATION VARIABLES */
    private static final int    TUKEY_MAX_ITER   = 100;               // Maximum number of iterations
    /**
     * Convergence is measured on the step between successive locations, in pixels.
     */
    private static final double TUKEY_AL_CONV    = 1.0e-5;            // Convergence criterion for AL
    private static final double TUKEY_AC_CONV    = 1.0e-5;            // Convergence criterion for AC

    /** DATA VARIABLES */
    private static final double TUKEY_S_AL_1PIXPERSAMPLE = 3.2;       // Tukey scale factor values [pix] along AL for 1, 2, and 4 pixel samples...
    private static final double TUKEY_S_AL_2PIXPERSAMPLE = 7.0;
    private static final double TUKEY_S_AL_4PIXPERSAMPLE = 15.0;

    private static final double TUKEY_S_AC_1PIXPERSAMPLE = 5.0;       // [pix], along AC, for 1, 2, and 4 pixel samples...
    private static final double TUKEY_S_AC_2PIXPERSAMPLE = 7.0;
    private static final double TUKEY_S_AC_4PIXPERSAMPLE = 15.0;


    /**
     * Analysis method for 2D LSFs to compute the centre-of-flux location
     * 
     * Units : [pix]
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param swsInfo the window sampling scheme
     * @return the centroid location in units of pixels in the AL and AC directions
     * @see #getCentreOfFlux(double[], boolean[], int, int, int, int)
     */
    public static double[] getCentreOfFlux(double[] samples, boolean[] mask, SwsInfo swsInfo) {
        // The AC size comes from SwsUtil rather than directly from swsInfo. This keeps the actual
        // AC sample size consistent with the explicit-size overloads.
        int alSampleSize = swsInfo.getAlSampleSize();
        int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);
        int numAlSamples = swsInfo.getAlSamples();
        int numAcSamples = swsInfo.getAcSamples();
        return getCentreOfFlux(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples);
    }


    /**
     * Analysis method for 2D LSFs to compute the centre-of-flux location
     * 
     * <p>
     * Units : [pix]
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param alSampleSize the AL sample size
     * @param acSampleSize the AC sample size
     * @param numAlSamples the number of AL samples
     * @param numAcSamples the number of AC samples
     * @return the centroid location in units of pixels in the AL and AC directions
     */
    public static double[] getCentreOfFlux(double[] samples,
                                           boolean[] mask,
                                           int alSampleSize,
                                           int acSampleSize,
                                           int numAlSamples,
                                           int numAcSamples) {
        // The window is measured in pixels, and coordinates are taken relative to its centre, so 0
        // is the window middle.
        int winSizePixAl = numAlSamples * alSampleSize;
        int winSizePixAc = numAcSamples * acSampleSize;
        double winAlCentre = winSizePixAl / 2.0;
        double winAcCentre = winSizePixAc / 2.0;
        double alCentroid = 0.0;
        double acCentroid = 0.0;
        double sum = 0.0;
        for (int alIdx = 0; alIdx < numAlSamples; alIdx++) {
            for (int acIdx = 0; acIdx < numAcSamples; acIdx++) {
                // The samples are stored AL-major: each AL row holds numAcSamples consecutive AC
                // entries.
                int sIdx = alIdx * numAcSamples + acIdx;
                // This is the sample-centre position. For example, with 12 AL samples of 1 pix the
                // centre is 6, so sample 0 sits at -5.5 and sample 11 at +5.5.
                double al = (alIdx + 0.5) * alSampleSize - winAlCentre;
                double ac = (acIdx + 0.5) * acSampleSize - winAcCentre;
                if (mask[sIdx]) {
                    double sample = samples[sIdx];
                    alCentroid += sample * al;
                    acCentroid += sample * ac;
                    sum += sample;
                }
            }
        }
        // If every sample is masked, or the unmasked flux sums to 0, the result is NaN.
        // tukeyBiweight then rejects that NaN as a non-finite start.
        alCentroid /= sum;
        acCentroid /= sum;

        return new double[] {alCentroid,
                             acCentroid};
    }


    /**
     * Analysis method for 2D LSFs to compute the Tukey biweight location
     * 
     * <p>
     * Units : [pix]
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param swsInfo the window sampling scheme
     * @return the Tukey-weighted location in units of pixels in the AL and AC directions
     * @throws GaiaException
     * @see #getTukeyBiweight(double[], boolean[], int, int, int, int)
     */
    public static double[] getTukeyBiweight(double[] samples, boolean[] mask, SwsInfo swsInfo) throws GaiaException {
        int alSampleSize = swsInfo.getAlSampleSize();
        int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);
        int numAlSamples = swsInfo.getAlSamples();
        int numAcSamples = swsInfo.getAcSamples();
        return getTukeyBiweight(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples);
    }


    /**
     * Analysis method for 2D LSFs to compute the Tukey-weighted location as well as its error
     * 
     * <p>
     * Units : [pix]
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param swsInfo the window sampling scheme
     * @param rn Readout noise in e-
     * @return the Tukey-weighted AL and AC locations followed by their AL and AC errors, in units of pixels
     * @throws GaiaException
     * @see #getTukeyBiweightWithError(double[], boolean[], int, int, int, int, double)
     */
    public static double[] getTukeyBiweightWithError(double[] samples,
                                                     boolean[] mask,
                                                     SwsInfo swsInfo,
                                                     double rn) throws GaiaException {
        int alSampleSize = swsInfo.getAlSampleSize();
        int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);
        int numAlSamples = swsInfo.getAlSamples();
        int numAcSamples = swsInfo.getAcSamples();
        return getTukeyBiweightWithError(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples, rn);
    }


    /**
     * Analysis method for 2D LSFs to compute the Tukey-weighted location
     * 
     * <p>
     * The Tukey scale parameter is selected automatically depending on the AL sampling; the values used are:
     * <ul>
     * <li> AL sampling = 1 pix: tukeyAlSf = 3.2  (nominal)
     * <li> AL sampling = 2 pix: tukeyAlSf = 7.0
     * <li> AL sampling = 4 pix: tukeyAlSf = 15.0
     * </ul>
     * and the AC sample size
     * <ul>
     * <li> AC sampling = 1 pix: tukeyAcSf = 5.0  (nominal)
     * <li> AC sampling = 2 pix: tukeyAcSf = 7.0
     * <li> AC sampling = 4 pix: tukeyAcSf = 15.0
     * </ul>
     * 
     * <p>
     * The algorithm used is "iteratively reweighted least squares".
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param alSampleSize the AL sample size
     * @param acSampleSize the AC sample size
     * @param numAlSamples the number of AL samples
     * @param numAcSamples the number of AC samples
     * @return the Tukey-weighted location in units of pixels in the AL and AC directions
     * @throws GaiaException if inputs are not finite, values don't converge, or the maximum number of iterations
     * reached
     * @see #getTukeyBiweight(double[], boolean[], int, int, int, int, double, double)
     */
    public static double[] getTukeyBiweight(double[] samples,
                                            boolean[] mask,
                                            int alSampleSize,
                                            int acSampleSize,
                                            int numAlSamples,
                                            int numAcSamples) throws GaiaException {
        // With a single sample along a dimension, no location is fitted there and the result stays
        // 0, which is the window centre. The scale factor is then irrelevant.
        double tukeyAlSf = TUKEY_S_AL_1PIXPERSAMPLE;
        if (numAlSamples > 1) {
            tukeyAlSf = getTukeyAlScaleFactor(alSampleSize);
        }
        double tukeyAcSf = TUKEY_S_AC_1PIXPERSAMPLE;
        if (numAcSamples > 1) {
            tukeyAcSf = getTukeyAcScaleFactor(acSampleSize);
        }
        return getTukeyBiweight(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples, tukeyAlSf,
        tukeyAcSf);
    }


    /**
     * Analysis method for 2D LSFs to compute the Tukey-weighted location as well as its error
     * 
     * <p>
     * The Tukey scale parameter is selected automatically depending on the sampling
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param alSampleSize the AL sample size
     * @param acSampleSize the AC sample size
     * @param numAlSamples the number of AL samples
     * @param numAcSamples the number of AC samples
     * @param rn Readout Noise in e-
     * @return the Tukey-weighted AL and AC locations followed by their AL and AC errors
     * @throws GaiaException if inputs are not finite, or the maximum number of iterations reached
     * @see #getTukeyBiweightWithError(double[], boolean[], int, int, int, int, double, double, double)
     */
    public static double[] getTukeyBiweightWithError(double[] samples,
                                                     boolean[] mask,
                                                     int alSampleSize,
                                                     int acSampleSize,
                                                     int numAlSamples,
                                                     int numAcSamples,
                                                     double rn) throws GaiaException {
        double tukeyAlSf = TUKEY_S_AL_1PIXPERSAMPLE;
        if (numAlSamples > 1) {
            tukeyAlSf = getTukeyAlScaleFactor(alSampleSize);
        }
        double tukeyAcSf = TUKEY_S_AC_1PIXPERSAMPLE;
        if (numAcSamples > 1) {
            tukeyAcSf = getTukeyAcScaleFactor(acSampleSize);
        }

        return getTukeyBiweightWithError(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples,
        tukeyAlSf, tukeyAcSf, rn);
    }


    /**
     * Analysis method for 2D LSFs to compute the Tukey-weighted location
     * 
     * <p>
     * The algorithm used is "iteratively reweighted least squares".
     * 
     * <p>
     * Units : [pix]
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param alSampleSize the AL sample size
     * @param acSampleSize the AC sample size
     * @param numAlSamples the number of AL samples
     * @param numAcSamples the number of AC samples
     * @param tukeyAlSf Tukey scale parameter along AL
     * @param tukeyAcSf Tukey scale parameter along AC
     * @return the Tukey-weighted location in units of pixels in the AL and AC directions
     * @throws GaiaException
     * @see #tukeyBiweight(double[], int, double, double, double, double)
     */
    public static double[] getTukeyBiweight(double[] samples,
                                            boolean[] mask,
                                            int alSampleSize,
                                            int acSampleSize,
                                            int numAlSamples,
                                            int numAcSamples,
                                            double tukeyAlSf,
                                            double tukeyAcSf) throws GaiaException {
        // Window size for reference (nominal, full-well) sampling [# AL/AC samples and pixels AL/AC]
        int winSizePixAl = numAlSamples * alSampleSize; // width [pix]
        int winSizePixAc = numAcSamples * acSampleSize; // height [pix]

        double winAlCentre = winSizePixAl / 2.0;
        double winAcCentre = winSizePixAc / 2.0;

        // Get the marginal LSFs, i.e. collapsed along the other dimension
        double[] alMarginal = new double[numAlSamples];
        double[] acMarginal = new double[numAcSamples];

        for (int alIdx = 0; alIdx < numAlSamples; alIdx++) {
            for (int acIdx = 0; acIdx < numAcSamples; acIdx++) {
                int sIdx = alIdx * numAcSamples + acIdx;
                if (mask[sIdx]) {
                    double sample = samples[sIdx];
                    alMarginal[alIdx] += sample;
                    acMarginal[acIdx] += sample;
                }
            }
        }

        // Initialize the iteration at the centre-of-flux (CoF)
        double[] alAc0 = getCentreOfFlux(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples);
        double alTuk = 0.0;
        double acTuk = 0.0;
        // Calculate
        if (numAlSamples > 1) {
            // AL and AC are solved independently on the marginal LSFs. Each starts from the
            // matching component of the centre of flux.
            alTuk = tukeyBiweight(alMarginal, alSampleSize, winAlCentre, alAc0[0], tukeyAlSf, TUKEY_AL_CONV);
        }
        if (numAcSamples > 1) {
            acTuk = tukeyBiweight(acMarginal, acSampleSize, winAcCentre, alAc0[1], tukeyAcSf, TUKEY_AC_CONV);
        }

        return new double[] {alTuk,
                             acTuk};
    }


    /**
     * Analysis method for 2D LSFs to compute the Tukey-weighted location and its error
     * 
     * <p>
     * The algorithm used is "iteratively reweighted least squares".
     * 
     * @param samples  the samples (normalised reference)
     * @param mask the sample masks
     * @param alSampleSize the AL sample size
     * @param acSampleSize the AC sample size
     * @param numAlSamples the number of AL samples
     * @param numAcSamples the number of AC samples
     * @param tukeyAlSf Tukey scale parameter along AL
     * @param tukeyAcSf Tukey scale parameter along AC
     * @param rn the readout noise in e-
     * @return the Tukey-weighted AL and AC locations followed by their AL and AC errors
     * @throws GaiaException if inputs are not finite, or the maximum number of iterations reached
     * @see #tukeyBiweight(double[], int, double, double, double, double)
     * @see #tukeyBiweightWithError(double[], int, double, double, double, double, double)
     */
    public static double[] getTukeyBiweightWithError(double[] samples,
                                                     boolean[] mask,
                                                     int alSampleSize,
                                                     int acSampleSize,
                                                     int numAlSamples,
                                                     int numAcSamples,
                                                     double tukeyAlSf,
                                                     double tukeyAcSf,
                                                     double rn) throws GaiaException {
        // Window size for reference (nominal, full-well) sampling [# AL/AC samples and pixels AL/AC]
        int winSizePixAl = numAlSamples * alSampleSize; // width [pix]
        int winSizePixAc = numAcSamples * acSampleSize; // height [pix]

        double winAlCentre = winSizePixAl / 2.0;
        double winAcCentre = winSizePixAc / 2.0;

        double[] alMarginal = new double[numAlSamples];
        double[] acMarginal = new double[numAcSamples];

        for (int alIdx = 0; alIdx < numAlSamples; alIdx++) {
            for (int acIdx = 0; acIdx < numAcSamples; acIdx++) {
                int sIdx = alIdx * numAcSamples + acIdx;
                if (mask[sIdx]) {
                    double sample = samples[sIdx];
                    alMarginal[alIdx] += sample;
                    acMarginal[acIdx] += sample;
                }
            }
        }

        // Initialize the iteration at the centre-of-flux (CoF)
        double[] alAc0 = getCentreOfFlux(samples, mask, alSampleSize, acSampleSize, numAlSamples, numAcSamples);

        // These defaults of {location 0, error 0} are returned for a dimension with only one
        // sample.
        double[] alTukWithErr = {0.0, 0.0};
        double[] acTukWithErr = {0.0, 0.0};

        // Calculate
        if (numAlSamples > 1) {
            alTukWithErr = tukeyBiweightWithError(alMarginal,
                                                  alSampleSize,
                                                  winAlCentre,
                                                  alAc0[0],
                                                  tukeyAlSf,
                                                  TUKEY_AL_CONV,
                                                  rn);
        }
        if (numAcSamples > 1) {
            acTukWithErr = tukeyBiweightWithError(acMarginal,
                                                  acSampleSize,
                                                  winAcCentre,
                                                  alAc0[1],
                                                  tukeyAcSf,
                                                  TUKEY_AC_CONV,
                                                  rn);
        }

        // The output order is {AL loc, AC loc, AL err, AC err}, not grouped per dimension.
        return new double[] {alTukWithErr[0],
                             acTukWithErr[0],
                             alTukWithErr[1],
                             acTukWithErr[1]};
    }


    /**
     * Get the proper Tukey scale factor in the AL direction for the given sample size
     * 
     * @param alSampleSize Window Along-Scan Sample Size [pix]
     * @return The Tukey scale factor [pix]
     */
    private static double getTukeyAlScaleFactor(int alSampleSize) {
        double tukeyAlSf;
        // Only sample sizes of 1, 2 and 4 have tuned factors. Any other size falls back to the
        // 1-pix value with a warning rather than failing.
        if (alSampleSize == 1) {
            tukeyAlSf = TUKEY_S_AL_1PIXPERSAMPLE;
        } else if (alSampleSize == 2) {
            tukeyAlSf = TUKEY_S_AL_2PIXPERSAMPLE;
        } else if (alSampleSize == 4) {
            tukeyAlSf = TUKEY_S_AL_4PIXPERSAMPLE;
        } else {
            logger.warn("AL sample size " + alSampleSize
                    + " not recognized; returning nominal value "
                    + TUKEY_S_AL_1PIXPERSAMPLE + " for the Tukey AL scale factor");
            tukeyAlSf = TUKEY_S_AL_1PIXPERSAMPLE;
        }
        return tukeyAlSf;
    }


    /**
     * Get the proper Tukey scale factor in the AC direction for the given sample size
     * 
     * @param acSampleSize Window Across-Scan Sample Size [pix]
     * @return The Tukey scale factor [pix]
     */
    private static double getTukeyAcScaleFactor(int acSampleSize) {
        double tukeyAcSf;
        if (acSampleSize == 1) {
            tukeyAcSf = TUKEY_S_AC_1PIXPERSAMPLE;
        } else if (acSampleSize == 2) {
            tukeyAcSf = TUKEY_S_AC_2PIXPERSAMPLE;
        } else if (acSampleSize == 4) {
            tukeyAcSf = TUKEY_S_AC_4PIXPERSAMPLE;
        } else {
            logger.warn("AC sample size " + acSampleSize
                    + " not recognized; returning nominal value "
                    + TUKEY_S_AC_1PIXPERSAMPLE + " for the Tukey AC scale factor");
            tukeyAcSf = TUKEY_S_AC_1PIXPERSAMPLE;
        }
        return tukeyAcSf;
    }


    /**
     * Analysis method for 1D LSFs to compute the Tukey-weighted location.
     * 
     * Units of all LSF sampling parameters, and the result, are [pix]
     * 
     * @param lsf the one-dimensional LSF
     * @param sampleSize The sampling size along the given dimension (AL OR AC)
     * @param winCentre "Centre" of the window (x = 0 for this value) [pix]
     * @param loc0 Initial location for Tukey corrections [pix]
     * @param sf Scale factor (a measure of the Gaussian-like spread width) [pix]
     * @param conv Convergence criterion [pix]
     * @return Tukey-weighted location in pixel units
     * @throws GaiaException
     */
    private static double tukeyBiweight(double[] lsf,
                                        int sampleSize,
                                        double winCentre,
                                        double loc0,
                                        double sf,
                                        double conv) throws GaiaException {
        // A NaN start, which arises from zero total unmasked flux, is rejected before iterating.
        if (!Double.isFinite(loc0)) {
            throw new GaiaException("Initial location not finite!");
        }

        double numer, denom; // Numerator & denominator for Tukey correction [-]
        double loc1 = loc0; // Variables used to track the iteration [pix]
        int nIter = 0; // Tracks the number of iterations

        // This is a Newton step on the root of sum(lsf * w((s - loc)/sf)). wp is the derivative of
        // w, so numer/denom is the correction in units of sf.
        do { // Remaining iteration procedure
            loc0 = loc1;
            numer = 0.0;
            denom = 0.0;

            for (int sIdx = 0; sIdx < lsf.length; sIdx++) {
                // Positions use the same centre-relative sample-centre convention as
                // getCentreOfFlux, so loc0 and the result share one origin.
                double s = (sIdx + 0.5) * sampleSize - winCentre;
                numer += lsf[sIdx] * w((s - loc0) / sf);
                denom += lsf[sIdx] * wp((s - loc0) / sf);
            }

            loc1 = loc0 + sf * (numer / denom);
            // A zero denom occurs when no sample lies within sf of loc0, because wp is 0 there.
            // That gives a non-finite step, which is reported as divergence.
            if (!Double.isFinite(loc1)) {
                throw new GaiaException("Iteration diverged!");
            } else if (++nIter > TUKEY_MAX_ITER) {
                throw new GaiaException("Maximum iterations exceeded!");
            }
        } while (Math.abs(loc1 - loc0) > conv);

        return loc1;
    }


    /**
     * Analysis method for 1D LSFs to compute the Tukey-weighted location and its error. The Tukey is
     * computed using an internal procedure, after which the error is evaluated.
     * 
     * Units of all LSF sampling parameters, and the result, are [pix]
     * 
     * @param lsf the one-dimensional LSF
     * @param sampleSize The sampling size along the given dimension (AL OR AC)
     * @param winCentre "Centre" of the window (x = 0 for this value) [pix]
     * @param loc0 Initial location for Tukey corrections [pix]
     * @param sf Scale factor (a measure of the Gaussian-like spread width) [pix]
     * @param conv Convergence criterion [pix]
     * @param r the readout noise in e-
     * @return the Tukey-weighted location and error in pixel units
     * @throws GaiaException
     * @see #w(double)
     * @see #tukeyBiweight(double[], int, double, double, double, double)
     */
    private static double[] tukeyBiweightWithError(double[] lsf,
                                                   int sampleSize,
                                                   double winCentre,
                                                   double loc0,
                                                   double sf,
                                                   double conv,
                                                   double r) throws GaiaException {
        // The error is evaluated at the converged location, not at the start.
        double loc1 = tukeyBiweight(lsf, sampleSize, winCentre, loc0, sf, conv);

        double numer = 0.0;
        double denom = 0.0;

        for (int sIdx = 0; sIdx < lsf.length; sIdx++) {
            double s = (sIdx + 0.5) * sampleSize - winCentre;
            // The per-sample variance is taken as signal plus readout noise squared, with rn in
            // electrons, so the lsf values are treated as electron counts here.
            double vk = lsf[sIdx] + r * r;
            numer += vk * w((s - loc1) / sf) * w((s - loc1) / sf);
            denom += lsf[sIdx] * wp((s - loc1) / sf);
        }

        // With non-negative lsf values numer cannot be negative. A negative numer means negative
        // sample values outweighed the noise term.
        if (numer < 0) {
            throw new GaiaException("Couldn't determine Tukey biweight error!");
        }

        numer = Math.sqrt(numer);
        // The absolute value is used because wp is negative for |z| > 1/sqrt(5), so denom can have
        // either sign.
        denom = Math.abs(denom);

        // A denom of 0 here gives an infinite error; it is not rejected.
        double error = sf * (numer / denom);

        return new double[] {loc1,
                             error};
    }


    /**
     * Method for computing the Tukey-biweight function w(z) for correcting LSFs
     * 
     * <p>
     * Function that multiplies each value of the LSF
     * 
     * <p>
     * Dimensionless
     * 
     * @param z Dimensionless input variable [-]
     * @return Weight for performing Tukey bisquared correction [-]
     */
    private static double w(double z) {
        // The weight is zero for |z| >= 1, so samples farther than sf from the current location
        // have no influence. For example, w(0.5) = 0.5 * 0.75^2 = 0.28125.
        if (Math.abs(z) < 1.0) {
            return z * (1.0 - z * z) * (1.0 - z * z);
        } else {
            return 0.0;
        }
    }


    /**
     * Partial derivative of w(z) with respect to z: w'(z)
     * 
     * <p>
     * Dimensionless
     * 
     * @param z Dimensionless input variable [-]
     * @return Derivative of w(z) with respect to its argument
     * @see #w(double)
     */
    private static double wp(double z) {
        if (Math.abs(z) < 1.0) {
            // This is d/dz of z(1 - z^2)^2. For example, wp(0.5) = (1 - 1.25) * 0.75 = -0.1875,
            // and wp changes sign at |z| = 1/sqrt(5).
            return (1.0 - 5.0 * z * z) * (1.0 - z * z);
        } else {
            return 0.0;
        }
    }
}
