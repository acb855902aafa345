package gaia.cu5.caltools.bias.handler;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.bias.handling.BiasPrescanHandling;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.numeric.robustls.util.RobustFitUtilities;

import org.apache.commons.lang3.Range;
import org.apache.commons.math4.legacy.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math4.legacy.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math4.legacy.analysis.polynomials.PolynomialSplineFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class interpolates a CRB record to provide the instantaneous bias for a
 * given time
 * 
 * If there are 3 or more suitably spaced knots, then a cubic spline is used to
 * interpolate.
 * 
 */
public final class BiasRecordHandler implements BiasPrescanHandling {

    /**
     * A class for managing spline status, when setting up the spline
     * 
     */
    private enum SplineStatus {

        /**
         * The spline hasn't been set up for some reason
         */
        NOT_SETUP,
        /**
         * The spline for the bias with no dependence on time is a constant
         */
        CONSTANT,
        /**
         * The spline is a standard single polynomial function as opposed to a
         * spline with breakpoints
         */
        SINGLE_POLYNOMIAL,
        /**
         * The spline has knots and is evaluated from its fitted coefficients
         */
        SPLINE,
        /**
         * The knot values are interpolated with a natural cubic spline (or
         * linearly when that is not possible)
         */
        NATURAL_CUBIC_SPLINE_INTERPOLATION;
    }

    /** The logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(BiasRecordHandler.class);

    /** serial version UID */
    public static final long serialVersionUID = 1L;

    /** The bias record being interpolated */
    private final BiasRecordDt record;

    /**
     * The constructor sets this to one of the three other values, so NOT_SETUP is never chosen.
     */
    private final SplineStatus splineStatus;

    /**
     * The minimum allowable error is what you get with constant induced charge
     * of 1.2 electrons all with quantization errors which is 1.2/sqrt(1024) =
     * 0.0375
     */
    private static final double MINIMUM_ALLOWABLE_ERROR = 1.2 / Math.sqrt(1024);

    /**
     * The fitted AL time span of the record, used for clamping times and for status.
     */
    protected final Range<Long> alRange;

    private final double[] xKnots;

    // Interpolators and functions for the value and for its error
    private SplineInterpolator splineInterpolator;
    private SplineInterpolator splineErrorInterpolator;
    private PolynomialSplineFunction polynomialSplineFunction;
    private PolynomialSplineFunction polynomialErrorFunction;
    private LinearInterpolator linearInterpolator;
    private LinearInterpolator linearErrorInterpolator;
    private PolynomialSplineFunction linearFunction;
    private PolynomialSplineFunction linearErrorFunction;
    private boolean knotSpacingOk;
    /**
     * Maximum ratio of the largest to the smallest knot spacing for which the
     * cubic spline interpolator is used
     */
    private static final double MAXIMUM_KNOT_SPACING_RATIO_FOR_CUBIC_SPLINE_INTERPOLATOR = 3.0;

    private static final String INSTANTANEOUS_BIAS = "InstantaneousBias: ";
    private static final String RTN_NAN_ERROR = "Returning value of NaN for elapsed nanonsecs ";
    private static final String SPLINE_NOT_SETUP_ERROR = "Spline has not been setup for some strange reason!!";
    private static final String UNKNOWN_SPLINE_STATUS = "Unkown Spline Status !!!!";

    /**
     * Instantiate a new BiasRecordHandler for the given BiasRecord class
     * 
     * @param recToHandle
     *            the record to handle i.e. interpolate
     */
    public <T extends BiasRecordDt> BiasRecordHandler(final T recToHandle) {
        this.record = recToHandle;
        this.alRange = Range.between(record.getAlMin(), record.getAlMax());
        // A non-negative spline order with knots means the record's fitted coefficients are
        // evaluated directly; a negative order means the knot values are interpolated.
        if ((recToHandle.getTKnots() != null) && (recToHandle.getSplineOrder() >= 0)) {
            // then we are not using Natural Cubic Interpolation

            this.xKnots = new double[recToHandle.getTKnots().length];
            final int nKnots = recToHandle.getTKnots().length;
            for (int i = 0; i < nKnots; i++) {
                this.xKnots[i] = recToHandle.getTKnots()[i];
            }
            this.splineStatus = SplineStatus.SPLINE;
        } else if ((recToHandle.getTKnots() != null) && (recToHandle.getSplineOrder() < 0)) {
            // then we are using Natural Cubic Interpolation
            this.knotSpacingOk = true;

            // Double.MIN_NORMAL seeds the maximum as a tiny positive number, so with one knot the
            // ratio check cannot fail.
            double maxInterval = Double.MIN_NORMAL;
            double minInterval = Double.MAX_VALUE;
            this.xKnots = new double[recToHandle.getTKnots().length];
            final int nKnots = recToHandle.getTKnots().length;
            for (int i = 0; i < nKnots; i++) {
                this.xKnots[i] = recToHandle.getTKnots()[i];
                if (i > 0) {
                    maxInterval = Math.max(maxInterval, (this.xKnots[i] - this.xKnots[i - 1]));
                    minInterval = Math.min(minInterval, (this.xKnots[i] - this.xKnots[i - 1]));
                }
            }
            // Knots at 0, 1 and 4 give spacings 1 and 3; a ratio of 3 is not above the limit, so
            // the cubic spline is kept.
            if (maxInterval > (MAXIMUM_KNOT_SPACING_RATIO_FOR_CUBIC_SPLINE_INTERPOLATOR * minInterval)) {
                this.knotSpacingOk = false;
            }

            this.splineStatus = SplineStatus.NATURAL_CUBIC_SPLINE_INTERPOLATION;

            // A cubic spline needs at least three knots; with two knots, or uneven spacing, linear
            // interpolation is used, and with one knot no function is built.
            if ((this.xKnots.length > 2) && (this.knotSpacingOk)) {
                this.splineInterpolator = new SplineInterpolator();
                this.polynomialSplineFunction = this.splineInterpolator.interpolate(this.xKnots,
                        recToHandle.getSplineCoeffs());
                this.splineErrorInterpolator = new SplineInterpolator();
                this.polynomialErrorFunction = this.splineErrorInterpolator.interpolate(this.xKnots,
                        recToHandle.getCoeffErrors());
            } else if (this.xKnots.length > 1) {
                // Too few knots or uneven knot spacing: fall back to linear
                // interpolation
                this.linearInterpolator = new LinearInterpolator();
                this.linearFunction = this.linearInterpolator.interpolate(this.xKnots, recToHandle.getSplineCoeffs());
                this.linearErrorInterpolator = new LinearInterpolator();
                this.linearErrorFunction = this.linearErrorInterpolator.interpolate(this.xKnots,
                        recToHandle.getCoeffErrors());
            }
        } else { // there were no knots

            // Without knots, order 0 gives a constant and any other order gives a single
            // polynomial, evaluated from the coefficients with null knots.
            this.xKnots = null;

            if (recToHandle.getSplineOrder() == 0) {
                this.splineStatus = SplineStatus.CONSTANT;
            } else {
                this.splineStatus = SplineStatus.SINGLE_POLYNOMIAL;
            }
        }
    }

    @Override
    public double getInstantaneousBias(final long requestedTime, final Device device) {
        // Get elapsed time within fitted range
        double elapsedNanoSecs = getAdjustedTime(requestedTime);
        return getValue(elapsedNanoSecs, false)[0];
    }

    @Override
    public double[] getInstantaneousBiasWithError(final long requestedTime, final Device device) {
        // Get elapsed time within fitted range
        double elapsedNanoSecs = getAdjustedTime(requestedTime);
        return getValue(elapsedNanoSecs, true);
    }

    @Override
    public double getTransmittedSampleBias(final long requestedTime, final SwsInfo swsInfo, final CCD_ROW ccdRow,
            final CCD_STRIP ccdStrip) {
        // The device is built from the row and strip given, so getInstantaneousBias does not
        // itself check whether they match the record.
        double instBias = this.getInstantaneousBias(requestedTime, Device.of(ccdRow, ccdStrip));
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(INSTANTANEOUS_BIAS + instBias);
        }

        // Multiply by Al/Ac window size to get sample bias
        double sampleBias = instBias * swsInfo.getAlSwSampleSize() * swsInfo.getAcSwSampleSize();

        return sampleBias;
    }

    @Override
    public double[] getTransmittedSampleBiasWithError(final long requestedTime, final SwsInfo swsInfo,
            final CCD_ROW ccdRow, final CCD_STRIP ccdStrip) {
        double[] instBias = this.getInstantaneousBiasWithError(requestedTime, Device.of(ccdRow, ccdStrip));

        // Multiply by Al/Ac window size to get sample bias
        instBias[0] = instBias[0] * swsInfo.getAlSwSampleSize() * swsInfo.getAcSwSampleSize();
        // The error is scaled by the same sample count as the value, e.g. a 2 by 12 window
        // multiplies both by 24.
        instBias[1] = instBias[1] * swsInfo.getAlSwSampleSize() * swsInfo.getAcSwSampleSize();

        return instBias;
    }

    /**
     * Get the status flag for a bias value from the bias record.
     * 
     * @param device
     *            the device for which we retrieve the bias status
     * @param time
     *            average OBMT time of requested sample
     * @return The status flag for this time
     */
    public BiasStatus getStatus(final Device device, final long time) {
        final BiasStatus crbStatus;
        if (isDeviceValid(device)) {
            if (this.record.getStatus() == BiasRecordStatus.INTERPOLATED) {
                crbStatus = BiasStatus.INTERPOLATION;
            } else {
                // This shadows the alRange field with the same bounds.
                final Range<Long> alRange = Range.between(this.record.getAlMin(), this.record.getAlMax());
                if (alRange.contains(time)) {
                    crbStatus = BiasStatus.FITTED;
                } else {
                    if (time < alRange.getMinimum().longValue()) {
                        crbStatus = BiasStatus.EXTRAPOLATION_LEFT_EDGE;
                    } else {
                        crbStatus = BiasStatus.EXTRAPOLATION_RIGHT_EDGE;
                    }
                }

            }
        } else {
            crbStatus = BiasStatus.BAD_VALUE;
        }
        return crbStatus;
    }

    /**
     * Checks device is valid
     * 
     * @param device
     *            the device to be checked for validity
     * @return whether a device is valid or not
     */
    private boolean isDeviceValid(final Device device) {
        boolean isValid = false;
        if (device != null) {
            final CCD_ROW deviceCcdRow = device.getCcdRow();
            // Both row and strip numbers must match the record's; a null device is marked invalid.
            if (deviceCcdRow.getCcdRowNumber() == this.record.getCcdRow()) {
                if (device.getCcdStrip().getCcdStripNumber() == this.record.getCcdStrip()) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Retrieves the bias value and an optional error
     * 
     * @param inputElapsedNanoSecs
     *            what you put in could be off the ends
     * @param withError
     *            whether to evaluate the polynomial with errors
     * @return the value of the spline at <code>elapsedNanoSecs</code>
     */
    private double[] getValue(final double inputElapsedNanoSecs, final boolean withError) {

        // Convert time to time within actual fitted range
        // for SINGLE_POLYNOMIAL etc
        // What you put in could be off the ends
        final double elapsedNanoSecs = this.record.getIsNormalised() ? inputElapsedNanoSecs
                : getAlTimeWithinRecordFittedRange(inputElapsedNanoSecs);

        // Default value and error
        double[] value = { Double.NaN, Double.MIN_VALUE };
        switch (this.splineStatus) {
        case CONSTANT:
        case SINGLE_POLYNOMIAL:
        case SPLINE:
            // Calculate value of spline at elapsedNanoSecs
            if (withError) {
                value = RobustFitUtilities.getModelValueAndError(elapsedNanoSecs, this.record.getSplineCoeffs(),
                        this.xKnots, this.record.getSqrtCovar(), this.record.getStd());
            } else {
                value[0] = RobustFitUtilities.getModelValue(elapsedNanoSecs, this.record.getSplineCoeffs(), this.xKnots);
            }
            break;
        case NATURAL_CUBIC_SPLINE_INTERPOLATION:
            // One data point uses the first coefficient directly, because no interpolating
            // function was built for it.
            if (this.record.getNumDataPoints() == 1) {
                value[0] = this.record.getSplineCoeffs()[0];
                if (withError) {
                    value[1] = this.record.getCoeffErrors()[0];
                    // Cater for minimum Errors
                    value[1] = floorErrorAtMinimumAllowableValue(value[1]);
                }
            } else if ((this.record.getNumDataPoints() == 2) || !this.knotSpacingOk) {
                // Calculate value of the linear function at inputElapsedNanoSecs
                // rather than the time clamped by getAlTimeWithinRecordFittedRange
                // because the interpolation does its own extrapolation
                value[0] = this.linearFunction.value(inputElapsedNanoSecs);
                if (withError) {
                    value[1] = this.linearErrorFunction.value(inputElapsedNanoSecs);
                    // Cater for minimum Errors
                    value[1] = floorErrorAtMinimumAllowableValue(value[1]);
                }
            } else {
                // Calculate value of the natural cubic spline at inputElapsedNanoSecs
                // rather than the time clamped by getAlTimeWithinRecordFittedRange
                // because the interpolation does its own extrapolation
                value[0] = this.polynomialSplineFunction.value(inputElapsedNanoSecs);
                if (withError) {
                    value[1] = this.polynomialErrorFunction.value(inputElapsedNanoSecs);
                    // Cater for minimum Errors
                    value[1] = floorErrorAtMinimumAllowableValue(value[1]);
                }
            }
            break;
        case NOT_SETUP:
            LOGGER.warn(SPLINE_NOT_SETUP_ERROR);
            LOGGER.warn(RTN_NAN_ERROR + elapsedNanoSecs);
            break;
        default:
            LOGGER.warn(UNKNOWN_SPLINE_STATUS);
            LOGGER.warn(RTN_NAN_ERROR + elapsedNanoSecs);
            break;
        }

        return value;
    }

    /**
     * Floors the error at the minimum allowable value
     *
     * @param modelError
     *            the error on the model from the error propagation
     * @return a suitable error
     */
    private double floorErrorAtMinimumAllowableValue(final double modelError) {
        // Errors below 1.2/32 = 0.0375 are raised to that floor, so the error reported here is
        // never smaller.
        return Math.max(MINIMUM_ALLOWABLE_ERROR, modelError);
    }

    /**
     * Get the time given in the fit range, to return interpolated value.
     * 
     * @param requestedTime
     *            The time at which the interpolated bias is requested
     * @return adjusted value of time
     */
    private double getAdjustedTime(final long requestedTime) {
        // The time is clamped to [alMin, alMax] before normalising, so values outside the range
        // are never extrapolated.
        double elapsedNanoSecs = requestedTime;
        final double min = this.record.getAlMin();
        final double max = this.record.getAlMax();
        final boolean isNormalised = this.record.getIsNormalised();

        // Convert time to time within actual fitted range
        elapsedNanoSecs = Math.min(Math.max(elapsedNanoSecs, min), max);

        // Check for normalisation
        if (isNormalised) {
            // Normalised records map the clamped time into the range that norm uses; the later
            // clamp in getValue is then skipped.
            elapsedNanoSecs = RobustFitUtilities.norm(elapsedNanoSecs, min, max);
        }
        return elapsedNanoSecs;
    }

    @Override
    public byte getSampleAddressForTimeAndDevice(long requestedTime, Device device) {
        return this.record.getSampleAddress();
    }

    @Override
    public BiasStatus getBiasPrescanStatus(final Device device, final long time) {
        BiasStatus status = null;
        BiasRecordStatus recordQuality = this.record.getStatus();
        // A record status of null throws NullPointerException in this switch.
        switch (recordQuality) {
        case INTERPOLATED:
            status = BiasStatus.INTERPOLATION;
            break;
        case MEASURED:
            // Only MEASURED records get an edge status; alRange.isAfter(time) means the time lies
            // before the range.
            if (this.alRange.contains(time)) {

                status = BiasStatus.FITTED;
            } else if (this.alRange.isAfter(time)) {

                status = BiasStatus.EXTRAPOLATION_LEFT_EDGE;
            } else if (this.alRange.isBefore(time)) {

                status = BiasStatus.EXTRAPOLATION_RIGHT_EDGE;
            }
            break;
        case FAILED_FIT_DEFAULT:
        case NO_DATA_DEFAULT:
        case UNDEFINED:
            status = BiasStatus.BAD_VALUE;
            break;
        default:
            // Any record status not listed here throws, instead of being treated as a bad value.
            throw new CalibrationToolsInvalidDataException("Unknown Record quality! " + recordQuality);
        }

        return status;
    }

    @Override
    public double getBiasPrescanModelFitRms(final Device device, final long obmt) {
        return this.record.getFitRms();
    }

    @Override
    public double getBiasPrescanGain(final Device device, final long obmt) {
        return this.record.getGain();
    }
    
    @Override
    public double getBiasPrescanMeasuredTotalDetectionNoise(final Device device, final long time) {
    	return this.record.getMeasuredTotalDetectionNoise();
    }

    /**
     * Get the time given in the fit range, to return interpolated value
     * 
     * @param inputElapsedNanoSecs
     *            what is being input could be outside the range
     * @return the time within the record fitted range
     */
    protected double getAlTimeWithinRecordFittedRange(final double inputElapsedNanoSecs) {
        double elapsedNanoSecs = inputElapsedNanoSecs;
        // Inclusive bounds: a time equal to alMin or alMax is left unchanged.
        if (inputElapsedNanoSecs < this.alRange.getMinimum().longValue()) {
            elapsedNanoSecs = this.alRange.getMinimum().longValue();
        } else if (inputElapsedNanoSecs > this.alRange.getMaximum().longValue()) {
            elapsedNanoSecs = this.alRange.getMaximum().longValue();
        }
        return elapsedNanoSecs;
    }

    /**
     * returns the internal bias record held by this
     * 
     * @return BiasRecordDt the internal record
     */
    public BiasRecordDt getRecord() {
        return record;
    }
}
