package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.SerialCdmParameterLibraryImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility routines to generate objects holding zero-padded
 * initial guesses of serialised CDM library
 */
public class SerialCdmParameterDefaultLibraryUtil {
	

	/**
	 * Creates a library holding zero-padded serial CDM parameters for the single device ROW2/AF2
	 * 
	 * @return library with zero-padded device CDM03 parameters
	 */
	public static SerialCdmParameterLibrary getDefaultDeviceSerialCdm03Parameters(long solutionId, ODCQualificationStatus autoQualificationStatus, ODCLibraryStatus libraryStatus, long obmtStartTime){
		
		// Both statuses are null-checked; the statuses, id and start time are written to the
		// library.
		if(autoQualificationStatus != null && libraryStatus != null){
			SerialCdmParameterLibrary deviceSerialCdmPars = new SerialCdmParameterLibraryImpl();
			
			deviceSerialCdmPars.setAutoQualificationStatus(autoQualificationStatus);
			deviceSerialCdmPars.setLibraryStatus(libraryStatus);
			deviceSerialCdmPars.setSolutionId(solutionId);
			deviceSerialCdmPars.setObmtStartTime(obmtStartTime);
			
			// Default parameters array of 1 device CDM03 paremeters
			DeviceSerialCdmParameters[] defaultDeviceSerialParamsArray = new DeviceSerialCdmParametersImpl[1];
			
			// Only the single device ROW2/AF2 is filled in, so this library does not cover the
			// full focal plane.
			CCD_STRIP ccdStripTest = CCD_STRIP.AF2;
			CCD_ROW ccdRowTest = CCD_ROW.ROW2;
			
			defaultDeviceSerialParamsArray[0] = DeviceSerialCdmParametersDefaultUtils.getDefaultDeviceCdm03Parameters(ccdRowTest, ccdStripTest);

			deviceSerialCdmPars.setDeviceParameters(defaultDeviceSerialParamsArray);
			
			return deviceSerialCdmPars;
		}else{
			throw new NullPointerException("ODCQualificationStatus or ODCLibraryStatus (or both) are null");
		}
		
		
	}
	
	
	/**
	 * Creates a {@link SerialCdmParameterLibrary} with default serial-device parameters
	 * for all SM, AF and XP devices, given the library solution id, statuses and an associated
	 * OBMT start time
	 * 
	 * @param solutionId
	 * @param autoQualificationStatus
	 * @param libraryStatus
	 * @param obmtStartTime
	 */
	public static SerialCdmParameterLibrary getDefaultSerialCdmParameterLibrary(long solutionId, ODCQualificationStatus autoQualificationStatus, ODCLibraryStatus libraryStatus, long obmtStartTime) {
		
		
		// A null status is rejected before anything is built, so a partial library is never
		// returned.
		if(autoQualificationStatus != null && libraryStatus != null){
			
			SerialCdmParameterLibrary library = new SerialCdmParameterLibraryImpl();
			
			library.setAutoQualificationStatus(autoQualificationStatus);
			library.setLibraryStatus(libraryStatus);
			library.setSolutionId(solutionId);
			library.setObmtStartTime(obmtStartTime);
					
			List<DeviceSerialCdmParameters> defaultDeviceSerialParamsList = new ArrayList<>();
			
			// One entry per SM, AF and XP device, in the order LibraryUtil returns them.
			for (Device dev : LibraryUtil.getSmAfXpDevices()) {
				CCD_ROW ccdRow = dev.getCcdRow();
				CCD_STRIP ccdStrip = dev.getCcdStrip();
				defaultDeviceSerialParamsList.add(DeviceSerialCdmParametersDefaultUtils.getDefaultDeviceCdm03Parameters(ccdRow, ccdStrip));
			}
				
			// The array is sized from the list, so its length equals the device count.
			DeviceSerialCdmParameters[] defaultDeviceParamsArray = defaultDeviceSerialParamsList.toArray(new DeviceSerialCdmParameters[defaultDeviceSerialParamsList.size()]);
				
			library.setDeviceParameters(defaultDeviceParamsArray);
				
			return library;
			
		}else{
			throw new NullPointerException("ODCQualificationStatus is null or ODCLibraryStatus is null");
		}
		
	}
		
}
