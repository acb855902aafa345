/*
 * Unit tests for RobustFitImpl, used through the RobustFit interface. They check that property
 * setters and getters round-trip, then fit straight lines and quadratics, both clean and with
 * planted outliers, and compare the fitted parameters, reduced chi-squared, covariance and
 * parameter errors against fixed values. The field rf holds the fit under test. testRobustFit
 * builds a constant 100-point dataset and configures rf, and several property tests call it first
 * to get a ready instance. setupRobustFitModel instead replaces rf with a fresh single-interval
 * fit for each dataset. Most tests wrap their work between startResetThread and stopResetThread,
 * which come from the base test case.
 */
package gaia.cu5.caltools.numeric.robustls.algoimpl.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;
import gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl;
import gaia.cu5.caltools.numeric.robustls.util.RobustFitUtilities;
import gaia.cu5.caltools.util.CalibrationToolsParallelAlgoTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JUnit class to test the implementation of RobustFitImpl with the interface
 * RobustFit.
 */
public class RobustFitTest extends CalibrationToolsParallelAlgoTestCase {

	/**
	 * Prefixes for assertion failure messages; the index-bearing ones get the index and brackets
	 * appended at the call site.
	 */
	private static final String WRONG_VALUE_OF_REDUCED_CHI_SQUARED = "Wrong value of reduced chi-squared;";
	private static final String WRONG_VALUE_OF_COVARIANCE_MATRIX_WITH_INDEX = "Wrong value of covariance matrix with index ";
	private static final String WRONG_VALUE_OF_FIT_PARAMETER_WITH_INDEX = "Wrong value of fit parameter with index";
	private static final String WRONG_NUMBER_OF_FITTED_PARAMETERS = "Wrong number of fitted parameters;";

	private static final Logger LOGGER = LoggerFactory
			.getLogger(RobustFitTest.class);

	
	/**
	 * Fit under test, shared by every test and helper. testRobustFit and setupRobustFitModel
	 * overwrite it, and the assertion helpers read whatever instance it holds at the time.
	 */
	private RobustFit rf;

	/** Order of the polynomial to be fitted. */
	private static final int TEST_ORDER = 0;

	/**
	 * Number of internal knots.
	 */
	private static final int N_TEST_KNOTS = 1;

	/*
	 * Number of data points.
	 */
	private static final int NDATA = 100;
	
	/**
	 * Data filled by testRobustFit. testGetValue later evaluates rf at each x and compares the
	 * result with the matching y.
	 */
	private List<Double> x;
	private List<Double> y;
	private List<Double> rms;

	/**
	 * Test coefficients
	 */
	private double[] coeffs;

	/**
	 * Epsilon for comparing double
	 * differences.
	 */
	private static final double EPS = 1e-4;


	/**
	 * Only the first N_TEST_KNOTS + 1 entries are copied into coeffs; with one knot that is {0,
	 * 1}.
	 */
	private final double[] splineTestCoeffs =
	{ 0, 1, 0.1, 0.01, 0.001 };

	private static final String GAIA_EXCEPTION_ERROR = "GaiaException thrown = test Assert.fail";

	/**
	 * Test createModel: set up the model for RobustFit
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testRobustFit() throws GaiaException {
		startResetThread(new RobustFitImpl());
		
		coeffs = new double[N_TEST_KNOTS + 1];

		x = new ArrayList<Double>(NDATA);
		y = new ArrayList<Double>(NDATA);

		rms = new ArrayList<Double>(NDATA);

		// pcoeffs[i] = 0.1^i, so TEST_ORDER 0 gives {1.0} and every generated y is 1.0.
		double[] pcoeffs = new double[TEST_ORDER + 1];
		for (int i = 0; i <= TEST_ORDER; i++) {
			pcoeffs[i] = Math.pow(0.1, i);
		}

		// choose the test coefficients
		switch (N_TEST_KNOTS) {
		case 0:

			// just use the plain coeffs;
			coeffs = pcoeffs;

			break;

		default:
			for (int i = 0; i < coeffs.length; i++) {
				coeffs[i] = splineTestCoeffs[i];
			}
			break;
		}

		// build the data from the polynomial
		for (int i = 0; i < NDATA; i++) {
			final double xi = i;

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("X size: " + x.size() + " i: " + i + " xi: " + xi);
			}

			x.add(xi);

			{
				// Evaluates sum of pcoeffs[j] * xi^j, keeping the running power in xn; for order 0
				// this is just pcoeffs[0] = 1 at every xi.
				double poly = 0;
				double xn = 1;

				for (int j = 0; j <= TEST_ORDER; j++) {
					poly = poly + pcoeffs[j] * xn;
					xn *= xi;
				}

				y.add(poly);
			}

			// Unit uncertainty for every point, so all points weigh equally.
			rms.add((double) 1);

		}

		rf = new RobustFitImpl();
		rf.setAllXdata(x);
		rf.setAllYdata(y);
		rf.setOrder(TEST_ORDER);
		// Intervals are one more than internal knots, giving 2 here.
		rf.setIntervals(N_TEST_KNOTS + 1);
		rf.setAllYrmses(rms);
		rf.setRmsMinimum(1);

		// Only the stored settings are checked; no fit is run in this method.
		Assert.assertEquals(TEST_ORDER, rf.getOrder());
		Assert.assertEquals(N_TEST_KNOTS + 1, rf.getIntervals());
		stopResetThread();
	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.setFitMaxAbsResid(double)'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testSetFitMaxAbsResid() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();

		// Compared with == rather than a tolerance, so the getter must return exactly the stored
		// value.
		final double expected = 3.0;
		rf.setFitMaxAbsResid(expected);
		Assert.assertTrue(expected == rf.getFitMaxAbsResid());
		stopResetThread();
	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.getFitMaxAbsResid()'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testGetFitMaxAbsResid() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		final double expected = 3.0;
		rf.setFitMaxAbsResid(expected);
		Assert.assertTrue(expected == rf.getFitMaxAbsResid());
		stopResetThread();
	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.setFitMaxIter(int)'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testSetFitMaxIter() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		// Arbitrary iteration limit; only the round trip is checked.
		final int expected = 42;
		rf.setFitMaxIter(expected);
		Assert.assertEquals(expected, rf.getFitMaxIter());
		stopResetThread();
	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.getFitMaxIter()'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testGetFitMaxIter() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		final int expected = 42;
		rf.setFitMaxIter(expected);
		Assert.assertEquals(expected, rf.getFitMaxIter());
		stopResetThread();

	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.setXKnots(double[])'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testSetXKnots() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		// knot positions for the model
		double[] xKnots = new double[N_TEST_KNOTS + 1];
		// Two zero-valued knot positions. Arrays.equals compares contents, so the getter may
		// return the same array or an equal one.
		rf.setXKnots(xKnots);
		Assert.assertEquals(true, Arrays.equals(xKnots, rf.getXKnots()));
		stopResetThread();
		

	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.getValue(double)'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testGetValue() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		// calling invoke
		try {
			// Any GaiaException is logged and turned into a test failure rather than propagated.
			invokeRobustFit();

		} catch (GaiaException e) {

			LOGGER.error(GAIA_EXCEPTION_ERROR, e);
			Assert.fail(GAIA_EXCEPTION_ERROR);
		}
		for (int i = 0; i < y.size(); i++) {

			double actual = 0;

			try {
				// The dataset is constant 1.0, so every evaluated value must be 1.0 within EPS
				// (1e-4).
				actual = rf.getValue((double)x.get(i));
				
			} catch (GaiaException e) {
				LOGGER.error(GAIA_EXCEPTION_ERROR, e);
				Assert.fail(GAIA_EXCEPTION_ERROR);
			}

			final double expected = y.get(i);
			Assert.assertEquals(expected, actual, EPS);
		}
		stopResetThread();
	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.getNumPars()'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testGetNumPars() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		// The test expects polynomial terms plus one per internal knot: 0 + 1 + 1 = 2.
		final int expected = TEST_ORDER + N_TEST_KNOTS + 1;
		Assert.assertEquals(expected, rf.getNumPars());
		stopResetThread();
	}

	/**
	 * Test method for
	 * 'gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl.getFinalNumDataPoints()'
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testGetFinalNumDataPoints() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// set the model
		testRobustFit();
		// calling invoke
		try {
			invokeRobustFit();
		} catch (final GaiaException e) {
			
			LOGGER.error(GAIA_EXCEPTION_ERROR, e);
			Assert.fail(GAIA_EXCEPTION_ERROR);
		}
		// The data are noiseless, so the test expects all 100 points to survive the fit.
		Assert.assertEquals(NDATA, rf.getFinalNumDataPoints());
		stopResetThread();
	}

	@Test
	public void testLlsFit() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// Nine nearly linear points with equal uncertainty 0.05, fitted with a first-order
		// polynomial.
		final Double[] xArray = { 10D, 20D, 30D, 40D, 50D, 60D, 70D, 80D, 90D };
		final Double[] yArray = { 0.37D, 0.58D, 0.83D, 1.15D, 1.36D, 1.62D,
				1.90D, 2.18D, 2.45D };
		final Double[] yRmsesArray = { 0.05D, 0.05D, 0.05D, 0.05D, 0.05D,
				0.05D, 0.05D, 0.05D, 0.05D };
		final int order = 1;

		setupRobustFitModel(xArray, yArray, yRmsesArray, order);
		invokeRobustFit();

		Assert.assertEquals(WRONG_NUMBER_OF_FITTED_PARAMETERS, 2,
				rf.getNumPars());

		// Index 0 holds the slope and index 1 the intercept: (2.45 - 0.37) / 80 is about 0.026.
		final double[] expectedFitParams = { .0262, .0714 };
		final double[] expectedFitParamsTol = { .0006, 0.04 };

		assertTheFitParams(expectedFitParams, expectedFitParamsTol);

		final double expectedChi2 = 0.2785714285714286;

		Assert.assertEquals(WRONG_VALUE_OF_REDUCED_CHI_SQUARED, expectedChi2,
				rf.getReducedChi2(), EPS);
		stopResetThread();

	}

	/**
	 * @throws GaiaException
	 */
	private void invokeRobustFit() throws GaiaException {
		
			// Thin wrapper, so a GaiaException from invoke reaches the caller, which decides
			// whether to catch it.
			rf.invoke();
		}


	@Test
	public void testLlsFitWithOutliers() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// Same line as testLlsFit, plus outliers at x = 11 (y = 3) and x = 33 (y = -5). The
		// expected parameters and chi-squared are unchanged, so the fit must come out as if these
		// points were absent.
		final Double[] xArray = { 10D, 11D, 20D, 30D, 33D, 40D, 50D, 60D, 70D,
				80D, 90D };
		final Double[] yArray = { 0.37D, 3D, 0.58D, 0.83D, -5D, 1.15D, 1.36D,
				1.62D, 1.90D, 2.18D, 2.45D };
		final Double[] yRmsesArray = { 0.05D, 0.05D, 0.05D, 0.05D, 0.05D,
				0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D };
		final int order = 1;

		setupRobustFitModel(xArray, yArray, yRmsesArray, order);
		invokeRobustFit();

		Assert.assertEquals(WRONG_NUMBER_OF_FITTED_PARAMETERS, 2,
				rf.getNumPars());

		final double[] expectedFitParams = { .0262, .0714 };
		final double[] expectedFitParamsTol = { .0006, 0.04 };

		assertTheFitParams(expectedFitParams, expectedFitParamsTol);

		final double expectedChi2 = 0.2785714285714286;

		Assert.assertEquals(WRONG_VALUE_OF_REDUCED_CHI_SQUARED, expectedChi2,
				rf.getReducedChi2(), EPS);
		stopResetThread();
	}

	@Test
	public void testPolynomialFit() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// 21 points at 5-unit spacing, fitted with a quadratic; highest power comes first in the
		// expected parameters.
		final Double[] xArray = { 0D, 5D, 10D, 15D, 20D, 25D, 30D, 35D,
				40D, 45D, 50D, 55D, 60D, 65D, 70D, 75D, 80D, 85D, 90D, 95D, 100D };
		final Double[] yArray = { -0.849D, -0.738D, -0.537D, -0.354D,
				-0.196D, -0.019D, 0.262D, 0.413D, 0.734D, 0.882D, 1.258D, 1.305D,
				1.541D, 1.768D, 1.935D, 2.147D, 2.456D, 2.676D, 2.994D, 3.2D, 3.318D };
		final Double[] yRmsesArray = { 0.05D, 0.05D, 0.05D, 0.05D, 0.05D,
				0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D,
				0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D, 0.05D };
		int order = 2;
		
		
		setupRobustFitModel(xArray, yArray, yRmsesArray, order);
		invokeRobustFit();

		Assert.assertEquals(WRONG_NUMBER_OF_FITTED_PARAMETERS, 3,
				rf.getNumPars());

		final double[] expectedFitParams = { 0.000055, 0.0377, -0.918 };

		// Holds the actual parameter errors divided by the fit's standard deviation, despite its
		// name. They are compared with expectedParErrsTol at 414 and with the covariance diagonals
		// at 448.
		final double[] expectedParErrs = rf.getFitParErrs();
		for (int i1 = 0; i1 < expectedParErrs.length; i1++) {
			expectedParErrs[i1] /= rf.getStd();
		}
		// Each value is the square root of the matching covariance diagonal below: sqrt(1.783e-10)
		// ≈ 1.3e-5, sqrt(1.913e-6) ≈ 0.0014, sqrt(8.907e-4) ≈ 0.030. The values serve both as
		// parameter tolerances and as expected errors.
		final double[] expectedParErrsTol = { 0.000013, 0.0013, 0.03 };
		
		assertTheFitParams(expectedFitParams, expectedParErrsTol);

		// check the error estimates are reasonable
		for (int i1 = 0; i1 < expectedParErrs.length; i1++) {
			// Normalised errors must match the expected values within 7 percent.
			Assert.assertEquals(
					"Incorrect parameter " + i1 + " error estimate",
					expectedParErrsTol[i1], expectedParErrs[i1], .07
							* expectedParErrsTol[i1]);
			
		}

		final double expectedChi2 = 1.4777777777777779;

		Assert.assertEquals(WRONG_VALUE_OF_REDUCED_CHI_SQUARED, expectedChi2,
				rf.getReducedChi2(), .01);

		// Packed upper triangle: row i holds the n - i entries from the diagonal rightwards, so
		// element [i][0] is the variance of parameter i.
		final double[][] expectedCov = { { 0.0000000001783, -0.00000001783,
				0.000000293 }, { 0.000001913, -0.0000356 }, { 0.0008907 } };

		final double[][] expectedCovTolearance = { { 0.01, 0.01, 0.01 },
				{ 0.01, 0.01 }, { 0.01 } };

		assertTheCovarianceMatrix(expectedCov, expectedCovTolearance);

		// getSquareCov is a full matrix with variances at [i][i], while getCov is triangular with
		// variances at [i][0]. Both must agree with the normalised errors within 1e-4.
		final double[][] sqrtCov = rf.getSquareCov();
		final double[][] triCov = rf.getCov();
		LOGGER.info("RobustFit.getStd(): " + rf.getStd());
		LOGGER.info("RobustFit.getReducedChi2 : " + rf.getReducedChi2());
		LOGGER.info("RobustFit.getRms(): " + rf.getRms());
		LOGGER
				.info("RobustFit.getFitParErrs(): "
						+ Arrays.toString(rf.getFitParErrs()));

		for (int i1 = 0; i1 < expectedParErrs.length; i1++) {

			LOGGER.info(expectedParErrs[i1] + " | "
					+ Math.sqrt(sqrtCov[i1][i1]) + " | "
					+ Math.sqrt(triCov[i1][0]));
			Assert.assertEquals("Co-variance element " + i1
					+ " inconsistent with parameters errors:",
					expectedParErrs[i1], Math.sqrt(sqrtCov[i1][i1]), .0001);
			Assert.assertEquals("Co-variance element " + i1
					+ " inconsistent with parameters errors:",
					expectedParErrs[i1], Math.sqrt(triCov[i1][0]), .0001);

		}

		// TEST 6: re-run same model with yErrors set to 1.0, check error
		// estimates are scaled accordingly
		Arrays.fill(yRmsesArray, 1D);
		setupRobustFitModel(xArray, yArray, yRmsesArray, order);
		invokeRobustFit();

		final double errScale = 0.05;
		final double varFactor = errScale * errScale;
		LOGGER.info("Unit Weight Errors: RobustFit.getRms(): " + errScale);
		// The reduced chi-squared also scales with the weights; dividing by varFactor brings it
		// back to the 0.05 scale for logging.
		LOGGER.info("Scaled RobustFit.getReducedChi2 : "
				+ rf.getReducedChi2() / varFactor);

		LOGGER
				.info("Unit Weight Errors: RobustFit.getFitParErrs(): "
						+ Arrays.toString(rf.getFitParErrs()));

		final double[][] sqrtCov2 = rf.getSquareCov();
		final double[][] triCov2 = rf.getCov();

		for (int i1 = 0; i1 < expectedParErrsTol.length; i1++) {

			LOGGER.info("Test 6: " + expectedParErrsTol[i1] + " | "
					+ Math.sqrt(sqrtCov2[i1][i1] * varFactor) + " | "
					+ Math.sqrt(triCov2[i1][0] * varFactor));
			Assert.assertEquals("Test 6 Co-variance element " + i1
					+ " inconsistent with parameters errors:",
					expectedParErrsTol[i1],
					Math.sqrt(sqrtCov2[i1][i1] * varFactor),
					expectedParErrsTol[i1] * .07);
			Assert.assertEquals("Test 6 Co-variance element " + i1
					+ " inconsistent with parameters errors:",
					expectedParErrsTol[i1], Math.sqrt(triCov2[i1][0]
							* varFactor), expectedParErrsTol[i1] * .07);

		}
		stopResetThread();
	}

	@Test
	public void testBadInputs() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// yArray is the same array as xArray, so both x and y contain NaN at index 5. Because
		// invokeRobustFit is not wrapped, the test passes only if invoke does not throw.
		final Double[] xArray = { 1D, 2D, 3D, 4D, 5D, Double.NaN, 7D, 8D, 9D };
		final Double[] yArray = xArray;
		final Double[] yRmsesArray = new Double[xArray.length];
		Arrays.fill(yRmsesArray, 0.5);

		setupRobustFitModel(xArray, yArray, yRmsesArray, 1);
		invokeRobustFit();
		stopResetThread();
	}

	/**
	 * Polynomial fit with outliers in the data.
	 */
	@Test
	public void testPolynomialFitWithOutliers() throws GaiaException {
		startResetThread(new RobustFitImpl());
		// Matches the 26 entries of xArray and yArray and sizes the uncertainty array.
		final short nData = 26;
		final Double[] xArray = {0D, 5D, 10D, 12D, 15D, 20D,
				24D, 25D, 30D, 33D, 35D, 40D, 41D, 45D, 50D, 55D, 60D, 65D,
				70D, 75D, 80D, 85D, 88D, 90D, 95D, 100D
				};
		// The clean quadratic data plus five planted outliers at x = 12, 24, 33, 41 and 88. The
		// expectations below are those of testPolynomialFit.
		final Double[] yArray = { -0.849D, -0.738D, -0.537D, -2D, -0.354D,
				-0.196D, -1.8D, -0.019D, 0.262D, 1.5D, 0.413D, 0.734D, 2.5D,
				0.882D, 1.258D, 1.305D, 1.541D, 1.768D, 1.935D, 2.147D, 2.456D,
				2.676D, 2D, 2.994D, 3.2D, 3.318D };
		final Double[] yRmsesArray = new Double[nData];
		Arrays.fill(yRmsesArray, 0.05D);
		int order = 2;
		
		
		
		setupRobustFitModel(xArray, yArray, yRmsesArray, order);
		invokeRobustFit();

		Assert.assertEquals(WRONG_NUMBER_OF_FITTED_PARAMETERS, 3,
				rf.getNumPars());

		final double[] expectedFitParams = { 0.000055, 0.0377, -0.918 };
		final double[] expectedFitParamsTol = { 0.000013, 0.03, 0.0013 };

		assertTheFitParams(expectedFitParams, expectedFitParamsTol);

		final double expectedChi2 = 1.4777777777777779;

		Assert.assertEquals(WRONG_VALUE_OF_REDUCED_CHI_SQUARED, expectedChi2,
				rf.getReducedChi2(), .01);

		final double[][] expectedCov = { { 0.0000000001783, -0.00000001783,
				0.000000293 }, { 0.000001913, -0.0000356 }, { 0.0008907 } };

		final double[][] expectedCovTolearance = { { 0.01, 0.01, 0.01 },
				{ 0.01, 0.01 }, { 0.01 } };

		assertTheCovarianceMatrix(expectedCov, expectedCovTolearance);
		stopResetThread();
	}

	/**
	 * Check the actual fit params
	 * 
	 * @param expectedFitParams
	 *            Expected fit params
	 * @param expectedFitParamsTol
	 *            Expected fit params tol
	 */
	private void assertTheFitParams(final double[] expectedFitParams,
			final double[] expectedFitParamsTol) {
		// Loops over the actual parameter count, so both expected arrays must be at least that
		// long.
		final double[] actualFitParams = rf.getFitPars();
		LOGGER.info("Actual Fit Params: "
				+ ArrayUtils.toString(actualFitParams));
		LOGGER.info("Expected Fit Params: "
				+ ArrayUtils.toString(expectedFitParams));
		for (int i1 = 0; i1 < actualFitParams.length; i1++) {

			Assert.assertEquals(WRONG_VALUE_OF_FIT_PARAMETER_WITH_INDEX + " " + i1
					+ ";", expectedFitParams[i1], actualFitParams[i1],
					expectedFitParamsTol[i1]);
		}
	}

	/**
	 * Check the actual covariance matrix
	 * 
	 * @param expectedCov
	 *            Expected covariance matrix
	 * @param expectedCovTolearance
	 *            Expected covariance matrix tolerance
	 */
	private void assertTheCovarianceMatrix(final double[][] expectedCov,
			final double[][] expectedCovTolearance) {
		final double[][] cov = rf.getCov();
		LOGGER.info("Actual Covariance Matrix: " + ArrayUtils.toString(cov));
		LOGGER.info("Expected Covariance Matrix: "
				+ ArrayUtils.toString(expectedCov));
		// Compares every row except the last. The inner bound comes from the actual row length, so
		// expectedCov must have the same triangular shape.
		for (int i1 = 0; i1 < cov.length - 1; i1++) {

			for (int k1 = 0; k1 < cov[i1].length; k1++) {

				Assert.assertEquals(WRONG_VALUE_OF_COVARIANCE_MATRIX_WITH_INDEX
						+ "[" + i1 + "][" + k1 + "];", expectedCov[i1][k1],
						cov[i1][k1], expectedCovTolearance[i1][k1]);

			}
		}
	}

	private void setupRobustFitModel(final Double[] xArray,
			final Double[] yArray, final Double[] yRmsesArray, final int order)
			throws GaiaException {
		// fresh fit object for every model
		rf = new RobustFitImpl();
		
		// Called on a freshly built instance before any data are set.
		rf.reset();
		rf.setAllXdata(Arrays.asList(xArray));
		rf.setAllYdata(Arrays.asList(yArray));
		rf.setAllYrmses(Arrays.asList(yRmsesArray));
		// Rms minimum 0 here, whereas testRobustFit uses 1.
		rf.setRmsMinimum(0);
		rf.setOrder(order);

		// One interval means no internal knots, so the model is a single polynomial of the given
		// order.
		rf.setIntervals(1);
	}

	/**
	 * Zeroth order fit, no spline, unit variance: parameter errors must
	 * match the covariance.
	 */
	@Test
	public void testZerothOrderFit() throws GaiaException
	{
		final int numberOfPoints = 100;
		// A fixed seed makes the Gaussian samples, and so the fit, repeatable.
		final long k = 123456789;
		final Random rng = new Random(k);
		final double sigma = 1;
		final Double[] x = new Double[numberOfPoints];
		final Double[] y = new Double[numberOfPoints];
		final Double[] sig = new Double[numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++)
		{
			// x and y are independent unit Gaussians, so a zeroth-order fit models y as one
			// constant across all x.
			x[i] = rng.nextGaussian();
			y[i] = rng.nextGaussian() * sigma;
			sig[i] = 1d;
		}
		final int order = 0;
		setupRobustFitModel(x, y, sig, order);
		

		rf.invoke();
		// Evaluates the model and its error at x = 0 from the fitted parameters, root covariance
		// and standard deviation; the result is only logged.
		final double[] model = RobustFitUtilities.getModelValueAndError(0, rf
				.getFitPars(), null, rf.getSqrtCov(), rf.getStd());

		LOGGER.info("testZerothOrderFit: model = " + model[0] + " +/- "
				+ model[1]);

		LOGGER.info("fit parameter end error: " + rf.getFitPars()[0] + " +/- "
				+ rf.getFitParErrs()[0]);
		LOGGER.info("sqrt(covar[0][0]) = " + Math.sqrt(rf.getCov()[0][0]));

		// With a single parameter, getCov()[0][0] is its variance, so the reported error must
		// equal its square root to a relative 1e-10.
		Assert.assertEquals(
				"Covariance and parameter errors inconsistent for zeroth order fit",
				rf.getFitParErrs()[0], Math.sqrt(rf.getCov()[0][0]), rf
						.getFitParErrs()[0] * 1.0E-10);

		

	}
	
}
