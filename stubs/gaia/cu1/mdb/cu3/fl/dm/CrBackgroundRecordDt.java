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
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setDamageParam(float damageParam);
    void setDamageParamErr(float damageParamErr);
    void setIsMeasured(boolean isMeasured);
    void setIsNormalised(boolean isNormalised);
    void setReleaseResponseGradient(float releaseResponseGradient);
    void setStatus(CrBackgroundRecordStatus status);
}
