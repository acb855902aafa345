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
    public void setGClass(byte gClass) {
        this.gClass = gClass;
    }
    /**
     * This stub gives gMag no setter, so it reads 0 on a new object.
     */
    public short getGMag() {
        return gMag;
    }
    public short getGPriority() {
        return gPriority;
    }
    public void setGPriority(short gPriority) {
        this.gPriority = gPriority;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public void setResRefTime(short resRefTime) {
        this.resRefTime = resRefTime;
    }
    public byte getSpVariant() {
        return spVariant;
    }
    public void setSpVariant(byte spVariant) {
        this.spVariant = spVariant;
    }
    public long getXpOffset() {
        return xpOffset;
    }
    public void setXpOffset(long xpOffset) {
        this.xpOffset = xpOffset;
    }
}
