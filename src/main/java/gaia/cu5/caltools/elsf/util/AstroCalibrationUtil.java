package gaia.cu5.caltools.elsf.util;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.SrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.impl.WrsEventImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.numeric.interpolation.LightPolynomialFunction;
import gaia.cu5.caltools.numeric.interpolation.util.LightPolynomialFunctionUtil;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for performing common astrometric calibration operations.
 * 
 */
public final class AstroCalibrationUtil {

	protected static Logger logger = LoggerFactory.getLogger(AstroCalibrationUtil.class.getCanonicalName());

	/** Default G magnitude */
	static final double DEFAULT_GMAG = Double.NaN;

	/** Default Nu_Eff */
	static final double DEFAULT_NU_EFF = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT;

	/** Default AC rate */
	static final double DEFAULT_ACRATE = 0.0;

	/** Default SrcCiDist */
	static final double DEFAULT_SRC_CI_DIST = Double.NaN;

	/** Default ccdProcFlags */
	static final short DEFAULT_CCD_PROC_FLAGS = 0;
	
	/**
	 * Error message for exceeding low-order limit for (derivative of) AL pixel
	 * scale.
	 */
	private static final String ERR_POLYNOMIAL_ORDER = "Polynomial order %d exceeds the limit of %d!";

	/** SM AF1 AL angular pixel scale corrections look-up map */
	private static final Map<FOV, Map<CCD_ROW, Double>> SM_AF1_AL_ANGULAR_PIXEL_SCALE_CORRECTIONS = new EnumMap<>(
			FOV.class);

	static {
		// Correction factors per CCD row for FOV1; the SM pixel scale is the AF1 pixel scale
		// divided by the matching factor.
		Map<CCD_ROW, Double> sm1AlAngularPixelScaleCorrectionsMap = new EnumMap<>(
				CCD_ROW.class);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW1,
				1.00001070170575620000);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW2,
				0.99999616612631960000);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW3,
				0.99992470560731930000);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW4,
				1.00001276758020350000);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW5,
				1.00003136582484390000);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW6,
				0.99990169751805440000);
		sm1AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW7,
				0.99991120481326280000);
		// Only FOV1 and FOV2 are filled, so a lookup with any other FOV finds no row map.
		SM_AF1_AL_ANGULAR_PIXEL_SCALE_CORRECTIONS.put(FOV.FOV1,
				sm1AlAngularPixelScaleCorrectionsMap);

		// Correction factors per CCD row for FOV2, used the same way as the FOV1 map.
		Map<CCD_ROW, Double> sm2AlAngularPixelScaleCorrectionsMap = new EnumMap<>(
				CCD_ROW.class);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW1,
				0.99999595028907170000);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW2,
				1.00001156901689780000);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW3,
				0.99997627950280440000);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW4,
				1.00000474646608620000);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW5,
				1.00001287046321450000);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW6,
				0.99992279692444420000);
		sm2AlAngularPixelScaleCorrectionsMap.put(CCD_ROW.ROW7,
				0.99989456889817530000);
		SM_AF1_AL_ANGULAR_PIXEL_SCALE_CORRECTIONS.put(FOV.FOV2,
				sm2AlAngularPixelScaleCorrectionsMap);
	}

	/**
	 * Constructor.
	 */
	private AstroCalibrationUtil() {
	}

	/**
	 * Gets the along-scan pixel scale (in angular units - rad) as a function of
	 * TDI line number for a given timestamp and gate configuration around it.
	 * <p>
	 * The pixel scale is obtained as a derivative of the polynomial fit for
	 * eta-field angle as a function of TDI line number.
	 * 
	 * @param gcc
	 *            {@link GaiaCoordinateCentral} instance
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @param fov
	 *            observed device FOV
	 * @param row
	 *            observed device CCD row
	 * @param strip
	 *            observed device CCD strip
	 * @param mu
	 *            estimated displacement between gate center and source centroid
	 *            [TDI lines] (with gate fiducial line considered at 0)
	 * @param order
	 *            the order of the pixel scale polynomial; the eta-field angle
	 *            polynomial is fitted with order + 1
	 * @param gates
	 *            array of gates to use for deriving the pixel scale
	 * @return interpolation function for along-scan pixel scale as a function
	 *         of TDI line
	 * @throws GaiaException
	 *             - thrown for SM devices or if the requested order is higher
	 *             than the limit (for which a minimum of order + 2 different
	 *             gate configurations need to be known)
	 */
	public static LightPolynomialFunction getAlPixelScaleAsFnTdiLine(
			final GaiaCoordinateCentral gcc, final long obmtNs, final FOV fov,
			final CCD_ROW row, final CCD_STRIP strip, final double mu,
			final int order, final CCD_GATE[] gates) throws GaiaException {

		if (strip.isSm()) {
			throw new GaiaException(
					"Cannot solve AL pixel scale AL variation for SM devices!");
		}

		// Fitting eta with order + 1 needs at least order + 2 gates. For example, 5 gates allow a
		// pixel-scale order of at most 3.
		if ((order + 2) > gates.length) {
			throw new GaiaException(String.format(
					ERR_POLYNOMIAL_ORDER, order, gates.length - 2));
		}

		/*
		 * Get eta as a function of TDI lines, one order higher than the
		 * requested pixel scale polynomial
		 */
		LightPolynomialFunction eta = getEtaAsFnTdiLine(gcc, obmtNs, fov, row, strip, mu, order + 1, gates);

		// Coefficients run from lowest power upward, so the derivative moves each coefficient down
		// one power and multiplies it by that power.
		double[] coeffs = eta.getCoeffs();
		
		// Differentiating drops the constant term, so the result has one coefficient fewer.
		double[] coeffsDeriv = new double[coeffs.length - 1];
		
		for (int i = 1; i < coeffs.length; i++) {
			// For example, eta = c0 + c1*u + c2*u^2 gives the pixel scale c1 + 2*c2*u.
			coeffsDeriv[i - 1] = coeffs[i] * i;
		}

		LightPolynomialFunction alPixelScale = new LightPolynomialFunction(
				coeffsDeriv);

		return alPixelScale;
	}

	/**
	 * Method which derives the fiducial eta(u) w.r.t. to the provided gate
	 * fiducial lines (computed for a fixed mu value throughout the gate).
	 * 
	 * @param gcc
	 *            {@link GaiaCoordinateCentral} instance
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @param fov
	 *            observed device FOV
	 * @param row
	 *            observed device CCD row
	 * @param strip
	 *            observed device CCD strip
	 * @param mu
	 *            estimated displacement between gate center and source centroid
	 *            [TDI lines] (with gate fiducial lines considered at 0)
	 * @param order
	 *            the order of the polynomial to fit
	 * @param gates
	 *            array of gates to fit
	 * @return interpolation function for eta w.r.t. to the gate fiducial line
	 * @throws GaiaException
	 *             - thrown for SM devices or if the requested order is higher
	 *             than the limit (for which a minimum of order + 1 different
	 *             gate configurations need to be known)
	 */
	public static LightPolynomialFunction getEtaAsFnTdiLine(
			final GaiaCoordinateCentral gcc, final long obmtNs, final FOV fov,
			final CCD_ROW row, final CCD_STRIP strip, final double mu,
			final int order, final CCD_GATE[] gates) throws GaiaException {

		if (strip.isSm()) {
			throw new GaiaException(
					"Cannot solve eta angle AL variation for SM devices!");
		}

		// A polynomial of this order has order + 1 coefficients, so it needs at least that many
		// gate points.
		if ((order + 1) > gates.length) {
			throw new GaiaException(String.format(
					ERR_POLYNOMIAL_ORDER, order, gates.length - 1));
		}

		double[][] alsEtas = getGateFiducialLineEtaFieldAngles(gcc, obmtNs, fov,
				row, strip, mu, gates);

		// Every point gets unit weight, so the fit is an unweighted least-squares fit over the
		// gate fiducial lines.
		double[] errs = new double[alsEtas[0].length];
		Arrays.fill(errs, 1);

		// The abscissae are the gate fiducial lines and the ordinates are the eta angles at them.
		LightPolynomialFunction eta = LightPolynomialFunctionUtil.fitPoly(
				order, alsEtas[0], alsEtas[1], errs);

		return eta;
	}

	/**
	 * Method to give the fiducial eta(u) in radians w.r.t. to the provided
	 * gate fiducial lines (computed for a fixed mu value throughout the gate).
	 * 
	 * @param gcc
	 *            {@link GaiaCoordinateCentral} instance
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @param fov
	 *            observed device FOV
	 * @param row
	 *            observed device CCD row
	 * @param strip
	 *            observed device CCD strip
	 * @param mu
	 *            estimated displacement between gate center and source centroid
	 *            [TDI lines] (with gate fiducial lines considered at 0)
	 * @param gates
	 *            array of gates to evaluate
	 * @return two arrays: the gate fiducial lines and the eta values at them
	 * @throws GaiaException
	 *             - thrown if there is a problem with the conversion
	 */
	public static double[][] getGateFiducialLineEtaFieldAngles(
			final GaiaCoordinateCentral gcc, final long obmtNs, final FOV fov,
			final CCD_ROW row, final CCD_STRIP strip, final double mu,
			final CCD_GATE[] gates) throws GaiaException {

		double[] als = new double[gates.length];  
		double[] etas = new double[gates.length];
		
		for (int idx = 0; idx < gates.length; idx++) {
			als[idx] = gates[idx].getFiducialLine();
			// Gates shorter than GATE11 use gClass 0 for the coordinate conversion.
			byte gClass = 0;

			// Long gates are treated with gClass 1
			if (gates[idx].getGateLength() >= CCD_GATE.GATE11.getGateLength()) {
				gClass = 1;
			}

			double[] etaZeta = getEtaZeta(gcc, obmtNs, fov, row,
					strip, gates[idx], mu, gClass);
			// Only eta is kept; zeta is dropped here.
			etas[idx] = etaZeta[0];
		}

		// Index 0 holds the fiducial lines and index 1 the eta values, in the same order as the
		// gates.
		return new double[][] { als, etas };
	}

	/**
	 * Returns the (approximate) eta + AL (zeta) instrument coordinates.
	 * 
	 * @param gcc
	 *            {@link GaiaCoordinateCentral} instance
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @param fov
	 *            observed device FOV
	 * @param row
	 *            observed device CCD row
	 * @param strip
	 *            observed device CCD strip
	 * @param gate
	 *            gate configuration
	 * @param mu
	 *            estimated displacement between gate center and source centroid
	 *            [TDI lines] (with gate fiducial lines considered at 0)
	 * @param gClass
	 *            the gClass to use in the calculation
	 * 
	 * @return eta + AL (zeta)
	 * @throws GaiaException
	 *             - thrown if there is a problem with the conversion
	 */
	public static double[] getEtaZeta(final GaiaCoordinateCentral gcc,
			final long obmtNs, final FOV fov, final CCD_ROW row,
			final CCD_STRIP strip, final CCD_GATE gate, final double mu,
			final byte gClass) throws GaiaException {

		// The strip number is turned into a zero-based index for the WRS event.
		final byte stripNum = (byte) (strip.getCcdStripNumber() - 1);

		// Source-dependent inputs (magnitude, effective wavenumber, AC rate, colour distance,
		// processing flags) are set to the class defaults, so the result depends only on geometry,
		// time, gate, mu and gClass.
		WrsEvent wrsEvent = new WrsEventImpl(obmtNs, fov,
				row.getCcdRowNumber(), stripNum, gate.getGateNumber(), mu,
				gClass, DEFAULT_GMAG, DEFAULT_NU_EFF, false,
				DEFAULT_ACRATE, DEFAULT_SRC_CI_DIST, DEFAULT_CCD_PROC_FLAGS,
				gcc);

		// The conversion to SRS gives the field angles eta and zeta.
		SrsEvent srsEvent = wrsEvent.toSrs();

		return new double[] { srsEvent.getEta(), srsEvent.getZeta() };
	}

	/**
	 * Get the AF angular pixel scale (rad/pixels) for a given time, FOV, CCD
	 * row and observation mu.
	 * 
	 * It uses the GCC and the AstroCalibrationUtil.
	 * 
	 * @param gcc
	 *            {@link GaiaCoordinateCentral} instance
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @param fov
	 *            observation FOV
	 * @param row
	 *            observation CCD row
	 * @param strip
	 *            AF CCD strip
	 * @param mu
	 *            observation mu
	 * @return the angular AF pixel scale for the given observation
	 */
	public static double getAfAlAngularPixelScale(GaiaCoordinateCentral gcc,
			final long obmtNs, final FOV fov, final CCD_ROW row,
			final CCD_STRIP strip, final double mu) throws GaiaException {

		if (strip.isSm()) {
			throw new GaiaException(
					"Cannot determine AL pixel scale for SM devices! Use getSmAlAngularPixelScale(GaiaCoordinateCentral, long, FOV, CCD_ROW, double) instead.");
		}

		/*
		 * We set the order to 0 using 5 points
		 */
		CCD_GATE[] gates = { CCD_GATE.NOGATE, CCD_GATE.GATE12,
				CCD_GATE.GATE11,
				CCD_GATE.GATE10, CCD_GATE.GATE9 };

		// With order 0, eta is fitted as a straight line over the five gates, so the pixel scale
		// is constant and its single coefficient is the result.
		int order = 0;
		LightPolynomialFunction alPixelScalePoly = getAlPixelScaleAsFnTdiLine(gcc, obmtNs, fov,
				row, strip, mu, order, gates);
		double alAngularPixelScale = alPixelScalePoly.getCoeffs()[0];
		
		return alAngularPixelScale;
	}

	/**
	 * Get the SM angular pixel scale (rad/pixels) for a given time, FOV, CCD
	 * row and observation mu.
	 * <p>
	 * It uses the GCC and the AstroCalibrationUtil.
	 * 
	 * @param gcc
	 *            {@link GaiaCoordinateCentral} instance
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @param fov
	 *            observation FOV
	 * @param row
	 *            observation CCD row
	 * @param mu
	 *            observation mu
	 * 
	 * @return SM angular AL pixel scale
	 * @throws GaiaException
	 *             - thrown if there is a problem with the conversion
	 */
	public static double getSmAlAngularPixelScale(final GaiaCoordinateCentral gcc,
			final long obmtNs, final FOV fov, final CCD_ROW row,
			final double mu) throws GaiaException {

		// SM has no pixel scale of its own here; it is derived from AF1 in the same FOV and row.
		final double af1PixelScale = getAfAlAngularPixelScale(gcc, obmtNs, fov,
				row, CCD_STRIP.AF1, mu);
		final double corr = getSmAf1AlPixelScaleCorrection(fov,
				row);

		// For example, a correction of 1.0000107 makes the SM scale slightly smaller than the AF1
		// scale.
		double smPixelScale = af1PixelScale / corr;

		return smPixelScale;
	}

	/**
	 * Get the SM CCD angular pixel scale correction factor w.r.t. the AF1 CCD
	 * angular pixel scale.
	 * <p>
	 * The SM CCD angular pixel scale is estimated as: AF1 pixel scale / pixel
	 * scale correction factor.
	 * 
	 * @param fov
	 *            observation FOV
	 * @param row
	 *            observation CCD row
	 * @return SM CCD angular pixel scale correction factor
	 */
	public static double getSmAf1AlPixelScaleCorrection(final FOV fov,
			final CCD_ROW row) {

		// This throws a NullPointerException for an FOV or row missing from the lookup maps.
		return SM_AF1_AL_ANGULAR_PIXEL_SCALE_CORRECTIONS.get(fov).get(row);
	}
}
