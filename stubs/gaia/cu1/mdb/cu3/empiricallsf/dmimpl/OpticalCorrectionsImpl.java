/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

public class OpticalCorrectionsImpl extends SolutionImpl implements gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections {
    private long basisComponentSetId;
    private byte ccdRow;
    private byte ccdStrip;
    private byte fov;
    private byte gate;
    private long meanLsfId;
    private byte winClass;
    public long getBasisComponentSetId() {
        return basisComponentSetId;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public byte getFov() {
        return fov;
    }
    public byte getGate() {
        return gate;
    }
    public long getMeanLsfId() {
        return meanLsfId;
    }
    public byte getWinClass() {
        return winClass;
    }
    public void setBasisComponentSetId(long p0) {
        this.basisComponentSetId = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public void setGate(byte p0) {
        this.gate = p0;
    }
    public void setMeanLsfId(long p0) {
        this.meanLsfId = p0;
    }
    public void setWinClass(byte p0) {
        this.winClass = p0;
    }
}
