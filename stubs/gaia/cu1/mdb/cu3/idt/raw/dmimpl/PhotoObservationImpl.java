/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;

/**
 * This stub gives aocsUpdate, bpGate, bpShape, gMag, rpAcWinCoord, rpGate and rpShape getters but
 * no setters, so on a new object the arrays read null and the numbers read 0.
 */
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
    public void setAcqFlags(short acqFlags) {
        this.acqFlags = acqFlags;
    }
    public byte[] getAocsUpdate() {
        return aocsUpdate;
    }
    public short getBpAcWinCoord() {
        return bpAcWinCoord;
    }
    public void setBpAcWinCoord(short bpAcWinCoord) {
        this.bpAcWinCoord = bpAcWinCoord;
    }
    public byte getBpGate() {
        return bpGate;
    }
    public int[] getBpSamples() {
        return bpSamples;
    }
    public void setBpSamples(int[] bpSamples) {
        this.bpSamples = bpSamples;
    }
    public byte[] getBpShape() {
        return bpShape;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public short getDistToLastCiBp() {
        return distToLastCiBp;
    }
    public void setDistToLastCiBp(short distToLastCiBp) {
        this.distToLastCiBp = distToLastCiBp;
    }
    public short getDistToLastCiRp() {
        return distToLastCiRp;
    }
    public void setDistToLastCiRp(short distToLastCiRp) {
        this.distToLastCiRp = distToLastCiRp;
    }
    public byte getGClass() {
        return gClass;
    }
    public void setGClass(byte gClass) {
        this.gClass = gClass;
    }
    public short getGMag() {
        return gMag;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public void setResRefTime(short resRefTime) {
        this.resRefTime = resRefTime;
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
    public void setRpSamples(int[] rpSamples) {
        this.rpSamples = rpSamples;
    }
    public byte[] getRpShape() {
        return rpShape;
    }
    public byte getXpOffset() {
        return xpOffset;
    }
    public void setXpOffset(byte xpOffset) {
        this.xpOffset = xpOffset;
    }
}
