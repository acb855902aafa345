package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.util.AstroCalibrationUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AstroCalibrationUtilTest extends CalibrationToolsTestCase {

	/** Class logger */
	protected final static Logger LOGGER = LoggerFactory.getLogger(AstroCalibrationUtilTest.class.getCanonicalName());

	/**
	 * Static but reassigned in every setUp, so each test sees the instance obtained after its own
	 * system properties are set.
	 */
	private static GaiaCoordinateCentral gcc;
	/**
	 * One fixed approximate on-board time, derived from revolution 1500, shared by every call so
	 * the results differ only by FOV, row and strip.
	 */
	private static final long OBMT_NS = TimeUtil.getApproxObmtNsFromRev(1500);
	/**
	 * A mu inside the accepted range; the bad-mu test uses 3000 to fall outside it.
	 */
	private static final short MU = 1000;


	/**
	 * Initialize data for the tests.
	 */
	@Before
	public void setUp() {
		// Point the CDB to the default location
		setUpTheDefaultCdb();

		// Data model class used for the astrometric calibration
		System.setProperty("gaia.cu1.tools.satellite.calibration.astro.AstroCalDataServer.dmCalibrationClass", 
				"gaia.cu1.mdb.cu3.agis.dm.AstroCalibration");
		
		// Use the combined generic AstroCalDataServer
		System.setProperty("gaia.cu1.tools.satellite.calibration.astro.AstroCalDataServer",
				"gaia.cu1.tools.satellite.calibration.astro.impl.CombinedGenericAstroCalDataServer");
		
		// Use the FieldAngleCalculatorImpl implementation
        System.setProperty("gaia.cu1.tools.satellite.fieldangles.FieldAngleCalculator",
                "gaia.cu1.tools.satellite.fieldangles.FieldAngleCalculatorImpl");
        
		// Initialize GaiaCoordinateCentral
		gcc = GaiaCoordinateCentral.get();
	}


	@Test
	public void testGetAlAngularPixelScaleNominal() throws GaiaException {
		// Covers every motion FOV, every CCD row and each AF strip that row reports, so a NaN or
		// infinity anywhere in the grid fails the test.
		for (FOV fov: FOV.MotionFovs) {
			for (CCD_ROW row: CCD_ROW.values()) {
				for (CCD_STRIP strip: row.getAfStrips()) {
					double alAngularPixelScale = AstroCalibrationUtil.getAfAlAngularPixelScale(
							gcc, OBMT_NS, fov, row, strip, MU);

					// Checks finiteness only, not the value of the scale.
					Assert.assertTrue(Double.isFinite(alAngularPixelScale));        
				}
			}
		}
	}

	
	/**
	 * Test that the SM AL angular pixel scale is finite for all FOVs and rows.
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void testGetSmAngularPixelScaleNominal() throws GaiaException {
		for (FOV fov: FOV.MotionFovs) {
			for (CCD_ROW row: CCD_ROW.values()) {

				double alAngularPixelScale = AstroCalibrationUtil.getSmAlAngularPixelScale(
						gcc, OBMT_NS, fov, row, MU);

				Assert.assertTrue(Double.isFinite(alAngularPixelScale));        
			}
		}
	}

	
	/**
	 * Test that an out-of-range mu raises a GaiaException.
	 * 
	 * @throws GaiaException
	 */
	@Test(expected=GaiaException.class)
	public void testGetAlAngularPixelScaleBadMu() throws GaiaException {
		
		// Method to test
				
		double mu = 3000.0;

		//@formatter:off
		AstroCalibrationUtil.getAfAlAngularPixelScale(
				gcc, OBMT_NS, FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, mu );
		//@formatter:on
	}

}
