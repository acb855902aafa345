package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CommonBaselineParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FitParamImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FlushParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.GlitchParam02Impl;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that gives methods for default values of non-uniformity parameters.
 */
public class BiasNonUniformityDefaultUtils {
	/** The Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(BiasNonUniformityDefaultUtils.class);

	/**
	 * Creates a default {@link CommonBaselineParam02} with a single zero
	 * coefficient.
	 * 
	 * @return {@link CommonBaselineParam02}
	 */
	public static CommonBaselineParam02 getDefaultCommonBaselineParam02() {
		final FitParam fitParam = getDefaultFitParam(1);

		final CommonBaselineParam02 commonBaselineParam = new CommonBaselineParam02Impl();
		// Model id 2 marks these defaults as model02 parameters, matching the copy utilities for
		// the 02 types.
		commonBaselineParam.setModelId((byte) 2);
		// A single zero coefficient gives a constant baseline of 0 at every AC position when
		// evaluated by calculateModel02CommonBaseline.
		commonBaselineParam.setCoeffs(new double[1]);
		commonBaselineParam.setFitParams(fitParam);

		return commonBaselineParam;
	}

	/**
	 * Creates a default {@link GlitchParam02} with the given glitchNumber.
	 * 
	 * @param glitchNumber
	 *        the glitch number
	 * @return {@link GlitchParam02}
	 */
	public static GlitchParam02 getDefaultGlitchParam02(byte glitchNumber) {
		final FitParam fitParam = getDefaultFitParam(7);

		final GlitchParam02 glitchParam = new GlitchParam02Impl();
		glitchParam.setModelId((byte) 2);
		glitchParam.setDeltaGlitch0(0d);
		glitchParam.setDeltaGlitch1(0d);
		glitchParam.setDeltaGlitchLim(0d);
		glitchParam.setKGlitch(1d);
		glitchParam.setEBin(0d);
		glitchParam.setMaxbinAc(0d);
		// Default glitch amplitudes are zero, so the glitch terms add nothing; the unit scale and
		// recovery time keep any later division finite.
		glitchParam.setTauRecover(1d);
		glitchParam.setGlitchNumber(glitchNumber);
		glitchParam.setFitParams(fitParam);

		return glitchParam;
	}

	/**
	 * Creates a default {@link FlushParam02}.
	 * 
	 * @return {@link FlushParam02}
	 */
	public static FlushParam02 getDefaultFlushParam02() {
		final FitParam fitParam = getDefaultFitParam(5);

		final FlushParam02 flushParam = new FlushParam02Impl();
		flushParam.setModelId((byte) 2);
		flushParam.setDBin(0d);
		flushParam.setDeltaFlush1(0d);
		// Maximum time constants together with a zero amplitude make the default flush term
		// effectively zero.
		flushParam.setTauFlush(Double.MAX_VALUE);
		flushParam.setTauRecover(Double.MAX_VALUE);
		flushParam.setMaxbinAc(12d);
		flushParam.setFitParams(fitParam);

		return flushParam;
	}

	/**
	 * Builds default {@link DeviceParam03 NU Params} for the AF strips of a row
	 * 
	 * @param ccdRow
	 *        AF row
	 * @param range
	 *        The validity range of this object
	 * 
	 * @param interfaceClass
	 *        the interface whose implementation is instantiated
	 * @return {@link DeviceParam03 NU Params} for the given CCD Row range, AF
	 *         strips
	 */
	public static <T extends DeviceParam03> Collection<T> getDefaultDeviceParam03sForAf(CCD_ROW ccdRow,
			Range<Long> range, Class<T> interfaceClass) {
		final Collection<T> dParams = new ArrayList<T>();
		final CCD_STRIP[] afStrips = ccdRow.getAfStrips();
		for (final CCD_STRIP ccdStrip : afStrips) {
			// AF and XP defaults use AL binning 1, AC binning 0.
			dParams.add(getDefaultDeviceParam03(ccdRow, ccdStrip, (byte) 1, (byte) 0, range, interfaceClass));
		}
		return dParams;
	}

	/**
	 * Builds default {@link DeviceParam03 NU Params} for the XP strips of a row
	 * 
	 * @param ccdRow
	 *        the row to get the parameter
	 * @param range
	 *        The validity range of this object
	 * @param interfaceClass
	 *        the interface whose implementation is instantiated
	 * @return {@link DeviceParam03 NU Params} for the given CCD Row range, XP
	 *         strips
	 */
	public static <T extends DeviceParam03> Collection<T> getDefaultDeviceParam03sForXp(CCD_ROW ccdRow,
			Range<Long> range, Class<T> interfaceClass) {
		final Collection<T> dParams = new ArrayList<T>();
		final CCD_STRIP[] XpStrips = ccdRow.getXpStrips();
		for (final CCD_STRIP ccdStrip : XpStrips) {
			dParams.add(getDefaultDeviceParam03(ccdRow, ccdStrip, (byte) 1, (byte) 0, range, interfaceClass));
		}
		return dParams;
	}

	/**
	 * Builds default {@link DeviceParam03 NU Params} for the SM strips of a row
	 * 
	 * @param ccdRow
	 *        the row to get the parameter
	 * @param range
	 *        The validity range of this object
	 * @param interfaceClass
	 *        the interface whose implementation is instantiated
	 * @return {@link DeviceParam03 NU Params} for the given CCD Row range, SM
	 *         strips
	 */
	public static <T extends DeviceParam03> Collection<T> getDefaultDeviceParam03sForSm(CCD_ROW ccdRow,
			Range<Long> range, Class<T> interfaceClass) {
		final Collection<T> dParams = new ArrayList<T>();
		// SM defaults use AL binning 2; each row gets exactly SM1 then SM2.
		dParams.add(getDefaultDeviceParam03(ccdRow, CCD_STRIP.SM1, (byte) 2, (byte) 0, range, interfaceClass));
		dParams.add(getDefaultDeviceParam03(ccdRow, CCD_STRIP.SM2, (byte) 2, (byte) 0, range, interfaceClass));
		return dParams;
	}

	/**
	 * Builds a {@link Collection} of {@link DeviceParam03 NU Params} for the
	 * given time range containing the AF, XP, SM parameters
	 * 
	 * @param range
	 *        The validity range of this object
	 * @param interfaceClass
	 *        the interface whose implementation is instantiated
	 * @return a {@link Collection} of {@link DeviceParam03 NU Params} for the
	 *         given time range with AF, XP, SM parameters for the entire focal
	 *         plane
	 */
	public static <T extends DeviceParam03> Collection<T> getDefaultDeviceParam03sForSmAfXp(Range<Long> range,
			Class<T> interfaceClass) {
		final Collection<T> dParams = new ArrayList<T>();
		// Per row the order is SM, then AF, then XP; callers that index into the result depend on
		// that order.
		for (final CCD_ROW ccdRow : CCD_ROW.values()) {
			dParams.addAll(getDefaultDeviceParam03sForSm(ccdRow, range, interfaceClass));
			dParams.addAll(getDefaultDeviceParam03sForAf(ccdRow, range, interfaceClass));
			dParams.addAll(getDefaultDeviceParam03sForXp(ccdRow, range, interfaceClass));
		}
		return dParams;
	}

	/**
	 * Returns the fit parameter used for default CALIBRATION outputs
	 * 
	 * @param nPar the number of model parameters (1 common baseline, 7 glitch, 5 flush), the size of the covariance
	 * @return the default {@link FitParam}
	 */
	protected static FitParam getDefaultFitParam(int nPar) {
		FitParam fitParam = new FitParamImpl();
		fitParam.setStatus(Status.SUCCEEDED);
		final double[][] covar = new double[nPar][nPar];
		for (int i = 0; i < nPar; i++) {
			covar[i][i] = 0.001;
		}
		fitParam.setCovar(covar);
		fitParam.setChiSquared(1d);
		fitParam.setRmsResidual(1d);
		fitParam.setNumPar(1);
		fitParam.setNumObs(2);
		return fitParam;
	}

	/**
	 * Builds a default NU param for the given strip with the specified binning
	 * 
	 * @param ccdRow
	 *        the row that the parameters apply
	 * @param ccdStrip
	 *        the strip that the parameters apply
	 * @param binAl
	 *        the AL binning
	 * @param binAc
	 *        the AC binning
	 * @param range
	 *        The validity range of this object
	 * @param interfaceClass
	 *        the interface whose implementation is instantiated
	 * @return a {@link DeviceParam03} with the specified binning scheme, or
	 *         null if it could not be built
	 */

	public static <T extends DeviceParam03> T getDefaultDeviceParam03(CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte binAl,
			byte binAc, Range<Long> range, Class<T> interfaceClass) {
		T dParam = null;
		try {
			// The concrete class comes from the object factory for the interface; any reflection
			// failure is caught below and the method then returns null.
			dParam = (T) ObjectFactory.getImplementingClass(interfaceClass).getDeclaredConstructor().newInstance();
			dParam.setCcdRow(ccdRow.getCcdRowNumber());
			dParam.setCcdStrip(ccdStrip.getCcdStripNumber());
			dParam.setBinningAl(binAl);
			dParam.setBinningAc(binAc);

			dParam.setCommonBaseline(new CommonBaselineParam02[] { getDefaultCommonBaselineParam02() });
			// Glitch count depends on the strip: 9 for SM, 4 for AF and XP, and for RVS 4 or 12
			// depending on AL binning.
			if (ccdStrip.isSm()) {
				dParam.setGlitches(new GlitchParam02[] { BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 0),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 1),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 2),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 3),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 4),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 5),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 6),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 7),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 8) });
			} else if (ccdStrip.isAf() || ccdStrip.isXp()) {
				dParam.setGlitches(new GlitchParam02[] { BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 0),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 1),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 2),
						BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 3) });
			} else if (ccdStrip.isRvs()) {
				// Only AL binning 1 or 3 is accepted for RVS; any other value throws.
				if (binAl == 1) {
					dParam.setGlitches(new GlitchParam02[] {
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 0),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 1),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 2),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 3) });
				} else if (binAl == 3) {
					dParam.setGlitches(new GlitchParam02[] {
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 0),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 1),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 2),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 3),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 4),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 5),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 6),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 7),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 8),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 9),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 10),
							BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 11) });
				} else {
					// This exception is caught below as a GaiaException and logged, so the caller
					// receives a partly filled object rather than an exception.
					throw new CalibrationToolsInvalidDataException("Unknown BinAl for RVS BinAl: " + binAl);
				}
			} else {
				throw new CalibrationToolsInvalidDataException("Unknown Strip " + ccdStrip);
			}
			dParam.setFlushes(new FlushParam02[] { BiasNonUniformityDefaultUtils.getDefaultFlushParam02() });
			dParam.setOrigin("Default DeviceParam03 generated from CalibrationTools!");
			// The validity interval is taken directly from the range bounds, both inclusive as
			// given by Range.
			dParam.setStartTime(range.getMinimum());
			dParam.setEndTime(range.getMaximum());

		} catch (final InstantiationException e) {
			LOGGER.error("InstantiationException", e);
		} catch (final IllegalAccessException e) {
			LOGGER.error("IllegalAccessException", e);
		} catch (final GaiaException e) {
			LOGGER.error("GaiaException", e);
		} catch (IllegalArgumentException e) {
			// These reflection failures are only printed, not logged; in every catch branch the
			// method continues and may return null or a partially set object.
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return dParam;
	}

}
