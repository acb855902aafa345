/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class GateInfoAstroImpl extends GaiaRootImpl implements GateInfoAstro {
    private static final long serialVersionUID = 1L;
    private byte[] af1Gate;
    private byte[] af2Gate;
    private byte[] af3Gate;
    private byte[] af4Gate;
    private byte[] af5Gate;
    private byte[] af6Gate;
    private byte[] af7Gate;
    private byte[] af8Gate;
    private byte[] af9Gate;
    private long transitId;
    public byte[] getAf1Gate() {
        return af1Gate;
    }
    public void setAf1Gate(byte[] af1Gate) {
        this.af1Gate = af1Gate;
    }
    public byte[] getAf2Gate() {
        return af2Gate;
    }
    public void setAf2Gate(byte[] af2Gate) {
        this.af2Gate = af2Gate;
    }
    public byte[] getAf3Gate() {
        return af3Gate;
    }
    public void setAf3Gate(byte[] af3Gate) {
        this.af3Gate = af3Gate;
    }
    public byte[] getAf4Gate() {
        return af4Gate;
    }
    public void setAf4Gate(byte[] af4Gate) {
        this.af4Gate = af4Gate;
    }
    public byte[] getAf5Gate() {
        return af5Gate;
    }
    public void setAf5Gate(byte[] af5Gate) {
        this.af5Gate = af5Gate;
    }
    public byte[] getAf6Gate() {
        return af6Gate;
    }
    public void setAf6Gate(byte[] af6Gate) {
        this.af6Gate = af6Gate;
    }
    public byte[] getAf7Gate() {
        return af7Gate;
    }
    public void setAf7Gate(byte[] af7Gate) {
        this.af7Gate = af7Gate;
    }
    public byte[] getAf8Gate() {
        return af8Gate;
    }
    public void setAf8Gate(byte[] af8Gate) {
        this.af8Gate = af8Gate;
    }
    public byte[] getAf9Gate() {
        return af9Gate;
    }
    public void setAf9Gate(byte[] af9Gate) {
        this.af9Gate = af9Gate;
    }
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long transitId) {
        this.transitId = transitId;
    }
}
