/*
 * Loads ELSFCalibrator records from a gbin directory and checks that the CentroidUtil estimators
 * return finite centroids for each of them. Before every test, setUp reads the directory and sorts
 * each calibrator into a 1D or 2D list by its calibration unit. Each test then builds the SwsInfo
 * for a calibrator from its transit, strip and window class and passes it to CentroidUtil with the
 * samples and mask. For 1D calibrators the second centroid coordinate (and, with errors, the
 * fourth value) must be zero within 1e-9. For 2D calibrators every value only has to be finite.
 * The Tukey estimators may throw, and such calibrators are skipped.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.elsf.util.CentroidUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests CentroidUtil.
 * 
 */
public class CentroidUtilTest extends CalibrationToolsTestCase {

	/**
	 * this class logger
	 */
	protected Logger logger = LoggerFactory.getLogger(CentroidUtilTest.class);

	/**
	 * Message used to fail the test at once when the SwsInfo lookup throws, so no estimator is
	 * ever called with a null SwsInfo.
	 */
	private static final String ERR_SWS = "Couldn't get SwsInfo for ELSFCalibrator";


	/**
	 * Relative path, resolved against the working directory; every gbin file of ELSFCalibrator
	 * type found there becomes test input.
	 */
	private static final String ELSFCAL_DIR = "data/elsf/gaia.cu5.caltools.elsf.dm.ELSFCalibrator/04400-04401-F1R1Af1Af2G0/";
	// this will hold a set of ELSFCalibrators
	private static List<ELSFCalibrator> elsfCals1D, elsfCals2D;

	/**
	 * Runs before every test, so both static lists are replaced with fresh ones each time rather
	 * than growing across tests.
	 */
	@Before
	public void setUp() throws GaiaException {

		// Called before any calibrator is read or classified, so the default CDB is in place for
		// the rest of this setup and for the tests.
		setUpTheDefaultCdb();

		elsfCals1D = new LinkedList<>();
		elsfCals2D = new LinkedList<>();

		for (ELSFCalibrator elsfCal : IOUtil.readGbins(new File(ELSFCAL_DIR), ELSFCalibrator.class)) {
			// Each calibrator goes into exactly one of the two lists, decided by whether its
			// calibration unit is 2D.
			if (CalibrationUnitUtil.getCalibrationUnit(elsfCal).is2D()) {
				elsfCals2D.add(elsfCal);
			} else {
				elsfCals1D.add(elsfCal);
			}
		}

	}

	/**
	 * Tests getting centre of flux
	 */
	@Test
	public void testCentreOfFlux() {

		for (ELSFCalibrator elsfCal : elsfCals1D) {

			// For 1D calibrators the wide or narrow window flag comes from the calibrator itself,
			// whereas the 2D loop below always asks for a wide window.
			boolean isWideWindow = CalibratorUtil.getIsWideWindow(elsfCal);

			SwsInfo swsInfo = null;
			try {
				swsInfo = SwsUtil.getSwsInfoWithWinClass(elsfCal.getTransitId(), elsfCal.getCcdStrip(), elsfCal.getWinClass(), isWideWindow);
			} catch (GaiaException e) {
				Assert.fail(ERR_SWS);
			}

			double[] cof = CentroidUtil.getCentreOfFlux(elsfCal.getSamples(), elsfCal.getSampleMask(), swsInfo);

			Assert.assertTrue(Double.isFinite(cof[0]));
			// The 1D result still has two elements, and the second must be zero within 1e-9.
			Assert.assertEquals(cof[1], 0, 1.E-9);
		}

		for (ELSFCalibrator elsfCal : elsfCals2D) {

			SwsInfo swsInfo = null;
			try {
				// Window width is always requested as wide for 2D calibrators.
				swsInfo = SwsUtil.getSwsInfoWithWinClass(elsfCal.getTransitId(), elsfCal.getCcdStrip(), elsfCal.getWinClass(), true);
			} catch (GaiaException e) {
				Assert.fail(ERR_SWS);
			}

			double[] cof = CentroidUtil.getCentreOfFlux(elsfCal.getSamples(), elsfCal.getSampleMask(), swsInfo);

			Assert.assertTrue(Double.isFinite(cof[0]));
			Assert.assertTrue(Double.isFinite(cof[1]));
		}

	}


	/**
	 * Tests getting the Tukey biweight centroid
	 */
	@Test
	public void testTukeyBiweight() {

		for (ELSFCalibrator elsfCal : elsfCals1D) {

			boolean isWideWindow = CalibratorUtil.getIsWideWindow(elsfCal);

			SwsInfo swsInfo = null;
			try {
				swsInfo = SwsUtil.getSwsInfoWithWinClass(elsfCal.getTransitId(), elsfCal.getCcdStrip(), elsfCal.getWinClass(), isWideWindow);
			} catch (GaiaException e) {
				Assert.fail(ERR_SWS);
			}

			double[] tuk = null;
			try {
				tuk = CentroidUtil.getTukeyBiweight(elsfCal.getSamples(), elsfCal.getSampleMask(), swsInfo);
			} catch (GaiaException e) {
				// A calibrator whose fit throws makes no assertions; if every one threw, the test
				// would still pass.
				continue; // can fail for numerical reasons, but should almost always work
			}

			Assert.assertTrue(Double.isFinite(tuk[0]));
			// Same 1D rule as for centre of flux: the second value must be zero within 1e-9.
			Assert.assertEquals(tuk[1], 0, 1.E-9); 
		}

		for (ELSFCalibrator elsfCal : elsfCals2D) {

			SwsInfo swsInfo = null;
			try {
				swsInfo = SwsUtil.getSwsInfoWithWinClass(elsfCal.getTransitId(), elsfCal.getCcdStrip(), elsfCal.getWinClass(), true);
			} catch (GaiaException e) {
				Assert.fail(ERR_SWS);
			}

			double[] tuk = null;
			try {
				tuk = CentroidUtil.getTukeyBiweight(elsfCal.getSamples(), elsfCal.getSampleMask(), swsInfo);
			} catch (GaiaException e) {
				continue; // can fail for numerical reasons, but should almost always work
			}

			Assert.assertTrue(Double.isFinite(tuk[0]));
			Assert.assertTrue(Double.isFinite(tuk[1]));
		}

	}

	/**
	 * Tests getting the Tukey biweight centroid together with its errors
	 */
	@Test
	public void testTukeyBiweightWithError() {

		double rn = 2.f;

		for (ELSFCalibrator elsfCal : elsfCals1D) {

			boolean isWideWindow = CalibratorUtil.getIsWideWindow(elsfCal);

			SwsInfo swsInfo = null;
			try {
				swsInfo = SwsUtil.getSwsInfoWithWinClass(elsfCal.getTransitId(), elsfCal.getCcdStrip(), elsfCal.getWinClass(), isWideWindow);
			} catch (GaiaException e) {
				Assert.fail(ERR_SWS);
			}

			double[] tuk = null;
			try {
				// The result holds four values; the 1D checks below require the second and fourth
				// to be zero within 1e-9.
				tuk = CentroidUtil.getTukeyBiweightWithError(elsfCal.getSamples(), elsfCal.getSampleMask(), swsInfo, 2.f);
			} catch (GaiaException e) {
				continue; // can fail for numerical reasons, but should almost always work
			}

			Assert.assertTrue(Double.isFinite(tuk[0]));
			Assert.assertEquals(tuk[1], 0, 1.E-9);
			Assert.assertTrue(Double.isFinite(tuk[2]));
			Assert.assertEquals(tuk[3], 0, 1.E-9); 
		}

		for (ELSFCalibrator elsfCal : elsfCals2D) {

			SwsInfo swsInfo = null;
			try {
				swsInfo = SwsUtil.getSwsInfoWithWinClass(elsfCal.getTransitId(), elsfCal.getCcdStrip(), elsfCal.getWinClass(), true);
			} catch (GaiaException e) {
				Assert.fail(ERR_SWS);
			}

			double[] tuk = null;
			try {
				// With errors on a 2D calibrator, all four returned values must be finite.
				tuk = CentroidUtil.getTukeyBiweightWithError(elsfCal.getSamples(), elsfCal.getSampleMask(), swsInfo, 2.f);
			} catch (GaiaException e) {
				continue; // can fail for numerical reasons, but should almost always work
			}

			Assert.assertTrue(Double.isFinite(tuk[0]));
			Assert.assertTrue(Double.isFinite(tuk[1]));
			Assert.assertTrue(Double.isFinite(tuk[2]));
			Assert.assertTrue(Double.isFinite(tuk[3]));
		}


	}

}
