/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsfNode;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class QuadTreePsfNodeImpl extends GaiaRootImpl implements QuadTreePsfNode {
    private static final long serialVersionUID = 1L;
    private double alMin;
    private double alMax;
    private double acMin;
    private double acMax;
    private QuadTreePsfNode[][] children;
    private int depth;
    private double[] psf;
    public double getAlMin() {
        return alMin;
    }
    public void setAlMin(double p0) {
        this.alMin = p0;
    }
    public double getAlMax() {
        return alMax;
    }
    public void setAlMax(double p0) {
        this.alMax = p0;
    }
    public double getAcMin() {
        return acMin;
    }
    public void setAcMin(double p0) {
        this.acMin = p0;
    }
    public double getAcMax() {
        return acMax;
    }
    public void setAcMax(double p0) {
        this.acMax = p0;
    }
    public QuadTreePsfNode[][] getChildren() {
        return children;
    }
    public void setChildren(QuadTreePsfNode[][] p0) {
        this.children = p0;
    }
    public int getDepth() {
        return depth;
    }
    public void setDepth(int p0) {
        this.depth = p0;
    }
    public double[] getPsf() {
        return psf;
    }
    public void setPsf(double[] p0) {
        this.psf = p0;
    }
}
