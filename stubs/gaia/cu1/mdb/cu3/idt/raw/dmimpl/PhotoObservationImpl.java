/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;

public class PhotoObservationImpl implements PhotoObservation, java.io.Serializable {
    private short bpAcWinCoord;
    private byte bpGate;
    private int[] bpSamples;
    private byte[] bpShape;
    private byte ccdRow;
    private short distToLastCiBp;
    private short distToLastCiRp;
    private byte gClass;
    private short gMag;
    private short resRefTime;
    private short rpAcWinCoord;
    private byte rpGate;
    private int[] rpSamples;
    private byte[] rpShape;
    private byte xpOffset;
    private long transitId;
    private long solutionId;
    private short acqFlags;
    public short getBpAcWinCoord() {
        return bpAcWinCoord;
    }
    public byte getBpGate() {
        return bpGate;
    }
    public int[] getBpSamples() {
        return bpSamples;
    }
    public byte[] getBpShape() {
        return bpShape;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public short getDistToLastCiBp() {
        return distToLastCiBp;
    }
    public short getDistToLastCiRp() {
        return distToLastCiRp;
    }
    public byte getGClass() {
        return gClass;
    }
    public short getGMag() {
        return gMag;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public short getRpAcWinCoord() {
        return rpAcWinCoord;
    }
    public byte getRpGate() {
        return rpGate;
    }
    public int[] getRpSamples() {
        return rpSamples;
    }
    public byte[] getRpShape() {
        return rpShape;
    }
    public byte getXpOffset() {
        return xpOffset;
    }
    public void setAcqFlags(short p0) {
        this.acqFlags = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setGClass(byte p0) {
        this.gClass = p0;
    }
    public void setResRefTime(short p0) {
        this.resRefTime = p0;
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
