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
    public void setBinn1(int binn1) {
        this.binn1 = binn1;
    }
    public int getBinn2() {
        return binn2;
    }
    public void setBinn2(int binn2) {
        this.binn2 = binn2;
    }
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
    public int[] getData() {
        return data;
    }
    public void setData(int[] data) {
        this.data = data;
    }
    public short getDuration() {
        return duration;
    }
    public void setDuration(short duration) {
        this.duration = duration;
    }
    public short getSample1() {
        return sample1;
    }
    public void setSample1(short sample1) {
        this.sample1 = sample1;
    }
    public short getSample2() {
        return sample2;
    }
    public void setSample2(short sample2) {
        this.sample2 = sample2;
    }
    public byte getTdi6Phase() {
        return tdi6Phase;
    }
    public void setTdi6Phase(byte tdi6Phase) {
        this.tdi6Phase = tdi6Phase;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
}
