package gaia.cu5.caltools.util;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.phot.CoreFluxConversions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between G magnitude errors and flux errors using linear error propagation.
 */
public class GMagErrorUtils {

	protected static Logger logger = LoggerFactory.getLogger(GMagErrorUtils.class);

	/**
	 * Convert the magnitude error to flux error using the nominal
	 * magnitude zeropoint.
	 * 
	 * @param gMag
	 * @param gMagError
	 * @return gFluxError
	 */
	public static double getGFluxErrorWithNominalGpdbZeroPoint( double gMag, double gMagError ) {
		return getGFluxError( gMag, gMagError, BasicParam.Satellite.MAGNITUDE_ZEROPOINT );
	}
	
	/**
	 * Convert the magnitude error to flux error.
	 * 
	 * @param gMag
	 * @param gMagError
	 * @param zeroPoint
	 * @return gFluxError
	 */
	public static double getGFluxError( double gMag, double gMagError, double zeroPoint ) {
		
        double flux = CoreFluxConversions.getFlux( gMag, zeroPoint );
        // First-order error propagation from the magnitude m = zp - 2.5 log10(F): dF = ln(10)/2.5
        // * F * dm. For example dm = 0.01 gives about 0.92% of the flux.
        double fluxErr = Math.log( 10. ) / 2.5 * flux * gMagError;
        return fluxErr;
	}

	/**
	 * Convert the flux error to magnitude error. Returns NaN for a zero flux.
	 * 
	 * @param flux
	 * @param fluxError
	 * @return gMagError
	 */
	public static double getGMagError( double flux, double fluxError ) {
		// A zero flux would divide by zero, so NaN is returned instead of an infinity.
		if ( flux == 0.0 ) {
			return Double.NaN;
		}
		// The inverse of the propagation above: dm = 2.5/ln(10) * dF / F, which is about 1.0857
		// times the relative error.
		double gMagErr = 2.5 / Math.log( 10. ) * ( 1.0 / flux ) * fluxError;
		return gMagErr;
	}
}
