/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.ChargeInjection;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class ChargeInjectionImpl extends GaiaRootImpl implements ChargeInjection {
    private static final long serialVersionUID = 1L;
    private byte ccdRow;
    private byte ccdStrip;
    private long[] ciTimes;
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public long[] getCiTimes() {
        return ciTimes;
    }
    public void setCiTimes(long[] p0) {
        this.ciTimes = p0;
    }
}
