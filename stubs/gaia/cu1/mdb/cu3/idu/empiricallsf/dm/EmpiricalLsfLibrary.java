/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dm;

import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.dm.GaiaRoot;

public interface EmpiricalLsfLibrary extends GaiaRoot {
    long getEndTime();
    EmpiricalLsfSolution[] getLsfSolutions();
    long getStartTime();
    SolutionStatus getStatus();
    void setEndTime(long endTime);
    void setLsfSolutions(EmpiricalLsfSolution[] lsfSolutions);
    void setStartTime(long startTime);
    void setStatus(SolutionStatus status);
}
