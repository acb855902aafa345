package gaia.cu5.caltools.ccd.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ListConversionUtils;
import gaia.cu5.caltools.util.sort.DoubleArrayIndexComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the static methods to perform various fittings on 1D data.
 */
public abstract class FittingUtil {

	/**
	 * the common logger
	 */
	protected static final Logger logger = LoggerFactory.getLogger(FittingUtil.class);

	/**
	 * Calculates the median of the input samples using the (iterative) n-Sigma-clipping method. At each
	 * iteration, the new median and MAD is computed and a new sigma and all samples outside
	 * +/-sigmaRangeToKeep * sigma range are set to masked, the process continues till no sample is changed
	 * or has been less than minimum sample, whichever is encountered first.
	 * @param arrIn input samples.
	 * @param nSigma number of sigma to discard outliers.
	 * @param debug if true debugging information will be logged
	 * @return median of the input samples calculated after removing outliers.
	 */
	public static double getIterativeClippedMedian(double[] arrIn, double nSigma, boolean debug) {

		GMask mask = new GMaskImpl(arrIn.length);
		return getIterativeClippedMedian(arrIn, nSigma, debug, mask);
	}

	/**
	 * Calculates the median of the input samples using the (iterative) n-Sigma-clipping method. At each
	 * iteration, the new median and MAD is computed and a new sigma and all samples outside
	 * +/-sigmaRangeToKeep * sigma range are set to masked, the process continues till no sample is changed
	 * or has been less than minimum sample, whichever is encountered first.
	 * @param arrIn input samples.
	 * @param nSigma number of sigma to discard outliers.
	 * @param debug if true debugging information will be logged
	 * @param mask a mask created externally to transfer samples exclusion information to the caller
	 * @return median of the input samples calculated after removing outliers.
	 */
	public static double getIterativeClippedMedian(double[] arrIn, double nSigma, boolean debug, GMask mask) {

		int len = arrIn.length;
		double[] arr = new double[len];

		// create copy of original array
		System.arraycopy(arrIn, 0, arr, 0, len);
		// The copy keeps the original order, so the mask indexes the same positions as arrIn.

		// Starts above zero so that the loop body runs at least once.
		int newMaskedSamples = Integer.MAX_VALUE;

		// Ends only when a pass masks nothing new, since each pass can shrink the MAD and so
		// tighten the cut. With MAD zero, every sample that differs from the median is masked on
		// the next pass.
		while (newMaskedSamples > 0) {

			// calculate MAD on non-NaN data
			double med = getMedian(arr, mask, false);
			double mad = getMAD(arr, med, mask);
			// 1.4826 scales the MAD to a Gaussian-equivalent sigma. For example, a MAD of 2.0
			// gives rms 2.9652, and with nSigma 3 samples more than 8.8956 from the median are
			// masked.
			double rms = 1.4826 * mad;
			newMaskedSamples = 0;
			for (int i = 0; i < arr.length; i++) {
				if (!mask.isMasked(i)) {
					double diff = Math.abs(arr[i] - med);
					// Strictly greater, so a sample lying exactly on the cut is kept.
					if (diff > nSigma * rms) {
						mask.maskElement(i);
						newMaskedSamples++;
					}
				}
			}
			if (debug) {
				logger.info("newMaskedSamples = " + newMaskedSamples + " med = " + med + " rms = " + rms
						+ " numUnmaskedSamples = " + mask.getValidElementsIds().length);
			}
		}
		// The median is recomputed on the final mask, because the last pass may have removed
		// samples after med was taken.
		return getMedian(arr, mask, false);
	}

	/**
	 * Calculates the mean of the input samples using the (iterative) n-Sigma-clipping method. At each iteration,
	 * the new mean and MAD is computed and a new sigma and all samples outside +/-sigmaRangeToKeep *
	 * sigma range are set to masked, the process continues till no sample is changed or has been less than
	 * minimum sample, whichever is encountered first.
	 * @param arrIn input samples
	 * @param nSigma number of sigma to discard outliers.
	 * @param debug if true debugging information will be logged
	 * @return mean of the input samples calculated after removing outliers.
	 */
	public static double getIterativeClippedMean(double[] arrIn, double nSigma, boolean debug) {

		GMask mask = new GMaskImpl(arrIn.length);
		return getIterativeClippedMean(arrIn, nSigma, debug, mask);
	}

	/**
	 * Calculates the mean of the input samples using the (iterative) n-Sigma-clipping method. At each iteration,
	 * the new mean and MAD is computed and a new sigma and all samples outside +/-sigmaRangeToKeep *
	 * sigma range are set to masked, the process continues till no sample is changed or has been less than
	 * minimum sample, whichever is encountered first.
	 * @param arr input samples
	 * @param nSigma number of sigma to discard outliers.
	 * @param debug if true debugging information will be logged
	 * @param mask a mask created externally to transfer samples exclusion information to the caller
	 * @return mean of the input samples calculated after removing outliers.
	 */
	public static double getIterativeClippedMean(double[] arr, double nSigma, boolean debug, GMask mask) {

		// Unlike the median variant, the input is not copied or sorted, so the mask indexes arr
		// directly.
		int newMaskedSamples = Integer.MAX_VALUE;

		while (newMaskedSamples > 0) {

			// calculate mean, MAD and standard deviation on non-NaN data
			double med = getMean(arr, mask);
			double mad = getMAD(arr, med, mask);
			double rms = 1.4826 * mad;
			newMaskedSamples = 0;
			for (int i = 0; i < arr.length; i++) {
				if (!mask.isMasked(i)) {
					double diff = Math.abs(arr[i] - med);
					if (diff > nSigma * rms) {
						mask.maskElement(i);
						newMaskedSamples++;
					}
				}
			}
			if (debug) {
				logger.info("newMaskedSamples = " + newMaskedSamples + " mean = " + med + " rms = " + rms
						+ " numUnmaskedSamples = " + mask.getValidElementsIds().length);
			}
		}
		return getMean(arr, mask);
	}

	/**
	 * Returns the mean of a buffer not including NaN values
	 * @param arr input samples
	 * @param mask mask indicating the valid buffer elements
	 * @return mean of the valid elements
	 */
	private static double getMean(double[] arr, GMask mask) {
		double sum = 0;
		// Only unmasked samples are summed, looked up through their valid ids.
		for (int i = 0; i < mask.valid(); i++) {
			sum += arr[mask.getValidId(i)];
		}
		// If every sample is masked, this is 0/0 and gives NaN.
		return (sum / mask.valid());
	}

	/**
	 * Calculates the Median Absolute Deviation given a central value
	 * @param arr input values
	 * @param centralValue the central value for which MAD will be calculated
	 * @param mask mask indicating the valid elements
	 * @return MAD calculated using the given central value
	 */
	private static double getMAD(double[] arr, double centralValue, GMask mask) {

		// use a list to avoid adding huge number of NaNs to a fixed size array
		// and then having to filter them out
		List<Double> ads = new ArrayList<>();

		// calculate the absolute deviation for each sample
		for (int i = 0; i < arr.length; i++) {
			// Masked samples are skipped, so the percentile is taken only over the deviations of
			// valid samples.
			if (!mask.isMasked(i)) {
				double ad = Math.abs(arr[i] - centralValue);
				ads.add(ad);
			}
		}
		// we don't want to sort the array because it may contain too many
		// NaNs. Therefore we rather mask them out and pass the result to
		// the percentile method which performs the sorting
		double[] adsArr = ListConversionUtils.toDoubleArray(ads);
		// The deviations are in loop order, not sorted, so the sort flag is false and the
		// percentile does the sorting.
		return CtSimpleStatistics.percentile(adsArr, 50, false);
	}

	/**
	 * Calculates the median of a buffer ignoring the invalid samples
	 * @param vector input buffer from which a median will be extracted
	 * @param mask mask describing the valid/invalid samples of the input buffer
	 * @param isSorted whether the input buffer is already sorted
	 * @return median of the valid samples
	 */
	private static double getMedian(double[] vector, GMask mask, boolean isSorted) {

		// create container for valid elements
		double[] internalVector = new double[mask.valid()];
		// copy only valid elements
		for (int i = 0; i < mask.valid(); i++) {
			// Valid ids are taken in order, so a sorted input stays sorted and the isSorted flag
			// still holds.
			internalVector[i] = vector[mask.getValidId(i)];
		}
		// apply percentile method
		return CtSimpleStatistics.percentile(internalVector, 50, isSorted);
	}

	/**
	 * Estimates the mean of the background of the samples.
	 *
	 * @param samples
	 *            The input samples.
	 * @param k
	 *            The k factor in the S-Curve.
	 * @param r
	 *            The estimated readout noise.
	 * @param mask - mask of contaminated samples, can be null. Out parameter
	 * @return The estimated mean value of the background.
	 * @throws GaiaException
	 *             Thrown if fewer than 2 samples are available or a sample is
	 *             not finite or below -k * r.
	 */
	public static double estimateBkg(double[] samples, double k, GMask mask, double r) throws GaiaException {
		// S-Curve estimator

		double[] inputSamples = samples;

		// Samples are gathered only when the mask excludes something; otherwise the caller's array
		// is used as is.
		if (mask != null && mask.valid() != samples.length) {
			int[] validElementsIds = mask.getValidElementsIds();
			inputSamples = new double[validElementsIds.length];
			for (int i = 0; i < inputSamples.length; i++) {
				inputSamples[i] = samples[validElementsIds[i]];
			}
		}
		// 2 samples at least
		if (inputSamples.length < 2) {
			throw new GaiaException(
					"Number of samples [" + inputSamples.length + "] is less than the minimum required [2]");
		}

		// check if all elements are finite
		for (double sample : inputSamples) {
			// Samples below -k * r are refused as well as non-finite ones.
			if (!Double.isFinite(sample) || sample < -k * r) {
				throw new GaiaException("Cannot accept sample value " + sample);
			}
		}

		DoubleArrayIndexComparator comparator = new DoubleArrayIndexComparator(inputSamples);
		Integer[] indices = comparator.createIndexArray();
		Arrays.sort(indices, comparator);
		double[] sorted = new double[inputSamples.length];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = inputSamples[indices[i]];
		int imax = 0;
		double sum = sorted[0];
		// The first estimate is the smallest sample clamped at zero, so the square root of bkgEst
		// + r*r that follows never sees a negative argument.
		double bkgEst = Math.max(sorted[0], 0.);
		// The noise model is the square root of signal plus readout noise squared. For example,
		// with bkgEst 9, r 4 and k 3, the sigma is 5 and the threshold is 15.
		double bkgSigmaEst = Math.sqrt(bkgEst + r * r);
		double thres = k * bkgSigmaEst;
		int i = 1;
		// Samples are taken in ascending order while each stays within the threshold of the
		// running mean. The mean and threshold are updated after every accepted sample, and the
		// walk stops at the first one outside.
		while (i < sorted.length && Math.abs(sorted[i] - bkgEst) < thres) {
			sum += sorted[i];
			imax = i;
			bkgEst = sum / (imax + 1);
			bkgEst = Math.max(bkgEst, 0.);
			bkgSigmaEst = Math.sqrt(bkgEst + r * r);
			thres = k * bkgSigmaEst;
			i++;
		}

		// masking will take place only for valid input samples
		if (mask != null) {
			for (int i1 = 0; i1 < samples.length; i1++) {
				// The final threshold is compared with the sample's excess over bkgEst, and it is
				// applied over every index of the full samples array.
				if (samples[i1] - bkgEst >= thres) {
					mask.maskElement(i1);
				}
			}
		}

		return bkgEst;
	}
}
