package gaia.cu5.caltools;

/**
 * Base class for CalTools, which include : ASD, AIM, Bias Determination, PSF Calibration, CCD calibration, Geometric Calibration. 
 */
public class CalTools {

	/** GDPSD version */
	public static final String VERSION = "22.1";
	
}
