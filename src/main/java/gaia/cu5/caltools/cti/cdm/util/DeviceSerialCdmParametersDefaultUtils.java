package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Static utility routines to generate objects holding zero-padded
 * initial guesses of device-serialised CDM parameters
 */
public class DeviceSerialCdmParametersDefaultUtils {

	/**
	 * Creates an initial guess for the device-attributed CDM03 parameters
	 * for a given CCD row and CCD strip
	 * 
	 * @param ccdRowDefault, default CCD row
	 * @param ccdStripDefault, default CCD strip
	 *                                
	 * @return Device-attributed CDM03 parameters
	 */
	public static DeviceSerialCdmParameters getDefaultDeviceCdm03Parameters(CCD_ROW ccdRowDefault, CCD_STRIP ccdStripDefault){
		
		// Both enums are needed to derive the row and strip numbers; if either is null an NPE with
		// a message is thrown instead.
		if(ccdRowDefault != null && ccdStripDefault != null){	
			
			// dm instantiation:
			DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();
			
			// The number of the CCD-row
		    deviceCdmPars.setCcdRow(ccdRowDefault.getCcdRowNumber());
		        
		    // The number of the CCD-strip
		    deviceCdmPars.setCcdStrip(ccdStripDefault.getCcdStripNumber());
		        
		    // The charge volume coeffcients
		    double[] chargeVolumeCoeffDefault = new double[1]; 
		    // One zero coefficient, paired with a one-element error array of the same length.
		    chargeVolumeCoeffDefault[0] = 0.0; 
		    deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffDefault);
		    
		    double[] chargeVolumeCoeffErrDefault = new double[1]; 
		    chargeVolumeCoeffErrDefault[0] = 0.0; 
		    deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrDefault);
		    
		    // Retrapping
		    boolean retrappingDefault = true;
		    deviceCdmPars.setRetrapping(retrappingDefault);
		        
		    // The CDM parameters array: in this case consisting of a single-zero padded CDM03 parameter set
		    Cdm03Parameters[] defaultParamsArray = new Cdm03ParametersImpl[1];
		    // One zero-filled species, so the device starts with no modelled trapping.
		    defaultParamsArray[0] = Cdm03ParametersDefaultUtils.getDefaultCdm03Parameters();
		        
			deviceCdmPars.setCdmParameters(defaultParamsArray);
			
			return deviceCdmPars;
			
		}else{
			throw new NullPointerException("CCDRow is null or CCD Strip is null");
		}
	}
}
