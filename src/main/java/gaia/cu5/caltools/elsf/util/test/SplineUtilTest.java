package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu5.caltools.elsf.util.SplineUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test case which covers the SplineUtil functionality.
 *
 */
public class SplineUtilTest extends CalibrationToolsTestCase {
    
    /** Logger object **/
    protected static final Logger LOGGER = LoggerFactory.getLogger(SplineUtilTest.class);
    
    /**
     * Test the SplineUtil method to check solution compatibility
     * with identical solutions
     */
    @Test
    public void testSplineCompatibilityNominal() {
        
        // Generate test solutions and test on same reference
        ComponentAmplitudeSolution[] refSols = getNominalSolutions();
        // Two separate calls build independent arrays, so the solutions match in content but do
        // not share node or order arrays.
        ComponentAmplitudeSolution[] testSols = getNominalSolutions();
        boolean compatible = SplineUtil.checkSolutionCompatibility(refSols, testSols);
        LOGGER.info("Identical solutions --> compatible = " + compatible);
        Assert.assertTrue(compatible);
    }

    /**
     * Test the SplineUtil method to check solution compatibility
     * with solutions having different nodes
     */
    @Test
    public void testSplineCompatibilityDifferentNodes() {
        
        // Generate test solutions and test on same reference
        ComponentAmplitudeSolution[] refSols = getNominalSolutions();
        ComponentAmplitudeSolution[] testSols = getNominalSolutions();
        // Dimension 1 of component 3 gets only three of its four nodes, dropping 250.0. A single
        // differing component must be enough to make the sets incompatible.
        testSols[3].getSplineNodes()[0] = new double[]{100.0, 150.0, 200.0};
        boolean compatible = SplineUtil.checkSolutionCompatibility(refSols, testSols);
        LOGGER.info("Fewer nodes --> compatible = " + compatible);
        Assert.assertFalse(compatible);
    }

    /**
     * Test the SplineUtil method to check solution compatibility
     * with solutions having different spline orders
     */
    @Test
    public void testSplineCompatibilityDifferentOrder() {
        
        // Generate test solutions and test on same reference
        ComponentAmplitudeSolution[] refSols = getNominalSolutions();
        ComponentAmplitudeSolution[] testSols = getNominalSolutions();
        // Changing only the order of dimension 1 on component 3, with nodes left the same, must
        // also be reported as incompatible.
        testSols[3].getSplineOrders()[0] = (byte) 0;
        boolean compatible = SplineUtil.checkSolutionCompatibility(refSols, testSols);
        LOGGER.info("Fewer parameters --> compatible = " + compatible);
        Assert.assertFalse(compatible);
    }

    /**
     * Test the SplineUtil method with different number of ComponentSolutions
     * between reference and test solutions
     */
    @Test
    public void testSplineCompatibilityDifferentSolNumber() {
        
        // create different-sized arrays of solutions
        ComponentAmplitudeSolution[] refSols = new ComponentAmplitudeSolution[5];
        // The arrays hold only nulls, so the length mismatch alone must decide the result, before
        // any element is read.
        ComponentAmplitudeSolution[] testSols = new ComponentAmplitudeSolution[10];
        boolean compatible = SplineUtil.checkSolutionCompatibility(refSols, testSols);
        LOGGER.info("Different number of solutions --> compatible = " + compatible);
        Assert.assertFalse(compatible);
    }

    /**
     * Utility method to get nominal spline solutions used by the tests.
     * @return Array of nominal solutions.
     */
    public static ComponentAmplitudeSolution[] getNominalSolutions() {
        // Five components with two dimensions: dim1 uses order 1 on nodes 100 to 250 in steps of
        // 50, and dim2 uses order 2 on nodes 2, 4, 6. Node ends match the ranges.
        int numSol = 5;
	    byte[] orders = {1, 2};
	    double[][] nodes = new double[2][];
	    String[] names = {"dim1", "dim2"};
	    double[][] ranges = {{100.0, 250.0}, {2.0, 6.0}};
	    nodes[0] = new double[]{100.0, 150.0, 200.0, 250.0};
	    nodes[1] = new double[]{2.0, 4.0, 6.0};
	    return getSolutions(numSol, orders, nodes, names, ranges);
    }

    /**
     * Get an array of Solution objects for the specified number of solutions.
     * 
     * Give all solutions the same orders, nodes, dimension names and ranges.
     * Assign linearly increasing COMPONENT_ID's
     * 
     * @param numSol number of solutions in array
     * @param orders per-dimension spline orders
     * @param nodes per-dimension spline node positions
     * @param names per-dimension spline labels
     * @param ranges per-dimension validity ranges
     * @return array of n solutions with all dimensions chunked homogeneously
     */
    private static ComponentAmplitudeSolution[] getSolutions(int numSol, byte[] orders, double[][] nodes,
            String[] names, double[][] ranges) {
        
        ComponentAmplitudeSolution[] sols = new ComponentAmplitudeSolution[numSol];
        
        for (int i=0; i<numSol; i++) {
            // Create and add solution
            ComponentAmplitudeSolution sol = new ComponentAmplitudeSolutionImpl();
            
            // Define nodes as a deep copy of the input array
            double[][] compNodes = new double[nodes.length][];
            for (int j=0; j<compNodes.length; j++) {
                // Nodes and orders are cloned per component so that editing one test solution, as
                // the node and order tests do, leaves the others and the reference untouched.
                compNodes[j] = nodes[j].clone();
            }
            sol.setSplineOrders(orders.clone());
            sol.setSplineNodes(compNodes);
            // Names and ranges are not copied; every component shares the same arrays, so changing
            // them on one component changes them on all.
            sol.setDimensionNames(names);
            sol.setDimensionRanges(ranges);
            // The cast through byte wraps ids above 127 to negative values; with numSol of 5 the
            // ids are simply 0 to 4.
            sol.setComponentId((short) (byte) i);
            
            sols[i] = sol;
        }
        return sols;
    }

}
