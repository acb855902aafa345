package gaia.cu5.caltools.asd.handler;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.infra.server.FastTimeLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.Range;

/**
 * This is a class to be used for information retrieval on AC shifts for all
 * readout channels (where AF1 is counted as 12 channels). For any given time
 * and channel the AC shift can be retrieved. There is no interpolation so the
 * shift for the exact time of a AcShifts record has to be queried. 
 *
 */
public class AcShiftsHandler {

    /**
     * Rows with no AcShifts records have no entry here, so lookups for such rows return null and
     * getAcShift reports them as an error.
     */
    private final Map<CCD_ROW, FastTimeLine<AcShifts>> timeLinesByRow;

    /**
     * Generates a {@link AcShiftsHandler} object with which AC shift data can
     * be retrieved.
     * 
     * @param acShifts
     *            {@link AcShifts} data to use
     * @throws GaiaInvalidDataException
     */
    public AcShiftsHandler(Collection<AcShifts> acShifts) throws GaiaInvalidDataException {
        // Per-row TreeMaps keep records sorted by time before a FastTimeLine is built from them.
        Map<CCD_ROW, SortedMap<Long, AcShifts>> timeLineDataByRow = new EnumMap<>(CCD_ROW.class);

        // Fill map with a TreeMap for each ROW
        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            timeLineDataByRow.put(ccdRow, new TreeMap<Long, AcShifts>());
        }

        // A null collection is accepted and gives a handler with no time lines; every later
        // getAcShift call for a non-AF1, non-null-motion channel then throws.
        if (acShifts != null) {
            for (AcShifts acShift : acShifts) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(acShift.getCcdRow());
                // Records with the same row and time replace each other, so only the last one in
                // iteration order is kept.
                timeLineDataByRow.get(ccdRow).put(acShift.getTime(), acShift);
            }
        }

        // --- Create a map of time line objects per ccd row
        timeLinesByRow = new EnumMap<>(CCD_ROW.class);
        for (Map.Entry<CCD_ROW, SortedMap<Long, AcShifts>> entry : timeLineDataByRow.entrySet()) {
            CCD_ROW ccdRow = entry.getKey();
            SortedMap<Long, AcShifts> timeLineData = entry.getValue();
            // Empty rows are left out so getDevicesAndRange never calls firstKey or lastKey on an
            // empty map.
            if (timeLineData.size() > 0) {
                timeLinesByRow.put(ccdRow, new FastTimeLine<AcShifts>(timeLineData));
            }
        }

    }

    /**
     * Get the AC shift for a specific channel and time
     * 
     * @param fov
     *            {@link FOV} to be queried
     * @param ccdRow
     *            {@link CCD_ROW} to be queried
     * @param ccdStrip
     *            {@link CCD_STRIP} to be queried. SM1, SM2, AF1..10.
     * @param time
     *            Time for which the AC shift is queried
     * @return the AcShift value in TDI
     * @throws GaiaException
     */
    public short getAcShift(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip, long time) throws GaiaException {

        // Null-motion fields of view and AF1 always get a shift of 0, even for rows with no data.
        if (fov.isNullMotion() || ccdStrip.isAf1()) {
            return 0;
        }

        FastTimeLine<AcShifts> timeLine = timeLinesByRow.get(ccdRow);
        if (timeLine == null) {
            throw new GaiaException("No AcShift time line is available for " + ccdRow
                    + " ; check the AcShifts used to construct this handler");
        }

        // There is no interpolation, so the time must match the time of a loaded record.
        AcShifts acShifts = timeLine.query(time);
        
        // SM strips read element 0; AF strips are offset from AF1, so AF2 reads element 1 and AF9
        // reads element 8.
        int stripIndex = ccdStrip.isSm() ? 0 : ccdStrip.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();

        // Any FOV other than FOV1 reads the FOV2 array.
        if (fov == FOV.FOV1) {
            return acShifts.getShiftFov1()[stripIndex];
        } else {
            return acShifts.getShiftFov2()[stripIndex];
        }

    }

    /**
     * Gets the range covered by each device (row) in this
     * {@link AcShiftsHandler}.
     * 
     * @return map of ranges per device
     */
    public Map<CCD_ROW, Range<Long>> getDevicesAndRange() {
        Map<CCD_ROW, Range<Long>> map = new EnumMap<>(CCD_ROW.class);
        // Compose range of all time line data
        for (Map.Entry<CCD_ROW, FastTimeLine<AcShifts>> rowEntry : timeLinesByRow.entrySet()) {
            FastTimeLine<AcShifts> timeLine = rowEntry.getValue();
            // This cast relies on the time line map being the sorted map passed in the
            // constructor.
            SortedMap<Long, AcShifts> timeLineData = (SortedMap<Long, AcShifts>) timeLine.getTimeLineMap();
            Range<Long> range = Range.between(timeLineData.firstKey(), timeLineData.lastKey());
            map.put(rowEntry.getKey(), range);
        }
        return map;
    }

    /**
     * Get number of acshift values for each CCD row
     * 
     * @return map of {@link CCD_ROW} and count
     */
    public Map<CCD_ROW, Integer> getDevicesAndCount() {
        Map<CCD_ROW, Integer> map = new EnumMap<>(CCD_ROW.class);

        for (Map.Entry<CCD_ROW, FastTimeLine<AcShifts>> rowEntry : timeLinesByRow.entrySet()) {
            FastTimeLine<AcShifts> timeLine = rowEntry.getValue();

            map.put(rowEntry.getKey(), timeLine.getTimeLineMap().values().size());
        }

        return map;
    }

    /**
     * @return all {@link AcShifts} loaded in this handler instance.
     */
    public List<AcShifts> getAcShifts() {
        List<AcShifts> acShifts = new ArrayList<>();
        for (Map.Entry<CCD_ROW, FastTimeLine<AcShifts>> rowEntry : timeLinesByRow.entrySet()) {
            acShifts.addAll(rowEntry.getValue().getTimeLineMap().values());
        }
        return acShifts;
    }

}
