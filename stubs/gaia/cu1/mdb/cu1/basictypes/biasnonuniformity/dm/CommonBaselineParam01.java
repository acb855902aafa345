/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface CommonBaselineParam01 extends CommonBaselineParam {
    void setOffsetWrtPrescan(double offsetWrtPrescan);
}
