/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu5.du10.empiricallsfv2.householder.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.OpticalCorrectionsImpl;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

public class OpticalCorrectionsHHPartialImpl extends OpticalCorrectionsImpl implements OpticalCorrectionsHHPartial {
    private HouseholderSolution householderInfo;
    public HouseholderSolution getHouseholderInfo() {
        return householderInfo;
    }
    public void setHouseholderInfo(HouseholderSolution householderInfo) {
        this.householderInfo = householderInfo;
    }
}
