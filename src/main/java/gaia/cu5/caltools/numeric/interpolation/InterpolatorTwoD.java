package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.tools.exception.GaiaInvalidDataException;

/**
 *
 * Common interface for 2D interpolators, splines, etc.
 * 
 */
public interface InterpolatorTwoD {

	/** 
	 * Set the sample to be interpolated 
	 */
	void setSample(double[] xVals, double[] yVals, double[] zVals, double[] weights);

	/**
	 * Get the interpolated value for the given coordinate (if possible)
	 * @param x
	 * @param y
	 * @return the interpolated value
	 * @throws GaiaInvalidDataException 
	 */
	double getValue(double x, double y) throws GaiaInvalidDataException;

	/**
	 * Get the interpolated values for the given coordinates (NaN if invalid!)
	 * @param xVals
	 * @param yVals
	 * @return the interpolated values
	 */
	double[] getValues(double[] xVals, double[] yVals);

}
