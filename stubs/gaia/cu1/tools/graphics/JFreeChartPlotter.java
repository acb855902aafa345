/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.Range;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * Writes XY plots of datasets as PNG files with JFreeChart (no window is opened). The image is
 * 'size' pixels wide and 3/4 of that high.
 */
public class JFreeChartPlotter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private Range abscissaRange;
    private String title;
    private String abscissaLabel = "";
    private String ordinateLabel = "";

    public void plot(File file, int size, List<GaiaDataset<?>> datasets) throws GaiaException, IOException {
        if (size <= 0) {
            throw new GaiaException("Plot size must be positive: " + size);
        }
        NumberAxis xAxis = new NumberAxis(abscissaLabel);
        xAxis.setAutoRangeIncludesZero(false);
        if (abscissaRange != null && abscissaRange.getMax() > abscissaRange.getMin()) {
            xAxis.setRange(abscissaRange.getMin(), abscissaRange.getMax());
        }
        NumberAxis yAxis = new NumberAxis(ordinateLabel);
        yAxis.setAutoRangeIncludesZero(false);
        XYPlot plot = new XYPlot();
        plot.setDomainAxis(xAxis);
        plot.setRangeAxis(yAxis);
        int index = 0;
        for (GaiaDataset<?> ds : datasets) {
            if (!(ds instanceof XYDatasetImpl)) {
                throw new GaiaException("Cannot plot a dataset of type " + (ds == null ? null : ds.getClass().getName()));
            }
            ((XYDatasetImpl) ds).addTo(plot, index++);
        }
        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        ChartUtils.saveChartAsPNG(file, chart, size, size * 3 / 4);
    }

    public void plot(File file, int size, XYDatasetImpl dataset) throws GaiaException, IOException {
        plot(file, size, Collections.<GaiaDataset<?>>singletonList(dataset));
    }

    /** Axis label "label [unit]" (the unit is left out when empty). */
    public void setAbscissaAxisLabel(String label, String unit) {
        abscissaLabel = axisLabel(label, unit);
    }

    public void setAbscissaRange(Range range) {
        this.abscissaRange = range;
    }

    public void setOrdinateAxisLabel(String label, String unit) {
        ordinateLabel = axisLabel(label, unit);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private static String axisLabel(String label, String unit) {
        return unit == null || unit.isEmpty() ? label : label + " [" + unit + "]";
    }
}
