/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class EmpiricalLsfLibraryImpl extends GaiaRootImpl implements gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary {
    private long endTime;
    private EmpiricalLsfSolution[] lsfSolutions;
    private long startTime;
    private SolutionStatus status;
    public long getEndTime() {
        return endTime;
    }
    public EmpiricalLsfSolution[] getLsfSolutions() {
        return lsfSolutions;
    }
    public long getStartTime() {
        return startTime;
    }
    public SolutionStatus getStatus() {
        return status;
    }
    public void setEndTime(long p0) {
        this.endTime = p0;
    }
    public void setLsfSolutions(EmpiricalLsfSolution[] p0) {
        this.lsfSolutions = p0;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
    public void setStatus(SolutionStatus p0) {
        this.status = p0;
    }
}
