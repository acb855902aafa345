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
    void setAutoRecordStatus(byte autoRecordStatus);
    void setChisq(double chisq);
    void setComponentAmplitudeSolutions(ComponentAmplitudeSolution[] componentAmplitudeSolutions);
    void setDataTimeRange(BasicObmtInterval dataTimeRange);
    void setDof(int dof);
    void setEndTime(long endTime);
    void setNumDataPoints(long numDataPoints);
    void setStartTime(long startTime);
    void setStatus(SolutionStatus status);
}
