package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.tools.exception.GaiaException;

import java.util.Arrays;

import org.apache.commons.math4.legacy.analysis.interpolation.AkimaSplineInterpolator;
import org.apache.commons.math4.legacy.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math4.legacy.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math4.legacy.exception.DimensionMismatchException;

/**
 * One-dimensional Akima spline through the points (x, y) whose x and y are both finite; the
 * other points (e.g. NaN gaps) are left out. The spline is built by commons-math's
 * {@link AkimaSplineInterpolator}, which needs at least 5 points (it throws
 * {@link org.apache.commons.math4.legacy.exception.NumberIsTooSmallException} otherwise) and strictly
 * increasing x.
 * <p>
 * The range of the interpolator is [first finite x, last finite x]. Outside it the value and
 * derivative are either refused with a {@link GaiaException} or, when extrapolation is allowed,
 * taken from the cubic of the nearest end interval.
 */
public class AkimaOneDInterpolator {

    /** Knots of the spline (the finite x). */
    private final double[] knots;

    /** Cubic of each interval, in the offset from the interval's first knot. */
    private final PolynomialFunction[] polynomials;

    /** Derivatives of the cubics. */
    private final PolynomialFunction[] derivatives;

    /** Whether points outside the range are extrapolated. */
    private final boolean extrapolate;

    /**
     * Interpolator that refuses points outside the range.
     *
     * @param x abscissae, strictly increasing over the finite points
     * @param y ordinates
     */
    public AkimaOneDInterpolator(final double[] x, final double[] y) {
        this(x, y, false);
    }

    /**
     * @param x abscissae, strictly increasing over the finite points
     * @param y ordinates
     * @param extrapolate whether points outside the range are extrapolated from the end intervals
     */
    public AkimaOneDInterpolator(final double[] x, final double[] y, final boolean extrapolate) {
        if (x.length != y.length) {
            // Lengths are checked before filtering, because the filter pairs x[i] with y[i].
            throw new DimensionMismatchException(y.length, x.length);
        }
        double[] xs = new double[x.length];
        double[] ys = new double[y.length];
        int n = 0;
        for (int i = 0; i < x.length; i++) {
            // A point is dropped when either coordinate is NaN or infinite, so x and y stay
            // paired. At least 5 points with strictly increasing x must remain, or the spline
            // interpolator throws.
            if (Double.isFinite(x[i]) && Double.isFinite(y[i])) {
                xs[n] = x[i];
                ys[n] = y[i];
                n++;
            }
        }
        // Only the first n slots were filled; copyOf trims the unused tail.
        final PolynomialSplineFunction spline = new AkimaSplineInterpolator()
            .interpolate(Arrays.copyOf(xs, n), Arrays.copyOf(ys, n));
        // There is one more knot than polynomials: interval i runs from knots[i] to knots[i + 1].
        this.knots = spline.getKnots();
        this.polynomials = spline.getPolynomials();
        this.derivatives = new PolynomialFunction[polynomials.length];
        for (int i = 0; i < polynomials.length; i++) {
            // Derivatives are built once here rather than on every lookup.
            derivatives[i] = polynomials[i].polynomialDerivative();
        }
        this.extrapolate = extrapolate;
    }

    /**
     * @return whether x lies within [first knot, last knot]
     */
    public boolean isWithinRange(final double x) {
        // Comparisons with NaN are false, so NaN is never within range.
        return x >= knots[0] && x <= knots[knots.length - 1];
    }

    /**
     * @return the interpolated value at x
     * @throws GaiaException if x is outside the range and extrapolation is not allowed, or is NaN
     */
    public double getValue(final double x) throws GaiaException {
        final int i = interval(x);
        // Each cubic takes the offset from its first knot. When extrapolating below the range,
        // that offset is negative.
        return polynomials[i].value(x - knots[i]);
    }

    /**
     * @return the first derivative at x
     * @throws GaiaException if x is outside the range and extrapolation is not allowed, or is NaN
     */
    public double getDerivative(final double x) throws GaiaException {
        final int i = interval(x);
        return derivatives[i].value(x - knots[i]);
    }

    /**
     * @return {value, first derivative} at x
     * @throws GaiaException if x is outside the range and extrapolation is not allowed, or is NaN
     */
    public double[] getValueAndDeriv(final double x) throws GaiaException {
        final int i = interval(x);
        final double dx = x - knots[i];
        return new double[] { polynomials[i].value(dx), derivatives[i].value(dx) };
    }

    /**
     * Index of the interval holding x (the last one for the last knot; the end ones outside the range
     * when extrapolating).
     */
    private int interval(final double x) throws GaiaException {
        // NaN is refused even when extrapolating, because it belongs to no interval.
        if (Double.isNaN(x) || (!extrapolate && !isWithinRange(x))) {
            throw new GaiaException("Cannot interpolate at " + x + ": range is [" + knots[0] + ", "
                + knots[knots.length - 1] + "]");
        }
        int i = Arrays.binarySearch(knots, x);
        if (i < 0) {
            // On a miss, binarySearch returns -(insertion point) - 1, so -i - 2 is the knot just
            // below x. Example: knots {0, 1, 2} and x = 1.5 give -3, hence interval 1. Below the
            // first knot this gives -1.
            i = -i - 2;
        }
        // The clamp sends x below the first knot to interval 0, and x at or beyond the last knot
        // to the last interval.
        return Math.max(0, Math.min(i, polynomials.length - 1));
    }
}
