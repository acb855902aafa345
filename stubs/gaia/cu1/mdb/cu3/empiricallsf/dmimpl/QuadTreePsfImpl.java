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
    public void setAlOrders(boolean[] alOrders) {
        this.alOrders = alOrders;
    }
    public boolean[] getAcOrders() {
        return acOrders;
    }
    public void setAcOrders(boolean[] acOrders) {
        this.acOrders = acOrders;
    }
    public boolean[] getNuEffOrders() {
        return nuEffOrders;
    }
    public void setNuEffOrders(boolean[] nuEffOrders) {
        this.nuEffOrders = nuEffOrders;
    }
    public boolean[] getMuOrders() {
        return muOrders;
    }
    public void setMuOrders(boolean[] muOrders) {
        this.muOrders = muOrders;
    }
    public int getAlSampleSize() {
        return alSampleSize;
    }
    public void setAlSampleSize(int alSampleSize) {
        this.alSampleSize = alSampleSize;
    }
    public int getAcSampleSize() {
        return acSampleSize;
    }
    public void setAcSampleSize(int acSampleSize) {
        this.acSampleSize = acSampleSize;
    }
    public byte getFov() {
        return fov;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public QuadTreePsfNode getRoot() {
        return root;
    }
    public void setRoot(QuadTreePsfNode root) {
        this.root = root;
    }
    public long getStartTime() {
        return startTime;
    }
}
