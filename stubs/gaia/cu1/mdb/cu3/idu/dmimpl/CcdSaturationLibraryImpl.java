/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;

public class CcdSaturationLibraryImpl implements gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary, java.io.Serializable {
    private CcdPerformance[] ccdPerformanceRecords;
    private CcdSaturation[] ccdSaturationRecords;
    private ODCQualificationStatus autoQualificationStatus;
    private ODCLibraryStatus libraryStatus;
    private long obmtStartTime;
    private long solutionId;
    public CcdPerformance[] getCcdPerformanceRecords() {
        return ccdPerformanceRecords;
    }
    public CcdSaturation[] getCcdSaturationRecords() {
        return ccdSaturationRecords;
    }
    public void setCcdPerformanceRecords(CcdPerformance[] p0) {
        this.ccdPerformanceRecords = p0;
    }
    public void setCcdSaturationRecords(CcdSaturation[] p0) {
        this.ccdSaturationRecords = p0;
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
