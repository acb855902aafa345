/*
 * Checks that ComponentAmplitudeSolutionUtil.deepCopy drops or keeps the spline coefficient errors
 * according to its boolean flag. A hand-built solution with three dimensions, a 1 × 27 coefficient
 * row and a 27 × 27 error matrix is copied twice. Passing true must give a null error matrix, and
 * passing false a non-null one.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.util.ComponentAmplitudeSolutionUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link ComponentAmplitudeSolutionUtil}
 */
public class ComponentAmplitudeSolutionUtilTest extends CalibrationToolsTestCase {
	
	/**
	 * this class logger
	 */
	protected Logger logger = LoggerFactory.getLogger(ComponentAmplitudeSolutionUtilTest.class);
	
	/**
	 * Sets up the default CDB before each test.
	 */
	@Before
	public void setUp() {
		setUpTheDefaultCdb();
	}
	
	@Test
	public void testDeepCopy(){
		ComponentAmplitudeSolution cas = getDefaultComponentAmplitudeSolution();
		// With the flag true, the copy must come back without an error matrix even though the
		// source has one.
		ComponentAmplitudeSolution casWithNullErrors = ComponentAmplitudeSolutionUtil.deepCopy(cas, true);
		Assert.assertNull(casWithNullErrors.getSplineCoeffErrors());
		
		// With the flag false, the error matrix must survive the copy.
		ComponentAmplitudeSolution casWithErrors = ComponentAmplitudeSolutionUtil.deepCopy(cas, false);
		Assert.assertNotNull(casWithErrors.getSplineCoeffErrors());
	}
	
	/**
	 * Builds a test solution with zeroed coefficients and coefficient errors.
	 */
	private static ComponentAmplitudeSolution getDefaultComponentAmplitudeSolution(){

		ComponentAmplitudeSolution cas = new ComponentAmplitudeSolutionImpl();

		cas.setComponentId((short) 1);
		cas.setSolutionId(0);
		// Dimension names are taken from the OPTCOR2D calibration definition, and there are three
		// of them, matching the three ranges, orders and node arrays below.
		cas.setDimensionNames(DimensionName.getDimensionNames(CalibrationName.OPTCOR2D.dimensionNames));
		cas.setMultiSplineDimension((byte) 3);
		cas.setDimensionRanges(new double[][] { { 0.00124d, 0.00170d }, { 14.0, 1979.0 }, { -1.0, 1.0 } });

		cas.setSplineOrders(new byte[] { 2, 2, 2 });
		// Three empty node arrays, one per dimension.
		cas.setSplineNodes(new double[3][0]); // no interior nodes

		int nPar = 27;

		// Java zero-fills new arrays, so both the errors and the coefficients are all 0.0; the
		// test only checks whether the errors are present.
		double[][] splineCoeffErrors = new double[nPar][nPar];
		cas.setSplineCoeffErrors(splineCoeffErrors);
		
		// A single row of nPar coefficients, while the error matrix is nPar × nPar.
		double[][] splineCoeffs = new double[1][nPar];
		cas.setSplineCoeffs(splineCoeffs);
		return cas;
		
	}

}
