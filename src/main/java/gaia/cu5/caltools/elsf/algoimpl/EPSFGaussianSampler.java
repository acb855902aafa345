package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.numeric.stats.GaussianUtil;

import java.util.Arrays;

import org.apache.commons.statistics.distribution.NormalDistribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Separable Gaussian PSF sampler (independent AL and AC Gaussian LSFs), with
 * the AC LSF smeared according to the AC rate over the integration time.
 */
public class EPSFGaussianSampler implements EPSFSampler {

	/** Class logger */
	protected Logger logger = LoggerFactory.getLogger(gaia.cu5.caltools.elsf.algoimpl.EPSFGaussianSampler.class);

	private static final String METHOD_NOT_SUPPORTED = "Method is not supported by the "
			+ EPSFGaussianSampler.class.getSimpleName();

	/** Variance of the AL Gaussian LSF. */
	private static final double SIGMA2_AL = 0.935;

	/** Variance of the AC Gaussian LSF for zero AC smear. */
	private static final double SIGMA2_AC_ZERO_AC_SMEAR = 1.129;

	/** sqrt(sigma^2) in the case of zero AC smear. */
	private static final double SIGMA_AC_ZERO_AC_SMEAR = Math.sqrt(SIGMA2_AC_ZERO_AC_SMEAR);

	/** sqrt(2.0 * pi) */
	private static final double ROOT_TWO_PI = Math.sqrt(2.0 * Math.PI);

	/** Normal distribution for computation of area under the Gaussian. */
	private final NormalDistribution norm = NormalDistribution.of(0d, 1d);

	/**
	 * The PSF centre location along AL (fractional samples). The value has a
	 * default of 0.d as may be required when generating initial guesses.
	 */
	protected double alLocation;

	/**
	 * The PSF centre location along AC (fractional samples). The value has a
	 * default of 0.d as may be required when generating initial guesses.
	 */
	protected double acLocation;

	/**
	 * Observation paramaters from connected calibration unit and sample.
	 */
	protected ElsfObservationKey clampedObsKey;

	/**
	 * Precomputed value used for AC smear. This value is populated implicitly by
	 * method <code>setObsKey</code>.
	 */
	private double acSmear;

	/**
	 * Integration time for CU5. This is used to determine the AC smear in
	 * samples over an integration.
	 */
	private final double integrationTime;

	/**
	 * Constructor using a CalibrationUnit for the integration time.
	 * 
	 * @param obsKey
	 *            The ElsfObservationKey containing the observation parameters
	 *            to use to initialise the sampler.
	 * @param calUnit
	 *            The CalibrationUnit containing the calibration information
	 *            corresponding to the PSF being sampled.
	 */
	public EPSFGaussianSampler(ElsfObservationKey obsKey, CalibrationUnit calUnit) {
		// This must precede setObsKey, since the smear computed there reads integrationTime.
		integrationTime = calUnit.getSelGate().getIntegrationTimeAsSecs();
		setObsKey(obsKey);
	}

	/**
	 * Constructor using an ELSFSolutionKey for the integration time.
	 * 
	 * @param obsKey
	 *            The ElsfObservationKey containing the observation parameters
	 *            to use to initialise the sampler.
	 * @param solKey
	 *            The ELSFSolutionKey used in determining the relevant
	 *            calibration unit.
	 */
	public EPSFGaussianSampler(ElsfObservationKey obsKey, ElsfSolutionKey solKey) {
		this(obsKey, CalibrationUnitUtil.getCalibrationUnit(solKey));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#
	 * computeValueAndFirstDerivatives(double, double, int, int)
	 */
	@Override
	public double[] computeValueAndFirstDerivatives(final double al, final double ac, final int pixPerSampleAl,
			final int pixPerSampleAc) {
		double[][] tmp = this.computeValueAndFirstDerivatives(new double[] { al }, new double[] { ac }, pixPerSampleAl,
				pixPerSampleAc);
		// This unpacks the single-element result into the order value, dAL, dAC.
		return new double[] { tmp[0][0], tmp[1][0], tmp[2][0] };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#
	 * computeValueAndFirstDerivatives(double[], double[], int, int)
	 */
	@Override
	public double[][] computeValueAndFirstDerivatives(final double[] alsPerSample, final double[] acsPerSample,
			final int pixPerSampleAl, final int pixPerSampleAc) {
		// There are three rows (value, dAL, dAC), each with one entry per AL x AC combination in
		// AL-major order.
		double[][] psf = new double[3][alsPerSample.length * acsPerSample.length];
		computePsfPerSample(alsPerSample, acsPerSample, pixPerSampleAl, pixPerSampleAc, psf, 0, true);
		return psf;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#computeValue(double[],
	 * double[], int, int)
	 */
	@Override
	public double[] computeValue(final double als[], final double acs[], final int pixPerSampleAl,
			final int pixPerSampleAc) {
		return computeValueAndFirstDerivatives(als, acs, pixPerSampleAl, pixPerSampleAc)[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#setObsKey(gaia.cu5.caltools.elsf
	 * .dm.ElsfObservationKey)
	 */
	@Override
	public void setObsKey(ElsfObservationKey obsKey) {
		// A null key leaves the previous smear and key unchanged. For a new instance this means a
		// smear of 0, so the unsmeared Gaussian is used, and getClampedObsKey returns null.
		if (obsKey != null) {
			// The AC smear is the distance travelled AC during one integration. Its sign is
			// dropped because the top-hat is symmetric. integrationTime must already be set, which
			// is why the constructor assigns it before calling this method.
			acSmear = Math.abs(obsKey.getAcRate()) * integrationTime;
			clampedObsKey = new ElsfObservationKeyImpl(obsKey);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#setALLocation(double)
	 */
	@Override
	public void setALLocation(double alLoc) {
		alLocation = alLoc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getALLocation()
	 */
	@Override
	public double getALLocation() {
		return alLocation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#setACLocation(double)
	 */
	@Override
	public void setACLocation(double acLoc) {
		acLocation = acLoc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getACLocation()
	 */
	@Override
	public double getACLocation() {
		return acLocation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#
	 * getModelSamplesAndDerivatives(gaia.cu1.tools.satellite.sws.SwsInfo)
	 */
	@Override
	public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
		return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#
	 * getModelSamplesAndDerivatives
	 * (gaia.cu1.tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[][] getModelSamplesAndDerivatives(final SwsInfo swsInfo, final int alOffset,
			final int numAlSamplesSubWindow) {

		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

		// Compute locations
		final double[] als = ElsfSwsUtil.getSampleLocs(swsInfo, false, alOffset, numAlSamplesSubWindow);
		final double[] acs = ElsfSwsUtil.getSampleLocs(swsInfo, true, 0, swsInfo.getAcSamples());

		// Compute model
		double[][] psf = new double[3][swsInfo.getTotalSamples()];
		computePsfPerSample(als, acs, swsInfo.getAlSampleSize(), swsInfo.getAcSampleSize(), psf, alOffset, true);

		return psf;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelName()
	 */
	@Override
	public String getModelName() {
		return "EPSF Gaussian sampler";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#
	 * getObsParamsAreClamped()
	 */
	@Override
	public boolean getObsParamsAreClamped() {
		// No clamping is applied, so the key from getClampedObsKey is an unchanged copy of the one
		// supplied.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#getClampedObsKey()
	 */
	@Override
	public ElsfObservationKey getClampedObsKey() {
		return clampedObsKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelVariance(gaia.cu1.
	 * tools.satellite.sws.SwsInfo)
	 */
	@Override
	public double[] getModelVariance(SwsInfo swsInfo) {
		throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelVariance(gaia.cu1.
	 * tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelCovariance(gaia.cu1.
	 * tools.satellite.sws.SwsInfo)
	 */
	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo) {
		throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelCovariance(gaia.cu1.
	 * tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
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
		return getModelSamplesAndDerivatives(swsInfo)[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getModelSamples(gaia.cu1.
	 * tools.satellite.sws.SwsInfo, int, int)
	 */
	@Override
	public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
		return getModelSamplesAndDerivatives(swsInfo, alOffset, numAlSamplesSubWindow)[0];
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
		throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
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
		throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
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

		ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
		boolean[] mask = new boolean[swsInfo.getTotalSamples()];

		// Samples outside the AL sub-window are masked (true), and samples inside it are unmasked
		// (false).
		Arrays.fill(mask, true);

		// Set mask
		for (int alSampleIdx = alOffset; alSampleIdx < (alOffset + numAlSamplesSubWindow); ++alSampleIdx) {
			for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); ++acSampleIdx) {
				// The index uses the same AL-major layout as the model samples.
				final int sampleIdx = (alSampleIdx * swsInfo.getAcSamples() + acSampleIdx);
				mask[sampleIdx] = false;
			}
		}
		return mask;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getAlAcShifts()
	 */
	@Override
	public double[] getAlAcShifts() {
		// This model applies no AL or AC shifts.
		return new double[] { 0d, 0d };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gaia.cu5.caltools.elsf.algo.EPSFSampler#setSlcEnabled(boolean)
	 */
	@Override
	public void setSlcEnabled(boolean slcEnabled) {
		// Disabling SLC is accepted as a no-op; only enabling it is rejected.
		if (slcEnabled) {
			throw new GaiaRuntimeException("Signal Level Corrections are not supported by the "
					+ this.getClass().getSimpleName());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#getSlcEnabled()
	 */
	@Override
	public boolean getSlcEnabled() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gaia.cu5.caltools.elsf.algo.EPSFSampler#hasSlc()
	 */
	@Override
	public boolean hasSlc() {
		return false;
	}

	/**
	 * Computes PSF and derivatives for an arbitrary set of sample locations.
	 * 
	 * @param alSampleLocs
	 *            AL sample locations.
	 * @param acSampleLocs
	 *            AC sample locations.
	 * @param pixPerSampleAl
	 *            Number of subsampling pixels in AL
	 * @param pixPerSampleAc
	 *            Number of subsampling pixels in AC
	 * @param psfPerSample
	 *            Output PSF model, where:
	 * 
	 *            <ul>
	 *            <li>dim 0: PSF</li>
	 *            <li>dim 1: dPSF/dAL</li>
	 *            <li>dim 2: dPSF/dAC</li>
	 *            </ul>
	 * 
	 * @param alOffset
	 *            AL offset from SWS window
	 * @param incDerivs
	 *            Include derivatives?
	 */
	private void computePsfPerSample(final double[] alSampleLocs, final double[] acSampleLocs, final int pixPerSampleAl,
			final int pixPerSampleAc, final double[][] psfPerSample, final int alOffset, final boolean incDerivs) {

		// Compute AL and AC LSFs
		int nDims = 1;
		if (incDerivs)
			nDims = 2;
		double[][] alLsfPerSample = new double[nDims][alSampleLocs.length];
		double[][] acLsfPerSample = new double[nDims][acSampleLocs.length];

		final double[] alPixelLocs = ElsfSwsUtil.getSubSampleLocs(alSampleLocs, pixPerSampleAl, 1d);
		final double[] acPixelLocs = ElsfSwsUtil.getSubSampleLocs(acSampleLocs, pixPerSampleAc, 1d);

		for (int alIdx = 0; alIdx < alPixelLocs.length; ++alIdx) {

			// Integer division folds pixPerSampleAl consecutive subsample pixels into one sample,
			// so the subsample array must hold exactly pixPerSampleAl entries per AL sample. The
			// per-pixel Gaussians are summed, not averaged.
			final int alSampleIdx = alIdx / pixPerSampleAl;
			final double[] lsfPerPixel = GaussianUtil.getGaussianValueAndFirstDerivative(alPixelLocs[alIdx],
					alLocation, SIGMA2_AL);

			alLsfPerSample[0][alSampleIdx] += lsfPerPixel[0];
			if (incDerivs)
				alLsfPerSample[1][alSampleIdx] += lsfPerPixel[1];
		}
		for (int acIdx = 0; acIdx < acPixelLocs.length; ++acIdx) {

			// As with AL, pixPerSampleAc pixel values are summed into each AC sample.
			final int acSampleIdx = acIdx / pixPerSampleAc;
			double[] lsfPerPixel = null;

			// Below 1E-9 the smeared formula would divide by a near-zero acSmear, so the plain
			// Gaussian is used instead; acSmear is never negative because setObsKey takes the
			// absolute AC rate.
			if (acSmear < 1E-9) {
				lsfPerPixel = GaussianUtil.getGaussianValueAndFirstDerivative(acPixelLocs[acIdx], acLocation,
						SIGMA2_AC_ZERO_AC_SMEAR);
			} else {

				// Gaussian convolved with a top-hat of width acSmear
				double a = (acPixelLocs[acIdx] - acLocation - acSmear / 2d) / SIGMA_AC_ZERO_AC_SMEAR;
				double b = (acPixelLocs[acIdx] - acLocation + acSmear / 2d) / SIGMA_AC_ZERO_AC_SMEAR;

				// The value is the mean of the Gaussian over [x - acSmear/2, x + acSmear/2]: the
				// difference of the two standard normal CDFs, divided by the top-hat width. For
				// example, with acSmear 2 and a pixel at the centre, a and b are about -0.941 and
				// +0.941, giving roughly 0.653 / 2 = 0.327.
				double value = (norm.cumulativeProbability(b) - norm.cumulativeProbability(a)) / acSmear;
				// This is the derivative of the value with respect to the pixel position x, not
				// acLocation: d/dx Phi((x-Loc±s/2)/sigma) = phi(.)/sigma, so the terms appear in
				// the order exp(b) minus exp(a), scaled by 1/(sqrt(2 pi) * acSmear * sigma).
				double deriv = (Math.exp(-b * b / 2d) - Math.exp(-a * a / 2d))
						/ (ROOT_TWO_PI * acSmear * SIGMA_AC_ZERO_AC_SMEAR);
				lsfPerPixel = new double[] { value, deriv };
			}

			acLsfPerSample[0][acSampleIdx] += lsfPerPixel[0];
			if (incDerivs)
				acLsfPerSample[1][acSampleIdx] += lsfPerPixel[1];
		}

		// Compute overall PSF
		for (int alSampleIdx = 0; alSampleIdx < alSampleLocs.length; ++alSampleIdx) {
			for (int acSampleIdx = 0; acSampleIdx < acSampleLocs.length; ++acSampleIdx) {

				// The output is AL-major with the AC index varying fastest. alOffset shifts the
				// rows so that a sub-window lands at its own position in the full window array.
				// For example, with 5 AC samples, AL row 0 and alOffset 3, the row starts at index
				// 15. Entries outside the sub-window stay zero.
				final int sampleIdx = (alSampleIdx + alOffset) * acSampleLocs.length + acSampleIdx;

				// The PSF is separable: the product of the AL and AC LSFs. Each derivative
				// therefore differentiates only its own factor.
				psfPerSample[0][sampleIdx] = alLsfPerSample[0][alSampleIdx] * acLsfPerSample[0][acSampleIdx];
				if (incDerivs) {
					psfPerSample[1][sampleIdx] = alLsfPerSample[1][alSampleIdx] * acLsfPerSample[0][acSampleIdx];
					psfPerSample[2][sampleIdx] = alLsfPerSample[0][alSampleIdx] * acLsfPerSample[1][acSampleIdx];
				}
			}
		}
	}
}
