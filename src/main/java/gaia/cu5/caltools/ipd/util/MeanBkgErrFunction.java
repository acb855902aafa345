package gaia.cu5.caltools.ipd.util;

import org.apache.commons.math4.legacy.analysis.UnivariateFunction;

/**
 * Function to get the local sky background measurement error. This is the background offset uncertainty that would result in the sum
 * squared of background residuals.
 */
@SuppressWarnings("javadoc")
public class MeanBkgErrFunction implements UnivariateFunction {
    private final double[] crErrors;
    private final double   constant;


    /**
     * The root is where the summed combined errors equal meanError * numSamples. The value rises
     * with |x|, so the root at x >= 0 is unique. The array is kept by reference.
     */
    public MeanBkgErrFunction(double[] crErrors, double meanError, int numSamples) {
        this.crErrors = crErrors;
        this.constant = meanError * numSamples;
    }


    @Override
    public double value(double x) {
        double sum = 0.0D;
        for (double crError : crErrors) {
            // For very large x, x * x overflows to Infinity and the sum becomes Infinity, which
            // keeps the sign positive.
            sum += Math.sqrt(x * x + crError * crError);
        }
        return sum - constant;
    }

}
