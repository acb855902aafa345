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
    public void setComponentId(short p0) {
        this.componentId = p0;
    }
    public void setDimensionNames(String[] p0) {
        this.dimensionNames = p0;
    }
    public void setDimensionRanges(double[][] p0) {
        this.dimensionRanges = p0;
    }
    public void setMultiSplineDimension(byte p0) {
        this.multiSplineDimension = p0;
    }
    public void setSplineCoeffErrors(double[][] p0) {
        this.splineCoeffErrors = p0;
    }
    public void setSplineCoeffs(double[][] p0) {
        this.splineCoeffs = p0;
    }
    public void setSplineNodes(double[][] p0) {
        this.splineNodes = p0;
    }
    public void setSplineOrders(byte[] p0) {
        this.splineOrders = p0;
    }
}
