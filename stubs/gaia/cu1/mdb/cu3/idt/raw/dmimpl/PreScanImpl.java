/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.PreScan;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class PreScanImpl extends GaiaRootImpl implements PreScan {
    private static final long serialVersionUID = 1L;
    private int binn1;
    private int binn2;
    private byte ccdRow;
    private byte ccdStrip;
    private int[] data;
    private short duration;
    private short sample1;
    private short sample2;
    private byte tdi6Phase;
    private long time;
    public int getBinn1() {
        return binn1;
    }
    public void setBinn1(int p0) {
        this.binn1 = p0;
    }
    public int getBinn2() {
        return binn2;
    }
    public void setBinn2(int p0) {
        this.binn2 = p0;
    }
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
    public int[] getData() {
        return data;
    }
    public void setData(int[] p0) {
        this.data = p0;
    }
    public short getDuration() {
        return duration;
    }
    public void setDuration(short p0) {
        this.duration = p0;
    }
    public short getSample1() {
        return sample1;
    }
    public void setSample1(short p0) {
        this.sample1 = p0;
    }
    public short getSample2() {
        return sample2;
    }
    public void setSample2(short p0) {
        this.sample2 = p0;
    }
    public byte getTdi6Phase() {
        return tdi6Phase;
    }
    public void setTdi6Phase(byte p0) {
        this.tdi6Phase = p0;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long p0) {
        this.time = p0;
    }
}
