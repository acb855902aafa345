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
    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }
    public void setBeta(double beta) {
        this.beta = beta;
    }
    public void setBiquarticSplineAmplitudes(double[] biquarticSplineAmplitudes) {
        this.biquarticSplineAmplitudes = biquarticSplineAmplitudes;
    }
    public void setBiquarticSplineKnotSpacing(double biquarticSplineKnotSpacing) {
        this.biquarticSplineKnotSpacing = biquarticSplineKnotSpacing;
    }
    public void setComponentId(short componentId) {
        this.componentId = componentId;
    }
    public void setIsAc(boolean isAc) {
        this.isAc = isAc;
    }
    public void setSampleSize(byte sampleSize) {
        this.sampleSize = sampleSize;
    }
    public void setTailLeft(double tailLeft) {
        this.tailLeft = tailLeft;
    }
    public void setTailRight(double tailRight) {
        this.tailRight = tailRight;
    }
}
