package gaia.cu5.caltools.util;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.stats.Statistics;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math4.legacy.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used for detecting outlying measurements.
 */
public class OutlyingMeasurementsUtils {

    /**
     * Shared by both length checks: the x against y check and the flags against y check.
     */
    private static final String THE_LISTS_PASSED_TO_THE_METHOD_FLAG_OUTLYING_MEASUREMENTS_DO_NOT_HAVE_THE_SAME_LENGTH = "The lists passed to the method flagOutlyingMeasurements do not have the same length.";

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( OutlyingMeasurementsUtils.class );

    /**
     * Default Kappa for outliers detection
     */
    private static final double DEFAULT_KAPPA_FOR_OUTLIERS = 3.0;

    /**
     * Method that detects outlying measurements, using the data in the inputs parameters: 
     * inputDataX - the data on the X-axis (the parameter against which measurements are taken, 
     *              for example the mjd)
     * inputDataY - the data on the Y-axis (the measurements taken)
     * inputDataOutlyingFlags - the "flags" (true for outlying, false for inliers), if available, 
     *                          if flags not available an empty list will be sent as a parameter
     *                          and filled as a result of this method.
     *
     * NOTE:
     * the input data structures need to be aligned (have the same length, elements at the same
     * index belong to the same measurement). If inputDataOutlyingFlags is empty it will be filled
     * with false before the outliers are flagged.
     *
     * This implementation uses the MAD for calculating if a measurement is an outlier. Nothing
     * is flagged if there are fewer than 3 measurements overall, and measurements sharing an
     * x value with only 1 or 2 measurements are never flagged.
     * 
     * @param inputDataX
     *            (mandatory) list of doubles, which denotes the x-axis Dimension 
     *            against which values (measurements, assigned to this list) are taken
     * @param inputDataY
     *            (mandatory) list of doubles, which are the measurments associated to the 
     *            x-axis
     * @param inputDataOutlyingFlags
     *            list of (boolean) flags that denotes if the corresponding measurement
     *            is an outlier
     * @param kappa
     *            is the multiplying factor for the standard deviation of the measurements, in
     *            determining tolerance above/below the median
     */
    public static void flagOutlyingMeasurements( List<Double> inputDataX,
            List<Double> inputDataY,
            List<Boolean> inputDataOutlyingFlags,
            double kappa ) {

        // The returned list is the one that gets filled. When null is passed, a new list is
        // created and the caller never sees the flags.
        inputDataOutlyingFlags = verifyInputs( inputDataX,
                                               inputDataY,
                                               inputDataOutlyingFlags );

        // In this TreeMap the key is the x-axis Dimension (i.e. timestamps, 
        // could be the exact same value for multiple measurements), and the value
        // is a list of measurements taken against the same Dimension value
        // (i.e. the list of observations of the same transit).
        TreeMap<Double, ArrayList<Pair<Integer, Double>>> inputDataStructureForFlagging = getDataStructureForFlagging( inputDataX,
                inputDataY );

        // calculate the outlying flags
        setOutlyingFlags( inputDataY,
                inputDataStructureForFlagging,
                inputDataOutlyingFlags,
                kappa );
    }

    /**
     * Method that detects outlying measurements, using default Kappa.
     * This does the same thing as the other flagOutlyingMeasurements(...) method (including the
     * arguments inputDataX, inputDataY, inputDataOutlyingFlags),
     * BUT for the cuts it uses a default kappa.
     * 
     * See also the documentation of the above flagOutlyingMeasurements method.
     * @param inputDataX x data
     * @param inputDataY y data
     * @param inputDataOutlyingFlags flags, if empty list add values
     */
    public static void flagOutlyingMeasurementsDefaultKappa( List<Double> inputDataX,
            List<Double> inputDataY,
            List<Boolean> inputDataOutlyingFlags ) {
        inputDataOutlyingFlags = verifyInputs( inputDataX,
                                               inputDataY,
                                               inputDataOutlyingFlags );
        TreeMap<Double, ArrayList<Pair<Integer, Double>>> inputDataStructureForFlagging = getDataStructureForFlagging( inputDataX,
                inputDataY );
        setOutlyingFlagsDefaultKappa( inputDataY,
                inputDataStructureForFlagging,
                inputDataOutlyingFlags );
    }

    private static List<Boolean> verifyInputs( List<Double> inputDataX,
            List<Double> inputDataY,
            List<Boolean> inputDataOutlyingFlags ) {

        // some basic checks
        if ( inputDataX.size() != inputDataY.size() ) {
            throw new CalibrationToolsInvalidDataException( THE_LISTS_PASSED_TO_THE_METHOD_FLAG_OUTLYING_MEASUREMENTS_DO_NOT_HAVE_THE_SAME_LENGTH );
        }

        // if inputDataOutlyingFlags is null or empty it will be filled with false
        if ( inputDataOutlyingFlags == null ) {
            // A fresh list is used only for null. An empty list is filled in place, so the
            // caller's list receives the flags.
            inputDataOutlyingFlags = new ArrayList<>( Collections.nCopies( inputDataY.size(),
                    false ) );
        } else if ( inputDataOutlyingFlags.isEmpty() ) {
            inputDataOutlyingFlags.addAll( Collections.nCopies( inputDataY.size(),
                    false ) );
        }
        // checks if the inputDataOutlyingFlags do not have the same length as the other 2 input lists,
        // and in that case throw a CalibrationToolsInvalidDataException 
        else if ( inputDataOutlyingFlags.size() != inputDataY.size() ) {
            throw new CalibrationToolsInvalidDataException( THE_LISTS_PASSED_TO_THE_METHOD_FLAG_OUTLYING_MEASUREMENTS_DO_NOT_HAVE_THE_SAME_LENGTH );
        }

        return inputDataOutlyingFlags;
    }

    /**
     * In the TreeMap the key is the x-axis Dimension (i.e. timestamps, could be the exact same value for
     * multiple measurements), and the value is a list of measurements taken against the same Dimension
     * value (i.e. the list of observations of the same transit).
     * @param inputDataX x data
     * @param inputDataY y data
     * @return tree
     */
    private static TreeMap<Double, ArrayList<Pair<Integer, Double>>> getDataStructureForFlagging( List<Double> inputDataX,
            List<Double> inputDataY ) {

        TreeMap<Double, ArrayList<Pair<Integer, Double>>> inputDataStructureForFlagging = new TreeMap<>();

        int numberOfMeasurements = inputDataY.size();
        for ( int i = 0; i < numberOfMeasurements; i++ ) {

            double currentInputDataX = inputDataX.get( i );
            double currentInputDataY = inputDataY.get( i );

            // Keys are compared as Double values, so only exactly equal x values are grouped
            // together; nearby timestamps form separate groups.
            if ( inputDataStructureForFlagging.containsKey( currentInputDataX ) ) {

                // a list of pairs (indexInInputData, inputDataYValue) corresponding to the current inputDataXValue
                ArrayList<Pair<Integer, Double>> currentIndexInputDataYPairs = inputDataStructureForFlagging.get( currentInputDataX );

                // add the pair (indexInInputData, inputDataYValue) to the list
                currentIndexInputDataYPairs.add( new ImmutablePair<Integer, Double>( i, currentInputDataY ) );
            } else {

                // a list of pairs (indexInInputData, inputDataYValue) corresponding to the current inputDataXValue
                // (first time met now, so only 1 element in this list)
                ArrayList<Pair<Integer, Double>> newValue = new ArrayList<>();

                // add the pair (indexInInputData, inputDataYValue) to the list               
                newValue.add( new ImmutablePair<Integer, Double>( i, currentInputDataY ) );

                // add the list to the data structure that will be used for the flagging
                inputDataStructureForFlagging.put( currentInputDataX, newValue );
            }
        }
        return inputDataStructureForFlagging;

    }

    private static void setOutlyingFlagsDefaultKappa( List<Double> inputDataY,
            TreeMap<Double, ArrayList<Pair<Integer, Double>>> inputDataFlagging,
            List<Boolean> inputDataOutlyingFlags ) {
        setOutlyingFlags( inputDataY,
                inputDataFlagging,
                inputDataOutlyingFlags,
                DEFAULT_KAPPA_FOR_OUTLIERS );
    }

    /**
     * This is the core function that takes a "structured" input data and calculates the outlying flags
     * using the MAD and kappa
     * 
     * Note that this uses statistics.MAD*1.4826 as a "sigma" of the measurements. NOTE: This needs to
     * be used with care, as it expects the data to follow the normal distribution. A measurement is
     * flagged if it is more than kappa * sigma away from the median of the measurements sharing
     * its x value, where the larger of the global and local sigma is used.
     * 
     * @param inputDataY y data
     * @param inputDataForFlagging flagging data
     * @param kappa multipying factor for standard deviation of measurements
     * @param inputDataOutlyingFlags flags
     */
    private static void setOutlyingFlags( List<Double> inputDataY,
            TreeMap<Double, ArrayList<Pair<Integer, Double>>> inputDataForFlagging,
            List<Boolean> inputDataOutlyingFlags,
            double kappa ) {

        int flagged = 0;

        // The check uses the total count. Even when this passes, groups of fewer than 3 are
        // skipped below.
        if ( inputDataY.size() < 3 ) {
            // too few values to believe anything can be reliably computed
            return;
        }
        ArrayList<Double> currentInputDataYValues = new ArrayList<>();

        //The MAD is a measure of dispersion, similar to the standard deviation but more robust to outliers
        // note that MAD = median( | Xi - median(X) | )
        double globalMAD = Statistics.getMAD( new GVectorNd( inputDataY ) );
        // 1.4826 scales the MAD to a standard deviation for normally distributed data
        double globalSigma = 1.4826 * globalMAD;

        // tolerance derived from all measurements
        double globalTolerance = kappa * globalSigma;

        for ( Map.Entry<Double, ArrayList<Pair<Integer, Double>>> entry : inputDataForFlagging.entrySet() ) {
            double currentInputDataX = entry.getKey();

            // a list of pairs (indexInInputData, inputDataYValue) corresponding to the current inputDataXValue
            ArrayList<Pair<Integer, Double>> currentIndexInputDataYPairs = inputDataForFlagging.get( currentInputDataX );

            int currentNumberOfMeasurements = currentIndexInputDataYPairs.size();

            // if there is only 1 or 2 measurements for the current x Dimension, they will never be flagged
            if ( ( currentNumberOfMeasurements == 1 )
                    || ( currentNumberOfMeasurements == 2 ) ) {
                continue;
            }

            // populating an ArrayList to be used as a parameter in the statistics MAD algorithm
            currentInputDataYValues.clear();
            for ( Pair<Integer, Double> p : currentIndexInputDataYPairs ) {
                currentInputDataYValues.add( p.getRight() );
            }

            GVectorNd auxGVectorNd = new GVectorNd( currentInputDataYValues );
            // the median of the measurements defined for the current x Dimension
            double currentMedian = StatUtils.percentile(
                    ArrayUtils.toPrimitive(currentInputDataYValues.toArray( new Double[0]) ),
                    50.0 );

            // the MAD of the measurements defined for the current x Dimension
            double currentMAD = Statistics.getMAD( auxGVectorNd );

            double currentSigma = 1.4826 * currentMAD;

            // local tolerance used with the local median, see below
            double currentLocalTolerance = kappa * currentSigma;

            // use the larger of the global and local tolerances
            double currentTolerance = Math.max( globalTolerance, currentLocalTolerance );

            for ( Pair<Integer, Double> p : currentIndexInputDataYPairs ) {
                int currentIndex = p.getLeft();
                double currentInputDataY = p.getRight();

                // Flags are only ever set to true. Any flags the caller passed in as true stay
                // set.
                if ( Math.abs( currentInputDataY - currentMedian ) > currentTolerance ) {
                    // mark this element as outlier in the input params
                    inputDataOutlyingFlags.set( currentIndex, true );
                    flagged++;
                }
            }
        }

        if ( LOGGER.isTraceEnabled() ) {
            LOGGER.trace( "Flagged " + flagged + " measurements!" );
        }
    }
}
