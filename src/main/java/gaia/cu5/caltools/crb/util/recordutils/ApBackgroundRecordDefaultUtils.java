package gaia.cu5.caltools.crb.util.recordutils;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordHandler;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordKNNHandler;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility functions to create {@link ApBackgroundRecord} objects.
 *
 */
public class ApBackgroundRecordDefaultUtils {

    /**
     * Logging utility.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApBackgroundRecordDefaultUtils.class);

    /**
     * Utility method for creating an ApBackgroundRecord for a given period of time, at a constant background level for
     * a given strip.
     *
     * @param device the device.
     * @param timeRange the obmt time range the record covers
     * @param background the constant background value
     * @param status the requested status (the record is always marked as measured)
     * @param interfaceClass the {@link ApBackgroundRecord} class to instantiate
     * @return the ApBackgroundRecordHandler created
     */
    public static <T extends ApBackgroundRecordDt> ApBackgroundRecordHandler getDefaultApBackgroundRecordHandlerStrip(
            Pair<CCD_ROW, CCD_STRIP> device,
            Range<Long> timeRange,
            double background,
            ApBackgroundRecordStatus status,
            Class<ApBackgroundRecordDt> interfaceClass) {

        // The unused generic T exists only in the signature; the class parameter is fixed to the
        // interface type here.
        return new ApBackgroundRecordKNNHandler(
                getDefaultApBackgroundRecordStrip(device, timeRange, background, status, interfaceClass));
    }

    /**
     * Utility method for creating an ApBackgroundRecord for a given period of time, at a constant background level for
     * a given FOV.
     *
     * @param device the FOV
     * @param timeRange the obmt time range the record covers
     * @param background the constant background value
     * @param status the requested status (the record is always marked as measured)
     * @param interfaceClass the {@link ApBackgroundRecord} class to instantiate
     * @return the ApBackgroundRecordHandler created
     */
    public static <T extends ApBackgroundRecordDt> ApBackgroundRecordHandler getDefaultApBackgroundRecordHandler(
            Pair<CCD_ROW, INSTRUMENT> device,
            Range<Long> timeRange,
            double background,
            ApBackgroundRecordStatus status,
            Class<T> interfaceClass) {

        return new ApBackgroundRecordKNNHandler(
                getDefaultApBackgroundRecord(device, timeRange, background, status, interfaceClass));
    }

    /**
     * Utility method for creating an ApBackgroundRecord for a given period of time, at a constant background level.
     *
     * @param device the device.
     * @param timeRange the obmt time range the record covers
     * @param background the constant background value
     * @param status the requested status (the record is always marked as measured)
     * @param interfaceClass the {@link ApBackgroundRecord} class to instantiate
     * @return the ApBackgroundRecord created
     */
    @SuppressWarnings("unchecked")
    public static <T extends ApBackgroundRecordDt> T getDefaultApBackgroundRecordStrip(
            Pair<CCD_ROW, CCD_STRIP> device,
            Range<Long> timeRange,
            double background,
            ApBackgroundRecordStatus status,
            Class<T> interfaceClass) {

        final long obmtStart = timeRange.getMinimum();
        final long obmtEnd = timeRange.getMaximum();
        final CCD_ROW ccdRow = device.getLeft();
        final CCD_STRIP ccdStrip = device.getRight();

        // Both coded points share one fixed AC position, so the record is flat across AC and
        // varies only in time.
        final short measureAc = 1000;
        final int nObs = 2;
        final double[] codedDataPoints = new double[nObs];
        // The first point sits at obmtStart and the second at obmtEnd, each coded relative to
        // obmtStart, giving a constant level over the range.
        codedDataPoints[0] = ApBackgroundDeterminationMeasures.codeDataPoint(obmtStart, obmtStart, measureAc,
                (float) background);
        codedDataPoints[1] = ApBackgroundDeterminationMeasures.codeDataPoint(obmtStart, obmtEnd, measureAc,
                (float) background);

        // Stays null if instantiation fails; exceptions are only logged or printed, so callers
        // receive null, and the FOV variant then dereferences it.
        T apBkgRec = null;
        try {
            apBkgRec = (T) ObjectFactory.getImplementingClass(interfaceClass)
                .getDeclaredConstructor()
                .newInstance();
            apBkgRec.setCcdRow((byte) ccdRow.getCcdRowNumber());
            // Instrument is derived from the row and strip pair, so a strip not belonging to the
            // row's instruments fails here.
            apBkgRec.setInstrumentCode(INSTRUMENT.getInstrument(ccdRow, ccdStrip).getInstrumentNumber());
            apBkgRec.setCcdStrip((byte) ccdStrip.getCcdStripNumber());
            apBkgRec.setAlMin(obmtStart);
            apBkgRec.setAlMax(obmtEnd);

            apBkgRec.setAcMin(measureAc);
            apBkgRec.setAcMax(measureAc);
            apBkgRec.setIsNormalised(false);
            // Spline order, iteration count and fit statistics are set to marker values because no
            // fit took place; the coded points are stored in the spline coefficients.
            apBkgRec.setAstSplineOrder((byte) -128);
            apBkgRec.setNumIterations((short) 0);
            apBkgRec.setNumDataPoints(nObs);
            apBkgRec.setMaxDev(Float.NaN);
            apBkgRec.setRms(Float.NaN);
            apBkgRec.setChisq(Float.NaN);
            apBkgRec.setDataMin((float) background);
            apBkgRec.setDataMax((float) background);
            apBkgRec.setSplineCoeffsBack(codedDataPoints);
            apBkgRec.setCoeffErrorsBack(null);
            apBkgRec.setNodeACposAst(null);
            apBkgRec.setNodeALtimeAst(new long[] {obmtStart, obmtEnd});
            apBkgRec.setSqrtCovarAst(null);
            apBkgRec.setStdAst(Double.NaN);
            // The requested status argument is not used; every default record is marked MEASURED.
            apBkgRec.setStatus(ApBackgroundRecordStatus.MEASURED);
            apBkgRec.setIsMeasured(true);
            apBkgRec.setStartTime(obmtStart);
            apBkgRec.setEndTime(obmtEnd);
        } catch (InstantiationException e) {
            LOGGER.error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("IllegalAccessException", e);
        } catch (GaiaException e) {
            LOGGER.error("GaiaException", e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return apBkgRec;
    }

    /**
     * Utility method for creating an ApBackgroundRecord for a given period of time, at a constant background level.
     *
     * @param device the FOV.
     * @param timeRange the obmt time range the record covers
     * @param background the constant background value
     * @param status the requested status (the record is always marked as measured)
     * @param interfaceClass the {@link ApBackgroundRecord} class to instantiate
     * @return the ApBackgroundRecord created
     */
    public static <T extends ApBackgroundRecordDt> T getDefaultApBackgroundRecord(Pair<CCD_ROW, INSTRUMENT> device,
            Range<Long> timeRange,
            double background,
            ApBackgroundRecordStatus status,
            Class<T> interfaceClass) {

        final CCD_ROW ccdRow = device.getLeft();
        final INSTRUMENT instrument = device.getRight();

        // AF1 is only a placeholder strip to build the record; strip and instrument are
        // overwritten just below to make it FOV-wide.
        final T apBkgRec = getDefaultApBackgroundRecordStrip(Pair.of(ccdRow, CCD_STRIP.AF1), timeRange, background,
                status,
                interfaceClass);

        // Strip 0 marks a record that covers the whole instrument rather than one strip.
        apBkgRec.setCcdStrip((byte) 0);
        apBkgRec.setInstrumentCode(instrument.getInstrumentNumber());

        return apBkgRec;
    }
}
