package gaia.cu5.caltools.biasnonuniformity.manager;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.biasnonuniformity.handler.BiasNuHandler;
import gaia.cu5.caltools.biasnonuniformity.handling.BiasNuHandling;
import gaia.cu5.caltools.biasnonuniformity.status.BiasNuModelStatus;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Manager class that, set with a number of applicable {@link BiasNuHandler}s and their applicability times,
 * provides all methods offering Bias NU data for devices with a given time stamp.
 * </p>
 *
 */
public class BiasNuManager<T extends DeviceParam> implements BiasNuHandling {
	
	protected Logger logger = LoggerFactory.getLogger(this.getClass().getCanonicalName());
	
	/** Boolean member used when this Manager loads a set of Bias NU parameterisations but actually 
	 * is asked to process a window in common baseline mode. 
	 */
	private boolean processWindowInCommonbaselineMode = false;

	/** Map with device as keys and TreeMap with key application OBMT in TDI ticks and values matching
	 * the BiasNuHandling instance applicable at that time as values
	 * */
	private final Map<Device, TreeMap<Long, BiasNuHandler<T>>> handlerTimeLineByDev = new EnumMap<>(Device.class);
	
	public BiasNuManager(final BiasNuHandler<T>[][] handlers, final long[] librariesApplicabilityTime) {
		
		// The loop runs over the applicability times, so handlers must have at least that many
		// rows; rows beyond them are ignored.
		for (int libIdx = 0; libIdx < librariesApplicabilityTime.length; ++libIdx) {
			final BiasNuHandler<T>[] libHandlers = handlers[libIdx];
			final long startObmtNs = librariesApplicabilityTime[libIdx];
			// Keys are OBMT in TDI ticks while the input times are in nanoseconds; integer
			// division truncates, so a start time that is not a whole number of ticks maps to the
			// tick before it.
			final long startObmtTdi1 = startObmtNs / TimeUtil.TDI_TO_NANOSEC;
					
			// Register each handler of this library in the time line of the device given by its record
			for (BiasNuHandler<T> handler : libHandlers) {
				// Null entries are allowed and skipped, leaving that device without a handler from
				// that library's start time.
				if (handler != null) {
					T rec = handler.getRecord();
					// The device is taken from the record's row and strip, not from the array
					// position, so a library's handlers may come in any order.
					Device dev = Device.of(CCD_ROW.getCcdRow(rec.getCcdRow()), CCD_STRIP.getCcdStrip(rec.getCcdStrip()));
					
					TreeMap<Long, BiasNuHandler<T>> tl = handlerTimeLineByDev.get(dev);
					
					if (tl == null) {
						tl = new TreeMap<>();
						handlerTimeLineByDev.put(dev, tl);
					}

					// Two libraries with the same start tick for one device share a key, and the
					// later library in the arrays replaces the earlier one.
					tl.put(startObmtTdi1, handler);
				}
			}

		}
	}
	
	@Override
	public Double[] getBiasNuOffsetForTdiLineAndAcPos(final Device device, final long stripTime, final short acPosLine) {
		final BiasNuHandler<T> handler = getHandlerForTimeAndDeviceWithException(stripTime, device);
		Double[] offsets;
		
		try {
			offsets = handler.getBiasNuOffsetForTdiLineAndAcPos(device, stripTime, acPosLine);
		} catch (CalibrationToolsInvalidDataException e) {
			logger.debug("Unable to get NU offset for " + device + " at stripTime " + 
					stripTime + " TDI1 acPosLine " + acPosLine, e);
			// Both offsets are set to -Double.MAX_VALUE so callers get a marker value instead of
			// an exception when the handler has no data; a missing handler still throws from the
			// lookup above.
			offsets = new Double[] { -Double.MAX_VALUE, -Double.MAX_VALUE };
		}
		
		return offsets;
	}

	@Override
	public Map<Short, Double[]> getBiasNuOffSetMapForTdiLine(final Device device, final long stripTime) {
		return getHandlerForTimeAndDeviceWithException(stripTime, device).getBiasNuOffSetMapForTdiLine(device, stripTime);
	}
	
	@Override
	public double[] getBiasNuCommonBaseline(final Device device, final long stripTime) {
		return getHandlerForTimeAndDeviceWithException(stripTime, device).getBiasNuCommonBaseline(device, stripTime);
	}
	
	@Override
	public BiasStatus getBiasNuStatus(final Device device, final long stripTime) {
		return getHandlerForTimeAndDeviceWithException(stripTime, device).getBiasNuStatus(device, stripTime);
	}

	@Override
	public BiasNuModelStatus getBiasNuModelStatus(final Device device, final long time) {
		
		// In common baseline mode every device and time reports COMMONBASELINE without any handler
		// lookup, so even uncovered devices do not fail here.
		if (processWindowInCommonbaselineMode) {
			// Return special status for the COMMONBASELINE mode
			return BiasNuModelStatus.COMMONBASELINE;
		} else {
			// Return the normal, expected status
			BiasNuModelStatus status;
			
			try {
				BiasNuHandler<T> handler = getHandlerForTimeAndDeviceWithException(time, device);
				status = handler.getBiasNuModelStatus(device, time);
			} catch (CalibrationToolsInvalidDataException e) {
				// A missing handler is logged and reported as NONE here, unlike the other getters,
				// which let the exception propagate.
				status = BiasNuModelStatus.NONE;
				logger.warn("Could not find handler for " + time + " OBMT and " + device + ". Returning "
						+ status + " Model Status!");
			}
			
			return status;
		}
	}

	@Override
	public List<Command> getCommandsForTdiLine(final Device device, final long stripTime) {
		return getHandlerForTimeAndDeviceWithException(stripTime, device).getCommandsForTdiLine(device, stripTime);
	}
	
	public boolean getProcessWindowInCommonbaselineMode() {
		return processWindowInCommonbaselineMode;
	}
	
	public void setProcessWindowInCommonbaselineMode(boolean processWindowInCommonbaselineMode) {
		this.processWindowInCommonbaselineMode = processWindowInCommonbaselineMode;
	}

	/**
	 * <p>
	 * Returns the handler valid at the OBMT (in TDI ticks) given as input for the given device, or throws 
	 * an exception if this is not found. This happens if the device is not covered, or if the input time is earlier
	 * than the first key of the device time line and the device is neither SM nor AF1 (for those the first handler
	 * is returned). Please note that the handler is assumed to be applicable from the given key (time) to the next one.
	 * </p>
	 * 
	 * @param requestedTime the input OBMT time in TDI ticks
	 * @param device the input device to which the search is required
	 * @return the handler applicable at the given requested time
	 * @throws CalibrationToolsInvalidDataException if no handler can be found
	 */
	private BiasNuHandler<T> getHandlerForTimeAndDeviceWithException(final long requestedTime, final Device device)
			throws CalibrationToolsInvalidDataException {
	
		final TreeMap<Long, BiasNuHandler<T>> tl = handlerTimeLineByDev.get(device);
		
		if (tl == null) {
			// The message lists every covered device with its first and last start key to help
			// locate the gap.
			throw new CalibrationToolsInvalidDataException("Could not find record for " + requestedTime 
					+ " OBMT and " + device + " | Available devices and range: " + getDevicesCoveredAndRange());
		}
		
		// Each handler is applicable from its key up to the next key, so the greatest key not
		// after the requested time selects it; the last handler stays in force with no upper
		// bound.
		Map.Entry<Long, BiasNuHandler<T>> floorEntry = tl.floorEntry(requestedTime);
		
		if (floorEntry == null) {
			// Before the first key, SM and AF1 fall back to the earliest handler; every other
			// strip is refused, so a time before coverage is an error there.
			if (device.getCcdStrip().isSm() || device.getCcdStrip().isAf1()) {
				floorEntry = tl.firstEntry();
				
			} else {
				// This branch only runs for a device whose time line exists, so the range lookup
				// for it is never null.
				logger.error("Dev = " + device + " reqTime = " + requestedTime + " range = " + 
						getDevicesCoveredAndRange().get(device).getMinimum() + " to " + getDevicesCoveredAndRange().get(device).getMaximum());
				throw new CalibrationToolsInvalidDataException("Unable to get NU handler");
			}
		}
		
		return floorEntry.getValue();
	}

	/**
	 * <p>
	 * 	Loops over the {@link TreeMap} contained in the {@link BiasNuManager#handlerTimeLineByDev} and returns
	 * 	a map with the device along with the ranges of the entries
	 * </p>
	 * 
	 * @return a Map with all the devices covered by this manager with the appropriate range
	 */
	private Map<Device, Range<Long>> getDevicesCoveredAndRange() {
		Map<Device, Range<Long>> rangeByDev = new EnumMap<>(Device.class);
		
		for (Map.Entry<Device, TreeMap<Long, BiasNuHandler<T>>> devEntry : handlerTimeLineByDev.entrySet()) {
			Device dev = devEntry.getKey();
			TreeMap<Long, BiasNuHandler<T>> tl = devEntry.getValue();
			
			// Every time line holds at least one entry because it is created only when a handler
			// is added, so firstKey and lastKey do not throw.
			Long firstKey = tl.firstKey();
			Long lastKey = tl.lastKey();
			
			Range<Long> range = Range.between(firstKey, lastKey);
			
			rangeByDev.put(dev, range);
		}
		
		return rangeByDev;
	}
}
