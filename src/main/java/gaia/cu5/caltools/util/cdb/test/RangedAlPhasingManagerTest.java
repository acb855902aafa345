/*
 * Tests a RangedAlPhasingManager built over revolutions 1000 to 1001 of the default CDB. One test
 * checks a known phasing value inside the range. Two tests check that times before or after the
 * range raise GaiaException. One test checks that building a manager from revolution 193 succeeds.
 */
package gaia.cu5.caltools.util.cdb.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.RangedAlPhasingManager;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangedAlPhasingManagerTest extends CalibrationToolsTestCase {

	protected Logger logger = LoggerFactory
			.getLogger(RangedAlPhasingManagerTest.class);

	private RangedAlPhasingManager manager;

	@Before
	public void setUp() throws GaiaException {
		setUpTheDefaultCdb();

		long startObmt = TimeUtil.getApproxObmtNsFromRev(1000.0);
		long endObmt = TimeUtil.getApproxObmtNsFromRev(1001.0);
		// Every test below queries this single range, so any requested time outside revolutions
		// 1000–1001 counts as out of range.
		manager = new RangedAlPhasingManager(startObmt, endObmt);
	}

	@Test
	public void testNormalAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);
		long alPhasing = manager.getAlPhasing(CCD_ROW.ROW1, CCD_STRIP.BP,
				af1Obmt);

		// Reference value for ROW1 strip BP at revolution 1000.5 in the default CDB. A change to
		// that CDB changes this number.
		long expectedAlPhasing = 47477L;

		Assert.assertEquals("AL phasing is incorrect --> ", expectedAlPhasing,
				alPhasing);
	}

	@Test(expected = GaiaException.class)
	public void testPreTimeLineAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(900.0);

		try {
			manager.getAlPhasing(CCD_ROW.ROW1, CCD_STRIP.BP, af1Obmt);
		} catch (GaiaException e) {
			// Logs the message and rethrows, so the expected-exception check still sees the
			// GaiaException.
			logger.info(e.getMessage());
			throw e;
		}
	}

	@Test(expected = GaiaException.class)
	public void testPostTimeLineAccess() throws GaiaException {

		// Revolution 1100 lies after the end of the manager's range.
		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1100.0);

		try {
			manager.getAlPhasing(CCD_ROW.ROW1, CCD_STRIP.BP, af1Obmt);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * There is no assertion here; the test passes as long as the constructor does not throw for
	 * this wider range.
	 */
	@Test
	public void testCDBOBMTLimitAccess() throws GaiaException {

		/*
		 * Creating the manager over this range should not throw an Exception.
		 */
		new RangedAlPhasingManager(TimeUtil.getApproxObmtNsFromRev(193.0),
				TimeUtil.getApproxObmtNsFromRev(1000.0));
	}

}
