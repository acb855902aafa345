/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObservationImpl;
import gaia.cu1.mdb.cu3.id.dm.AstroElementary;

public class AstroElementaryImpl extends BasicObservationImpl implements AstroElementary {
    private static final long serialVersionUID = 1L;
    private short[] acWinCoord;
    private byte af1Centring;
    private float[] alCentroid;
    private byte[] ccdAcqFlags;
    private short[] distToLastCi;
    private float[] flux;
    private byte[] gates;
    private byte gClass;
    private byte[] ipdStatus;
    private float[] mu;
    private short priority;
    private short transitProcFlags;
    public short[] getAcWinCoord() {
        return acWinCoord;
    }
    public void setAcWinCoord(short[] acWinCoord) {
        this.acWinCoord = acWinCoord;
    }
    public byte getAf1Centring() {
        return af1Centring;
    }
    public void setAf1Centring(byte af1Centring) {
        this.af1Centring = af1Centring;
    }
    public float[] getAlCentroid() {
        return alCentroid;
    }
    public void setAlCentroid(float[] alCentroid) {
        this.alCentroid = alCentroid;
    }
    public byte[] getCcdAcqFlags() {
        return ccdAcqFlags;
    }
    public void setCcdAcqFlags(byte[] ccdAcqFlags) {
        this.ccdAcqFlags = ccdAcqFlags;
    }
    public short[] getDistToLastCi() {
        return distToLastCi;
    }
    public void setDistToLastCi(short[] distToLastCi) {
        this.distToLastCi = distToLastCi;
    }
    public float[] getFlux() {
        return flux;
    }
    public void setFlux(float[] flux) {
        this.flux = flux;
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
    public byte[] getIpdStatus() {
        return ipdStatus;
    }
    public void setIpdStatus(byte[] ipdStatus) {
        this.ipdStatus = ipdStatus;
    }
    public float[] getMu() {
        return mu;
    }
    public void setMu(float[] mu) {
        this.mu = mu;
    }
    /**
     * This stub gives priority no setter, so nothing in it assigns the field and it reads 0 on a
     * new object.
     */
    public short getPriority() {
        return priority;
    }
    public short getTransitProcFlags() {
        return transitProcFlags;
    }
    public void setTransitProcFlags(short transitProcFlags) {
        this.transitProcFlags = transitProcFlags;
    }
}
