package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math4.legacy.exception.NumberIsTooSmallException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bivariate interpolator based on Akima splines (see AkimaOneDInterpolator).
 *
 * Splines are built along X for every Y value and along Y for every X value;
 * points are sampled from these without extrapolating.
 * 
 * The data range that can be sampled by the optimised method is: xMin <= x < xMax; yMin <= y < yMax.
 * 
 */
public class AkimaTwoDInterpolator {
	
	/**
	 * Splines that cannot be built are logged at debug level, and that entry is left null.
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(AkimaTwoDInterpolator.class.getCanonicalName());

	/** X values of input data */
	private final double[] xVals;
	
	/** Y values of input data */
	private final double[] yVals;
	
	/** Original input data array sizes */
	private final int numX, numY;
	
	/** Array of 1D splines, one in X dir for every value of Y   */
	private final AkimaOneDInterpolator[] xSplines;
	
	/** Array of 1D splines, one in Y dir for every value of X   */
	private final AkimaOneDInterpolator[] ySplines;
	
	/**
	 * Constructor
	 * 
	 * This will require the inner loop of the constructor to run 
	 * 
	 * numX * numY * 2
	 * 
	 * times, so should be minimised when possible
	 * 
	 * @param xVals
	 * @param yVals
	 * @param zVals indexed as zVals[y][x]
	 */
	public AkimaTwoDInterpolator(double[] xVals, double[] yVals, double[][] zVals) {
		// The axes are cloned so later changes by the caller cannot move the grid.
		this.xVals = xVals.clone();
		this.yVals = yVals.clone();
		
		//cache the lengths of the arrays for subsequent usage:
		this.numX = xVals.length;
		this.numY = yVals.length;
		
		//create a zArray z[x][y], because the input array zVals[y][x] is effectively transposed
		//for our purposes
		double[][] zValsByX = new double[numX][numY];
		// Builds the transposed copy so that each x column is a contiguous array for the y
		// splines.
		for (int j=0;j<numY;j++) {
			for (int i=0;i<numX;i++) {
				zValsByX[i][j]=zVals[j][i];
			}
		}

		//create a spline along X for every value of Y
		xSplines = new AkimaOneDInterpolator[numY];
		for (int j=0;j<numY;j++) {
			try {
				// Too few points for a spline leaves a null entry, which every caller checks
				// before use.
				xSplines[j] = new AkimaOneDInterpolator(xVals, zVals[j], false);
			} catch (NumberIsTooSmallException e) {
				//then this spline array will contain null entry and be avoided
				LOGGER.debug("Unable to compute xSpline[" + j + "]", e);
			}
		}
		
		//create a spline along Y for every value of X
		ySplines = new AkimaOneDInterpolator[numX];
		for (int i=0;i<numX;i++) {
			try {
				ySplines[i] = new AkimaOneDInterpolator(yVals, zValsByX[i], false);
			} catch (NumberIsTooSmallException e) {
				//then this spline array will contain null entry and be avoided
				LOGGER.debug("Unable to compute ySpline[" + i + "]", e);
			}
		}

		
	}
	
	
	/**
	 * Gets the 2D interpolated value at (x,y), along with the partial derivatives dz/dx and dz/dy,
	 * falling back to the full computation if the optimised one fails.
	 */
	public double[] getValueAndDerivs(double x, double y) throws GaiaException {
		
		try {
			return getValueAndDerivsOptimised(x, y);
			
		} catch (NumberIsTooSmallException | GaiaException e) {
			try {
				// Falls back to the full-range computation when the local neighbourhood is too
				// close to the edge or too sparse.
				return getValueAndDerivsFull(x, y);
				
			} catch (NumberIsTooSmallException | GaiaException e2) {
				throw new GaiaException(e2.getMessage(), e2);
			}
			
		}
		
	}
	
	
	/**
	 * Gets the 2D interpolated value at (x,y), along with the partial derivatives dz/dx and dz/dy,
	 * using only the splines in the neighbourhood of the point.
	 * 
	 * A 1D spline is computed along y from the xSplines sampled at x;
	 * evaluated at y it gives the value z and dz/dy.
	 * 
	 * A 1D spline is computed along x from the ySplines sampled at y
	 * (with an extra point at x holding the value z if x is not on the grid);
	 * its derivative at x gives dz/dx.
	 * 
	 * NOTE: points outside xMin <= x < xMax, yMin <= y < yMax are rejected.
	 * 
	 * @param x
	 * @param y
	 * @return {z, dz/dx, dz/dy}
	 * @throws GaiaException 
	 */
	private double[] getValueAndDerivsOptimised(double x, double y) throws GaiaException {
		//indexes of lower-left-hand-corner of cell in which the point is
		final int xm = findCell(xVals, x);
		final int ym = findCell(yVals, y);
		
		//quit early if the point is in or beyond the "gap" of the boundary
		if (xm <0 || xm==xVals.length-1
				|| ym <0 || ym==yVals.length-1 ) {
			
			throw new GaiaException("Cannot interpolate point at (" + x + "," + y + ")!" +
					" Range of data is " + 
					xVals[0] + " < X < " + xVals[xVals.length-1] + ", " + 
					yVals[0] + " < Y < " + yVals[yVals.length-1]);
		}
		
		//indexes of cells to utilise in calculation
		int jStart = ym-3;  int jEnd = ym+3;	
		// Seven grid lines around the cell (the cell index plus or minus 3) are enough for the
		// Akima slopes at the point.
		int iStart = xm-3;	int iEnd = xm+3;
		
		//in the case of extreme proximity to the boundaries, overshoot back if needed
		final int jOvershoot = jStart<0 ? -jStart : (jEnd>=yVals.length ? yVals.length-jEnd-1 : 0 );
		if (jOvershoot!=0) {
			jStart+=jOvershoot;jEnd+=jOvershoot;
		}
		final int iOvershoot = iStart<0 ? -iStart : (iEnd>=xVals.length ? xVals.length-iEnd-1 : 0 );
		if (iOvershoot!=0) {
			iStart+=iOvershoot;iEnd+=iOvershoot;
		}
		
		//with fewer than seven points along an axis, stay inside the data
		jStart = Math.max(jStart, 0); jEnd = Math.min(jEnd, yVals.length-1);
		iStart = Math.max(iStart, 0); iEnd = Math.min(iEnd, xVals.length-1);
		
		//Compute a line of spline along the y-axis for a fixed x (subset of input data) to get z=Z(y)
		//leave the endpoints undefined (this is a "gap"... with this computation one cell is lost on each edge of the bivariate map)
		final double[] line = ArrayUtil.fillArray(numY, Double.NaN);
		for (int j=jStart; j<=jEnd; j++ ) {
			if (xSplines[j] != null && xSplines[j].isWithinRange(x)) {
				line[j]=xSplines[j].getValue(x);
			}
		}
		final AkimaOneDInterpolator lineFn = new AkimaOneDInterpolator(yVals, line, false);
		final double[] lineData = lineFn.getValueAndDeriv(y);
		final double interpY = lineData[0];
		final double yDeriv = lineData[1];
		
		//Compute a line of spline along the x-axis for a fixed y (subset of input data) to get z=Z(x)
		//leave the endpoints undefined (this is a "gap"... with this computation one cell is lost on each edge of the bivariate map)
		final double[] col = ArrayUtil.fillArray(numX, Double.NaN);
		for (int i=iStart; i<=iEnd; i++) {
			if (ySplines[i] != null && ySplines[i].isWithinRange(y)) {
				col[i]=ySplines[i].getValue(y);
			}
		}
		AkimaOneDInterpolator colFn= null;
		// A knot at x already carries z; inserting x again would duplicate an abscissa.
		if (ArrayUtils.contains(xVals, x)) {
			//then create it as normal
			colFn = new AkimaOneDInterpolator(xVals, col, false);
		} else {
			//we know the value we're looking for is not in the xVals:
			//insert it in the array and create the spline using the value
			int	xm2 = findCell(xVals, x);
			// Adding the point (x, z) makes the derivative along x consistent with the z just
			// computed along y.
			double[] xValsPlusOne = insertElement(xVals, x, xm2+1);
			double[] colPlusOne = insertElement(col, interpY, xm2+1);
			
			colFn= new AkimaOneDInterpolator(xValsPlusOne, colPlusOne, false);
		}
				
		final double[] res = ArrayUtil.fillArray(3, Double.NaN);
		res[0] = interpY;
		res[1] = colFn.getDerivative(x);
		res[2] = yDeriv;
		
		return res;
		
	}
	
	
	
	/**
	 * Gets the 2D interpolated value at (x,y), along with the partial derivatives dz/dx and dz/dy,
	 * using the splines over the whole data range.
	 * 
	 * @param x
	 * @param y
	 * @return {z, dz/dx, dz/dy}
	 * @throws GaiaException 
	 */
	public double[] getValueAndDerivsFull(double x, double y) throws GaiaException {
		//Compute a line of spline along the y-axis for a fixed x (subset of input data) to get z=Z(y)
		final double[] line = ArrayUtil.fillArray(numY, Double.NaN);
		for (int j=0; j<yVals.length; j++ ) {
			if (xSplines[j] != null && xSplines[j].isWithinRange(x)) {
				line[j]=xSplines[j].getValue(x);
			}
		}
		
		AkimaOneDInterpolator lineFn = null;
		try {
			lineFn = new AkimaOneDInterpolator(yVals, line, false);
		} catch (NumberIsTooSmallException e) {
			throw new GaiaException("Unable to sample spline at (" + x + ", " + y + ")", e); 
		}
		
		final double[] lineData = lineFn.getValueAndDeriv(y);
		final double interpY = lineData[0];
		final double yDeriv = lineData[1];
		
		//Compute a line of spline along the x-axis for a fixed y (subset of input data) to get z=Z(x)
		final double[] col = ArrayUtil.fillArray(numX, Double.NaN);
		for (int i=0; i<xVals.length; i++) {
			if (ySplines[i] != null && ySplines[i].isWithinRange(y)) {
				col[i]=ySplines[i].getValue(y);
			}
		}
		AkimaOneDInterpolator colFn= null;
		if (ArrayUtils.contains(xVals, x)) {
			//then create it as normal
			colFn = new AkimaOneDInterpolator(xVals, col, false);
		} else {
			//we know the value we're looking for is not in the xVals:
			//insert it in the array and create the spline using the value
			int	xm2 = findCell(xVals, x);
			double[] xValsPlusOne = insertElement(xVals, x, xm2+1);
			double[] colPlusOne = insertElement(col, interpY, xm2+1);
			
			colFn= new AkimaOneDInterpolator(xValsPlusOne, colPlusOne, false);
		}
				
		final double[] res = ArrayUtil.fillArray(3, Double.NaN);
		res[0] = interpY;
		res[1] = colFn.getDerivative(x);
		res[2] = yDeriv;
		
		return res;
		
	}


	/**
	 * Samples the value and the partial derivatives on a regular grid of Nx * Ny points,
	 * reusing the splines computed for each grid column and row.
	 * 
	 * First, for every x a spline along y gives z and dz/dy at each y; then, for every y
	 * a spline along x (extended with the z values already found at the grid x positions)
	 * gives dz/dx. Points that cannot be computed are left as NaN.
	 * 
	 * @param x0 starting x for the sampling
	 * @param dx the step size in x
	 * @param Nx the number of x points sampled
	 * @param y0 starting y for the sampling
	 * @param dy the step size in y
	 * @param Ny the number of y points sampled
	 * @return double[Nx * Ny][3] of {z, dz/dx, dz/dy}, the point (xi, yi) being at index yi*Nx+xi
	 */
	public double[][] getValueAndDerivsGrid(final double x0, final double dx, final int Nx, final double y0, final double dy, final int Ny) {
		
		//initialise an output array where everything is NaN by default.
		final double[][] output = new double[Nx * Ny][3];
		for (int i=0;i<output.length;i++) {
			for (int j=0;j<output[i].length;j++) {
				output[i][j]=Double.NaN;
			}
		}
		
		//fill in the values and y derivatives if inside range of the input data
		for (int xi=0;xi<Nx;xi++) {
			final double x = x0+xi*dx;
			
			final double[] line = ArrayUtil.fillArray(numY, Double.NaN);
			for (int j=0; j<yVals.length; j++ ) {
				// Unlike the single-point methods, range is checked by catching the exception from
				// getValue instead of calling isWithinRange first.
				if (xSplines[j] != null) {
					try {
						line[j]=xSplines[j].getValue(x);
					}  catch (GaiaException e) {
						//then this cell contains not valid data due to out of range.
					}
				}
			}
			
			AkimaOneDInterpolator colFn= null;
			try {
				colFn = new AkimaOneDInterpolator(yVals, line, false);
			} catch (NumberIsTooSmallException e) {
				// A column with too few valid points leaves its whole column of output as NaN.
				continue;
			}
		

			for (int yi=0;yi<Ny;yi++) {
				final double y = y0+yi*dy;
				
				//x is the faster-varying index in the output
				final int o = yi*Nx+xi;
				
				try { 
					final double[] interpY = colFn.getValueAndDeriv(y);
					
					output[o][0]=interpY[0];
					output[o][2]=interpY[1];
					
				} catch (GaiaException e) {
					//then we leave the cells set to NaN
				}
			}
		}
		
		//fill in the x derivatives if inside range of the input data
		for (int yi=0;yi<Ny;yi++) {
			final double y = y0+yi*dy;
			
			//Compute a line of spline along the x-axis for a fixed y (subset of input data) to get z=Z(x)
			double[] col = ArrayUtil.fillArray(numX, Double.NaN);
			for (int i=0; i<xVals.length; i++) {
				if (ySplines[i] != null) {
					try {
						col[i]=ySplines[i].getValue(y);
					} catch (GaiaException e) {
						//then this cell contains not valid data due to out of range.
					}
				}
			}
			
			double[] xValsTmp = new double[xVals.length]; 
			// Copied so that inserting the grid positions does not change the shared axis.
			System.arraycopy(xVals, 0, xValsTmp, 0, xVals.length);
			
			//extend the row with the grid x positions not in the input data,
			//using the values already found there.
			for (int xi=0;xi<Nx;xi++) {
				double x = x0+xi*dx;
				// Grid x positions equal to a knot are skipped to keep the abscissae strictly
				// increasing.
				if (!ArrayUtils.contains(xValsTmp, x)) {
					
					final int o = yi*Nx+xi;
					//This data was already computed, so skip it if it is NaN
					double interpY = output[o][0];
					
					// Only points whose z was found are inserted, so no NaN enters the row at a
					// new abscissa.
					if (!Double.isNaN(interpY)) {
						int	xm = findCell(xValsTmp, x);
						xValsTmp = insertElement(xValsTmp, x, xm+1);
						col = insertElement(col, interpY, xm+1);
					}
				}
			}
			
			AkimaOneDInterpolator rowFn= null;
			try {
				rowFn= new AkimaOneDInterpolator(xValsTmp,col, false);
			} catch (NumberIsTooSmallException e) {
				continue;
			}
			
			//Compute and fill in the x deriv in the array
			for (int xi=0;xi<Nx;xi++) {
				final double x = x0+xi*dx;
				
				final int o = yi*Nx+xi;
				
				try {
					double interpDerivY = rowFn.getDerivative(x);
					output[o][1]=interpDerivY;
				} catch (GaiaException e) {
					//then we leave the cells set to NaN
				}
					
			}
			
		}
	
		return output;
	}
	

	/**
	 * Returns the index of the cell of the ordered values in which the key lies,
	 * i.e. the index of the largest value not greater than the key.
	 * 
	 * Uses binarySearch; for keys not found, the insertion point is converted to
	 * the index of the cell below it, so keys below the range give -1.
	 * 
	 * @param vals ordered values in which to find the key
	 * @param key the position to find
	 * @return the cell index
	 */
	private static int findCell(double[] vals, double key) {
		// vals must be sorted ascending for binarySearch. Example: for vals {0,1,2} and key 1.5
		// the insertion point is 2, so the cell is 1.
		int index = Arrays.binarySearch(vals, key);
		if (index>=0) {
			return index;
		}
		final int insertionPoint = -index-1;
		return insertionPoint-1;
	}
	
	
	/**
	 * Function to insert an element into an array
	 * 
     * <p>
     * Inserts the specified element at the specified position in a copy of the array.
     * Shifts the element currently at that position (if any) and any subsequent
     * elements to the right (adds one to their indices).
     *
     * @param original the elements to be copied to a new array.
     * @param element to be inserted.
     * @param index index at which the specified element is to be inserted.
     */
	private static double[] insertElement(double[] original, double element, int index) {
		int length = original.length;
		double[] destination = new double[length + 1];
		// index must be in 0..length; the element goes before the value that was at index.
		System.arraycopy(original, 0, destination, 0, index);
		destination[index] = element;
		System.arraycopy(original, index, destination, index + 1, length - index);
		return destination;
	}
	
}
