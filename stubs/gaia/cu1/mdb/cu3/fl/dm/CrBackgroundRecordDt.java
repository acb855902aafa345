/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;

public interface CrBackgroundRecordDt extends RecordDt {
    byte getCcdRow();
    byte getCcdStrip();
    float[] getChargeReleaseLut();
    int[] getChargeReleaseLutCounts();
    float[] getChargeReleaseLutErrs();
    float getDamageParam();
    float getDamageParamErr();
    float getNominalInjectionLevel();
    float getReleaseResponseGradient();
    CrBackgroundRecordStatus getStatus();
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setDamageParam(float p0);
    void setDamageParamErr(float p0);
    void setIsMeasured(boolean p0);
    void setIsNormalised(boolean p0);
    void setReleaseResponseGradient(float p0);
    void setStatus(CrBackgroundRecordStatus p0);
}
