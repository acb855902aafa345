/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.interpolation;

import java.util.Arrays;

/**
 * B-spline basis of a given order (polynomial degree) over the given knots, all of which are
 * taken as interior knots: the knot vector is closed one knot spacing beyond the first and the
 * last knot (order + 1 times each), which gives order + 1 + knots.length basis functions. They
 * span the piecewise polynomials of that degree with those knots; outside the closing knots
 * each function continues as the polynomial of its end interval (extrapolation).
 */
public class SplineGenerator implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final double[] xKnots;
    private final int order;
    /** Full knot vector. */
    private final double[] t;
    /** Number of basis functions. */
    private final int nBasis;

    public SplineGenerator(double[] knots, int order) {
        if (order < 0) {
            throw new IllegalArgumentException("Negative spline order " + order);
        }
        this.xKnots = knots.clone();
        this.order = order;
        double[] sorted = knots.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        double lo;
        double hi;
        if (n == 0) {
            lo = -1.;
            hi = 1.;
        } else {
            double span = sorted[n - 1] - sorted[0];
            double h = n > 1 && span > 0 ? span / (n - 1) : Math.max(1., Math.abs(sorted[0]));
            lo = sorted[0] - h;
            hi = sorted[n - 1] + h;
        }
        t = new double[n + 2 * order + 2];
        Arrays.fill(t, 0, order + 1, lo);
        System.arraycopy(sorted, 0, t, order + 1, n);
        Arrays.fill(t, order + 1 + n, t.length, hi);
        nBasis = n + order + 1;
    }

    /**
     * Values at x of the derivOrder-th derivative of every basis function (derivOrder 0 gives the
     * basis values themselves); the array has order + 1 + knots.length elements.
     */
    public double[] getSplineCoef(double x, int derivOrder) {
        if (derivOrder < 0) {
            throw new IllegalArgumentException("Negative derivative order " + derivOrder);
        }
        double[] coef = new double[nBasis];
        if (Double.isNaN(x)) {
            Arrays.fill(coef, Double.NaN);
            return coef;
        }
        if (derivOrder > order) {
            return coef;
        }
        int span = findSpan(x);
        double[][] ders = basisDerivatives(span, x, derivOrder);
        System.arraycopy(ders[derivOrder], 0, coef, span - order, order + 1);
        return coef;
    }

    public double[] getXKnots() {
        return xKnots.clone();
    }

    /** Index i of the knot interval [t[i], t[i+1]) holding x, limited to the end intervals. */
    private int findSpan(double x) {
        if (x < t[order + 1]) {
            return order;
        }
        if (x >= t[nBasis - 1]) {
            return nBasis - 1;
        }
        int lo = order;
        int hi = nBasis;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (x < t[mid]) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return lo;
    }

    /**
     * The order + 1 basis functions that are non-zero on knot interval 'span', and their
     * derivatives up to nDer, at x (Cox-de Boor recursion with the derivative recurrence).
     */
    private double[][] basisDerivatives(int span, double x, int nDer) {
        int p = order;
        double[][] ndu = new double[p + 1][p + 1];
        double[] left = new double[p + 1];
        double[] right = new double[p + 1];
        ndu[0][0] = 1.;
        for (int j = 1; j <= p; j++) {
            left[j] = x - t[span + 1 - j];
            right[j] = t[span + j] - x;
            double saved = 0.;
            for (int r = 0; r < j; r++) {
                ndu[j][r] = right[r + 1] + left[j - r];
                double temp = ndu[r][j - 1] / ndu[j][r];
                ndu[r][j] = saved + right[r + 1] * temp;
                saved = left[j - r] * temp;
            }
            ndu[j][j] = saved;
        }
        double[][] ders = new double[nDer + 1][p + 1];
        for (int j = 0; j <= p; j++) {
            ders[0][j] = ndu[j][p];
        }
        double[][] a = new double[2][p + 1];
        for (int r = 0; r <= p; r++) {
            int s1 = 0;
            int s2 = 1;
            a[0][0] = 1.;
            for (int k = 1; k <= nDer; k++) {
                double d = 0.;
                int rk = r - k;
                int pk = p - k;
                if (r >= k) {
                    a[s2][0] = a[s1][0] / ndu[pk + 1][rk];
                    d = a[s2][0] * ndu[rk][pk];
                }
                int j1 = rk >= -1 ? 1 : -rk;
                int j2 = r - 1 <= pk ? k - 1 : p - r;
                for (int j = j1; j <= j2; j++) {
                    a[s2][j] = (a[s1][j] - a[s1][j - 1]) / ndu[pk + 1][rk + j];
                    d += a[s2][j] * ndu[rk + j][pk];
                }
                if (r <= pk) {
                    a[s2][k] = -a[s1][k - 1] / ndu[pk + 1][r];
                    d += a[s2][k] * ndu[r][pk];
                }
                ders[k][r] = d;
                int tmp = s1;
                s1 = s2;
                s2 = tmp;
            }
        }
        double factor = p;
        for (int k = 1; k <= nDer; k++) {
            for (int j = 0; j <= p; j++) {
                ders[k][j] *= factor;
            }
            factor *= p - k;
        }
        return ders;
    }
}
