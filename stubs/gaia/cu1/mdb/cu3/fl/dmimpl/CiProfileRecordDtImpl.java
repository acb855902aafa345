/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.RecordDtImpl;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;

public class CiProfileRecordDtImpl extends RecordDtImpl implements CiProfileRecordDt {
    private byte ccdRow;
    private short ccdStrip;
    private float[] ciProfileLut;
    private int[] ciProfileLutCounts;
    private float[] ciProfileLutErrs;
    private short injectionLength;
    private int injectionPeriod;
    private short lineOffset;
    private CiProfileRecordStatus status;
    public byte getCcdRow() {
        return ccdRow;
    }
    public short getCcdStrip() {
        return ccdStrip;
    }
    public float[] getCiProfileLut() {
        return ciProfileLut;
    }
    public int[] getCiProfileLutCounts() {
        return ciProfileLutCounts;
    }
    public float[] getCiProfileLutErrs() {
        return ciProfileLutErrs;
    }
    public short getInjectionLength() {
        return injectionLength;
    }
    public int getInjectionPeriod() {
        return injectionPeriod;
    }
    public short getLineOffset() {
        return lineOffset;
    }
    public CiProfileRecordStatus getStatus() {
        return status;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(short p0) {
        this.ccdStrip = p0;
    }
    public void setCiProfileLut(float[] p0) {
        this.ciProfileLut = p0;
    }
    public void setCiProfileLutCounts(int[] p0) {
        this.ciProfileLutCounts = p0;
    }
    public void setCiProfileLutErrs(float[] p0) {
        this.ciProfileLutErrs = p0;
    }
    public void setInjectionLength(short p0) {
        this.injectionLength = p0;
    }
    public void setInjectionPeriod(int p0) {
        this.injectionPeriod = p0;
    }
    public void setLineOffset(short p0) {
        this.lineOffset = p0;
    }
    public void setStatus(CiProfileRecordStatus p0) {
        this.status = p0;
    }
}
