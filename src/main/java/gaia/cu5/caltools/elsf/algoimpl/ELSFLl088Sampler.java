package gaia.cu5.caltools.elsf.algoimpl;

import Jama.Matrix;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.numeric.interpolation.Bispline;
import gaia.cu5.caltools.numeric.interpolation.MultipleBispline;
import gaia.cu5.caltools.numeric.interpolation.MultipleTrispline;
import gaia.cu5.caltools.numeric.interpolation.Trispline;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the {@link ELSFSampler} interface using the LL-088 LSF
 * model to compute the AL LSF as a function of operating conditions.
 * </p>
 */
public class ELSFLl088Sampler implements ELSFSampler {

	/** Class logger */
	protected static Logger logger = LoggerFactory.getLogger(ELSFLl088Sampler.class.getCanonicalName());

	/** 1D AL sampler. */
	protected Ll088SubsetCore alSampler;

	/** Shift resulting from AL LSF locations calibration */
	protected double alShift;

	/** Smear resulting from finite exposure time */
	protected double alSmear;

	/** The index of the basis component for the derivative of the mean AL LSF. */
	protected int derivMeanAlBasisComponentIndex = PropertyLoader
			.getPropertyAsInt("gaia.cu5.caltools.elsf.derivMeanAlBasisComponentIndex");

	/** Flag to apply calibration constraints for AL and AC */
	protected boolean applyLsfPsfCalibrationConstraints = PropertyLoader
			.getPropertyAsBoolean("gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints");

	/** Flag to indicate whether error information is available. */
	protected boolean containsCovarianceInfo;

	/** Covariance matrix */
	protected double[][] covariance;

	/** The total number of components, base functions and mean LSF. */
	protected int totalNumComponents;

	/** Flag for parameters clamping. */
	protected boolean parametersAreClamped;

	/** Observation key clamped. */
	protected ElsfObservationKey clampedObsKey;

	/** The calibration unit the window belongs to. */
	protected CalibrationUnit calUnit;

	/** Integration time in sec to correct for AL smearing. */
	protected double integrationTime;

	/** ELSF calibration set */
	protected ELSFCalibrationSet elsfCalibrationSet;

	/**
	 * Constructor.
	 * 
	 * @param elsfCalibrationSet
	 *            the {@link ELSFCalibrationSet} to use, not null
	 * @param obsKey
	 *            the intial {@link ElsfObservationKey}. Depending on the
	 *            contents and the setting of the corresponding properties, the
	 *            applied optical corrections (if any) may differ from those
	 *            corresponding to this observation key. The initial observation
	 *            key is specified for which the LSF parameters are evaluated.
	 *            The parameters can still be changed later if necessary with
	 *            {@link #setObsKey(ElsfObservationKey)}. May be {@code null},
	 *            in which case only the mean LSF is used.
	 * @param calUnit
	 *            the {@link CalibrationUnit} the data belongs to. May be
	 *            {@code null}. If {@code null}, no smearing corrections will be
	 *            applied for the AL integration time. 
	 * @throws NullPointerException
	 *             in case {@code elsfCalibrationSet == null}
	 */
	public ELSFLl088Sampler(ELSFCalibrationSet elsfCalibrationSet, ElsfObservationKey obsKey,
			CalibrationUnit calUnit) {

		this.elsfCalibrationSet = elsfCalibrationSet;

		this.calUnit = calUnit;
		if (this.calUnit != null) {
			// The integration time scales the AL smear computed in setObsKey; with no calibration
			// unit it stays 0 and the smear is always 0.
			this.integrationTime = calUnit.getSelGate().getIntegrationTimeAsSecs();
		} else {
			logger.warn("No CalibrationUnit supplied; analytic AL smearing will be fixed at zero.");
			this.integrationTime = 0;
		}

		final MeanLsf meanLsf = elsfCalibrationSet.getMeanLsf();
		final BasisComponentSet basisComponentSet = elsfCalibrationSet.getBasisComponentSet();

		// Index 0 holds the mean LSF and indices 1..n hold the basis components in set order; the
		// component ids from the amplitude solutions are used directly as indices into this
		// layout.
		this.totalNumComponents = 1 + elsfCalibrationSet.getBasisComponentSet().getBasisComponents().length;
		BasisComponent1D[] bases = new BasisComponent1D[this.totalNumComponents];

		// Assume the first dimension is the mean LSF
		bases[0] = (BasisComponent1D) meanLsf.getBasisComponent();

		for (int componentIndex = 1; componentIndex < this.totalNumComponents; componentIndex++) {
			bases[componentIndex] = (BasisComponent1D) basisComponentSet.getBasisComponents()[componentIndex - 1];
		}

		double[] weights = new double[this.totalNumComponents];
		Arrays.fill(weights, 1);

		/*
		 * Create an LL-088 LSF sampler with all components and weights 1. It is
		 * used to compute the component values and derivatives for a given
		 * observation key
		 */
		this.alSampler = new Ll088SubsetCore();
		// The sampler starts with every weight at 1, so until setObsKey runs it evaluates the
		// plain sum of the mean and all basis components.
		this.alSampler.setBasisCoefficients(bases);
		this.alSampler.setBasisWeights(weights);

		/* Check whether covariance information is contained */
		containsCovarianceInfo = (elsfCalibrationSet.getOpticalCorrections() != null)
				? ELSFUtil.containsCovarianceInfo(
						elsfCalibrationSet.getOpticalCorrections().getComponentAmplitudeSolutions())
				: false;
		// The covariance buffer exists only when error information is present; otherwise it stays
		// null and the correction routines skip every covariance write.
		if (containsCovarianceInfo) {
			covariance = new double[totalNumComponents][totalNumComponents];
		}

		// The location is set before the observation key, so the sampler is fully initialised
		// before the weights are replaced.
		setLocation(0.0);
		setObsKey(obsKey);

	}

	@Override
	public void setObsKey(ElsfObservationKey obsKey) {

		// Set the LSF basis weights to compute the AL LSF (mean + basis
		// components) at a given observation key
		double[] weights = new double[this.totalNumComponents];

		// Shift and smear are reset on every call, so a null key leaves an unshifted, unsmeared
		// mean LSF.
		this.alShift = 0.0;
		this.alSmear = 0.0;
		// The mean LSF weight is fixed at 1. Every other weight stays 0 unless an amplitude
		// solution sets it, so a null key or missing corrections gives the mean LSF alone.
		weights[0] = 1.0;

		this.parametersAreClamped = false;

		// A null key also leaves clampedObsKey as it was from any earlier call.
		if (obsKey != null) {

			/*
			 * Compute the alongscan smearing due to the mismatch between the
			 * nominal and real AL rate. (ALRate is in TDI1)
			 */
			this.alSmear = (ELSFUtil.TDI1_PER_SECOND - obsKey.getAlRate()) * this.integrationTime;

			// Clamping edits this copy, so the caller's key is never changed.
			clampedObsKey = new ElsfObservationKeyImpl(obsKey);

			OpticalCorrections optCor = elsfCalibrationSet.getOpticalCorrections();
			if (optCor != null) {

				if (applyLsfPsfCalibrationConstraints) {
					/*
					 * Evaluate the optical corrections at a reference nu_eff to
					 * compute the time dependent mean shift (shift wrt the
					 * pre-launch calibration)
					 */
					// Create the reference observation key
					ElsfObservationKey obsKeyRef = new ElsfObservationKeyImpl(obsKey);
					// The reference evaluation replaces only the wavenumber and keeps the other
					// coordinates of the key.
					obsKeyRef.setWaveNumber(BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT);

					// A null covariance buffer keeps this reference pass from overwriting the
					// covariance, which the second pass below fills for the real key.
					computeOpticalCorrections(optCor, obsKeyRef, weights, null);

					// The shift is the negated amplitude of the mean-derivative component at the
					// reference wavenumber. It is added back to that same weight after the second
					// evaluation, so the real key keeps only its difference from the reference.
					// For example, an amplitude of 0.3 at the reference and 0.35 at the key gives
					// a final weight of 0.05.
					this.alShift = -weights[derivMeanAlBasisComponentIndex];
					// The reference pass may have clamped the substituted wavenumber. Resetting
					// the flag and the copy makes the reported clamping describe only the real
					// key.
					this.parametersAreClamped = false;
					this.clampedObsKey = new ElsfObservationKeyImpl(obsKey);
				}

				// Compute the optical corrections and the covariance matrix
				computeOpticalCorrections(optCor, obsKey, weights, covariance);

				// Apply the positional shift wrt the pre-launch calibration
				weights[derivMeanAlBasisComponentIndex] += this.alShift;

			}

		}

		alSampler.setBasisWeights(weights);

	}

	/**
	 * Compute the optical corrections weights and parameters in the
	 * combinations selected by the calibration window.
	 * 
	 * In particular: - the optical correction trisplines are evaluated at the
	 * proper coordinates to set the weights of the components; - the covariance
	 * matrix of the optical corrections is cached in order to allow on-the-fly
	 * computation of the LSF uncertainty.
	 * 
	 * @param optCor
	 *            the optical correction data
	 * @param obsKey
	 *            an {@link ElsfObservationKey}
	 * @param weights
	 *            the array of component weights (built externally)
	 * @param covMat
	 *            the covariance matrix of the component amplitudes; it works as
	 *            an output buffer. If no covariance info is available for this
	 *            data, the matrix is left unchanged. It is valid only when
	 *            <code>containsCovarianceInfo = true</code>.
	 */
	private void computeOpticalCorrections(OpticalCorrections optCor, ElsfObservationKey obsKey, double[] weights,
			double[][] covMat) {
		// Find the ranges for nuEff and winAcLoc
		ComponentAmplitudeSolution[] cas = elsfCalibrationSet.getOpticalCorrections()
				.getComponentAmplitudeSolutions();

		// If the optical corrections are not defined as a function of srcAcLoc
		// then the known LL-088 routine can be used
		DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());
		int srcAcLocDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.SRC_AC_LOC);
		// Solutions without a src_ac_loc dimension are evaluated with the two-dimensional bispline
		// path.
		if (srcAcLocDimIdx == -1) {
			computeOpticalCorrectionsNoSrcAcLoc(optCor, obsKey, weights, covMat);
			return;
		}

		// Dimension names and ranges are read from the first solution only, so all solutions must
		// share the same dimension layout.
		double[][] dimRanges = cas[0].getDimensionRanges();

		// We need to find the location of nuEff, winAcPos and srcAcLoc
		// in the dimension ranges.
		int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
		int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);

		double[] nuEffRange = dimRanges[nuEffDimIdx];
		double[] winAcPosRange = dimRanges[winAcPosDimIdx];
		double[] srcAcLocRange = dimRanges[srcAcLocDimIdx];

		// Read the effective wavenumber
		double nuEff = obsKey.getWaveNumber();
		double winAcPos = obsKey.getWinAcPos();
		double srcAcLoc = obsKey.getSrcAcLoc();

		// Handle numerical precision issues
		if (nuEff < nuEffRange[0] || nuEff > nuEffRange[1]) {
			// The observation key is out of bounds; set the appropriate
			// parameters to clamped
			nuEff = Math.min(Math.max(nuEff, nuEffRange[0]), nuEffRange[1]);
			// A coordinate outside its range is pulled to the nearest bound. The clamped value is
			// recorded in clampedObsKey and flagged, so callers can see that the model was
			// evaluated somewhere other than where they asked.
			this.clampedObsKey.setWaveNumber(nuEff);
			this.parametersAreClamped = true;

		}
		if (winAcPos < winAcPosRange[0] || winAcPos > winAcPosRange[1]) {
			// The observation key is out of bounds; set the appropriate
			// parameters to clamped
			winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
			// The clamped win_ac_pos is stored as a short, so any fractional part of a bound is
			// truncated in the recorded key. The spline still uses the unrounded value.
			this.clampedObsKey.setWinAcPos((short) winAcPos);
			this.parametersAreClamped = true;

		}
		if (srcAcLoc < srcAcLocRange[0] || srcAcLoc > srcAcLocRange[1]) {
			// The observation key is out of bounds; set the appropriate
			// parameters to clamped
			srcAcLoc = Math.min(Math.max(srcAcLoc, srcAcLocRange[0]), srcAcLocRange[1]);
			this.clampedObsKey.setSrcAcLoc(srcAcLoc);
			this.parametersAreClamped = true;

		}

		// Normalize the coordinates
		double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1] - nuEffRange[0]);
		// Each coordinate is mapped onto [0, 1] over its range. For example, a range of [1.2, 1.8]
		// and a value of 1.5 give 0.5. A range with equal bounds divides by zero.
		double winAcPosNorm = (winAcPos - winAcPosRange[0]) / (winAcPosRange[1] - winAcPosRange[0]);
		double srcAcLocNorm = (srcAcLoc - srcAcLocRange[0]) / (srcAcLocRange[1] - srcAcLocRange[0]);

		// Compute the optical corrections
		// Build the coordinate array following the dims order
		int nDim = dimNames.length;
		// Exactly three dimensions are required because the trispline takes three coordinates.
		if (nDim != 3) {
			throw new GaiaRuntimeException("Dimensions (" + nDim + ") not implemented: only 3 supported!");
		}
		double[] splineCoords = new double[nDim];
		// Each coordinate is stored at the index of its dimension, so the spline receives them in
		// the order the solution declares, not in a fixed order.
		splineCoords[winAcPosDimIdx] = winAcPosNorm;
		splineCoords[nuEffDimIdx] = nuEffNorm;
		splineCoords[srcAcLocDimIdx] = srcAcLocNorm;

		// Store the optical corrections in the weights array. If there is no
		// covariance matrix information then a simple routine is used,
		// otherwise a more complex one is used.
		if (!containsCovarianceInfo) {
			Trispline[] optCorTrisplines = ELSFUtil.getTrisplines(cas);
			for (int enabledComponentIndex = 0; enabledComponentIndex < cas.length; enabledComponentIndex++) {
				int basisComponentId = cas[enabledComponentIndex].getComponentId();

				// Only the value (element 0) of the trispline is used. Components with no solution
				// keep whatever weight is already in the array.
				weights[basisComponentId] = optCorTrisplines[enabledComponentIndex]
						.getModelValue(splineCoords[0], splineCoords[1], splineCoords[2], false)[0];

			}

		} else {
			MultipleTrispline multiTrispline = ELSFUtil.getMultipleTrispline(cas);
			double[] amplitudes = multiTrispline.getSolution(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0,
					0);

			double[][] cov = null;
			if (covMat != null) {
				cov = multiTrispline.getCovariance(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);
				/* Add the mean component */
				covMat[0][0] = 0.0;
				for (int i = 1; i < weights.length; i++) {
					covMat[0][i] = 0.0;
					covMat[i][0] = 0.0;
				}
			}

			for (int enabledCompIdx = 0; enabledCompIdx < cas.length; enabledCompIdx++) {
				int basisComponentId = cas[enabledCompIdx].getComponentId();

				// assign the amplitude
				weights[basisComponentId] = amplitudes[enabledCompIdx];

				// Only the upper triangle is read from the spline covariance; each entry is
				// mirrored so the buffer stays symmetric in component-id order.
				for (int enabledCompIdx2 = enabledCompIdx; enabledCompIdx2 < cas.length; enabledCompIdx2++) {
					int basisComponentId2 = cas[enabledCompIdx2].getComponentId();
					if (covMat != null) {

						covMat[basisComponentId][basisComponentId2] = cov[enabledCompIdx][enabledCompIdx2];
						covMat[basisComponentId2][basisComponentId] = covMat[basisComponentId][basisComponentId2];

					}
				}
			}
		}

	}

	/**
	 * Compute the optical corrections weights and parameters in the
	 * combinations selected by the calibration window, when the corrections are
	 * not defined as function of src_ac_loc.
	 * 
	 * The LL-088 bispline routines are used in this case.
	 * 
	 * In particular: - the optical correction bisplines are evaluated at the
	 * proper coordinates to set the weights of the components; - the
	 * covariance matrix of the optical corrections is cached in order to allow
	 * on-the-fly computation of the LSF uncertainty.
	 * 
	 * @param optCor
	 *            the optical correction data
	 * @param obsKey
	 *            an {@link ElsfObservationKey}
	 * @param weights
	 *            the array of component weights (built externally)
	 * @param covMat
	 *            the covariance matrix of the component amplitudes; it works as
	 *            an output buffer. If no covariance info is available for this
	 *            data, the matrix is left unchanged. It is valid only when
	 *            <code>containsCovarianceInfo = true</code>.
	 */
	private void computeOpticalCorrectionsNoSrcAcLoc(OpticalCorrections optCor, ElsfObservationKey obsKey,
			double[] weights, double[][] covMat) {

		// Find the ranges for nuEff and winAcLoc
		ComponentAmplitudeSolution[] cas = elsfCalibrationSet.getOpticalCorrections()
				.getComponentAmplitudeSolutions();

		// Dimension names and ranges are read from the first solution only, so all solutions must
		// share the same dimension layout.
		DimensionName[] dimNames = DimensionName.getDimensionNames(cas[0].getDimensionNames());

		double[][] dimRanges = cas[0].getDimensionRanges();

		// We need to find the location of nuEff and winAcPos in the dimension
		// ranges.
		int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
		int winAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);

		double[] nuEffRange = dimRanges[nuEffDimIdx];
		double[] winAcPosRange = dimRanges[winAcPosDimIdx];

		// Read the effective wavenumber
		double nuEff = obsKey.getWaveNumber();
		double winAcPos = obsKey.getWinAcPos();

		// Handle numerical precision issues
		if (nuEff < nuEffRange[0] || nuEff > nuEffRange[1]) {
			// The observation key is out of bounds; set the appropriate
			// parameters to clamped
			nuEff = Math.min(Math.max(nuEff, nuEffRange[0]), nuEffRange[1]);
			this.clampedObsKey.setWaveNumber(nuEff);
			this.parametersAreClamped = true;

		}
		if (winAcPos < winAcPosRange[0] || winAcPos > winAcPosRange[1]) {
			// The observation key is out of bounds; set the appropriate
			// parameters to clamped
			winAcPos = Math.min(Math.max(winAcPos, winAcPosRange[0]), winAcPosRange[1]);
			// The clamped win_ac_pos is stored as a short, so any fractional part of a bound is
			// truncated in the recorded key. The spline still uses the unrounded value.
			this.clampedObsKey.setWinAcPos((short) winAcPos);
			this.parametersAreClamped = true;

		}

		// Normalize the coordinates
		double nuEffNorm = (nuEff - nuEffRange[0]) / (nuEffRange[1] - nuEffRange[0]);
		// Each coordinate is mapped onto [0, 1] over its range. For example, a range of [1.2, 1.8]
		// and a value of 1.5 give 0.5.
		double winAcPosNorm = (winAcPos - winAcPosRange[0]) / (winAcPosRange[1] - winAcPosRange[0]);

		// Compute the optical corrections
		// Build the coordinate array following the dims order
		int nDim = dimNames.length;
		// Exactly two dimensions are required because the bispline takes two coordinates.
		if (nDim != 2) {
			throw new GaiaRuntimeException("Dimensions (" + nDim + ") not implemented: only 2 supported!");
		}

		double[] splineCoords = new double[nDim];
		splineCoords[winAcPosDimIdx] = winAcPosNorm;
		splineCoords[nuEffDimIdx] = nuEffNorm;

		// Store the optical corrections in the weights array. If there is no
		// covariance matrix information then a simple routine is used,
		// otherwise a more complex one is used.
		if (!containsCovarianceInfo) {
			Bispline[] optCorBisplines = ELSFUtil.getBisplines(cas);
			for (int enabledComponentIndex = 0; enabledComponentIndex < cas.length; enabledComponentIndex++) {
				int basisComponentId = cas[enabledComponentIndex].getComponentId();

				weights[basisComponentId] = optCorBisplines[enabledComponentIndex]
						.getModelValue(splineCoords[0], splineCoords[1], false)[0];

			}

		} else {
			MultipleBispline multiBispline = ELSFUtil.getMultipleBispline(cas);
			double[] amplitudes = multiBispline.getSolution(splineCoords[0], splineCoords[1], 0, 0);

			double[][] cov = null;
			if (covMat != null) {
				cov = multiBispline.getCovariance(splineCoords[0], splineCoords[1], 0, 0);
				/* Add the mean component */
				covMat[0][0] = 0.0;
				for (int i = 1; i < weights.length; i++) {
					covMat[0][i] = 0.0;
					covMat[i][0] = 0.0;
				}
			}

			for (int enabledCompIdx = 0; enabledCompIdx < cas.length; enabledCompIdx++) {
				int basisComponentId = cas[enabledCompIdx].getComponentId();

				// assign the amplitude
				weights[basisComponentId] = amplitudes[enabledCompIdx];

				// Only the upper triangle is read from the spline covariance; each entry is
				// mirrored so the buffer stays symmetric in component-id order.
				for (int enabledCompIdx2 = enabledCompIdx; enabledCompIdx2 < cas.length; enabledCompIdx2++) {
					int basisComponentId2 = cas[enabledCompIdx2].getComponentId();
					if (covMat != null) {

						covMat[basisComponentId][basisComponentId2] = cov[enabledCompIdx][enabledCompIdx2];
						covMat[basisComponentId2][basisComponentId] = covMat[basisComponentId][basisComponentId2];

					}
				}
			}
		}

	}

	@Override
	public void setLocation(double location) {
		this.alSampler.setLocation(location);

	}

	@Override
	public double getLocation() {
		return this.alSampler.getLocation();
	}

	@Override
	public String getModelName() {
		return "1D AL LSF based on LL-088";
	}

	@Override
	public boolean getObsParamsAreClamped() {
		return parametersAreClamped;
	}

	@Override
	public ElsfObservationKey getClampedObsKey() {
		return this.clampedObsKey;
	}

	@Override
	public double[] computeValueAndFirstDerivative(double al, int pixPerSampleAl) {
		// This is the single-location form: it returns the value followed by the first derivative.
		double[][] tmp = computeValueAndFirstDerivative(new double[] { al }, pixPerSampleAl);
		return new double[] { tmp[0][0], tmp[1][0] };
	}

	@Override
	public double[][] computeValueAndFirstDerivative(double[] als, int pixPerSampleAl) {
		// The output starts at zero because the per-pixel contributions are accumulated with +=.
		double[][] lsf = new double[2][als.length];

		computeLsfPerSample(als, pixPerSampleAl, lsf, 0, true);

		return lsf;
	}

	@Override
	public double[] computeValue(double[] als, int pixPerSampleAl) {
		double[][] lsf = new double[1][als.length];

		computeLsfPerSample(als, pixPerSampleAl, lsf, 0, false);

		return lsf[0];
	}

	@Override
	public double[][] computeCovariance(double[] als, int pixPerSampleAl) {
		if (!containsCovarianceInfo) {
			logger.warn("LSF errors requested but no error information available; "
					+ "LSF errors will be set to zero.");
			// Without error information, the result is an all-zero matrix of size samples by
			// samples.
			return new double[als.length][als.length];
		}

		double[][] comps = new double[totalNumComponents][als.length];

		// Set the weigth to 1 in order to evaluate the basis components at the
		// current positions.
		double[] weights = this.alSampler.getBasisWeights();
		// All weights are set to 1 temporarily so that each component is sampled unweighted. The
		// caller's weights are restored after sampling.
		this.alSampler.setBasisWeights(ArrayUtil.fillArray(totalNumComponents, 1.0));

		for (int alSampleIdx = 0; alSampleIdx < als.length; alSampleIdx++) {

			// Assume that the center is integer and have an even number of
			// pixels then the first pixel center is displaced of 0.5 from the
			// location - 0.5*pixPerSampleAl
			double firstPixelPosition = als[alSampleIdx] - 0.5 * pixPerSampleAl + 0.5;

			// Iterate over sampling pixels and compute values
			for (double pixelOffset = 0; pixelOffset < pixPerSampleAl; pixelOffset++) {
				double alPixelLoc = firstPixelPosition + pixelOffset;

				double[][] samples = this.alSampler.computeValueIncSmearPerBase(alPixelLoc, alSmear);

				for (int compIdx = 0; compIdx < totalNumComponents; compIdx++) {
					comps[compIdx][alSampleIdx] += samples[compIdx][0];
				}
			}
		}

		this.alSampler.setBasisWeights(weights);

		// The linear model is Eval = Comps^T * W
		// The error propagation is
		// Cov_samples = Comps^T x Cov_W x Comps
		Matrix c = new Matrix(comps).transpose();
		Matrix cov = new Matrix(covariance);
		Matrix covSamples = c.times(cov.times(c.transpose()));

		return covSamples.getArray();

	}

	@Override
	public double[] computeVariance(double[] als, int pixPerSampleAl) {
		if (!containsCovarianceInfo) {
			logger.warn("LSF errors requested but no error information available; "
					+ "LSF errors will be set to zero.");
			return new double[als.length];
		}

		// This array is laid out as samples by components, the transpose of the layout used in
		// computeCovariance.
		double[][] comps = new double[als.length][totalNumComponents];

		// Set the weigth to 1 in order to evaluate the basis components at the
		// current positions.
		double[] weights = this.alSampler.getBasisWeights();
		this.alSampler.setBasisWeights(ArrayUtil.fillArray(totalNumComponents, 1.0));

		for (int alSampleIdx = 0; alSampleIdx < als.length; alSampleIdx++) {

			// Assume that the center is integer and have an even number of
			// pixels then the first pixel center is displaced of 0.5 from the
			// location - 0.5*pixPerSampleAl
			double firstPixelPosition = als[alSampleIdx] - 0.5 * pixPerSampleAl + 0.5;

			// Iterate over sampling pixels and compute values
			for (double pixelOffset = 0; pixelOffset < pixPerSampleAl; pixelOffset++) {
				double alPixelLoc = firstPixelPosition + pixelOffset;

				double[][] samples = this.alSampler.computeValueIncSmearPerBase(alPixelLoc, alSmear);

				for (int compIdx = 0; compIdx < totalNumComponents; compIdx++) {
					comps[alSampleIdx][compIdx] += samples[compIdx][0];
				}
			}
		}

		this.alSampler.setBasisWeights(weights);

		// The error propagation, restricted to the diagonal, is
		// K[comp1][srcAl] = sum_comp2(Cov_W[comp1][comp2] x Comps[srcAl][comp2])
		// Var[srcAl] = sum_comp1(Comps[srcAl][comp1] x K[comp1][srcAl])

		double[][] k = new double[totalNumComponents][als.length];
		// Only the diagonal of Comps·Cov·Comps^T is formed, which avoids building the full samples
		// by samples matrix.
		for (int i = 0; i < totalNumComponents; i++) {
			for (int j = 0; j < als.length; j++) {
				double tmp = 0;
				for (int t = 0; t < totalNumComponents; t++)
					tmp += covariance[i][t] * comps[j][t];
				k[i][j] = tmp;
			}
		}

		double[] variance = new double[als.length];
		for (int i = 0; i < als.length; i++) {
			for (int j = 0; j < totalNumComponents; j++) {
				variance[i] += comps[i][j] * k[j][i];
			}
		}

		return variance;

	}

	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
		return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public double[] getModelSamples(SwsInfo swsInfo) {
		return getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		return computeValueAndFirstDerivative(als, swsInfo.getAlSampleSize());

	}

	@Override
	public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		return computeValue(als, swsInfo.getAlSampleSize());
	}

	@Override
	public double[] getModelVariance(SwsInfo swsInfo) {
		return getModelVariance(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);

		return computeVariance(als, swsInfo.getAlSampleSize());

	}

	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo) {

		return getModelCovariance(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);

		return computeCovariance(als, swsInfo.getAlSampleSize());

	}

	@Override
	public boolean[] getModelMask(SwsInfo swsInfo) {
		return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
	}

	@Override
	public boolean[] getModelMask(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

		/*
		 * ELSF: Initialize the full window to true (no data samples) and set
		 * the samples of the sub-window to false.
		 */
		boolean[] mask = new boolean[swsInfo.getTotalSamples()];

		Arrays.fill(mask, true);

		// The mask is row-major with the AC index fastest, so sample (al, ac) sits at al *
		// acSamples + ac. Only the sub-window becomes false.
		for (int alSampleIdx = alOffset; alSampleIdx < (alOffset + numAlSamplesSubWindow); alSampleIdx++) {
			for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
				int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
				mask[sampleIdx] = false;
			}
		}

		if (calUnit != null && elsfCalibrationSet != null && elsfCalibrationSet.getOpticalCorrections() != null) {

			/*
			 * ELSF: use the start time of the optical corrections as
			 * representative obmt.
			 */
			long obmtNs = elsfCalibrationSet.getOpticalCorrections().getStartTime();

			// This call uses the selection fields of calUnit and the start time of the optical
			// corrections as the representative obmt.
			ElsfSwsUtil.setModelMask1d(mask, swsInfo, alOffset, numAlSamplesSubWindow, calUnit.getSelFov(),
					calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), this.alSampler.getLocation(), obmtNs);
		}

		return mask;
	}

	/**
	 * Computes the LSF design matrix rows for the model.
	 * 
	 * @param alSampleLocs
	 *            The AL coordinate of the sample locations for which the
	 *            pixel-integrated LSF is computed. Assumed non-decreasing.
	 * @param pixPerSampleAl
	 *            The number of AL pixels in a sample.
	 * @param triSplines
	 *            the {@link Trispline}s of the enabled basis components. Not
	 *            null.
	 * @param enabledComponentIds
	 *            the ids of the enabled basis components in the subset. Not
	 *            null.
	 * @param nuEffNorm
	 *            the normalized effective wavenumber in the window
	 * @param acPosNorm
	 *            the normalized win_ac_pos in the window
	 * @param srcAcPosNorm
	 *            the normalized src_ac_loc in the window
	 * @param mask
	 *            the sample mask; rows are computed only for the samples where
	 *            it is true. Not null.
	 * @param dimNames
	 *            the array with the names of the spline dimensions, in the same
	 *            order used internally by the splines. Not null.
	 * @return the array of design matrix row arrays, one per input sample. The
	 *         value is null if the sample is not computed.
	 */
	public double[][] computeDesignMatrixRows(double[] alSampleLocs, int pixPerSampleAl, Trispline[] triSplines,
			short[] enabledComponentIds, double nuEffNorm, double acPosNorm, double srcAcPosNorm, boolean[] mask,
			DimensionName[] dimNames) {
		int nSamples = alSampleLocs.length;
		// Compute the basis components values without weights, to be used
		// later
		// along with the tri-spline coefficients for the design matrix rows.
		//
		// First index: 0=value, 1=first derivative
		// Second and third index follow the usual samples, base functions
		// structure.
		// For instance (basesPerSample,[0][i][0] returns the first sampled
		// base function at the (i+1)-th AL location in the window.
		double[][][] basesPerSample = new double[1][nSamples][totalNumComponents];
		computeBasesPerSample(alSampleLocs, pixPerSampleAl, basesPerSample, 0, false);

		// Compute the trisplines coefficients (one array per base)
		double[][] triSplinesCoeffsPerBase = new double[triSplines.length][];

		int nuEffDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WAVENUMBER);
		int acPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.WIN_AC_POS);
		int srcAcPosDimIdx = ArrayUtils.indexOf(dimNames, DimensionName.SRC_AC_LOC);

		double[] splineCoords = new double[dimNames.length];
		splineCoords[acPosDimIdx] = acPosNorm;
		splineCoords[nuEffDimIdx] = nuEffNorm;
		splineCoords[srcAcPosDimIdx] = srcAcPosNorm;
		int nPar = 0;
		for (int cIdx = 0; cIdx < triSplines.length; cIdx++) {
			// The coordinates are passed in the solutions' own dimension order, matching how the
			// splines were built.
			triSplines[cIdx].setTrisplineCoeffs(splineCoords[0], splineCoords[1], splineCoords[2], 0, 0, 0);
			triSplinesCoeffsPerBase[cIdx] = triSplines[cIdx].getTrisplineCoeffsArray();
			nPar += triSplinesCoeffsPerBase[cIdx].length;
		}

		// Fill the rows. In the design matrix there is one parameter per trispline
		// coefficient, and also per each sampled base function in the subset.
		double[][] rows = new double[nSamples][];
		for (int sIdx = 0; sIdx < nSamples; sIdx++) {
			// Samples where the mask is false are left as null rows.
			if (mask[sIdx]) {
				rows[sIdx] = new double[nPar];
				int totalParIdx = 0;
				for (int cIdx = 0; cIdx < triSplines.length; cIdx++) {
					int nParTriSpl = triSplinesCoeffsPerBase[cIdx].length;
					// Each parameter's entry is the trispline coefficient times the unweighted
					// sampled value of its component. Blocks are laid out in the order of the
					// triSplines array. For example, two components with 16 coefficients each give
					// rows of length 32.
					int k = enabledComponentIds[cIdx];
					for (int pIdx = 0; pIdx < nParTriSpl; pIdx++) {
						rows[sIdx][totalParIdx + pIdx] = triSplinesCoeffsPerBase[cIdx][pIdx]
								* basesPerSample[0][sIdx][k];
					}
					totalParIdx += nParTriSpl;
				}
			}
		}
		return rows;
	}


	@Override
	public double getAlShift() {
		return this.alShift;
	}

	@Override
	public void setSlcEnabled(boolean slcEnabled) {

		if (slcEnabled) {
			// Passing false is accepted and does nothing; only enabling signal level corrections
			// is rejected.
			throw new GaiaRuntimeException(
					"Signal Level Corrections are not supported by the " + getClass().getSimpleName());
		}
	}

	@Override
	public boolean getSlcEnabled() {
		return false;
	}

	@Override
	public boolean hasSlc() {
		return false;
	}

	/**
	 * Compute the pixel-integrated LSF value for a set of samples sub-window.
	 * 
	 * @param alSampleLocs
	 *            The AL coordinate of the sample locations for which the
	 *            pixel-integrated LSF is computed. Assumed non-decreasing.
	 * @param pixPerSampleAl
	 *            The number of AL pixels in a sample.
	 * @param lsfPerSample
	 *            The output array of LSF values. First index: 0=value,
	 *            1=function derivative. Second index: same as the Samples
	 *            sub-window.
	 * @param alOffset
	 *            Offset to be used when storing to output arrays.
	 * @param incDeriv
	 *            if not {@code true}, the array element lsfPerSample[1][:] will
	 *            not be modified
	 */
	private void computeLsfPerSample(final double[] alSampleLocs, final int pixPerSampleAl,
			final double[][] lsfPerSample, final int alOffset, final boolean incDeriv) {

		for (int alSampleIdx = 0; alSampleIdx < alSampleLocs.length; alSampleIdx++) {
			// Assume that the center is integer and have an even number of
			// pixels, then the first pixel center is displaced of 0.5 from the
			// location - 0.5*pixPerSampleAl
			final double firstPixelPosition = alSampleLocs[alSampleIdx] - 0.5 * pixPerSampleAl + 0.5;

			// Iterate over sampling pixels and compute values
			for (double pixelOffset = 0; pixelOffset < pixPerSampleAl; pixelOffset++) {
				final double alPixelLoc = firstPixelPosition + pixelOffset;

				// Accumulate the value and the derivative, including
				// the correction for the finite integration gate

				final double[] tmp = alSampler.computeValueAndFirstDerivativeIncSmear(alPixelLoc, this.alSmear);

				// Add the derivative and value to the sample array
				lsfPerSample[0][alSampleIdx + alOffset] += tmp[0];

				// When incDeriv is false, the derivative row is never touched, so a single-row
				// output array is enough.
				if (incDeriv)
					lsfPerSample[1][alSampleIdx + alOffset] += tmp[1];
			}
		}
	}

	/**
	 * Compute the pixel-integrated LSF values for the basis components (without
	 * their weights) and mean LSF.
	 * 
	 * @param alSampleLocs
	 *            The AL coordinate of the sample locations for which the
	 *            pixel-integrated LSF is computed. Assumed non-decreasing.
	 * @param pixPerSampleAl
	 *            The number of AL pixels in a sample.
	 * @param basesPerSample
	 *            The pre-allocated output array of LSF basis values. First
	 *            index: 0=value, 1=function derivative. Second index: sample
	 *            index. Third index: component index.
	 * @param alOffset
	 *            Offset to be used when storing to output arrays.
	 * @param incDeriv
	 *            if not {@code true}, the array elements basesPerSample[1][:]
	 *            will not be modified
	 */
	private void computeBasesPerSample(final double[] alSampleLocs, final int pixPerSampleAl,
			final double[][][] basesPerSample, final int alOffset, final boolean incDeriv) {
		// The current weights are cached and all weights are set to 1, so the per-base values are
		// unweighted. The cached weights are restored at the end.
		double[] weightsCache = alSampler.getBasisWeights();
		double[] weightsTmp = new double[totalNumComponents];
		Arrays.fill(weightsTmp, 1.);
		alSampler.setBasisWeights(weightsTmp);

		for (int alSampleIdx = 0; alSampleIdx < alSampleLocs.length; alSampleIdx++) {
			// Assume that the center is integer and have an even number of
			// pixels, then the first pixel center is displaced of 0.5 from the
			// location - 0.5*pixPerSampleAl
			final double firstPixelPosition = alSampleLocs[alSampleIdx] - 0.5 * pixPerSampleAl + 0.5;

			// Iterate over sampling pixels and compute values
			for (double pixelOffset = 0; pixelOffset < pixPerSampleAl; pixelOffset++) {
				final double alPixelLoc = firstPixelPosition + pixelOffset;

				final double[][] tmp = alSampler.computeValueAndFirstDerivativeIncSmearPerBase(alPixelLoc, this.alSmear);

				for (int bIdx = 0; bIdx < totalNumComponents; bIdx++) {
					basesPerSample[0][alSampleIdx + alOffset][bIdx] += tmp[bIdx][0];
					if (incDeriv)
						basesPerSample[1][alSampleIdx + alOffset][bIdx] += tmp[bIdx][1];
				}

			}

		}
		alSampler.setBasisWeights(weightsCache);
	}
}
