/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;

public class PhotoObservationImpl extends BasicObservationImpl implements PhotoObservation {
    private static final long serialVersionUID = 1L;
    private short acqFlags;
    private byte[] aocsUpdate;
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
    public short getAcqFlags() {
        return acqFlags;
    }
    public void setAcqFlags(short p0) {
        this.acqFlags = p0;
    }
    public byte[] getAocsUpdate() {
        return aocsUpdate;
    }
    public void setAocsUpdate(byte[] p0) {
        this.aocsUpdate = p0;
    }
    public short getBpAcWinCoord() {
        return bpAcWinCoord;
    }
    public void setBpAcWinCoord(short p0) {
        this.bpAcWinCoord = p0;
    }
    public byte getBpGate() {
        return bpGate;
    }
    public void setBpGate(byte p0) {
        this.bpGate = p0;
    }
    public int[] getBpSamples() {
        return bpSamples;
    }
    public void setBpSamples(int[] p0) {
        this.bpSamples = p0;
    }
    public byte[] getBpShape() {
        return bpShape;
    }
    public void setBpShape(byte[] p0) {
        this.bpShape = p0;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public short getDistToLastCiBp() {
        return distToLastCiBp;
    }
    public void setDistToLastCiBp(short p0) {
        this.distToLastCiBp = p0;
    }
    public short getDistToLastCiRp() {
        return distToLastCiRp;
    }
    public void setDistToLastCiRp(short p0) {
        this.distToLastCiRp = p0;
    }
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
    public short getResRefTime() {
        return resRefTime;
    }
    public void setResRefTime(short p0) {
        this.resRefTime = p0;
    }
    public short getRpAcWinCoord() {
        return rpAcWinCoord;
    }
    public void setRpAcWinCoord(short p0) {
        this.rpAcWinCoord = p0;
    }
    public byte getRpGate() {
        return rpGate;
    }
    public void setRpGate(byte p0) {
        this.rpGate = p0;
    }
    public int[] getRpSamples() {
        return rpSamples;
    }
    public void setRpSamples(int[] p0) {
        this.rpSamples = p0;
    }
    public byte[] getRpShape() {
        return rpShape;
    }
    public void setRpShape(byte[] p0) {
        this.rpShape = p0;
    }
    public byte getXpOffset() {
        return xpOffset;
    }
    public void setXpOffset(byte p0) {
        this.xpOffset = p0;
    }
}
