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
    public void setAlMin(double alMin) {
        this.alMin = alMin;
    }
    public double getAlMax() {
        return alMax;
    }
    public void setAlMax(double alMax) {
        this.alMax = alMax;
    }
    public double getAcMin() {
        return acMin;
    }
    public void setAcMin(double acMin) {
        this.acMin = acMin;
    }
    public double getAcMax() {
        return acMax;
    }
    public void setAcMax(double acMax) {
        this.acMax = acMax;
    }
    public QuadTreePsfNode[][] getChildren() {
        return children;
    }
    public void setChildren(QuadTreePsfNode[][] children) {
        this.children = children;
    }
    public int getDepth() {
        return depth;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }
    public double[] getPsf() {
        return psf;
    }
    public void setPsf(double[] psf) {
        this.psf = psf;
    }
}
