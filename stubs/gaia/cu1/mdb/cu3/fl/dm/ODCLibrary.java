/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface ODCLibrary extends GaiaRoot {
    ODCQualificationStatus getAutoQualificationStatus();
    ODCLibraryStatus getLibraryStatus();
    long getObmtStartTime();
    void setAutoQualificationStatus(ODCQualificationStatus autoQualificationStatus);
    void setLibraryStatus(ODCLibraryStatus libraryStatus);
    void setObmtStartTime(long obmtStartTime);
}
