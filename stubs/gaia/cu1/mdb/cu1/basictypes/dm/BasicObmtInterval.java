/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface BasicObmtInterval extends GaiaRoot {
    long getEndTime();
    long getStartTime();
    void setEndTime(long endTime);
    void setStartTime(long startTime);
}
