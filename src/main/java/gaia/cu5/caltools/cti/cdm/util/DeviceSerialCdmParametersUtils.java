package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for DeviceSerialCdmParameters data model class.
 *
 */
public class DeviceSerialCdmParametersUtils {

    // Common SPACE:
    private static final String SPACE = " ";

    // Formatting for the CDM parameters:
    
    // String format for the charge volume coefficients
    private static final String CHARGE_VOLUME_FORMAT = "Charge volume coefficient %d: %.4f +/- %.4f";
        
    // String format for the trap capture cross-sections
    private static final String CAPTURE_CROSS_SECTION_FORMAT = "Trap %d capture cross-section: %.4e +/- %.4e";
        
    // String for the trap release timescales
    private static final String RELEASE_TIMESCALE_FORMAT = "Trap %d release timescale: %.5f +/- %.5f [microseconds].";
    
    // String format for the trap densities
    private static final String TRAP_DENSITY_FORMAT = "Trap %d (average) density: %.5f +/- %.5f [per pixel].";

	/**
	 * Create a list of <code>String</code>, briefly describing the stored parameters.
	 * 
	 * @param params the CDM parameter object
	 * 
	 * @return List of CDM parameters
	 */
	public static List<String> toString(DeviceSerialCdmParameters params) {
	    
	    // Reporting the device from where the solution is attributed:
	    List<String> paramsDescription = new ArrayList<>();
	    // Prints the stored row and strip numbers, not enum names.
	    paramsDescription.add("CDM parameters for device " + params.getCcdRow() + SPACE + params.getCcdStrip() + " :");
	    
	    // Including bit for the retrapping mode:
	    paramsDescription.add("Calibration retrapping mode: " + params.getRetrapping());
	    
	    // Fill the string formats for the charge volume coefficients and their errors
	    for( int i = 0; i <  params.getChargeVolumeCoeff().length; i++ ){
	        // Needs the error array to be at least as long as the coefficient array, or an index
	        // exception is thrown; the labels count from 1.
	        paramsDescription.add(String.format(CHARGE_VOLUME_FORMAT, i+1, params.getChargeVolumeCoeff()[i], params.getChargeVolumeCoeffError()[i]));
	    }
	    
	    // Print the total number of trap species:
	    paramsDescription.add("Number of trap species: " + params.getCdmParameters().length);
	    
	    // Loop over the trap species:
	    for (int i = 0; i<params.getCdmParameters().length; i++){
	        
	        // Calling the CDM03 parameters for the i-th trap species object:
	        Cdm03Parameters speciesPars = params.getCdmParameters()[i];
	        
	        // Formatting the string characterising the trap capture cross-sections:
	        paramsDescription.add(String.format(CAPTURE_CROSS_SECTION_FORMAT, i+1 , speciesPars.getCaptureCrossSection(), speciesPars.getCaptureCrossSectionError()));
	        
	        // Fill in the string format for the trap release timescale
	        paramsDescription.add(String.format(RELEASE_TIMESCALE_FORMAT, i+1, speciesPars.getReleaseTimescale()*1e6, speciesPars.getReleaseTimescaleError()*1e6));
	        
	        // Fill in the string format for the trap density of the first pixel-group
	        paramsDescription.add(String.format(TRAP_DENSITY_FORMAT, i+1, speciesPars.getTrapDensity()[0], speciesPars.getTrapDensityError()[0]));
	    }
	    
	    // Adding the RMS deviation and the goodness-of-fit characterisation of the solution:
	    paramsDescription.add("RMS calibration error: " + params.getRmsResidual() + " [e-/pix]");
	    // These fit statistics are printed as stored, so a library that has never been fitted
	    // shows whatever values it defaults to.
	    paramsDescription.add("Goodness-of-fit: " + params.getGoodnessOfFit());
	    paramsDescription.add("Number of data points in the LMA fit: " + params.getNumberOfMeasurements());
	    paramsDescription.add("Number of  iterations in the LMA fit: " + params.getNumberOfIterations());
	    
	    return paramsDescription;
	}
}
