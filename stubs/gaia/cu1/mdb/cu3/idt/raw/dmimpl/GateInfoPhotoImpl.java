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
    public void setBpGate(byte[] bpGate) {
        this.bpGate = bpGate;
    }
    public byte[] getRpGate() {
        return rpGate;
    }
    public void setRpGate(byte[] rpGate) {
        this.rpGate = rpGate;
    }
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long transitId) {
        this.transitId = transitId;
    }
}
