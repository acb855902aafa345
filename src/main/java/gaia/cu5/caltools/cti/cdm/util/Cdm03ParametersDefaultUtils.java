package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;

/**
 * Static utility routines to generate objects holding zero-padded
 * initial guesses of CDM03 parameters
 */
public class Cdm03ParametersDefaultUtils{
	

	/**
	 * Creates an initial guess of zero parameters for a set of CDM parameters
	 * 
	 * @return zero-padded Cdm03Parameters
	 */
	public static Cdm03Parameters getDefaultCdm03Parameters(){
		
		// The default species index (starting from 0)
		short speciesIndex = 0; 
		
		// Every array holds one element, matching the single species at index 0.
		Cdm03Parameters cdmPars = new Cdm03ParametersImpl();
		short[] startPositions = new short[1];
		startPositions[speciesIndex] = 0;
		cdmPars.setStartPositions(startPositions);
		
		double[] trapDensity = new double[1];
		trapDensity[speciesIndex] = 0.0;
		cdmPars.setTrapDensity(trapDensity);
		
		double[] trapDensityError = new double[1];
		trapDensityError[speciesIndex] = 0.0; 
		cdmPars.setTrapDensityError(trapDensityError);
		
		// All values are zero, so this set has no charge-trapping effect and serves only as a
		// starting placeholder.
		double captureCrossSection = 0.0; 
		cdmPars.setCaptureCrossSection(captureCrossSection);
		
		double captureCrossSectionError = 0.0; 
		cdmPars.setCaptureCrossSectionError(captureCrossSectionError);
		
		double releaseTimescale = 0.0; 
		cdmPars.setReleaseTimescale(releaseTimescale);
		
		double releaseTimescaleError = 0.0; 
		cdmPars.setReleaseTimescaleError(releaseTimescaleError);
		
		return cdmPars;
	}
		
}
