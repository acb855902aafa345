/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.graphics.datasetimpl;

/** A closed interval [min, max] of an axis. */
public class Range implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final double min;
    private final double max;

    public Range(double min, double max) {
        if (!(min <= max)) {
            throw new IllegalArgumentException("Range [" + min + ", " + max + "] is inverted");
        }
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
