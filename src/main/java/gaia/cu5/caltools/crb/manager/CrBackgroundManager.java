package gaia.cu5.caltools.crb.manager;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.crb.handler.CrBackgroundRecordHandler;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.server.FastTimeLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrBackgroundManager {

	/**
	 * @param libs list of CrBackgroundLibraries
	 */
	public CrBackgroundManager(List<CrBackgroundLibrary> libs) {
		// Libraries are ordered by start time. A duplicate start time keeps only the last library
		// in the list.
		Map<Long, CrBackgroundLibrary> tl = new TreeMap<Long, CrBackgroundLibrary>();
		for (CrBackgroundLibrary lib : libs) {
			tl.put(lib.getObmtStartTime(), lib);
		}
		init(tl);
	}

	public CrBackgroundManager(Map<Long, CrBackgroundLibrary> libTimeLine) {
		init(libTimeLine);
	}

	/**
	 * @return Collection<CrBackgroundRecordDt>
	 */
	public Collection<CrBackgroundRecordDt> getRecords() {
		Collection<CrBackgroundRecordDt> recs = new ArrayList<CrBackgroundRecordDt>();
		for (FastTimeLine<CrBackgroundRecordHandler> ftl : handlerTimeLineByDev.values()) {
			for (CrBackgroundRecordHandler handler : ftl.getTimeLineMap().values()) {
				recs.add(handler.getRecord());
			}
		}
		return recs;
	}

	/**
	 * Method to get the CrBackgroundRecordHandler at a given time and device (if it
	 * exists).
	 *
	 * @param af1Obmt acquisition time of the first TDI of the gate
	 * @param device Device which the CrBackgroundRecordHandler must be queried
	 * @return the appropriate CrBackgroundRecordHandler at timestamp
	 */
	public CrBackgroundRecordHandler getHandlerForTimeAndDevice(long af1Obmt, Device device) {

		// A device with no timeline yields null. A GaiaException from the query also yields null.
		FastTimeLine<CrBackgroundRecordHandler> ftl = handlerTimeLineByDev.get(device);
		if (ftl == null) {
			return null;
		}
		try {
			return ftl.query(af1Obmt);
		} catch (GaiaException e) {
			return null;
		}
	}

	protected Logger logger = LoggerFactory.getLogger(this.getClass().getCanonicalName());

	private final Map<Device, FastTimeLine<CrBackgroundRecordHandler>> handlerTimeLineByDev = new EnumMap<Device, FastTimeLine<CrBackgroundRecordHandler>>(Device.class);

	/*
	 * Initialisation of the internal lookup table: HandlerTimeLine
	 * are defined by start time and CCDtype+DetectorId.
	 *
	 * @param libTimeLine
	 */
	private void init(Map<Long, CrBackgroundLibrary> libTimeLine) {
		final Map<Device, TreeMap<Long, CrBackgroundRecordHandler>> tlByDev = new EnumMap<Device, TreeMap<Long, CrBackgroundRecordHandler>>(Device.class);
		// Loop on all Libraries (i.e. on all times)
		for (Map.Entry<Long, CrBackgroundLibrary> entry : libTimeLine.entrySet()) {
			Long startObmtNs = entry.getKey();
			CrBackgroundLibrary lib = entry.getValue();
			CrBackgroundRecordDt[] recs = lib.getCrBackgroundRecords();

			// Loop on the different objects in the Dt
			for (CrBackgroundRecordDt rec : recs) {
				Device dev = Device.of(CCD_ROW.getCcdRow(rec.getCcdRow()), CCD_STRIP.getCcdStrip(rec.getCcdStrip()));

				// Get the TimeLine Map to put the object in
				TreeMap<Long, CrBackgroundRecordHandler> tl = tlByDev.get(dev);
				if (tl == null) {
					tl = new TreeMap<Long, CrBackgroundRecordHandler>();
					tlByDev.put(dev, tl);
				}
				// Unlike CI profiles, every record is indexed without filtering. For the same
				// device and start time, the last record wins.
				tl.put(startObmtNs, new CrBackgroundRecordHandler(rec));
			}
		}

		// Initialise the CrBackgroundManager's FastTimeLines of TimeStampedHandler
		for (Map.Entry<Device, TreeMap<Long, CrBackgroundRecordHandler>> entry : tlByDev.entrySet()) {
			Device dev = entry.getKey();
			try {
				// A device whose timeline cannot be built is logged and skipped, so later lookups
				// for it give null.
				handlerTimeLineByDev.put(dev, new FastTimeLine<CrBackgroundRecordHandler>(entry.getValue()));
			} catch (GaiaInvalidDataException e) {
				logger.error("Time line is empty for " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName());
			}
		}
	}
}
