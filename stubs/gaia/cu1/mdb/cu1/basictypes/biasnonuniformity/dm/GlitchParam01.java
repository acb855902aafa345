/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface GlitchParam01 extends GlitchParam {
    void setDeltaGlitchLim(double deltaGlitchLim);
}
