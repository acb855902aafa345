/*
 * Evaluates a polynomial with coefficients in ascending powers, together with its derivative and
 * definite integral, each in one pass that keeps a running power of x.
 */
package gaia.cu5.caltools.numeric.interpolation;

public class LightPolynomialFunction {

    private final double[] coeffs;
    private final int nTerms;

    public LightPolynomialFunction( final double[] coeffs ) {
        this.coeffs = coeffs.clone();
        nTerms = coeffs.length;
    }

    public double[] getCoeffs() {
        return coeffs.clone();
    }

    public double getValue( double x ) {
        double value = 0;
        double param = 1;
        for( int i = 0; i < nTerms; i++ ) {
            // For coeffs {1, 2, 3} and x = 2 this sums 1 + 4 + 12 = 17.
            value += coeffs[i] * param;
            param *= x;
        }
        return value;
    }

    public double getDerivative( double x ) {
        double value = 0;
        double param = 1;
        for( int i = 1; i < nTerms; i++ ) {
            value += i * coeffs[i] * param;
            param *= x;
        }
        return value;
    }

    public double getDefiniteIntegral( final double a, final double b ) {
        double integral = 0;
        double bb = b;
        double aa = a;
        for( int i = 0; i < nTerms; i++ ) {
            // Term i contributes c_i (b^(i+1) - a^(i+1)) / (i + 1), with bb and aa holding the
            // next powers.
            integral += coeffs[i] * (bb - aa) / (i + 1);
            bb *= b;
            aa *= a;
        }
        return integral;
    }
}
