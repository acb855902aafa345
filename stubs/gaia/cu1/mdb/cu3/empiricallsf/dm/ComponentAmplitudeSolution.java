/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface ComponentAmplitudeSolution extends GaiaRoot {
    short getComponentId();
    String[] getDimensionNames();
    double[][] getDimensionRanges();
    byte getMultiSplineDimension();
    double[][] getSplineCoeffErrors();
    double[][] getSplineCoeffs();
    double[][] getSplineNodes();
    byte[] getSplineOrders();
    void setComponentId(short p0);
    void setDimensionNames(String[] p0);
    void setDimensionRanges(double[][] p0);
    void setMultiSplineDimension(byte p0);
    void setSplineCoeffErrors(double[][] p0);
    void setSplineCoeffs(double[][] p0);
    void setSplineNodes(double[][] p0);
    void setSplineOrders(byte[] p0);
}
