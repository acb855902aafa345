/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam01;

public class CommonBaselineParam01Impl extends FittedParamImpl implements CommonBaselineParam01 {
    private static final long serialVersionUID = 1L;
    private double offsetWrtPrescan;
    public void setOffsetWrtPrescan(double offsetWrtPrescan) {
        this.offsetWrtPrescan = offsetWrtPrescan;
    }
}
