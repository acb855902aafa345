package gaia.cu5.caltools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Generic accumulator for elements that extend Number class.
 *
 * @param <T>
 */
public class GenericAccumulator<T extends Number & Comparable<? super T>> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * The cached extremes are only valid when oldModCount equals ArrayList's modCount.
     */
    private T min;
    private T max;
    /**
     * Starts at -1, unlike modCount which starts at 0, so the first query always fills the cache.
     */
    private int oldModCount = -1;

    /**
     * Create an accumulator with a default capacity
     */
    public GenericAccumulator() {
        super();
    }

    /**
     * Create an accumulator with given capacity.
     */
    public GenericAccumulator( int capacity ) {
        super( capacity );
    }

    /**
     * Create an accumulator with an existing collection of elements.
     */
    public GenericAccumulator( Collection<? extends T> collection ) {
        super( collection );
    }

    /**
     * Replaces an element and marks the cached min and max as out of date.
     */
    @Override
    public T set( int index, T element ) {
        T previous = super.set( index, element );
        oldModCount = modCount - 1;
        return previous;
    }

    /**
     * @return maximum value in accumulator, if no elements are present then <code>null</code> is
     *         returned
     */
    public T getMax() {
        computeMinMaxIfRequired();
        return max;
    }

    /**
     * @return minumum value in accumulator, if no elements are present then <code>null</code> is
     *         returned
     */
    public T getMin() {
        computeMinMaxIfRequired();
        return min;
    }

    /**
     * Recomputes min and max only when the list was modified since the last computation.
     */
    private void computeMinMaxIfRequired() {
        // A set() on ArrayList does not change modCount, so set() marks the cache out of date
        // through oldModCount instead.
        if ( oldModCount != modCount ) {
            if ( this.isEmpty() ) {
                min = null;
                max = null;
            } else {
                min = Collections.min( this );
                max = Collections.max( this );
            }
            oldModCount = modCount;
        }
    }
}
