/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class GateInfoPhotoImpl extends GaiaRootImpl implements GateInfoPhoto {
    private static final long serialVersionUID = 1L;
    private byte[] bpGate;
    private byte[] rpGate;
    private long transitId;
    public byte[] getBpGate() {
        return bpGate;
    }
    public void setBpGate(byte[] p0) {
        this.bpGate = p0;
    }
    public byte[] getRpGate() {
        return rpGate;
    }
    public void setRpGate(byte[] p0) {
        this.rpGate = p0;
    }
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long p0) {
        this.transitId = p0;
    }
}
