/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;

public class AstroObservationImpl extends BasicObservationImpl implements AstroObservation {
    private static final long serialVersionUID = 1L;
    private byte[] acWinCoord;
    private byte af1Centring;
    private int[] afSamples;
    private byte[] aocsUpdate;
    private byte[] ccdAcqFlags;
    private byte ccdRow;
    private short[] distToLastCi;
    private byte[] gates;
    private byte gClass;
    private short gMag;
    private int objectType;
    private short resRefTime;
    private byte[] shapeAf;
    private int[] smSamples;
    public byte[] getAcWinCoord() {
        return acWinCoord;
    }
    public void setAcWinCoord(byte[] p0) {
        this.acWinCoord = p0;
    }
    public byte getAf1Centring() {
        return af1Centring;
    }
    public void setAf1Centring(byte p0) {
        this.af1Centring = p0;
    }
    public int[] getAfSamples() {
        return afSamples;
    }
    public void setAfSamples(int[] p0) {
        this.afSamples = p0;
    }
    public byte[] getAocsUpdate() {
        return aocsUpdate;
    }
    public void setAocsUpdate(byte[] p0) {
        this.aocsUpdate = p0;
    }
    public byte[] getCcdAcqFlags() {
        return ccdAcqFlags;
    }
    public void setCcdAcqFlags(byte[] p0) {
        this.ccdAcqFlags = p0;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public short[] getDistToLastCi() {
        return distToLastCi;
    }
    public void setDistToLastCi(short[] p0) {
        this.distToLastCi = p0;
    }
    public byte[] getGates() {
        return gates;
    }
    public void setGates(byte[] p0) {
        this.gates = p0;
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
    public int getObjectType() {
        return objectType;
    }
    public void setObjectType(int p0) {
        this.objectType = p0;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public void setResRefTime(short p0) {
        this.resRefTime = p0;
    }
    public byte[] getShapeAf() {
        return shapeAf;
    }
    public void setShapeAf(byte[] p0) {
        this.shapeAf = p0;
    }
    public int[] getSmSamples() {
        return smSamples;
    }
    public void setSmSamples(int[] p0) {
        this.smSamples = p0;
    }
}
