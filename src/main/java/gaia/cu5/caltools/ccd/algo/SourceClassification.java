package gaia.cu5.caltools.ccd.algo;

import gaia.cu5.caltools.ccd.dm.Sample;
import gaia.cu5.caltools.ccd.dm.Source;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to classify a {@link Source}.
 * <p>
 * 2D sources are first checked for spike shapes using their eigenvalues and
 * orientation. Sources that are not classified as spikes are classified as
 * stellar or cosmic using their peak flux and flux ratio.
 * </p>
 * <p>
 * Once the detection has been classified, it is returned. It is up to the
 * caller to decide actions.
 * </p>
 */
public class SourceClassification {

	/**
	 * protected class logger.
	 */
	protected static Logger logger = LoggerFactory.getLogger(SourceClassification.class.getCanonicalName());

	/**
	 * Peak flux threshold past which a detection with a high flux ratio is classified as cosmic.
	 */
	private static final double PEAK_FLUX_THRESHOLD = 1500.0;
	/**
	 * Peak-to-background ratio threshold past which a detection is no longer considered stellar.
	 */
	private static final double PEAK_NEIGHOUR_RATIO_THRESHOLD_DEFAULT = 10.0;

	/**
	 * Peak-to-background ratio threshold past which a 2x1 detection is no longer considered stellar.
	 */
	private static final double PEAK_NEIGHOUR_RATIO_THRESHOLD_2x1 = 20.0;
	/**
	 * Peak-to-background ratio threshold past which a 2x2 detection is no longer considered stellar.
	 */
	private static final double PEAK_NEIGHOUR_RATIO_THRESHOLD_2x2 = 20.0;
	/**
	 * Peak-to-background ratio threshold past which a 4x4 detection is no longer considered stellar.
	 */
	private static final double PEAK_NEIGHOUR_RATIO_THRESHOLD_4x4 = 55.0;

	/**
	 * Smallest eigenvalue for spikes, below this, the source is not
	 * classified as a spike.
	 */
	private static final double LARGEST_EIGENVALUE_MIN_SPIKE = 15.0;

	/**
	 * Threshold for eigenvalue ratio, below this the spike shape is considered
	 * to be unfit to be a spike
	 */
	private static final double EIGENVALUE_RATIO_MIN_SPIKE = 3;

	/**
	 * Method to retrieve the best possible classification for the
	 * {@link Source}. Sources that are not 1D are first checked for a spike
	 * shape. If no spike classification can be made, the flux information is
	 * used to classify the source as <b>STELLAR</b> or <b>COSMIC</b>.
	 * 
	 * Sources that do not match any of the above are tagged as <b>UNKNOWN</b>,
	 * and it is up to the caller to decide whether to discard them.
	 * 
	 * @param source
	 *            the Source for which the DetectionClassification is requested
	 * @return the associated DetectionClassification
	 */
	public static Type classifySource(Source source) {

		// UNKNOWN doubles as the marker meaning no spike was found, which is what sends the source
		// on to the flux test.
		Type classification = Type.UNKNOWN;

		/**
		 * classification of 1D sources should be restricted to stellar/cosmic,
		 * so if a 1D source has 2 eigenvalues, its still a stellar or a cosmic.
		 */
		if (!source.getIs1D()) {
			/**
			 * check if there are eigenvalues, if so, then check if they qualify
			 * the source as a spike. Spikes have higher eigenvalues than
			 * cosmics/stellars
			 */
			classification = getSpikeClassification(source);
		}

		/**
		 * If its not a spike, then it can be a stellar or a cosmic
		 */
		if (classification == Type.UNKNOWN) {
			// Also reached when a 2D source fails the spike test, so any non-spike source gets a
			// flux-based result.
			classification = getCosmicStellarClassification(source);
		}

		return classification;
	}

	/**
	 * 
	 * This method returns a spike classification for the {@link Source}
	 * provided by looking at {@link Source}'s shape. If the largest eigenvalue
	 * is at least the min. spike level, the eigenvalue ratio is looked at
	 * to see if the detection can still be a spike.
	 * 
	 * If range is ok, then the direction of the spike is evaluated by looking
	 * at the orientation.
	 * 
	 * If a spike can not be classified in anyway ({@link Type#UNKNOWN}) then
	 * the caller is expected to make the decision to discard the detection or
	 * not.
	 * 
	 * @param source
	 *            the source for which spike classification is sought
	 * @return the spike classification
	 */
	private static Type getSpikeClassification(Source source) {

		double[] eigs = source.getEigenvalues();
		double orientation = source.getOrientation();

		// Initialise spikeClassification to unknown.
		Type type = Type.UNKNOWN;

		// The null check has to come first so that eigs[0] and eigs[1] are never read from a null
		// array; an array shorter than two still throws.
		if ((eigs == null) || Double.isNaN(orientation) || Double.isNaN(eigs[0]) || Double.isNaN(eigs[1])) {
			// the Eigenvalues could not be retrieved,
			// the orientation could not be obtained. The spike
			// classification cannot be applied. Break out of method.
			return type;
		}

		// Sources whose AL window is wider than 18 are never given a spike type, only a stellar or
		// cosmic one.
		if (source.getAlWinSize() > 18) {

			// the binning is too coarse to classify the detection's spike type,
			// exit with type = UNKNOWN
			return type;
		}

		/**
		 * Calculate the shape factor of the detection by looking at the ratio
		 * of max eigenvalue to min. eigenvalue
		 */
		double eigRatio = eigs[0] / eigs[1];

		// eigs[0] is taken as the largest eigenvalue. Both branches below give UNKNOWN, so a small
		// source always goes on to the flux test whatever its ratio. For example, eigs {20, 5}
		// gives a ratio of 4, which is at least 3, so the source is a spike.
		if (eigs[0] < LARGEST_EIGENVALUE_MIN_SPIKE) {
			/**
			 * Means detection is too small. We don't want to do a blind
			 * cosmic/spike cut since it is possible that the detection has a
			 * peak flux that is strong enough to look more like a cosmic. So we
			 * use the flux ratios for such cases and start looking for spikes
			 * stronger than this level.
			 * 
			 */
			if (eigRatio < EIGENVALUE_RATIO_MIN_SPIKE) {
				// shape is not good for a spike..this can be both cosmic or
				// stellar.
				// Can not say anything about it...
				// so assigning UNKNOWN behavour to it.
				type = Type.UNKNOWN;
			} else {
				// if its not a PSF type object we can only say that its a spike
				// only, and cannot say if spike in AL or AC direction.
				// should be leading to a discard of the
				// source since we can't be sure of the direction of the
				// spike
				type = Type.UNKNOWN;
			}

		} else { // eigenvalue 0 >=15

			// eigenvalue is too large, so can not confuse with a cosmic.
			// look at the eigen value ratio to make sure shape is satisfactory
			if (eigRatio >= EIGENVALUE_RATIO_MIN_SPIKE) {

				// The orientation is in radians. Below 10 degrees, about 0.1745, gives AL; above
				// 80 degrees, about 1.396, gives AC; anything between, and negative angles, go to
				// the branches shown.
				if (orientation < DIAGONAL_SPIKE_THRESHOLD) {
					type = Type.SPIKE_AL;
				} else if (orientation > ((Math.PI / 2) - DIAGONAL_SPIKE_THRESHOLD)) {
					type = Type.SPIKE_AC;
				} else {
					type = Type.SPIKE_DIAGONAL;
				}

			} else {
				// eigenvalue1/eignevalue2 is smaller than the expected value,
				// cannot say anything about the
				// type of the detection. Use UNKNOWN behaviour.
				type = Type.UNKNOWN;
			}
		}

		return type;

	}

	/**
	 * 
	 * This method classifies source as COSMIC/STELLAR using the peak flux and
	 * the flux ratio of the source. The flux ratio threshold depends on the
	 * AL and AC sample sizes of the source.
	 * 
	 * Detections with a flux ratio not above the threshold are classified as
	 * stellar. Detections above the threshold are classified as cosmic if
	 * their peak flux is above the peak flux threshold, otherwise they are
	 * left unclassified.
	 * 
	 * @param source
	 *            The source for which the classification has to be determined.
	 *            Classification should always be done to check whether cosmic
	 *            or not.
	 * @return the payload specifying either stellar or cosmic detection
	 */
	private static Type getCosmicStellarClassification(Source source) {

		// get the flux ratio
		double fluxRatio = source.getFluxRatio();

		// get the maximum flux of the detection
		double peakFlux = source.getPeakFlux();

		// The ratio threshold is 10 by default, 20 for 1x2 and 2x2 samples, and 55 for 4x4; any
		// other size keeps the default.
		double cosmicStellarFluxRatioThreshold;

		// default
		cosmicStellarFluxRatioThreshold = PEAK_NEIGHOUR_RATIO_THRESHOLD_DEFAULT;
		if (source.getAlSampleSize() == 1 && source.getAcSampleSize() == 2) {
			cosmicStellarFluxRatioThreshold = PEAK_NEIGHOUR_RATIO_THRESHOLD_2x1;
		} else if (source.getAlSampleSize() == 2 && source.getAcSampleSize() == 2) {
			cosmicStellarFluxRatioThreshold = PEAK_NEIGHOUR_RATIO_THRESHOLD_2x2;
		} else if (source.getAlSampleSize() == 4 && source.getAcSampleSize() == 4) {
			cosmicStellarFluxRatioThreshold = PEAK_NEIGHOUR_RATIO_THRESHOLD_4x4;
		}

		// initialise dection payload
		Type type = Type.UNKNOWN;

		// if peak flux or flux ratio are NaN at this point
		// something is wrong with the detection.
		// break out of the method with pay load type as UNKNOWN
		if (Double.isNaN(fluxRatio) || Double.isNaN(peakFlux)) {
			// A NaN flux makes every comparison below false, so it is rejected here and the source
			// stays UNKNOWN.
			return type;
		}

		double peakFluxThres = PEAK_FLUX_THRESHOLD;

		// for AL sample sizes above 1 the peak flux is not
		// used as a cosmic indication.
		if (source.getAlSampleSize() > 1) {
			// With MAX_VALUE as the threshold, no finite peak flux can pass, so a source with AL
			// sample size above 1 is never COSMIC and is at best STELLAR.
			peakFluxThres = Double.MAX_VALUE;
		}

		// For example, peak 2000 with ratio 12 on a 1x1 source gives COSMIC, while peak 1000 with
		// the same ratio gives UNKNOWN.
		if (peakFlux > peakFluxThres) {
			// if the peak flux is more than the peakFluxThres then we determine
			// cosmic or stellar based on the peak to background flux ratio
			// threshold

			if (fluxRatio > cosmicStellarFluxRatioThreshold) {
				type = Type.COSMIC;
			} else {
				type = Type.STELLAR;
			}

		} else {

			// if peak flux is less than the peakFluxThres, use bkg flux ratio
			// only for determining if stellar or cosmic.

			if (fluxRatio > cosmicStellarFluxRatioThreshold) {

				// cosmic like flux ratios cant be classified and
				// should be
				// left to the caller to decide whether to discard or not.
				type = Type.UNKNOWN;
			} else {
				type = Type.STELLAR;
			}
		}

		return type;
	}

	/**
	 * Evaluates if we are affected by wing/diffraction peak contamination. In
	 * order to do this, the distance between the peaks of pairs of non-cosmic
	 * sources is estimated. If one such pair has a distance smaller than 4.0
	 * pixels and the fainter peak is below 25% of the brighter one, the
	 * fainter source is discarded.
	 * 
	 * @param brightSources
	 *            the list of bright sources
	 */
	public static void discardDiffractionPeakSources(List<Source> brightSources) {

		// the prescription is only applicable if there is more than one
		// candidate source to investigate.
		if (brightSources.size() > 1) {

			// sort the candidate list. This allows us to consider sources with
			// successively smaller peak fluxes, which makes the approach more
			// streamlined.
			Collections.sort(brightSources);

			// a set of Sources that are suspected to reside within the
			// contamination area of true peaks
			Set<Source> suspectedDiffractionPeakSources = new HashSet<Source>();

			// loop over the source list to get every unique pairs of
			// candidate
			// sources only once
			for (int sourceOneIdx = 0; sourceOneIdx < (brightSources.size() - 1); sourceOneIdx++) {

				// The list is sorted by the natural order of Source. The relPeak test relies on
				// that order putting brighter sources first, so sourceTwo is never brighter than
				// sourceOne.
				Source sourceOne = brightSources.get(sourceOneIdx);
				// considering that this source may have already been added
				// to
				// the
				// chopping list, cycle to next one if this is indeed the
				// case
				if (suspectedDiffractionPeakSources.contains(sourceOne)) {
					// A source already flagged as secondary is never used as a primary, so it
					// cannot flag others.
					continue;
				}
				// also, if this source has been classified as a COSMIC,
				// continue
				// to the next source as no wing/diffraction peaks are expected
				// in
				// cosmics
				if (sourceOne.getType() == Type.COSMIC) {
					continue;
				}

				// retrieve the samples for the investigated source
				// first retrieve the samples composing the detection
				List<Sample> sourceOneSamples = sourceOne.getSamples();
				// Sorting the samples in place changes the source's own list; index 0 is taken as
				// the peak sample, and an empty sample list throws.
				Collections.sort(sourceOneSamples);

				// retrieve the coordinates of the maximum sample of the
				// detection
				double sourceOnePeakAl = sourceOneSamples.get(0).getAl();
				double sourceOnePeakAc = sourceOneSamples.get(0).getAc();

				//images can now have negative amplitudes, not sure the approach will give the expected results
				// get the corresponding peak flux of the detection
				double sourceOnePeakFlux = sourceOne.getPeakFlux();

				for (int sourceTwoIdx = sourceOneIdx + 1; sourceTwoIdx < brightSources.size(); sourceTwoIdx++) {

					Source sourceTwo = brightSources.get(sourceTwoIdx);

					// considering that this source may have already been
					// added
					// to
					// the chopping list, cycle to next one if this is
					// indeed
					// the case
					if (suspectedDiffractionPeakSources.contains(sourceTwo)) {
						continue;
					}
					// also, if this source has been classified as a COSMIC,
					// continue
					// to the next source as no wing/diffraction peaks are expected
					// in cosmics
					if (sourceTwo.getType() == Type.COSMIC) {
						continue;
					}

					// first retrieve the samples composing this detection
					List<Sample> sourceTwoSamples = sourceTwo.getSamples();
					Collections.sort(sourceTwoSamples);

					// retrieve the position of the peak sample of the
					// detection
					double sourceTwoPeakAl = sourceTwoSamples.get(0).getAl();
					double sourceTwoPeakAc = sourceTwoSamples.get(0).getAc();

					// get the corresponding peak flux of the detection
					double sourceTwoPeakFlux = sourceTwo.getPeakFlux();

					// determine the distance between the two sources, first
					// initialise
					// distance to NaN, as if the calculation is unsuccessful,
					// the
					// next comparison will be willingly unsuccessful

					double dist = Double.NaN;
					// compute the distance using AL directions for the
					// first
					// source.
					// Note that the Al and AC peak position coordinates are
					// in
					// binned pixel, therefore the distance should be
					// multiplied
					// by
					// the corresponding binning factor

					double deltaAl = (sourceTwoPeakAl - sourceOnePeakAl) * sourceOne.getAlSampleSize();
					// The distance is scaled by sourceOne's binning only. For example, a 2-sample
					// AL offset with AL sample size 2 is 4 pixels, which is not below 4.0.
					if (sourceOne.getIs1D()) {
						// for 1D sources only the AL distance between the
						// two sources is used
						dist = Math.abs(deltaAl);
					} else {
						double deltaAc = (sourceTwoPeakAc - sourceOnePeakAc) * sourceOne.getAcSampleSize();

						// For example, offsets of 1 AL and 1 AC binned sample at binning 2 give
						// sqrt(8), about 2.83 pixels.
						dist = Math.sqrt((deltaAl * deltaAl) + (deltaAc * deltaAc));
					}

					// note that since the list is sorted, the expression
					// of
					// the
					// relative peak strength can be simplified
					double relPeak = sourceTwoPeakFlux / sourceOnePeakFlux;

					// A NaN distance or ratio fails both comparisons, so that pair flags nothing.
					if ((dist < DIFFRACTION_PEAK_MAX_DIST) && (relPeak < DIFFRACTION_PEAK_MAX_RELATIVE_AMPLITUDE)) {
						// if here, sourceTwo is a very close peak to
						// sourceOne, which is also less than
						// the max. relative peak amplitude (currently set
						// to
						// 25 %) than that of sourceOne,
						// therefore we
						// flag this secondary peak source for later
						// exclusion
						suspectedDiffractionPeakSources.add(sourceTwo);

					}
				}
			}
			// actually remove the entries that were flagged
			brightSources.removeAll(suspectedDiffractionPeakSources);

		}
	}

	/**
	 * Detection type : 
	 * <ul>
	 * <li><b>STELLAR</b> for stellar detection.</li>
	 * <li><b>COSMIC</b> for cosmic detection.</li>
	 * <li><b>SPIKE_AL</b> for spike in the direction Al.</li>
	 * <li><b>SPIKE_AC</b> for spike in the direction AC.</li>
	 * <li><b>SPIKE_DIAGONAL</b> for diagonal spikes.</li>
	 * <li><b>UNKNOWN</b> when no classification could be made.</li>
	 * </ul>
	 */
	public enum Type {
		STELLAR, COSMIC, SPIKE_AL, SPIKE_AC, SPIKE_DIAGONAL, UNKNOWN
	}

	/**
	 * Spike threshold direction, used to determine if spike is classifiable as the orientation falls within +/- 10 degree in x any y
	 */
	private static final double DIAGONAL_SPIKE_THRESHOLD = Math.toRadians(10.0);
	
	/**
	 * Peak of diffraction max distance from true peak, in 4.0 pixels.
	 */
	private static final double DIFFRACTION_PEAK_MAX_DIST = 4.0;
	
	/**
	 * Diffraction/wing peaks have a max relative amplitude of 25%.
	 */
	private static final double DIFFRACTION_PEAK_MAX_RELATIVE_AMPLITUDE = 0.25;
	
}
