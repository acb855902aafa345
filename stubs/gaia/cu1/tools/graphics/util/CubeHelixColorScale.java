/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.util;

public class CubeHelixColorScale implements java.io.Serializable {
    public java.awt.Paint getPaint(float p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
