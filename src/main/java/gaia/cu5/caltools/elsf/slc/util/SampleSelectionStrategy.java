package gaia.cu5.caltools.elsf.slc.util;

import java.util.function.Function;

/**
 * Encodes strategies for selecting signal levels in training phase of SLC.
 * 
 */
public enum SampleSelectionStrategy {

    /** Select samples uniform in signal level i.e. named dimension in SLC description */
    UNIFORM_IN_SIGNAL_LEVEL( ( Double in ) -> { return in; } ),

    /** select samples uniform in logarithm of signal level */
    UNIFORM_IN_LOG_SIGNAL_LEVEL( ( Double in ) -> { return Math.log( in ); } );

    /**
     * The strategy maps a signal level into the space where samples are drawn uniformly; the log
     * strategy gives NaN or -Infinity for inputs of zero or below.
     */
    Function<Double, Double> func;

    SampleSelectionStrategy( Function<Double, Double> func ) {

        this.func = func;
    }

    /**
     * Apply this sampling strategy to value and return result.
     * 
     * @param in value
     * @return strategy applied to in
     */
    public double apply( double in ) {
        return func.apply( in );
    }
}
