package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu5.caltools.util.ArrayCloneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of Bispline objects representing a bispline surface z(x, y). 
 * A double array of multi-dimensional knots and a corresponding array specifying the 
 * order of the Bsplines must be passed to the constructor. The following matrix summarises
 * the structure of these input arrays:
 * 
 * <p> double[][][] multiDimSplineKnots[n_bsplines][n_dimensions][knots_in_dimension],
 * <p> int[][] multiDimSplineOrders[n_bsplines][n_dimensions],
 * <p> where <em>n_bsplines</em> is the number of contained Bisplines, and
 * <em>n_dimensions</em> is always = 2 (this is a Bispline, after all). Hence:
 * 
 * <p> double[][][] multiDimSplineKnots[n_bsplines][x,y][knots_in_dimension],
 * <p> int[][] multiDimSplineOrders[n_bsplines][x,y].
 * 
 * <p> The two-dimensional arrays of spline orders for all Bisplines collapse then 
 * to single-dimension pairs, lending themselves to a direct passage to the 
 * Bispline constructor.
 * 
 * <p> The following code snippet exemplifies the passage of knots and orders to the 
 * two-dimensional double and integer arrays
 * 
 * <p>  double[][][] multiDimSplineKnots;
 * <p>  int[][] multiDimSplineOrders;
 * 
 * @see Bispline
 * 
 */
public class MultipleBispline {

    private static Logger logger = LoggerFactory.getLogger( MultipleBispline.class );
    
    Bispline[] bispline;
    int[] paramsPerSpline;
    protected double[][] sqrtCovar;
    
    private double[] bisplineParams; // Fitted Bispline coefficients
    private double std; // Fitting residual rms

    /**
     * Unique constructor, allocating a Bispline for each set of two-dimensional spline knots and
     * orders.
     * 
     * @param multiDimSplineKnots Array of knots, as described in the class description.
     * @param multiDimSplineOrders Array of spline orders, as described in the class description.
     * 
     * @see MultipleBispline
     * @see Bispline
     */
    public MultipleBispline (double[][][] multiDimSplineKnots, int[][] multiDimSplineOrders) {

    	// The number of bisplines comes from the knot array; both arrays must have one entry per
    	// bispline.
    	int numBisplines = multiDimSplineKnots.length;
    	if (multiDimSplineOrders.length != numBisplines) {
    		throw new RuntimeException(
    				"Spline knots and order arrays specify different numbers " +
    				"of Bisplines (" + numBisplines + " / " + multiDimSplineOrders.length + ")"
					);
    	}

    	bispline = new Bispline[numBisplines];
    	paramsPerSpline = new int[numBisplines];
    	for (int i = 0; i < numBisplines; i++) {

    		double[] xKnots = multiDimSplineKnots[i][0];
    		double[] yKnots = multiDimSplineKnots[i][1];
    		
    		int xSplineOrder = multiDimSplineOrders[i][0];
    		int ySplineOrder = multiDimSplineOrders[i][1];

    		bispline[i] = new Bispline(xKnots, yKnots, xSplineOrder, ySplineOrder);
    		
            // Must match the Bispline coefficient array length, since getSolution walks exactly
            // this many entries per spline.
            paramsPerSpline[i] = ( xSplineOrder + 1 + xKnots.length ) *
            					 ( ySplineOrder + 1 + yKnots.length );
    	}
    	
    	// A default of 1 leaves the covariance unscaled until setStd is called.
    	std = 1.0;

        logger.debug(String.format("Created MultipleBispline composed of %d " +
        		"Bisplines.", numBisplines));

    }

    /**
     * Sets the Cholesky square-root of the spline covariance matrix, same for all-dimension splines.
     * @param givenSqrtCovar
     */
    public void setSqrtCovar (double[][] givenSqrtCovar) {
        sqrtCovar = ArrayCloneUtils.cloneMultiDimPrimitiveArray( givenSqrtCovar);
    }

	/**
	 * Sets the spline coefficients from an array calculated externally to the class (the class is
	 * but a container for the splines and related quantities, calculated elsewhere).
	 * 
	 * @param bisplineParams
	 */
	public void  setBisplineParams( double[] bisplineParams ) {
        this.bisplineParams = bisplineParams.clone();
    }
	
	/**
	 * Sets the fit standard deviation: this can only refer to a fit where all the 
	 * splines have the same weight. Often referred to as the
	 * <code>Householder solution std</code>.
	 * 
	 * @param std
	 */
    public void setStd( double std ) {
        this.std = std;
    }

    /**
     * Gets the fitted spline solution at (x, y), eventually the derivative(s) of the
     * spline as specified by the last two parameters <code>derivOrder{x,y}</code>.<p>
     * 
     * <b>NB</b> in practice, the return value is an array of <em>n_bsplines</em> numbers!
     * 
     * @param x
     * @param y
     * @param derivOrderX
     * @param derivOrderY
     * 
     * @return
     */
    public double[] getSolution(double x, double y, int derivOrderX,
            int derivOrderY) {

        int n = bispline.length;
        double[] sol = new double[n];

        // Parameters of all bisplines are concatenated in order, so pIdx runs continuously across
        // splines and bisplineParams must hold the sum of paramsPerSpline.
        int pIdx = 0;

        for (int i = 0; i < n; i++) {
            bispline[i].setBisplineCoeffs(x, y, derivOrderX, derivOrderY);
            double[] coeffs = bispline[i].getBisplineCoeffsArray();
            
            for (int j = 0; j < paramsPerSpline[i]; j++) {
                sol[i] += coeffs[j] * bisplineParams[pIdx++];
            }

        }

        return sol;
    }

    /**
     * Calculation of the model covariance matrix from the model 
     * @param x
     * @param y
     * @param derivOrderX
     * @param derivOrderY
     * @return
     */
    public double[][] getCovariance(double x, double y, int derivOrderX,
            int derivOrderY) {

        int n = bispline.length;
        double[][] cov_z;

        // Without a square-root covariance the result is an all-zero n x n matrix, not null.
        if (sqrtCovar == null) {
            logger.info("Square-root covariance matrix not set; returning zero covariance.");
            cov_z = new double[n][n];
            return cov_z;
        }

        // Spline coefficients are different for each different point (x, y).
        double[][] coeffs = new double[n][];
        
        int paramsTotal = 0;
        for (int i = 0; i < n; i++) {
            bispline[i].setBisplineCoeffs(x, y, derivOrderX, derivOrderY);
            coeffs[i] = bispline[i].getBisplineCoeffsArray();
            paramsTotal += paramsPerSpline[i];
        }

        // $DOC 
        //
        //        c_x(k=0)        c_x(k=1)          c_x(k=2)
        //
        //        aIdx(i=0)       aIdx(i=0)         aIdx(i=0)
        //        aIdx(i=1)       aIdx(i=1)         aIdx(i=1)
        //          ....            ....              ....
        //        aIdx(i=NP-1)    aIdx(i=NP-1)      aIdx(i=NP-1)
        //                        pIdx(i=NP)        pIdx(i=NP)
        //                          ....            ....
        //                        pIdx(i=NP+M-1)    pIdx(i=NP+M-1)
        //                                          pIdx(i=NP+M)
        //                                            ....
        //                                          pIdx(i=NP+M+L-1)
        //
        // 
        // The same sqrtCovar matrix columns are summed because they contribute 
        // to the variance of coefficient (j) by as many times as many spline 
        // orders associated with coefficient (j) to each coordinate axis 
        // (the spline fits along differnet axes are uncorrelated). 
         
        double[][] c_z = new double[n][paramsTotal];
        
        int aIdxStart = 0;  // Defines a range of relevant k indices for each i
        // Spline i owns parameter rows [aIdxStart, aIdxEnd) of the joint square-root covariance.
        int aIdxEnd = paramsPerSpline[0];
        for (int i = 0; i < n; i++) {

            // Building multi-dim array of covariance transformation factors: c_z_ij = c_x_kj * b_ik
            for (int j = 0; j < paramsTotal; j++) {
                for (int k = aIdxStart; k < aIdxEnd; k++) {
                	
                    // sqrtCovar is stored packed upper-triangular: row k holds columns k onwards,
                    // so element (k, j) is at [k][j - k] and is zero for j < k.
                    double c_x = (j < k) ? 0 : sqrtCovar[k][j - k];
                    
                    c_z[i][j] += c_x * coeffs[i][k - aIdxStart];
                }
            }
            aIdxStart += paramsPerSpline[i];
            if (i < n - 1) {
                aIdxEnd += paramsPerSpline[i+1];
            }
        }

        // Calculating a covariance among different splines: cov_z = c_z * c_z^T * std^2.
        cov_z = new double[n][n];
        // cov_z = std^2 * c_z * c_z^T, which is symmetric and non-negative definite by
        // construction.
        double std2 = std * std;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int k = 0; k < paramsTotal; k++) {
                    cov_z[i][j] += c_z[i][k] * c_z[j][k] * std2;
                }
            }
        }

        return cov_z;
    }
}
