package gaia.cu5.caltools.cti.pixel.test;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.cti.cdm.util.Cdm03ParametersInitialUtil;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersInitialUtils;
import gaia.cu5.caltools.cti.cdm.util.test.SerialCdmParameterLibraryUtilTest;
import gaia.cu5.caltools.cti.handler.DeviceSerialCdmParametersHandler;
import gaia.cu5.caltools.cti.pixel.CtiPixel;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests {@link CtiPixel}.
 * 
 * 
 */
public class CtiPixelTest extends CalibrationToolsTestCase {

	/**
	 * The logger is tied to another test class, so output from this class appears under that
	 * class's name.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SerialCdmParameterLibraryUtilTest.class);

	final static String DAMAGEDTEXTLINE1STRING = "\"Damaged flux example:\"";

	final static String DAMAGEDTEXTPART1STRING = "Column: ";

	final static String DAMAGEDTEXTPART2STRING = " Damaged Charge ";

	final static String PASSTEXTSTRING = "Test successfull, the damaged packet charge is: ";

	/**
	 * Create the parameters and the CtiPixel for a given row strip and column.
	 * Run transferChargeIn method, then the damagePacket method and then the
	 * transferChargeOut. Use the initial library values for the CDM parameters.
	 */
	@Test
	public void testCtiPixelInitialOnePixel() {

		DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();

		// Set the row and strip
		deviceCdmPars.setCcdRow(CCD_ROW.ROW2.getCcdRowNumber());
		deviceCdmPars.setCcdStrip(CCD_STRIP.AF5.getCcdStripNumber());

		// Get the initial Device library values
		DeviceSerialCdmParameters initialDeviceTest = DeviceSerialCdmParametersInitialUtils
				.getInitialDeviceCdm03Parameters(CCD_ROW.ROW2, CCD_STRIP.AF5);

		// The charge-dependent CDM parameters used in the creation of the
		// CdmParameters values
		double[] chargeVolumeCoeffInitial = initialDeviceTest
				.getChargeVolumeCoeff();
		double[] chargeVolumeCoeffErrorInitial = initialDeviceTest
				.getChargeVolumeCoeffError();

		// Set the release flag
		boolean retrappingInitial = initialDeviceTest.getRetrapping();

		// Set the values into the parameters

		deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
		deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrorInitial);
		deviceCdmPars.setRetrapping(retrappingInitial);

		// Get the initial Cdm library values
		// The Cdm parameters set first the T1 species then the T2 species of
		// traps
		Cdm03Parameters initialParamsArray[] = new Cdm03ParametersImpl[2];

		initialParamsArray[0] = Cdm03ParametersInitialUtil
				.getInitialT1Cdm03Parameters();
		initialParamsArray[1] = Cdm03ParametersInitialUtil
				.getInitialT2Cdm03Parameters();

		// Species order is T1 and then T2. The pixel takes its species count from the length of
		// this array.
		deviceCdmPars.setCdmParameters(initialParamsArray);

		DeviceSerialCdmParametersHandler deviceHandler = new DeviceSerialCdmParametersHandler(
				deviceCdmPars);

		// Pixel number 100.
		short colNumber = 100;

		// Set the ctiPixelTest
		CtiPixel ctiPixelTest = new CtiPixel(deviceHandler, (short) 100);

		// Transfer the charge packet
		double chargePacketTest = 10.0;

		// Arbitrary dwell time
		int dwellTimeTmcTest = 200;

		// Starts from an empty pixel, so the first damagePacket skips release and runs only
		// capture.
		ctiPixelTest.transferChargeIn(chargePacketTest);

		// Execute the damage method
		ctiPixelTest.damagePacket(dwellTimeTmcTest);

		// Transfer the damaged packet
		double damagedPacketTest = ctiPixelTest.transferChargeOut();

		// No assertion is made. The test passes as long as the sequence completes without an
		// exception.
		LOGGER.info(PASSTEXTSTRING + damagedPacketTest);

	}

	/**
	 * Create the parameters and the CtiPixel for a given row strip and column.
	 * Run transferChargeIn method, then the damagePacket method and then the
	 * transferChargeOut. Use the initial library values for the CDM parameters.
	 * Tweak the parameters to allow for the damage packet function to run
	 * through both the capture and release procedure.
	 */
	@Test
	public void testCtiPixelInitialOnePixelHighTrapDensity() {

		DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();

		// Set the row and strip
		deviceCdmPars.setCcdRow(CCD_ROW.ROW2.getCcdRowNumber());
		deviceCdmPars.setCcdStrip(CCD_STRIP.AF5.getCcdStripNumber());

		// Get the initial Cdm library values
		// The Cdm parameters set first the T1 species then the T2 species of
		// traps
		Cdm03Parameters initialParamsArray[] = new Cdm03ParametersImpl[2];

		initialParamsArray[0] = Cdm03ParametersInitialUtil
				.getInitialT1Cdm03Parameters();
		initialParamsArray[1] = Cdm03ParametersInitialUtil
				.getInitialT2Cdm03Parameters();

		// We change Library initial trap densities to very high values to check
		// if the pixel halts during capture
		String strTrapDensityArray0 = Arrays
				.toString(initialParamsArray[0].getTrapDensity());
		String strTrapDensityArray1 = Arrays
				.toString(initialParamsArray[1].getTrapDensity());
		LOGGER.info("Library trap density T1: " + strTrapDensityArray0);
		LOGGER.info("Library trap density T2: " + strTrapDensityArray1);

		double newTrapDensity[] = new double[1];
		// A single-element density array is applied to both species. Which column density the
		// handler reports for column 100 from this array is decided inside the handler.
		newTrapDensity[0] = 100.0d;
		String strNewTrapDensity = Arrays.toString(newTrapDensity);

		initialParamsArray[0].setTrapDensity(newTrapDensity);
		initialParamsArray[1].setTrapDensity(newTrapDensity);

		LOGGER.info("New tweaked trap density T1: " + strNewTrapDensity);
		LOGGER.info("New tweaked trap density T2: " + strNewTrapDensity);

		// Also we change the cross section to very high to check if the pixel
		// halts during capture
		LOGGER.info("Library cross section T1: "
				+ initialParamsArray[0].getCaptureCrossSection());
		LOGGER.info("Library cross section T2: "
				+ initialParamsArray[1].getCaptureCrossSection());

		// A large cross section drives the capture exponent past the maximum, so capture
		// probability falls back to 1 and capture is capped by the flux quota.
		double newCrossSection = 1e6;
		initialParamsArray[0].setCaptureCrossSection(newCrossSection);
		initialParamsArray[1].setCaptureCrossSection(newCrossSection);

		LOGGER.info("New tweaked cross section T1: 1000000.0");
		LOGGER.info("New tweaked cross section T2: 1000000.0");

		// Get the initial Device library values
		DeviceSerialCdmParameters initialDeviceTest = DeviceSerialCdmParametersInitialUtils
				.getInitialDeviceCdm03Parameters(CCD_ROW.ROW2, CCD_STRIP.AF5);

		// The charge-dependent CDM parameters used in the creation of the
		// CdmParameters values
		double[] chargeVolumeCoeffInitial = initialDeviceTest
				.getChargeVolumeCoeff();
		double[] chargeVolumeCoeffErrorInitial = initialDeviceTest
				.getChargeVolumeCoeffError();

		// Set the release flag
		boolean retrappingInitial = initialDeviceTest.getRetrapping();

		// Set the values into the parameters

		deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
		deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrorInitial);
		deviceCdmPars.setRetrapping(retrappingInitial);

		deviceCdmPars.setCdmParameters(initialParamsArray);

		DeviceSerialCdmParametersHandler deviceHandler = new DeviceSerialCdmParametersHandler(
				deviceCdmPars);

		// Pixel number 100.
		short colNumber = 100;
		// Set the ctiPixelTest
		CtiPixel ctiPixelTest = new CtiPixel(deviceHandler, (short) 100);

		// Transfer the charge packet
		double chargePacketTest = 1.0d;

		// Arbitrary dwell time
		int dwellTimeTmcTest = 200;

		ctiPixelTest.transferChargeIn(chargePacketTest);

		// Execute the damage method
		ctiPixelTest.damagePacket(dwellTimeTmcTest);

		// Transfer the damaged packet
		double damagedPacketTest = ctiPixelTest.transferChargeOut();

		LOGGER.info(PASSTEXTSTRING + damagedPacketTest);

	}

	/**
	 * Create the parameters and the CtiPixel for a given row strip and column.
	 * Run transferChargeIn method, then the damagePacket method and then the
	 * transferChargeOut for all the columns in one line. Use the initial
	 * library values for the CDM parameters.
	 */
	@Test
	public void testCtiPixelInitialOneRow() {

		DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();

		// Set the row and strip
		deviceCdmPars.setCcdRow(CCD_ROW.ROW2.getCcdRowNumber());
		deviceCdmPars.setCcdStrip(CCD_STRIP.AF5.getCcdStripNumber());

		// Get the initial Device library values
		DeviceSerialCdmParameters initialDeviceTest = DeviceSerialCdmParametersInitialUtils
				.getInitialDeviceCdm03Parameters(CCD_ROW.ROW2, CCD_STRIP.AF5);

		// The charge-dependent CDM parameters used in the creation of the
		// CdmParameters values
		double[] chargeVolumeCoeffInitial = initialDeviceTest
				.getChargeVolumeCoeff();
		double[] chargeVolumeCoeffErrorInitial = initialDeviceTest
				.getChargeVolumeCoeffError();

		// Set the release flag
		boolean retrappingInitial = initialDeviceTest.getRetrapping();

		// Set the values into the parameters

		deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
		deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrorInitial);
		deviceCdmPars.setRetrapping(retrappingInitial);

		// Get the initial Cdm library values
		// The Cdm parameters set first the T1 species then the T2 species of
		// traps
		Cdm03Parameters initialParamsArray[] = new Cdm03ParametersImpl[2];

		initialParamsArray[0] = Cdm03ParametersInitialUtil
				.getInitialT1Cdm03Parameters();
		initialParamsArray[1] = Cdm03ParametersInitialUtil
				.getInitialT2Cdm03Parameters();

		deviceCdmPars.setCdmParameters(initialParamsArray);

		DeviceSerialCdmParametersHandler deviceHandler = new DeviceSerialCdmParametersHandler(
				deviceCdmPars);

		// One pixel per active column, so each one gets its own column's trap density.
		CtiPixel ctiPixelsTest[] = new CtiPixel[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];

		// Set the ctiPixelTest array
		for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
			// Every pixel is new and empty, so each call covers a single capture with no state
			// carried over from other columns.
			ctiPixelsTest[colNumber] = new CtiPixel(deviceHandler, colNumber);
			// Transfer the charge packet
			double chargePacketTest = 10.0;

			// Arbitrary dwell time
			int dwellTimeTmcTest = 200;

			ctiPixelsTest[colNumber].transferChargeIn(chargePacketTest);

			// Execute the damage method
			ctiPixelsTest[colNumber].damagePacket(dwellTimeTmcTest);

			// Transfer the damaged packet
			double damagedPacketTest = ctiPixelsTest[colNumber]
					.transferChargeOut();

			// Only this one column is logged. It assumes the active length is greater than 1000;
			// otherwise nothing is printed.
			if (colNumber == 1000) {
				// Print some examples of transfered damage out of this test
				LOGGER.info(DAMAGEDTEXTLINE1STRING);

				LOGGER.info(DAMAGEDTEXTPART1STRING + colNumber
						+ DAMAGEDTEXTPART2STRING + damagedPacketTest);

			}

		}

		LOGGER.info("Trasfer of 1 line by 1 pixel, test complete");
	}

	/**
	 * Create the parameters and the CtiPixel for a given row strip and column.
	 * Run transferChargeIn method, then the damagePacket method and then the
	 * transferChargeOut for all the columns in one line. Use the initial
	 * library values for the CDM parameters. Turn off retrapping process for
	 * the procedure.
	 */
	@Test
	public void testCtiPixelInitialOneRowRetrappingOff() {

		DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();

		// Set the row and strip
		deviceCdmPars.setCcdRow(CCD_ROW.ROW2.getCcdRowNumber());
		deviceCdmPars.setCcdStrip(CCD_STRIP.AF5.getCcdStripNumber());

		// Set the release flag for the parameters
		boolean retrapping = false;
		// Retrapping is set here and never overwritten from the initial device values, unlike the
		// other tests, so it stays off.
		deviceCdmPars.setRetrapping(retrapping);

		// Get the initial Cdm library values
		// The Cdm parameters set first the T1 species then the T2 species of
		// traps
		Cdm03Parameters initialParamsArray[] = new Cdm03ParametersImpl[2];

		initialParamsArray[0] = Cdm03ParametersInitialUtil
				.getInitialT1Cdm03Parameters();
		initialParamsArray[1] = Cdm03ParametersInitialUtil
				.getInitialT2Cdm03Parameters();

		deviceCdmPars.setCdmParameters(initialParamsArray);

		// Get the initial Device library values
		DeviceSerialCdmParameters initialDeviceTest = DeviceSerialCdmParametersInitialUtils
				.getInitialDeviceCdm03Parameters(CCD_ROW.ROW2, CCD_STRIP.AF5);

		double[] chargeVolumeCoeffInitial = initialDeviceTest
				.getChargeVolumeCoeff();
		double[] chargeVolumeCoeffErrorInitial = initialDeviceTest
				.getChargeVolumeCoeffError();

		deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
		deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrorInitial);

		DeviceSerialCdmParametersHandler deviceHandler = new DeviceSerialCdmParametersHandler(
				deviceCdmPars);

		CtiPixel ctiPixelsTest[] = new CtiPixel[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];

		LOGGER.info("Retrapping = OFF test");

		// Set the ctiPixelTest array
		for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
			ctiPixelsTest[colNumber] = new CtiPixel(deviceHandler, colNumber);
			// Transfer the charge packet
			double chargePacketTest = 10.0;

			// Arbitrary dwell time
			int dwellTimeTmcTest = 200;

			ctiPixelsTest[colNumber].transferChargeIn(chargePacketTest);

			// Execute the damage method
			ctiPixelsTest[colNumber].damagePacket(dwellTimeTmcTest);

			// Transfer the damaged packet
			double damagedPacketTest = ctiPixelsTest[colNumber]
					.transferChargeOut();

			if (colNumber == 1000) {
				// Print some examples of transfered damage out of this test
				LOGGER.info(DAMAGEDTEXTLINE1STRING);

				LOGGER.info(DAMAGEDTEXTPART1STRING + colNumber
						+ DAMAGEDTEXTPART2STRING + damagedPacketTest);

			}

		}

		LOGGER.info("Trasfer of 1 line by 1 pixel, retrapping OFF, test complete");
	}

}
