package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorBatchImpl;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.comparator.CalibratorSequenceComparator;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a utility class that is used to accumulate {@link Calibrator}s into 
 * {@link CalibratorBatch}es. Each batch is a 1:1 correspondence with (row | strip) device.
 */
public class BiasNUCalibratorBatchesAccumulator {

	private final Logger logger = LoggerFactory.getLogger(BiasNUCalibratorBatchesAccumulator.class);
	/**
	 * One batch per device: the first call for a device creates its batch and every later call for
	 * that device extends it, until the map is cleared.
	 */
	private final Map<Device, CalibratorBatch> calibratorBatches = new EnumMap<Device, CalibratorBatch>(Device.class);
	
	/**
	 * Append (create or update) a {@link CalibratorBatch} for the given <code>device</code> 
	 * from the given set of <code>calibrators</code>.
	 * This method must be called in a <b>by time</b> order, in other words the the 
	 * very first TDI line (<code>timeStamps.first()</code>) passed here must be after the 
	 * last TDI line (<code>timeStamps.last()</code>) passed in the previous call, for 
	 * the same device of course.
	 * 
	 * @param device AF/AL/AC strip - row device
	 * @param calibrators the latest set of {@link Calibrator}s for that <code>device</code> to be appended to that {@link CalibratorBatch}
	 * @param timeStamps the latest set of TDI lines for that <code>device</code>
	 * @param bManager provides the bias prescan gain stored in a newly created batch
	 * @param binAl the  binning factor in along scan direction, same for all the given calibrators 
	 * @param binAc the  binning factor in along across scan direction, same for all the given calibrators 
	 */
	public void appendCalibratorBatches(Device device, List<Calibrator> calibrators, TreeSet<Long> timeStamps, BiasPrescanManager bManager, byte binAl, byte binAc){
		
		CCD_ROW ccdRow = device.getCcdRow();
		CCD_STRIP ccdStrip = device.getCcdStrip();
		
		if(logger.isDebugEnabled())
			logger.debug("Creating/Updating as necessary the Calibrator Batches for " + ccdRow + " | " + ccdStrip + " | BinAl: " + binAl + " | BinAc: " + binAc);
		
		
		// The first call for a device fixes the fields that never change afterwards: row, strip,
		// binning and gain. Later calls only widen the time range and add calibrators.
		if(!calibratorBatches.containsKey(device)){
			
			/*
			 * Compute initial min/max time stamp for this batch.
			 * The TDI time lines received here are multiplied with Params.TDI_TO_NANOSEC 
			 * here to represent 1:1 the observation time stamps expressed in nanoseconds.
			 */
			long tStart = timeStamps.first() * Params.TDI_TO_NANOSEC;
			// Both timestamps are TDI line numbers scaled by Params.TDI_TO_NANOSEC, so the batch
			// holds nanosecond times and not line indices.
			CalibratorBatch calibratorBatch = new CalibratorBatchImpl();
			calibratorBatch.setTStart(tStart);
			calibratorBatch.setTEnd(timeStamps.last() * Params.TDI_TO_NANOSEC);
			
			calibratorBatch.setCcdRow(ccdRow.getCcdRowNumber());
			calibratorBatch.setCcdStrip(ccdStrip.getCcdStripNumber());
			calibratorBatch.setBinningAc(binAc);
			calibratorBatch.setBinningAl(binAl);
			
			calibratorBatch.setNuCalibrators(getCalibratorsWithFeatures(device, calibrators));
						
			// The gain is read once, at the batch start time of the first call. Later appends that
			// move tStart earlier do not refresh it.
			calibratorBatch.setGain((float) bManager.getBiasPrescanGain(device, tStart));
			
			calibratorBatches.put(device, calibratorBatch);
		}
		else{
			CalibratorBatch calibratorBatch = calibratorBatches.get(device);
			// Taking min/max keeps the range correct even if a call arrives out of time order.
			// Only the calibrator ordering relies on the re-sort below.
			long newTstart = Math.min(calibratorBatch.getTStart(), timeStamps.first() * Params.TDI_TO_NANOSEC);
			calibratorBatch.setTStart(newTstart);

			long newTend = Math.max(calibratorBatch.getTEnd(), timeStamps.last() * Params.TDI_TO_NANOSEC);
			calibratorBatch.setTEnd(newTend);
			
			// Calibrators are concatenated without de-duplication, so a calibrator passed twice
			// appears twice in the batch.
			Calibrator[] allCalibs = ArrayUtils.addAll(calibratorBatch.getNuCalibrators(), calibrators.toArray(new Calibrator[0])); // the received nuCalibrators (from one earlier and other one just now) need to be sorted 
			// The sort restores the order defined by CalibratorSequenceComparator across old and
			// new calibrators, whatever order the calls came in.
			Arrays.sort(allCalibs, new CalibratorSequenceComparator());
			calibratorBatch.setNuCalibrators(allCalibs);
			
		}
		
	}

	/**
	 * Convert the given <code>calibrators</code> of the given <code>device</code> into an array.
	 * 
	 * @param device the device the calibrators belong to
	 * @param calibrators the calibrators to convert
	 * @return the calibrators as an array, in the order of the list
	 */
	private Calibrator[] getCalibratorsWithFeatures(Device device, List<Calibrator> calibrators){		
		// Sizing the array exactly lets toArray fill it in place. An empty list gives an empty
		// array.
		return calibrators.toArray(new Calibrator[calibrators.size()]);		
	}

	/**
	 * Remove the content of {@link #calibratorBatches}
	 */
	public void clearCalibratorBatches(){
		// Batches returned earlier by getCalibratorBatches are views, so they empty as well.
		calibratorBatches.clear();
	}
	
	/**
	 * @return Collection<CalibratorBacth> all the calibrator batches for all devices
	 * belonging to the current execution round.
	 */
	public Collection<CalibratorBatch> getCalibratorBatches(){
		// EnumMap.values() is a live view in device enum order, not a copy. Later appends or a
		// clear show through it.
		return calibratorBatches.values();
	}

	

	
}
