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
    void setAlpha(double p0);
    void setBeta(double p0);
    void setBiquarticSplineAmplitudes(double[] p0);
    void setBiquarticSplineKnotSpacing(double p0);
    void setComponentId(short p0);
    void setIsAc(boolean p0);
    void setSampleSize(byte p0);
    void setTailLeft(double p0);
    void setTailRight(double p0);
}
