/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;

public interface BiasNUCalibrationLibrary extends ODCLibrary {
    DeviceParam03[] getDeviceParameters();
    void setDeviceParameters(DeviceParam03[] deviceParameters);
}
