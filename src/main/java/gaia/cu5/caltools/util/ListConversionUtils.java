package gaia.cu5.caltools.util;

import java.util.List;

/**
 * Converts lists of numbers to primitive arrays; null elements throw and the intValue conversion
 * truncates.
 */
public abstract class ListConversionUtils {

    /**
     * Convert from list of {@code Number}s to double array 
     * @param l
     * @return array of doubles
     */
    public static double[] toDoubleArray( List<? extends Number> l ) {
        double[] array = new double[l.size()];
        int idx = 0;
        for ( Number d : l ) {
            array[idx++] = d.doubleValue();
        }
        return array;
    }

    /**
     * Convert from list of {@code Number}s to int array 
     * @param l
     * @return array of ints
     */
    public static int[] toIntArray( List<? extends Number> l ) {
        int[] array = new int[l.size()];
        int idx = 0;
        for ( Number i : l ) {
            array[idx++] = i.intValue();
        }
        return array;
    }
}
