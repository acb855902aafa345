package gaia.cu5.caltools.cti.cdm.util;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.SerialCdmParameterLibraryImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility routines to generate objects holding initial
 * guesses of serialised CDM parameters
 */
public class SerialCdmParameterInitialLibraryUtil {
	
	/**
	 * Creates a {@link SerialCdmParameterLibrary} with initial-device parameters
	 * for all SM, AF and XP devices, given the library solution id, statuses and an associated
	 * OBMT start time
	 * 
	 * @param solutionId
	 * @param autoQualificationStatus
	 * @param libraryStatus
	 * @param obmtStartTime
	 */
	public static SerialCdmParameterLibrary getAllInitialDeviceSerialCdm03Parameters(long solutionId, ODCQualificationStatus autoQualificationStatus, ODCLibraryStatus libraryStatus, long obmtStartTime) {
		
		// The statuses are checked up front; solutionId and obmtStartTime are stored as given,
		// with no range check.
		if(autoQualificationStatus != null && libraryStatus != null){
			SerialCdmParameterLibrary library = new SerialCdmParameterLibraryImpl();
			library.setAutoQualificationStatus(autoQualificationStatus);
			library.setLibraryStatus(libraryStatus);
			library.setSolutionId(solutionId);
			library.setObmtStartTime(obmtStartTime);
					
			List<DeviceSerialCdmParameters> deviceSerialParamsList = new ArrayList<>();
			
			// Each device gets its own fresh two-species T1/T2 guess, so no object is shared
			// between devices.
			for (Device dev : LibraryUtil.getSmAfXpDevices()) {
				CCD_ROW ccdRow = dev.getCcdRow();
				CCD_STRIP ccdStrip = dev.getCcdStrip();
				deviceSerialParamsList.add(DeviceSerialCdmParametersInitialUtils.getInitialDeviceCdm03Parameters(ccdRow, ccdStrip));
			}
				
			// The array has one element per SM, AF and XP device, in device iteration order.
			DeviceSerialCdmParameters[] defaultDeviceParamsArray = deviceSerialParamsList.toArray(new DeviceSerialCdmParameters[deviceSerialParamsList.size()]);
				
			library.setDeviceParameters(defaultDeviceParamsArray);
				
			return library;
			
		}else{
			throw new NullPointerException("ODCQualificationStatus is null or ODCLibraryStatus is null");
		}
		
	}

}
