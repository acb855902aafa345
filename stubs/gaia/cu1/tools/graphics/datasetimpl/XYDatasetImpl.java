/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.graphics.dataset.GaiaDataset;

public class XYDatasetImpl implements GaiaDataset<Double>, java.io.Serializable {
    public XYDatasetImpl(String p0) {
        // TODO
    }
    private java.awt.Color color;
    private boolean lineVisible;
    private boolean shapeVisible;
    private boolean visibleInLegend;
    public void add(double p0, double p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public void add(double p0, double p1, double p2, double p3) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setColor(java.awt.Color p0) {
        this.color = p0;
    }
    public void setLineVisible(boolean p0) {
        this.lineVisible = p0;
    }
    public void setShapeVisible(boolean p0) {
        this.shapeVisible = p0;
    }
    public void setVisibleInLegend(boolean p0) {
        this.visibleInLegend = p0;
    }
}
