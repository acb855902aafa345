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
    void setAcMax(float acMax);
    void setAcMin(float acMin);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(short ccdStrip);
    void setCiProfileLut(float[] ciProfileLut);
    void setCiProfileLutCounts(int[] ciProfileLutCounts);
    void setCiProfileLutErrs(float[] ciProfileLutErrs);
    void setInjectionLength(short injectionLength);
    void setInjectionPeriod(int injectionPeriod);
    void setIsMeasured(boolean isMeasured);
    void setIsNormalised(boolean isNormalised);
    void setLineOffset(short lineOffset);
    void setStatus(CiProfileRecordStatus status);
}
