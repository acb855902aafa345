/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.Solution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class SolutionImpl extends GaiaRootImpl implements Solution {
    private byte autoRecordStatus;
    private double chisq;
    private ComponentAmplitudeSolution[] componentAmplitudeSolutions;
    private BasicObmtInterval dataTimeRange;
    private int dof;
    private long endTime;
    private long numDataPoints;
    private long startTime;
    private SolutionStatus status;
    public byte getAutoRecordStatus() {
        return autoRecordStatus;
    }
    public double getChisq() {
        return chisq;
    }
    public ComponentAmplitudeSolution[] getComponentAmplitudeSolutions() {
        return componentAmplitudeSolutions;
    }
    public BasicObmtInterval getDataTimeRange() {
        return dataTimeRange;
    }
    public int getDof() {
        return dof;
    }
    public long getEndTime() {
        return endTime;
    }
    public long getNumDataPoints() {
        return numDataPoints;
    }
    public long getStartTime() {
        return startTime;
    }
    public SolutionStatus getStatus() {
        return status;
    }
    public void setAutoRecordStatus(byte autoRecordStatus) {
        this.autoRecordStatus = autoRecordStatus;
    }
    public void setChisq(double chisq) {
        this.chisq = chisq;
    }
    public void setComponentAmplitudeSolutions(ComponentAmplitudeSolution[] componentAmplitudeSolutions) {
        this.componentAmplitudeSolutions = componentAmplitudeSolutions;
    }
    public void setDataTimeRange(BasicObmtInterval dataTimeRange) {
        this.dataTimeRange = dataTimeRange;
    }
    public void setDof(int dof) {
        this.dof = dof;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void setNumDataPoints(long numDataPoints) {
        this.numDataPoints = numDataPoints;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public void setStatus(SolutionStatus status) {
        this.status = status;
    }
}
