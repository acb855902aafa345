package gaia.cu5.caltools.crb.manager;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.crb.handler.CiProfileRecordHandler;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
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

public class CiProfileManager {	
	/**
	 * Libraries are keyed by start time in a TreeMap, so they are processed in ascending time
	 * order. Two libraries with the same start time collapse to the last one in the list.
	 */
	public CiProfileManager(List<CiAcProfileLibrary> libs) {
		Map<Long, CiAcProfileLibrary> tl = new TreeMap<Long, CiAcProfileLibrary>();
		for (CiAcProfileLibrary lib : libs) {
			tl.put(lib.getObmtStartTime(), lib);
		}
		init(tl);
	}

	public CiProfileManager(Map<Long, CiAcProfileLibrary> libTimeLine) {
		init(libTimeLine);
	}

	/**
	 * Method to get the release rate in e- per time sample for each sample of 
	 * the AC band of given Device of the image at given acquisition time.
	 *
	 * @param device Device which a CiProfileRecordDt must be queried
	 * @param ac AC position of the data
	 * @param af1ObmtNs acquisition time of the first TDI of the gate
	 * @return double injected CI signal in e- per time sample for given data AC position.
	 */
	public double getInstantaneousInjection(Device device, int ac, long af1ObmtNs) {
		CiProfileRecordHandler handler = getHandlerForTimeAndDevice(af1ObmtNs, device);
		if (handler == null) {
			// NaN marks a missing record here, while getInstantaneousInjectionAndError returns
			// null and getInjStatus returns BAD_VALUE for the same case.
			return Double.NaN;
		}
		return handler.getInstantaneousInjection(ac);
	}

	/**
	 * Method to get the release rate in e- per time sample for each sample
	 * of the AC window of given Device of the image at given acquisition time.
	 *
	 * @param device Device which a CiProfileRecordDt must be queried
	 * @param ac AC position of the data
	 * @param af1ObmtNs acquisition time of the first TDI of the gate
	 * @return double[] injected CI signal in e- per time sample for given data AC position
	 *         and corresponding error.
	 */
	public double[] getInstantaneousInjectionAndError(Device device, int ac, long af1ObmtNs) {
		CiProfileRecordHandler handler = getHandlerForTimeAndDevice(af1ObmtNs, device);
		if (handler == null) {
			return null;
		}
		return handler.getInstantaneousInjectionAndError(ac);
	}

	/**
	 * Method to get the CiProfile status at a given time.
	 * 
	 * @param device
	 *            Device which a CiProfileRecordDt must be queried
	 * @param af1ObmtNs
	 *            acquisition time of the first TDI of the gate
	 * @return BackgroundStatus status of the appropriate CiProfileRecordDt at
	 *         af1ObmtNs for the given device.
	 */
	public BackgroundStatus getInjStatus(Device device, long af1ObmtNs) {
		// A device or time without a profile reports BAD_VALUE, not an exception.
		CiProfileRecordHandler handler = getHandlerForTimeAndDevice(af1ObmtNs, device);
		if (handler == null) {
			return BackgroundStatus.BAD_VALUE;
		}
		return handler.getInjStatus();
	}

	/**
	 * @return Collection<CiProfileRecordDt>
	 */
	public Collection<CiProfileRecordDt> getRecords() {
		Collection<CiProfileRecordDt> recs = new ArrayList<CiProfileRecordDt>();
		for (FastTimeLine<CiProfileRecordHandler> ftl : handlerTimeLineByDev.values()) {
			for (CiProfileRecordHandler handler : ftl.getTimeLineMap().values()) {
				recs.add(handler.getRecord());
			}
		}
		return recs;
	}

	/**
	 * Method to check if this handler exists or not.
	 *
	 * @param ccdRow {@link CCD_ROW} of the device.
	 * @param ccdStrip {@link CCD_STRIP} of the device
	 * @return boolean
	 */
	public boolean recordsExistForDevice(CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
		return handlerTimeLineByDev.containsKey(Device.of(ccdRow, ccdStrip));
	}

	/**
	 * Method to get the CiProfileRecordDt at a given time and device (if it
	 * exists).
	 *
	 * @param af1Obmt acquisition time of the first TDI of the gate
	 * @param device Device which a CiProfileRecordDt must be queried
	 * @return the appropriate CiProfileRecordDt at af1Obmt
	 */
	public CiProfileRecordHandler getHandlerForTimeAndDevice(long af1Obmt, Device device) {

		// A device with no timeline yields null. A GaiaException from the query,
		// such as a time outside the timeline, also yields null.
		FastTimeLine<CiProfileRecordHandler> ftl = handlerTimeLineByDev.get(device);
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

	private final Map<Device, FastTimeLine<CiProfileRecordHandler>> handlerTimeLineByDev = new EnumMap<Device, FastTimeLine<CiProfileRecordHandler>>(Device.class);

	/*
	 * Initialisation of the internal lookup table: HandlerTimeLine
	 * are defined by start time and CCDtype+DetectorId
	 *
	 * @param libTimeLine Map<Long, CiAcProfileLibrary> containing profiles to be loaded, keyed by start time
	 */
	private void init(Map<Long, CiAcProfileLibrary> libTimeLine) {
		final Map<Device, TreeMap<Long, CiProfileRecordHandler>> tlByDev = new EnumMap<Device, TreeMap<Long, CiProfileRecordHandler>>(Device.class);
		// Loop on all Libraries (i.e. on all times)
		for (Map.Entry<Long, CiAcProfileLibrary> entry : libTimeLine.entrySet()) {
			Long startObmtNs = entry.getKey();
			CiAcProfileLibrary lib = entry.getValue();
			CiProfileRecordDt[] recs = lib.getCiProfileRecords();

			// Loop on the different objects in the Dt
			for (CiProfileRecordDt rec : recs) {
				// Select only records with line offset 0
				if (rec.getLineOffset() == 0) {
					Device dev = Device.of(CCD_ROW.getCcdRow(rec.getCcdRow()), CCD_STRIP.getCcdStrip(rec.getCcdStrip()));

					// Get the TimeLine Map to put the object in
					TreeMap<Long, CiProfileRecordHandler> tl = tlByDev.get(dev);
					if (tl == null) {
						tl = new TreeMap<Long, CiProfileRecordHandler>();
						tlByDev.put(dev, tl);
					}
					// Each device keeps at most one handler per library start time. A later record
					// for the same device and start time replaces the earlier one.
					tl.put(startObmtNs, new CiProfileRecordHandler(rec));
				}
			}
		}

		// Initialise the CiProfileManager's FastTimeLines of TimeStampedHandler
		for (Map.Entry<Device, TreeMap<Long, CiProfileRecordHandler>> entry : tlByDev.entrySet()) {
			Device dev = entry.getKey();
			try {
				// A timeline that fails to build is logged and left out. That device then behaves
				// as having no records.
				handlerTimeLineByDev.put(dev, new FastTimeLine<CiProfileRecordHandler>(entry.getValue()));
			} catch (GaiaInvalidDataException e) {
				logger.error("Time line is empty for " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName());
			}
		}
	}

}
