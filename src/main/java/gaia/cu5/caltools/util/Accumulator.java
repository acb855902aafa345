/*
 * Specialises GenericAccumulator to Double elements, passing each constructor's capacity or
 * initial collection straight to the superclass.
 */
package gaia.cu5.caltools.util;

import java.util.Collection;

public class Accumulator extends GenericAccumulator<Double> {

    private static final long serialVersionUID = -3584037119970033265L;

    public Accumulator(final int capacity) {
        super(capacity);
    }

    public Accumulator() {
        super();
    }

    public Accumulator(final Collection<? extends Double> arg0) {
        super(arg0);
    }

}
