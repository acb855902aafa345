package gaia.cu5.caltools.elsf.util;

import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;

/**
 * Set of utility methods to handle common configurations of SWS and input
 * windows
 */
public final class ElsfSwsUtil {

	/**
	 * Read once when the class is loaded; the value is in pixels and used as the SM along-scan
	 * valid range in the 2D mask.
	 */
	private static final int SM_AL_VALID_RANGE = PropertyLoader
			.getPropertyAsInt("gaia.cu5.caltools.elsf.algo.EPSFSampler.smAlValidRange");

	private ElsfSwsUtil() {
	}

	/**
	 * Extract the useful sampling information of ELSF measurements given an
	 * {@link SwsInfo} entry
	 * 
	 * @param swsInfo
	 * @param isAc
	 * @return the number of samples and the number of sample pixels [nSamples,
	 *         samplePix]
	 */
	public static int[] getLsfSamplingInfo(SwsInfo swsInfo, boolean isAc) {
		int numSamples;
		int pixPerSample;
		if (isAc) {
			numSamples = swsInfo.getAcSamples();
			pixPerSample = swsInfo.getAcSampleSize();
		} else {
			numSamples = swsInfo.getAlSamples();
			pixPerSample = swsInfo.getAlSampleSize();
		}
		return new int[] { numSamples, pixPerSample };
	}

	/**
	 * Compute the positions of the ELSF samples relative to the window centre
	 * given the number of samples and the number of pixels per sample
	 * 
	 * @param numSamples
	 * @param pixPerSample
	 * @return the sample positions
	 */
	public static double[] getSamplePositions(int numSamples, int pixPerSample) {

		// Find offset so that sampling bins given wrt centre of window
		// Recall bins are 1-D discretized
		int numPixels = numSamples * pixPerSample;
		// Pixels are numbered from 1, so the window centre lies at (N+1)/2; for example, 3 samples
		// of 2 pixels give centre 3.5 and positions -2, 0, 2.
		double windowCentre = 0.5 * (numPixels + 1d);

		double[] samplePositions = new double[numSamples];

		for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
			samplePositions[sampleIndex] = ((pixPerSample + 1d) / 2d) + (sampleIndex * pixPerSample) - windowCentre;
		}

		return samplePositions;
	}

	/**
	 * Compute the [AL|AC] positions of the ELSF samples given an {@link SwsInfo}
	 * entry and whether the solution is for AC. The array of positions may contain
	 * only a sub-set of the full window, given by {@code offset} and
	 * {@code numSamplesSubWindow} if not all samples were transmitted
	 * 
	 * @param swsInfo
	 * @param isAc
	 * @param offset
	 * @param numSamplesSubWindow
	 * @return the sampled positions
	 */
	public static double[] getSampleLocs(SwsInfo swsInfo, boolean isAc, int offset, int numSamplesSubWindow) {
		// The result holds only the sub-window, but the positions are those of the full window,
		// because sIdx starts at offset.
		double[] locs = new double[numSamplesSubWindow];

		// Find offset so that sampling bins given wrt centre of window
		// Recall bins are 1-D discretized
		int numPixels = swsInfo.getAlPixels();
		int sampleSize = swsInfo.getAlSampleSize();
		if (isAc) {
			numPixels = swsInfo.getAcPixels();
			sampleSize = swsInfo.getAcSampleSize();
		}
		// The centre comes from the full window's pixel count, not the sub-window's, so that
		// positions line up with getSamplePositions for the same sample index.
		double winCen = 0.5 * (numPixels + 1d);

		for (int sIdx = offset; sIdx < (offset + numSamplesSubWindow); sIdx++) {
			locs[sIdx - offset] = ((sampleSize + 1d) / 2d) + (sIdx * sampleSize) - winCen;
		}

		return locs;
	}

	/**
	 * Returns sub-sample positions spread evenly around each of the given sample
	 * locations. Output length will be equal to input length of sampleLocs,
	 * multiplied by numSubSamples.
	 * 
	 * @param sampleLocs    the locations on which to compute the rebinning
	 * @param numSubSamples the number of sub-samples in each analytical bin
	 * @param step          the spacing between consecutive sub-samples
	 * @return an array of length (number of samples)*(number of sub-samples)
	 *         containing the sample location corresponding to each sub-sample
	 */
	public static double[] getSubSampleLocs(double[] sampleLocs, int numSubSamples, double step) {

		double[] subSampleLocs = new double[sampleLocs.length * numSubSamples];

		// Sub-samples are centred on each location; for example, 3 sub-samples with step 0.5 fall
		// at loc-0.5, loc and loc+0.5.
		double x0 = ((numSubSamples - 1) * step / 2d);
		for (int sIdx = 0; sIdx < sampleLocs.length; sIdx++) {
			for (int pIdx = 0; pIdx < numSubSamples; pIdx++) {
				subSampleLocs[sIdx * numSubSamples + pIdx] = sampleLocs[sIdx] - x0 + (step * pIdx);
			}
		}
		return subSampleLocs;
	}

	/**
	 * Rebin locations from wide ELSF sampling mode to sub-locations given by a
	 * set of scaled offsets per sample.
	 * 
	 * @param sampleLocs observed sampling locations without any string information
	 * @param offsets    the location offsets for all possible strings
	 * @param sf         the scale factor applied to the offsets
	 * @return
	 */
	public static double[] getSubSampleLocs(double[] sampleLocs, double[] offsets, double sf) {
		double[] subSampleLocs = new double[sampleLocs.length * offsets.length];

		for (int sIdx = 0; sIdx < sampleLocs.length; sIdx++) {
			for (int pIdx = 0; pIdx < offsets.length; pIdx++) {
				subSampleLocs[sIdx * offsets.length + pIdx] = sampleLocs[sIdx] + (offsets[pIdx] * sf);
			}
		}
		return subSampleLocs;
	}

	/**
	 * Check an AL sub-window configuration
	 * 
	 * @param swsInfo
	 * @param alOffset
	 * @param numAlSamplesSubWindow
	 */
	public static void checkSubWindow(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		// This requires 0 <= offset < alSamples and offset + count <= alSamples; a count of zero
		// is allowed.
		if (alOffset < 0 || alOffset >= swsInfo.getAlSamples() || numAlSamplesSubWindow < 0
				|| numAlSamplesSubWindow > (swsInfo.getAlSamples() - alOffset)) {
			throw new IllegalArgumentException("Illegal sub-window configuration [" + alOffset + ","
					+ numAlSamplesSubWindow + "]; AL samples = " + swsInfo.getAlSamples());
		}
	}

	/**
	 * Mark invalid samples as true in the mask.
	 * <p>
	 * For AF1 CCDs, samples further than half of 12 pixels (plus half a sample)
	 * from the window location are marked as invalid; for other CCDs the range is
	 * 18 pixels.
	 * <p>
	 * sampleLocations should not include any nominal window location, this is a
	 * simple check
	 * 
	 * @param mask                  to be updated with invalid samples
	 * @param swsInfo               corresponding to a 1D LSF model
	 * @param alOffset              indicating the first AL transmitted window
	 * @param numAlSamplesSubWindow number of samples in the AL input window
	 * @param fov                   the observed FoV
	 * @param row                   corresponding to the CCD observed
	 * @param strip                 corresponding to the CCD observed
	 * @param alLocation            wrt to which the along-scan model is evaluated
	 * @param obmtNs                obmt at observation time
	 */
	public static void setModelMask1d(boolean[] mask, SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow,
			FOV fov, CCD_ROW row, CCD_STRIP strip, double alLocation, long obmtNs) {

		if (swsInfo.is2D()) {
			throw new GaiaRuntimeException("Cannot set 1D model mask with 2D SwsInfo!");
		}

		// 12 pixels for AF1 strip and 18 for other strips
		double alValidRange = Double.NaN;
		if (strip.isAf1()) {
			alValidRange = 12d;
		} else {
			alValidRange = 18d;
		}
		// One extra sample width is added so that a sample partly inside the range is kept, and
		// the half-range limit then reaches half a sample further.
		alValidRange += swsInfo.getAlSampleSize();

		double alCenteringOffset = WindowCenteringOffsetsUtil.getAlCenteringOffset(fov, row, strip, obmtNs);
		double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);

		for (int alSampleIdx = alOffset; alSampleIdx < (alOffset + numAlSamplesSubWindow); alSampleIdx++) {
			double pos = als[alSampleIdx - alOffset] - alLocation + alCenteringOffset;
			// Only the indices in the sub-window are written, and this sets both true and false;
			// the mask must hold at least offset + count entries.
			mask[alSampleIdx] = (Math.abs(pos) > (alValidRange / 2d));
		}

	}

	/**
	 * Mark invalid samples as true in the mask.
	 * <p>
	 * For AF strip CCDs, all samples which exceed the nominal CCD edge wrt to
	 * nominal window location are marked as invalid.
	 * <p>
	 * For SM strip CCDs, all samples outside the configured SM valid range around
	 * the nominal window location are marked as invalid.
	 * <p>
	 * AC, when the actual integration time differs from {@link CCD_GATE#NOGATE},
	 * the valid range is widened to allow for AC motion during the difference in
	 * integration time.
	 * <p>
	 * sampleLocations should not include any nominal window location, this is a
	 * simple check
	 * 
	 * @param mask                  to be updated with invalid samples
	 * @param swsInfo               corresponding to a 2D LSF model (to avoid
	 *                              boundary cases for sparse)
	 * @param alOffset              indicating the first AL transmitted window
	 * @param numAlSamplesSubWindow number of samples in the AL input window
	 *                              including noise samples at start
	 * @param fov                   the observed FoV
	 * @param row                   corresponding to the CCD observed
	 * @param strip                 corresponding to the CCD observed
	 * @param gate                  of the observing window
	 * @param alLocation            wrt to which the along-scan model is evaluated
	 * @param acLocation            wrt to which the across-scan model is evaluated
	 * @param obmtNs                obmt at observation time
	 */
	public static void setModelMask2d(boolean[] mask, SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow,
			FOV fov, CCD_ROW row, CCD_STRIP strip, CCD_GATE gate, double alLocation, double acLocation, long obmtNs) {

		if (swsInfo.is1D()) {
			throw new GaiaRuntimeException("Cannot set 2D model mask with 1D SwsInfo!");
		}

		double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());

		// For AF strip, the valid range comprises all pixels of the window AL
		// For SM strip, the valid range is read from the configuration
		// The valid range must include all samples at least partially in the CCD
		double alValidRange = Double.NaN;
		if (strip.isAf()) {
			alValidRange = swsInfo.getAlPixels();
		} else {
			alValidRange = SM_AL_VALID_RANGE;
		}
		// As in the 1D case, one sample width is added so that edge samples which partly overlap
		// the range stay valid.
		alValidRange += swsInfo.getAlSampleSize();

		// Convert from CCD AL edges to model AL edges
		double alCenteringOffset = WindowCenteringOffsetsUtil.getAlCenteringOffset(fov, row, strip, obmtNs);

		// This only sets entries to true, so the caller must clear the mask beforehand; the layout
		// is AL-major, with index = al * acSamples + ac.
		for (int alSampleIdx = alOffset; alSampleIdx < (alOffset + numAlSamplesSubWindow); alSampleIdx++) {
			double pos = als[alSampleIdx - alOffset] - alLocation + alCenteringOffset;
			if (Math.abs(pos) > (alValidRange / 2d)) {
				for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
					// Mark every AC sample of this AL sample as invalid
					int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
					mask[sampleIdx] = true;
				}
			}
		}

		// Samples in AC depend on the CCD gate; we want to mark the sample as valid if
		// any part of it is valid
		// Window AC pixels plus one sample
		double acValidRange = swsInfo.getAcPixels();
		acValidRange += swsInfo.getAcSampleSize();
		double maxAbsAcRatePixSec = 0.95;
		double intTimeDiffSec = (CCD_GATE.NOGATE.getIntegrationTimeAsSecs() - gate.getIntegrationTimeAsSecs());
		// A shorter gated integration widens the AC range by 0.95 pixel/s times the difference;
		// for example, 2 s less integration adds 1.9 pixels.
		acValidRange += (maxAbsAcRatePixSec * intTimeDiffSec);

		for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
			double pos = acs[acSampleIdx] - acLocation;
			if (Math.abs(pos) > (acValidRange / 2d)) {
				for (int alSampleIdx = alOffset; alSampleIdx < (alOffset + numAlSamplesSubWindow); alSampleIdx++) {
					// Mark every AL sample of this AC sample as invalid
					int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
					mask[sampleIdx] = true;
				}
			}
		}
	}
}
