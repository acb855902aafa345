package gaia.cu5.caltools.crb.handler;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.infra.dataset.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Astrometric background record handler for records where the measures were
 * great enough to fill the gaps where data was missing/we cannot trust it (due
 * to straylight or star trails etc.). Assume a linear variation in time, with
 * no variation in AC.
 *
 */
public class ApBackgroundRecordMeasuresGapHandler extends ApBackgroundRecordHandler {

    /** Class logger */
    protected static Logger logger = LoggerFactory.getLogger(ApBackgroundRecordMeasuresGapHandler.class.getCanonicalName());

    // There is no variation across the strip so store data as 1D arrays indexed by AC
    private final double[] gradientByAc = new double[1980];//NOSONAR : appropriate modifiers
    /**
     * Each AC pixel's background is gradient * obmt + constant, a straight line through the start
     * and end edge values.
     */
    private final double[] constantByAc = new double[1980];//NOSONAR : appropriate modifiers

    public ApBackgroundRecordMeasuresGapHandler(ApBackgroundRecordDt recToHandle) {
        super(recToHandle);

        // The coded gap edges hold 1980 values indexed by AC at startTime,
        // followed by 1980 values indexed by AC at endTime
        double[] codedGapEdges = recToHandle.getSplineCoeffsBack();
        // The packed array must hold at least 3960 values: 1980 at startTime, then 1980 at
        // endTime.
        double[] leftValsByAc = new double[1980];//NOSONAR : appropriate modifiers
        double[] rightValsByAc = new double[1980];//NOSONAR : appropriate modifiers

        System.arraycopy(codedGapEdges, 0, leftValsByAc, 0, 1980);
        System.arraycopy(codedGapEdges, 1980, rightValsByAc, 0, 1980);

        // AC slots below 14 are left at zero, and the rate lookups clamp AC to 14 or above. The
        // slope divides by zero if startTime equals endTime.
        for (int ac = 14; ac <= 1979; ac++) {
            double leftVal = leftValsByAc[ac];
            double rightVal = rightValsByAc[ac];

            gradientByAc[ac] = (rightVal - leftVal) / (endTime - startTime);//NOSONAR : just a value, not a magic number
            constantByAc[ac] = leftVal - gradientByAc[ac] * startTime;
        }
    }

    @Override
    public BackgroundStatus getApStatus(Device device, long af1Obmt) {
        // Gap-filled records always report interpolation, whatever their measures.
        return BackgroundStatus.INTERPOLATION;
    }

    public static boolean recordContainsMeasuresGap(ApBackgroundRecordDt rec) {
        // If we have measures, then the only coeffs we have are for astrometric background so the spline order will be -128.
        // The solution covariance is included in the record if we have coefficients, so null indicates that we have not yet fitted the data
        // Also, if we have filled in a gap then we have set the isNormalised flag to true
        return rec.getAstSplineOrder() == -128 && rec.getSqrtCovarAst() == null && rec.getIsNormalised();
    }

    @Override
    public double getInstantaneousAstroBackgroundRate(Device device, long af1Obmt, double acPos) {
        long obmt = Math.max(af1Obmt, record.getStartTime());
        obmt = Math.min(record.getEndTime(), obmt);
        double acPosition = Math.max(acPos, 14.0);
        acPosition = Math.min(1979.0, acPosition);
        return getInstantaneousBackground(obmt, acPosition, false)[0];
    }

    @Override
    public double[] calcPixelAstroBkgRate(long time, double acPos, boolean withError) {
        long obmt = Math.max(time, record.getStartTime());
        obmt = Math.min(record.getEndTime(), obmt);
        double acPosition = Math.max(acPos, 14.0);
        acPosition = Math.min(1979.0, acPosition);

        // The fractional AC is truncated to a pixel, and the error is always 0.
        int ac = (int)acPosition;
        return new double[] { gradientByAc[ac] * obmt + constantByAc[ac], 0 };
    }
}
