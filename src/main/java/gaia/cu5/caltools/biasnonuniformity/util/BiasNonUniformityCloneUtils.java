package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorBatchImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.DeviceParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FitParamImpl;

/**
 * Bias non uniformity related clone utilities
 * 
 */
public abstract class BiasNonUniformityCloneUtils {

	/**
	 * Copies deeply the {@link FitParam}
	 * 
	 * @param fitParamRef
	 *        the reference
	 * @return a new {@link FitParam}
	 */
	public static FitParam deepCopy(FitParam fitParamRef) {
		// The covariance array is passed as the same reference, so this copy shares its covar
		// matrix with the source unless the constructor copies it.
		return new FitParamImpl(fitParamRef.getRmsResidual(), fitParamRef.getChiSquared(), fitParamRef.getNumObs(),
				fitParamRef.getNumPar(), fitParamRef.getCovar(), fitParamRef.getStatus());

	}

	/**
	 * Copies deeply the {@link CalibratorBatch}
	 * 
	 * @param batch
	 *        the reference
	 * @return a new {@link CalibratorBatch}
	 */
	public static CalibratorBatch deepCopy(CalibratorBatch batch) {
		// Scalar fields are copied one by one; any field added to CalibratorBatch must be added
		// here or the copy silently loses it.
		final CalibratorBatch cb = new CalibratorBatchImpl();
		cb.setBinningAc(batch.getBinningAc());
		cb.setBinningAl(batch.getBinningAl());
		cb.setCcdRow(batch.getCcdRow());
		cb.setCcdStrip(batch.getCcdStrip());
		cb.setGain(batch.getGain());
		cb.setSolutionId(batch.getSolutionId());

		cb.setTEnd(batch.getTEnd());
		cb.setTStart(batch.getTStart());
		// Throws NullPointerException if the batch has no calibrator array, because the array copy
		// reads its length.
		cb.setNuCalibrators(BiasNonUniformityCloneUtils.deepCopy(batch.getNuCalibrators()));

		return cb;
	}

	/**
	 * Copies deeply the array of {@link Calibrator}
	 * 
	 * @param cals
	 *        the reference
	 * @return a new array of {@link Calibrator}
	 */
	public static Calibrator[] deepCopy(Calibrator[] cals) {
		// The result array is created as CalibratorImpl[], so storing any other Calibrator
		// implementation in it later throws ArrayStoreException.
		final Calibrator[] newCals = new CalibratorImpl[cals.length];
		int i = 0;
		for (final Calibrator c : cals) {
			newCals[i] = new CalibratorImpl();
			newCals[i].setAcColumn(c.getAcColumn());
			newCals[i].setFlags(c.getFlags());
			newCals[i].setFreezeInterrupt(c.getFreezeInterrupt());
			newCals[i].setNBraking(c.getNBraking());
			newCals[i].setNFlush(c.getNFlush());
			newCals[i].setSequenceId(c.getSequenceId());
			// The signal value is assigned by reference; if it is an array, the copy and the
			// source share it.
			newCals[i].setSignal(c.getSignal());
			newCals[i].setTEnd(c.getTEnd());
			newCals[i].setTStart(c.getTStart());
			newCals[i].setBinningAc(c.getBinningAc());
			newCals[i].setNSamples(c.getNSamples());
			i++;
		}
		return newCals;
	}

	/**
	 * Creates a new bias non-uniformity ({@link DeviceParam02}) from a supplied bias
	 * non-uniformity
	 * 
	 * @param dParamToCopy
	 *        the {@link DeviceParam02} to use to create the new instance
	 * @return a new bias non-uniformity ({@link DeviceParam02})
	 */
	public static DeviceParam02 deepCopy(DeviceParam02 dParamToCopy) {
		DeviceParam02 dp = new DeviceParam02Impl();
		dp.setAcMax(dParamToCopy.getAcMax());
		dp.setAcMin(dParamToCopy.getAcMin());
		dp.setAlMax(dParamToCopy.getAlMax());
		dp.setAlMin(dParamToCopy.getAlMin());
		dp.setBinningAc(dParamToCopy.getBinningAc());
		dp.setBinningAl(dParamToCopy.getBinningAl());
		dp.setCcdRow(dParamToCopy.getCcdRow());
		dp.setCcdStrip(dParamToCopy.getCcdStrip());
		// Common baseline, flush and glitch arrays are assigned by reference, so the new object
		// shares them with the source; only the top-level object is new.
		dp.setCommonBaseline(dParamToCopy.getCommonBaseline());
		dp.setCreationDate(dParamToCopy.getCreationDate());
		dp.setEndTime(dParamToCopy.getEndTime());
		dp.setFlushes(dParamToCopy.getFlushes());
		dp.setGain(dParamToCopy.getGain());
		dp.setGlitches(dParamToCopy.getGlitches());
		dp.setIsMeasured(dParamToCopy.getIsMeasured());
		dp.setIsNormalised(dParamToCopy.getIsNormalised());
		dp.setOrigin(dParamToCopy.getOrigin());
		dp.setSolutionId(dParamToCopy.getSolutionId());
		dp.setStartTime(dParamToCopy.getStartTime());
		return dp;
	}
}
