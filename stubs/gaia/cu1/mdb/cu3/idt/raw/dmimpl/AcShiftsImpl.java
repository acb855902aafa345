/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class AcShiftsImpl extends GaiaRootImpl implements AcShifts {
    private static final long serialVersionUID = 1L;
    private byte ccdRow;
    private short[] shiftFov1;
    private short[] shiftFov2;
    private long time;
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public short[] getShiftFov1() {
        return shiftFov1;
    }
    public void setShiftFov1(short[] shiftFov1) {
        this.shiftFov1 = shiftFov1;
    }
    public short[] getShiftFov2() {
        return shiftFov2;
    }
    public void setShiftFov2(short[] shiftFov2) {
        this.shiftFov2 = shiftFov2;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
}
