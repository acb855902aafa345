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
    void setComponentId(short componentId);
    void setDimensionNames(String[] dimensionNames);
    void setDimensionRanges(double[][] dimensionRanges);
    void setMultiSplineDimension(byte multiSplineDimension);
    void setSplineCoeffErrors(double[][] splineCoeffErrors);
    void setSplineCoeffs(double[][] splineCoeffs);
    void setSplineNodes(double[][] splineNodes);
    void setSplineOrders(byte[] splineOrders);
}
