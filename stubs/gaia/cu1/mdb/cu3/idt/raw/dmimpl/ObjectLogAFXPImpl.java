/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;

public class ObjectLogAFXPImpl extends BasicObservationImpl implements ObjectLogAFXP {
    private static final long serialVersionUID = 1L;
    private byte gClass;
    private short gMag;
    private short gPriority;
    private short resRefTime;
    private byte spVariant;
    private long xpOffset;
    public byte getGClass() {
        return gClass;
    }
    public void setGClass(byte p0) {
        this.gClass = p0;
    }
    public short getGMag() {
        return gMag;
    }
    public void setGMag(short p0) {
        this.gMag = p0;
    }
    public short getGPriority() {
        return gPriority;
    }
    public void setGPriority(short p0) {
        this.gPriority = p0;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public void setResRefTime(short p0) {
        this.resRefTime = p0;
    }
    public byte getSpVariant() {
        return spVariant;
    }
    public void setSpVariant(byte p0) {
        this.spVariant = p0;
    }
    public long getXpOffset() {
        return xpOffset;
    }
    public void setXpOffset(long p0) {
        this.xpOffset = p0;
    }
}
