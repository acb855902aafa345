/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface DeviceParam03 extends DeviceParam {
    CommonBaselineParam02[] getCommonBaseline();
    FlushParam02[] getFlushes();
    GlitchParam02[] getGlitches();
    IntraTdiPhaseAnomalyParam03 getIntraTdiPhaseAnomaly();
    DeviceParamStatus getStatus();
    void setCommonBaseline(CommonBaselineParam02[] commonBaseline);
    void setFlushes(FlushParam02[] flushes);
    void setGlitches(GlitchParam02[] glitches);
    void setIntraTdiPhaseAnomaly(IntraTdiPhaseAnomalyParam03 intraTdiPhaseAnomaly);
    void setStatus(DeviceParamStatus status);
}
