/*
 * Checks that the value-and-error getters of DeviceSerialCdmParametersHandler return exactly what
 * the wrapped DeviceSerialCdmParameters hold, using initial CDM03 parameters for one device. Each
 * test builds the expected array straight from the parameter object and compares it with the
 * handler's result.
 */
package gaia.cu5.caltools.cti.handler.test;

import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersInitialUtils;
import gaia.cu5.caltools.cti.handler.DeviceSerialCdmParametersHandler;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DeviceSerialCdmParametersHandlerTest extends CalibrationToolsTestCase {

    /**
     * These static fields are rebuilt before every test by setUp, so each test works on a fresh
     * handler.
     */
    private static DeviceSerialCdmParametersHandler handler;
    private static DeviceSerialCdmParameters devPars;
    private static final short TRAP_SPECIES = 0;
    /**
     * The trap-density test expects element zero, which holds only if column 1000 falls in the
     * first start-position block of these parameters and below the serial register active length.
     */
    private static final short AC_COLUMN = 1000;

    @Before
    public void setUp() {

        devPars = DeviceSerialCdmParametersInitialUtils
                .getInitialDeviceCdm03Parameters(CCD_ROW.ROW5, CCD_STRIP.AF2);
        handler = new DeviceSerialCdmParametersHandler(devPars);
    }

    @Test
    public void testGetCaptureCrossSectionAndError() {
        double[] expecteds = new double[] {
                devPars.getCdmParameters()[TRAP_SPECIES].getCaptureCrossSection(),
                devPars.getCdmParameters()[TRAP_SPECIES]
                        .getCaptureCrossSectionError() };
        double[] actuals = handler.getCaptureCrossSectionAndError(TRAP_SPECIES);
        // A delta of 0.0 requires exact equality, which fits because the handler returns stored
        // values without any arithmetic.
        Assert.assertArrayEquals(expecteds, actuals, 0.0);
    }

    @Test
    public void testGetReleaseTimescaleAndError() {
        double[] expecteds = new double[] {
                devPars.getCdmParameters()[TRAP_SPECIES].getReleaseTimescale(),
                devPars.getCdmParameters()[TRAP_SPECIES]
                        .getReleaseTimescaleError() };
        double[] actuals = handler.getReleaseTimescaleAndError(TRAP_SPECIES);
        Assert.assertArrayEquals(expecteds, actuals, 0.0);
    }

    @Test
    public void testGetTrapDensityAndError() {
        double[] expecteds = new double[] {
                devPars.getCdmParameters()[TRAP_SPECIES].getTrapDensity()[0],
                devPars.getCdmParameters()[TRAP_SPECIES].getTrapDensityError()[0] };
        // The handler maps column 1000 through its start-position pointers before indexing both
        // the density and the error arrays.
        double[] actuals = handler.getTrapDensityAndError(TRAP_SPECIES, AC_COLUMN);
        Assert.assertArrayEquals(expecteds, actuals, 0.0);
    }

    @Test
    public void testGetChargeVolumeCoeffAndError() {
        double[] expecteds = new double[] { devPars.getChargeVolumeCoeff()[0],
                devPars.getChargeVolumeCoeffError()[0] };
        double[] actuals = handler.getChargeVolumeCoeffAndError();
        // The charge volume coefficient does not vary by column; the handler reads element zero of
        // both the value and error arrays.
        Assert.assertArrayEquals(expecteds, actuals, 0.0);
    }

    @Test
    public void testGetRetrappingFlag() {
        boolean expected = devPars.getRetrapping();
        boolean actual = handler.getRetrapping();
        Assert.assertEquals(expected, actual);
    }
}
