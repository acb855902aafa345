/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.algebra;

import java.util.List;

public class GVectorNd implements Cloneable, java.io.Serializable {
    public GVectorNd(int p0) {
        // TODO
    }
    public GVectorNd(double[] p0) {
        // TODO
    }
    public GVectorNd(List<Double> p0) {
        // TODO
    }
    public GVectorNd abs() {
        throw new UnsupportedOperationException("not yet");
    }
    public GVectorNd clone() {
        throw new UnsupportedOperationException("not yet");
    }
    public int dimensionality() {
        throw new UnsupportedOperationException("not yet");
    }
    public double get(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public double getElementAsDouble(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public double maxValue() {
        throw new UnsupportedOperationException("not yet");
    }
    public double minValue() {
        throw new UnsupportedOperationException("not yet");
    }
    public void set(int p0, double p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public double[] toArray() {
        throw new UnsupportedOperationException("not yet");
    }
}
