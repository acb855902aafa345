package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;

/**
 * Static Utility Methods for Creating a Initial Guess of CDM03 Parameters for the 
 * two species T1 and T2
 */
public class Cdm03ParametersInitialUtil {
	
    /**
     * Creates an initial guess of CDM03 parameters for the species T1
     * 
     * @return Cdm03Parameters for species T1
     */
    public static Cdm03Parameters getInitialT1Cdm03Parameters(){
           
    	// Default species index
    	short speciesIndex = 0;
    	
    	// Single-species set; T1 and T2 are kept in separate objects, each using index 0 of its
    	// own arrays.
    	Cdm03Parameters cdmParsT1 = new Cdm03ParametersImpl();
    	
    	// The start pixel positions for the modelled species
        short[] startPositions = new short[1];
        startPositions[speciesIndex] = 0;
        cdmParsT1.setStartPositions(startPositions);
        
        // The trap densities:
        double[] trapDensity = new double[1];
        // T1 trap density of 0.3, with an error of 0.03, about 10 percent.
        trapDensity[speciesIndex] = 0.3;
        cdmParsT1.setTrapDensity(trapDensity);
        
        double[] trapDensityError = new double[1];
        trapDensityError[speciesIndex] = 0.03; 
        cdmParsT1.setTrapDensityError(trapDensityError);
        
        double captureCrossSection = 1.0; 
        cdmParsT1.setCaptureCrossSection(captureCrossSection);
        
        double captureCrossSectionError = 0.5; 
        cdmParsT1.setCaptureCrossSectionError(captureCrossSectionError);
        
        // Release timescale in seconds: 1.81e-7 s is 0.181 microseconds, the unit used when
        // printed.
        double releaseTimescale = 1.81e-7; 
        cdmParsT1.setReleaseTimescale(releaseTimescale);
        
        double releaseTimescaleError = 1.4e-8; 
        cdmParsT1.setReleaseTimescaleError(releaseTimescaleError);
        
        return cdmParsT1;
                
    }
    
    /**
     * Creates an initial guess of CDM03 parameters for the species T2
     * 
     * @return Cdm03Parameters for species T2
     */
    public static Cdm03Parameters getInitialT2Cdm03Parameters(){
           
    	// Default species index
    	short speciesIndex = 0;
    	
    	// Same layout as T1; only the density and the release timescale differ.
    	Cdm03Parameters cdmParsT2 = new Cdm03ParametersImpl();
    	
    	// The start pixel positions for the modelled species
        short[] startPositions = new short[1];
        startPositions[speciesIndex] = 0;
        cdmParsT2.setStartPositions(startPositions);
        
        // The trap densities:
        double[] trapDensity = new double[1];
        // T2 density of 2.28, about 7.6 times the T1 density of 0.3.
        trapDensity[speciesIndex] = 2.28;
        cdmParsT2.setTrapDensity(trapDensity);
        
        double[] trapDensityError = new double[1];
        trapDensityError[speciesIndex] = 0.13; 
        cdmParsT2.setTrapDensityError(trapDensityError);
        
        double captureCrossSection = 1.0; 
        cdmParsT2.setCaptureCrossSection(captureCrossSection);
        
        double captureCrossSectionError = 0.5; 
        cdmParsT2.setCaptureCrossSectionError(captureCrossSectionError);
        
        // 0.58e-7 s is 0.058 microseconds, shorter than the T1 release timescale.
        double releaseTimescale = 0.58e-7; 
        cdmParsT2.setReleaseTimescale(releaseTimescale);
        
        double releaseTimescaleError = 0.2e-8; 
        cdmParsT2.setReleaseTimescaleError(releaseTimescaleError);
        
        return cdmParsT2;
                
    }
    
}
