/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dmimpl;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;

public class SerialCdmParameterLibraryImpl implements SerialCdmParameterLibrary, java.io.Serializable {
    private DeviceSerialCdmParameters[] deviceParameters;
    private ODCQualificationStatus autoQualificationStatus;
    private ODCLibraryStatus libraryStatus;
    private long obmtStartTime;
    private long solutionId;
    public DeviceSerialCdmParameters[] getDeviceParameters() {
        return deviceParameters;
    }
    public void setDeviceParameters(DeviceSerialCdmParameters[] p0) {
        this.deviceParameters = p0;
    }
    public ODCQualificationStatus getAutoQualificationStatus() {
        return autoQualificationStatus;
    }
    public ODCLibraryStatus getLibraryStatus() {
        return libraryStatus;
    }
    public long getObmtStartTime() {
        return obmtStartTime;
    }
    public void setAutoQualificationStatus(ODCQualificationStatus p0) {
        this.autoQualificationStatus = p0;
    }
    public void setLibraryStatus(ODCLibraryStatus p0) {
        this.libraryStatus = p0;
    }
    public void setObmtStartTime(long p0) {
        this.obmtStartTime = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
