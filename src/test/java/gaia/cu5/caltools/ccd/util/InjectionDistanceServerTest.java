package gaia.cu5.caltools.ccd.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Distance from a window to the last charge injection before it, from the CI phasing file of
 * the settings (nominal injections on the TDI1 lines that are multiples of the period, 2000 for AF and
 * 5000 for XP, from TDI1 6593408000 (AF) and 6593410000 (XP) to 351648350000).
 */
public class InjectionDistanceServerTest extends CalibrationToolsTestCase {

    /**
     * Last nominal injection line of the phasing file, shared by AF and XP; coverage ends one
     * period after it.
     */
    private static final long LAST = 351648350000L;

    @Test
    public void testDistanceToLastInjection() throws GaiaException {
        // 6600000000 is a multiple of both 2000 and 5000, so both periods inject on it.
        long base = 6600000000L; // an injection line of AF and XP
        // A window starting 100 lines after an injection: the injected lines are 0-3, so 97 lines
        // from the last of them; the window size does not change it.
        Assert.assertEquals(97, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.AF3, base + 100, 18));
        // Same window start with a narrower window: still 100 - 3 = 97.
        Assert.assertEquals(97, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.AF3, base + 100, 6));
        Assert.assertEquals(97, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW3, CCD_STRIP.RP, base + 100, 60));
        // On the injection, the distance wraps to the end of the previous period.
        Assert.assertEquals(1998, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.AF3, base + 1, 18));
        // BP has a 5000-line period, so no injection falls between base and base + 4003, giving
        // 4003 - 3 = 4000.
        Assert.assertEquals(4000, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.BP, base + 4003, 12));
        // Past the last injection by more than a period there is no distance; nor on SM.
        Assert.assertEquals(1990, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.AF3, LAST + 1993, 0));
        // LAST + 2000 is where the next AF injection would fall and the covered range ends, so the
        // sentinel comes back.
        Assert.assertEquals(Short.MIN_VALUE, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.AF3, LAST + 2000, 0));
        // SM has no injection but is not refused: it gets the same sentinel as an uncovered line.
        Assert.assertEquals(Short.MIN_VALUE, InjectionDistanceServer.getSimpleDistCI(CCD_ROW.ROW1, CCD_STRIP.SM1, base, 12));

        // Coverage runs from the first injection to one period past the last: LAST + 2000 for AF,
        // LAST + 5000 for XP.
        Assert.assertArrayEquals(new long[] { 6593408000L, LAST + 2000 },
            InjectionDistanceServer.getInjectionCoverageOBMTRange(Device.ROW2_AF9));
        Assert.assertArrayEquals(new long[] { 6593410000L, LAST + 5000 },
            InjectionDistanceServer.getInjectionCoverageOBMTRange(Device.ROW7_RP));
        Assert.assertEquals(5000, InjectionDistanceServer.getCIPeriod(0L, CCD_ROW.ROW1, CCD_STRIP.BP));
        Assert.assertEquals(4, InjectionDistanceServer.getCIDuration(0L, CCD_ROW.ROW1, CCD_STRIP.AF2));
    }

    @Test
    public void testDevicesWithoutInjection() {
        for (Device dev : new Device[] { Device.ROW4_WFS, Device.ROW4_RVS1 }) {
            try {
                InjectionDistanceServer.getSimpleDistCI(dev.getCcdRow(), dev.getCcdStrip(), 6600000000L, 12);
                Assert.fail(dev + " has no injection");
            } catch (GaiaException e) {
                // Unlike SM, WFS and RVS throw instead of returning the sentinel.
                Assert.assertTrue(e.getMessage().contains("not supported"));
            }
        }
    }
}
