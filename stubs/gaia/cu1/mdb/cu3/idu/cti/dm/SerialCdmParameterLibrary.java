/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dm;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibrary;

public interface SerialCdmParameterLibrary extends ODCLibrary {
    DeviceSerialCdmParameters[] getDeviceParameters();
    void setDeviceParameters(DeviceSerialCdmParameters[] deviceParameters);
}
