/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.algebra;

import java.util.Arrays;
import java.util.List;

/** A vector of doubles; the constructors copy their input. */
public class GVectorNd implements Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private double[] values;

    public GVectorNd(int n) {
        values = new double[n];
    }

    public GVectorNd(double[] v) {
        values = v.clone();
    }

    public GVectorNd(List<Double> v) {
        values = new double[v.size()];
        int i = 0;
        for (Double d : v) {
            values[i++] = d;
        }
    }

    /** Replaces every element by its absolute value, in place; returns this vector. */
    public GVectorNd abs() {
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.abs(values[i]);
        }
        return this;
    }

    @Override
    public GVectorNd clone() {
        return new GVectorNd(values);
    }

    public int dimensionality() {
        return values.length;
    }

    public double get(int i) {
        return values[i];
    }

    public double getElementAsDouble(int i) {
        return values[i];
    }

    /** Largest element (NaN elements are ignored; NaN when none is left). */
    public double maxValue() {
        double max = Double.NaN;
        for (double v : values) {
            if (!Double.isNaN(v) && (Double.isNaN(max) || v > max)) {
                max = v;
            }
        }
        return max;
    }

    /** Smallest element (NaN elements are ignored; NaN when none is left). */
    public double minValue() {
        double min = Double.NaN;
        for (double v : values) {
            if (!Double.isNaN(v) && (Double.isNaN(min) || v < min)) {
                min = v;
            }
        }
        return min;
    }

    public void set(int i, double v) {
        values[i] = v;
    }

    public double[] toArray() {
        return values.clone();
    }

    /** Equal when of the same size with equal elements. */
    @Override
    public boolean equals(Object o) {
        return o instanceof GVectorNd && Arrays.equals(values, ((GVectorNd) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
