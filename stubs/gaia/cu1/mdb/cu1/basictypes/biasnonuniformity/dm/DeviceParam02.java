/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface DeviceParam02 extends DeviceParam {
    CommonBaselineParam02[] getCommonBaseline();
    FlushParam02[] getFlushes();
    GlitchParam02[] getGlitches();
    void setCommonBaseline(CommonBaselineParam02[] commonBaseline);
    void setFlushes(FlushParam02[] flushes);
    void setGlitches(GlitchParam02[] glitches);
}
