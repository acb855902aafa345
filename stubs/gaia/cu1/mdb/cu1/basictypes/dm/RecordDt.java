/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface RecordDt extends GaiaRoot {
    long getAlMax();
    long getAlMin();
    long getEndTime();
    long getStartTime();
    void setAlMax(long p0);
    void setAlMin(long p0);
    void setEndTime(long p0);
    void setStartTime(long p0);
}
