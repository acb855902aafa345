package gaia.cu5.caltools.bias.manager;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.bias.handling.BiasPrescanHandling;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.bias.util.BiasInterpolationUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.infra.server.RecordDtServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of all the Prescan bias data available within the library,
 * along with the necessary code to sensibly combine information when multiple
 * data points appear, and retrieve it according to time.
 * 
 */
public final class BiasPrescanManager extends
        RecordDtServer<BiasRecordDt> implements BiasPrescanHandling {
    /** -L- slf4j logger for use in this class */
    protected Logger logger = LoggerFactory.getLogger(this.getClass()
        .getCanonicalName());

    private final Map<Device, FastTimeLine<BiasRecordHandler>> handlerTimeLineByDev = new EnumMap<Device, FastTimeLine<BiasRecordHandler>>(Device.class);

    /** The target sample number. */
    private static final int TARGET_SAMPLE_NUM = PropertyLoader.getPropertyAsInt(
        BiasPrescanManager.class.getCanonicalName() + ".targetSampleNum");

    /**
     * Private constructor - only to be used by the public constructors after
     * the records have been grouped by device.
     * 
     * @param recordsByDevice records grouped by device
     * @param fillDataGaps True if the system handles the case when this input
     * contains gaps due to missing data.
     * @param regressTimeLine The regression is performed if this flag is true.
     */
    private BiasPrescanManager(
            final Map<Device, List<BiasRecordDt>> recordsByDevice,
            final boolean fillDataGaps,
            final boolean regressTimeLine) {
        super(recordsByDevice, fillDataGaps, regressTimeLine);

        Map<Device, FastTimeLine<BiasRecordDt>> recFTLByDev = getFtlByDevice();
        for (Entry<Device, FastTimeLine<BiasRecordDt>> recTlE : recFTLByDev.entrySet()) {
            Device dev = recTlE.getKey();
            Map<Long, BiasRecordDt> recTl = recTlE.getValue().getTimeLineMap();
            TreeMap<Long, BiasRecordHandler> handlerTl = new TreeMap<Long, BiasRecordHandler>();
            for (Entry<Long, BiasRecordDt> e : recTl.entrySet()) {
                BiasRecordDt rec = e.getValue();
                long start = rec.getAlMin();
                // The timeline entry keyed at zero is re-keyed to start at zero rather than at its
                // record's AL minimum, so the handler timeline also begins at zero and queries for
                // early times still find it.
                if (e.getKey()
                    .longValue() == 0) {
                    start = 0;
                }
                // Handlers are keyed by the record's AL minimum, not the record timeline key; two
                // records with the same AL minimum overwrite each other here and the later one in
                // iteration order wins.
                handlerTl.put(start, new BiasRecordHandler(e.getValue()));
            }
            // If the timeline cannot be built for a device, the error is only logged and that
            // device is left out, so later lookups for it return null or an empty list.
            try {
                handlerTimeLineByDev.put(dev, new FastTimeLine<BiasRecordHandler>(handlerTl));
            } catch (GaiaInvalidDataException e) {
                logger.error("Unable to construct manager", e);
            }
        }

    }

    /**
     * Constructor for given list of all records even though these could be from
     * different sample numbers; only the records matching the sample number
     * taken from the properties are kept.
     * 
     * @param recList list of prescan records.
     */
    public BiasPrescanManager(final Collection<? extends BiasRecordDt> recList) {
        this(recList, TARGET_SAMPLE_NUM);
    }

    /**
     * Constructor from a list of records that just selects the ones requested
     * in case not all records belong to the desired sample number.
     * 
     * @param recList list of records and not necessarily all having targeting
     * the target sample number
     * @param sampleNumber sample number to be used by the manager returned
     * records.
     */
    public BiasPrescanManager(final Collection<? extends BiasRecordDt> recList,
            final int sampleNumber) {
        // Filtering by sample number happens before grouping by device, so records for other
        // sample numbers never reach gap filling or conflict resolution; gap filling and
        // regression are always on for the public constructors.
        this(mapRecsByDev(filterBySampleNum(recList, sampleNumber)), true, true);
    }

    @Override
    public byte getSampleAddressForTimeAndDevice(long af1Obmt, Device device) {
        // Throws NullPointerException when no handler covers the time or device, because the
        // lookup returns null in that case; the same holds for every delegating accessor below.
        return getHandlerForTimeAndDevice(af1Obmt, device).getRecord()
            .getSampleAddress();
    }

    @Override
    public double getInstantaneousBias(long af1Obmt, Device device) {
        return getHandlerForTimeAndDevice(af1Obmt, device).getInstantaneousBias(
            af1Obmt, device);
    }

    @Override
    public double[] getInstantaneousBiasWithError(long af1Obmt, Device device) {
        return getHandlerForTimeAndDevice(af1Obmt, device).getInstantaneousBiasWithError(
            af1Obmt, device);
    }

    @Override
    public double getTransmittedSampleBias(long af1Obmt, SwsInfo swsInfo,
            CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
        // The device is derived from the row and strip so that the lookup uses the same key as
        // mapRecsByDev.
        return getHandlerForTimeAndDevice(af1Obmt, Device.of(ccdRow, ccdStrip)).getTransmittedSampleBias(
            af1Obmt, swsInfo, ccdRow, ccdStrip);
    }

    @Override
    public double[] getTransmittedSampleBiasWithError(long af1Obmt,
            SwsInfo swsInfo, CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
        return getHandlerForTimeAndDevice(af1Obmt, Device.of(ccdRow, ccdStrip)).getTransmittedSampleBiasWithError(
            af1Obmt, swsInfo, ccdRow, ccdStrip);
    }

    @Override
    public double getBiasPrescanModelFitRms(Device device, long af1Obmt) {
        return getHandlerForTimeAndDevice(af1Obmt, device).getBiasPrescanModelFitRms(
            device, af1Obmt);
    }

    @Override
    public double getBiasPrescanGain(Device device, long af1Obmt) {
        return getHandlerForTimeAndDevice(af1Obmt, device).getBiasPrescanGain(
            device, af1Obmt);
    }

    @Override
    public BiasStatus getBiasPrescanStatus(Device device, long af1Obmt) {
        return getHandlerForTimeAndDevice(af1Obmt, device).getBiasPrescanStatus(
            device, af1Obmt);
    }

    @Override
    public double getBiasPrescanMeasuredTotalDetectionNoise(
            Device device,
            long af1Obmt) {
        return getHandlerForTimeAndDevice(af1Obmt, device).getBiasPrescanMeasuredTotalDetectionNoise(
            device, af1Obmt);
    }

    // --- Methods from RecordDtServer
    // -------------------------------------------------------------------

    @Override
    protected BiasRecordDt getRecordToFillGap(
            final BiasRecordDt leftRecord,
            final BiasRecordDt rightRecord) {
        BiasRecordDt newRecordDt = BiasInterpolationUtils.getInterpolatedRecord(
            leftRecord, rightRecord);

        // Marks the synthesized record so it can be told apart from measured records downstream.
        newRecordDt.setStatus(BiasRecordStatus.INTERPOLATED);

        return newRecordDt;
    }

    @Override
    protected BiasRecordDt resolveRecordConflict(
            final BiasRecordDt oldRecord,
            final BiasRecordDt newRecord) {
        // On a conflict the record already held is kept and the newcomer is dropped, so the first
        // record seen for a slot wins.
        return oldRecord;
    }

    // --- Methods for handlers
    // --------------------------------------------------------------------

    /**
     * Get the handler for all records that applies for the given time range.
     * 
     * @param timeRange
     * @return The handler for the given time range, or an empty list is no
     * handler apply.
     */
    public List<BiasRecordHandler> getHandlersForTimeRange(
            final Range<Long> timeRange) {
        List<BiasRecordHandler> handlers = new ArrayList<BiasRecordHandler>();
        // Handlers from all devices are concatenated in device order; the result is not sorted by
        // time across devices.
        for (FastTimeLine<BiasRecordHandler> ftl : handlerTimeLineByDev.values()) {

            try {
                // A range that fails for one device is logged and skipped, so the result may hold
                // handlers from only some devices.
                handlers.addAll(ftl.queryRange(timeRange.getMinimum(), timeRange.getMaximum()));
            } catch (GaiaException ex) {
                logger.error("Requested range " + timeRange + " is outside available range",
                    ex);
            }
        }
        return handlers;
    }

    /**
     * @return ordered list of all handlers in this manager.
     */
    public List<BiasRecordHandler> getHandlers() {
        List<BiasRecordHandler> handlers = new ArrayList<BiasRecordHandler>();
        for (FastTimeLine<BiasRecordHandler> ftl : handlerTimeLineByDev.values()) {
            handlers.addAll(ftl.getTimeLineMap()
                .values());
        }
        return handlers;
    }

    /**
     * Get the handler for all records that applies for the given time. It
     * returns null if no record is found.
     * 
     * @param af1Obmt
     * @param device
     * @return the handler for the given time and device, or null
     */
    public BiasRecordHandler getHandlerForTimeAndDevice(long af1Obmt,
            Device device) {
        // Devices with no records, or whose timeline failed to build, have no entry and give null.
        FastTimeLine<BiasRecordHandler> ftl = handlerTimeLineByDev.get(device);
        if (ftl == null) {
            return null;
        }

        try {
            // Negative times are clamped to the start of the time line.
            return ftl.query(Math.max(0L, af1Obmt));
        } catch (GaiaException ex) {
            return null;
        }
    }

    /**
     * Retrieve the set of devices with some data and their ranges.
     * 
     * @return for each device, the range between its first and last handler
     * start times
     */
    public Map<Device, Range<Long>> getDevicesCoveredAndRange() {
        Map<Device, Range<Long>> rangeByDev = new EnumMap<>(Device.class);
        for (Entry<Device, FastTimeLine<BiasRecordHandler>> devEntry : handlerTimeLineByDev.entrySet()) {
            Device dev = devEntry.getKey();
            FastTimeLine<BiasRecordHandler> ftl = devEntry.getValue();
            // The cast relies on the handler timeline map being sorted; firstKey and lastKey throw
            // NoSuchElementException if a timeline is empty.
            SortedMap<Long, BiasRecordHandler> obmtStarts = (SortedMap<Long, BiasRecordHandler>) ftl.getTimeLineMap();
            Long firstKey = obmtStarts.firstKey();
            Long lastKey = obmtStarts.lastKey();
            // The range ends at the last handler's start time, not at the end of its validity, so
            // times after the last start are outside the returned range even though a query may
            // still resolve them.
            rangeByDev.put(dev, Range.between(firstKey, lastKey));
        }
        return rangeByDev;
    }

    /**
     * Get the list of handler for times by the device.
     * 
     * @param range of times
     * @param dev CCD device.
     * @return The list of handler for the given time range and for the
     * corresponding device. The list can be empty.
     */
    public List<BiasRecordHandler> getHandlersForTimeRangeAndDevice(
            Range<Long> range,
            Device dev) {
        List<BiasRecordHandler> handlers = new ArrayList<BiasRecordHandler>();

        FastTimeLine<BiasRecordHandler> ftl = handlerTimeLineByDev.get(dev);
        if (ftl != null) {
            try {
                // The list from the timeline replaces the empty default, so callers get whatever
                // list type queryRange returns.
                handlers = ftl.queryRange(range.getMinimum(), range.getMaximum());
            } catch (GaiaException ex) {
                logger.error("Requested range " + range + " is outside available range for " + dev,
                    ex);
            }
        }

        return handlers;
    }

    /**
     * Utility method to split records by sample number.
     * 
     * @param recList original list of records
     * @param sampleNum sample number to returned in the list
     * @return filtered records
     */
    private static Collection<? extends BiasRecordDt> filterBySampleNum(
            final Collection<? extends BiasRecordDt> recList,
            final int sampleNum) {
        List<BiasRecordDt> filteredList = new ArrayList<BiasRecordDt>();
        for (BiasRecordDt rec : recList) {
            // An exact match is required; records with any other sample number are dropped
            // silently.
            if (rec.getSampleNumber() == sampleNum) {
                filteredList.add(rec);
            }
        }
        return filteredList;
    }

    /**
     * Utility method to split records by devices.
     *
     * @param recList original list of records
     * @return records grouped by device
     */
    private static Map<Device, List<BiasRecordDt>> mapRecsByDev(
            final Collection<? extends BiasRecordDt> recList) {
        // Auxiliary map Records by Device
        Map<Device, List<BiasRecordDt>> recordsByDevice = new EnumMap<Device, List<BiasRecordDt>>(
            Device.class);
        for (BiasRecordDt rec : recList) {
            // Row and strip codes are converted to enums before building the device key; grouping
            // keeps the input order within each device.
            Device dev = Device.of(
                CCD_ROW.getCcdRow(rec.getCcdRow()),
                CCD_STRIP.getCcdStrip(rec.getCcdStrip()));
            List<BiasRecordDt> list = recordsByDevice.get(dev);
            if (list == null) {
                list = new ArrayList<BiasRecordDt>();
                recordsByDevice.put(dev, list);
            }
            list.add(rec);
        }
        return recordsByDevice;
    }

}
