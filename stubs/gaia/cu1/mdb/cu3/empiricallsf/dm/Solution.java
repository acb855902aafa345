/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu1.tools.dm.GaiaRoot;

public interface Solution extends GaiaRoot {
    byte getAutoRecordStatus();
    double getChisq();
    ComponentAmplitudeSolution[] getComponentAmplitudeSolutions();
    BasicObmtInterval getDataTimeRange();
    int getDof();
    long getEndTime();
    long getNumDataPoints();
    long getStartTime();
    SolutionStatus getStatus();
    void setAutoRecordStatus(byte p0);
    void setChisq(double p0);
    void setComponentAmplitudeSolutions(ComponentAmplitudeSolution[] p0);
    void setDataTimeRange(BasicObmtInterval p0);
    void setDof(int p0);
    void setEndTime(long p0);
    void setNumDataPoints(long p0);
    void setStartTime(long p0);
    void setStatus(SolutionStatus p0);
}
