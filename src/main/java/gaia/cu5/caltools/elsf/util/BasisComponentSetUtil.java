package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;

import java.util.LinkedList;
import java.util.List;

/**
 * Static utility class for dealing with {@link BasisComponentSet}s
 */
public final class BasisComponentSetUtil {

	/**
	 * Constructor
	 */
	private BasisComponentSetUtil() {

	}

	/**
	 * Return the last {@link BasisComponentSet} that applies to the provided
	 * {@link CalibrationUnit} and observation time. If multiple
	 * {@link BasisComponentSet}s fit these criteria at the same time, the one
	 * with the largest start time is returned.
	 * 
	 * @param bcss
	 *            list of {@link BasisComponentSet}s to find from
	 * @param calUnit
	 *            {@link CalibrationUnit}
	 * @param obmtNs
	 *            observation time in OBMT nanoseconds
	 * @return {@link BasisComponentSet} if suitable one can be found, otherwise
	 *         null
	 */
	public static BasisComponentSet findBasisComponentSetForCalUnitObmt(
			List<BasisComponentSet> bcss, CalibrationUnit calUnit, long obmtNs) {

		// Returns null when no set matches the unit or when every matching set starts after
		// obmtNs.
		BasisComponentSet latestBcs = null;
		long latestBcsStartTimeNs = Long.MIN_VALUE;

		for (BasisComponentSet bcs : bcss) {

			CalibrationUnit calUnitBcs = CalibrationUnitUtil
					.getCalibrationUnit(bcs);

			// A start time equal to obmtNs still applies. With equal start times the first set met
			// in the list is kept, because the comparison is strict.
			if (calUnitBcs.equals(calUnit) && bcs.getStartTime() <= obmtNs
					&& (latestBcs == null
							|| bcs.getStartTime() > latestBcsStartTimeNs)) {

				latestBcs = bcs;
				latestBcsStartTimeNs = bcs.getStartTime();
			}
		}
		return latestBcs;
	}

	/**
	 * Find the subset of all {@link BasisComponentSet}s that applies to the
	 * provided {@link CalibrationUnit}.
	 * 
	 * @param bcss
	 *            list of {@link BasisComponentSet}s to find from
	 * @param calUnit
	 *            {@link CalibrationUnit} to find for
	 * @return list of {@link BasisComponentSet}s
	 */
	public static List<BasisComponentSet> findBasisComponentSetsForCalUnit(
			List<BasisComponentSet> bcss, CalibrationUnit calUnit) {

		List<BasisComponentSet> bcssForCalUnit = new LinkedList<>();

		// The input order is kept in the result, and an empty list is returned when nothing
		// matches.
		for (BasisComponentSet bcs : bcss) {
			CalibrationUnit calUnitBcs = CalibrationUnitUtil
					.getCalibrationUnit(bcs);
			if (calUnitBcs.equals(calUnit)) {
				bcssForCalUnit.add(bcs);
			}
		}
		return bcssForCalUnit;
	}
}
