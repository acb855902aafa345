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
    public void setAf1Gate(byte[] p0) {
        this.af1Gate = p0;
    }
    public byte[] getAf2Gate() {
        return af2Gate;
    }
    public void setAf2Gate(byte[] p0) {
        this.af2Gate = p0;
    }
    public byte[] getAf3Gate() {
        return af3Gate;
    }
    public void setAf3Gate(byte[] p0) {
        this.af3Gate = p0;
    }
    public byte[] getAf4Gate() {
        return af4Gate;
    }
    public void setAf4Gate(byte[] p0) {
        this.af4Gate = p0;
    }
    public byte[] getAf5Gate() {
        return af5Gate;
    }
    public void setAf5Gate(byte[] p0) {
        this.af5Gate = p0;
    }
    public byte[] getAf6Gate() {
        return af6Gate;
    }
    public void setAf6Gate(byte[] p0) {
        this.af6Gate = p0;
    }
    public byte[] getAf7Gate() {
        return af7Gate;
    }
    public void setAf7Gate(byte[] p0) {
        this.af7Gate = p0;
    }
    public byte[] getAf8Gate() {
        return af8Gate;
    }
    public void setAf8Gate(byte[] p0) {
        this.af8Gate = p0;
    }
    public byte[] getAf9Gate() {
        return af9Gate;
    }
    public void setAf9Gate(byte[] p0) {
        this.af9Gate = p0;
    }
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long p0) {
        this.transitId = p0;
    }
}
