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
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public long[] getCiTimes() {
        return ciTimes;
    }
    public void setCiTimes(long[] ciTimes) {
        this.ciTimes = ciTimes;
    }
}
