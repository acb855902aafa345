/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu5.du10.empiricallsfv2.householder.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;

public interface OpticalCorrectionsHH extends gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections {
    HouseholderSolution getHouseholderInfo();
    void setHouseholderInfo(HouseholderSolution householderInfo);
}
