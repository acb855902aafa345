package gaia.cu5.caltools.util.sort;

import java.util.Comparator;

/**
 * Compares indices of a double array by the values they point to, so that sorting an index array
 * with it gives the indices of the values in ascending order and leaves the array itself unsorted.
 */
public class DoubleArrayIndexComparator implements Comparator<Integer> {

    /**
     * The array is kept as given, not copied, so changing its values while a sort runs breaks the
     * ordering.
     */
    private final double[] array;

    /**
     * @param array the values the indices refer to
     */
    public DoubleArrayIndexComparator(double[] array) {
        this.array = array;
    }

    /**
     * @return the indices 0 .. n-1 of the array, in that order
     */
    public Integer[] createIndexArray() {
        Integer[] indices = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            indices[i] = i;
        }
        return indices;
    }

    @Override
    public int compare(Integer index1, Integer index2) {
        // Double.compare gives a total order: NaN sorts after every other value and -0.0 before
        // 0.0.
        return Double.compare(array[index1], array[index2]);
    }
}
