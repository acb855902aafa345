/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class ComponentAmplitudeSolutionImpl extends GaiaRootImpl implements ComponentAmplitudeSolution {
    private short componentId;
    private String[] dimensionNames;
    private double[][] dimensionRanges;
    private byte multiSplineDimension;
    private double[][] splineCoeffErrors;
    private double[][] splineCoeffs;
    private double[][] splineNodes;
    private byte[] splineOrders;
    public short getComponentId() {
        return componentId;
    }
    public String[] getDimensionNames() {
        return dimensionNames;
    }
    public double[][] getDimensionRanges() {
        return dimensionRanges;
    }
    public byte getMultiSplineDimension() {
        return multiSplineDimension;
    }
    public double[][] getSplineCoeffErrors() {
        return splineCoeffErrors;
    }
    public double[][] getSplineCoeffs() {
        return splineCoeffs;
    }
    public double[][] getSplineNodes() {
        return splineNodes;
    }
    public byte[] getSplineOrders() {
        return splineOrders;
    }
    public void setComponentId(short componentId) {
        this.componentId = componentId;
    }
    public void setDimensionNames(String[] dimensionNames) {
        this.dimensionNames = dimensionNames;
    }
    public void setDimensionRanges(double[][] dimensionRanges) {
        this.dimensionRanges = dimensionRanges;
    }
    public void setMultiSplineDimension(byte multiSplineDimension) {
        this.multiSplineDimension = multiSplineDimension;
    }
    public void setSplineCoeffErrors(double[][] splineCoeffErrors) {
        this.splineCoeffErrors = splineCoeffErrors;
    }
    public void setSplineCoeffs(double[][] splineCoeffs) {
        this.splineCoeffs = splineCoeffs;
    }
    public void setSplineNodes(double[][] splineNodes) {
        this.splineNodes = splineNodes;
    }
    public void setSplineOrders(byte[] splineOrders) {
        this.splineOrders = splineOrders;
    }
}
