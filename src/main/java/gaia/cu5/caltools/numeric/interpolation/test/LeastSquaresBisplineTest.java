package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu5.caltools.numeric.interpolation.LeastSquaresBispline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to test LeastSquaresBispline.
 */
public class LeastSquaresBisplineTest extends CalibrationToolsTestCase {
    /**
     * The padding lines the error row up under the parameter row in the log.
     */
    private static final String PLUS_MINUS = "                           +/- ";

    /** The log. */
    protected Logger logger = LoggerFactory.getLogger(LeastSquaresBisplineTest.class);

    /** the LeastSquareBispline object under test. */
    private LeastSquaresBispline lsbs;

    /** Number of x knots. */
    private static final int N_X_KNOTS = 10;

    /** Number of y knots. */
    private static final int N_Y_KNOTS = 10;

    /** The x knot abscissae of the Bispline. */
    private final double[] xKnots = new double[N_X_KNOTS];

    /** The y knot abscissae of the Bispline. */
    private final double[] yKnots = new double[N_Y_KNOTS];

    /** The input x values. */
    private double[] x;

    /** The input y values. */
    private double[] y;

    /** The input f values (z). */
    private double[] f;

    /** The input weights. */
    private double[] w;

    /** The x order of the spline. */
    private static final int X_SPLINE_ORDER = 3;

    /** The y order of the spline. */
    private static final int Y_SPLINE_ORDER = 3;

    private static final int N_OBS_MAX = 10000;

    /** random number generator. */
    static Random rng = new Random(123456789);

    // parameters of two-dimensional Gaussian to be sampled...

    /** minimum of along-scan. */
    private static int alMin;

    /** maximum of along-scan. */
    private static int alMax;

    /** minimum of across scan. */
    private static int acMin;

    /** maximum of across scan. */
    private static int acMax;

    /** centroid of the gaussian function in the AL direction. */
    private static double alCentroid;

    /** centroid of the gaussian function in the AC direction. */
    private static double acCentroid;

    /** standard deviation of the Gaussian function in the AL direction. */
    private static double alSigma;

    /** standard deviation of the Gaussian function in the AC direction. */
    private static double acSigma;

    /** overall scaling of the Gaussian function. */
    private static double factor;

    /**
     * Get the next random location in the test coordinate system of the Gaussian function.
     * 
     * @return three-tuple containing the along-scan position, across-scan position and the value of the Gaussian function at those coordinates
     */
    private static double[] getNextRandomTwoGaussian() {
        // get the next random along-scan location
        double alPos = rng.nextDouble() * (alMax - alMin);
        // get the next random across-scan location
        double acPos = rng.nextDouble() * (acMax - acMin);
        // compute the result...
        double norm = 1 / (2 * Math.PI * alSigma * acSigma);
        // These are the coordinates standardised by each sigma, so the exponent is -(x^2 + y^2) /
        // 2.
        double x = (alPos - alCentroid) / alSigma;
        double y = (acPos - acCentroid) / acSigma;
        // The surface peaks at factor * norm, which is 10000 / (2 * pi * 100 * 50), about 0.318,
        // at (500, 250).
        double gaussVal = factor * norm * Math.exp(-0.5 * (x * x + y * y));
        double[] obs = {alPos, acPos, gaussVal};
        return obs;
    }

    /**
     * Put some knots in the right places for our Gaussian surface.
     */
    private void initialiseKnots() {
        // Dividing by N + 1 places the knots strictly inside the range. For example, 1000 / 11 is
        // about 90.9, giving knots from about 90.9 to about 909.1.
        double xDelta = (double) (alMax - alMin) / (N_X_KNOTS + 1);
        for (int i = 0; i < N_X_KNOTS; i++) {
            this.xKnots[i] = xDelta * (i + 1);
        }

        double yDelta = (double) (acMax - acMin) / (N_Y_KNOTS + 1);
        for (int i = 0; i < N_Y_KNOTS; i++) {
            this.yKnots[i] = yDelta * (i + 1);
        }
    }

    /**
     * Prepare the observed coordinates and function values in (x,y,f) space.
     */
    private void prepareTestData() {

        alMin = 0;
        alMax = 1000;
        acMin = 0;
        acMax = 500;
        alCentroid = 500.;
        acCentroid = 250.;
        alSigma = 100.;
        acSigma = 50.;
        // These values are written to static fields and the fitting tests depend on them.
        // prepareTestData must therefore run before initialiseKnots.
        factor = 10000;

        x = new double[N_OBS_MAX];
        y = new double[N_OBS_MAX];
        f = new double[N_OBS_MAX];
        w = new double[N_OBS_MAX];
        for (int i = 0; i < N_OBS_MAX; i++) {
            double[] obs = getNextRandomTwoGaussian();
            x[i] = obs[0];
            y[i] = obs[1];
            f[i] = obs[2];
            // Every observation gets unit weight.
            w[i] = 1.;
        }
    }

    /**
     * Ensure that values are correct.
     * 
     * @throws GaiaInvalidDataException
     */
    @Test
    public void testGetValue() throws GaiaInvalidDataException {
        this.prepareTestData();
        this.initialiseKnots();

        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.Householder);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        this.lsbs.solve();
        
        for (int i = 0; i < N_OBS_MAX; i++) {
            double expected = this.f[i];
            double actual = this.lsbs.getValue(this.x[i], this.y[i]);
            // The fit must reproduce every sample to within 0.01, against a surface peak of about
            // 0.318.
            Assert.assertEquals(expected, actual, 0.01);
        }
        
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.SVD);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        this.lsbs.solve();
    }
        
    /**
     * Test the constructor.
     */
    @Test
    public void testLeastSquaresBispline() {
        // This is built before initialiseKnots runs, so the knot arrays still hold zeros. Only
        // construction is checked.
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.Householder);
        Assert.assertFalse(this.lsbs == null);
        
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.SVD);
        Assert.assertFalse(this.lsbs == null);        
    }

    /**
     * Test the setFittedParameters method.
     */
    @Test
    public void testSetFittedParameters() {
        this.prepareTestData();
        this.initialiseKnots();

        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.Householder);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        this.lsbs.solve();

        // get the fitted parameters from the Householder fit
        int nPars = (X_SPLINE_ORDER + 1 + N_X_KNOTS) * (Y_SPLINE_ORDER + 1 + N_Y_KNOTS);
        final double[] coeffs = new double[nPars];
        final double[] errors = new double[nPars];
        this.lsbs.setFittedParameters(coeffs, errors);
        logger.info("Bispline params (Householder): " + Arrays.toString(coeffs));
        logger.info(PLUS_MINUS + Arrays.toString(errors));
        
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.SVD);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        this.lsbs.solve();

        // get the fitted parameters from the SVD fit
        this.lsbs.setFittedParameters(coeffs, errors);
        logger.info("Bispline params (SVD):         " + Arrays.toString(coeffs));
        logger.info(PLUS_MINUS + Arrays.toString(errors));        
    }

    /**
     * Test the sample data are set properly.
     */
    @Test
    public void testSetSample() {
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.Householder);
        this.prepareTestData();
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.SVD);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
    }

    /**
     * Test the Bispline coefficients are set properly.
     */
    @Test
    public void testSolve() {
        this.prepareTestData();
        this.initialiseKnots();
        
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.Householder);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        this.lsbs.solve();

        Assert.assertFalse(this.lsbs.getHouseholderSolution() == null);
        
        this.lsbs = new LeastSquaresBispline(N_OBS_MAX, this.xKnots, this.yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, LeastSquaresBispline.Solver.SVD);
        this.lsbs.setSample(this.x, this.y, this.f, this.w);
        this.lsbs.solve();        
    }
}
