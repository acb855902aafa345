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
    public void setAcWinCoord(short[] p0) {
        this.acWinCoord = p0;
    }
    public byte getAf1Centring() {
        return af1Centring;
    }
    public void setAf1Centring(byte p0) {
        this.af1Centring = p0;
    }
    public float[] getAlCentroid() {
        return alCentroid;
    }
    public void setAlCentroid(float[] p0) {
        this.alCentroid = p0;
    }
    public byte[] getCcdAcqFlags() {
        return ccdAcqFlags;
    }
    public void setCcdAcqFlags(byte[] p0) {
        this.ccdAcqFlags = p0;
    }
    public short[] getDistToLastCi() {
        return distToLastCi;
    }
    public void setDistToLastCi(short[] p0) {
        this.distToLastCi = p0;
    }
    public float[] getFlux() {
        return flux;
    }
    public void setFlux(float[] p0) {
        this.flux = p0;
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
    public byte[] getIpdStatus() {
        return ipdStatus;
    }
    public void setIpdStatus(byte[] p0) {
        this.ipdStatus = p0;
    }
    public float[] getMu() {
        return mu;
    }
    public void setMu(float[] p0) {
        this.mu = p0;
    }
    public short getPriority() {
        return priority;
    }
    public void setPriority(short p0) {
        this.priority = p0;
    }
    public short getTransitProcFlags() {
        return transitProcFlags;
    }
    public void setTransitProcFlags(short p0) {
        this.transitProcFlags = p0;
    }
}
