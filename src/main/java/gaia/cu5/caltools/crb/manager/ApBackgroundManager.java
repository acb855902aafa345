package gaia.cu5.caltools.crb.manager;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.id.dmimpl.ApBackgroundRecordDtImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordHandler;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordKNNHandler;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordMeasuresGapHandler;
import gaia.cu5.caltools.crb.handling.ApBackgroundHandling;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.infra.server.RecordDtServer;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Selects {@link ApBackgroundRecordDt} and maps it to the <code>Range<Long></code>
 * withObmt validity
 *
 */
public class ApBackgroundManager
    extends RecordDtServer<ApBackgroundRecordDt>
    implements ApBackgroundHandling {

    /** Map to keep corresponding handler for each ApBackgroundRecordDt */
    private final Map<ApBackgroundRecordDt, ApBackgroundRecordHandler> handlersByRec = new HashMap<>();


    /**
     * Creates a new instance of the manager.
     * It must be instantiated with a list of ApBackgroundRecordHandlers.
     *
     * @param handlers
     *            the handlers of the records to serve
     */
    public ApBackgroundManager(ApBackgroundRecordHandler... handlers) {
        // The records are registered with the server first, because getGapRecords() below only
        // returns gap records once the server has detected gaps between them.
        super(getRecordsFromHandlers(handlers), true, true);
        for (ApBackgroundRecordHandler handler : handlers) {
            handlersByRec.put(handler.getRecord(), handler);
        }
        // Add gap records
        for (ApBackgroundRecordDt rec : getGapRecords()) {
            // Gap records are built by getRecordToFillGap, not by any caller, so they are given a
            // handler here. Without it, getHandler would return null for an OBMT that falls inside
            // a gap.
            handlersByRec.put(rec, new ApBackgroundRecordMeasuresGapHandler(rec));
        }
    }

    /** {@inheritDoc} */
    @Override
    public double[] calcModelAstroBkg(Device device,
                                      long af1Obmt,
                                      double windowAcPos,
                                      SwsInfo swsInfo,
                                      CCD_GATE[] ccdGates) {
        // Every delegating method depends on getHandler. If no record covers the device at
        // af1Obmt, the exception from getHandler propagates to the caller. Only getApStatus
        // converts it into a status.
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcModelAstroBkg(device, af1Obmt, windowAcPos, swsInfo, ccdGates);
    }


    /** {@inheritDoc} */
    @Override
    public double[] calcModelAstroBkgRate(Device device,
                                          long af1Obmt,
                                          double windowAcPos,
                                          SwsInfo swsInfo) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcModelAstroBkgRate(device, af1Obmt, windowAcPos, swsInfo);
    }

    /** {@inheritDoc} */
    @Override
    public double[][] calcModelAstroBkgRateAndError(Device device,
                                                    long af1Obmt,
                                                    double windowAcPos,
                                                    SwsInfo swsInfo) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcModelAstroBkgRateAndError(device, af1Obmt, windowAcPos, swsInfo);
    }

    /** {@inheritDoc} */
    @Override
    public double calcPixelAstroBkgRate(Device device,
                                        long af1Obmt,
                                        double acPos) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcPixelAstroBkgRate(device, af1Obmt, acPos);
    }

    /** {@inheritDoc} */
    @Override
    public double[] calcPixelAstroBkgRateAndError(Device device,
                                                  long af1Obmt,
                                                  double acPos) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcPixelAstroBkgRateAndError(device, af1Obmt, acPos);
    }

    /** {@inheritDoc} */
    @Override
    public double getInstantaneousAstroBackgroundRate(Device device,
                                                      long af1Obmt,
                                                      double acPos) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.getInstantaneousAstroBackgroundRate(device, af1Obmt, acPos);
    }

    /** {@inheritDoc} */
    @Override
    public double[] getInstantaneousAstroBackgroundRateAndError(Device device,
                                                                long af1Obmt,
                                                                double acPos) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.getInstantaneousAstroBackgroundRateAndError(device, af1Obmt, acPos);
    }

    /** {@inheritDoc} */
    @Override
    public BackgroundStatus getApStatus(Device device, long af1Obmt) {
        try {
            ApBackgroundRecordHandler recordHandler = getHandler(device, af1Obmt);
            return recordHandler.getApStatus(device, af1Obmt);
        } catch (CalibrationToolsInvalidDataException e) {
            // A missing or invalid record is reported as BAD_VALUE instead of an exception, so
            // callers can check the status without catching exceptions.
            return BackgroundStatus.BAD_VALUE;
        }
    }

    /**
     * From an ApBackgroundRecordDt obtain the handled devices
     * @param rec
     *            the record
     * @return the devices covered by the record
     */
    protected static Collection<Device> getDevices(ApBackgroundRecordDt rec) {
        Collection<Device> devices = new ArrayList<Device>();
        CCD_ROW ccdRow = CCD_ROW.getCcdRow(rec.getCcdRow());
        INSTRUMENT instrument = INSTRUMENT.getInstrument(rec.getInstrumentCode());

        // A strip number of 0 or below means the record applies to the whole CCD row. That case is
        // expanded to every strip the record's instrument has in that row.
        if (rec.getCcdStrip() > 0) {
            // NOT GRIT
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(rec.getCcdStrip());
            devices.add(Device.of(CCD_ROW.getCcdRow(rec.getCcdRow()), ccdStrip));
        } else {
            // The record applies to every strip of the instrument in this row
            for (CCD_STRIP ccdStrip : instrument.getCcdStrips(ccdRow)) {
                devices.add(Device.of(CCD_ROW.getCcdRow(rec.getCcdRow()), ccdStrip));
            }
        }
        return devices;
    }

    /**
     * Log warning for non measured records
     *
     * @param newHandler
     * @param device
     */
    protected void logWarningForNonMeasuredRecords(ApBackgroundRecordHandler newHandler, Device device) {
        ApBackgroundRecordStatus status = newHandler.getRecordQuality();
        ApBackgroundRecordDt rec = newHandler.getRecord();
        // Both MEASURED and INTERPOLATED records are accepted silently. Records with any other
        // status are still used, but a warning is logged.
        if (status != ApBackgroundRecordStatus.MEASURED
                && status != ApBackgroundRecordStatus.INTERPOLATED) {
            logger.warn("WARNING!--" + rec.getClass() + " with status: " + status +
                    " for device: " + device + " | record al range :" + rec.getAlMin() + " - "
                    + rec.getAlMax() + " will be used!");
        }
    }

    /** {@inheritDoc} */
    @Override
    public double[] calcModelAstroBkgRate(Device device,
                                          long af1Obmt,
                                          short windowAcPos,
                                          SwsInfo swsInfo,
                                          Pair<short[], byte[]> sampleInfo) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcModelAstroBkgRate(device, af1Obmt, windowAcPos, swsInfo, sampleInfo);
    }

    /** {@inheritDoc} */
    @Override
    public double[][] calcModelAstroBkgRateAndError(Device device,
                                                    long af1Obmt,
                                                    short windowAcPos,
                                                    SwsInfo swsInfo,
                                                    Pair<short[], byte[]> sampleInfo) {
        ApBackgroundRecordHandler crbHandler = getHandler(device, af1Obmt);
        return crbHandler.calcModelAstroBkgRateAndError(device, af1Obmt, windowAcPos, swsInfo,
                sampleInfo);
    }

    /** {@inheritDoc} */
    @Override
    protected ApBackgroundRecordDt getRecordToFillGap(ApBackgroundRecordDt leftRecord,
                                                      ApBackgroundRecordDt rightRecord) {
        logger.info("Getting gap record with measures for " +
                CCD_ROW.getCcdRow(leftRecord.getCcdRow()) + " " +
                CCD_STRIP.getCcdStrip(leftRecord.getCcdStrip()));
        return getMeasuresGapRecord(leftRecord, rightRecord);
    }

    /**
     * Gets the measures gap record, that is, a new record with ALMin, ALMax, acMin and acMax from the input records
     * and a set of coded CRBs for each AC: the first half sampled from the record at the left of the gap at its
     * start, the second half sampled from the record at the right of the gap at its end.
     *
     * @param leftRecord
     *            the left record next to the gap
     * @param rightRecord
     *            the right record next to the gap
     * @return the measures gap record
     */
    private ApBackgroundRecordDt getMeasuresGapRecord(ApBackgroundRecordDt leftRecord, ApBackgroundRecordDt rightRecord) {
        logger.info("Preparing left gap handler...");
        ApBackgroundRecordHandler leftHandler = ApBackgroundRecordUtils.asHandler(leftRecord);
        logger.info("Preparing right gap handler...");
        ApBackgroundRecordHandler rightHandler = ApBackgroundRecordUtils.asHandler(rightRecord);
        long gapStartNs = leftRecord.getEndTime() + 1;
        // The gap spans strictly between the two records, so it starts one nanosecond after the
        // left record ends and stops one before the right record starts. Both bounds are
        // inclusive.
        long gapEndNs = rightRecord.getStartTime() - 1;
        logger.info("Gap duration = " + ((gapEndNs - gapStartNs) / 1.0e9) +
                " sec GapStartRev = " + TimeUtil.getObmtRev(gapStartNs) + " GapEndRev = " + TimeUtil.getObmtRev(gapEndNs));
        // The samples are laid out as two blocks of 1980 AC positions. Indices 0 to 1979 hold the
        // left record's rate at the gap start, and indices 1980 to 3959 hold the right record's
        // rate at the gap end. For example, AC 100 is stored at index 100 and at index 2080.
        double[] codedSamples = new double[3960];
        // Only AC positions 14 to 1979 are filled. Entries 0 to 13 of each half, including indices
        // 1980 to 1993, keep their default of 0.
        for (int ac = 14; ac <= 1979; ac++) {
            // A null device is passed. These handlers are built directly from a single record, so
            // the rate comes from that record alone.
            codedSamples[ac] = leftHandler.calcPixelAstroBkgRate(null, gapStartNs, ac);
            codedSamples[ac + 1980] = rightHandler.calcPixelAstroBkgRate(null, gapEndNs, ac);
        }

        ApBackgroundRecordDt apBkgRec = new ApBackgroundRecordDtImpl();
        apBkgRec.setCcdRow(leftRecord.getCcdRow());
        apBkgRec.setInstrumentCode(leftRecord.getInstrumentCode());
        apBkgRec.setCcdStrip(leftRecord.getCcdStrip());
        apBkgRec.setAlMin(gapStartNs);
        apBkgRec.setAlMax(gapEndNs);
        apBkgRec.setAcMin(leftRecord.getAcMin());
        apBkgRec.setAcMax(leftRecord.getAcMax());
        // No fit went into this record. The spline and statistic fields are therefore set to
        // marker values (NaN, null, Byte.MIN_VALUE), and the sampled rates are stored in the
        // spline coefficient slot.
        apBkgRec.setIsNormalised(true);
        apBkgRec.setAstSplineOrder((byte) Byte.MIN_VALUE);
        apBkgRec.setNumIterations((short)0);
        apBkgRec.setNumDataPoints(codedSamples.length);
        apBkgRec.setMaxDev(Float.NaN);
        apBkgRec.setRms(Float.NaN);
        apBkgRec.setChisq(Float.NaN);
        apBkgRec.setDataMin(Float.NaN);
        apBkgRec.setDataMax(Float.NaN);
        apBkgRec.setSplineCoeffsBack(codedSamples);
        apBkgRec.setCoeffErrorsBack(null);
        apBkgRec.setNodeACposAst(null);
        apBkgRec.setNodeALtimeAst(null);
        apBkgRec.setSqrtCovarAst(null);
        apBkgRec.setStdAst(Double.NaN);
        apBkgRec.setStatus(ApBackgroundRecordStatus.INTERPOLATED);
        apBkgRec.setIsMeasured(true); // true means that CRBs represent measures between startTime and endTime other than almin and almax
        apBkgRec.setStartTime(gapStartNs);
        apBkgRec.setEndTime(gapEndNs);

        return apBkgRec;
    }

    /**
     * Resolves record conflict by selecting the record with the later alMax.
     *
     * @param firstRecord
     *            the old record
     * @param secondRecord
     *            the new record
     * @return the resolved record
     */
    @Override
    protected ApBackgroundRecordDt
            resolveRecordConflict(ApBackgroundRecordDt firstRecord, ApBackgroundRecordDt secondRecord) {
        String conflictMessage = "Conflict!! Old Record has: alMin %s alEnd %s status %s solutionId %s"
                + " where as the new one has: alMin %s alEnd %s status %s solutionId %s!"
                + " Will use record with the longer data range.";
        logger.warn(
                String.format(conflictMessage, firstRecord.getAlMin(), firstRecord.getAlMax(), firstRecord.getStatus(),
                        firstRecord.getSolutionId(), secondRecord.getAlMin(), secondRecord.getAlMax(),
                        secondRecord.getStatus(), secondRecord.getSolutionId()));
        // On a tie in alMax, the first (old) record is kept.
        return (secondRecord.getAlMax() > firstRecord.getAlMax()) ? secondRecord : firstRecord;
    }


    /**
     * Get Period in Obmt covered by the records of the given Device
     * @param dev
     *            the device
     * @return the covered OBMT range, or a range containing only 0 if no record is found
     */
    public Range<Long> getRangeCovered(Device dev) {
        byte ccdRowNumber = dev.getCcdRow().getCcdRowNumber();
        byte ccdStripNumber = dev.getCcdStrip().getCcdStripNumber();
        boolean recordsFound = false;
        long minStartTime = Long.MAX_VALUE;
        long maxEndTime = Long.MIN_VALUE;
        for (ApBackgroundRecordDt rec : handlersByRec.keySet()) {
            // Only records whose strip matches exactly are counted. Whole-row records keep their
            // own strip number and are not attributed to this device.
            if (rec.getCcdRow() == ccdRowNumber && rec.getCcdStrip() == ccdStripNumber) {
                recordsFound = true;
                if (rec.getStartTime() < minStartTime) {
                    minStartTime = rec.getStartTime();
                }
                if (rec.getEndTime() > maxEndTime) {
                    maxEndTime = rec.getEndTime();
                }
            }
        }
        if (recordsFound) {
            return Range.between(minStartTime, maxEndTime);
        } else {
            // Range.is(0L) means that no record was found for this device. Callers cannot tell
            // this apart from a real record that covers only OBMT 0.
            return Range.is(0L);
        }
    }

    /**
     * Returns collection of currently mapped handlers per ApBackgroundRecordDt
     * @return the handlers
     */
    public Collection<ApBackgroundRecordHandler> getHandlers() {
        // This is a live view of the map, not a copy. Gap handlers are included.
        return handlersByRec.values();
    }


    /**
     * Converts handlers into records mapped by device
     *
     * @param handlers
     *            the handlers
     * @return the records of the handlers mapped by device
     */
    private static Map<Device, List<ApBackgroundRecordDt>> getRecordsFromHandlers(ApBackgroundRecordHandler... handlers) {
        // Map by device
        Map<Device, List<ApBackgroundRecordDt>> recsByDev = new EnumMap<>(Device.class);
        for (ApBackgroundRecordHandler handler : handlers) {
            ApBackgroundRecordDt rec = handler.getRecord();
            CCD_ROW ccdRow = CCD_ROW.getCcdRow(rec.getCcdRow());
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(rec.getCcdStrip());
            // This mutates the caller's record. For a measures record the real data AL range is
            // stored in nodeALtimeAst, and alMin/alMax are widened to the record's start and end
            // times, so the server validates the record over its full time span. The null check
            // means a record that has already been converted is not widened a second time.
            if (ApBackgroundRecordKNNHandler.recordContainsMeasures(rec)
                    && rec.getNodeALtimeAst() == null) {
                long[] realDataObmtRange = new long[] { rec.getAlMin(), rec.getAlMax() };
                rec.setNodeALtimeAst(realDataObmtRange);
                rec.setAlMin(rec.getStartTime());
                rec.setAlMax(rec.getEndTime());
            }
            Collection<Device> devices = new ArrayList<Device>();
            // A null strip marks a whole-row record, which is registered under each device in that
            // row. The same record instance is then shared across several device lists.
            if (ccdStrip == null) {
                // GRIT record
                devices = getDevices(rec);
            } else {
                // NOT GRIT
                Device dev = Device.of(ccdRow, ccdStrip);
                devices.add(dev);
            }
            for (Device dev : devices) {
                List<ApBackgroundRecordDt> list = recsByDev.get(dev);
                if (list == null) {
                    list = new ArrayList<>();
                    recsByDev.put(dev, list);
                }
                list.add(rec);
            }
        }
        return recsByDev;
    }


    /** Gets the handler of the record valid for the given device at the given OBMT. */
    private ApBackgroundRecordHandler getHandler(Device dev, long obmt) throws CalibrationToolsInvalidDataException {
        // The device is rebuilt from its row and strip so that the lookup key matches the key
        // under which the records were registered.
        return handlersByRec.get(getRecord(Device.of(dev.getCcdRow(), dev.getCcdStrip()), obmt));
    }
}
