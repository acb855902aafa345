/*
 * Tests the prescan bias manager that BiasFactory builds from a list of bias records. Each test
 * makes records with rec, passes them to the factory and queries the manager by OBMT time and
 * Device. Through those queries it checks the bias, error, status, gain, noise and fit RMS that
 * are served. The tests cover interpolation inside a record, the gap record between two records,
 * behaviour past either end, the choice between spline and polynomial, duplicate start times,
 * failed records and an empty input.
 */
package gaia.cu5.caltools.bias.manager;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

/**
 * Prescan bias, gain and noise served by time and device from bias records, gaps between records
 * filled by a linear record (targetSampleNum = 2 in conf/calibrationtools.properties).
 */
public class BiasPrescanManagerServeTest extends CalibrationToolsTestCase {

    /**
     * Knot times are built as T0 + k * S, so a fractional k such as S / 2 falls between two knots.
     */
    private static final long T0 = 60_000_000_000_000L;
    private static final long S = 100_000_000_000L;

    /** A measured record of knot values, valid from its first to its last knot. */
    static BiasRecordDt rec(CCD_ROW row, CCD_STRIP strip, int sampleNum, long[] knots, double[] values,
        double[] errors) {
        // The gain 0.26 and noise 9.0 passed here are the values that getBiasPrescanGain and
        // getBiasPrescanMeasuredTotalDetectionNoise return in the first test.
        BiasRecordDt r = TestInputs.prescan(row, strip, knots, values, errors, 0.26f, 9.0);
        // Only records whose sample number matches the configured target (2) are served, so tests
        // pass 1 to build a record that must be ignored.
        r.setSampleNumber((byte) sampleNum);
        r.setFitRms(1.5f);
        return r;
    }

    @Test
    public void biasByTimeAndDeviceWithGapFilled() throws GaiaException {
        CCD_ROW row = CCD_ROW.ROW2;
        CCD_STRIP strip = CCD_STRIP.SM1;
        Device dev = Device.of(row, strip);
        BiasRecordDt first = rec(row, strip, 2, new long[] { T0, T0 + S }, new double[] { 1000, 1010 },
            new double[] { 0.5, 0.7 });
        BiasRecordDt second = rec(row, strip, 2, new long[] { T0 + 3 * S, T0 + 4 * S },
            new double[] { 1030, 1030 }, new double[] { 0.5, 0.5 });
        // Sample 1 is not the target sample: ignored.
        BiasRecordDt otherSample = rec(row, strip, 1, new long[] { T0, T0 + 4 * S }, new double[] { 5000, 5000 },
            new double[] { 0.5, 0.5 });

        // The records are given out of time order, so the gap and edge results below only hold if
        // the manager orders them by time itself.
        BiasPrescanManager m = BiasFactory.getNewBiasPrescanManager(Arrays.asList(second, otherSample, first));

        // Linear between the two knots of a record, errors too.
        Assert.assertEquals(1005, m.getInstantaneousBias(T0 + S / 2, dev), 1e-9);
        // Halfway between the knots, the bias is 1000 + 0.5 * (1010 - 1000) = 1005 and the error
        // is 0.5 + 0.5 * (0.7 - 0.5) = 0.6.
        Assert.assertArrayEquals(new double[] { 1005, 0.6 }, m.getInstantaneousBiasWithError(T0 + S / 2, dev), 1e-9);
        Assert.assertEquals(BiasStatus.FITTED, m.getBiasPrescanStatus(dev, T0 + S / 2));

        // The gap between the records is bridged linearly from 1010 to 1030.
        Assert.assertEquals(1, m.getGapRecords().size());
        // The gap runs from 1010 at T0 + S to 1030 at T0 + 3S. T0 + 2S is halfway, giving 1020,
        // and T0 + 1.5S is a quarter of the way, giving 1015.
        Assert.assertEquals(1020, m.getInstantaneousBias(T0 + 2 * S, dev), 1e-6);
        Assert.assertEquals(1015, m.getInstantaneousBias(T0 + 3 * S / 2, dev), 1e-6);
        Assert.assertEquals(BiasStatus.INTERPOLATION, m.getBiasPrescanStatus(dev, T0 + 2 * S));

        // Before the first record the first one serves, after the last the last one, at their edge values.
        Assert.assertEquals(1000, m.getInstantaneousBias(1000L, dev), 1e-9);
        // T0 + 9S lies past the last knot at T0 + 4S, so the second record's end value, 1030, is
        // held.
        Assert.assertEquals(1030, m.getInstantaneousBias(T0 + 9 * S, dev), 1e-9);
        Assert.assertEquals(BiasStatus.EXTRAPOLATION_RIGHT_EDGE, m.getBiasPrescanStatus(dev, T0 + 9 * S));

        // A transmitted SM sample of 2 x 2 hardware samples carries 4 times the bias.
        SwsInfo sws = GaiaFactory.getSwsDataManager().getSwsInfo(T0, FOV.FOV1, row, strip, (byte) 1);
        // The instantaneous bias is scaled by the AL times AC sample sizes: 1005 * 4 = 4020.
        Assert.assertEquals(1005.0 * sws.getAlSwSampleSize() * sws.getAcSwSampleSize(),
            m.getTransmittedSampleBias(T0 + S / 2, sws, row, strip), 1e-9);
        Assert.assertEquals(4, sws.getAlSwSampleSize() * sws.getAcSwSampleSize());

        Assert.assertEquals(0.26, m.getBiasPrescanGain(dev, T0 + S / 2), 1e-6);
        Assert.assertEquals(9.0, m.getBiasPrescanMeasuredTotalDetectionNoise(dev, T0 + S / 2), 0);
        Assert.assertEquals(1.5, m.getBiasPrescanModelFitRms(dev, T0 + S / 2), 1e-6);
    }

    @Test
    public void knotSpacingChoosesCubicOrLinear() {
        CCD_ROW row = CCD_ROW.ROW4;
        double[] values = { 0, 10, 0 };
        double[] errors = { 1, 1, 1 };
        // Even knots: natural cubic spline through (0,0) (1,10) (2,0), which is 6.875 at 0.5.
        BiasRecordDt even = rec(row, CCD_STRIP.AF3, 2, new long[] { T0, T0 + S, T0 + 2 * S }, values, errors);
        // Spacings 1 and 4 (ratio above 3): linear, 5 at 0.5.
        BiasRecordDt uneven = rec(row, CCD_STRIP.AF4, 2, new long[] { T0, T0 + S, T0 + 5 * S }, values, errors);
        BiasPrescanManager m = BiasFactory.getNewBiasPrescanManager(Arrays.asList(even, uneven));
        Assert.assertEquals(6.875, m.getInstantaneousBias(T0 + S / 2, Device.of(row, CCD_STRIP.AF3)), 1e-6);
        // With spacings S and 4S the ratio is 4, so the linear midpoint 0.5 * (0 + 10) is
        // expected.
        Assert.assertEquals(5.0, m.getInstantaneousBias(T0 + S / 2, Device.of(row, CCD_STRIP.AF4)), 1e-6);
    }

    @Test
    public void normalisedPolynomialIsEvaluatedAtTheNormalisedTime() {
        CCD_ROW row = CCD_ROW.ROW5;
        // 1000 + 20 x, x running from -1 at the record's start to 1 at its end.
        BiasRecordDt line = rec(row, CCD_STRIP.AF6, 2, new long[] { T0, T0 + 2 * S }, new double[] { 20, 1000 },
            new double[] { 1, 1 });
        // With the knots removed and the order set to 1, the two values act as polynomial
        // coefficients, slope first: 20 and 1000. The validity still spans T0 to T0 + 2S.
        line.setTKnots(null);
        line.setSplineOrder((byte) 1);
        line.setIsNormalised(true);
        BiasPrescanManager m = BiasFactory.getNewBiasPrescanManager(Collections.singletonList(line));
        Device dev = Device.of(row, CCD_STRIP.AF6);
        // At T0 + S the normalised time is x = 2 * (S / 2S) - 1 = 0, giving 1000. At T0 + 1.5S, x
        // = 0.5, giving 1010.
        Assert.assertEquals(1000, m.getInstantaneousBias(T0 + S, dev), 1e-9);
        Assert.assertEquals(1010, m.getInstantaneousBias(T0 + 3 * S / 2, dev), 1e-9);
        // Past the end it stays at the end value.
        Assert.assertEquals(1020, m.getInstantaneousBias(T0 + 9 * S, dev), 1e-9);
    }

    @Test
    public void sameStartKeepsFirstAndDefaultRecordIsBad() {
        CCD_ROW row = CCD_ROW.ROW6;
        BiasRecordDt kept = rec(row, CCD_STRIP.AF7, 2, new long[] { T0, T0 + S }, new double[] { 700, 700 },
            new double[] { 1, 1 });
        // This record has the same device and start as kept but a different value, so the 700
        // asserted below shows that the earlier record in the list wins.
        BiasRecordDt dropped = rec(row, CCD_STRIP.AF7, 2, new long[] { T0, T0 + S }, new double[] { 900, 900 },
            new double[] { 1, 1 });
        BiasRecordDt failed = rec(row, CCD_STRIP.AF8, 2, new long[] { T0, T0 + S }, new double[] { 800, 800 },
            new double[] { 1, 1 });
        // A record with a failed-fit default status is still stored, but its device reports
        // BAD_VALUE.
        failed.setStatus(BiasRecordStatus.FAILED_FIT_DEFAULT);
        BiasPrescanManager m = BiasFactory.getNewBiasPrescanManager(Arrays.asList(kept, dropped, failed));
        Assert.assertEquals(700, m.getInstantaneousBias(T0 + S / 2, Device.of(row, CCD_STRIP.AF7)), 1e-9);
        Assert.assertEquals(BiasStatus.BAD_VALUE, m.getBiasPrescanStatus(Device.of(row, CCD_STRIP.AF8), T0 + S / 2));
    }

    @Test
    public void noRecordsServeNothing() {
        // An empty list still yields a manager; lookups then return null or empty results rather
        // than throwing.
        BiasPrescanManager m = BiasFactory.getNewBiasPrescanManager(new ArrayList<BiasRecordDt>());
        Assert.assertNull(m.getHandlerForTimeAndDevice(T0, Device.of(CCD_ROW.ROW1, CCD_STRIP.AF2)));
        Assert.assertTrue(m.getDevicesCoveredAndRange().isEmpty());
        Assert.assertEquals(Collections.emptyList(), m.getRecords());
    }
}
