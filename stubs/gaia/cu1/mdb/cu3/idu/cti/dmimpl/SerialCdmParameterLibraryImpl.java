/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dmimpl;

import gaia.cu1.mdb.cu3.fl.dmimpl.ODCLibraryImpl;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;

public class SerialCdmParameterLibraryImpl extends ODCLibraryImpl implements SerialCdmParameterLibrary {
    private DeviceSerialCdmParameters[] deviceParameters;
    public DeviceSerialCdmParameters[] getDeviceParameters() {
        return deviceParameters;
    }
    public void setDeviceParameters(DeviceSerialCdmParameters[] deviceParameters) {
        this.deviceParameters = deviceParameters;
    }
}
