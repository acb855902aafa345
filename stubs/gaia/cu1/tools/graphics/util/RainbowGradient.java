/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.util;

import java.awt.Color;
import java.awt.Paint;

/** Paint scale through several colours, each placed at its value (values ascending). */
public class RainbowGradient extends PaintGradient implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final Color[] colors;
    private final double[] values;

    public RainbowGradient(Color[] colors, double[] values) {
        super(colors[0], colors[colors.length - 1], values[0], values[values.length - 1]);
        if (colors.length != values.length) {
            throw new IllegalArgumentException(colors.length + " colours for " + values.length + " values");
        }
        this.colors = colors.clone();
        this.values = values.clone();
    }

    /** Colour interpolated between the two neighbouring stops; the end colours outside them. */
    @Override
    public Paint getPaint(double value) {
        if (!(value > values[0])) {
            return colors[0];
        }
        for (int i = 1; i < values.length; i++) {
            if (value <= values[i]) {
                return interpolate(colors[i - 1], colors[i], fraction(value, values[i - 1], values[i]));
            }
        }
        return colors[colors.length - 1];
    }
}
