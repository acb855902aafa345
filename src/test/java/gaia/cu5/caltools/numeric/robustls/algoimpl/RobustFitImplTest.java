package gaia.cu5.caltools.numeric.robustls.algoimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * Spline branch: a spline fit merged with the Householder solution of an earlier fit.
 */
public class RobustFitImplTest {

    private static final double[] KNOTS = { 2.5, 5.0, 7.5 };

    /** A quadratic, which a quadratic spline represents exactly. */
    private static double f(double x) {
        return 1.0 - 0.3 * x + 0.05 * x * x;
    }

    private static RobustFit fit(List<Double> x, List<Double> y, HouseholderSolution[] previous) throws GaiaException {
        RobustFit rf = new RobustFitImpl();
        rf.reset();
        rf.setAllXdata(x);
        rf.setAllYdata(y);
        // Equal errors on every point give both samplings equal weight in the merge.
        rf.setAllYrmses(new ArrayList<>(Collections.nCopies(x.size(), 0.1)));
        rf.setRmsMinimum(0.05);
        rf.setOrder(2);
        rf.setIntervals(KNOTS.length + 1);
        rf.setXKnots(KNOTS);
        rf.setPreviousHouseholderSolutions(previous);
        rf.invoke();
        return rf;
    }

    @Test
    public void splineFitMergedWithEarlierSolution() throws GaiaException {
        // Two samplings of [0, 10] at the same x: the earlier lies 0.2 above the curve, the later 0.2 below,
        // so the merged fit of both is the curve itself, while the later data alone give the curve - 0.2.
        List<Double> xA = new ArrayList<>();
        List<Double> yA = new ArrayList<>();
        List<Double> xB = new ArrayList<>();
        List<Double> yB = new ArrayList<>();
        // There are 41 points, x = 0, 0.25, ..., 10, taken at the same x in both samplings.
        for (int i = 0; i <= 40; i++) {
            double x = i * 0.25;
            xA.add(x);
            yA.add(f(x) + 0.2);
            xB.add(x);
            yB.add(f(x) - 0.2);
        }

        RobustFit earlier = fit(xA, yA, null);
        // Fitted alone, the earlier data give back their own offset curve.
        Assert.assertEquals(f(3.3) + 0.2, earlier.getValue(3.3), 1e-9);

        // With equal weights at equal x, the +0.2 and -0.2 offsets average to zero, so only the
        // true curve fits both.
        RobustFit merged = fit(xB, yB, new HouseholderSolution[] { earlier.getCurrentHouseholderSolution() });
        // This checks x = 0.5, 1.6, ..., 9.3, which spans all four intervals.
        for (double x = 0.5; x < 10.0; x += 1.1) {
            Assert.assertEquals("x = " + x, f(x), merged.getValue(x), 1e-9);
        }
        // 3 knots + order 2 + 1 = 6 coefficients, the same count as for a single fit, so merging
        // adds no parameters.
        Assert.assertEquals(KNOTS.length + 3, merged.getFitPars().length);
    }

    /** Polynomial branch: the covariance of a clean quadratic fit with unit errors is (A^T A)^-1 of its points. */
    @Test
    public void polynomialCovarianceIsInverseNormalMatrix() throws GaiaException {
        List<Double> x = new ArrayList<>();
        List<Double> y = new ArrayList<>();
        double[][] ata = new double[3][3];
        for (int i = 0; i <= 20; i++) {
            double xi = i * 0.5;
            x.add(xi);
            // The small sine term keeps the residuals nonzero; with unit errors the covariance
            // depends only on x, so A^T A is still the exact expectation.
            y.add(f(xi) + 0.01 * Math.sin(7.0 * i));
            double[] row = { xi * xi, xi, 1.0 }; // highest power first, as the fit orders its parameters
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    ata[j][k] += row[j] * row[k];
                }
            }
        }
        RobustFit rf = new RobustFitImpl();
        rf.reset();
        rf.setAllXdata(x);
        rf.setAllYdata(y);
        rf.setAllYrmses(new ArrayList<>(Collections.nCopies(x.size(), 1.0)));
        rf.setOrder(2);
        // A single interval makes this a plain polynomial fit rather than a spline.
        rf.setIntervals(1);
        rf.invoke();

        double[][] expected = MatrixUtils.inverse(MatrixUtils.createRealMatrix(ata)).getData();
        double[][] cov = rf.getSquareCov();
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
                // The tolerance is relative to each entry, because the entries differ by orders of
                // magnitude, from sums of x^4 to sums of 1.
                Assert.assertEquals("cov[" + j + "][" + k + "]", expected[j][k], cov[j][k], 1e-9 * Math.abs(expected[j][k]));
            }
        }
    }

    /** Polynomial branch with normalised x: the reduced chi2 is that of the fitted points. */
    @Test
    public void reducedChi2WithNormalisedX() throws GaiaException {
        List<Double> x = new ArrayList<>();
        List<Double> y = new ArrayList<>();
        for (int i = 0; i <= 20; i++) {
            x.add(1000.0 + 50.0 * i);
            // This is a line plus an alternating +-0.1; the fitted line absorbs almost none of it,
            // so chi2/dof is about 21/19, roughly 1.1.
            y.add(3.0 + 0.002 * (50.0 * i) + 0.1 * ((i % 2 == 0) ? 1 : -1));
        }
        RobustFit rf = new RobustFitImpl();
        rf.reset();
        rf.setAllXdata(x);
        rf.setAllYdata(y);
        rf.setAllYrmses(new ArrayList<>(Collections.nCopies(x.size(), 0.1)));
        rf.setOrder(1);
        rf.setIntervals(1);
        rf.setNormalisation(true, 1000.0, 2000.0);
        rf.invoke();

        // residuals of about +-0.1 on errors of 0.1, 21 points less 2 parameters
        Assert.assertEquals(1.0, rf.getReducedChi2(), 0.2);
    }

    /** NaN inputs are rejected before the fit; with none left the fit reports an empty data set. */
    @Test(expected = GaiaException.class)
    public void onlyNaNData() throws GaiaException {
        List<Double> x = new ArrayList<>(Collections.nCopies(5, Double.NaN));
        // Only x is NaN here and y is finite; a NaN in x alone must be enough to drop the point.
        fit(x, new ArrayList<>(Collections.nCopies(5, 1.0)), null);
    }
}
