/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dmimpl;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibrary;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Common part of the calibration libraries (abstract: ODCLibrary itself has no implementation to make). */
public abstract class ODCLibraryImpl extends GaiaRootImpl implements ODCLibrary {
    private static final long serialVersionUID = 1L;
    private ODCQualificationStatus autoQualificationStatus;
    private ODCLibraryStatus libraryStatus;
    private long obmtStartTime;
    public ODCQualificationStatus getAutoQualificationStatus() {
        return autoQualificationStatus;
    }
    public ODCLibraryStatus getLibraryStatus() {
        return libraryStatus;
    }
    public long getObmtStartTime() {
        return obmtStartTime;
    }
    public void setAutoQualificationStatus(ODCQualificationStatus autoQualificationStatus) {
        this.autoQualificationStatus = autoQualificationStatus;
    }
    public void setLibraryStatus(ODCLibraryStatus libraryStatus) {
        this.libraryStatus = libraryStatus;
    }
    public void setObmtStartTime(long obmtStartTime) {
        this.obmtStartTime = obmtStartTime;
    }
}
