/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.datasetimpl;

public class Range implements java.io.Serializable {
    public Range(double p0, double p1) {
        // TODO
    }
}
