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
    public void setBasisComponentSetId(long basisComponentSetId) {
        this.basisComponentSetId = basisComponentSetId;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setFov(byte fov) {
        this.fov = fov;
    }
    public void setGate(byte gate) {
        this.gate = gate;
    }
    public void setMeanLsfId(long meanLsfId) {
        this.meanLsfId = meanLsfId;
    }
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }
}
