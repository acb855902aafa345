/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;

public interface CiProfileRecordDt extends RecordDt {
    byte getCcdRow();
    short getCcdStrip();
    float[] getCiProfileLut();
    int[] getCiProfileLutCounts();
    float[] getCiProfileLutErrs();
    short getInjectionLength();
    int getInjectionPeriod();
    short getLineOffset();
    CiProfileRecordStatus getStatus();
    void setAcMax(float p0);
    void setAcMin(float p0);
    void setCcdRow(byte p0);
    void setCcdStrip(short p0);
    void setCiProfileLut(float[] p0);
    void setCiProfileLutCounts(int[] p0);
    void setCiProfileLutErrs(float[] p0);
    void setInjectionLength(short p0);
    void setInjectionPeriod(int p0);
    void setIsMeasured(boolean p0);
    void setIsNormalised(boolean p0);
    void setLineOffset(short p0);
    void setStatus(CiProfileRecordStatus p0);
}
