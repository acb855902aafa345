/*
 * Checks the default and initial serial CDM parameter lookups for one CCD position, row ROW2 and
 * strip AF2. Both lookups must return a non-null parameter set, and the initial one must have a
 * charge volume coefficient of exactly 0.71 with retrapping switched on. A null row or a null
 * strip must each raise NullPointerException. The toString helper must turn an initial parameter
 * set into a list of lines, which are logged.
 */
package gaia.cu5.caltools.cti.cdm.util.test;

import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersDefaultUtils;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersInitialUtils;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersUtils;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSerialCdmParametersUtilsTest extends CalibrationToolsTestCase {

    private static final Logger LOGGER 
        = LoggerFactory.getLogger(SerialCdmParameterLibraryUtilTest.class);

    /**
     * Message passed to Assert.fail when a call that should reject a null argument returns
     * normally instead.
     */
    static final String FAILTEXTSTRING
        = "Test failed as expected exception was not thrown!";
    /**
     * Logged when a call with a null argument throws NullPointerException as the test requires.
     */
    static final String PASSTEXTSTRING
        = "Test pass: state argument(s) detected as null, exception thrown as a result.";
    
    @Test
    public void testDefaultGetDeviceSerialCdm03Parameters() {
        // The instance is discarded at once; the lookup below is a static call and does not use
        // it.
        new DeviceSerialCdmParametersDefaultUtils();
        CCD_STRIP ccdStripTest = CCD_STRIP.AF2;
        CCD_ROW ccdRowTest = CCD_ROW.ROW2;
        
        DeviceSerialCdmParameters defaultTest
            = DeviceSerialCdmParametersDefaultUtils.getDefaultDeviceCdm03Parameters(ccdRowTest, ccdStripTest);
        
        Assert.assertNotNull(defaultTest);
    }

    @Test
    public void testInitialGetDeviceSerialCdm03Parameters() {
        new DeviceSerialCdmParametersInitialUtils();
        CCD_STRIP ccdStripTest = CCD_STRIP.AF2;
        CCD_ROW ccdRowTest = CCD_ROW.ROW2;
        
        DeviceSerialCdmParameters initialDeviceTest
        = DeviceSerialCdmParametersInitialUtils.getInitialDeviceCdm03Parameters(ccdRowTest, ccdStripTest);
    
        Assert.assertNotNull(initialDeviceTest);
        
        // A one-element array compared with delta 0, so the returned coefficient array must have
        // length one and hold exactly 0.71.
        final double t1ChargeVolumeCoeff[] = { 0.71 };
        
        /* Note: If this test fails, please update the test accordingly AND notify the OU-CAL OOI.
         *       The Cdm03 parameters are key elements in CDM03, changing them will impact the 
         *       behaviour of the algorithm!
         */
        Assert.assertArrayEquals(t1ChargeVolumeCoeff,initialDeviceTest.getChargeVolumeCoeff(),0);

        final boolean t1Retrapping = true;
        Assert.assertEquals(t1Retrapping, initialDeviceTest.getRetrapping());
    }

    @Test
    public void testNullDeviceDefaultGetDeviceSerialCdm03Parameters() {
        // Each argument is nulled in its own try block, so a null strip alone and a null row alone
        // are each proven to be rejected. Assert.fail throws AssertionError, which the
        // NullPointerException handler does not catch, so a normal return fails the test.
        try {
            DeviceSerialCdmParametersDefaultUtils.getDefaultDeviceCdm03Parameters(CCD_ROW.ROW2, null);
            Assert.fail(FAILTEXTSTRING);
        } catch (NullPointerException nullPointer) {
            LOGGER.info(PASSTEXTSTRING);
        }

        try {
            DeviceSerialCdmParametersDefaultUtils.getDefaultDeviceCdm03Parameters(null, CCD_STRIP.AF5);
            Assert.fail(FAILTEXTSTRING);
        } catch (NullPointerException nullPointer) {
            LOGGER.info(PASSTEXTSTRING);
        }
    }

    /**
     * The same two single-null cases as the test above, applied to the initial lookup instead of
     * the default one.
     */
    @Test
    public void testNullDeviceInitialGetDeviceSerialCdm03Parameters() {
        try {
            DeviceSerialCdmParametersInitialUtils.getInitialDeviceCdm03Parameters(CCD_ROW.ROW2, null);
            Assert.fail(FAILTEXTSTRING);
        } catch (NullPointerException nullPointer) {
            LOGGER.info(PASSTEXTSTRING);
        }

        try {
            DeviceSerialCdmParametersInitialUtils.getInitialDeviceCdm03Parameters(null, CCD_STRIP.AF5);
            Assert.fail(FAILTEXTSTRING);
        } catch (NullPointerException nullPointer) {
            LOGGER.info(PASSTEXTSTRING);
        }
    }
    
    @Test
    public void testToString( )
    {
        CCD_STRIP ccdStripTest = CCD_STRIP.AF2;
        CCD_ROW ccdRowTest = CCD_ROW.ROW2;
        
        DeviceSerialCdmParameters params
            = DeviceSerialCdmParametersInitialUtils.getInitialDeviceCdm03Parameters(ccdRowTest, ccdStripTest);
        
        // Only non-null is asserted; the returned lines are logged for inspection, not compared
        // with expected text.
        List<String> strings = DeviceSerialCdmParametersUtils.toString( params );
        
        for(String string : strings)
        {
            LOGGER.info(string);
        }
        
        Assert.assertNotNull(strings);
    }
}
