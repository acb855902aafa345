package gaia.cu5.caltools.numeric.stats;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskUtils;

import java.util.Arrays;

import org.apache.commons.math4.legacy.stat.StatUtils;
import org.apache.commons.math4.legacy.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math4.legacy.stat.descriptive.SummaryStatistics;

/*
 * This module provides an interface to some of the Commons Math functionalities, most
 * importantly the ones that we need over and over. In here we summarize statistical
 * operations like median absolute deviation, standard deviation, ..., clipped median/mean.
 *
 */

public class CtSimpleStatistics {
    /** the Constant MAD_TO_GAUSSIAN_RMS_SCALING */
    public static final double MAD_TO_GAUSSIAN_RMS_SCALING = 1.4826;

    /**
     * Gets the mean.
     *
     * @param vector the vector
     * @return the mean
     */
    public static double getMean( final double[] vector ) {

        return StatUtils.mean( vector );
    }

    /**
     * Gets the mean.
     *
     * @param vector the vector
     * @param mask   the mask
     * @return the mean
     */
    public static double getMean( final double[] vector, final GMask mask ) {

        // Only the valid entries are copied, in mask order, so the statistic ignores masked
        // elements.
        final double[] internalVector = new double[ mask.valid() ];
        for ( int i = 0; i < mask.valid(); i++ ) {
            internalVector[ i ] = vector[ mask.getValidId( i ) ];
        }
        return getMean( internalVector );
    }

    /**
     * Gets the median.
     *
     * @param vector the vector
     * @return the median
     */
    public static double getMedian( final double[] vector ) {

        return StatUtils.percentile( vector, 50. );
    }

    /**
     * Gets the median.
     *
     * @param vector the vector
     * @param mask   the mask
     * @return the median
     */
    public static double getMedian( final double[] vector, final GMask mask ) {

        final double[] internalVector = new double[ mask.valid() ];
        for ( int i = 0; i < mask.valid(); i++ ) {
            internalVector[ i ] = vector[ mask.getValidId( i ) ];
        }

        return getMedian( internalVector );
    }

    /**
     * Gets the variance.
     *
     * @param vector the vector
     * @return the variance
     */
    public static double getVariance( final double[] vector ) {

        return StatUtils.variance( vector );
    }

    /**
     * Gets the variance.
     *
     * @param vector             the vector
     * @param precomputedMean the computed average
     * @return the variance
     */
    public static double getVariance( final double[] vector, final double precomputedMean ) {

        return StatUtils.variance( vector, precomputedMean );
    }

    /**
     * Gets the s dev.
     *
     * @param vector the vector
     * @param mean   the mean
     * @return the s dev
     */
    public static double getSDev( final double[] vector, final double mean ) {

        return Math.sqrt( getVariance( vector, mean ) );
    }

    /**
     * Gets the s dev.
     *
     * @param vector the vector
     * @param mask   the mask
     * @param mean   the mean
     * @return the s dev
     */
    public static double getSDev( final double[] vector, final GMask mask, final double mean ) {

        final double[] internalVector = new double[ mask.valid() ];
        for ( int i = 0; i < mask.valid(); i++ ) {
            internalVector[ i ] = vector[ mask.getValidId( i ) ];
        }
        return getSDev( internalVector, mean );
    }

    /**
     * Gets the mad.
     *
     * @param vector       the vector
     * @param centralValue the central value
     * @return the mad
     */
    public static double getMAD( final double[] vector, final double centralValue ) {

        // The median of absolute deviations about centralValue; NaN for an empty vector.
        final double[] internalData = getADArray( vector, centralValue );
        return getMedian( internalData );
    }

    /**
     * Gets the mad.
     *
     * @param vector the vector
     * @return the mad
     */
    public static double getMAD( final double[] vector ) {

        final double vectorMedian = getMedian( vector );

        return getMAD( vector, vectorMedian );
    }

    /**
     * Gets the AD array.
     *
     * @param vector the vector
     * @param value  the central value
     * @return the AD array
     */
    public static double[] getADArray( final double[] vector, final double value ) {

        final double[] internalData = new double[ vector.length ];
        for ( int i = 0; i < vector.length; i++ ) {
            internalData[ i ] = Math.abs( vector[ i ] - value );
        }
        return internalData;
    }

    /**
     * Rms.
     *
     * @param vector       the vector
     * @param centralValue the central value
     * @return the double
     */
    public static double getRMS( final double[] vector, final double centralValue ) {

        // Scales the MAD to an estimate of the Gaussian standard deviation.
        final double rms = MAD_TO_GAUSSIAN_RMS_SCALING * getMAD( vector, centralValue );
        return rms;
    }

    /**
     * Gets the clipped median k sigma.
     *
     * @param vector    the vector
     * @param mask      the mask
     * @param nSigma    the n sigma
     * @return the clipped median k sigma
     */
    public static double getClippedMedianKSigma( final double[] vector, final GMask mask, final double nSigma ) {

        double median = Double.NaN;
        double rms = Float.NaN;
        double[] res = null;

        // With nothing masked yet, the mask is updated in place from the low-pass test over all
        // elements.
        if ( mask.valid() == mask.dimensionality() ) {
            median = getMedian( vector );
            rms = getRMS( vector, median );
            res = getADArray( vector, median );
            GMaskUtils.maskFromLowPass( new GVectorNd( res ), mask, nSigma * rms );
        } else {
            median = getMedian( vector, mask );
            // The residuals cover every element, including already masked ones, but combining with
            // the existing mask keeps those excluded.
            res = getADArray( vector, median );
            rms = MAD_TO_GAUSSIAN_RMS_SCALING * getMedian( res, mask );

            final GMask cmask = GMaskUtils.maskFromLowPass( new GVectorNd( res ), nSigma * rms );

            // Combining with AND means clipping can only remove elements, never restore them.
            mask.setMask( GMaskUtils.combineMasksAND( new GMask[] { mask, cmask } ) );
        }

        // The result is recomputed from the updated mask, so it reflects the clipped set.
        return getMedian( vector, mask );
    }

    /**
     * Gets the clipped mean k sigma.
     *
     * @param vector the vector
     * @param mask   the mask
     * @param nSigma the n sigma
     * @return the clipped mean k sigma
     */
    public static double getClippedMeanKSigma( final double[] vector, final GMask mask, final double nSigma ) {

        double mean = Double.NaN;
        double sdev = Float.NaN;
        double[] res = null;

        if ( mask.valid() == mask.dimensionality() ) {
            mean = getMean( vector );
            sdev = getSDev( vector, mean );
            res = getADArray( vector, mean );
            GMaskUtils.maskFromLowPass( new GVectorNd( res ), mask, nSigma * sdev );
        } else {
            mean = getMean( vector, mask );
            // Standard deviation is taken about the masked mean, using only valid elements.
            sdev = getSDev( vector, mask, mean );
            res = getADArray( vector, mean );

            final GMask cmask = GMaskUtils.maskFromLowPass( new GVectorNd( res ), nSigma * sdev );

            mask.setMask( GMaskUtils.combineMasksAND( new GMask[] { mask, cmask } ) );
        }

        return getMean( vector, mask );
    }

    /**
     * Gets the summary stats.
     *
     * @param vector the vector
     * @return the summary stats
     */
    public static SummaryStatistics getSummaryStats( final double[] vector ) {

        final SummaryStatistics sumStats = new SummaryStatistics();

        for ( final double value : vector ) {
            sumStats.addValue( value );
        }

        return sumStats;

    }

    /**
     * Gets the descriptive stats.
     *
     * @param vector the vector
     * @return the descriptive stats
     */
    public static DescriptiveStatistics getDescriptiveStats( final double[] vector ) {

        return new DescriptiveStatistics( vector );
    }

    /**
     * Computes the percentile p of the values by linear interpolation between
     * the sorted elements around position p * (n + 1) / 100 (1-based). Positions
     * below 1 return the smallest value, positions at or beyond n the largest.
     *
     * @param values   data array. Can be in any order.
     * @param p target percentile between [0,100]
     * @param isSorted if true, input is assumed to be sorted in ascending order, otherwise a
     *            sorted copy of values will be made. Input array is not changed.
     * @return the value corresponding to percentile p, or NaN for an empty array.
     */
    public static double percentile( final double[] values, final double p, final boolean isSorted ) {

        final int length = values.length;
        final int begin = 0;

        if ( length == 0 ) {
            return Double.NaN;
        }

        if ( length == 1 ) {
            return values[ 0 ];
        }

        final double n = length;
        // For n = 4 and p = 50, pos is 2.5, giving the midpoint of the 2nd and 3rd sorted values.
        final double pos = p * ( n + 1 ) / 100;

        final double fpos = Math.floor( pos );
        final int intPos = (int) fpos;
        final double dif = pos - fpos;

        double[] sorted = values;

        if ( !isSorted ) {
            sorted = new double[ length ];
            System.arraycopy( values, begin, sorted, 0, length );
            Arrays.sort( sorted );
        }

        // These bounds keep intPos - 1 and intPos inside the array.
        if ( pos < 1 ) {
            return sorted[ 0 ];
        } else if ( pos >= n ) {
            return sorted[ length - 1 ];
        } else {
            final double lower = sorted[ intPos - 1 ];
            final double upper = sorted[ intPos ];
            return lower + dif * ( upper - lower );
        }
    }

    /**
     * Get a k-sigma clipped mean iteratively.
     *
     * @param data
     *            Data to calculate iterative mean from.
     * @param nSigma
     *            The number of sigma.
     * @param mask mask to clip from.
     * @return Clipped mean value.
     */
    public static double getIterativeClippedMean( final double[] data, final double nSigma, final GMask mask ) {
        int previousGood = mask.valid();
        double centralValue = 0;

        // Repeats clipping until nothing more is removed, three or fewer points remain, or the
        // mean becomes NaN.
        do {
            previousGood = mask.valid();
            centralValue = getClippedMeanKSigma( data, mask, nSigma );
        } while ( mask.valid() < previousGood && mask.valid() > 3 && !Double.isNaN( centralValue ) );

        // A NaN mean falls back to the first valid value, or to data[0] when every element is
        // masked.
        if ( Double.isNaN( centralValue ) && mask.valid() > 0 ) {
            centralValue = data[ mask.getValidElementsIds()[ 0 ] ];
        } else if ( Double.isNaN( centralValue ) ) {
            centralValue = data[ 0 ];
        }
        return centralValue;
    }

    /**
     * Get a k-sigma clipped mean and RMS iteratively.
     *
     * @param data the data
     * @param nSigma the n sigma
     * @param mask mask to clip from.
     * @return Clipped mean value [0] and RMS value [1].
     */
    public static double[] getIterativeClippedMeanAndRms( final double[] data, final double nSigma, final GMask mask ) {

        double centralValue = 0;
        double squaresTotal = 0;

        centralValue = getIterativeClippedMean( data, nSigma, mask );

        for ( int i = 0; i < data.length; i++ ) {
            if ( !mask.isMasked( i ) ) {
                final double dev = data[ i ] - centralValue;
                squaresTotal += dev * dev;
            }
        }
        // With no valid elements this divides by zero and yields NaN.
        final double rms = Math.sqrt( squaresTotal / mask.valid() );
        return new double[] { centralValue, rms };
    }
}
