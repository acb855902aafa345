/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface RecordDt extends GaiaRoot {
    long getAlMax();
    long getAlMin();
    long getEndTime();
    long getStartTime();
    void setAlMax(long alMax);
    void setAlMin(long alMin);
    void setEndTime(long endTime);
    void setStartTime(long startTime);
}
