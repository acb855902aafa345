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
    public void setAcWinCoord(byte[] acWinCoord) {
        this.acWinCoord = acWinCoord;
    }
    public byte getAf1Centring() {
        return af1Centring;
    }
    public void setAf1Centring(byte af1Centring) {
        this.af1Centring = af1Centring;
    }
    public int[] getAfSamples() {
        return afSamples;
    }
    public void setAfSamples(int[] afSamples) {
        this.afSamples = afSamples;
    }
    public byte[] getAocsUpdate() {
        return aocsUpdate;
    }
    public void setAocsUpdate(byte[] aocsUpdate) {
        this.aocsUpdate = aocsUpdate;
    }
    public byte[] getCcdAcqFlags() {
        return ccdAcqFlags;
    }
    public void setCcdAcqFlags(byte[] ccdAcqFlags) {
        this.ccdAcqFlags = ccdAcqFlags;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public short[] getDistToLastCi() {
        return distToLastCi;
    }
    public void setDistToLastCi(short[] distToLastCi) {
        this.distToLastCi = distToLastCi;
    }
    public byte[] getGates() {
        return gates;
    }
    public void setGates(byte[] gates) {
        this.gates = gates;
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
    public void setGMag(short gMag) {
        this.gMag = gMag;
    }
    public int getObjectType() {
        return objectType;
    }
    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }
    public short getResRefTime() {
        return resRefTime;
    }
    public void setResRefTime(short resRefTime) {
        this.resRefTime = resRefTime;
    }
    /**
     * This stub gives shapeAf no setter, so it stays null on a new object.
     */
    public byte[] getShapeAf() {
        return shapeAf;
    }
    public int[] getSmSamples() {
        return smSamples;
    }
    public void setSmSamples(int[] smSamples) {
        this.smSamples = smSamples;
    }
}
