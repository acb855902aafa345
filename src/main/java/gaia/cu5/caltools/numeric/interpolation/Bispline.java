package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.tools.numeric.interpolation.SplineGenerator;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu5.caltools.util.ArrayCloneUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a bivariate polynomial spline, with 
 * enhanced capabilities of extracting the parameters of the spline.
 *
 */
public class Bispline {

	private static Logger logger = LoggerFactory.getLogger(Bispline.class);

	/** Spline of X parameters */
	protected SplineGenerator xSpline;
	/** Spline of Y parameters */
	protected SplineGenerator ySpline;
	/** Array of "b" coefficients calculated from X parameters */
	private double[] xSplineCoeffs;
	/** Array of "b" coefficients calculated from Y parameters */
	private double[] ySplineCoeffs;
	/** Up diagonals of the square root covariance matrix */
	protected double[][] sqrtCovar;
	/** Flattened grid of Bispline coefficients needed to define the polynomial.
	 * bisplineCoeffsArray[xIndex * ySplineCoeffs.length + yIndex]= xSplineCoeffs[x] * ySplineCoeffs[y];
	 */
	protected double[] bisplineCoeffsArray = null;
	/** The bispline coefficients (splined parameters) */
	private double[] bisplineParams;
	/** The bispline coefficient errors on each parameters */
	private double[] bisplineParamErrs;
	/** standard deviation of the errors to be used when scaling the error <b>only</b>
	 * if a Householder Rxx solution is available
	 */
	private double std;
	

	/**
	 * Constructor
	 * 
	 * @param xKnots knots of the axis in the X dimension
	 * @param yKnots knots of the axis in the Y dimension
	 * @param xSplineOrder the polynomial order of the spline function in the X dimension 
	 * @param ySplineOrder the polynomial order of the spline function in the Y dimension 
	 */
	public Bispline(double[] xKnots, double[] yKnots, final int xSplineOrder,
			final int ySplineOrder) {
		// Both splines are created once, and the coefficient arrays below take their sizes from
		// them.
		this.xSpline=new SplineGenerator(xKnots, xSplineOrder);
		this.ySpline=new SplineGenerator(yKnots, ySplineOrder);
		
		// The initial size is order+1+knots; setBisplineCoeffs later replaces these arrays with
		// whatever the splines return.
		this.xSplineCoeffs= new double[xSplineOrder+1+xKnots.length];
		this.ySplineCoeffs= new double[ySplineOrder+1+yKnots.length];
		
		// Sized once from the initial lengths, so a later coefficient array of a different length
		// would index outside it.
		bisplineCoeffsArray=new double[xSplineCoeffs.length * ySplineCoeffs.length];  
	}
	
	/**
	 * @return the knots of the X spline
	 */
	public double[] getXKnots() {
		return xSpline.getXKnots();
	}

	/**
	 * @return the knots of the Y spline
	 */
	public double[] getYKnots() {
		return ySpline.getXKnots();
	}

	/**
	 * @param xValue
	 * @param yValue
	 * @param derivOrderX
	 * @param derivOrderY
	 */
	public synchronized void setBisplineCoeffs(double xValue, double yValue, int derivOrderX,
			int derivOrderY) {
		
		//X and Y input for the coeffs factorises to:
		xSplineCoeffs=xSpline.getSplineCoef(xValue, derivOrderX);
		ySplineCoeffs=ySpline.getSplineCoef(yValue, derivOrderY);
		
		logger.trace("xSplineCoeffs: " + Arrays.toString(xSplineCoeffs));
		logger.trace("ySplineCoeffs: " + Arrays.toString(ySplineCoeffs));
		
		//flattened outer product of the X and Y coefficients
		int xIndex=0;
		for (double xCoeff : xSplineCoeffs) {
			int yIndex=0;
			for (double yCoeff : ySplineCoeffs) {
				// x-major layout: the index is xIndex*ny + yIndex; with ny = 4, x=1 and y=2 fall
				// at index 6.
				bisplineCoeffsArray[xIndex * ySplineCoeffs.length + yIndex] =   xCoeff * yCoeff;
				yIndex++;
			}
			xIndex++;
		}
		
	}
	

	/**
	 * Getter method for the coefficients
	 * 
	 * @return a copy of the flattened coefficients of the bispline at the
	 * last point set by setBisplineCoeffs.
	 */
	public double[] getBisplineCoeffsArray() {
		return bisplineCoeffsArray.clone();
	}
	
	/**
	 * @param paramIndex specify the index of the parameter in 
	 * the polynomial, translated into an index into the
	 * flatenned array of coefficients.
	 * 
	 * @return the partial derivative of the model with respect 
	 * to the parameter which has the given index.
	 */
	private double calcPartialDerivWrtParam(int paramIndex) {
		//flattened, so each variable is independent of the other, 
		//ie. it's just the coefficients.
		return bisplineCoeffsArray[paramIndex];
	}
	
	/**
	 * @param covar the up diagonals of the square root of the covariance matrix coming from
	 * the house holder transformation.
	 */
	public void setSqrtCovar(double[][] covar) {
		this.sqrtCovar=ArrayCloneUtils.cloneMultiDimPrimitiveArray(covar);
	}
	
	
	/**
	 * @param splineCoeffs the parameters of the spline
	 */
	public void setBisplineParams(double[] splineCoeffs) {
		bisplineParams=splineCoeffs.clone();
	}
	
	
	/**
	 * @param x
	 * @param y
	 * @param withError set this to true if the error is required
	 * @return a length 2 array where array[0] is the z fit to the spline and array[1] 
	 *  is the computed error.
	 */
	public synchronized double[] getModelValue(final double x, final double y, boolean withError) {
		double[] result= new double[2];
		
		//set bisplineCoeffsArray for a new xy value...
		setBisplineCoeffs(x, y, 0, 0);
		
		//z value is the dot product:
		result[0]=HouseholderCommonLeastSquares.dotQuick( bisplineCoeffsArray, bisplineParams );
		
		
		if (withError) {
			//uses this.bisplineCoeffsArray computed earlier
			result[1]=computeModelError();	
		}
		
		
		return result;
	}
	
	/**
	 * Needs setBisplineCoeffs to have been called for the point first. If neither sqrtCovar nor
	 * errors are set, the error is 0.
	 */
	private double computeModelError() {
		//evaluate the model and compute the error (if Rxx householder available)
		double result=0.0d;		
		
		if (sqrtCovar != null) {
			
			logger.trace("computing errors from full Householder covariance with std = " + std + " ... ");
			
			// A single row holds the packed lower triangle by rows: row i takes i+1 entries, so
			// entries 0, 1-2 and 3-5 hold rows 0, 1 and 2.
			if (sqrtCovar.length == 1 && sqrtCovar[0].length > 1) {
				//then we have a full 1d array to work with
				int precalcSqrtCovarIdx=0;
				double sum=0.0;
				// The loop bound comes from bisplineParams, so the parameter errors need not be set
				// when sqrtCovar is used.
				for (int i=0;i<bisplineParams.length; i++) {
					
					double e = 0;
					for (int j=0;j<=i;j++) {
						e += ( sqrtCovar[0][precalcSqrtCovarIdx] * bisplineCoeffsArray[j] );
						precalcSqrtCovarIdx++;
					}
					sum += e*e;
				}
				double sdev=1.0;
				// A std of zero or less leaves the sum unscaled.
				if (std>0.0) sdev=std;
				
				result = sum * sdev * sdev;
				
			} else {
				//full square matrix to work with
				
				double sum=0.0;
				for (int i=0;i<bisplineParams.length; i++) {
					
					double e = 0;
					for (int j=0;j<=i;j++) {
						// Entry j,i-j is read as the (i-j)th up-diagonal from row j, that is
						// element (j,i) of the square-root matrix.
						e += ( sqrtCovar[j][i-j] * bisplineCoeffsArray[j] );
					}
					sum += e*e;
				}
				double sdev=1.0;
				if (std>0.0) sdev=std;
				
				result = sum * sdev * sdev;				
			}

		} else if ( bisplineParamErrs != null ) {
			logger.trace("computing errors from diagonal elements only; bisplineParamErrs: " + Arrays.toString(bisplineParamErrs));
			
			//use diagonal elements only, these are the individual errors on each parameter
			double[] e= new double[bisplineParamErrs.length];
			
			for (int i=0;i<bisplineParamErrs.length; i++) {
				// Diagonal-only case: the parameter errors are treated as independent, so the
				// variance is the sum of (err_i * coeff_i)^2.
				e[i]= bisplineParamErrs[i] * calcPartialDerivWrtParam(i);
			}

			result = HouseholderCommonLeastSquares.dotQuick( e, e );
		}

		
		// Values at or below Double.MIN_VALUE, including 0, are returned without taking the square
		// root.
		if (result>Double.MIN_VALUE) {
			result = Math.sqrt(result); //standard error expected on output
		}
		
		return result;		
	}

	/**
	 * Allocate the errors on the bispline params
	 */
	public void setBisplineParamErrs(double[] coeffErrors) {
		bisplineParamErrs=coeffErrors.clone();
	}
	
	
	/**
	 * Allocate the standard deviation in preparation for evaluation of the model error
	 * 
	 * @param std true standard deviation of the errors to be used when scaling the error <b>only</b>
	 * if a Householder Rxx solution is available
	 * 
	 */
	public void setStd(double std) {
		this.std=std;
	}
	
	
}
