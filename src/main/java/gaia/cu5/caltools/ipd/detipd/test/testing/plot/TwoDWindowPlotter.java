/*
 * Renders one window's samples as a colour-mapped 2D image with JFreeChart, with green circles
 * added at any transit detection positions. The constructor reshapes the flat samples into an
 * AC-by-AL grid using the window geometry and presets a log colour scale whose range runs from the
 * 1st to the 99.9th percentile of the samples. Setters may change labels, colours, range and
 * detections, but only before getChartPanel or plot is called. getChartPanel rebuilds the dataset,
 * the bin-size map, the renderer, the annotations and the colour-bar legend on every call, and
 * plot shows that panel in a centred frame.
 */
package gaia.cu5.caltools.ipd.detipd.test.testing.plot;

import gaia.cu1.tools.graphics.util.PaintGradient;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ipd.dm.TransitDetection;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.WindowModelUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math4.legacy.stat.StatUtils;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoDWindowPlotter {

    protected static Logger logger = LoggerFactory.getLogger(TwoDWindowPlotter.class.getCanonicalName());

    private final int numBinsX;
    private final int numBinsY;
    private final double minX;
    private final double maxX;
    private final double binX;
    private final double minY;
    private final double maxY;
    private final double binY;

    private DefaultXYZDataset xyzDataset;


    /**
     * Maps each dataset to the [width, height] of every rectangle it draws, indexed
     * [series][item]; prepareDataset rebuilds it and the renderer reads it.
     */
    private Map<XYDataset, double[][][]> binDimensionMap;
    /**
     * Lower and upper bounds of the colour bar. prepareDataset fills it from the data's min and
     * max only when it is null, which happens only after setzRange(null), because the constructor
     * sets the percentiles.
     */
    private double[] zRange;
    private PaintScale paintScale;
    private String plotTitle;
    private String xAxisLabel = "x";
    private String yAxisLabel = "y";
    private String colourBarDescription;
    private boolean logScale;
    /**
     * Indexed [AC][AL], matching the samples2d[yIdx][xIdx] read in prepareDataset.
     */
    private final double[][] samples2d;
    /**
     * Detections accumulate here, because setTransitDetections appends to this list rather than
     * replacing it.
     */
    private final List<TransitDetection> detections = new ArrayList<>();


    public TwoDWindowPlotter(SwsInfo swsInfo, double[] samples) {


        samples2d = WindowModelUtil.convertGaia1DTo2DArray(samples, swsInfo.getAlSamples(), swsInfo.getAcSamples());
        numBinsX = swsInfo.getAlSamples();
        numBinsY = swsInfo.getAcSamples();
        minX = 0.0;
        // The axes span whole pixels while the bins count samples, so each bin covers binX by binY
        // pixels.
        maxX = swsInfo.getAlPixels();
        minY = 0.0;
        maxY = swsInfo.getAcPixels();
        binX = swsInfo.getAlSampleSize();
        binY = swsInfo.getAcSampleSize();
        // The percentiles come from the flat input, so a few extreme samples do not stretch the
        // colour range.
        double perc1 = StatUtils.percentile(samples, 1);
        double perc999 = StatUtils.percentile(samples, 99.9);
        // The paint scale uses the same two percentiles as zRange, so the image colours and the
        // legend axis cover one range.
        setPaintScale(new CubeHelixLogPaintGradient(perc1, perc999));
        setLogScale(true);
        setzRange(new double[]{perc1, perc999});
        setColourBarDescription("Sample value");
        setXAxisLabel("AL [pix]");
        setYAxisLabel("AC [pix]");

    }


    public TwoDWindowPlotter(SwsInfo swsInfo, int[] samples) {
        this(swsInfo, ArrayUtil.intToDoubleArray(samples));
    }


    public ChartPanel getChartPanel() {
        // create dataset
        prepareDataset();
        // create axis
        NumberAxis domainAxis = new NumberAxis(xAxisLabel);
        domainAxis.setRange(minX, maxX);

        NumberAxis valueAxis = new NumberAxis(yAxisLabel);
        valueAxis.setRange(minY, maxY);

        // Greyscale fallback for when setPaintScale(null) was called; zRange is never null here,
        // because prepareDataset has just run.
        if (paintScale == null) {
            paintScale = new PaintGradient(Color.BLACK, Color.WHITE, zRange[0], zRange[1]);
        }

        XYRectangleRenderer renderer = new XYRectangleRenderer();
        renderer.setBlockAnchor(RectangleAnchor.CENTER);
        renderer.setPaintScale(paintScale);
        renderer.setBinBlockSizeMap(binDimensionMap);

        XYPlot plot = new XYPlot(xyzDataset, domainAxis, valueAxis, renderer);

        // Annotations must go onto the plot before the chart wraps it; they draw in data
        // coordinates, i.e. pixels.
        addTransitDetections(plot);

        // create chart
        JFreeChart chart = null;
        if (plotTitle != null) {
            chart = new JFreeChart(plotTitle, plot);
        } else {
            chart = new JFreeChart(plot);
        }

        chart.removeLegend();
        chart.setBackgroundPaint(Color.white);
        addPaintScaleToChart(paintScale, chart);

        ChartPanel chartPanel = new ChartPanel(chart, false);

        chartPanel.setInitialDelay(200);
        chartPanel.setReshowDelay(10);

        return chartPanel;
    }

    private void addTransitDetections(XYPlot plot) {
        for (TransitDetection transitDetection : detections) {
            double referenceALLoc = transitDetection.getReferenceALLoc();
            double referenceACLoc = transitDetection.getReferenceACLoc();
            // fixed window centre offsets
            double winAlCen = 18.0 / 2.0;
            double xCen = winAlCen + referenceALLoc;
            double winAcCen = 12.0 / 2.0;
            double yCen = winAcCen + referenceACLoc;
            double radius = 2.5;
            // The ellipse's bounding box has side 2d = 2.5·√2 ≈ 3.54, so the circle's radius is
            // about 1.77, not 2.5. For a reference location (0, 0) the centre is (9, 6) and the
            // box corner is about (7.23, 4.23).
            double d = radius / Math.sqrt(2);
            double xCorner = xCen - d;
            double yCorner = yCen - d;
            XYShapeAnnotation detectionAnnotation = new XYShapeAnnotation(
                    new Ellipse2D.Double(xCorner, yCorner, 2 * d, 2 * d), new BasicStroke(2.0f), Color.green);
            plot.addAnnotation(detectionAnnotation);
        }
    }

    public void plot(int width, int height) {
        ChartPanel panel = getChartPanel();

        panel.setPreferredSize(new Dimension(width, height));

        // The frame title is fixed; the chart title set through setPlotTitle shows inside the
        // chart.
        ApplicationFrame theChartFrame = new ApplicationFrame("Title");
        theChartFrame.setContentPane(panel);
        theChartFrame.pack();
        RefineryUtilities.centerFrameOnScreen(theChartFrame);
        theChartFrame.setVisible(true);
    }


    private void prepareDataset() {
        xyzDataset = new DefaultXYZDataset();
        // Row 0 holds x, row 1 holds y and row 2 holds z, one column per bin, numBinsX·numBinsY
        // columns in all.
        double series01[][] = new double[3][numBinsX * numBinsY];
        double[][][] acBinSizes = new double[1][numBinsX * numBinsY][2];
        double minZ = Double.MAX_VALUE;
        // -Double.MIN_VALUE is the negative number closest to zero, so maxZ starts just below
        // zero, not at the most negative double.
        double maxZ = -Double.MIN_VALUE;
        int counter = 0;
        for (int xIdx = 0; xIdx < numBinsX; xIdx++) {
            for (int yIdx = 0; yIdx < numBinsY; yIdx++) {
                // The loops run AL-outer and AC-inner, so the items are ordered column by column
                // along AL.
                double z = samples2d[yIdx][xIdx];
                if (logScale) {
                    // In log mode a negative sample becomes NaN. Because every comparison with NaN
                    // is false, such samples never change minZ or maxZ.
                    if (z < 0) {
                        z = Double.NaN;
                    }
                }
                // Each point sits at its bin centre; for example, with binX = 2 the bin xIdx = 0
                // gives x = 1 and xIdx = 3 gives x = 7.
                series01[0][counter] = minX + (xIdx + 0.5) * binX;
                series01[1][counter] = minY + (yIdx + 0.5) * binY;
                series01[2][counter] = z;

                acBinSizes[0][counter][0] = binX;
                acBinSizes[0][counter][1] = binY;

                if (z < minZ) {
                    minZ = z;
                }
                if (z > maxZ) {
                    maxZ = z;
                }

                counter++;
            }
        }
        xyzDataset.addSeries("Series01", series01);
        binDimensionMap = new HashMap<>();
        binDimensionMap.put(xyzDataset, acBinSizes);
        // A zRange that was already set takes priority over the data range, so only a null range
        // is derived from the samples.
        if (zRange == null) {
            zRange = new double[]{minZ, maxZ};
        }
    }


    /**
     * Add paint scale to chart.
     * @param scale paint scale.
     * @param chart chart.
     */
    private void addPaintScaleToChart(PaintScale scale, JFreeChart chart) {

        NumberAxis numberAxisPaintScale = null;
        LogarithmicAxis logAxisPaintScale = null;
        // Both axes are built up front, and logScale decides below which one the legend uses.
        if (colourBarDescription != null) {
            numberAxisPaintScale = new NumberAxis(colourBarDescription);
            logAxisPaintScale = new LogarithmicAxis(colourBarDescription);
        } else {
            numberAxisPaintScale = new NumberAxis("Scale");
            logAxisPaintScale = new LogarithmicAxis("Scale");
        }
        numberAxisPaintScale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 7));
        numberAxisPaintScale.setRange(zRange[0], zRange[1]);
        numberAxisPaintScale.setLowerBound(zRange[0]);
        numberAxisPaintScale.setUpperBound(zRange[1]);
        PaintScaleLegend paintScaleLegend = null;
        // In log mode the legend uses the logarithmic axis with zRange as its bounds; the number
        // axis configured above is then left unused.
        if (logScale) {
            paintScaleLegend = new PaintScaleLegend(scale, logAxisPaintScale);
            logAxisPaintScale.setLowerBound(zRange[0]);
            logAxisPaintScale.setUpperBound(zRange[1]);
        } else {
            paintScaleLegend = new PaintScaleLegend(scale, numberAxisPaintScale);
            paintScaleLegend.getAxis().setLowerBound(zRange[0]);
            paintScaleLegend.getAxis().setUpperBound(zRange[1]);
        }

        paintScaleLegend.setAxisOffset(5.0);
        paintScaleLegend.setMargin(new RectangleInsets(3, 5, 39, 5));
        paintScaleLegend.setPadding(new RectangleInsets(10, 10, 10, 10));
        paintScaleLegend.setFrame(new BlockBorder(Color.GRAY));
        paintScaleLegend.setStripWidth(10);
        paintScaleLegend.setPosition(RectangleEdge.RIGHT);
        // A high subdivision count draws the colour strip as a near-continuous gradient.
        paintScaleLegend.setSubdivisionCount(10000);
        chart.addSubtitle(paintScaleLegend);
    }


    public void setPaintScale(PaintScale paintScale) {
        this.paintScale = paintScale;
    }


    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }


    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }


    public void setLogScale(boolean logScale) {
        this.logScale = logScale;
    }


    public void setzRange(double[] zRange) {
        this.zRange = zRange;
    }


    public void setPlotTitle(String title) {
        this.plotTitle = title;
    }


    /**
     * Set colour bar description.
     * @param description text.
     */
    public void setColourBarDescription(String description) {
        this.colourBarDescription = description;
    }


    public void setTransitDetections(List<TransitDetection> detections) {
        // Calling this more than once adds to the detections already held, so the same detection
        // may be drawn twice.
        this.detections.addAll(detections);
    }
}
