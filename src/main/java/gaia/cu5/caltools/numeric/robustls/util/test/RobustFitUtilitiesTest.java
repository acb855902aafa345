package gaia.cu5.caltools.numeric.robustls.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;
import gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl;
import gaia.cu5.caltools.numeric.robustls.util.RobustFitUtilities;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the methods in the class RobustFitUtilities.
 *
 */
public class RobustFitUtilitiesTest extends CalibrationToolsTestCase {

	/**
	 * Exact equality is asserted below, so these constants must match the computed doubles bit for
	 * bit; any change in arithmetic order breaks the tests.
	 */
	private static final double EXPECTED_ANSWER = 1.3822222222222225;
	private static final double EXPECTED_ERROR = 0.008795641858139107;
	private static final double X = 50.0;
	private RobustFit rf = null;

	/**
	 * Test the value of the RobustFit at a given position is computed
	 * accurately.
	 * @throws GaiaException
	 */
	@Test
	public void testGetModelValue() throws GaiaException {
		// The fit is rebuilt per test so each starts from the same state.
		mockUpTestData();

		// Evaluate at x = 50.0
		double answer = RobustFitUtilities.getModelValue(X, rf.getFitPars(), rf.getXKnots());

		Assert.assertTrue("Incorrect answer " + answer, answer == EXPECTED_ANSWER);
	}

	/**
	 * Test the value & error of RobustFit at a given position is computed
	 * accurately.
	 * @throws GaiaException
	 * @throws InterruptedException
	 */
	@Test
	public void testGetModelValueAndError() throws GaiaException,
			InterruptedException {
		mockUpTestData();

		// Evaluate at x = 50.0
		double[] answer = RobustFitUtilities.getModelValueAndError(X, rf.getFitPars(), rf.getXKnots(), rf.getSqrtCov(), rf.getStd());

		Assert.assertTrue("Incorrect answer " + answer[0], answer[0] == EXPECTED_ANSWER);
		Assert.assertTrue("Incorrect error " + answer[1], answer[1] == EXPECTED_ERROR);
	}

	/**
	 * Generate a test data set that mimics that of a Breakpoint.
	 * @throws GaiaException
	 */
	private void mockUpTestData() throws GaiaException {
		Double[] xArray = new Double[] { 10.0, 20.0, 30.0, 40.0, 50.0, 60.0,
				70.0, 80.0, 90.0 };
		Double[] yArray = new Double[] { 0.37, 0.58, 0.83, 1.15, 1.36, 1.62,
				1.90, 2.18, 2.45 };
		Double[] yRmsesArray = new Double[] { 0.05, 0.05, 0.05, 0.05, 0.05,
				0.05, 0.05, 0.05, 0.05 };

		rf = new RobustFitImpl();
		rf.reset();
		rf.setAllXdata(Arrays.asList(xArray));
		rf.setAllYdata(Arrays.asList(yArray));
		rf.setAllYrmses(Arrays.asList(yRmsesArray));
		rf.setRmsMinimum(0.0);
		// Order 1 with one interval makes the fitted model a spline with knots, so the spline
		// branch of the utilities is exercised.
		rf.setOrder(1);
		rf.setIntervals(1);
		rf.invoke();
	}
}
