package gaia.cu5.caltools.numeric.robustls.util;

import gaia.cu1.tools.numeric.interpolation.SplineGenerator;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu5.caltools.util.Accumulator;

import java.util.List;

/**
 * Utilities that take a set of RobustFit model parameters and estimate the model
 * at a required x.
 */
public class RobustFitUtilities {
    
    /**
     * Calculate the value of the model at position x using the supplied RobustFit parameters.
     * @param x the position.
     * @param coeffs the model coefficients.
     * @param knots the x-values of the knots or null if not applicable.
     * @return the estimate of the model at position x.
     */
    public static double getModelValue(double x, double[] coeffs, double[] knots) {
        // Passing a null covariance skips all error algebra, so only the value slot of the result
        // is meaningful here.
        return getModelValueAndError(x, coeffs, knots, null, 0.0)[0];
    }

    
    /**
     * Calculate the value of the model and its error using the supplied RobustFit parameters.
     * 
     * @param x the position.
     * @param coeffs the model coefficients.
     * @param knots the x-values of the knots or null if not applicable.
     * @param covar the covariance matrix or null if the errors are not available.
     * @return the measurement of the model (at position=0) and the error (at position 1).
     */
    public static double[] getModelValueAndError(double x, double[] coeffs, double[] knots, double[][] covar, double std) {
        double[] result = new double[2];
        
        // The error stays NaN whenever no covariance is supplied, letting callers tell "no error
        // available" from a zero error.
        result[1] = Double.NaN;
        if (knots == null) {
            if (coeffs == null) {
                result[0] = Double.NaN;
            }
            else if (coeffs.length == 1) {
                result[0] = coeffs[0];
            }
            else {
                // Simple polynomial model.
                result[0] = coeffs[coeffs.length - 1];
                // Coefficients run from highest power down: for coeffs {a, b, c}, the value is
                // a*x^2 + b*x + c.
                for (int i = 0; i < coeffs.length - 1; ++i) {
                    result[0] += coeffs[i] * Math.pow(x, coeffs.length - i - 1);
                }
            }
            
            // With null coeffs this dereference throws, since only the value branch guards against
            // null.
            if (covar != null) {
                double[] e = new double[coeffs.length];
                for (int i = 0; i < coeffs.length; ++i) {
                    e[i] = 0.0;
                    for (int j = 0; j <= i; ++j) {
                        // Row j of covar is read with column offset i - j, so covar is a packed
                        // triangle and must hold at least coeffs.length - j entries in row j.
                        double paramj = Math.pow(x, coeffs.length  - 1.0 - (double) j);
                        e[i] += covar[j][i - j] * paramj;
                    }
                }
                
                result[1] = calculateError(e, std);
            }
        }
        else {
            // Compute basic spline params.
            int order = coeffs.length - knots.length - 1;  // Order = Degree + 1.
            // The spline order is inferred from the array sizes, e.g. 6 coeffs with 3 knots gives
            // order 2, so coeffs and knots must come from the same fit.
            SplineGenerator s = new SplineGenerator(knots, order);
            double[] params = s.getSplineCoef(x, 0); 
    
            // Compute results.
            result[0] = HouseholderCommonLeastSquares.dotQuick(params, coeffs);
            
            //
            // Error algebra.
            // Based on inverse mapping e -> R^-1 * e, which transforms e into its normalised version.
            // The variance is then divided by norm(e)^2.
            // By only storing the upper triangle of R R^T, we can reduce this to:
            //  covar[i,i] = sum(covar[j,i-j] * e[j], 0, j <= i).
            // Where j fills the low triangle of covar.
            //
            // Then the square of the error is the sum of the products of e * covar' * e.
            // -> err2 = sum(covar[j,i-j] * e[j] * e[i], 0)
            //
            if (covar != null) {
                // Same packed-triangle access as the polynomial branch, but weighted by the spline
                // basis values instead of powers of x.
                double[] e = new double[coeffs.length];
                for (int i = 0; i < coeffs.length; ++i) {
                    e[i] = 0.0;
                    for (int j = 0; j <= i; ++j)
                        e[i] += covar[j][i - j] * params[j];
                }
                
                result[1] = calculateError(e, std);
            }
        }
        
        return result;
    }

    /**
     * Returns the length of e, scaled by std when std is positive; a non-positive std leaves it
     * unscaled.
     */
    private static double calculateError(double[] e, double std) {
        double err2 = HouseholderCommonLeastSquares.dotQuick(e, e);
        double result = 0.0;
        // A squared norm at or below the smallest positive double yields exactly 0.0 rather than a
        // subnormal root.
        if (err2 > Double.MIN_VALUE) {
            if (std > 0.0) {
                result = std * Math.sqrt(err2);
            }
            else {
                result = Math.sqrt(err2);                
            }
        }
        return result;
    }

    /**
     * Transform x into a normalised variable that fits -1 <= result <= 1 given
     * the min/max interval of x.
     * @param x the value.
     * @param start the x value corresponding to result = -1.
     * @param end the x value corresponding to result = 1.
     * @return the normalised x.
     */
    public static double norm(double x, double start, double end) {
        double halfDiff = (end - start) / 2.0;
        double average = (end + start) / 2.0;
        // When start equals end the interval is degenerate, so x is returned unchanged instead of
        // dividing by zero.
        if (halfDiff == 0.0) {
            return x;
        }

        // For start 10 and end 90, x = 50 maps to 0 and x = 90 maps to 1.
        double norm = (x - average) / halfDiff;
        return norm;
    }

    /**
     * Transform list of x into a normalised variable that fits -1 <= result <= 1
     * given the min/max interval of x.
     * @param x the list of x values.
     * @param start the x value corresponding to result = -1.
     * @param end the x value corresponding to result = 1.
     * @return the normalised x.
     */
	public static Accumulator norm(List<Double> x, double start, double end) {
		// Each element is unboxed, so a null entry in the list throws.
		Accumulator norm = new Accumulator(x.size());

		for (Double element : x) {
			norm.add(norm(element, start, end));
		}

		return norm;
	}
}
