/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsfNode;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class QuadTreePsfImpl extends GaiaRootImpl implements QuadTreePsf {
    private static final long serialVersionUID = 1L;
    private boolean[] alOrders;
    private boolean[] acOrders;
    private boolean[] nuEffOrders;
    private boolean[] muOrders;
    private int alSampleSize;
    private int acSampleSize;
    private byte fov;
    private byte ccdRow;
    private byte ccdStrip;
    private QuadTreePsfNode root;
    private long startTime;
    public boolean[] getAlOrders() {
        return alOrders;
    }
    public void setAlOrders(boolean[] p0) {
        this.alOrders = p0;
    }
    public boolean[] getAcOrders() {
        return acOrders;
    }
    public void setAcOrders(boolean[] p0) {
        this.acOrders = p0;
    }
    public boolean[] getNuEffOrders() {
        return nuEffOrders;
    }
    public void setNuEffOrders(boolean[] p0) {
        this.nuEffOrders = p0;
    }
    public boolean[] getMuOrders() {
        return muOrders;
    }
    public void setMuOrders(boolean[] p0) {
        this.muOrders = p0;
    }
    public int getAlSampleSize() {
        return alSampleSize;
    }
    public void setAlSampleSize(int p0) {
        this.alSampleSize = p0;
    }
    public int getAcSampleSize() {
        return acSampleSize;
    }
    public void setAcSampleSize(int p0) {
        this.acSampleSize = p0;
    }
    public byte getFov() {
        return fov;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public QuadTreePsfNode getRoot() {
        return root;
    }
    public void setRoot(QuadTreePsfNode p0) {
        this.root = p0;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
}
