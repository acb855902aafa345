/*
 * Builds a RangedExtendedCdbDataManager over a 50-step time window at revolution 800 of the
 * default CDB. It then checks that nominal-gate lookups succeed for every generated gate key at
 * every step, and that a time outside the window raises GaiaException. The key list is built once
 * per test from all telescopes, rows, AF/SM strips and window classes, minus the combinations
 * filtered out.
 */
package gaia.cu5.caltools.util.cdb.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.NominalGateKey;
import gaia.cu5.caltools.util.cdb.RangedExtendedCdbDataManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangedExtendedCdbDataManagerTest extends
		CalibrationToolsTestCase {

	protected Logger logger = LoggerFactory
			.getLogger(RangedExtendedCdbDataManagerTest.class);

	private List<NominalGateKey> allNominalGateKeys;

	/**
	 * Both bounds sit just past revolution 800, giving obmtEnd - obmtStart = 50 time values: start
	 * included, end excluded by the loop.
	 */
	private final long obmtStart = TimeUtil.getApproxObmtNsFromRev(800) + 100;
	private final long obmtEnd = TimeUtil.getApproxObmtNsFromRev(800) + 150;

	private RangedExtendedCdbDataManager extCdbManager;

	@Before
	public void setUp() throws GaiaException {

		setUpTheDefaultCdb();

		allNominalGateKeys = getAllNominalGateKeys();

		extCdbManager = new RangedExtendedCdbDataManager(obmtStart, obmtEnd);

	}

	@Test
	public void testCachedAccess() throws GaiaException {

		// Passes only if no lookup throws. It repeats every key at each of the 50 times to
		// exercise the manager's cache.
		for (long obmt = obmtStart; obmt < obmtEnd; obmt++) {

			for (NominalGateKey gateKey : allNominalGateKeys) {
				extCdbManager.getNominalGates(gateKey, obmt);
			}
		}
	}

	/**
	 * This test throws an exception, because the requested time lies outside
	 * the range the manager was created with.
	 *
	 * @throws GaiaException
	 */
	@Test(expected = GaiaException.class)
	public void testExceptions() throws GaiaException {

		NominalGateKey gateKey = new NominalGateKey();
		gateKey.setCcdRow(CCD_ROW.ROW1);
		gateKey.setCcdStrip(CCD_STRIP.AF2);
		gateKey.setFoV(FOV.FOV1);
		gateKey.setWinClass((byte) 0);

		// -1 lies before obmtStart, so the lookup is expected to throw.
		long obmt = -1;

		extCdbManager.getNominalGates(gateKey, obmt);
	}

	private List<NominalGateKey> getAllNominalGateKeys() {
		List<NominalGateKey> list = new ArrayList<NominalGateKey>();

		// Window classes 0, 1 and 2 are tried for each combination; the filters below drop some of
		// them.
		for (FOV fov : FOV.Telescopes) {
			for (CCD_ROW ccdRow : CCD_ROW.values()) {
				for (CCD_STRIP ccdStrip : CCD_STRIP.values()) {
					for (byte winClass = 0; winClass < 3; winClass++) {
						// Only AF and SM strips are used.
						if (!ccdStrip.isAf() && !ccdStrip.isSm()) {
							continue;
						}

						// Row 4 is never paired with strip AF9_WFS.
						if ((ccdRow == CCD_ROW.ROW4)
								&& (ccdStrip == CCD_STRIP.AF9_WFS)) {
							continue;
						}

						// if fov is preceding, then SM2 should be skipped.
						if (ccdStrip.isSm()) {
							// A preceding telescope keeps only SM1 and a following one only SM2; a
							// FOV that is neither keeps both SM strips.
							if (fov.isPrecedingTelescope()) {
								if (ccdStrip != CCD_STRIP.SM1) {
									continue;
								}
							} else if (fov.isFollowingTelescope()) {
								if (ccdStrip != CCD_STRIP.SM2) {
									continue;
								}
							}

							// SM keys are limited to window classes 0 and 1, while AF keys keep
							// all three.
							if (winClass > 1) {
								continue;
							}
						}

						NominalGateKey gateKey = new NominalGateKey();
						gateKey.setCcdRow(ccdRow);
						gateKey.setCcdStrip(ccdStrip);
						gateKey.setFoV(fov);
						gateKey.setWinClass(winClass);

						list.add(gateKey);
					}
				}
			}
		}

		return list;
	}
}
