package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Static utility routines to generate objects holding initial
 * guesses of device-serialised CDM parameters
 */
public class DeviceSerialCdmParametersInitialUtils {
	
	/**
	 * Creates an initial guess for the device-attributed CDM03 parameters
	 * for a given CCD row and CCD strip
	 * 
	 * @param ccdRowInitial
	 * @param ccdStripInitial
	 *                                
	 * @return Device-attributed CDM03 parameters
	 */
	public static DeviceSerialCdmParameters getInitialDeviceCdm03Parameters(CCD_ROW ccdRowInitial, CCD_STRIP ccdStripInitial){
		
		// Both arguments are dereferenced below, so a null is rejected with an explicit NPE.
		if(ccdRowInitial != null && ccdStripInitial != null){
			
			// dm instantiation:
			DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();
			
			// The number of the CCD-row
		    deviceCdmPars.setCcdRow(ccdRowInitial.getCcdRowNumber());
		        
		    // The number of the CCD-strip
		    deviceCdmPars.setCcdStrip(ccdStripInitial.getCcdStripNumber());
		        
		    // The charge volume coeffcients
		    double[] chargeVolumeCoeffInitial = new double[1]; 
		    // Coefficient and error arrays must have equal length, because the printer indexes
		    // both with the same i.
		    chargeVolumeCoeffInitial[0] = 0.71; 
		    deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
		    
		    double[] chargeVolumeCoeffErrInitial = new double[1]; 
		    chargeVolumeCoeffErrInitial[0] = 1.0e-2; 
		    deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrInitial);
		    
		    // Retrapping
		    boolean retrappingInitial = true;
		    deviceCdmPars.setRetrapping(retrappingInitial);
		        
		    // The CDM parameters array: in this case consisting of two CDM03 parameter sets
		    Cdm03Parameters[] initialParamsArray = new Cdm03ParametersImpl[2];
		    
		    // Parameter array for species T1 and T2:
		    initialParamsArray[0] = Cdm03ParametersInitialUtil.getInitialT1Cdm03Parameters();
		    // The order is fixed: index 0 is T1 and index 1 is T2; the printed trap numbers follow
		    // this order, starting at 1.
		    initialParamsArray[1] = Cdm03ParametersInitialUtil.getInitialT2Cdm03Parameters();
		        
			deviceCdmPars.setCdmParameters(initialParamsArray);
			
			return deviceCdmPars;	
		}else{
			throw new NullPointerException("Incorrect entry device, CCDRow is null or CCD Strip is null");
		}
	}
}
