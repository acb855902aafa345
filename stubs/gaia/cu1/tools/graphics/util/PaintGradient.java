/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.util;

import java.awt.Color;
import java.awt.Paint;

/** Paint scale running linearly from one colour at the lower bound to another at the upper one. */
public class PaintGradient implements org.jfree.chart.renderer.PaintScale, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final Color lowColor;
    private final Color highColor;
    private final double lowerBound;
    private final double upperBound;

    public PaintGradient(Color low, Color high, double lowerBound, double upperBound) {
        if (!(lowerBound <= upperBound)) {
            throw new IllegalArgumentException("The lower bound must not exceed the upper bound.");
        }
        this.lowColor = low;
        this.highColor = high;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /** Black to white over [0, 1]. */
    public PaintGradient() {
        this(Color.BLACK, Color.WHITE, 0., 1.);
    }

    public double getLowerBound() {
        return lowerBound;
    }

    /** Colour for the value; values outside the bounds (and NaN) take the end colours. */
    public Paint getPaint(double value) {
        return interpolate(lowColor, highColor, fraction(value, lowerBound, upperBound));
    }

    public double getUpperBound() {
        return upperBound;
    }

    /** Position of value in [lo, hi] as a fraction clamped to [0, 1] (0 for NaN). */
    static double fraction(double value, double lo, double hi) {
        double f = (value - lo) / (hi - lo);
        return f > 1. ? 1. : f > 0. ? f : 0.;
    }

    /** Colour a fraction f of the way from a to b (RGB and alpha interpolated). */
    static Color interpolate(Color a, Color b, double f) {
        return new Color(mix(a.getRed(), b.getRed(), f), mix(a.getGreen(), b.getGreen(), f),
                mix(a.getBlue(), b.getBlue(), f), mix(a.getAlpha(), b.getAlpha(), f));
    }

    private static int mix(int a, int b, double f) {
        return (int) Math.round(a + (b - a) * f);
    }
}
