package gaia.cu5.caltools.crb.manager;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.handler.CiProfileRecordHandler;
import gaia.cu5.caltools.crb.handler.CrBackgroundRecordHandler;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.InjectionUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.observation.AstroElementaryUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Background Manager class.<br>
 * Encapsulate Ap and Cr Background Managers plus the CI injection model to have
 * the final model background rates or total background in e-
 *
 */
public final class BackgroundManager {

	public BackgroundManager(final ApBackgroundManager apBkgManager, final CrBackgroundManager crBkgManager,
			final CiProfileManager injManager) {
		this.apManager = apBkgManager;
		this.crManager = crBkgManager;
		this.injManager = injManager;
	}


	/**
	 * Method to get the total model background in e- for astro observation.
	 * 
	 * @param ao
	 *            {@link AstroObservation} for which the background is
	 *            required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each
	 *            sample in the AL window. If null is passed then all samples of
	 *            the AL are considered to have the same gate.
	 * @return double[] background rate in e- for each sample of the given AO.
	 */
	public double[] getBackground(final AstroObservation ao, final CCD_STRIP ccdStrip, final CCD_GATE[] ccdGates) {
		// Only the value row is returned. Passing false skips the error computation, so row 1 is
		// never filled.
		return this.getIntBackground(ao, ccdStrip, ccdGates, false)[0];
	}

	/**
	 * Method to get the background in e- for the given astro observation.
	 * 
	 * @param ao
	 *            {@link AstroObservation} for which the background is
	 *            required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each
	 *            sample in the AL window.
	 * @return double[][] first entries (indices 0) are background values in e-
	 *         for each sample, second entries (indices 1) corresponding rate
	 *         errors in e-
	 */
	public double[][] getBackgroundAndError(final AstroObservation ao, final CCD_STRIP ccdStrip,
			final CCD_GATE[] ccdGates) {
		return this.getIntBackground(ao, ccdStrip, ccdGates, true);
	}

	/**
	 * Method to get the background status for the given astro observation.
	 * 
	 * @param ao
	 *            {@link AstroObservation} for which the background is
	 *            required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @return BackgroundStatus[] worst of each ABCD for each sample of the AL
	 *         for the given astro observation.
	 */
	public BackgroundStatus[] getBackgroundStatus(final AstroObservation ao, final CCD_STRIP ccdStrip) {
		// The abnormal-injection flag is computed once per observation and applies to every AL
		// period.
		return this.getIntBackgroundStatus(ao, ccdStrip, BasicObservationUtils.hasAbnormalInjection(ao, ccdStrip));
	}

	/**
	 * Method to get the model total background in e- for photo observation.
	 * 
	 * @param po
	 *            {@link PhotoObservation} for which the background is
	 *            required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each
	 *            sample in the AL window.
	 * @return double[] background rate in e- for each sample of the given photo
	 *         observation.
	 */
	public double[] getBackground(final PhotoObservation po, final CCD_STRIP ccdStrip, final CCD_GATE[] ccdGates) {
		return this.getIntBackground(po, ccdStrip, ccdGates, false)[0];
	}

	/**
	 * Method to get the background in e- for the given photo observation.
	 * 
	 * @param po
	 *            {@link PhotoObservation} for which the background is
	 *            required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each
	 *            sample in the AL window.
	 * @return double[][] first entries (indices 0) are background values in e-
	 *         for each sample, second entries (indices 1) corresponding rate
	 *         errors in e-
	 */
	public double[][] getBackgroundAndError(final PhotoObservation po, final CCD_STRIP ccdStrip,
			final CCD_GATE[] ccdGates) {
		return this.getIntBackground(po, ccdStrip, ccdGates, true);
	}

	/**
	 * Method to get the background status for the given photo observation.
	 * 
	 * @param po
	 *            {@link PhotoObservation} for which the background is
	 *            required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @return BackgroundStatus[] worst of each ABCD for each sample of the AL
	 *         for the given photo observation.
	 */
	public BackgroundStatus[] getBackgroundStatus(final PhotoObservation po, final CCD_STRIP ccdStrip) {
		return this.getIntBackgroundStatus(po, ccdStrip, BasicObservationUtils.hasAbnormalInjection(po, ccdStrip));
	}

	/**
	 * Method to get the model total background in e- for astro element.
	 * 
	 * @param ae
	 *            {@link AstroElementary} for which the background is required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each
	 *            sample in the AL window.
	 * @return double[] background rate in e- for each sample of the given
	 *         astroelementary.
	 */
	public double[] getBackground(final AstroElementary ae, final CCD_STRIP ccdStrip, final CCD_GATE[] ccdGates) {
		return this.getIntBackground(ae, ccdStrip, ccdGates, false)[0];
	}

	/**
	 * Method to get the background in e- for the given astro element.
	 * 
	 * @param ae
	 *            {@link AstroElementary} for which the background is required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each
	 *            sample in the AL window.
	 * @return double[][] first entries (indices 0) are background values in e-
	 *         for each sample, second entries (indices 1) corresponding rate
	 *         errors in e-
	 */
	public double[][] getBackgroundAndError(final AstroElementary ae, final CCD_STRIP ccdStrip,
			final CCD_GATE[] ccdGates) {
		return this.getIntBackground(ae, ccdStrip, ccdGates, true);
	}

	/**
	 * Method to get the background status for the given astro element.
	 * 
	 * @param ae
	 *            {@link AstroElementary} for which the background is required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @return BackgroundStatus[] worst of each ABCD for each sample of the AL
	 *         for the given astroelement.
	 */
	public BackgroundStatus[] getBackgroundStatus(final AstroElementary ae, final CCD_STRIP ccdStrip) {
		return this.getIntBackgroundStatus(ae, ccdStrip, AstroElementaryUtils.hasAbnormalInjection(ae, ccdStrip));
	}

	/**
	 * Method to get the most serious status at given time for given device from
	 * Ap and/or Injection and/or Cr Backgrounds.
	 * 
	 * @param device
	 *            which ApBackgroundRecordDt must be queried.
	 * @param af1Obmt
	 *            of the gate acquisition of TDI in SYNCHRONIZED clock domain.
	 * @param distToLastCi
	 *            to be passed to calculate the status of the CrBackground
	 *            component
	 * @param hasAbnormalInj
	 * @return BackgroundStatus of the ApBackgroundRecordDt and/or of the
	 *         InjectionRecordDt and/or of the CrBackgroundRecordDt at af1Obmt.
	 */
	public BackgroundStatus getBackgroundStatus(final Device device, final long af1Obmt, final short distToLastCi,
			final boolean hasAbnormalInj) {
		final BackgroundStatus apStatus = this.apManager.getApStatus(device, af1Obmt);
		// SM strips take only the AP status. The injection and CR lookups are skipped for them,
		// and those components may have no records for SM devices.
		if (device.getCcdStrip().isSm()) {
			// No injection and no CR for SM
			return apStatus;
		}
		final BackgroundStatus injStatus = this.injManager.getInjStatus(device, af1Obmt);
		// This assumes a CR handler exists for the device at this time. A null from the manager
		// would throw here.
		final BackgroundStatus crStatus = this.crManager.getHandlerForTimeAndDevice(af1Obmt, device)
				.getCrStatus(distToLastCi, hasAbnormalInj);

		// The result is the worst of the three component statuses. A missing CI profile
		// contributes BAD_VALUE through getInjStatus.
		return BackgroundStatus.mostSerious(apStatus, injStatus, crStatus);
	}

	/**
	 * @return ApBackgroundManager encapsulated
	 */
	public ApBackgroundManager getEncapsulatedApManager() {
		return this.apManager;
	}

	/**
	 * @return CrBackgroundManager encapsulated
	 */
	public CrBackgroundManager getEncapsulatedCrManager() {
		return this.crManager;
	}

	/**
	 * @return CiProfileManager encapsulated
	 */
	public CiProfileManager getEncapsulatedCiProfileManager() {
		return this.injManager;
	}

	// --------------------------------------------------------------
	/**
	 * Method to get the model CR background rate in e-/s at each sample.
	 * 
	 * @param device
	 *            {@link Device} which a RecordDt must be queried
	 * @param distToLastCi
	 *            mTn
	 * @param af1ObmtNs
	 *            of the gate acquisition of TDI in SYNCHRONIZED clock domain.
	 * @param swsInfo
	 *            {@link SwsInfo}
	 * @param sampleInfo sample information
	 * @param hasAbnormalInj abnormal injection in the AL
	 * @return double[][] model Cr background rate in e-/s for each AL sample (in
	 *         indices 0) and corresponding rate errors (in indices 1) at af1Obmt
	 */
	public double[][] calcModelCrBkgRateAndError(final Device device, final short distToLastCi,
			final long af1ObmtNs, final SwsInfo swsInfo, final Pair<short[], byte[]> sampleInfo, final boolean hasAbnormalInj) {

		final CCD_STRIP ccdStrip = device.getCcdStrip();
		final int totalSamples = swsInfo.getTotalSamples();
		// A CR contribution exists only for AF and XP strips. It is also skipped when distToLastCi
		// holds the Short.MIN_VALUE marker or when an injection is abnormal. In those cases both
		// rate and error are all zeros, with one entry per total sample.
		if ((!ccdStrip.isAf() && !ccdStrip.isXp()) || (distToLastCi == Short.MIN_VALUE) || hasAbnormalInj) {
			return new double[2][totalSamples];
		}
		// This relies on a CI profile handler existing for this time and device. If none exists
		// the manager returns null and the next line throws.
		final CiProfileRecordHandler ciHandler = this.injManager.getHandlerForTimeAndDevice(af1ObmtNs, device);
		final CiProfileRecordDt ciRec = ciHandler.getRecord();
		final int injPeriod = ciRec.getInjectionPeriod();
		final short injDuration = ciRec.getInjectionLength();
		// The distance is folded into one injection period with offset 0, so the first AL line can
		// be placed relative to the most recent injection.
		final int simpleDistCi = InjectionUtils.getDistToLastCiFolded(distToLastCi, injPeriod, 0);

		final int firstLineNum = InjectionUtils.getLineNumber(simpleDistCi, injPeriod, injDuration);

		// The CR handler is looked up independently of the CI handler. A missing CR timeline
		// yields null here.
		final CrBackgroundRecordHandler crHandler = this.crManager.getHandlerForTimeAndDevice(af1ObmtNs, device);

		return crHandler.getSampleReleaseRateAndError(firstLineNum, swsInfo.getAlSamples(), sampleInfo, ciHandler, hasAbnormalInj);

	}

	/**
	 * Method used by getters for total background in e- for astrometry.
	 * 
	 * @param device
	 *            {@link Device} which a RecordDt must be queried
	 * @param distToLastCi
	 *            mTn
	 * @param af1Obmt
	 *            acquisition time for AL. in SYNCHRONIZED clock domain.
	 * @param windowAcPos
	 *            position of the CENTER of the CALIBRATION window
	 * @param swsInfo
	 *            {@link SwsInfo}
	 * @param ccdGates
	 *            {@link CCD_GATE}[] gate(s) values of the TDI.
	 * @param sampleInfo sample information
	 * @param hasAbnormalInj if there are abnormal injections in the AL
	 * @return double[] background rate in e- for each sample of the AL of the
	 *         given AO.
	 */
	public double[] getBackground(final Device device, final long af1Obmt, final SwsInfo swsInfo,
			final short distToLastCi, final short windowAcPos, final CCD_GATE[] ccdGates,
			final Pair<short[], byte[]> sampleInfo, final boolean hasAbnormalInj) {
		return this.getBackground(device, distToLastCi, af1Obmt, windowAcPos,
				swsInfo, ccdGates, sampleInfo, false, hasAbnormalInj)[0];
	}

	/**
	 * Method used by the getters for total background in e- for astrometry.
	 * 
	 * @param device
	 *            {@link Device} which a RecordDt must be queried
	 * @param distToLastCi
	 *            mTn
	 * @param af1Obmt
	 *            acquisition time for AL. in SYNCHRONIZED clock domain.
	 * @param windowAcPos
	 *            position of the CENTER of the CALIBRATION window
	 * @param swsInfo
	 *            {@link SwsInfo}
	 * @param ccdGates
	 *            {@link CCD_GATE}[] gate(s) values of the TDI.
	 * @param sampleInfo
	 *            SampleInformation object describing test sample and stare sample
	 *            transit times.
	 * @param hasAbnormalInj
	 * @return double[][] first entries (indices 0) are background values in e-
	 *         each sample, second entries (indices 1) corresponding rate errors
	 *         in e-
	 */
	public double[][] getBackgroundAndError(final Device device, final short distToLastCi, final long af1Obmt,
			final short windowAcPos, final SwsInfo swsInfo, final CCD_GATE[] ccdGates,
			final Pair<short[], byte[]> sampleInfo, final boolean hasAbnormalInj) {
		return this.getBackground(device, distToLastCi, af1Obmt, windowAcPos, swsInfo,
				ccdGates, sampleInfo, true, hasAbnormalInj);
	}

	/**
	 * Method used by getters for total background in e- for Astrometry.
	 * 
	 * @param bo
	 *            basic observation for which total background is required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} for which total background is required.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] gate(s) values of the TDI. If ccdGates is
	 *            null we consider constant gate
	 * @param sampleInfo
	 *            SampleInformation object describing test and stare sample
	 *            times for the give astro element.
	 * @param swsInfo
	 *            SWS info for observation
	 * @return double[] background rate in e- for each sample of the given
	 *         basic observation.
	 */
	public double[] getBackground(final BasicObservation bo, final CCD_STRIP ccdStrip, final CCD_GATE[] ccdGates,
			final Pair<short[], byte[]> sampleInfo, final SwsInfo swsInfo) {

		final Device device = BasicObservationUtils.getDevice(bo, ccdStrip, swsInfo);
		final long af1Obmt = BasicObservationUtils.getAf1AcqObmt(bo);
		final short distToLastCi = BasicObservationUtils.getDistToLastCi(bo, ccdStrip);
		final short acPos = BasicObservationUtils.getWindowAcCenter(bo, ccdStrip);
		CCD_GATE[] myGates = ccdGates;
		// A null gate array is replaced by one entry per AL sample, all holding the observation's
		// single gate. This satisfies the length check applied later.
		if (myGates == null) {
			myGates = new CCD_GATE[swsInfo.getAlSamples()];
			Arrays.fill(myGates, BasicObservationUtils.getGate(bo, ccdStrip));
		}
		final boolean hasAbnormalInj = BasicObservationUtils.hasAbnormalInjection(bo, ccdStrip);
		return this.getBackground(device, distToLastCi, af1Obmt, acPos, swsInfo, myGates, sampleInfo,
				false, hasAbnormalInj)[0];
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Method to get the total background in e- for the given basic observation
	 * (that is a simplification of the Astro or Photo one)
	 * 
	 * @param bo
	 *            {@link BasicObservation} for which the background is required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} required observation's strip.
	 * @param withError
	 *            true if the output contains information relative to errors,
	 *            false if error values are required to be set to zero.
	 * @param ccdGates
	 *            {@link CCD_GATE}[] required observation's gate for each sample
	 *            in the AL window. If null is passed then all samples of the AL
	 *            are considered to have the same gate.
	 * @return double[][]
	 *         first entries (indices 0) are background values in e- for each sample,
	 *         second entries (indices 1) corresponding rate errors in e- 
	 */
	private double[][] getIntBackground(final BasicObservation bo, final CCD_STRIP ccdStrip, final CCD_GATE[] ccdGates,
			final boolean withError) {

		// The SWS info is read first because the device, the default gate array and the sample
		// information all depend on it.
		final SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(bo, ccdStrip);
		final Device device = BasicObservationUtils.getDevice(bo, ccdStrip, swsInfo);
		final long af1Obmt = BasicObservationUtils.getAf1AcqObmt(bo);
		final short distToLastCi = BasicObservationUtils.getDistToLastCi(bo, ccdStrip);
		final short acPos = BasicObservationUtils.getWindowAcCenter(bo, ccdStrip);
		CCD_GATE[] myGates = ccdGates;
		// A null gate array is expanded to the observation's single gate repeated for each AL
		// sample.
		if (myGates == null) {
			myGates = new CCD_GATE[swsInfo.getAlSamples()];
			Arrays.fill(myGates, BasicObservationUtils.getGate(bo, ccdStrip));
		}
		final Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(bo, ccdStrip, swsInfo);
		final boolean hasAbnormalInj = BasicObservationUtils.hasAbnormalInjection(bo, ccdStrip);
		return this.getBackground(device, distToLastCi, af1Obmt, acPos, swsInfo, myGates, sampleInfo,
				withError, hasAbnormalInj);
	}

	/**
	 * Method used by the generic private getter to compute total background in e-
	 * for Astrometry.
	 * 
	 * @param device
	 *            {@link Device} which a RecordDt must be queried
	 * @param distToLastCi
	 *            mTn
	 * @param af1ObmtNs
	 *            acquisition time for AL. in SYNCHRONIZED clock domain.
	 * @param windowAcPos
	 *            position of the CENTER of the CALIBRATION window
	 * @param swsInfo
	 *            {@link SwsInfo}
	 * @param ccdGates
	 *            {@link CCD_GATE}[] gate(s) values of the TDI.
	 * @param sampleInfo
	 *            SampleInformation object describing test and stare sample
	 *            times for the give basic observation.
	 * @param withError
	 *            true if the output contains information relative to errors,
	 *            false if error values are required to be set to zero.
	 * @param hasAbnormalInj abnormal injection in the AL
	 * @return double[][]
	 *         first entries (indices 0) are background values in e- for each
	 *         sample, second entries (indices 1) corresponding rate errors in e-
	 */
	private double[][] getBackground(final Device device, final short distToLastCi, final long af1ObmtNs,
			final short windowAcPos, final SwsInfo swsInfo, final CCD_GATE[] ccdGates,
			final Pair<short[], byte[]> sampleInfo, final boolean withError, final boolean hasAbnormalInj) {
		// The gate array is indexed by AL sample in the loop below, so its length must equal the
		// AL sample count. A null or short array is rejected here, before any model is evaluated,
		// rather than failing later with an index error.
		this.throwExceptionIfCcdGatesIsInValid(swsInfo, ccdGates);
		final int alSize = swsInfo.getAlSamples();
		final int acSize = swsInfo.getAcSamples();
		// Without errors only row 0 is filled and row 1 stays null. The loop below reads row 1
		// only when withError is true.
		double[][] apModelBkgRateAndError = new double[2][];
		if (withError) {
			apModelBkgRateAndError = this.apManager.calcModelAstroBkgRateAndError(device, af1ObmtNs, windowAcPos,
					swsInfo, sampleInfo);
		} else {
			apModelBkgRateAndError[0] = this.apManager.calcModelAstroBkgRate(device, af1ObmtNs, windowAcPos,
					swsInfo, sampleInfo);
		}
		final double[][] crModelBkgRateAndError = this.calcModelCrBkgRateAndError(device, distToLastCi,
				af1ObmtNs, swsInfo, sampleInfo, hasAbnormalInj);

		// Both rows are sized alSize * acSize and indexed AL-major, so the AP and CR arrays must
		// use the same flat layout. For example with 3 AC samples, flat index 7 maps to AL sample
		// 7 / 3 = 2.
		final double[][] modelBkAndError = new double[2][alSize * acSize]; // initialised to 0
		for (int i = 0; i < modelBkAndError[0].length; i++) {
			final int alIdx = i / swsInfo.getAcSamples();

			final double intTime = ccdGates[alIdx].getIntegrationTimeAsSecs();
			modelBkAndError[0][i] = (apModelBkgRateAndError[0][i] + crModelBkgRateAndError[0][i]) * intTime;

			// AP and CR errors are combined in quadrature and then scaled by the sample's
			// integration time. For example, 3 and 4 e-/s over 0.5 s give 5 * 0.5 = 2.5 e-. When
			// withError is false, row 1 keeps the zeros from allocation.
			if (withError) {
				final double combinedVariance = apModelBkgRateAndError[1][i] * apModelBkgRateAndError[1][i]
						+ crModelBkgRateAndError[1][i] * crModelBkgRateAndError[1][i];
				modelBkAndError[1][i] = Math.sqrt(combinedVariance) * intTime;
			}
		}
		return modelBkAndError;
	}


	/**
	 * Method to get the BackgroundStatus for the given basic observation.
	 * 
	 * @param bo
	 *            basic observation for which status is required.
	 * @param ccdStrip
	 *            {@link CCD_STRIP} which observation is to check.
	 * @param hasAbnormalInj
	 * @return BackgroundStatus[] worst of each ABCD status for each sample of
	 *         the AL for the given basic observation.
	 */
	private BackgroundStatus[] getIntBackgroundStatus(final BasicObservation bo, final CCD_STRIP ccdStrip,
			final boolean hasAbnormalInj) {
		final SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(bo, ccdStrip);
		final Device device = BasicObservationUtils.getDevice(bo, ccdStrip, swsInfo);
		final long af1ObmtNs = BasicObservationUtils.getAf1AcqObmt(bo);
		final CiProfileRecordHandler injRecHandler = this.injManager.getHandlerForTimeAndDevice(af1ObmtNs,
				device);
		short distToLastCi = BasicObservationUtils.getDistToLastCi(bo, ccdStrip);
		final int alSize = swsInfo.getAlSamples();

		// The window is expressed in TDI periods. It covers alSize + 1 periods, from alWinStart
		// through alWinEnd inclusive, so the status array is one entry longer than the AL sample
		// count. For example, alSize 12 gives 13 statuses.
		final long alWinStart = af1ObmtNs / Params.TDI_TO_NANOSEC;
		final long alWinEnd = alWinStart + alSize;
		final int alWinLength = (int) (alWinEnd - alWinStart + 1); // [alWinStart,..., alWinEnd]
		final BackgroundStatus[] statuses = new BackgroundStatus[alWinLength];
		for (int alIndex = 0; alIndex < alWinLength; alIndex++) {
			// Without a CI profile record the distance is not folded, and the unfolded value is
			// passed for every period.
			short periodDistToLastCi = distToLastCi;
			if (injRecHandler != null) {
				final int injPeriod = injRecHandler.getRecord().getInjectionPeriod();
				// Each period folds the original value from the observation with its own offset.
				periodDistToLastCi = InjectionUtils.getDistToLastCiFolded(distToLastCi, injPeriod, alIndex);
			}
			// The time is converted back to nanoseconds at a whole TDI boundary, so any sub-TDI
			// part of af1ObmtNs is dropped.
			statuses[alIndex] = this.getBackgroundStatus(device, (alWinStart + alIndex) * Params.TDI_TO_NANOSEC,
					periodDistToLastCi, hasAbnormalInj);
		}
		return statuses;
	}
	
	/**
	 * Utility method to check validity of ccdGates.
	 * 
	 * @param swsInfo
	 *            {@link SwsInfo}
	 * @param ccdGates
	 *            {@link CCD_GATE}[] ccdGates of the observation.
	 */
	private void throwExceptionIfCcdGatesIsInValid(final SwsInfo swsInfo, final CCD_GATE[] ccdGates) {
		if ((ccdGates != null) && (ccdGates.length == swsInfo.getAlSamples())) {
			return;
		}
		throw new CalibrationToolsInvalidDataException(
				"Expected ccdGates of length " + swsInfo.getAlSamples() + " (transmitted AL window samples size) was "
						+ (ccdGates == null ? "null" : ccdGates.length));
	}

	private final ApBackgroundManager apManager;
	private final CrBackgroundManager crManager;
	private final CiProfileManager injManager;
}
