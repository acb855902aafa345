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
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void setLsfSolutions(EmpiricalLsfSolution[] lsfSolutions) {
        this.lsfSolutions = lsfSolutions;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public void setStatus(SolutionStatus status) {
        this.status = status;
    }
}
