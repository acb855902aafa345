package gaia.cu5.caltools.elsf.model;

import static java.lang.Math.abs;
import static java.lang.Math.pow;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.lsf.ModelCore;
import gaia.cu5.caltools.elsf.util.LsfModelUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculate the line-spread function value for a given position using the
 * LL088 model. This is just the 1D version: a linear combination of basis
 * functions, each made of biquartic B-splines plus left and right tail
 * functions.
 */
public class Ll088SubsetCore implements ModelCore {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Ll088SubsetCore.class);

	/**
	 * Error message when {@link #isInitialised} is {@code false}.
	 */
	private static final String ERR_NOT_INIT = "LL088SubsetCore not initialised; check basis coefficients and "
			+ "weights have been set!";

	/**
	 * Model name.
	 */
	private static final Model MODEL = Model.LL088;

	/**
	 * The number of biquartic B-Splines that overlap any position in the
	 * model.
	 */
	private static final int BASIS_BSPLINE_ORDER = 6;

	/**
	 * The number of basis functions combined in the LL088 LSF.
	 */
	private int basisNumber;
	/**
	 * The number of biquartic B-Splines in the model.
	 */
	private int biquarticSplinesNumber;
	/**
	 * The centre of the B-Spline knot range, (n - 1) * h / 2 for n splines
	 * with spacing h.
	 */
	private double biquarticSplineKnotCentre;
	/**
	 * The last knot.
	 */
	private double finalKnot;

	/**
	 * The spacing of the biquartic B-Splines centers @f$h@f$.
	 */
	private double biquarticSplineKnotSpacing;
	/**
	 * Alpha parameter for the tail functions.
	 */
	private double alpha;
	/**
	 * Beta parameter for the tail functions.
	 */
	private double beta;
	/**
	 * Gamma1 parameter for the tail functions.
	 */
	private double gamma1;
	/**
	 * Gamma2 parameter for the tail functions.
	 */
	private double gamma2;
	/**
	 * Gamma3 parameter for the tail functions.
	 */
	private double gamma3;
	/**
	 * The spline amplitudes c<sub>iℓ</sub> for each basis function i and
	 * B spline ℓ.
	 */
	private double[][] biquarticSplineAmplitudes;
	/**
	 * The tail coefficients on the right side,
	 * k<sub>i</sub><sup>+</sup>.
	 */
	private double[] rightTailAmplitudes;
	/**
	 * The tail coefficients on the left side,
	 * k<sub>i</sub><sup>−</sup>.
	 */
	private double[] leftTailAmplitudes;

	/**
	 * Flag to indicate whether everything was initialised
	 * correctly.
	 */
	private boolean isInitialised;

	/**
	 * The location, e.g. along scan, across scan, along FoV, etc.
	 */
	private double location;

	/**
	 * The weights of the basis functions. The order must be equal to
	 * {@link #biquarticSplineAmplitudes} and {@link #rightTailAmplitudes} and
	 * {@link #leftTailAmplitudes}, E.g. basisWeights[idx] goes with
	 * biquarticSplineAmplitudes[idx].
	 * <p>
	 */
	private double[] basisWeights;

	/**
	 * Linear combination of biquartic spline amplitudes, for performance reasons.
	 */
	private double[] bsplineFactor;
	/**
	 * Linear combination of right tail amplitudes, for performance reasons.
	 */
	private double tailRightFactor;
	/**
	 * Linear combination of left tail amplitudes, for performance reasons.
	 */
	private double tailLeftFactor;

	/**
	 * Set the basis weights. This is the weight of every basis function used to
	 * construct the PSF.
	 *
	 * @param basisWeights
	 *            The order must match the order for which the coefficients were
	 *            set with <pre> {@link #setBasisCoefficients(BasisComponent1D...)} </pre> e.g.
	 *            amplitudes(idx) associated with weights(idx)
	 */
	public void setBasisWeights(double[] basisWeights) {
		// The array is cloned, so later edits to the caller's array do not change the weights. The
		// combined factors are rebuilt at once from the coefficients present at this moment.
		// setBasisCoefficients does not rebuild them, so the weights must be set again after any
		// change of coefficients.
		this.basisWeights = basisWeights.clone();
		// This also sets isInitialised to true, even when no coefficients were set (basisNumber is
		// 0). In that case every factor is empty and every sum is zero.
		computeLinearCombinationFactors();
	}

	/**
	 * @return The weights
	 */
	public double[] getBasisWeights() {
		// A clone is returned, so callers cannot change the weights behind the cached factors.
		// This throws if no weights were ever set.
		return basisWeights.clone();
	}

	/**
	 * Set the PSF/LSF location (e.g along scan, across scan, or along FoV)
	 *
	 * @param location
	 *            The location, e.g. along scan, across scan, or along FoV.
	 */
	public void setLocation(double location) {
		this.location = location;
	}

	/**
	 * @return The location
	 */
	public double getLocation() {
		return location;
	}

	/**
	 * Set the list of {@link BasisComponent1D}s, where each coresponds to a
	 * basis function with associated coefficients.
	 * <p>
	 *
	 * The order of the coefficients is the order of the basis functions, where
	 * bases must be provided in the same order as the weights (see
	 * {@link #setBasisWeights(double[])}).
	 *
	 * @param bases The {@link BasisComponent1D} definitions
	 */
	public void setBasisCoefficients(BasisComponent1D... bases) {

		// An empty argument list returns silently and leaves any coefficients already set
		// untouched.
		if (bases.length == 0) {
			return;
		}

		// sanity checks. Alpha, Beta and Knot spacing must be the same
		// in all bases.
		double alphaToSet = bases[0].getAlpha();
		double betaToSet = bases[0].getBeta();
		double biquarticSplineKnotSpacingToSet = bases[0].getBiquarticSplineKnotSpacing();

		double[][] biquarticSplineAmplitudesToSet = new double[bases.length][];
		double[] leftTailAmplitudesToSet = new double[bases.length];
		double[] rightTailAmplitudesToSet = new double[bases.length];

		for (int i = 0; i < bases.length; i++) {
			// Doubles are compared with exact equality, so every base must carry the same alpha,
			// beta and spacing values bit for bit.
			if (bases[i].getAlpha() != alphaToSet || bases[i].getBeta() != betaToSet
					|| bases[i].getBiquarticSplineKnotSpacing() != biquarticSplineKnotSpacingToSet) {
				String message = "All 1D bases must use the same configuration of alpha/beta/biquarticSplineKnotSpacing!"
						+ " Expected: %f / %f / %f, found %f / %f / %f in component %d";
				throw new GaiaFailure(String.format(message, alphaToSet, betaToSet, biquarticSplineKnotSpacingToSet,
						bases[i].getAlpha(), bases[i].getBeta(), bases[i].getBiquarticSplineKnotSpacing(),
						bases[i].getComponentId()));
			}
			// The amplitude arrays are kept by reference, not copied.
			biquarticSplineAmplitudesToSet[i] = bases[i].getBiquarticSplineAmplitudes();
			leftTailAmplitudesToSet[i] = bases[i].getTailLeft();
			rightTailAmplitudesToSet[i] = bases[i].getTailRight();
		}

		// now call the method that deals with raw double[][] coefficient input
		setBasisCoefficients(alphaToSet, betaToSet, biquarticSplineKnotSpacingToSet, biquarticSplineAmplitudesToSet,
				leftTailAmplitudesToSet, rightTailAmplitudesToSet);

	}

	/**
	 * Set the coefficients of the LL088 model.
	 * <p>
	 * The coefficients are for a set of {@link #basisNumber} model/basis
	 * functions, thus arrays must be of equal lengths. In addition, the
	 * amplitude arrays must have a length of {@link #biquarticSplinesNumber}.
	 * <p>
	 *
	 * @param alphaToSet
	 *            Parameter α.
	 * @param betaToSet
	 *            Parameter β.
	 * @param biquarticSplineKnotSpacingToSet
	 *            Parameter h<sub>S</sub>.
	 * @param biquarticSplineAmplitudesToSet
	 *            The spline amplitudes c<sub>iℓ</sub> for each basis function i
	 *            and B spline ℓ. This parameter is never modified.
	 * @param leftTailAmplitudesToSet
	 *            The tail coefficients on the left side, k<sub>−</sub>.
	 * @param rightTailAmplitudesToSet
	 *            The tail coefficients on the right side, k<sub>+</sub>
	 */
	public void setBasisCoefficients(double alphaToSet, double betaToSet, double biquarticSplineKnotSpacingToSet,
			double[][] biquarticSplineAmplitudesToSet, double[] leftTailAmplitudesToSet,
			double[] rightTailAmplitudesToSet) {

		// The parameters are updated on every call, so the same instance can be
		// used to evaluate different LSFs.

		basisNumber = biquarticSplineAmplitudesToSet.length;
		// An empty outer array fails here with an index exception, before the sanity checks below
		// run.
		biquarticSplinesNumber = biquarticSplineAmplitudesToSet[0].length;
		// The spacing is stored before it is validated. If validation fails below, this field has
		// already changed while the other fields keep their old values.
		biquarticSplineKnotSpacing = biquarticSplineKnotSpacingToSet;

		// sanity checks
		if (basisNumber != leftTailAmplitudesToSet.length || basisNumber != rightTailAmplitudesToSet.length) {
			// Every basis needs exactly one left and one right tail amplitude.
			String message = "Inconsistent number of biquartic spline bases and tail functions: %d / %d / %d";
			throw new GaiaFailure(
					String.format(message, basisNumber, leftTailAmplitudesToSet.length, rightTailAmplitudesToSet.length));
		}

		for (int i = 0; i < basisNumber; i++) {
			// All bases must share the number of splines of the first base, because bsplineFactor
			// is indexed per spline across bases.
			if (biquarticSplineAmplitudesToSet[i].length != biquarticSplinesNumber) {
				String message = "All biquartic spline bases must have the same number of segments! Expected %d, "
						+ "found %d for component %d";
				throw new GaiaFailure(String.format(message, biquarticSplinesNumber,
						biquarticSplineAmplitudesToSet[i].length, i));
			}

		}

		// This rejects NaN, infinities, zero and negatives. A zero spacing would make the knot
		// index u / h and the factor 0.5 / h infinite.
		if (Double.isFinite(biquarticSplineKnotSpacingToSet) == false || biquarticSplineKnotSpacingToSet <= 0.0) {
			throw new GaiaFailure("Illegal biquartic spline knot spacing: " + biquarticSplineKnotSpacingToSet);
		}

		// Alpha and beta are taken as given. The evaluation code treats the interval |x -
		// location| < beta as the spline region.
		alpha = alphaToSet;
		beta = betaToSet;

		// expand tail coefficients
		double[] tailCoeffs = LsfModelUtil.computeLL088TailCoeffs(alpha, beta);

		// The three tail coefficients are cached here so that each evaluation only copies them
		// into the array passed to LsfModelUtil.
		gamma1 = tailCoeffs[0];
		gamma2 = tailCoeffs[1];
		gamma3 = tailCoeffs[2];
		// Example: n = 10 splines with h = 0.5 give a centre of 9 * 0.5 / 2 = 2.25. This centre
		// shifts a position relative to location into the non-negative knot coordinate u.
		biquarticSplineKnotCentre = (biquarticSplinesNumber - 1) * biquarticSplineKnotSpacing / 2.0;
		// the last knot lies three knot spacings beyond the centre
		finalKnot = biquarticSplineKnotCentre + 3.0 * biquarticSplineKnotSpacing;
		// store coefficients
		biquarticSplineAmplitudes = biquarticSplineAmplitudesToSet;
		rightTailAmplitudes = rightTailAmplitudesToSet;
		leftTailAmplitudes = leftTailAmplitudesToSet;

	}

	/**
	 * @return The number of knots, i.e. {@link #biquarticSplinesNumber} plus
	 *         {@link #BASIS_BSPLINE_ORDER}
	 */
	public int getKnotsN() {
		// Example: 10 splines give 16 knots.
		return biquarticSplinesNumber + BASIS_BSPLINE_ORDER;
	}

	/**
	 * @return {@link #biquarticSplineKnotSpacing}
	 */
	public double getSplineKnotSpacing() {
		return biquarticSplineKnotSpacing;
	}

	/**
	 * Compute the linear combination factors bspline and tail to avoid doing
	 * this for every point!!
	 */
	private void computeLinearCombinationFactors() {

		// one factor per bspline and one for each tail
		bsplineFactor = new double[biquarticSplinesNumber];
		tailRightFactor = 0.0;
		tailLeftFactor = 0.0;

		// loop over all model components, as defined by basis function/weight
		for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {

			// loop over all spline amplitudes
			for (int biquarticSplineIdx = 0; biquarticSplineIdx < biquarticSplinesNumber; biquarticSplineIdx++) {
				// bsplineFactor[l] = sum over i of w[i] * c[i][l].
				bsplineFactor[biquarticSplineIdx] += basisWeights[basisCompIdx]
						* biquarticSplineAmplitudes[basisCompIdx][biquarticSplineIdx];
			}
			// update tail coefficients
			tailRightFactor += basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
			tailLeftFactor += basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
		}
		// we are ready for business!
		isInitialised = true;
	}

	/**
	 * Evaluate function. Since the splines are defined only between
	 * {@link #beta}::{@link #beta} the function will return the left/right tail
	 * function values for negative/non-negative positions.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The function value
	 */
	public double computeValue(double x) {
		return computeValueAndFirstDerivative(x)[0];
	}

	/**
	 * Evaluate first derivative of function. Since the splines are defined only
	 * between {@link #beta}::{@link #beta} the function will return the left/right
	 * tail function values for negative/non-negative positions.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The function values, the first entry in the result array gives the
	 *         function value, the second entry is the first derivative.
	 */
	public double[] computeValueAndFirstDerivative(double x) {

		// This only logs; the evaluation still runs with whatever fields are present.
		if (isInitialised == false) {
			LOGGER.error(ERR_NOT_INIT);
		}

		double[] tail = null;

		// A position exactly at location takes the right tail.
		if (x - location < 0) {
			tail = getLeftTailFunction(x, true, false);
		} else {
			tail = getRightTailFunction(x, true, false);
		}

		/*
		 * next, the spline part
		 */
		double y0 = 0.0;
		double y1 = 0.0;

		// The test is strict: at exactly |x - location| == beta only the tail part contributes.
		if (Math.abs(x - location) < beta) {
			final double u = (x - location) + biquarticSplineKnotCentre;

			// knot at or left of u
			final int knotLeft = (int) Math.floor(u / biquarticSplineKnotSpacing);

			// B-Splines support : K0::K6 : between K0 and K6
			final int knotStart = (knotLeft > (BASIS_BSPLINE_ORDER - 4)) ? (knotLeft - (BASIS_BSPLINE_ORDER - 4)) : 0; // -2
			// This clamps at the spline count so indices stay below biquarticSplinesNumber near
			// the upper edge.
			final int knotEnd = (knotLeft + (BASIS_BSPLINE_ORDER - 2) < biquarticSplinesNumber)
					? knotLeft + (BASIS_BSPLINE_ORDER - 2)
					: biquarticSplinesNumber; // +4

			// local coordinate z within the knot interval
			double z = u - knotLeft * biquarticSplineKnotSpacing;
			// Scaling by 0.5 / h maps one knot interval of width h onto z in [0, 0.5). In the
			// example, z = (2.55 - 2.5) * 1 = 0.05.
			final double factor = 0.5 / biquarticSplineKnotSpacing;
			z *= factor;

			final double[] bq0 = new double[6];
			final double[] bq1 = new double[6];
			BiQuarticBSplineProcessor.biQuarticBSplineProcessor(z, bq0, bq1);

			// scale first derivative back to the x coordinate
			for (int i = 0; i < 6; i++) {
				// Chain rule: d/dx = d/dz * dz/dx, and dz/dx = 0.5 / h.
				bq1[i] *= factor;
			}

			int knotBasis = knotStart;
			// offset into the local B-spline values
			int knotBs = knotStart - (knotLeft - (BASIS_BSPLINE_ORDER - 4));

			for (; knotBasis < knotEnd; knotBasis++, knotBs++) {
				final double f = bsplineFactor[knotBasis];
				y0 += bq0[knotBs] * f;
				y1 += bq1[knotBs] * f;
			}
		}

		// The tail is always added, including inside the spline region; the tail function supplies
		// its own value there.
		final double lsf0 = y0 + tail[0];
		final double lsf1 = y1 + tail[1];

		return new double[] { lsf0, lsf1 };
	}

	/**
	 * Evaluate first and second derivative of the function. Since the splines are
	 * defined only between {@link #beta}::{@link #beta} the function will return
	 * the left/right tail function values for negative/non-negative positions.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The function values, the first entry in the result array gives the
	 *         function value, the second entry is the first derivative and the
	 *         third entry is the second derivative.
	 */
	public double[] computeValueAndFirstSecondDerivatives(double x) {

		if (isInitialised == false) {
			LOGGER.error(ERR_NOT_INIT);
		}

		double[] tail = null;

		if (x - location < 0) {
			tail = getLeftTailFunction(x, true, true);
		} else {
			tail = getRightTailFunction(x, true, true);
		}

		/*
		 * next, the spline part
		 */
		double y0 = 0.0;
		double y1 = 0.0;
		double y2 = 0.0;

		if (Math.abs(x - location) < beta) {
			final double u = (x - location) + biquarticSplineKnotCentre;

			// knot at or left of u
			final int knotLeft = (int) Math.floor(u / biquarticSplineKnotSpacing);
			// B-Splines support : K0::K6 : between K0 and K6
			final int knotStart = (knotLeft > (BASIS_BSPLINE_ORDER - 4)) ? (knotLeft - (BASIS_BSPLINE_ORDER - 4)) : 0; // -2
			final int knotEnd = (knotLeft + (BASIS_BSPLINE_ORDER - 2) < biquarticSplinesNumber)
					? knotLeft + (BASIS_BSPLINE_ORDER - 2)
					: biquarticSplinesNumber; // +4

			// local coordinate z within the knot interval
			double z = u - knotLeft * biquarticSplineKnotSpacing;
			final double factor = 0.5 / biquarticSplineKnotSpacing;
			z *= factor;
			// need also the second derivatives
			final double[] bq0 = new double[6];
			final double[] bq1 = new double[6];
			final double[] bq2 = new double[6];
			BiQuarticBSplineProcessor.biQuarticBSplineProcessor(z, bq0, bq1, bq2);
			// scale first derivative back to the x coordinate
			for (int i = 0; i < 6; i++) {
				bq1[i] *= factor;
			}
			// scale second derivative back to the x coordinate
			for (int i = 0; i < 6; i++) {
				// The second derivative scales with the square of dz/dx.
				bq2[i] *= (factor * factor);
			}

			int knotBasis = knotStart;
			// offset into the local B-spline values
			int knotBs = knotStart - (knotLeft - (BASIS_BSPLINE_ORDER - 4));

			for (; knotBasis < knotEnd; knotBasis++, knotBs++) {
				final double f = bsplineFactor[knotBasis];
				y0 += bq0[knotBs] * f;
				y1 += bq1[knotBs] * f;
				y2 += bq2[knotBs] * f;
			}
		}
		final double lsf0 = y0 + tail[0];
		final double lsf1 = y1 + tail[1];
		final double lsf2 = y2 + tail[2];
		return new double[] { lsf0, lsf1, lsf2 };
	}

	/**
	 * Evaluate function for each basis component separately. Since the splines are
	 * defined only between {@link #beta}::{@link #beta} the function will return
	 * the left/right tail function values for negative/non-negative positions.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The function value, weighted by each component; the first index
	 *         corresponds to basis index idx, second index is for value (only; the
	 *         size of the second index is 1)
	 */
	public double[][] computeValuePerBase(double x) {

		// The result is sized from the weights but filled only up to basisNumber. The weights must
		// be set before calling, or this throws.
		double[][] result = new double[basisWeights.length][1];

		if (isInitialised == false) {
			LOGGER.error(ERR_NOT_INIT);
		}

		if (x - location < 0) {
			// The unscaled tail is weighted per component here, instead of with the combined
			// tailLeftFactor.
			double[] tail = LsfModelUtil.getLeftTailFunction(x - location, alpha, beta, new double[] { gamma1, gamma2, gamma3 }, false, false);
			// tail contribution of each component
			for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
				result[basisCompIdx][0] += tail[0] * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
			}

		} else {
			double[] tail = LsfModelUtil.getRightTailFunction(x - location, alpha, beta, new double[] { gamma1, gamma2, gamma3 }, false, false);

			// tail contribution of each component
			for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
				result[basisCompIdx][0] += tail[0] * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
			}
		}

		/*
		 * next, the spline part
		 */
		if (Math.abs(x - location) < beta) {
			final double u = (x - location) + biquarticSplineKnotCentre;

			// knot at or left of u
			final int knotLeft = (int) Math.floor(u / biquarticSplineKnotSpacing);

			// B-Splines support : K0::K6 : between K0 and K6
			final int knotStart = (knotLeft > (BASIS_BSPLINE_ORDER - 4)) ? (knotLeft - (BASIS_BSPLINE_ORDER - 4)) : 0; // -2
			final int knotEnd = (knotLeft + (BASIS_BSPLINE_ORDER - 2) < biquarticSplinesNumber)
					? knotLeft + (BASIS_BSPLINE_ORDER - 2)
					: biquarticSplinesNumber; // +4

			// local coordinate z within the knot interval
			double z = u - knotLeft * biquarticSplineKnotSpacing;
			final double factor = 0.5 / biquarticSplineKnotSpacing;
			z *= factor;

			final double[] bq0 = new double[6];
			BiQuarticBSplineProcessor.biQuarticBSplineProcessor(z, bq0);

			int biquarticSplineIdx = knotStart;
			// offset into the local B-spline values
			int knotBs = knotStart - (knotLeft - (BASIS_BSPLINE_ORDER - 4));

			for (; biquarticSplineIdx < knotEnd; biquarticSplineIdx++, knotBs++) {

				for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
					// Summed over components, these entries reproduce the spline part of
					// computeValue.
					result[basisCompIdx][0] += bq0[knotBs] * basisWeights[basisCompIdx]
							* biquarticSplineAmplitudes[basisCompIdx][biquarticSplineIdx];
				}

			}

		}
		return result;
	}

	/**
	 * Compute function and value for each basis component separately. Since the
	 * splines are defined only between {@link #beta}::{@link #beta} the function
	 * will return the left/right tail function values for negative/non-negative
	 * positions.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The function value and the first derivative, weighted by each
	 *         component; the first index corresponds to basis index idx, second
	 *         index is function (0) and first derivate (1)
	 */
	public double[][] computeValueAndFirstDerivativePerBase(double x) {

		// Entry [i][0] holds the value and [i][1] the first derivative of component i.
		double[][] result = new double[basisWeights.length][2];

		if (isInitialised == false) {
			LOGGER.error(ERR_NOT_INIT);
		}

		if (x - location < 0) {
			double[] tail = LsfModelUtil.getLeftTailFunction(x - location, alpha, beta, new double[] { gamma1, gamma2, gamma3 }, true, false);
			// tail contribution of each component
			for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
				result[basisCompIdx][0] += tail[0] * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
				result[basisCompIdx][1] += tail[1] * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
			}

		} else {

			double[] tail = LsfModelUtil.getRightTailFunction(x - location, alpha, beta, new double[] { gamma1, gamma2, gamma3 }, true, false);

			// tail contribution of each component
			for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
				result[basisCompIdx][0] += tail[0] * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
				result[basisCompIdx][1] += tail[1] * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
			}
		}

		/*
		 * next, the spline part
		 */
		if (Math.abs(x - location) < beta) {
			final double u = (x - location) + biquarticSplineKnotCentre;

			// knot at or left of u
			final int knotLeft = (int) Math.floor(u / biquarticSplineKnotSpacing);

			// B-Splines support : K0::K6 : between K0 and K6
			final int knotStart = (knotLeft > (BASIS_BSPLINE_ORDER - 4)) ? (knotLeft - (BASIS_BSPLINE_ORDER - 4)) : 0; // -2
			final int knotEnd = (knotLeft + (BASIS_BSPLINE_ORDER - 2) < biquarticSplinesNumber)
					? knotLeft + (BASIS_BSPLINE_ORDER - 2)
					: biquarticSplinesNumber; // +4

			// local coordinate z within the knot interval
			double z = u - knotLeft * biquarticSplineKnotSpacing;
			final double factor = 0.5 / biquarticSplineKnotSpacing;
			z *= factor;

			final double[] bq0 = new double[6];
			final double[] bq1 = new double[6];
			BiQuarticBSplineProcessor.biQuarticBSplineProcessor(z, bq0, bq1);

			// scale first derivative back to the x coordinate
			for (int i = 0; i < 6; i++) {
				bq1[i] *= factor;
			}

			int biquarticSplineIdx = knotStart;
			// offset into the local B-spline values
			int knotBs = knotStart - (knotLeft - (BASIS_BSPLINE_ORDER - 4));

			for (; biquarticSplineIdx < knotEnd; biquarticSplineIdx++, knotBs++) {

				for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
					result[basisCompIdx][0] += bq0[knotBs] * basisWeights[basisCompIdx]
							* biquarticSplineAmplitudes[basisCompIdx][biquarticSplineIdx];
					result[basisCompIdx][1] += bq1[knotBs] * basisWeights[basisCompIdx]
							* biquarticSplineAmplitudes[basisCompIdx][biquarticSplineIdx];
				}

			}

		}
		return result;

	}

	/**
	 * Evaluate function and first derivative. Since the splines are defined only
	 * between {@link #beta}::{@link #beta} the function will return the left/right
	 * tail function values for negative/non-negative positions.
	 *
	 * @param samplePositions
	 *            The 1D sampling locations (relative to the centre).
	 * @return The function values; the first index corresponds to the spline value
	 *         (0) or the spline first derivative (1); the second index
	 *         corresponds to the sample index.
	 */
	public double[][] computeValueAndFirstDerivative(double[] samplePositions) {

		// Layout is transposed relative to the scalar method: row 0 holds values and row 1 holds
		// derivatives, one column per sample.
		double[][] output = new double[2][samplePositions.length];

		for (int sampleIndex = 0; sampleIndex < samplePositions.length; sampleIndex++) {
			double[] sampleOutput = computeValueAndFirstDerivative(samplePositions[sampleIndex]);
			output[0][sampleIndex] = sampleOutput[0];
			output[1][sampleIndex] = sampleOutput[1];
		}

		return output;
	}

	/**
	 * Get the values of all B-Splines of the model at x, in ascending order from
	 * K=0...K=biquarticSplinesNumber -1.
	 * <p>
	 *
	 *
	 * @param x
	 *            The 1D location; the splines are non-zero within -beta::+beta
	 *            around the location.
	 * @param includeFirstDerivative
	 *            Compute or not the first. If not, output[1] will just be filled
	 *            with {@link Double#NaN}, but with the same length as output[0]
	 * @return the B-Spline values and first derivatives. the first index
	 *         corresponds to the spline value (0) or the spline first derivative
	 *         (1); the second index corresponds to the spline index K=0...(n-1)
	 */
	public double[][] getAllBiquarticSplineValuesAndFirstDerivs(double x, boolean includeFirstDerivative) {
		// location is subtracted here, so callers pass an absolute position.
		x -= location;
		final double u = x + biquarticSplineKnotCentre;

		final double[][] output = new double[2][biquarticSplinesNumber];

		// set output to NaN if not needed
		if (includeFirstDerivative == false) {
			// Derivatives are NaN only when skipped; otherwise splines without support get 0.
			Arrays.fill(output[1], Double.NaN);
		}

		// Unlike the evaluation methods, this bound is inclusive, so splines are evaluated at
		// exactly ±beta.
		if ((x < -beta) || (x > beta)) {
			// outside domain will return 0 filled array
			return output;
		}

		// knot at or left of u
		final int knotLeft = (int) Math.floor(u / biquarticSplineKnotSpacing);
		// B-Splines support : K0::K6 : between K0 and K6
		final int knotStart = (knotLeft > (BASIS_BSPLINE_ORDER - 4)) ? (knotLeft - (BASIS_BSPLINE_ORDER - 4)) : 0; // -2
		final int knotEnd = (knotLeft + (BASIS_BSPLINE_ORDER - 2) < biquarticSplinesNumber)
				? knotLeft + (BASIS_BSPLINE_ORDER - 2)
				: biquarticSplinesNumber; // +4

		// local coordinate z within the knot interval
		double z = u - knotLeft * biquarticSplineKnotSpacing;
		final double factor = 0.5 / biquarticSplineKnotSpacing;
		z *= factor;

		final double[] bq0 = new double[BASIS_BSPLINE_ORDER];
		double[] bq1 = null;
		if (includeFirstDerivative) {
			// need also the first derivatives
			bq1 = new double[BASIS_BSPLINE_ORDER];
			BiQuarticBSplineProcessor.biQuarticBSplineProcessor(z, bq0, bq1);
			// scale first derivative back to the x coordinate
			for (int i = 0; i < BASIS_BSPLINE_ORDER; i++) {
				bq1[i] *= factor;
			}
		} else {
			// only need the function
			BiQuarticBSplineProcessor.biQuarticBSplineProcessor(z, bq0);
		}

		int knotBasis = knotStart;
		int knotBs = knotStart - (knotLeft - (BASIS_BSPLINE_ORDER - 4));

		for (; knotBasis < knotEnd; knotBasis++, knotBs++) {
			// Each spline index is hit at most once, so += onto the fresh zeros acts as
			// assignment.
			output[0][knotBasis] += bq0[knotBs];
			if (includeFirstDerivative) {
				output[1][knotBasis] += bq1[knotBs];
			}
		}
		return output;
	}

	/**
	 * Evaluate right-side tail function, scaled with the combined right tail
	 * amplitude.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @param includeFirstDerivative
	 *            If set to {@code false}, then the first derivative will be
	 *            {@link Double#NaN}
	 * @param includeSecondDerivative
	 *            If set to {@code false}, then the second derivative will be
	 *            {@link Double#NaN}
	 * @return The function value, first and second derivative. The size of the
	 *         array is 3; the first entry in the result array gives the function
	 *         value, the second entry is the first derivative, and the third entry
	 *         is the second derivative.
	 */
	public double[] getRightTailFunction(double x, boolean includeFirstDerivative, boolean includeSecondDerivative) {
		x -= location;
		// A fresh gamma array is built on every call, so the utility never sees the fields
		// themselves.
		double[] tail = LsfModelUtil.getRightTailFunction(x, alpha, beta, new double[] { gamma1, gamma2, gamma3 }, includeFirstDerivative, includeSecondDerivative);

		// Entries left as NaN by the utility stay NaN after scaling.
		tail[0] *= tailRightFactor;
		tail[1] *= tailRightFactor;
		tail[2] *= tailRightFactor;

		return tail;
	}

	/**
	 * Evaluate left-side tail function, scaled with the combined left tail
	 * amplitude.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @param includeFirstDerivative
	 *            If set to {@code false}, then the first derivative will be
	 *            {@link Double#NaN}
	 * @param includeSecondDerivative
	 *            If set to {@code false}, then the second derivative will be
	 *            {@link Double#NaN}
	 * @return The function value, first and second derivative. The size of the
	 *         array is 3; the first entry in the result array gives the function
	 *         value, the second entry is the first derivative, and the third entry
	 *         is the second derivative.
	 */
	public double[] getLeftTailFunction(double x, boolean includeFirstDerivative, boolean includeSecondDerivative) {
		x -= location;
		// Same as the right tail, but scaled with the combined left amplitude.
		double[] tail = LsfModelUtil.getLeftTailFunction(x, alpha, beta, new double[] { gamma1, gamma2, gamma3 }, includeFirstDerivative, includeSecondDerivative);

		tail[0] *= tailLeftFactor;
		tail[1] *= tailLeftFactor;
		tail[2] *= tailLeftFactor;

		return tail;
	}

	@Override
	public Model getModel() {
		return MODEL;
	}

	/**
	 * Indefinite integral of the tail functions from -∞ to x.
	 * <p>
	 * The left tail is used for negative positions and the right tail for
	 * non-negative ones; the tails are zero between -alpha and alpha.
	 * <p>
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The integral It also return (as the second parameter) the actual
	 *         value of the function.
	 */
	private double[] indefiniteIntegralTail(double x) {
		x -= location;
		double integral = 0;
		double function = 0;

		// we first compute the limit as for -inf to +inf of the tail contribution
		final double ba4 = pow(beta - alpha, 4);
		final double ba5 = ba4 * (beta - alpha);
		// area between alpha and beta
		final double intAB = (gamma1 / 4.0) * ba4 + (gamma2 / 5.0) * ba5;
		final double intBInf = gamma3 / beta;

		final double absX = abs(x);

		if (absX < alpha) {
			// only integrals from -∞ to -β or from β to ∞
			integral = intAB * tailLeftFactor + intBInf * tailLeftFactor;
			function = 0;
		} else if (absX < beta) {
			// Powers of the distance past alpha, reused for the value (degrees 3 and 4) and the
			// integral (degrees 4 and 5).
			final double aa3 = pow(absX - alpha, 3);
			final double aa4 = aa3 * (absX - alpha);
			final double aa5 = aa4 * (absX - alpha);
			function = gamma1 * aa3 + gamma2 * aa4;
			final double intAX = (gamma1 / 4.0) * aa4 + (gamma2 / 5.0) * aa5;
			if (x < 0) {
				// from -∞ to -β and then from -β to x
				integral = intBInf * tailLeftFactor + (intAB - intAX) * tailLeftFactor;
				function *= tailLeftFactor;
			} else {
				// from -∞ to -α, and then from α to x
				integral = intBInf * tailLeftFactor + intAB * tailLeftFactor + intAX * tailRightFactor;
				function *= tailRightFactor;
			}
		} else {
			// |x| larger than beta
			function = gamma3 / (absX * absX);
			// gamma3/x^2 integrated from beta to |x|.
			final double intBX = gamma3 * (1. / beta - 1. / absX);
			if (x < 0) {
				// from -∞ to x
				integral = (intBInf - intBX) * tailLeftFactor;
				function *= tailLeftFactor;
			} else {
				// the whole left tail, then from α to β and from β to x
				integral = intBInf * tailLeftFactor + intAB * tailLeftFactor + intAB * tailRightFactor + intBX * tailRightFactor;
				function *= tailRightFactor;
			}
		}
		return new double[] { integral, function };
	}

	/**
	 * Like {@link #indefiniteIntegralTail(double)} but return also the integral for
	 * each basis component separately.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @param includeDerivative
	 *            Return also the (scaled) function value (for convenience only)
	 * @return The scaled integral for each basis component separately. It also
	 *         return (as the second parameter) the actual value of the function,
	 *         also scaled per basis component.
	 */
	private double[][] indefiniteIntegralTailPerBase(double x, boolean includeDerivative) {

		x -= location;

		double[][] result = null;

		if (includeDerivative) {
			result = new double[basisWeights.length][2];
		} else {
			result = new double[basisWeights.length][1];
		}

		// we first compute the limit as for -inf to +inf of the tail contribution
		final double ba4 = pow(beta - alpha, 4);
		final double ba5 = ba4 * (beta - alpha);
		// area between alpha and beta
		final double intAB = (gamma1 / 4.0) * ba4 + (gamma2 / 5.0) * ba5;
		final double intBInf = gamma3 / beta;

		final double absX = abs(x);
		double tail;
		if (absX < alpha) {

			// only integrals from -∞ to -β or from β to ∞
			for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
				// Same case split as indefiniteIntegralTail, with the combined tail factor
				// replaced by each component's weight times its amplitude.
				result[basisCompIdx][0] = (intAB + intBInf) * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
				if (includeDerivative) {
					result[basisCompIdx][1] = 0.0;
				}
			}

		} else if (absX < beta) {
			final double aa3 = pow(absX - alpha, 3);
			final double aa4 = aa3 * (absX - alpha);
			final double aa5 = aa4 * (absX - alpha);

			tail = gamma1 * aa3 + gamma2 * aa4;

			final double intAX = (gamma1 / 4.0) * aa4 + (gamma2 / 5.0) * aa5;
			if (x < 0) {

				// from -∞ to -β and then from -β to x
				for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
					result[basisCompIdx][0] = (intBInf + intAB - intAX) * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
					if (includeDerivative) {
						result[basisCompIdx][1] = tail * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
					}
				}

			} else {
				// from -∞ to -α, and then from α to x
				for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
					result[basisCompIdx][0] = (intBInf + intAB) * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx]
					        + intAX * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
					if (includeDerivative) {
						result[basisCompIdx][1] = tail * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
					}
				}
			}
		} else {
			// |x| larger than beta
			tail = gamma3 / (absX * absX);

			final double intBX = gamma3 * (1. / beta - 1. / absX);
			if (x < 0) {

				// from -∞ to x
				for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
					result[basisCompIdx][0] = (intBInf - intBX) * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
					if (includeDerivative) {
						result[basisCompIdx][1] = tail * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx];
					}
				}

			} else {
				// the whole left tail, then from α to β and from β to x
				for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
					result[basisCompIdx][0] = (intBInf + intAB) * basisWeights[basisCompIdx] * leftTailAmplitudes[basisCompIdx]
					        + (intAB + intBX) * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
					if (includeDerivative) {
						result[basisCompIdx][1] = tail * basisWeights[basisCompIdx] * rightTailAmplitudes[basisCompIdx];
					}
				}
			}
		}

		return result;

	}

	/**
	 * Indefinite integral of the spline part from -beta to x.
	 * <p>
	 *
	 * Each B-spline is integrated from its left knot (but not below -beta) up to
	 * x (but not above beta), using
	 * {@link BiQuarticBSplineProcessor#indefiniteIntegral(double, boolean)}, and
	 * the results are summed with the combined spline amplitudes.
	 * <p>
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The integral. It also return (as the second parameter) the value of
	 *         the splines part of the function (but not the tails value)
	 */
	private double[] indefiniteIntegralSpline(double x) {
		x -= location;
		// abort if outside domain, i.e. x < -beta
		if (x < -beta) {
			return new double[] { 0.0, 0.0 };
		}

		double integral = 0.0;
		double function = 0.0;

		for (int b = 0; b < biquarticSplinesNumber; ++b) {
			// left knot of spline b
			final double xl = -finalKnot + b * biquarticSplineKnotSpacing;
			// centre of spline b
			final double xk = xl + 3.0 * biquarticSplineKnotSpacing;
			// Initial point:
			double zLower = xl - xk;
			// End point for integration:
			double zUpper = x - xk;

			// clip integral to maximum possible
			if (xl < -beta) {
				// Integration never starts below -beta, matching the spline domain used elsewhere.
				zLower = -beta - xk;
			}
			if (x > beta) {
				zUpper = beta - xk;
			}

			// scale to bi-quartic spline coordinate
			zUpper *= 0.5 / biquarticSplineKnotSpacing;
			zLower *= 0.5 / biquarticSplineKnotSpacing;

			// subtract
			final double[] intA = BiQuarticBSplineProcessor.indefiniteIntegral(zLower, false);
			final double[] intB = BiQuarticBSplineProcessor.indefiniteIntegral(zUpper, true);
			double integralB = intB[0] - intA[0];
			double functionB = intB[1];

			// multiply integral by 2h due to the change of variable dx = 2h dz
			integralB *= biquarticSplineKnotSpacing / 0.5;

			// if (x > beta) function should be 0
			if (x > beta) {
				// Past beta the spline part contributes a full integral but no function value.
				functionB = 0.0;
			}

			integral += integralB * bsplineFactor[b];
			function += functionB * bsplineFactor[b];

		}
		return new double[] { integral, function };
	}

	/**
	 * Like {@link #indefiniteIntegralSpline(double)} but return also the integral for
	 * each basis component separately.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @param includeDerivative
	 *            Return also the spline (scaled) function value
	 * @return The scaled integral. It also return (as the second parameter) the
	 *         value of the splines per basis component part of the function (but
	 *         not the tails value)
	 */
	private double[][] indefiniteIntegralSplinePerBase(double x, boolean includeDerivative) {
		x -= location;
		double[][] result = null;

		if (includeDerivative) {
			result = new double[basisWeights.length][2];
		} else {
			result = new double[basisWeights.length][1];
		}

		// abort if outside domain, i.e. x < -beta
		if (x < -beta) {
			return result;
		}

		for (int b = 0; b < biquarticSplinesNumber; ++b) {
			// left knot of spline b
			final double xl = -finalKnot + b * biquarticSplineKnotSpacing;
			// centre of spline b
			final double xk = xl + 3.0 * biquarticSplineKnotSpacing;
			// Initial point:
			double zLower = xl - xk;
			// End point for integration:
			double zUpper = x - xk;

			// clip integral to maximum possible
			if (xl < -beta) {
				zLower = -beta - xk;
			}
			if (x > beta) {
				zUpper = beta - xk;
			}

			// scale to bi-quartic spline coordinate
			zUpper *= 0.5 / biquarticSplineKnotSpacing;
			zLower *= 0.5 / biquarticSplineKnotSpacing;

			// subtract
			final double[] intA = BiQuarticBSplineProcessor.indefiniteIntegral(zLower, false);
			// The upper integral supplies the spline value only when a derivative is asked for.
			final double[] intB = BiQuarticBSplineProcessor.indefiniteIntegral(zUpper, includeDerivative);
			double integral = intB[0] - intA[0];
			double function = 0.0;
			if (includeDerivative) {
				function = intB[1];
			}
			// multiply integral by 2h due to the change of variable dx = 2h dz
			integral *= biquarticSplineKnotSpacing / 0.5;

			// if (x > beta) function should be 0
			if (x > beta) {
				function = 0.0;
			}

			for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
				result[basisCompIdx][0] += integral * basisWeights[basisCompIdx]
				        * biquarticSplineAmplitudes[basisCompIdx][b];
				if (includeDerivative) {
					result[basisCompIdx][1] += function * basisWeights[basisCompIdx]
				        * biquarticSplineAmplitudes[basisCompIdx][b];
				}
			}
		}
		return result;
	}

	/**
	 * Compute the indefinite integral of the LSF/ePSF model from -∞ to x. This
	 * method also outputs the model value.
	 * <p>
	 *
	 * See {@link #indefiniteIntegralTail(double)} and {@link #indefiniteIntegralSpline(double)}.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @return The integral. It also return (as the second parameter) the value of
	 *         the function.
	 */
	public double[] indefiniteIntegral(double x) {
		double[] tail = indefiniteIntegralTail(x);
		double[] spline = indefiniteIntegralSpline(x);
		// The tail and spline integrals both run from the far left, so their sum is the integral
		// of the whole model up to x.
		return new double[] { tail[0] + spline[0], tail[1] + spline[1] };

	}

	/**
	 * Compute the indefinite integral of the LSF/ePSF model for each basis function
	 * separately, from -∞ to x.
	 * <p>
	 *
	 * See {@link #indefiniteIntegralTailPerBase(double, boolean)} and
	 * {@link #indefiniteIntegralSplinePerBase(double, boolean)}.
	 *
	 * @param x
	 *            The 1D location (relative to the centre).
	 * @param includeDerivative
	 *            Return also the spline (scaled) function value (for convenience
	 *            only)
	 * @return The integral. It also return (as the second parameter) the value of
	 *         the function.
	 */
	public double[][] indefiniteIntegralPerBase(double x, boolean includeDerivative) {

		double[][] result = null;
		if (includeDerivative) {
			result = new double[basisWeights.length][2];
		} else {
			result = new double[basisWeights.length][1];
		}

		// Both parts are computed per component on the same position; each subtracts location
		// itself, so x is passed unchanged.
		double[][] tail = indefiniteIntegralTailPerBase(x, includeDerivative);
		double[][] spline = indefiniteIntegralSplinePerBase(x, includeDerivative);

		for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
			result[basisCompIdx][0] += tail[basisCompIdx][0];
			result[basisCompIdx][0] += spline[basisCompIdx][0];
			if (includeDerivative) {
				result[basisCompIdx][1] += tail[basisCompIdx][1];
				result[basisCompIdx][1] += spline[basisCompIdx][1];
			}
		}

		return result;
	}

	/**
	 * Compute the definite integral of the LSF/ePSF model from a to b
	 * <p>
	 *
	 * See {@link #indefiniteIntegral(double)}.
	 *
	 * @param a
	 *            lower bound
	 * @param b
	 *            upper bound
	 * @return The integral, and (as the second parameter) the difference of the
	 *         function values at b and a
	 */
	public double[] definiteIntegral(double a, double b) {
		double[] intA = indefiniteIntegral(a);
		double[] intB = indefiniteIntegral(b);
		// The integral over [a, b] is F(b) - F(a). The second entry is f(b) - f(a), the integral
		// of the derivative.
		double intAB = (intB[0] - intA[0]);
		double ab = intB[1] - intA[1];
		return new double[] { intAB, ab };
	}

	/**
	 * Compute the definite integral of the LSF/ePSF model from a to b for each
	 * basis component separately
	 * <p>
	 *
	 * See {@link #indefiniteIntegralPerBase(double, boolean)}.
	 *
	 * @param a
	 *            lower bound
	 * @param b
	 *            upper bound
	 * @param includeDerivative
	 *            Return also the difference of the function values (for convenience only).
	 * @return The integral
	 */
	public double[][] definiteIntegralPerBase(double a, double b, boolean includeDerivative) {

		double[][] result = null;

		if (includeDerivative) {
			result = new double[basisWeights.length][2];
		} else {
			result = new double[basisWeights.length][1];
		}

		double[][] intA = indefiniteIntegralPerBase(a, includeDerivative);
		double[][] intB = indefiniteIntegralPerBase(b, includeDerivative);

		for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
			// Component-wise F(b) - F(a), with the same layout as indefiniteIntegralPerBase.
			result[basisCompIdx][0] = (intB[basisCompIdx][0] - intA[basisCompIdx][0]);
			if (includeDerivative) {
				result[basisCompIdx][1] = (intB[basisCompIdx][1] - intA[basisCompIdx][1]);
			}
		}

		return result;
	}

	/**
	 * Evaluate function and first derivative at given position
	 * {@link #computeValueAndFirstDerivative(double)}, but
	 * include smearing effects. Smearing is approximated by taking the mean over
	 * the interval x &plusmn; smear/2.
	 *
	 * @param x
	 *            The position.
	 * @param smear
	 *            Smearing strength. Delta-x to inlude in the mean of the
	 *            function. can be zero. The absolute value of this parameter is used.
	 * @return The function value (index 0) plus derivative including smearing (index 1)
	 */
	public double[] computeValueAndFirstDerivativeIncSmear(double x, double smear) {
		// An exact zero returns the point value; this also avoids dividing by a zero width below.
		if (smear == 0.0) {
			return computeValueAndFirstDerivative(x);
		}
		// A negative smear is treated as its magnitude.
		smear = abs(smear);

		// The mean over the window is its integral divided by the width. The derivative of that
		// mean is (f(x + s/2) - f(x - s/2)) / s, which comes from the second entry. Example: s =
		// 0.2 integrates over [x - 0.1, x + 0.1] and divides by 0.2.
		double[] val = definiteIntegral(x - smear / 2., x + smear / 2.);
		val[0] /= smear;
		val[1] /= smear;
		return val;
	}

	/**
	 * Evaluate function and first derivative at given position, for each basis component
	 * separately {@link #computeValueAndFirstDerivativePerBase(double)}, but
	 * include smearing effects. Smearing is approximated by taking the mean over
	 * the interval x &plusmn; smear/2.
	 *
	 * @param x
	 *            The position.
	 * @param smear
	 *            Smearing strength. Delta-x to inlude in the mean of the
	 *            function. can be zero. The absolute value of this parameter is used.
	 * @return The function value (first index: component) plus derivative including smearing (second index: [0]:value, [1]:derivatives)
	 */
	public double[][] computeValueAndFirstDerivativeIncSmearPerBase(double x, double smear) {

		if (smear == 0.0) {
			return computeValueAndFirstDerivativePerBase(x);
		}

		double[][] result = new double[basisWeights.length][2];

		smear = abs(smear);

		// Derivative values are requested so that [1] holds the difference of function values,
		// divided by smear below.
		double[][] val = definiteIntegralPerBase(x - smear / 2., x + smear / 2., true);

		for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
			result[basisCompIdx][0] = val[basisCompIdx][0] / smear;
			result[basisCompIdx][1] = val[basisCompIdx][1] / smear;
		}

		return result;
	}

	/**
	 * Evaluate function at given position, for each basis component
	 * separately {@link #computeValuePerBase(double)}, but
	 * include smearing effects. Smearing is approximated by taking the mean over
	 * the interval x &plusmn; smear/2.
	 *
	 * @param x
	 *            The position.
	 * @param smear
	 *            Smearing strength. Delta-x to inlude in the mean of the
	 *            function. can be zero. The absolute value of this parameter is used.
	 * @return The function value including smearing (first index: component, second index: [0]:value)
	 */
	public double[][] computeValueIncSmearPerBase(double x, double smear) {

		if (smear == 0.0) {
			return computeValuePerBase(x);
		}

		double[][] result = new double[basisWeights.length][1];

		smear = abs(smear);

		// Only integrals are needed here, so derivative work is skipped.
		double[][] val = definiteIntegralPerBase(x - smear / 2., x + smear / 2., false);

		for (int basisCompIdx = 0; basisCompIdx < basisNumber; basisCompIdx++) {
			result[basisCompIdx][0] = val[basisCompIdx][0] / smear;
		}

		return result;
	}

}
