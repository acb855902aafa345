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
    public void setAutoRecordStatus(byte p0) {
        this.autoRecordStatus = p0;
    }
    public void setChisq(double p0) {
        this.chisq = p0;
    }
    public void setComponentAmplitudeSolutions(ComponentAmplitudeSolution[] p0) {
        this.componentAmplitudeSolutions = p0;
    }
    public void setDataTimeRange(BasicObmtInterval p0) {
        this.dataTimeRange = p0;
    }
    public void setDof(int p0) {
        this.dof = p0;
    }
    public void setEndTime(long p0) {
        this.endTime = p0;
    }
    public void setNumDataPoints(long p0) {
        this.numDataPoints = p0;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
    public void setStatus(SolutionStatus p0) {
        this.status = p0;
    }
}
