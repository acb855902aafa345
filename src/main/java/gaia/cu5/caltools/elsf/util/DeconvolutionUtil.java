package gaia.cu5.caltools.elsf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to remove smearing effects of a moving charge distribution in elementary LSF modelling problems.
 * 
 */
public final class DeconvolutionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeconvolutionUtil.class.getName());

    // converge if rms change is less than 1%
    private static final double RELATIVE_RMS_CONVERGENCE = 0.01;
    /**
     * Each input sample is split into this many sub-samples, so kernel widths resolve to 1/50 of a
     * sample.
     */
    private static final int SUB_SAMPLE_FACTOR = 50;
    private static final int MAX_ITERATIONS = 50;
    
    private DeconvolutionUtil() {
        // private constructor to prevent instantiation
    }

    /**
     * Zeroth order, Richardson-Lucy deconvolution using a top hat operator.
     * 
     * @param input
     *            The input signal to be deconvolved (double[]).
     * @param convWidth
     *            the full width of the top hat convolution operator.
     * @return The deconvolved signal (double[]).
     */
    public static double[] richardsonLucyDeconvTopHat(double[] input, double convWidth) {
        double[] subSampledInput = subSample(input, SUB_SAMPLE_FACTOR);
        
        // width of one sub-sample in samples
        double subSampleWidth = 1.0 / (double) SUB_SAMPLE_FACTOR;

        // compute rounded full width of convolution kernel (forced to be odd) in sub-samples
        double width = convWidth / subSampleWidth;

        // round down, then force to be odd
        int N_CONV = (int) Math.floor(width);
        // An odd kernel length keeps the centre on a sub-sample, so smearing is symmetric and does
        // not shift the profile.
        if (N_CONV % 2 == 0) {
            N_CONV += 1;
        }

        // Only a width below two sub-samples makes this true, which after the odd rounding means a
        // single-tap kernel; the input array is returned as is, not a copy.
        if (N_CONV < 2) {
            LOGGER.debug("Smoothing kernel too small (" + N_CONV + " sub-samples); no deconvolution necessary for chosen subsample level.");
            return input;
        }

        double[] kernel = new double[N_CONV];
        // top hat smoothing
        for (int i = 0; i < N_CONV; i++) {
            kernel[i] = 1. / (double) N_CONV;
        }

        // The sub-sampled data itself is the starting estimate for the iterations.
        double[] guess0 = new double[subSampledInput.length];
        for (int i = 0; i < subSampledInput.length; i++) {
            guess0[i] = subSampledInput[i];
        }

        // guess1 is the output of the first iteration
        double[] guess1 = rlDeconv(subSampledInput, guess0, kernel);

        double rmsDiffN = getRmsDiff(guess0, guess1);
        double rmsDiffN1;

        // number of iterations
        int iter = 0;
        boolean converged = false;
        boolean exceededMaxIter = false;

        // loop until converged or maximum number of iterations exceeded
        do {
            rmsDiffN1 = rmsDiffN;

            // set the new guess to the output of the previous iteration
            System.arraycopy(guess1, 0, guess0, 0, subSampledInput.length);

            // guess1 is the output of the current iteration
            guess1 = rlDeconv(subSampledInput, guess0, kernel);

            // rms difference between the previous and current iterations
            rmsDiffN = getRmsDiff(guess0, guess1);

            // detect convergence. Convergence is declared if the relative change of the RMS difference between
            // current and previous iteration falls below 1 per cent.
            converged = ((rmsDiffN1 - rmsDiffN) / rmsDiffN1 < RELATIVE_RMS_CONVERGENCE);

            iter++;
            // Caps the work at MAX_ITERATIONS passes of the loop whether or not the RMS test is
            // met.
            if (iter >= MAX_ITERATIONS) {
                exceededMaxIter = true;
            }
        } while (!converged && !exceededMaxIter);

        if (!exceededMaxIter && !converged) {
            return superSample(guess1, SUB_SAMPLE_FACTOR);
        }
        
        // Both exits return the same super-sampled estimate, so a run that hits the cap is not
        // reported differently.
        return superSample(guess1, SUB_SAMPLE_FACTOR);
    }

    /**
     * Sigle iteration of Richardson Lucy deconvolution.
     */
    private static double[] rlDeconv(double[] input, double[] guess, double[] kernel) {
        if (input.length != guess.length) {
            throw new IllegalArgumentException("Input and initial guess not the same length!");
        }

        int n = input.length;
        int m = kernel.length;

        int kernelCentroid = m / 2;

        // compute the current convolution of guess with the kernel
        double[] c = convolve(guess, kernel);

        // store the corrected (deconvolved) output of the present iteration
        double[] updated = new double[n];

        int k;

        for (int j = 0; j < n; j++) {

            for (int i = 0; i < m; i++) {
                // implement zero derivative at end points
                k = j - kernelCentroid + i;
                // Indices outside the array are clamped to the end sample, matching the edge
                // handling in convolve.
                if (k < 0) {
                    k = 0;
                } else if (k >= n) {
                    k = n - 1;
                }
                // Multiplicative update: each estimate is scaled by the kernel-weighted ratio of
                // data to current model; a zero model value c[k] gives infinity or NaN.
                updated[j] += guess[j] * (input[k] * kernel[i] / c[k]);
            }
        }

        return updated;
    }

    /**
     * Convolve input with a top hat of width convWidth. To be used to visualize the deconvolution results.
     * 
     * @param input
     *            The input signal of double type that should be smeared.
     * @param convWidth
     *            Width of the top hat convolution kernel.
     * @return A double[] array.
     */
    public static double[] convTopHat(double[] input, double convWidth) {
        // sub-sample by a factor of 50
        double[] subSampledInput = subSample(input, 50);

        double subSampleWidth = 1.0 / (double) SUB_SAMPLE_FACTOR;
        
        // compute rounded full width of convolution kernel (forced to be odd) in sub-samples
        double width = convWidth / subSampleWidth;
        
        int N_CONV = (int) Math.floor(width);
        
        // add 1 to ensure that the length is odd
        if (N_CONV % 2 == 0) {
            N_CONV += 1;
        }

        if (N_CONV < 2) {
            LOGGER.debug("Smoothing kernel too small (" + N_CONV + " sub-samples); no convolution necessary for chosen subsample level.");
            return input;
        }
        double[] kernel = new double[N_CONV];
        // top hat convolution
        for (int i = 0; i < N_CONV; i++) {
            kernel[i] = 1. / (double) N_CONV;
        }

        double[] subSampledOutput = convolve(subSampledInput, kernel);

        return superSample(subSampledOutput, SUB_SAMPLE_FACTOR);
    }

    /**
     * Convolution of the input signal with the kernel.
     * 
     * @param in
     *            Input.
     * @param kernel
     *            The convolution kernel.
     * @return A convolved double[] array.
     */
    public static double[] convolve(double[] in, double[] kernel) {
        int n = in.length;
        int m = kernel.length;

        int kernelCentroid = m / 2;

        double[] c = new double[n];

        int k;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                // enforce zero derivative at boundaries
                k = i - j + kernelCentroid;
                if (k < 0) {
                    k = 0;
                } else if (k >= n) {
                    k = n - 1;
                }

                c[i] += in[k] * kernel[j];
            }
        }

        return c;
    }

    /**
     * Sub sample each sample of input.
     * 
     * @param input
     *            The signal to be sub-sampled (double[]).
     * @param subSampleFactor
     *            Denotes the number of sub-samples per sample in 'input' (int).
     * @return Sub-sampled output in a double[] (the sum of pixels in 'input' before and after SubSample() are identical).
     */
    private static double[] subSample(double[] input, int subSampleFactor) {
        if (subSampleFactor < 1) {
            throw new IllegalArgumentException("Sub-sample factor must be equal to or greater than one!");
        }

        int nSubSamples = input.length * subSampleFactor;

        double[] subSamples = new double[nSubSamples];

        for (int i = 0; i < nSubSamples; i++) {
            // Dividing by the factor spreads each sample's value evenly, so the total sum is
            // unchanged.
            subSamples[i] = input[i / subSampleFactor] / subSampleFactor;
        }

        return subSamples;
    }

    /**
     * Super sample the input.
     * 
     * @param input
     *            The input to be super sampled (double[]).
     * @param superSampleFactor
     *            An integer super sampling ratio (int). 1 is allowed.
     * @return Returns the double[] super sampled version of input.
     */
    private static double[] superSample(double[] input, int superSampleFactor) {
        if (superSampleFactor < 1) {
            throw new IllegalArgumentException("Super-sample factor must be equal to or greater than one!");
        }

        // Integer division drops any trailing partial group; inputs from subSample always divide
        // exactly.
        int nSuperSamples = input.length / superSampleFactor;
        double[] superSamples = new double[nSuperSamples];

        for (int i = 0; i < input.length; i++) {
            // Summing each group restores the original sample scale and undoes subSample's
            // division.
            superSamples[i / superSampleFactor] += input[i];
        }

        return superSamples;
    }

    /**
     * Compute the rms difference between arrays a and b.
     * 
     * @param a
     *            The first array.
     * @param b
     *            The second array.
     * @return the rms difference
     */
    private static double getRmsDiff(double[] a, double[] b) {

        if (a.length != b.length) {
            throw new IllegalArgumentException("Arrays must have the same length!");
        }

        double rms = 0;
        for (int i = 0; i < a.length; i++) {
            rms += (a[i] - b[i]) * (a[i] - b[i]);
        }

        rms = Math.sqrt(rms / a.length);
        return rms;
    }
}
