/*
 * Reads recorded AcShifts from a gbin file and builds an AcShiftsHandler from them. For each row
 * the handler reports, it steps through that row's time range and queries every AF strip in both
 * fields of view. It then checks that the handler returns as many records as were loaded.
 */
package gaia.cu5.caltools.asd.handler.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link AcShiftsHandler}
 * 
 */
public class AcShiftsHandlerTest extends CalibrationToolsTestCase {

    private static final File TEST_DATA_FILE = new File(
            "data" + File.separator + "test" + File.separator + "CCD" + File.separator + "RICH" + File.separator
                    + "RICHCalibratorJobDump_64800000000000000_64800059999999999" + File.separator + "AcShifts.gbin");

    /**
     * Test querying of delay per device
     * 
     * @throws GaiaException
     */
    @Test
    public void testGetAcShifts() throws GaiaException {
        // Prepare test data
        List<AcShifts> acShiftsTestData = IOUtil.readGbin(TEST_DATA_FILE, AcShifts.class);
        AcShiftsHandler handler = new AcShiftsHandler(acShiftsTestData);

        // Query data
        for (Map.Entry<CCD_ROW, Range<Long>> outerEntry : handler.getDevicesAndRange().entrySet()) {
            Range<Long> range = outerEntry.getValue();
            // Steps 100 TDI periods at a time, from the row's first record time to 10 TDI past its
            // last.
            for (long t = range.getMinimum(); t < range.getMaximum() + Params.TDI_TO_NANOSEC * 10L; t += 100L * Params.TDI_TO_NANOSEC) {
                Short acShift = null;
                for (byte fov = 0; fov < 2; fov++) {
                    CCD_ROW ccdRow = outerEntry.getKey(); // e.g. ROW1
                    for (CCD_STRIP ccdStrip : ccdRow.getAfStrips()) {
                        acShift = handler.getAcShift(FOV.getFov(fov), ccdRow, ccdStrip, t);
                    }
                }
                // Holds only the last strip's boxed value, so it stays null only if no strip was
                // queried.
                Assert.assertTrue(acShift != null);
            }

        }

        // Sizes match only if no two loaded records share both row and time, because the handler
        // keeps one record per time in each row.
        Assert.assertTrue(handler.getAcShifts().size() == acShiftsTestData.size());

        // The result is not checked; the call only exercises the method.
        handler.getDevicesAndCount();

    }

}
