/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;

public class BiasNUCalibrationLibraryImpl extends ODCLibraryImpl implements gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary {
    private DeviceParam03[] deviceParameters;
    public DeviceParam03[] getDeviceParameters() {
        return deviceParameters;
    }
    public void setDeviceParameters(DeviceParam03[] deviceParameters) {
        this.deviceParameters = deviceParameters;
    }
}
