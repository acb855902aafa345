/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.mask;

import java.util.BitSet;

/** Records which of n elements are masked; a new mask has every element valid. */
public class GMaskImpl implements GMask, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final int n;
    private final BitSet masked = new BitSet();
    /** Indices of the valid elements, rebuilt after a change. */
    private transient int[] validIds;

    public GMaskImpl(int n) {
        this.n = n;
    }

    /** Copy of another mask. */
    public GMaskImpl(GMask other) {
        this(other.dimensionality());
        setMask(other);
    }

    public int dimensionality() {
        return n;
    }

    public int[] getValidElementsIds() {
        return validIds().clone();
    }

    /** Index of the k-th valid element (k from 0). */
    public int getValidId(int k) {
        return validIds()[k];
    }

    public boolean isMasked(int i) {
        checkIndex(i);
        return masked.get(i);
    }

    public void maskElement(int i) {
        checkIndex(i);
        masked.set(i);
        validIds = null;
    }

    public void resetMask() {
        masked.clear();
        validIds = null;
    }

    /** Takes over the masked elements of another mask of the same size. */
    public void setMask(GMask other) {
        if (other.dimensionality() != n) {
            throw new IllegalArgumentException("Mask size " + other.dimensionality() + " differs from " + n);
        }
        if (other == this) {
            return;
        }
        masked.clear();
        validIds = null;
        for (int i = 0; i < n; i++) {
            if (other.isMasked(i)) {
                masked.set(i);
            }
        }
    }

    public int valid() {
        return validIds().length;
    }

    private int[] validIds() {
        if (validIds == null) {
            int[] ids = new int[n - masked.cardinality()];
            int k = 0;
            for (int i = masked.nextClearBit(0); i < n; i = masked.nextClearBit(i + 1)) {
                ids[k++] = i;
            }
            validIds = ids;
        }
        return validIds;
    }

    private void checkIndex(int i) {
        if (i < 0 || i >= n) {
            throw new IndexOutOfBoundsException("Element " + i + " of " + n);
        }
    }
}
