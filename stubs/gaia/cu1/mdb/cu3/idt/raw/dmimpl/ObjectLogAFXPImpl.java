/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;

public class ObjectLogAFXPImpl implements ObjectLogAFXP, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private byte gClass;
    private short gMag;
    private short gPriority;
    private short resRefTime;
    private byte spVariant;
    private long xpOffset;
    private long transitId;
    private long solutionId;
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
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long p0) {
        this.transitId = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
