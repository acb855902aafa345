/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;

public interface HouseholderMerger {
    void addSolutions(HouseholderSolution[] sols);
    HouseholderSolution exportSolution();
    double getChi2();
    double[] getParameterErrors();
    double[] getParameters();
    double getStd();
    void solve();
}
