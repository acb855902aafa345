package gaia.cu5.caltools.cti.pixel;

import gaia.cu1.params.BasicParam;
import gaia.cu5.caltools.cti.handler.DeviceSerialCdmParametersHandler;
import gaia.cu5.caltools.cti.util.Constants;

/**
 * Class for a CTI pixel. Used at subpixel level to simulate the flux lost in
 * the specific subpixel.
 * 
 */
public class CtiPixel {

	/**
	 * Threshold to decide whether the capture calculation should take place
	 */
	private static final double CAPTURE_CALCULATION_THRESHOLD = 1e-6;

	/**
	 * Threshold to decide whether we should stop release procedure
	 */
	private static final double EMPTY_TRAPS_CALCULATION_THRESHOLD = 1e-9;

	/**
	 * Contains the parameters of this class.
	 */
	private final DeviceSerialCdmParametersHandler paramsHandler;

	/**
	 * Number of trap species on the CTI model.
	 */
	private final int numTrapSpecies;

	/**
	 * The electric flux within the pixel at any given time.
	 */
	private double pixelContent;

	/**
	 * The number of filled traps of each species at the specific pixel.
	 */
	private final double numFilledTraps[];

	/**
	 * The number of vacant traps of each species at the specific pixel.
	 */
	private final double numVacantTraps[];

	/**
	 * The expected number of filled traps of each species at the specific pixel
	 */
	private final double estimatedElectronLoss[];

	/**
	 * The updated number of electrons after the calculation of trap capture
	 */
	private final double updatedElectronLosses[];

	/**
	 * The maximum flux loss in the pixel, sum of the fluxes in each active
	 * trap's specie.
	 */
	private double fluxQuota;

	/**
	 * Used to calculate the percentage of the pixel where traps can exist
	 */
	private final double fractionPixelCoeff;

	/**
	 * Flag used to signal whether all traps are empty
	 */
	private boolean flagEmptyTraps;

	/**
	 * The capture cross sections of the trap species found in this class.
	 */
	private final double captureCrossSection[];

	/**
	 * The charge-volume coefficient for high charge dependence.
	 */
	private final double chargeVolumeCoefficient;

	/**
	 * The active column in which this pixel is located.
	 */
	private final short acColumn;

	/**
	 * Basic constructor of CtiPixel
	 */
	public CtiPixel(DeviceSerialCdmParametersHandler cdmParamsHandler,
			short columnNum) {
		this.paramsHandler = cdmParamsHandler;

		// One slot per entry in the CDM parameter array; every per-species array below is sized
		// from this count, so an empty array gives a pixel with no traps that never captures.
		this.numTrapSpecies = this.paramsHandler
				.getDeviceSerialCdmParameters().getCdmParameters().length;

		this.pixelContent = 0;

		this.fluxQuota = 0;

		this.numFilledTraps = new double[this.numTrapSpecies];

		this.numVacantTraps = new double[this.numTrapSpecies];

		this.estimatedElectronLoss = new double[this.numTrapSpecies];

		this.updatedElectronLosses = new double[this.numTrapSpecies];

		this.flagEmptyTraps = true;

		// Holds 1 / FWC^(1 - beta), with FWC the readout-register full-well capacity and beta the
		// charge-volume coefficient. For example, beta = 0.5 and FWC = 10000 give 1 / 100 = 0.01.
		this.fractionPixelCoeff = 1.0
				/ Math.pow(
						BasicParam.Satellite.CCD_PIXELFULLWELLCAPACITY_READOUTREGISTER,
						1 - this.paramsHandler.getChargeVolumeCoeff());

		this.captureCrossSection = new double[this.numTrapSpecies];

		// Vacant traps start at the column's trap density. reset() assigns the same values again,
		// so the two places have to stay in step.
		for (short trapSpecies = 0; trapSpecies < this.numTrapSpecies; trapSpecies++) {

			this.numVacantTraps[trapSpecies] = this.paramsHandler
					.getTrapDensity(trapSpecies, columnNum);
			this.captureCrossSection[trapSpecies] = this.paramsHandler
					.getCaptureCrossSection(trapSpecies);
		}

		this.chargeVolumeCoefficient = this.paramsHandler
				.getChargeVolumeCoeff();

		this.acColumn = columnNum;

		// reset() needs paramsHandler, numTrapSpecies, the arrays and acColumn, so it has to run
		// after all of them are assigned.
		reset();

	}

	/**
	 * Transfers electric charge to the pixel along the serial register.
	 * 
	 * @param chargePacketIn
	 *            The charge packet that will be add to the pixel
	 */
	public void transferChargeIn(double chargePacketIn) {
		// Charge accumulates here. No clearing happens, so a second transfer without
		// transferChargeOut adds to what is already in the pixel.
		this.pixelContent = this.pixelContent + chargePacketIn;
	}

	/**
	 * Transfers electric charge out of the pixel along the serial register.
	 * 
	 * @return The charge packet that will be transfered out of this pixel.
	 */
	public double transferChargeOut() {
		double charge = this.pixelContent;

		this.pixelContent = 0;

		return charge;
	}

	/**
	 * This method is used to damage the charge packet.
	 * 
	 * @param dwellTimeTmc
	 *            Since the last reading, time that has elapsed in TMC
	 */
	public boolean damagePacket(int dwellTimeTmc) {
		// the dwell time given in the method is the appropriate dwell time of
		// the pixel.
		int dwellTimeTmcPixel = dwellTimeTmc;

		// The quota is taken before release. Release adds to it only when retrapping is on, so
		// capture sees the pre-release content plus released charge in that case, and only the
		// pre-release content otherwise.
		this.fluxQuota = this.pixelContent;

		// execution of the release procedure
		if (!this.flagEmptyTraps) {
			release(dwellTimeTmcPixel);
		}

		// execution of the capture procedure
		if (this.pixelContent > CAPTURE_CALCULATION_THRESHOLD) {
			capture(dwellTimeTmcPixel);
		}

		// Returns true only when the traps are below threshold and the packet is at or below the
		// capture threshold, meaning later calls would change nothing.
		if (this.flagEmptyTraps && this.pixelContent <= CAPTURE_CALCULATION_THRESHOLD) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method is used to execute the capture procedure.
	 * 
	 * @pre this.pixelContent - represents the current electron charge packet in
	 *      the CTI pixel
	 * 
	 * @pre dwellTimeTmc - represents the amount of time assigned to this pixel
	 *      in this execution in TMC units
	 * 
	 * @pre numFilledTraps - the number of filled traps of each species at the
	 *      specific pixel
	 * 
	 * @pre numVacantTraps - is the number of vacant traps of each species at
	 *      the specific pixel
	 * 
	 * @post this.estimatedElectronLoss - the estimated electron losses for each
	 *       species
	 * 
	 * @post this.updatedElectronLosses - the final number of electrons captured
	 *       for each each species during the said timeframe
	 * 
	 * @post this.numFilledTraps - the updated numbers of filled traps of each
	 *       species in this pixel
	 * 
	 * @post this.numVacantTraps - the updated numbers of vacant traps of each
	 *       species in this pixel
	 * 
	 * @post this.flagEmptyTraps = the flag signaling that all traps are empty
	 * 
	 * @post this.pixelContent = The charge packet at the end of the capture
	 *       procedure
	 * 
	 * @param dwellTimeTmcPixel
	 *            The time that has passed between the last reading and the
	 *            current one for the specific pixel.
	 */
	private void capture(int dwellTimeTmcPixel) {

		// The time frame in which the algorithm is investigating the effects of
		// the CTI process.

		// T = time since the last reading since the undamaged charge was
		// transferred into the serial register;
		final double dwellTimeSecondsPixel = dwellTimeTmcPixel
				* Constants.TMC_TO_SECONDS;

		// The estimated total number of electron losses calculated by adding
		// the estimatedElectronLoss of each species
		double estimatedElectronLossesTotal = 0;

		// The total number of electron losses that the pixel will experience.
		double updatedElectronLossestotal = 0;

		// Auxiliary double variables to be used in the calculation
		double quotaPow = 0;

		// Below 1 the log is negative, so the power is computed as 1 / exp(-beta ln q). It is the
		// same value as q^beta; only the sign of the exponent handed to the approximation changes.
		if (this.fluxQuota < 1.0) {
			// quota is < 1, need to use the E exponent in order for the power
			// to be positive
			quotaPow = 1 / this.paramsHandler.getApproxExpTaylor().value(
					-chargeVolumeCoefficient
							* this.paramsHandler.getFastLogE().evaluate(
									this.fluxQuota));
		} else {
			quotaPow = this.paramsHandler.getApproxExpTaylor().value(
					chargeVolumeCoefficient
							* this.paramsHandler.getFastLogE().evaluate(
									this.fluxQuota));
		}

		double frCapture;

		double allSpeciesFilledTraps = 0;

		// A zero power, which comes from a zero quota, would mean a division by zero. In that case
		// the capture fraction is forced to 0.
		if (quotaPow > 0) {
			// to be used as a constant for each trap species in the upcoming
			// foor loop to calculate the fraction of traps captured by the
			// charge packet
			frCapture = (this.fluxQuota * this.fractionPixelCoeff) / quotaPow;
		} else {
			frCapture = 0;
		}

		for (short trapSpecies = 0; trapSpecies < this.numTrapSpecies; trapSpecies++) {
			// calculation of the CTI trapping model

			// Calculate the estimated losses from the total initial charge,
			// the number of vacant traps, the dwell time
			// and the capture cross section of each species
			// The following calculation uses capture possibility. The capture
			// possibility is the probability of a charge carrier being
			// captured by a trap during the observation period.

			double captureProbability = 1;

			// The exponent is sigma * T * q^beta. Outside [0, max exponent] the probability stays
			// at 1, so very large arguments count as certain capture.
			double expArg = this.captureCrossSection[trapSpecies]
					* dwellTimeSecondsPixel * quotaPow;

			if (expArg >= 0 && expArg <= DeviceSerialCdmParametersHandler
					.getMaxExponent()) {

				// Capture probability is 1 - e^(-x). For example, x = 1 gives about 0.632.
				captureProbability = 1 - (1 / this.paramsHandler
						.getApproxExpTaylor().value(expArg));

			}

			this.estimatedElectronLoss[trapSpecies] = this.numVacantTraps[trapSpecies]
					* frCapture * captureProbability;

			// as the electron losses are calculated for all the species, we
			// find the total losses
			estimatedElectronLossesTotal = estimatedElectronLossesTotal
					+ this.estimatedElectronLoss[trapSpecies];

		}

		// Total capture may not exceed the available flux. Scaling keeps the ratios between
		// species, e.g. estimates 6 and 4 against a quota of 5 become 3 and 2.
		if (estimatedElectronLossesTotal > this.fluxQuota) {

			// according to the algorithm, we need to update the electron losses
			// as well as the
			// total losses. The scaling factor is to preserve the proportion
			// between the different species

			double scaling = this.fluxQuota / estimatedElectronLossesTotal;

			for (int trapSpecies = 0; trapSpecies < this.numTrapSpecies; trapSpecies++) {
				this.updatedElectronLosses[trapSpecies] = this.estimatedElectronLoss[trapSpecies]
						* scaling;

				updatedElectronLossestotal = updatedElectronLossestotal
						+ this.updatedElectronLosses[trapSpecies];

				this.numFilledTraps[trapSpecies] = this.numFilledTraps[trapSpecies]
						+ this.updatedElectronLosses[trapSpecies];

				this.numVacantTraps[trapSpecies] = this.numVacantTraps[trapSpecies]
						- this.updatedElectronLosses[trapSpecies];

				allSpeciesFilledTraps += this.numFilledTraps[trapSpecies];

			}

		} else {

			for (int trapSpecies = 0; trapSpecies < this.numTrapSpecies; trapSpecies++) {
				this.updatedElectronLosses[trapSpecies] = this.estimatedElectronLoss[trapSpecies];

				updatedElectronLossestotal = updatedElectronLossestotal
						+ this.updatedElectronLosses[trapSpecies];

				this.numFilledTraps[trapSpecies] = this.numFilledTraps[trapSpecies]
						+ this.updatedElectronLosses[trapSpecies];

				this.numVacantTraps[trapSpecies] = this.numVacantTraps[trapSpecies]
						- this.updatedElectronLosses[trapSpecies];

				allSpeciesFilledTraps += this.numFilledTraps[trapSpecies];

			}

		}

		// if the capture procedure has lead to an increase in occupied traps
		// that is above the threshold set, then the all traps flag is set to
		// false
		if (allSpeciesFilledTraps > EMPTY_TRAPS_CALCULATION_THRESHOLD) {
			this.flagEmptyTraps = false;
		} else {
			// otherwise the flag is set to true and the release procedure is
			// skipped on the next execution, to increase the code's efficiency
			this.flagEmptyTraps = true;
		}

		// Set the final pixel content
		this.pixelContent = this.pixelContent - updatedElectronLossestotal;

		// If the update causes the pixel content to go below 0 then the pixel
		// content is set to 0
		if (this.pixelContent < 0) {
			this.pixelContent = 0;
		}

	}

	/**
	 * This method is used to execute the release procedure.
	 * 
	 * @pre dwellTimeTmcPixel - The time that has passed between the last
	 *      reading and the current one for the specific pixel.
	 * 
	 * @pre this.pixelContent - represents the current electron charge packet in
	 *      the CTI pixel.
	 * 
	 * @pre this.flagEmptyTraps - The flag that signaled if all traps are empty
	 * 
	 * @pre numFilledTraps - The number of filled traps of each species at the
	 *      specific pixel.
	 * 
	 * @pre numVacantTraps - The number of vacant traps of each species at the
	 *      specific pixel.
	 * 
	 * @post this.numFilledTraps - The number of filled traps of each species at
	 *       the specific pixel.
	 * 
	 * @post this.numVacantTraps - The number of vacant traps of each species at
	 *       the specific pixel.
	 * 
	 * @post this.pixelContent - The electric charge packet in the CTI pixel.
	 * 
	 * @post this.fluxQuota - The flux quota of this pixel.
	 * 
	 * @post this.flagEmptyTraps - The flag to see if all the traps are empty.
	 * 
	 * @param dwellTimeTmcPixel
	 *            The appropriate TMC dwell time time from now. The quantity of
	 *            how much time must pass through the pixel.
	 */
	private void release(int dwellTimeTmcPixel) {
		double allSpeciesRelease = 0;

		boolean allSpeciesEmpty = true;

		// Release part of the trapped charge of each species over the dwell
		// time
		for (short trapSpecies = 0; trapSpecies < this.numTrapSpecies; trapSpecies++) {
			// The per-species cached factor is the fraction that stays trapped over this dwell
			// time, so 1 minus it is the fraction released.
			double thisSpecieRelease = this.numFilledTraps[trapSpecies]
					* (1 - (this.paramsHandler.getCachedExp()
							.getReleaseExpValue(trapSpecies, dwellTimeTmcPixel)));

			allSpeciesRelease = allSpeciesRelease + thisSpecieRelease;

			this.numFilledTraps[trapSpecies] = this.numFilledTraps[trapSpecies]
					- thisSpecieRelease;

			// the flag signals if all filled traps are of minor significance
			// thus reducing the complexity of the execution of future steps
			if (this.numFilledTraps[trapSpecies] > EMPTY_TRAPS_CALCULATION_THRESHOLD) {
				allSpeciesEmpty = false;
			}

			this.numVacantTraps[trapSpecies] = this.numVacantTraps[trapSpecies]
					+ thisSpecieRelease;

		}

		// Set only from the post-release counts. A species counts as empty at or below 1e-9.
		this.flagEmptyTraps = allSpeciesEmpty;

		this.pixelContent = this.pixelContent + allSpeciesRelease;

		// On every pixel where we have retapping activated we must calculate
		// the flux quota.
		if (this.paramsHandler.getRetrapping()) {

			// The released charge added to the flux quota indicating that the
			// flux for the next capture operation is increased
			this.fluxQuota = this.fluxQuota + allSpeciesRelease;

		}
	}

	/**
	 * set the pixel content.
	 * 
	 * @param content
	 *            The content of the pixel that is to be set.
	 */
	public void setPixelContent(double content) {
		this.pixelContent = content;
	}

	/**
	 * Set the number of filled traps for the given trap specie.
	 * 
	 * @param trapSpecies
	 *            The trap specie to set the filled traps
	 * @param filledTraps
	 *            The filled traps to set
	 */
	public void setNumFilledTraps(int trapSpecies, double filledTraps) {
		this.numFilledTraps[trapSpecies] = filledTraps;
	}

	/**
	 * Set the number of vacant traps for the given trap specie.
	 * 
	 * @param trapSpecies
	 *            The trap specie to set the vacant traps
	 * @param vacantTraps
	 *            The vacant traps to set
	 */
	public void setNumVacantTraps(int trapSpecies, double vacantTraps) {
		this.numVacantTraps[trapSpecies] = vacantTraps;
	}

	/**
	 * Get the pixel content.
	 * 
	 * @return {@link #pixelContent} The contents of the pixel that is to be
	 *         returned.
	 */
	public double getPixelContent() {
		return this.pixelContent;
	}

	/**
	 * Get the number of filled traps.
	 * 
	 * @return The {@link #numFilledTraps} that will be found.
	 */
	public double[] getNumFilledTraps() {
		// Returns the internal array itself, so changes made by the caller affect the pixel's
		// state.
		return this.numFilledTraps;
	}

	/**
	 * Get the number of vacant traps.
	 * 
	 * @return The {@link #numVacantTraps} that will be found.
	 */
	public double[] getNumVacantTraps() {
		return this.numVacantTraps;
	}

	/**
	 * Method used to reset all parameters of the Pixel.
	 */
	public void reset() {
		// Restores the pixel to a just-built state: no charge, zero quota, all traps vacant at the
		// column density and the empty flag set.
		this.pixelContent = 0;

		// refill of the filled and vacant trap arrays where each number
		// represents the filled and vacant traps of each trap specie.
		for (short trapSpecies = 0; trapSpecies < this.numTrapSpecies; trapSpecies++) {

			this.numFilledTraps[trapSpecies] = 0;

			this.numVacantTraps[trapSpecies] = this.paramsHandler
					.getTrapDensity(trapSpecies, this.acColumn);
		}
		this.fluxQuota = 0;
		// Set the flag for all traps being empty to be true
		this.flagEmptyTraps = true;
	}

	/**
	 * @return the flagEmptyTraps
	 */
	public boolean getFlagEmptyTraps() {
		return this.flagEmptyTraps;
	}

	/**
	 * @param flagEmptyTraps
	 *            the flagEmptyTraps to set
	 */
	public void setFlagEmptyTraps(boolean flagEmptyTraps) {
		this.flagEmptyTraps = flagEmptyTraps;
	}

}
