package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.tools.satellite.sws.CustomSwsInfo;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.slc.model.SlcModel;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for generalised shapelets transform, including
 * signal level corrections (imperfections inherent to the CCD, TDI and FEE
 * electronics which corresponds to non-linear effects).
 * 
 * @see gaia.cu5.caltools.elsf.slc.model.SlcModel
 */
public class EPSFGeneralisedShapeletsSlcSampler implements EPSFSampler {

	/** Class logger */
	protected static Logger logger = LoggerFactory
			.getLogger(gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSlcSampler.class.getCanonicalName());

	private static final String ERR_UNSUPPORTED = "Method not implemented for the "
			+ EPSFGeneralisedShapeletsSlcSampler.class.getSimpleName();
	private static final String ERR_SAMPLING = "The PSF + SLC model is only defined at whole sample locations and cannot be arbitrarily subsampled; please use the methods that accept "
			+ SwsInfo.class.getSimpleName();

	/**
	 * The wrapped sampler providing the shapelets model
	 */
	private final EPSFSampler epsfSampler;
	/** SLC model used to compute the signal level corrections */
	private final SlcModel slcModel;

	/**
	 * Keeps track of when the SLC is enabled/disabled and allows to enable/disable
	 * it.
	 * 
	 * @see EPSFGeneralisedShapeletsSlcSampler#getSlcEnabled()
	 * @see EPSFGeneralisedShapeletsSlcSampler#setSlcEnabled(boolean)
	 */
	private boolean slcEnabled;

	/**
	 * Stores the observation parameters from the sample
	 *
	 */
	private ElsfObservationKey obsKeyCache;

	/**
	 * Constructor. Arguments match those of the wrapped sampler.
	 * 
	 * @param elsfCalibrationSet
	 * @param obsKey
	 * @param calUnit
	 */
	public EPSFGeneralisedShapeletsSlcSampler(ELSFCalibrationSet elsfCalibrationSet, ElsfObservationKey obsKey,
			CalibrationUnit calUnit) {

		ComponentAmplitudeSolution[] cass = elsfCalibrationSet.getOpticalCorrections()
				.getComponentAmplitudeSolutions();

		if (ELSFUtil.dimensionIsFitted(cass, DimensionName.TDILINE)) {
			// The wrapped shapelets sampler is chosen by whether the optical corrections fit a
			// TDI-line dimension. This choice is fixed for the life of the instance.
			epsfSampler = new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(elsfCalibrationSet, obsKey, calUnit);
		} else {
			epsfSampler = new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(elsfCalibrationSet, obsKey, calUnit);
		}

		slcModel = new SlcModel(elsfCalibrationSet.getSignalLevelCorrections());

		// With a null key, obsKeyCache stays null, so enabling SLC before calling setObsKey fails
		// when the source electrons are read.
		if (obsKey != null) {
			obsKeyCache = new ElsfObservationKeyImpl(obsKey);
		}

		/*
		 * The SLC computation is disabled by default.
		 */
		slcEnabled = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#setObsKey(gaia.cu5.caltools.elsf.
	 * dm.ElsfObservationKey)
	 */
	@Override
	public void setObsKey(ElsfObservationKey obsKey) {
		if (obsKey == null)
			obsKeyCache = null;
		else
			obsKeyCache = new ElsfObservationKeyImpl(obsKey);
		// The key is forwarded so that the wrapped sampler's clamped key and the SLC cache stay in
		// step.
		epsfSampler.setObsKey(obsKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#setALLocation(double)
	 */
	@Override
	public void setALLocation(double alLocation) {
		epsfSampler.setALLocation(alLocation);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getALLocation()
	 */
	@Override
	public double getALLocation() {
		return epsfSampler.getALLocation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#setACLocation(double)
	 */
	@Override
	public void setACLocation(double acLocation) {
		epsfSampler.setACLocation(acLocation);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getACLocation()
	 */
	@Override
	public double getACLocation() {
		return epsfSampler.getACLocation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#
	 * getObsParamsAreClamped()
	 */
	@Override
	public boolean getObsParamsAreClamped() {
		return epsfSampler.getObsParamsAreClamped();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getClampedObsKey()
	 */
	@Override
	public ElsfObservationKey getClampedObsKey() {
		return epsfSampler.getClampedObsKey();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelName()
	 */
	@Override
	public String getModelName() {
		return epsfSampler.getModelName() + ", including Signal Level Corrections";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelCovariance(gaia.cu1.
	 * tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		throw new UnsupportedOperationException(ERR_UNSUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelVariance(gaia.cu1.
	 * tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		throw new UnsupportedOperationException(ERR_UNSUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#computeCovariance(double[],
	 * double[], int, int)
	 */
	@Override
	public double[][] computeCovariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
		throw new UnsupportedOperationException(ERR_UNSUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#computeVariance(double[],
	 * double[], int, int)
	 */
	@Override
	public double[] computeVariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc) {
		throw new UnsupportedOperationException(ERR_UNSUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#computeValueAndFirstDerivatives(
	 * double, double, int, int)
	 */
	@Override
	public double[] computeValueAndFirstDerivatives(double al, double ac, int pixPerSampleAl, int pixPerSampleAc) {
		// The SLC term is defined only on whole samples of an SWS window, so arbitrary point
		// sampling is refused even when SLC is disabled.
		throw new UnsupportedOperationException(ERR_SAMPLING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#computeValueAndFirstDerivatives(
	 * double[], double[], int, int)
	 */
	@Override
	public double[][] computeValueAndFirstDerivatives(double[] alsPerSample, double[] acsPerSample, int pixPerSampleAl,
			int pixPerSampleAc) {
		throw new UnsupportedOperationException(ERR_SAMPLING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#computeValue(double[],
	 * double[], int, int)
	 */
	@Override
	public double[] computeValue(double[] alsPerSample, double[] acsPerSample, int pixPerSampleAl, int pixPerSampleAc) {
		throw new UnsupportedOperationException(ERR_SAMPLING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelSamplesAndDerivatives(
	 * gaia.cu1.tools.satellite.sws.SwsInfo)
	 */
	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
		return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelSamples(gaia.cu1.tools.
	 * satellite.sws.SwsInfo)
	 */
	@Override
	public double[] getModelSamples(SwsInfo swsInfo) {
		return getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelSamplesAndDerivatives(
	 * gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

		/* Disable SLC processing, if required */
		if (!getSlcEnabled()) {
			// With SLC disabled, the result has only the wrapped sampler's rows. With SLC enabled,
			// five rows are returned, so callers must not assume a fixed row count.
			return epsfSampler.getModelSamplesAndDerivatives(swsInfo, alOffset, numAlSamplesSubWindow);
		}

		/* Enlarge the SWS window to also account for the SLC computation margin */
		final short numAlSwSamplesEnlarged = (short) (swsInfo.getAlSamples() + 2 * slcModel.getAlMargin());
		final short numAcSwSamplesEnlarged = (short) (swsInfo.getAcSamples() + 2 * slcModel.getAcMargin());
		SwsInfo swsInfoEnlarged = new CustomSwsInfo(swsInfo, numAlSwSamplesEnlarged, numAcSwSamplesEnlarged);

		/* Get the PSF and its derivatives over the enlarged window */
		final double[][] psfLinear = this.epsfSampler.getModelSamplesAndDerivatives(swsInfoEnlarged, alOffset,
				numAlSamplesSubWindow + 2 * slcModel.getAlMargin());

		/* Source signal, used to normalise the SLC-dependent terms */
		final double srcElectrons = obsKeyCache.getSrcElectrons();

		/* SLC-dependent part, including derivatives */
		final double[][] delta = slcModel.computeChargeRedistributionIncDerivs(psfLinear, swsInfo, alOffset,
				numAlSamplesSubWindow, obsKeyCache, true, true);

		/*
		 * Output dims 0-2: PSF, dPSF/dAL, dPSF/dAC including the SLC term; dims 3-4:
		 * derivatives of the normalised SLC term with respect to further parameters.
		 */
		final double[][] psfNonLinear = new double[5][swsInfo.getTotalSamples()];
		for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; ++alSampleIdx) {
			for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); ++acSampleIdx) {
				final int sIdxNominal = (alSampleIdx) * swsInfo.getAcSamples() + acSampleIdx;
				// This maps a nominal sample to the enlarged array by shifting by the AL margin
				// rows and the AC margin columns, using the enlarged AC width as the row stride.
				// For example, with AC margin 1 and 5 nominal AC samples, the stride is 7, so
				// nominal (0,0) maps to enlarged index 1*7 + 1 = 8 when the AL margin is 1.
				final int sIdxEnlarged = (alSampleIdx + slcModel.getAlMargin()) * swsInfoEnlarged.getAcSamples()
						+ acSampleIdx + slcModel.getAcMargin();
				// The SLC delta is in electrons, so it is divided by srcElectrons to match the
				// normalised PSF. A zero srcElectrons yields infinities or NaN.
				psfNonLinear[0][sIdxNominal] = psfLinear[0][sIdxEnlarged] + delta[0][sIdxNominal] / srcElectrons;
				psfNonLinear[1][sIdxNominal] = psfLinear[1][sIdxEnlarged] + delta[1][sIdxNominal] / srcElectrons;
				psfNonLinear[2][sIdxNominal] = psfLinear[2][sIdxEnlarged] + delta[2][sIdxNominal] / srcElectrons;
				// Dimension 3 subtracts delta[0]/srcElectrons before the final division. This is
				// the quotient-rule derivative of delta/srcElectrons, where delta[3] is the
				// derivative of delta with respect to srcElectrons.
				psfNonLinear[3][sIdxNominal] = (delta[3][sIdxNominal] - delta[0][sIdxNominal] / srcElectrons)
						/ srcElectrons;
				psfNonLinear[4][sIdxNominal] = delta[4][sIdxNominal] / srcElectrons;
			}
		}
		return psfNonLinear;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelSamples(gaia.cu1.
	 * tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

		/* Disable SLC processing, if required */
		if (!getSlcEnabled()) {
			return epsfSampler.getModelSamples(swsInfo, alOffset, numAlSamplesSubWindow);
		}

		/* Enlarge the SWS window to also account for the SLC computation margin */
		/*
		 * Margin added to the left/right of the sample window in order to perform SLC
		 * computations
		 */
		final short numAlSwSamplesEnlarged = (short) (swsInfo.getAlSamples() + 2 * slcModel.getAlMargin());
		final short numAcSwSamplesEnlarged = (short) (swsInfo.getAcSamples() + 2 * slcModel.getAcMargin());
		SwsInfo swsInfoEnlarged = new CustomSwsInfo(swsInfo, numAlSwSamplesEnlarged, numAcSwSamplesEnlarged);

		/*
		 * Get the PSF, with the SWS window enlarged to also account for the SLC
		 * computation margin
		 */
		final double[] psfLinear = this.epsfSampler.getModelSamples(swsInfoEnlarged, alOffset,
				numAlSamplesSubWindow + 2 * slcModel.getAlMargin());

		/*
		 * Retrieve the source signal value, required for normalising the
		 * SLC-dependent terms in the generalised shapelets basis vector functions
		 */
		final double srcElectrons = obsKeyCache.getSrcElectrons();

		/*
		 * Computation of the SLC-dependent part of the Generalised Shapelets transform.
		 */
		final double[][] delta = slcModel.computeChargeRedistributionIncDerivs(new double[][] { psfLinear },
				swsInfo, alOffset, numAlSamplesSubWindow, obsKeyCache, false, false);

		/* Add the SLC-dependent part of the L-reconstruction to the PSF. */

		/*
		 * Only the part corresponding to the original sub-window of the enlarged PSF
		 * is copied
		 */
		final double[] psfNonLinear = new double[swsInfo.getTotalSamples()];
		for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; ++alSampleIdx) {
			for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); ++acSampleIdx) {
				final int sIdxNominal = (alSampleIdx) * swsInfo.getAcSamples() + acSampleIdx;
				final int sIdxEnlarged = (alSampleIdx + slcModel.getAlMargin()) * swsInfoEnlarged.getAcSamples()
						+ acSampleIdx + slcModel.getAcMargin();
				// This is the same enlarged-to-nominal index mapping as in
				// getModelSamplesAndDerivatives. Samples outside the AL sub-window remain zero.
				psfNonLinear[sIdxNominal] = psfLinear[sIdxEnlarged] + delta[0][sIdxNominal] / srcElectrons;
			}
		}
		return psfNonLinear;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelVariance(gaia.cu1.tools.
	 * satellite.sws.SwsInfo)
	 */
	@Override
	public double[] getModelVariance(SwsInfo swsInfo) {
		throw new UnsupportedOperationException(ERR_UNSUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelCovariance(gaia.cu1.tools.
	 * satellite.sws.SwsInfo)
	 */
	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo) {
		throw new UnsupportedOperationException(ERR_UNSUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelMask(gaia.cu1.tools.satellite
	 * .sws.SwsInfo)
	 */
	@Override
	public boolean[] getModelMask(SwsInfo swsInfo) {
		return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelMask(gaia.cu1.tools.satellite
	 * .sws.SwsInfo, int, int)
	 */
	@Override
	public boolean[] getModelMask(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		// The mask is taken from the wrapped sampler whether or not SLC is enabled.
		return this.epsfSampler.getModelMask(swsInfo, alOffset, numAlSamplesSubWindow);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getAlAcShifts()
	 */
	@Override
	public double[] getAlAcShifts() {
		return epsfSampler.getAlAcShifts();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#setSlcEnabled(boolean)
	 */
	@Override
	public void setSlcEnabled(boolean slcEnabled) {
		this.slcEnabled = slcEnabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getSlcEnabled()
	 */
	@Override
	public boolean getSlcEnabled() {
		return this.slcEnabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#hasSlc()
	 */
	@Override
	public boolean hasSlc() {
		return true;
	}

}
