/*
 * Checks CalibratorUtil.validateCalibrator against a baseline calibrator and variants of it. The
 * baseline has six samples and six sample errors, all zero, and a mask with every sample set. Each
 * variant changes one property (non-finite or large samples, non-finite errors, wave number, AC
 * rate, or the mask) and asserts whether it is still accepted. The invalid cases run twice, the
 * second time with the LsfPsfUtil logger at DEBUG.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dmimpl.ELSFCalibratorImpl;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibratorUtilTest extends CalibrationToolsTestCase {

	protected Logger logger = LoggerFactory.getLogger(CalibratorUtilTest.class);
	
	@Before
	public void setUp() {
		// The default CDB location is set up before each test.
		setUpTheDefaultCdb();
	}
	
	@Test
	public void testValidCalibrator() {
		// The baseline of six zeroed samples is expected to validate.
		Assert.assertTrue(CalibratorUtil.validateCalibrator(getDefaultCalibrator(6)));
	}
	
	@Test
	public void testInvalidCalibrator() {
		testInvalidCalibrator(false);
		testInvalidCalibrator(true);
	}

	private void testInvalidCalibrator(boolean debugLogging) {
		// On the second pass, the level is raised so the same checks run with debug output enabled
		// for that logger.
		if (debugLogging)			
			Configurator.setLevel("gaia.cu5.caltools.elsf.util.LsfPsfUtil", Level.DEBUG);
		
		// test invalid calibrators
		// -- null calibrator
		boolean valid = CalibratorUtil.validateCalibrator(null);
		// A null calibrator is rejected without throwing.
		Assert.assertFalse(valid);
		int numSamples = 6;
		
		// -- NaN samples
		ELSFCalibrator cal;
		cal = getDefaultCalibrator(numSamples);
		cal.setSamples(ArrayUtil.fillArray(numSamples, Double.NaN));
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// -- NaN sample errors
		cal = getDefaultCalibrator(numSamples);
		cal.setSampleErrors(ArrayUtil.fillArray(numSamples, Double.NaN));
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// -- infinite samples
		cal = getDefaultCalibrator(numSamples);
		cal.setSamples(ArrayUtil.fillArray(numSamples, Double.POSITIVE_INFINITY));
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// -- infinite sample errors
		cal = getDefaultCalibrator(numSamples);
		cal.setSampleErrors(ArrayUtil.fillArray(numSamples, Double.POSITIVE_INFINITY));
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);

		// -- large samples
		cal = getDefaultCalibrator(numSamples);
		// Finite samples of 10 are still rejected, so validation bounds the sample values, not
		// only their finiteness.
		cal.setSamples(ArrayUtil.fillArray(numSamples, 10d));
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// -- invalid sample wave number
		cal = getDefaultCalibrator(numSamples);
		cal.setWaveNumber(Float.NaN);
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// test conditionally valid calibrators
		// -- low AC rate
		cal = getDefaultCalibrator(numSamples);
		// An AC rate of 0.5 is accepted, while the non-finite AC rates below are rejected.
		cal.setAcRate(0.5f);
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertTrue(valid);
		
		// -- NaN AC rate
		cal = getDefaultCalibrator(numSamples);
		cal.setAcRate(Float.NaN);
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// -- Infinite AC rate
		cal = getDefaultCalibrator(numSamples);
		cal.setAcRate(Float.POSITIVE_INFINITY);
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// -- NaN AC rate
		cal = getDefaultCalibrator(numSamples);
		cal.setAcRate(Float.NaN);
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// test sample masks
		// -- one invalid sample
		cal = getDefaultCalibrator(numSamples);
		// The mask is written back with setSampleMask, so the change takes effect whether or not
		// the getter returns a copy.
		boolean[] mask = cal.getSampleMask();
		mask[0] = false;
		cal.setSampleMask(mask);
		valid = CalibratorUtil.validateCalibrator(cal);
		// One masked-out sample still validates, while masking out all six is rejected.
		Assert.assertTrue(valid);
		
		// -- all samples invalid
		cal = getDefaultCalibrator(numSamples);
		cal.setSampleMask(ArrayUtil.fillArray(numSamples, false));
		valid = CalibratorUtil.validateCalibrator(cal);
		Assert.assertFalse(valid);
		
		// The logger is set to INFO after the debug pass.
		if (debugLogging)			
			Configurator.setLevel("gaia.cu5.caltools.elsf.util.LsfPsfUtil", Level.INFO);
	}

	/**
	 * Each call creates a new calibrator, so changes made by one case do not carry over to the
	 * next.
	 */
	private ELSFCalibrator getDefaultCalibrator(int numSamples) {
		ELSFCalibrator result = new ELSFCalibratorImpl();
		result.setSamples(ArrayUtil.fillArray(numSamples, 0d));
		result.setSampleErrors(ArrayUtil.fillArray(numSamples, 0d));
		result.setSampleMask(ArrayUtil.fillArray(numSamples, true));
		
		return result;
	}
}
