/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

public interface BasisComponent1D extends BasisComponent {
    double getAlpha();
    double getBeta();
    double[] getBiquarticSplineAmplitudes();
    double getBiquarticSplineKnotSpacing();
    short getComponentId();
    double getTailLeft();
    double getTailRight();
    void setAlpha(double alpha);
    void setBeta(double beta);
    void setBiquarticSplineAmplitudes(double[] biquarticSplineAmplitudes);
    void setBiquarticSplineKnotSpacing(double biquarticSplineKnotSpacing);
    void setComponentId(short componentId);
    void setIsAc(boolean isAc);
    void setSampleSize(byte sampleSize);
    void setTailLeft(double tailLeft);
    void setTailRight(double tailRight);
}
