/*
 * Tests RangedSwsManager over revolutions 1000 to 1001 of the default CDB. Each result is compared
 * with a direct SwsUtil computation for the same row, strip, window class, wide flag and FOV.
 * Queries go by SwsKey, by ObjectLogAFXP and by AstroObservation, the last two carrying a transit
 * id built from time, FOV and row. Other tests check that out-of-range times, an unsupported strip
 * and a key absent from the cached data all raise GaiaException.
 */
package gaia.cu5.caltools.util.cdb.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.RangedSwsManager;
import gaia.cu5.caltools.util.cdb.SwsKey;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangedSwsManagerTest extends CalibrationToolsTestCase {

	protected Logger logger = LoggerFactory
			.getLogger(RangedSwsManagerTest.class);

	private RangedSwsManager manager;

	@Before
	public void setUp() throws GaiaException {
		setUpTheDefaultCdb();

		long startObmt = TimeUtil.getApproxObmtNsFromRev(1000.0);
		long endObmt = TimeUtil.getApproxObmtNsFromRev(1001.0);
		// One manager per test, so all lookups share the 1000–1001 revolution range.
		manager = new RangedSwsManager(startObmt, endObmt);
	}

	@Test
	public void testNormalAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);
		SwsInfo swsInfo = manager.getSwsInfo(getNominalKey(), af1Obmt);

		// SwsUtil takes (time, row, strip, winClass, isWide, fov), an order unlike the SwsKey
		// constructor's (row, strip, fov, winClass, isWide).
		SwsInfo expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt,
				CCD_ROW.ROW1, CCD_STRIP.AF2, (byte) 2, true, FOV.FOV1);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);
	}

	/**
	 * Passes only if a GaiaException leaves the method. The RVS2 request at the end logs and
	 * rethrows one.
	 */
	@Test(expected = GaiaException.class)
	public void testNormalObjLogAccess() throws GaiaException {

		/*
		 * Create ObjectLogAFXP.
		 */
		CCD_ROW ccdRow = CCD_ROW.ROW1;
		byte sp1Class = 3;
		short resRefTime = 0;
		FOV fov = FOV.FOV1;
		byte fovId = fov.getIndex();
		short af1AcCoord = 200;

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);
		// Integer division by 50 drops any remainder before the value goes into the transit id.
		long af1Obmt50 = af1Obmt / 50;

		// The expected values below use ROW1, FOV1 and revolution 1000.5, so the test relies on
		// the manager reading row, FOV and time back from this transit id.
		long transitId = TransitIdParser.generateTransitId(af1Obmt50, fovId,
				ccdRow.getCcdRowNumber(), af1AcCoord);

		boolean isWide = true;

		ObjectLogAFXP objLog = new ObjectLogAFXPImpl();

		// With gate class 3 the expectations are: SM1 window class 1 wide, AF1 class 2 narrow, AF2
		// class 2 wide, RP class 1 wide.
		objLog.setGClass((byte) 3);
		objLog.setResRefTime((short) 0);
		objLog.setTransitId(transitId);

		// Get SWS data for all strips.
		SwsInfo swsInfo = manager.getSwsInfo(objLog, CCD_STRIP.SM1);

		SwsInfo expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt,
				ccdRow, CCD_STRIP.SM1, (byte) 1, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(objLog, CCD_STRIP.AF1);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.AF1, (byte) 2, false, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(objLog, CCD_STRIP.AF2);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.AF2, (byte) 2, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(objLog, CCD_STRIP.RP);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.RP, (byte) 1, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		/*
		 * Invalid strip
		 */
		try {
			// RVS2 is the strip this test expects the manager to reject.
			swsInfo = manager.getSwsInfo(objLog, CCD_STRIP.RVS2);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	@Test
	public void testNormalAstroObservationAccess() throws GaiaException {

		/*
		 * Create AstroObservation.
		 */
		CCD_ROW ccdRow = CCD_ROW.ROW1;
		byte sp1Class = 3;
		short resRefTime = 0;
		FOV fov = FOV.FOV1;
		byte fovId = fov.getIndex();
		short af1AcCoord = 200;

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);
		long af1Obmt50 = af1Obmt / 50;

		long transitId = TransitIdParser.generateTransitId(af1Obmt50, fovId,
				ccdRow.getCcdRowNumber(), af1AcCoord);

		boolean isWide = true;

		AstroObservation ao = new AstroObservationImpl();

		ao.setGClass((byte) 3);
		ao.setResRefTime((short) 0);
		// Same transit id and gate class as the object-log test, so SM1, AF1 and AF2 expect the
		// same values there.
		ao.setTransitId(transitId);

		// Acquisition flags per strip; the second entry is cleared.
		ao.setCcdAcqFlags(new byte[] { (byte) 0x40, (byte) 0x00, (byte) 0x40,
				(byte) 0x40, (byte) 0x40, (byte) 0x40, (byte) 0x40, (byte) 0x40,
				(byte) 0x40, (byte) 0x40 });

		// Get SWS data for all strips.
		SwsInfo swsInfo = manager.getSwsInfo(ao, CCD_STRIP.SM1);

		SwsInfo expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt,
				ccdRow, CCD_STRIP.SM1, (byte) 1, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(ao, CCD_STRIP.AF1);

		// With the second acquisition flag cleared, AF1 is expected narrow (isWide false), unlike
		// AF2.
		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.AF1, (byte) 2, false, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(ao, CCD_STRIP.AF2);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.AF2, (byte) 2, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		/*
		 * Gate class 0.
		 */
		ao.setGClass((byte) 0);
		// After switching to gate class 0 and giving the second flag the same value as the others,
		// AF1, AF2 and SM1 are all expected with window class 0 and wide.
		ao.getCcdAcqFlags()[1] = (byte) 0x40;

		// Get SWS data for all strips.
		swsInfo = manager.getSwsInfo(ao, CCD_STRIP.AF1);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.AF1, (byte) 0, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(ao, CCD_STRIP.AF2);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.AF2, (byte) 0, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);

		swsInfo = manager.getSwsInfo(ao, CCD_STRIP.SM1);

		expectedSwsInfo = SwsUtil.getSwsInfoWithWinClass(af1Obmt, ccdRow,
				CCD_STRIP.SM1, (byte) 0, true, fov);

		Assert.assertEquals("SwsInfo is incorrect --> ", expectedSwsInfo,
				swsInfo);
	}

	/**
	 * This test throws an exception, because the requested time lies before
	 * the range the manager was created with.
	 *
	 * @throws GaiaException
	 */
	@Test(expected = GaiaException.class)
	public void testPreTimeLineAccess() throws GaiaException {

		// Revolution 900 lies before the start of the manager's range.
		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(900.0);

		try {
			manager.getSwsInfo(getNominalKey(), af1Obmt);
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

		// Revolution 1100 lies after the end of the manager's range.
		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1100.0);

		try {
			manager.getSwsInfo(getNominalKey(), af1Obmt);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * This test throws an exception, because a key which is not in the cached
	 * CDB data is given to the manager.
	 *
	 * @throws GaiaException
	 */
	@Test(expected = GaiaException.class)
	public void testInvalidKeyAccess() throws GaiaException {

		long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000.5);

		/*
		 * Create a key which is not in the cached CDB data.
		 */
		try {
			// Same row, FOV, window class and wide flag as the nominal key, but on strip SM1; this
			// combination is expected to fail the lookup.
			SwsKey invalidKey = new SwsKey(CCD_ROW.ROW1, CCD_STRIP.SM1,
					FOV.FOV1, (byte) 2, true);
			manager.getSwsInfo(invalidKey, af1Obmt);
		} catch (GaiaException e) {
			logger.info(e.getMessage());
			throw e;
		}
	}

	/**
	 * ROW1, AF2, FOV1, window class 2, wide. These values match the SwsUtil call in
	 * testNormalAccess, so the two results must agree.
	 */
	private SwsKey getNominalKey() {
		return new SwsKey(CCD_ROW.ROW1, CCD_STRIP.AF2, FOV.FOV1, (byte) 2,
				true);
	}
}
