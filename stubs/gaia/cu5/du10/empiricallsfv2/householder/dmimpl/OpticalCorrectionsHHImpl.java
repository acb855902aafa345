/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu5.du10.empiricallsfv2.householder.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

public class OpticalCorrectionsHHImpl implements OpticalCorrectionsHH, java.io.Serializable {
    private HouseholderSolution householderInfo;
    private long basisComponentSetId;
    private byte ccdRow;
    private byte ccdStrip;
    private byte fov;
    private byte gate;
    private long meanLsfId;
    private byte winClass;
    private byte autoRecordStatus;
    private double chisq;
    private ComponentAmplitudeSolution[] componentAmplitudeSolutions;
    private BasicObmtInterval dataTimeRange;
    private int dof;
    private long endTime;
    private long numDataPoints;
    private long startTime;
    private SolutionStatus status;
    private long solutionId;
    public HouseholderSolution getHouseholderInfo() {
        return householderInfo;
    }
    public void setHouseholderInfo(HouseholderSolution p0) {
        this.householderInfo = p0;
    }
    public long getBasisComponentSetId() {
        return basisComponentSetId;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public byte getFov() {
        return fov;
    }
    public byte getGate() {
        return gate;
    }
    public long getMeanLsfId() {
        return meanLsfId;
    }
    public byte getWinClass() {
        return winClass;
    }
    public void setBasisComponentSetId(long p0) {
        this.basisComponentSetId = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public void setGate(byte p0) {
        this.gate = p0;
    }
    public void setMeanLsfId(long p0) {
        this.meanLsfId = p0;
    }
    public void setWinClass(byte p0) {
        this.winClass = p0;
    }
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
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
