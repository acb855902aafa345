package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;
import gaia.cu5.caltools.util.observation.AstroElementaryUtils;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class providing tools and methods for dealing with {@link CalibrationUnit}s.
 * 
 *
 */
public final class CalibrationUnitUtil {
	/** Logger object */
	protected static final Logger LOGGER = LoggerFactory.getLogger(CalibrationUnitUtil.class);

	/**
	 * Constructor.
	 */
	private CalibrationUnitUtil() {
	}

	/**
	 * 
	 * Utility comparator for listing the {@link CalibrationUnit}s equally
	 * across tools. The predominant ordering is FoV-Row-Strip-Gate-WinClass.
	 *
	 */
	public static final Comparator<CalibrationUnit> CAL_UNIT_COMPARATOR = new Comparator<CalibrationUnit>() {

		// Each field is compared only when the earlier fields are identical enum instances. Gates
		// are ordered by gate length rather than by enum order, so two different gates of equal
		// length compare as 0.
		@Override
		public int compare(final CalibrationUnit o1, final CalibrationUnit o2) {

			int comp = 0;
			if (o1.getSelFov() != o2.getSelFov()) {
				comp = o1.getSelFov().compareTo(o2.getSelFov());
			} else if (o1.getSelCcdRow() != o2.getSelCcdRow()) {
				comp = o1.getSelCcdRow().compareTo(o2.getSelCcdRow());
			} else if (o1.getSelCcdStrip() != o2.getSelCcdStrip()) {
				comp = o1.getSelCcdStrip().compareTo(o2.getSelCcdStrip());
			} else if (o1.getSelGate() != o2.getSelGate()) {
				comp = Integer.compare(o1.getSelGate().getGateLength(),
						o2.getSelGate().getGateLength());
			} else if (o1.getSelWinClass() != o2.getSelWinClass()) {
				comp = Byte.compare(o1.getSelWinClass(), o2.getSelWinClass());
			}
			// Returns 0 when all five fields match, so the comparator agrees with field-wise
			// equality only as far as gate lengths do.
			return comp;
		}

	};

	/**
	 * Get the CU1 {@link CalibrationUnit} for an {@link OpticalCorrections}
	 * object.
	 * 
	 * @param optCor
	 *            {@link OpticalCorrections} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(
			final OpticalCorrections optCor) {

		CCD_ROW ccdRow = CCD_ROW.getCcdRow(optCor.getCcdRow());
		CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(optCor.getCcdStrip());
		FOV fov = FOV.getFov(optCor.getFov());
		CCD_GATE ccdGate = CCD_GATE.getCcdGate(optCor.getGate());
		byte winClass = optCor.getWinClass();

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}

	/**
	 * Get the CU1 {@link CalibrationUnit} from a {@link SignalLevelCorrections}
	 * object.
	 * 
	 * @param slc
	 *            {@link SignalLevelCorrections} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(
			final SignalLevelCorrections slc) {

		CCD_ROW ccdRow = CCD_ROW.getCcdRow(slc.getCcdRow());
		CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(slc.getCcdStrip());
		FOV fov = FOV.getFov(slc.getFov());
		CCD_GATE ccdGate = CCD_GATE.getCcdGate(slc.getGate());
		byte winClass = slc.getWinClass();

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}

	/**
	 * Get the CU1 {@link CalibrationUnit} from a {@link MeanLsf}
	 * object.
	 * 
	 * @param meanLsf
	 *            {@link MeanLsf} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(
			final MeanLsf meanLsf) {

		CCD_ROW ccdRow = CCD_ROW.getCcdRow(meanLsf.getCcdRow());
		CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(meanLsf.getCcdStrip());
		FOV fov = FOV.getFov(meanLsf.getFov());
		CCD_GATE ccdGate = CCD_GATE.getCcdGate(meanLsf.getCcdGate());
		byte winClass = meanLsf.getWinClass();

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}

	/**
	 * Get the CU1 {@link CalibrationUnit} for a {@link BasisComponentSet}
	 * object.
	 * 
	 * @param bcs
	 *            {@link BasisComponentSet} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(final BasisComponentSet bcs) {

		CCD_ROW ccdRow = CCD_ROW.getCcdRow(bcs.getCcdRow());
		CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(bcs.getCcdStrip());
		FOV fov = FOV.getFov(bcs.getFov());
		CCD_GATE ccdGate = CCD_GATE.getCcdGate(bcs.getCcdGate());
		byte winClass = bcs.getWinClass();

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;

	}

	/**
	 * Get the CU1 {@link CalibrationUnit} for an
	 * {@link EmpiricalLsfSolution}.
	 * 
	 * @param elsfSol
	 *            {@link EmpiricalLsfSolution} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(
			final EmpiricalLsfSolution elsfSol) {

		// Same mapping as for the other data-model types, but the gate comes from getGate rather
		// than getCcdGate.
		FOV fov = FOV.getFov(elsfSol.getFov());
		CCD_ROW ccdRow = CCD_ROW.getCcdRow(elsfSol.getCcdRow());
		CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(elsfSol.getCcdStrip());
		CCD_GATE ccdGate = CCD_GATE.getCcdGate(elsfSol.getGate());
		byte winClass = elsfSol.getWinClass();

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}

	/**
	 * Get the ELSF {@link CalibrationUnit} for an {@link ElsfSolutionKey}.
	 * 
	 * @param elsfSol
	 *            {@link ElsfSolutionKey} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(
			final ElsfSolutionKey elsfSol) {

		// The key already carries enum values, so no number-to-enum conversion is needed.
		CalibrationUnit calUnit = new CalibrationUnit(
				elsfSol.getSolutionKeyFoV(), elsfSol.getCcdRow(),
				elsfSol.getCcdStrip(), elsfSol.getCcdGate(),
				elsfSol.getWinClass());

		return calUnit;
	}
	
	/**
   * Get the {@link ElsfSolutionKey} for a {@link CalibrationUnit} object.
   * 
   * @param calUnit
   *            {@link CalibrationUnit} object
   *            
   * @return {@link ElsfSolutionKey}
   */
  public static ElsfSolutionKey getElsfSolutionKey(final CalibrationUnit calUnit) {
    // This is the inverse of getCalibrationUnit(ElsfSolutionKey); the two round-trip all five
    // fields.
    ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
    solKey.setSolutionKeyFoV(calUnit.getSelFov());
    solKey.setCcdRow(calUnit.getSelCcdRow());
    solKey.setCcdStrip(calUnit.getSelCcdStrip());
    solKey.setCcdGate(calUnit.getSelGate());
    solKey.setWinClass(calUnit.getSelWinClass());
    return solKey;
  }	

	/**
	 * Get the {@link CalibrationUnit} for an {@link ELSFCalibrator}.
	 * 
	 * @param calibrator
	 *            {@link ELSFCalibrator} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(
			final ELSFCalibrator calibrator) {

		// Row and FOV are decoded from the transit id, while strip, gate and window class come
		// directly from the calibrator.
		long transitId = calibrator.getTransitId();
		CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
		CCD_STRIP ccdStrip = calibrator.getCcdStrip();
		FOV fov = TransitIdParser.getFovEnum(transitId);
		CCD_GATE ccdGate = calibrator.getCcdGate();
		byte winClass = calibrator.getWinClass();

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}

	/**
	 * Get the CU3 {@link CalibrationUnit} for an {@link AstroElementary}
	 * object.
	 * 
	 * @param ae
	 *            {@link AstroElementary} object
	 * @param ccdStrip
	 *            {@link CCD_STRIP} object
	 * @return {@link CalibrationUnit} object
	 */
	public static CalibrationUnit getCalibrationUnit(final AstroElementary ae,
			final CCD_STRIP ccdStrip) {

		long transitId = ae.getTransitId();
		CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
		FOV fov = TransitIdParser.getFovEnum(transitId);
		CCD_GATE ccdGate = AstroElementaryUtils.getCcdGate(ae, ccdStrip);
		// The window class is derived from the source's gClass and depends on whether the strip is
		// SM or AF.
		byte winClass = ELSFUtil.convertSp1ClassToWinClass(ae.getGClass(),
				ccdStrip);

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}

	/**
	 * Get an approximate gClass for a {@link CalibrationUnit} from its strip,
	 * window class and gate.
	 * <p>
	 * SM: window class 0 gives gClass 0, any other window class gives 2.
	 * AF: window class 0 gives gClass 1 for gates longer than GATE10 and 0
	 * otherwise; window class 1 gives 2 and window class 2 gives 3.
	 * 
	 * @param calUnit
	 *            {@link CalibrationUnit}
	 * @return approximate gClass, or -1 if it cannot be determined
	 */
	public static byte getApproxGClass(final CalibrationUnit calUnit) {

		// Stays -1 for an AF window class outside 0 to 2.
		byte gClass = -1;

		if (calUnit.getSelCcdStrip().isSm()) {
			if (calUnit.getSelWinClass() == 0) {
				gClass = 0;
			} else {
				gClass = 2;
			}
		} else {
			if (calUnit.getSelWinClass() == 0) {
				// GATE10 itself gives gClass 0; only strictly longer gates give 1.
				// AstroCalibrationUtil instead uses a GATE11 length threshold, so the two rules
				// can differ.
				if (Integer.compare(calUnit.getSelGate().getGateLength(),
						CCD_GATE.GATE10.getGateLength()) > 0) {
					gClass = 1;
				}
				else
				{
					gClass = 0;				
				}
			} else if (calUnit.getSelWinClass() == 1) {
				gClass = 2;
			} else if (calUnit.getSelWinClass() == 2) {
				gClass = 3;
			}
		}

		return gClass;
	}

	/**
	 * Get the IDU {@link CalibrationUnit} CU1 for an {@link H01Correction} object.
	 * 
	 * @param h01Correction
	 *            {@link H01Correction} object
	 * @return {@link CalibrationUnit} object
	 * @throws GaiaException
	 *             - thrown if the window class cannot be resolved properly
	 */
	public static CalibrationUnit getCalibrationUnit(
			final H01Correction h01Correction) throws GaiaException {

		FOV fov = FOV.getFov(h01Correction.getFov());
		CCD_ROW ccdRow = CCD_ROW.getCcdRow(h01Correction.getCcdRow());
		CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(h01Correction.getCcdStrip());
		CCD_GATE ccdGate = CCD_GATE.getCcdGate(h01Correction.getCcdGate());
		byte gClass = h01Correction.getGClass();
		// Every branch below either assigns the window class or throws, so -1 never reaches the
		// constructor.
		byte winClass = -1;

		if (ccdStrip.isSm()) {
			if (gClass == 0) {
				winClass = 0;
			} else if (gClass == 2) {
				winClass = 1;
			} else {
				throw new GaiaException(
						"Couldn't resolve SM window class from gClass: "
								+ gClass);
			}
		} else {
			// AF gClass 0 and 1 both map to window class 0, so this is not the exact inverse of
			// getApproxGClass.
			if (gClass == 0 || gClass == 1) {
				winClass = 0;
			} else if (gClass == 2) {
				winClass = 1;
			} else if (gClass == 3) {
				winClass = 2;
			} else {
				throw new GaiaException(
						"Couldn't resolve AF window class from gClass: "
								+ gClass);
			}
		}

		CalibrationUnit calUnit = new CalibrationUnit(fov, ccdRow, ccdStrip, ccdGate, winClass);

		return calUnit;
	}
}
