/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;

public class AstroObservationImpl implements AstroObservation, java.io.Serializable {
    private byte[] acWinCoord;
    private int[] afSamples;
    private byte[] ccdAcqFlags;
    private byte ccdRow;
    private short[] distToLastCi;
    private byte gClass;
    private short gMag;
    private int objectType;
    private short resRefTime;
    private byte[] shapeAf;
    private int[] smSamples;
    private long transitId;
    private long solutionId;
    private byte[] aocsUpdate;
    public byte[] getAcWinCoord() {
        return acWinCoord;
    }
    public int[] getAfSamples() {
        return afSamples;
    }
    public byte[] getCcdAcqFlags() {
        return ccdAcqFlags;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public short[] getDistToLastCi() {
        return distToLastCi;
    }
    public byte getGClass() {
        return gClass;
    }
    public short getGMag() {
        return gMag;
    }
    public int getObjectType() {
        return objectType;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public byte[] getShapeAf() {
        return shapeAf;
    }
    public int[] getSmSamples() {
        return smSamples;
    }
    public void setAcWinCoord(byte[] p0) {
        this.acWinCoord = p0;
    }
    public void setAocsUpdate(byte[] p0) {
        this.aocsUpdate = p0;
    }
    public void setCcdAcqFlags(byte[] p0) {
        this.ccdAcqFlags = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setDistToLastCi(short[] p0) {
        this.distToLastCi = p0;
    }
    public void setGClass(byte p0) {
        this.gClass = p0;
    }
    public void setGMag(short p0) {
        this.gMag = p0;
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
