package gaia.cu5.caltools.ipd.detipd.test.testing.plot;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.Size2D;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * Block renderer whose blocks take their own width and height: for a dataset found in the bin block
 * size map, item i of series s is drawn {map[s][i][0]} wide and {map[s][i][1]} high; other datasets
 * use the renderer's block width and height. Items with a NaN z are not painted.
 */
public class XYRectangleRenderer extends XYBlockRenderer {

    private static final long serialVersionUID = 1L;

    /** Block sizes by dataset, indexed [series][item] = {width, height}. */
    private transient Map<XYDataset, double[][][]> binBlockSizeMap;

    /**
     * @param binBlockSizeMap block sizes by dataset, indexed [series][item] = {width, height}
     */
    public void setBinBlockSizeMap(Map<XYDataset, double[][][]> binBlockSizeMap) {
        this.binBlockSizeMap = binBlockSizeMap;
        // The change event lets charts that listen to this renderer redraw with the new block
        // sizes.
        fireChangeEvent();
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
        XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
        CrosshairState crosshairState, int pass) {

        double x = dataset.getXValue(series, item);
        double y = dataset.getYValue(series, item);
        // Datasets without z values are painted as z = 0.0 through the paint scale.
        double z = dataset instanceof XYZDataset ? ((XYZDataset) dataset).getZValue(series, item) : 0.0;
        // A NaN z is skipped before anything is drawn, so that item gets no block and no tooltip
        // entity.
        if (Double.isNaN(z)) {
            return;
        }

        double width = getBlockWidth();
        double height = getBlockHeight();
        // With no map, or no entry for this dataset, the renderer-wide block size is used. A
        // dataset that has an entry must hold a size for every series and item, or the indexing
        // throws.
        double[][][] sizes = binBlockSizeMap == null ? null : binBlockSizeMap.get(dataset);
        if (sizes != null) {
            width = sizes[series][item][0];
            height = sizes[series][item][1];
        }
        // The anchor turns the block size into offsets from (x, y). For example, a CENTER anchor
        // with width 2 and height 4 gives offsets (-1, -2), so the block spans x-1..x+1 and
        // y-2..y+2.
        Rectangle2D offsets = RectangleAnchor.createRectangle(new Size2D(width, height), 0.0, 0.0, getBlockAnchor());
        double x0 = x + offsets.getX();
        double y0 = y + offsets.getY();

        double xx0 = domainAxis.valueToJava2D(x0, dataArea, plot.getDomainAxisEdge());
        double yy0 = rangeAxis.valueToJava2D(y0, dataArea, plot.getRangeAxisEdge());
        double xx1 = domainAxis.valueToJava2D(x0 + width, dataArea, plot.getDomainAxisEdge());
        double yy1 = rangeAxis.valueToJava2D(y0 + height, dataArea, plot.getRangeAxisEdge());
        Rectangle2D block;
        if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
            // Min and abs keep the width and height positive whichever way an axis runs in Java2D.
            // In horizontal orientation the range axis supplies screen x.
            block = new Rectangle2D.Double(Math.min(yy0, yy1), Math.min(xx0, xx1), Math.abs(yy1 - yy0),
                Math.abs(xx1 - xx0));
        } else {
            block = new Rectangle2D.Double(Math.min(xx0, xx1), Math.min(yy0, yy1), Math.abs(xx1 - xx0),
                Math.abs(yy1 - yy0));
        }

        g2.setPaint(getPaintScale().getPaint(z));
        g2.fill(block);
        // The outline uses the fill paint with a 1-pixel stroke, so adjacent blocks show their
        // edges.
        g2.setStroke(new BasicStroke(1.0f));
        g2.draw(block);

        EntityCollection entities = state.getEntityCollection();
        if (entities != null) {
            // The entity covers the drawn block, which is the scaled size, not the nominal block
            // size.
            addEntity(entities, block, dataset, series, item, block.getCenterX(), block.getCenterY());
        }
    }
}
