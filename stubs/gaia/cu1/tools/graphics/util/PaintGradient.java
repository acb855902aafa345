/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.util;

public class PaintGradient implements org.jfree.chart.renderer.PaintScale, java.io.Serializable {
    public PaintGradient(java.awt.Color p0, java.awt.Color p1, double p2, double p3) {
        // TODO
    }
    public PaintGradient() {
        // TODO
    }
    private double lowerBound;
    private double upperBound;
    public double getLowerBound() {
        return lowerBound;
    }
    public java.awt.Paint getPaint(double p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public double getUpperBound() {
        return upperBound;
    }
}
