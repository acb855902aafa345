/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class BasisComponent1DImpl extends GaiaRootImpl implements BasisComponent1D {
    private double alpha;
    private double beta;
    private double[] biquarticSplineAmplitudes;
    private double biquarticSplineKnotSpacing;
    private short componentId;
    private double tailLeft;
    private double tailRight;
    private boolean isAc;
    private byte sampleSize;
    public double getAlpha() {
        return alpha;
    }
    public double getBeta() {
        return beta;
    }
    public double[] getBiquarticSplineAmplitudes() {
        return biquarticSplineAmplitudes;
    }
    public double getBiquarticSplineKnotSpacing() {
        return biquarticSplineKnotSpacing;
    }
    public short getComponentId() {
        return componentId;
    }
    public double getTailLeft() {
        return tailLeft;
    }
    public double getTailRight() {
        return tailRight;
    }
    public void setAlpha(double p0) {
        this.alpha = p0;
    }
    public void setBeta(double p0) {
        this.beta = p0;
    }
    public void setBiquarticSplineAmplitudes(double[] p0) {
        this.biquarticSplineAmplitudes = p0;
    }
    public void setBiquarticSplineKnotSpacing(double p0) {
        this.biquarticSplineKnotSpacing = p0;
    }
    public void setComponentId(short p0) {
        this.componentId = p0;
    }
    public void setIsAc(boolean p0) {
        this.isAc = p0;
    }
    public void setSampleSize(byte p0) {
        this.sampleSize = p0;
    }
    public void setTailLeft(double p0) {
        this.tailLeft = p0;
    }
    public void setTailRight(double p0) {
        this.tailRight = p0;
    }
}
