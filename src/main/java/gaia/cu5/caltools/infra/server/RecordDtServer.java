package gaia.cu5.caltools.infra.server;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.RangeUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves per-device records by OBMT, with optional regression of the first record to time zero and
 * optional gap filling between AL ranges.
 */
public abstract class RecordDtServer<T extends RecordDt> {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final List<T> gapRecords;
	private final Map<Device, FastTimeLine<T>> ftlByDevice = new EnumMap<>(Device.class);

	/**
	 * Creates a server.
	 * <p/>
	 * Parameter <code>fillDataGaps</code> is used to control whether to
	 * try to fill gaps between data intervals. It shall be set to <code>true</code> for offline processing
	 * and to <code>false</code> for online processing. In the latter case, the left-most or right-most
	 * records will be used to infer the values, which will be wrong if the AL-boundary changes in
	 * the data gap time. In the former case, the records will be correctly created for processing purposes.
	 * 
	 * @param recordsByDevice
	 *            list of supplied records
	 * @param fillDataGaps
	 * 				whether to fill data gaps (to be set to <tt>true</tt> for offline processing)
	 * @param regressTimeLine
	 * 				whether to regress time line at start (to be set to <tt>true</tt> for online processing)
	 */
	public RecordDtServer(Map<Device, List<T>> recordsByDevice, boolean fillDataGaps, boolean regressTimeLine) {
        this.gapRecords = new ArrayList<>();

        for (Map.Entry<Device, List<T>> entry : recordsByDevice.entrySet()) {
			Device dev = entry.getKey();
			// Copied so the caller's list is never changed here.
			List<T> recs = new ArrayList<>(entry.getValue());

			if (recs.size() == 0) {
				continue;
			}

			// Create the FastTimeLines based on the record start times.
			NavigableMap<Long, T> recsByRecordStart = new TreeMap<>();
			for (T rec : recs) {
				long startTimeNs = rec.getStartTime();
				// put already replaced the old record, so it is only restored when the conflict
				// resolution prefers it.
				T oldRec = recsByRecordStart.put(startTimeNs, rec);
				if (oldRec != null) {
					// a record with the same start time is already in the map.
					T newRec = resolveRecordConflict(oldRec, rec);
					// if the old record was chosen, put it back into the map.
					if (newRec.equals(oldRec)) {
						recsByRecordStart.put(startTimeNs, oldRec);
					}
				}
			}
			
			if (regressTimeLine){
				// Lets queries earlier than the first record return that record instead of
				// failing.
				recsByRecordStart.put(0L, recsByRecordStart.firstEntry().getValue());			
			}
			
			NavigableMap<Long, T> recsByDataStart = new TreeMap<>();
			for(T rec: recsByRecordStart.values()){
				// Index by AL start, used to find the records on either side of each data gap.
				recsByDataStart.put(rec.getAlMin(), rec);
			}

			if (fillDataGaps) {
				fillGaps(recs, recsByRecordStart, recsByDataStart);
			}

			try {
				// Records are only non-empty here, so the time line constructor's empty check does
				// not trigger.
				ftlByDevice.put(dev, new FastTimeLine<>(recsByRecordStart));
			} catch (GaiaInvalidDataException e) {
				// Should never happen. We've added at least one element to any
				// map that we create. Log an error and continue if this happens.
				logger.error("Unable to create record time lines.", e);
			}
		}
	}

	private void fillGaps(List<T> recs, NavigableMap<Long, T> recsByRecordStart, NavigableMap<Long, T> recsByDataStart) {
		// Find all the data gaps, but exclude gaps outside the
		// region spanned by valid data to avoid interpolating
		// across gaps in the telemetry which are not observation gaps.
		List<Range<Long>> dataGaps = findDataGaps(recs);
		// Limits come from the first and last records by start time, including a record regressed
		// to time zero.
		long fullDataStartNs = recsByRecordStart.firstEntry().getValue().getAlMin();
		long fullDataEndNs = recsByRecordStart.lastEntry().getValue().getAlMax();

		List<T> devGapRecords = new ArrayList<>();
		for (Range<Long> gap : dataGaps) {
			long gapStartNs = gap.getMinimum();
			long gapEndNs = gap.getMaximum();
			if (gapEndNs >= fullDataStartNs && gapStartNs <= fullDataEndNs) {
				T leftRecord = recsByDataStart.floorEntry(gapStartNs).getValue();
				// gapEndNs + 1 is the first time after the gap, so this finds the record whose
				// data resumes after it.
				T rightRecord = recsByDataStart.floorEntry(gapEndNs + 1).getValue();

				T gapRec = getRecordToFillGap(leftRecord, rightRecord);
				if (gapRec != null) {
					// If there is a gap in the data then we need to ensure the type of record
					// used to cover this gap to fill. This means the record at the end of the
					// data gap becomes invalid so needs to be adjusted and replaced.
					recsByRecordStart.put(gapStartNs, gapRec);
					// The right record is moved to start just after the gap so the filler covers
					// the gap alone.
					recsByRecordStart.remove(rightRecord.getStartTime());
					recsByRecordStart.put(gapEndNs + 1, rightRecord);
					
					// Note that rightRecord now only covers a limited range, but this is 
					// OK as we only add gapRec into devGapRecords which is correct
					
					devGapRecords.add(gapRec);
				}
				else if (rightRecord.getStartTime() < gapStartNs) {
					// We can pick a different record for the right hand side which starts before the gap.
					// This respects the rule that we must always prefer records starting before the gap.
					// The record after the start of the gap is then used to cover the gap
					// This has to be done to ensure there is no region of the time line that is
					// covered by a later record than the one covering the gap. This would otherwise cause
					// problems in fields like AL_MAX.
					recsByRecordStart.remove(rightRecord.getStartTime());
					// The right record, starting before the gap, is moved to begin at the gap so
					// it covers the whole gap.
					recsByRecordStart.put(gapStartNs, rightRecord);
				}
			}
		}

		// Gap records of all devices are collected into one shared list.
		gapRecords.addAll(devGapRecords);
	}

	/**
	 * Decides which record to use when it is impossible to simply get one record
	 * that covers the gap between two observed records (leftRecord, rightRecord).
	 * 
	 * Note that currently leftRecord and rightRecord are guaranteed to be valid, i.e. non-null
	 * on their opening and closing limits respectively.
	 * 
	 * This method can then return a valid record to cover the observation gap or return null
	 * if it is not possible to do so. If it returns null then it is impossible to cover the
	 * gap with one record, e.g. we are trying to fill a gap where the AL limits will change.
	 * 
	 * From the point of view of being more generic subclasses should not extend from and use
	 * leftRecord and rightRecord - rather than using time offsets they should figure out in their
	 * own data space whether or not a record can cover the OBMT gap (or e.g. be some form of 
	 * artificial record?) and return null if it cannot for some reason.
	 * 
	 * @param leftRecord
	 *            the observed record at the start of the gap
	 * @param rightRecord
	 *            the observed record at the end of the gap.
	 * @return the record to cover the gap, or null if no single record can cover it.
	 */
	protected abstract T getRecordToFillGap(T leftRecord, T rightRecord);

	/**
	 * Decides which record to use when two records are or start at the same
	 * time.
	 * 
	 * @param oldRecord
	 *            the original record
	 * @param newRecord
	 *            the new record
	 * @return the decision about which record to use, either the old record or
	 *         the new one.
	 */
	protected abstract T resolveRecordConflict(T oldRecord, T newRecord);

	/**
	 * Returns the record for a given device and observation OBMT.
	 * 
	 * @param dev
	 *            the CCD (row,strip) device
	 * @param obmt
	 *            the observation OBMT
	 * @return the corresponding record
	 */
	public T getRecord(Device dev, long obmt) {
		try {
			// A device with no records has no time line, so get returns null and the
			// NullPointerException is rethrown with the device and time.
			return ftlByDevice.get(dev).query(obmt);
		} catch (GaiaException | NullPointerException e) {
			throw new CalibrationToolsInvalidDataException("Could not find " + dev.getCcdRow() + " " + dev.getCcdStrip() + " record for OBMT = " + obmt + " ns", e);
		}

	}

	/**
	 * Retrieves any records created to cover gaps in the supplied telemetry.
	 * 
	 * @return the list of records.
	 */
	public List<T> getGapRecords() {
		return gapRecords;
	}

	/**
	 * Returns the list of used records.
	 * <p>
	 * NB: these should not be modified except for adding the information of the
	 * data in creating a synthetic record
	 */
	public List<T> getRecords() {
		// Records of all devices are concatenated, including any filler records and the regressed
		// copy at time zero.
		List<T> records = new ArrayList<>();

		for (FastTimeLine<T> ftl : ftlByDevice.values()) {
			records.addAll(ftl.getTimeLineMap().values());
		}
		return records;
	}

	/**
	 * Returns the gaps between the AL min to AL max ranges of the records.
	 */
	private List<Range<Long>> findDataGaps(List<T> recs) {
		List<Range<Long>> ranges = new ArrayList<>();
		for (T rec : recs) {
			ranges.add(Range.between(rec.getAlMin(), rec.getAlMax()));
		}
		return RangeUtils.getGaps(ranges);
	}

	public Map<Device, FastTimeLine<T>> getFtlByDevice() {
		return ftlByDevice;
	}

}
