/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.util;

public class RainbowGradient extends PaintGradient implements java.io.Serializable {
    public RainbowGradient(java.awt.Color[] p0, double[] p1) {
        // TODO
    }
}
