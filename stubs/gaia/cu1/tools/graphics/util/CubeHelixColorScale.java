/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.util;

import java.awt.Color;
import java.awt.Paint;

/**
 * The cube-helix colour scheme of D. A. Green (2011, Bull. Astr. Soc. India 39, 289): brightness
 * grows monotonically from black to white while the hue turns along a helix. Parameters: start
 * colour 0.5, -1.5 rotations, hue 1, gamma 1.
 */
public class CubeHelixColorScale implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private static final double START = 0.5;
    private static final double ROTATIONS = -1.5;
    private static final double HUE = 1.0;
    private static final double GAMMA = 1.0;

    /** Colour at fraction f of the scale (clamped to [0, 1]; NaN gives black). */
    public Paint getPaint(float f) {
        double l = f > 1f ? 1. : f > 0f ? f : 0.;
        double lg = Math.pow(l, GAMMA);
        double phi = 2. * Math.PI * (START / 3. + ROTATIONS * l);
        double amp = HUE * lg * (1. - lg) / 2.;
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);
        double r = lg + amp * (-0.14861 * cos + 1.78277 * sin);
        double g = lg + amp * (-0.29227 * cos - 0.90649 * sin);
        double b = lg + amp * (1.97294 * cos);
        return new Color(channel(r), channel(g), channel(b));
    }

    private static float channel(double v) {
        return (float) Math.max(0., Math.min(1., v));
    }
}
