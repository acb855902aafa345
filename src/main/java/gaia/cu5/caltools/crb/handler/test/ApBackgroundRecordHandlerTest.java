/*
 * Checks that the default mock AP background handler returns the constant level it was built with.
 * For AF, SM1 and SM2 in row 1 it builds a MOCK_DEFAULT handler spanning the whole non-negative
 * time range. It then queries the instantaneous rate at 101 times spread over that range. Each
 * query uses a random AC position and, for AF, a random strip, and asserts the fixed level every
 * time.
 */
package gaia.cu5.caltools.crb.handler.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordHandler;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordDefaultUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApBackgroundRecordHandlerTest extends CalibrationToolsTestCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApBackgroundRecordHandlerTest.class);

    /**
     * A fixed seed makes the random positions and strips repeat on every run.
     */
    private static final Random RNG = new Random(1);

    @Test
    public void testSetMock() {

        LOGGER.info("Running testSetMock...");

        // test AF
        double background = 100;
        // The mock is keyed by row and instrument, while the queries below pass a row-and-strip
        // Device.
        Pair<CCD_ROW, INSTRUMENT> device = new ImmutablePair<>(CCD_ROW.ROW1, INSTRUMENT.AF);
        Range<Long> timeRange = Range.between(0l, Long.MAX_VALUE);

        ApBackgroundRecordHandler recHandler = ApBackgroundRecordDefaultUtils
            .getDefaultApBackgroundRecordHandler(device, timeRange, background, ApBackgroundRecordStatus.MOCK_DEFAULT,
                ApBackgroundRecordDt.class);

        // The step is a hundredth of Long.MAX_VALUE, so on the 101st pass time is 100 steps, still
        // just below the maximum. The next addition overflows to a negative value, and the time >=
        // 0 check ends the loop there.
        for (long time = 0; time < Long.MAX_VALUE && time >= 0; time += 92233720368547758L) {
            // The AC position is uniform from zero up to, but not including, the light-sensitive
            // width in pixels.
            double acPos = RNG.nextDouble() * BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;
            // Picks a random AF strip index from 0 to one less than the value read from
            // CCD_NUMBER_AL.
            CCD_STRIP ccdStrip = CCD_STRIP.getAfStrip(RNG.nextInt(BasicParam.Satellite.AF.CCD_NUMBER_AL[3]));
            double checkLevel = recHandler.getInstantaneousAstroBackgroundRate(
                            Device.of(CCD_ROW.ROW1, ccdStrip), time, acPos);
            // The tolerance is a vanishingly small literal, so the rate must match the level
            // essentially exactly.
            Assert.assertEquals(background, checkLevel, 2.2250738585072014E-308d);
        }

        // test SM1
        background = 50;
        device = new ImmutablePair<>(CCD_ROW.ROW1, INSTRUMENT.SM1);
        timeRange = Range.between(0l, Long.MAX_VALUE);

        ApBackgroundRecordHandler recSm1 = ApBackgroundRecordDefaultUtils
            .getDefaultApBackgroundRecordHandler(device, timeRange, background, ApBackgroundRecordStatus.MOCK_DEFAULT,
                ApBackgroundRecordDt.class);

        for (long time = 0; time < Long.MAX_VALUE && time >= 0; time += 92233720368547758L) {
            double acPos = RNG.nextDouble() * BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;
            double checkLevel = recSm1.getInstantaneousAstroBackgroundRate(
                            Device.of(CCD_ROW.ROW1, CCD_STRIP.SM1), time, acPos);
            Assert.assertEquals(background, checkLevel, 2.2250738585072014E-308d);
        }

        // test SM2
        device = new ImmutablePair<>(CCD_ROW.ROW1, INSTRUMENT.SM2);

        // timeRange and background carry over from the SM1 block, so the SM2 mock also spans the
        // full range at level 50.
        ApBackgroundRecordHandler recSm2 = ApBackgroundRecordDefaultUtils
            .getDefaultApBackgroundRecordHandler(device, timeRange, background, ApBackgroundRecordStatus.MOCK_DEFAULT,
                ApBackgroundRecordDt.class);

        for (long time = 0; time < Long.MAX_VALUE && time >= 0; time += 92233720368547758L) {
            double acPos = RNG.nextDouble() * BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;
            double checkLevel = recSm2.getInstantaneousAstroBackgroundRate(
                            Device.of(CCD_ROW.ROW1, CCD_STRIP.SM2), time, acPos);
            Assert.assertEquals(background, checkLevel, 2.2250738585072014E-308d);
        }
    }

}
