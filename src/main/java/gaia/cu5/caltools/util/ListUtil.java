package gaia.cu5.caltools.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/** 
 * Generic utility methods for {@code List} manipulations.
 * 
 *
 *
 */
public final class ListUtil {

    private static final String PERC_RANGE_ERR = "Percentile must lie in range [0:100], found %f";
    private static final String EMPTY_LIST_ERR = "List is empty";

    /**
     * Private constructor for utility class.
     */
    private ListUtil() {
    }

    
    /**
     * Calculates the percentile of values in the {@code list} using a given
     * extractor function. The list is sorted in place.
     * 
     * @param <T>
     *            the  {@code list} object type
     * @param <U>
     *            the value type
     * @param list
     *            the list of objects
     * @param func
     *            the value extractor function
     * @param percentile
     *            the percentile (0:100)
     * @return the value of the given percentile
     *
     * @throws IllegalArgumentException
     *      if the  percentile is out of range or 
     *      if the collection is empty 
     */
    public static <T, U extends Number> double getPercentile( List<T> list,
            Function<T, U> func, float percentile ) {

        if ( ( percentile < 0 ) || ( percentile > 100 ) ) {
            throw new IllegalArgumentException( String.format( PERC_RANGE_ERR, percentile ) );
        }

        if ( list.isEmpty() ) {
            throw new IllegalArgumentException( EMPTY_LIST_ERR );
        }

        Comparator<T> tComp = ( t1, t2 ) ->
                Double.compare( func.apply( t1 ).doubleValue(), func.apply( t2 ).doubleValue() );
        // The list is sorted in place, so the caller's element order changes. The extractor runs
        // twice for every comparison.
        Collections.sort( list, tComp );

        return getPercentileNoSort( list, func, percentile );
    }


    /**
     * Calculates the percentile of values in the {@code list} using a given
     * extractor function.
     * The implementation requires the list to be sorted ascendingly.
     * 
     * @param <T>
     *            list object type
     * @param <U>
     *            value type
     * @param list
     *            the list of objects, sorted ascendingly
     * @param func
     *            the value extractor function
     * @param percentile
     *            the percentile (0:100)
     * @return the value of the given percentile
     *
     * @throws IllegalArgumentException
     *      if the  percentile is out of range or 
     *      if the collection is empty 
     */
    public static <T, U extends Number> double getPercentileNoSort( List<T> list,
            Function<T, U> func, float percentile ) {

        if ( ( percentile < 0 ) || ( percentile > 100 ) ) {
            throw new IllegalArgumentException( String.format( PERC_RANGE_ERR, percentile ) );
        }

        if ( list.isEmpty() ) {
            throw new IllegalArgumentException( EMPTY_LIST_ERR );
        }

        double value;
        // A single element is both the minimum and the maximum, so any percentile returns it.
        if ( ( percentile == 0 ) || ( list.size() == 1 ) ) {
            value = func.apply( list.get( 0 ) ).doubleValue();
        } else if ( percentile == 100 ) {
            value =
                    func.apply( list.get( list.size() - 1 ) ).doubleValue();
        } else {
            // For 4 items at the 50th percentile: percN = 2, lower = upper = 2, and the result is
            // element 2 alone, not the mean of elements 1 and 2. For 5 items: percN = 2.5, and the
            // result is the mean of elements 2 and 3.
            double percN = ( percentile * list.size() ) / 100.0;
            int lower = (int) Math.floor( percN );
            int upper = (int) Math.ceil( percN );
            // Near 100 the ceiling can reach size(), so upper is clamped to the last valid index.
            if ( upper == list.size() ) {
                upper--;
            }
            value = ( func.apply( list.get( lower ) ).doubleValue() + func
                    .apply( list.get( upper ) ).doubleValue() ) / 2.;
        }
        return value;
    }
}
