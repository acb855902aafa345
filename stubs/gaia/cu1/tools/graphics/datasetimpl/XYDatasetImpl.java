/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;

import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

/**
 * A named series of (x, y) points, optionally with x and y errors, and how to draw it: shapes
 * shown and lines hidden unless set otherwise, colour from the plot's sequence unless set.
 */
public class XYDatasetImpl implements GaiaDataset<Double>, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final XYIntervalSeries series;
    private boolean hasErrors = false;
    private java.awt.Color color;
    private boolean lineVisible = false;
    private boolean shapeVisible = true;
    private boolean visibleInLegend = true;

    public XYDatasetImpl(String name) {
        series = new XYIntervalSeries(name, false, true);
    }

    public void add(double x, double y) {
        series.add(x, x, x, y, y, y);
    }

    /** Point (x, y) with errors ex and ey (drawn as error bars); errors must not be negative. */
    public void add(double x, double y, double ex, double ey) throws GaiaException {
        if (ex < 0 || ey < 0) {
            throw new GaiaException("Negative error (" + ex + ", " + ey + ") at (" + x + ", " + y + ")");
        }
        series.add(x, x - ex, x + ex, y, y - ey, y + ey);
        hasErrors = true;
    }

    public void setColor(java.awt.Color color) {
        this.color = color;
    }

    public void setLineVisible(boolean lineVisible) {
        this.lineVisible = lineVisible;
    }

    public void setShapeVisible(boolean shapeVisible) {
        this.shapeVisible = shapeVisible;
    }

    public void setVisibleInLegend(boolean visibleInLegend) {
        this.visibleInLegend = visibleInLegend;
    }

    /** Puts this series, with a renderer set up as asked, at the given index of the plot. */
    public void addTo(XYPlot plot, int index) {
        XYLineAndShapeRenderer renderer = hasErrors ? new XYErrorRenderer() : new XYLineAndShapeRenderer();
        renderer.setSeriesLinesVisible(0, lineVisible);
        renderer.setSeriesShapesVisible(0, shapeVisible);
        renderer.setSeriesVisibleInLegend(0, visibleInLegend);
        if (color != null) {
            renderer.setSeriesPaint(0, color);
        }
        XYIntervalSeriesCollection collection = new XYIntervalSeriesCollection();
        collection.addSeries(series);
        plot.setDataset(index, collection);
        plot.setRenderer(index, renderer);
    }
}
