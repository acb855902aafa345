package gaia.cu5.caltools.util.cdb.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.RangedDynAlShiftManager;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangedDynAlShiftManagerTest extends CalibrationToolsTestCase {

	protected Logger logger = LoggerFactory
			.getLogger(RangedDynAlShiftManagerTest.class);

	private RangedDynAlShiftManager manager;

	@Before
	public void setUp() throws GaiaException {
		setUpTheDefaultCdb();

		// Same one-revolution window as the other ranged manager tests, so pre and post tests use
		// revolutions 900 and 1100.
		long startObmt = TimeUtil.getApproxObmtNsFromRev(1000.0);
		long endObmt = TimeUtil.getApproxObmtNsFromRev(1001.0);
		manager = new RangedDynAlShiftManager(startObmt, endObmt);
	}

	@Test
	public void testNormalAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);
		// The final argument 100 is passed as a short input to the shift lookup; the expected 62
		// depends on it and on the default CDB.
		short dynAlShift = manager.getDynAlShift(FOV.FOV1, CCD_ROW.ROW1,
				CCD_STRIP.RP, af1Obmt, (short) 100);

		short expectedDynAlShift = 62;

		Assert.assertEquals("DynAlShift is incorrect --> ", expectedDynAlShift,
				dynAlShift);
	}

	/**
	 * This test throws an exception, because the requested time lies before
	 * the range the manager was created with.
	 *
	 * @throws GaiaException
	 */
	@Test(expected = GaiaException.class)
	public void testPreTimeLineAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(900.0);

		try {
			manager.getDynAlShift(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.RP,
					af1Obmt, (short) 100);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * This test throws an exception, because the requested time lies after
	 * the range the manager was created with.
	 *
	 * @throws GaiaException
	 */
	@Test(expected = GaiaException.class)
	public void testPostTimeLineAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1100.0);

		try {
			manager.getDynAlShift(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.RP,
					af1Obmt, (short) 100);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * This test throws an exception, because a non-XP strip is requested.
	 *
	 * @throws GaiaException
	 */
	@Test(expected = GaiaException.class)
	public void testNonXPAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);

		try {
			// AF2 is not an XP strip, so the lookup must throw even though the time lies inside
			// the range.
			manager.getDynAlShift(FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF2,
					af1Obmt, (short) 100);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

}
