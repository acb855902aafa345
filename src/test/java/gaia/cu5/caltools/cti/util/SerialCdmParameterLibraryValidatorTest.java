/*
 * Checks how the validator grades the initial library, first intact and then with faults put in,
 * either alone or one per device. Intact, the library is GOOD with no alarms. Through
 * assertAlarms, each set of faults must give exactly the listed alarms, in order, and a BAD
 * status. A null library makes the constructor throw.
 */
package gaia.cu5.caltools.cti.util;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterInitialLibraryUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * A serial CDM library is GOOD only when every SM/AF/XP device has parameters within range;
 * each fault found adds one alarm.
 */
public class SerialCdmParameterLibraryValidatorTest extends CalibrationToolsTestCase {

    /**
     * Every test library shares solution id 1 and the FITTED status; only the start revolution
     * varies, so that the start-time check can be exercised.
     */
    private static SerialCdmParameterLibrary initialLibrary(double startRev) {
        return SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(1L,
                ODCQualificationStatus.UNDEFINED, ODCLibraryStatus.FITTED, TimeUtil.getApproxObmtNsFromRev(startRev));
    }

    @Test
    public void testCompleteLibraryInRangeIsGood() throws GaiaException {
        SerialCdmParameterLibraryValidator validator = new SerialCdmParameterLibraryValidator(initialLibrary(1000.0));
        Assert.assertEquals(ODCQualificationStatus.GOOD, validator.getAutoStatus());
        Assert.assertTrue(validator.getAlarms().isEmpty());
    }

    @Test
    public void testEachFaultRaisesItsAlarm() throws GaiaException {
        // too early a start
        assertAlarms(initialLibrary(299.0), "Library start OBMT");

        // one device missing
        SerialCdmParameterLibrary lib = initialLibrary(1000.0);
        // Dropping element 0 removes ROW1 SM1, the first entry of the initial library, as the
        // expected alarm names.
        DeviceSerialCdmParameters[] devs = lib.getDeviceParameters();
        lib.setDeviceParameters(Arrays.copyOfRange(devs, 1, devs.length));
        assertAlarms(lib, "No DeviceSerialCdmParameters found for ROW1 SM1");

        // values out of range, a short error array, and no retrapping, each in its own device
        lib = initialLibrary(1000.0);
        devs = lib.getDeviceParameters();
        // Devices 3 to 7 are ROW1 AF2 to AF6, as the expected alarms show; one fault per device
        // gives one alarm each, listed in device order.
        Cdm03Parameters t1 = devs[3].getCdmParameters()[0];
        t1.setReleaseTimescale(2e-6);
        devs[4].setChargeVolumeCoeffError(new double[] { 0.03 });
        // An empty error array is caught by its length check rather than by a range check.
        devs[5].getCdmParameters()[1].setTrapDensityError(new double[0]);
        devs[6].setRetrapping(false);
        devs[7].getCdmParameters()[0].setCaptureCrossSection(Double.NaN);
        assertAlarms(lib, "ROW1 AF2 species 0 release time scale has an out-of-range value",
                "ROW1 AF3: Charge volume coefficient error has an out-of-range value",
                "Trap density error array has unexpected length [0] for ROW1 AF4",
                "Unexpected CDM configuration: retrapping = false",
                "ROW1 AF6 species 0 capture cross section has non-finite value");

        // a trap density above 10
        lib = initialLibrary(1000.0);
        // The alarm text gives 10.0 as the upper bound on trap density; 250 lies well above it.
        lib.getDeviceParameters()[3].getCdmParameters()[0].getTrapDensity()[0] = 250.0;
        assertAlarms(lib, "ROW1 AF2 species 0 trap density[0] has an out-of-range value (> 10.0)");
    }

    @Test(expected = GaiaException.class)
    public void testNoLibraryIsRefused() throws GaiaException {
        new SerialCdmParameterLibraryValidator(null);
    }

    /**
     * Only prefixes are compared, so alarms may carry more text; the whole alarm list is the
     * failure message when the count differs.
     */
    private static void assertAlarms(SerialCdmParameterLibrary lib, String... starts) throws GaiaException {
        SerialCdmParameterLibraryValidator validator = new SerialCdmParameterLibraryValidator(lib);
        List<String> alarms = validator.getAlarms();
        Assert.assertEquals(alarms.toString(), starts.length, alarms.size());
        for (int i = 0; i < starts.length; i++) {
            Assert.assertTrue(alarms.get(i), alarms.get(i).startsWith(starts[i]));
        }
        // Any alarm at all must make the status BAD.
        Assert.assertEquals(ODCQualificationStatus.BAD, validator.getAutoStatus());
    }
}
