/*
 * Finds a source's location by Tukey biweight centroiding of its background-subtracted samples,
 * and stores that location with a summed flux as the IPD parameter estimates. invoke reads the
 * data, mask, background and geometry fields inherited from IPD. It sets ipdStatus from the sign
 * of the flux, the result of the centroid call and a position check, then fills newParamEstimates
 * and newParamErrors. reset returns the fields it touches to sentinel values so the object can be
 * reused.
 */
package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.util.CentroidUtil;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.dm.IpdStatus;

import java.util.Arrays;

/**
 * A simple wrapper around the Tukey Biweight centroiding algorithm, that functions as an IPD implementation.
 * 
 */
public class TukeyBiweightIPDImpl extends IPD {

	private static final String VERSION = "1.0.0";

	private static final String NAME = "Tukey Biweight Image Parameter Determination";

	@Override
	public String getAlgorithmName() {

		return NAME;
	}

	@Override
	public String getAlgorithmVersion() {

		return VERSION;
	}

	@Override
	public void invoke() throws GaiaException {

		double estSrcCounts = 0, alLoc, acLoc, alLocErr, acLocErr;
		alLoc = 0.0;
		acLoc = 0.0;
		alLocErr = 0.0;
		acLocErr = 0.0;

		// the sub window is used only when both of its parameters are set
		if (subWindowALOffset != Integer.MIN_VALUE && subWindowALLength != Integer.MIN_VALUE) {
			// invoke only ever sets subWindowUsed to true, so a value left over from an earlier
			// call is cleared only by reset.
			subWindowUsed = true;
		}

		// Samples flagged true in ipdMask stay 0 here and are left out of the flux sum; the
		// centroid routine receives the inverted mask.
		double[] samples = new double[dataValues.length];
		boolean[] ipdMaskInv = new boolean[ipdMask.length];
		for (int i = 0; i < dataValues.length; i++) {
			if (!ipdMask[i]) {
				samples[i] = dataValues[i] - background[i];
				estSrcCounts += samples[i];
			}
			ipdMaskInv[i] = !ipdMask[i];
		}

		if (estSrcCounts < 0) {
			ipdStatus = IpdStatus.NEGATIVE_FLUX;
		} else if (Double.compare(estSrcCounts, 0D) == 0) {
			for (int i = 0; i < ipdMask.length; i++) {
				estSrcCounts += (dataValues[i] - background[i]);
			}
			ipdStatus = IpdStatus.INSUFFICIENT_DATA;
		} else {
			try {

				double[] alAcLoc = CentroidUtil.getTukeyBiweightWithError(samples, ipdMaskInv, swsInfo, readOutNoise);
				alLoc = alAcLoc[0];
				acLoc = alAcLoc[1];
				alLocErr = alAcLoc[2];
				acLocErr = alAcLoc[3];

				// SUCCESS is set before validation so that validateLocations can replace it with
				// an invalid-position status.
				ipdStatus = IpdStatus.SUCCESS;
				validateLocations(alLoc, acLoc);
			} catch (GaiaException e) {
				// Any GaiaException from the centroid call is reported as MAX_ITER_REACHED, and
				// the locations and errors keep their initial 0.
				ipdStatus = IpdStatus.MAX_ITER_REACHED;
			}

		}

		// The layout is the AL location, then the AC location only in 2D, then the flux, plus a
		// trailing 0 when local background is fitted; only the locations carry non-zero errors.
		if (is1D) {
			if (fitLocalBackground) {
				this.newParamEstimates = new double[] {alLoc, estSrcCounts, 0};
				this.newParamErrors = new double[] {alLocErr, 0, 0};
			} else {
				this.newParamEstimates = new double[] {alLoc, estSrcCounts};
				this.newParamErrors = new double[] {alLocErr, 0};
			}
		} else {
			if (fitLocalBackground) {
				this.newParamEstimates = new double[] {alLoc, acLoc, estSrcCounts, 0};
				this.newParamErrors = new double[] {alLocErr, acLocErr, 0, 0};
			} else {
				this.newParamEstimates = new double[] {alLoc, acLoc, estSrcCounts};
				this.newParamErrors = new double[] {alLocErr, acLocErr, 0};
			}
		}

		logger.trace("Data values: " + Arrays.toString(dataValues));
		logger.trace("AL centroid: " + alLoc + " AC centroid: " + acLoc);
		logger.trace("Tukey Biweight IPD results: " + Arrays.toString(newParamEstimates));
	}

	private void validateLocations(double alLoc, double acLoc) {

		// Verify that centroided position is not out of allowed range - that
		// it is not closer than half pixel from the AC limits
		double acValidityMargin = acBinning / 2D;
		double alValidityMargin = alBinning / 2D;

		if (!is1D) {
			double acHalfWinPix = (acSize * acBinning) / 2D;
			// For example, acSize 12 and acBinning 1 give a half window of 6 and a margin of 0.5,
			// so any |acLoc| above 5.5 is invalid.
			if (acHalfWinPix - Math.abs(acLoc) < acValidityMargin) {
				ipdStatus = IpdStatus.INVALID_AC_POS;
			}
		}

		// Verify that centroided position is not out of allowed range - that
		// it is not closer than half pixel from the AL limits
		if (subWindowUsed) {
			double alWinLeftEdgePix = -(alSize * alBinning) / 2D;
			// Edges are measured from the window centre. With alSize 18 and alBinning 1 the left
			// edge is -9; an offset of 3 and a length of 6 give a sub-window of -6 to 0, so a
			// valid alLoc lies between -5.5 and -0.5.
			double alSubWinLeftEdgePix = alWinLeftEdgePix + subWindowALOffset * alBinning;
			double alSubWinRightEdgePix = alSubWinLeftEdgePix + subWindowALLength * alBinning;

			if ((alLoc - alSubWinLeftEdgePix < alValidityMargin) || (alSubWinRightEdgePix - alLoc < alValidityMargin)) {
				ipdStatus = IpdStatus.INVALID_AL_POS;
			}
		} else {
			double alHalfWinPix = (alSize * alBinning) / 2D;
			if (alHalfWinPix - Math.abs(alLoc) < alValidityMargin) {
				ipdStatus = IpdStatus.INVALID_AL_POS;
			}
		}
	}

	/**
	 * Reset the entire object.
	 */
	@Override
	public void reset() {

		this.absoluteTolerances = null;
		this.acBinning = Integer.MIN_VALUE;
		this.acSize = Integer.MIN_VALUE;
		this.alBinning = Integer.MIN_VALUE;
		this.alSize = Integer.MIN_VALUE;
		this.background = null;
		this.dataValues = null;
		this.fracError = Double.NaN;
		this.ipdChi2Proxy = Double.NaN;
		this.ipdDoF = Integer.MIN_VALUE;
		this.ipdMask = null;
		this.ipdStatus = IpdStatus.UNDEFINED;
		this.is1D = false;
		this.iterationCounter = 0;
		this.maxIter = Integer.MIN_VALUE;
		this.modelFirstDerivatives = null;
		this.modelValues = null;
		this.newParamErrors = null;
		this.newParamEstimates = null;
		this.nParam = Integer.MIN_VALUE;
		this.oldParamEstimates = null;
		this.readOutNoise = Double.NaN;
		this.swsInfo = null;
		// These MIN_VALUE sentinels turn the sub-window off for the next invoke until both fields
		// are set again.
		this.subWindowALOffset = Integer.MIN_VALUE;
		this.subWindowALLength = Integer.MIN_VALUE;
		this.subWindowUsed = false;
	}
}
