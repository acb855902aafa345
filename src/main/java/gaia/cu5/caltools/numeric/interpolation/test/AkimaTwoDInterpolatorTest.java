/*
 * Builds interpolators over regular grids and calls the point, full and grid evaluation methods at
 * nodes, between nodes and far outside the grid. A class-level fixture fills one shared 20 by 20
 * grid with seeded random heights, and most tests reuse that interpolator; the other tests build
 * 10 by 10 grids with NaN blocks. Results are never compared with expected values, so a test fails
 * only when a call throws, and several tests catch GaiaException so that only other exception
 * types fail them.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.numeric.interpolation.AkimaTwoDInterpolator;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test class for the two-dimensional Akima interpolator.
 */
public class AkimaTwoDInterpolatorTest extends CalibrationToolsTestCase {

    /**
     * The x values;
     */
    private static double[] xVals;

    /**
     * The y values.
     */
    private static double[] yVals;

    /**
     * The z values.
     */
    private static double[][] zVals;

    /**
     * The interpolator.
     */
    private static AkimaTwoDInterpolator defaultInterpolator;
    
    /**
     * Set up test fixture.
     * 
     * @throws GaiaException 
     */
    @BeforeClass
    public static void setUp() throws GaiaException {
        // Nodes sit at the centres of unit cells starting at -10, so both axes run from -9.5 to
        // 9.5 in steps of 1.0; the fixed seed 58 gives the same random heights in [0, 1) on every
        // run.
        double xMin = -10.0;
        double xStep = 1.0;
        int xSteps = 20;
        double yMin = -10.0;
        double yStep = 1.0;
        int ySteps = 20;
        double[][] z = new double[xSteps][ySteps];
        Random rng = new Random(58);
        for (int i = 0; i < xSteps; i++) {
            for (int j = 0; j < ySteps; j++) {
                z[i][j] = rng.nextDouble();
            }
        }
        
        xVals = new double[xSteps];
        for (int i = 0; i < xVals.length; i++) {
            xVals[i] = xMin + (i + 0.5) * xStep;
        }
        
        yVals = new double[ySteps];
        for (int i = 0; i < yVals.length; i++) {
            yVals[i] = yMin + (i + 0.5) * yStep;
        }
        
        zVals = z;
        defaultInterpolator = new AkimaTwoDInterpolator(xVals, yVals, zVals);
        
    }
    
    /**
     * Test constructor logging.
     */
    @Test
    public void testConstructorLogging() {
        // Raising the interpolator's logger to DEBUG lets debug-level output in the constructor
        // run; the level is reset to INFO because the logger setting outlives this test.
        Configurator.setLevel("gaia.cu5.caltools.numeric.interpolation.AkimaTwoDInterpolator", Level.DEBUG);
        new AkimaTwoDInterpolator(xVals, yVals, zVals);
        Configurator.setLevel("gaia.cu5.caltools.numeric.interpolation.AkimaTwoDInterpolator", Level.INFO);
    }
    
    /**
     * Tests getValuesAndDerivs along a line of constant x.
     * 
     * @throws GaiaException 
     */

    @Test
    public void testGetValuesAndDerivs() throws GaiaException {
        // Index 10 of the 20 nodes picks x = 0.5.
        double x = xVals[xVals.length / 2];
        double minY = -5.0;
        double maxY = 5.0;
        for (double y : yVals) {
            // The half-open range [-5, 5) keeps the ten nodes from -4.5 to 4.5.
            if (y >= minY && y < maxY) {
                double[] valuesAndDerivs = defaultInterpolator.getValueAndDerivs(x, y);
            }
        }
    }    
    
    /**
     * Tests getValuesAndDerivs at some OOB coordinates.
     */
    @Test
    public void testGetValuesAndDerivsOOB() {
        double minX = -20.0;
        double maxX = 20.0;
        double minY = -20.0;
        double maxY = 20.0;
        // 41 by 41 points from -20 to 20 mostly lie outside the -9.5 to 9.5 grid, and integer
        // coordinates fall midway between nodes.
        for (double x = minX; x <= maxX; x += 1.0) {
            for (double y = minY; y <= maxY; y += 1.0) {
                try {
                    double[] valuesAndDerivs = defaultInterpolator.getValueAndDerivs(x, y);
                } catch (GaiaException e) {
                    
                }
            }
        }        
    }
    
    /**
     * Tests getValuesAndDerivs.
     * @throws gaia.cu1.tools.exception.GaiaException
     */
    public void testGetValuesAndDerivsAll() throws GaiaException {
        for (double x : xVals) {
            for (double y : yVals) {
                double[] valuesAndDerivs = defaultInterpolator.getValueAndDerivs(x, y);
            }
        }
    }

    public void testGetValuesAndDerivsFullAll() throws GaiaException {
        for (double x : xVals) {
            for (double y : yVals) {
                double[] valuesAndDerivs = defaultInterpolator.getValueAndDerivsFull(x, y);
            }
        }
    }
    
    /**
     * Tests getValuesAndDerivs at points slightly offset from each node.
     */
    @Test
    public void testGetValuesAndDerivsAllPlusOffset() {
        for (double x : xVals) {
            for (double y : yVals) {
                try {
                    // Adding 0.1 moves points at the last node, 9.5, to 9.6, beyond the grid, so
                    // GaiaException must be caught here.
                    double[] valuesAndDerivs = defaultInterpolator.getValueAndDerivsFull(x + 0.1, y + 0.1);
                } catch (GaiaException e) {
                    
                }
            }
        }
    }
    
    /**
     * Tests getValuesAndDerivsGrid method.
     * 
     * @throws GaiaException
     */
    @Test
    public void testGetValuesAndDerivsGrid() throws GaiaException {
        // Twenty steps of 0.1 from 0.0 cover 0.0 to 1.9 on each axis, inside the fixture grid.
        double[][] valuesDerivsGrid = defaultInterpolator.getValueAndDerivsGrid(0.0, 0.1, 20, 0.0, 0.1, 20);
    }        
    
    /**
     * Tests getValuesAndDerivsGrid method at sets of OOB points.
     * 
     * @throws GaiaException
     */
    @Test
    public void testGetValuesAndDerivsGridOOB() throws GaiaException {
        Random rng = new Random(565865);
        int numX = 10;
        int numY = 10;
        double[] xs = getSimpleVals();
        double[] ys = getSimpleVals();
        double[][] zs = new double[numX][numY];
        for (int i = 0; i < numX; i++) {
            for (int j = 0; j < numY; j++) {
                // Every cell with a zero in either index is NaN, so one full row and one full
                // column carry no data.
                if (i != 0 && j != 0) {
                    zs[j][i] = rng.nextDouble();
                }
                else {
                    zs[j][i] = Double.NaN;
                }
            }
        }
        AkimaTwoDInterpolator interp = new AkimaTwoDInterpolator(xs, ys, zs);
        // Forty steps of 0.5 from -1.0 reach 18.5, so the request extends past both ends of the 0
        // to 9 axes; this call is not wrapped, so a GaiaException fails the test.
        interp.getValueAndDerivsGrid(-1.0, 0.5, numX * 4, -1.0, 0.5, numY * 4);
    }
    @Test
    public void testOptimisedOverAndUnderShoots() {
        double[] xVals = getSimpleVals();
        double[] yVals = getSimpleVals();
        double[][] zVals = getTestZVals();
        AkimaTwoDInterpolator interpolator = new AkimaTwoDInterpolator(xVals, yVals, zVals);
        try {
            // The four corners and the centre are tried in turn; a GaiaException at one point is
            // ignored and the next is still tried.
            interpolator.getValueAndDerivs(0.5, 0.5);
        }
        catch (GaiaException e) {
            
        }
        try {
            interpolator.getValueAndDerivs(0.5, 8.5);
        }
        catch (GaiaException e) {
            
        }
        try {
            interpolator.getValueAndDerivs(8.5, 0.5);
        }
        catch (GaiaException e) {
            
        }
        try {
            interpolator.getValueAndDerivs(8.5, 8.5);
        }
        catch (GaiaException e) {
            
        }
        try {
            interpolator.getValueAndDerivs(4.5, 4.5);
        }
        catch (GaiaException e) {
            
        }
    }
    
    @Test
    public void testSimpleDataset() throws GaiaException {
        double[] xVals = getSimpleVals();
        double[] yVals = getSimpleVals();
        double[][] zVals = getTestZVals();
        AkimaTwoDInterpolator interpolator = new AkimaTwoDInterpolator(xVals, yVals, zVals);
        // Unlike the test above, exceptions propagate here, so both points on the 0.0 edge of the
        // second coordinate must evaluate without throwing.
        interpolator.getValueAndDerivs(4.5, 0.0);
        interpolator.getValueAndDerivs(4.0, 0.0);
    }
    
    /**
     * Get some test z vals of a poorly conditioned dataset (with extreme discontinuities).
     * 
     * @return
     */
    private static double[][] getTestZVals() {
        double[] xVals = getSimpleVals();
        double[] yVals = getSimpleVals();
        // Rows follow y and columns follow x, the reverse of the fixture in setUp; with equal
        // lengths the shape is 10 by 10 either way.
        double[][] zVals = new double[yVals.length][xVals.length];
        for (int i = 0; i < xVals.length; i++) {
            for (int j = 0; j < yVals.length; j++) {
                // Columns 0 to 5 start as i squared plus j cubed and later ones as NaN; columns 2
                // and 3 are then cleared and column 8 restored, leaving data in columns 0, 1, 4, 5
                // and 8. For example column 4, row 2 holds 16 + 8 = 24.
                double z = i < 6 ? i * i + j * j * j : Double.NaN;
                if (i == 2 || i == 3) {
                    z = Double.NaN;
                }
                if (i == 8) {
                    z = i * i + j * j * j;
                }
                zVals[j][i] = z;
            }
        }
        return zVals;
    }
    
    /**
     * Get the simple test set of vals.
     * 
     * @return
     */
    private static double[] getSimpleVals() {
        // A new array of 0.0 to 9.0 is built on each call.
        double[] vals = new double[10];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = i; 
        }
        return vals;
    }
    
    
}
