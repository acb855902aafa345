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
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(short ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setCiProfileLut(float[] ciProfileLut) {
        this.ciProfileLut = ciProfileLut;
    }
    public void setCiProfileLutCounts(int[] ciProfileLutCounts) {
        this.ciProfileLutCounts = ciProfileLutCounts;
    }
    public void setCiProfileLutErrs(float[] ciProfileLutErrs) {
        this.ciProfileLutErrs = ciProfileLutErrs;
    }
    public void setInjectionLength(short injectionLength) {
        this.injectionLength = injectionLength;
    }
    public void setInjectionPeriod(int injectionPeriod) {
        this.injectionPeriod = injectionPeriod;
    }
    public void setLineOffset(short lineOffset) {
        this.lineOffset = lineOffset;
    }
    public void setStatus(CiProfileRecordStatus status) {
        this.status = status;
    }
}
