package gaia.cu5.caltools.numeric.leastsquares.test;

import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu5.caltools.numeric.leastsquares.SvdLeastSquares;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Testing the SVD based least-squares solution, compared against the Householder
 * reduction method for the same observations.
 */

public class SvdLeastSquaresTest extends CalibrationToolsTestCase {

    /** Class logger */
    protected Logger logger = LoggerFactory.getLogger(SvdLeastSquaresTest.class);

    /** define underlying model: we will fit a fifth order polynomial. */
    private static final double[] A = new double[] { 3.2, 1.6, .8, .4, .2, .1 };

    /** initialize test limit: we force a fit with a 3 sigma range test. */
    private static final double TOL = 3;

    /** number of parameters is length of array A */
    private final int nPar = A.length;

    /** number of generated data */
    private static final int nData = 1000;

    /** x values at which observation points will be generated */
    private final double[] x = new double[1000];

    /** array containing observations */
    private final double[] y = new double[1000];

    /** normalize x values scale: we use positive x values between 0 and 1 */
    private static final double X_NORM = 1000.;

    /** One instance of a fixed least squares */
    private SvdLeastSquares ls;

    /**
     * Householder solver fed the same observations, as a reference for the SVD results.
     */
    private HouseholderLeastSquares hls;

    // ---- private methods ----------------------------------------------------------------------

    /**
     * Given argument, return derivatives (coefficients) vector for the underlying model.
     *
     * @param xValue parameter
     * @return resulting derivatives array
     */
    private double[] getCoeffs(final double xValue) {
        double[] coeffs = new double[this.nPar];
        for (int i = 0; i < this.nPar; i++) {
            // Coefficient i is x to the power i, so the model is a polynomial of degree nPar - 1.
            coeffs[i] = Math.pow(xValue, i);
        }
        return coeffs;
    }

    /**
     * Input observations
     */
    private void inputData() {

        logger.info("Inputting data ...");
        for (int i = 0; i < nData; i++) {

            final double[] coeffs = getCoeffs(x[i]);

            // No error is given, so every observation is weighted 1.
            ls.inputObs(coeffs, y[i]);
            hls.inputObs(coeffs, y[i]);
        }
        logger.info("...finished.");
    }

    /**
     * Generate x and y values according to the model
     */
    private void prepareTestData() {
        logger.info("Preparing test data ...");
        for (int i = 0; i < nData; i++) {
            // x runs from 0.001 to 1.0 in steps of 0.001.
            x[i] = (i + 1.0) / X_NORM;
            double[] coeffs = getCoeffs(x[i]);

            for (int j = 0; j < coeffs.length; j++) {
                // y is noise-free; y starts at zero because a fresh test instance is created for
                // each test method.
                y[i] += coeffs[j] * A[j];
            }
        }
        logger.info("... finished.");
    }

    /**
     * Test the fitting method.
     */
    @Test
    public void testSolve() {

        // prepare
        prepareTestData();
        ls = new SvdLeastSquares(this.nPar);
        hls = new HouseholderLeastSquares(nData, nPar);

        // input observations
        inputData();

        // solve
        ls.solve();
        hls.solve();

        logger.info("Coefficients from ls:  " + Arrays.toString(ls.getParams()));
        logger.info("              errors:  " + Arrays.toString(ls.getParamErrs()));
        double[] hlsx = new double[nPar];
        double[] hlse = new double[nPar];
        hls.getSolution(hlsx, hlse);
        logger.info("Coefficients from hls: " + Arrays.toString(hlsx));
        logger.info("               errors: " + Arrays.toString(hlse));

        // check
        for (int i = 0; i < nPar; i++) {
            // each fitted parameter must lie within TOL estimated errors of the true value
            Assert.assertEquals(A[i], ls.getParams()[i], ls.getParamErrs()[i] * TOL);
        }

        // Print the upper triangle of the covariance matrix.
        double[][] covar = ls.getCovariance();
        logger.info("covariance:");
        for (double[] element : covar) {
            logger.info(Arrays.toString(element));
        }

        // test fitted values and errors propagation
        for (int i = 0; i < nData; i += nData / 10) {
            double[] pd = getCoeffs(x[i]);

            double sy2 = 0.;
            double  tst2 = 0.;
            for (int j = 0; j < nPar; j++) {
                for (int k = 0; k < nPar - j; k++) {
                    // Off-diagonal terms appear twice in the symmetric quadratic form pd^T C pd,
                    // so they count double.
                    double f = 2.;
                    // covar[j][0] holds the diagonal element of row j
                    if (k == 0) {
                        f = 1.;
                        tst2 += pd[j] * pd[j] * covar[j][0]; // this is diagonal error test
                    }
                    // covar[j][k] is covariance (j, j + k) in the triangular layout, so it pairs
                    // with pd[k + j].
                    sy2 += f * pd[j] * pd[k + j] * covar[j][k];
                }
            }
            double yp = HouseholderCommonLeastSquares.dotQuick(ls.getParams(), pd);
            double[] output = new double[2];
            // The Householder prediction and its error, for comparison in the log.
            hls.applySolution(pd, output);

            logger.info(i + ": input value = " + y[i] + "; model value = " + yp + " +/- " + Math.sqrt(sy2) + " ("
                    + Math.sqrt(tst2) + "; " + Arrays.toString(output));
        }
    }
}
