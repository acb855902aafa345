package gaia.cu5.caltools.bias.determination;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.mdb.cu3.idt.raw.dm.PreScan;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PreScanImpl;
import gaia.cu1.mdb.cu3.idu.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * Prescan bias records from PreScan packets: one record per device and prescan sample, with
 * 3-sigma clipped burst means as knot values.
 */
public class PreScanDeterminationRecordsTest extends CalibrationToolsTestCase {

    private static final long T0 = 50_000_000_000_000L;
    private static final long TDI = Params.TDI_TO_NANOSEC;
    /**
     * Records take their start and end times from this range, not from the bursts.
     */
    private static final Range<Long> JOB = Range.between(T0 - 1_000_000_000L, T0 + 1_000_000_000_000L);

    /** A prescan packet; line k holds {s1[k], s2[k]}. */
    private static PreScan prescan(CCD_ROW row, CCD_STRIP strip, long time, byte tdi6Phase, int[] s1, int[] s2) {
        PreScanImpl ps = new PreScanImpl();
        ps.setCcdRow(row.getCcdRowNumber());
        ps.setCcdStrip(strip.getCcdStripNumber());
        ps.setTime(time);
        // The duration is the line count minus one, e.g. 20 lines give 19.
        ps.setDuration((short) (s1.length - 1));
        // These addresses come back as the sample addresses; binning 0 and 3 come back as AC
        // binning 1 and 4.
        ps.setSample1((short) 3);
        ps.setSample2((short) 7);
        ps.setBinn1(0);
        ps.setBinn2(3);
        ps.setTdi6Phase(tdi6Phase);
        // Data interleave the two samples line by line: s1[0], s2[0], s1[1], s2[1], ...
        int[] data = new int[2 * s1.length];
        for (int k = 0; k < s1.length; k++) {
            data[2 * k] = s1[k];
            data[2 * k + 1] = s2[k];
        }
        ps.setData(data);
        return ps;
    }

    /** n values alternating level+d, level-d (mean level, rms d for even n). */
    private static int[] alternating(int n, int level, int d) {
        int[] v = new int[n];
        for (int k = 0; k < n; k++) {
            // E.g. alternating(4, 1000, 2) is {1002, 998, 1002, 998}: mean 1000, rms 2. For odd n
            // the mean is off by d/n.
            v[k] = k % 2 == 0 ? level + d : level - d;
        }
        return v;
    }

    @Test
    public void recordsPerSampleFromClippedBurstMeans() throws GaiaException {
        CCD_ROW row = CCD_ROW.ROW3;
        CCD_STRIP strip = CCD_STRIP.AF4;
        long tA = T0, tB = T0 + 100_000_000_000L, tC = T0 + 200_000_000_000L, tD = T0 + 300_000_000_000L;

        // A: 20 lines, 1000 +- 2 and 2000 +- 4.
        PreScan a = prescan(row, strip, tA, (byte) 0, alternating(20, 1000, 2), alternating(20, 2000, 4));
        // B: 20 lines at 1010 +- 2 / 2020 +- 4 plus a 21st line far off, which the clipping drops.
        int[] b1 = Arrays.copyOf(alternating(20, 1010, 2), 21);
        int[] b2 = Arrays.copyOf(alternating(20, 2020, 4), 21);
        // 5000 is far beyond 3 sigma of 1010 +- 2, so the clipping drops it and the mean stays
        // 1010.
        b1[20] = 5000;
        b2[20] = 9000;
        PreScan b = prescan(row, strip, tB, (byte) 0, b1, b2);
        // C: 4 zero lines, then 16 lines at 1020 +- 2 / 2040 +- 4; zeros are not data.
        int[] c1 = new int[20];
        int[] c2 = new int[20];
        System.arraycopy(alternating(16, 1020, 2), 0, c1, 4, 16);
        System.arraycopy(alternating(16, 2040, 4), 0, c2, 4, 16);
        PreScan c = prescan(row, strip, tC, (byte) 0, c1, c2);
        // D: only 8 non-zero lines, too few: skipped.
        int[] d1 = new int[20];
        int[] d2 = new int[20];
        System.arraycopy(alternating(8, 3000, 2), 0, d1, 0, 8);
        System.arraycopy(alternating(8, 3000, 2), 0, d2, 0, 8);
        PreScan d = prescan(row, strip, tD, (byte) 0, d1, d2);

        // Input order is not time order.
        List<BiasRecordDt> recs = new PreScanDetermination(Arrays.asList(c, a, d, b), JOB).getBiasRecords();
        // D is skipped, leaving one record for each of the two prescan samples.
        Assert.assertEquals(2, recs.size());

        double gain = GaiaFactory.getCdbDataManager().getFpaGain(row, strip, tA);
        // C ends 20 lines after its start, its leading zero lines included.
        long endC = tC + 20 * TDI;
        for (BiasRecordDt rec : recs) {
            boolean one = rec.getSampleNumber() == 1;
            Assert.assertEquals(row.getCcdRowNumber(), rec.getCcdRow());
            Assert.assertEquals(strip.getCcdStripNumber(), rec.getCcdStrip());
            Assert.assertEquals(BiasRecordStatus.MEASURED, rec.getStatus());
            Assert.assertEquals(-1, rec.getSplineOrder());
            Assert.assertEquals(one ? 3 : 7, rec.getSampleAddress());
            Assert.assertEquals(one ? 1 : 4, rec.getBinningAc());
            Assert.assertEquals(1, rec.getBinningAl());
            Assert.assertEquals(3, rec.getNumDataPoints());

            // For sample 1 the errors are 2/sqrt(20), 2/sqrt(21) and 2/sqrt(16) = 0.5.
            int d0 = one ? 2 : 4;
            double[] means = one ? new double[] { 1000, 1010, 1020 } : new double[] { 2000, 2020, 2040 };
            Assert.assertArrayEquals(means, rec.getSplineCoeffs(), 1e-9);
            // rms / sqrt(number of non-zero samples of the burst, the dropped one included)
            Assert.assertArrayEquals(new double[] { d0 / Math.sqrt(20), d0 / Math.sqrt(21), d0 / 4.0 },
                rec.getCoeffErrors(), 1e-9);
            // First knot at the start of the first burst, last at the end of the last, middle at mid-burst.
            Assert.assertArrayEquals(new long[] { tA, tB + 21 * TDI / 2, endC }, rec.getTKnots());
            Assert.assertEquals(tA, rec.getAlMin());
            Assert.assertEquals(endC, rec.getAlMax());
            Assert.assertEquals(JOB.getMinimum().longValue(), rec.getStartTime());
            Assert.assertEquals(JOB.getMaximum().longValue(), rec.getEndTime());
            Assert.assertEquals(gain, rec.getGain(), 1e-6);
            // Every burst has rms d0 [ADU]; the noise is given in electrons.
            Assert.assertEquals(d0 / gain, rec.getMeasuredTotalDetectionNoise(), 1e-3);
        }
    }

    @Test
    public void smReadsEveryOtherLineByTdiPhase() throws GaiaException {
        // SM1 at TDI phase 1 reads lines 1, 3, 5, ...; SM2 at the same phase reads lines 0, 2, 4, ...
        int[] s1 = new int[40];
        int[] s2 = new int[40];
        for (int k = 0; k < 40; k++) {
            boolean odd = k % 2 == 1;
            // The sign flips every two lines, so the odd lines alone alternate +1, -1, and so do
            // the even lines. Each read set then has rms 1.
            int sign = (k / 2) % 2 == 0 ? 1 : -1;
            // Even and odd lines sit thousands of ADU apart, so a record mixing them would miss
            // both expected means.
            s1[k] = odd ? 500 + sign : 9000 + sign;
            s2[k] = odd ? 600 + sign : 7000 + sign;
        }
        List<PreScan> ps = Arrays.asList(prescan(CCD_ROW.ROW1, CCD_STRIP.SM1, T0, (byte) 1, s1, s2),
            prescan(CCD_ROW.ROW1, CCD_STRIP.SM2, T0, (byte) 1, s1, s2));
        List<BiasRecordDt> recs = new ArrayList<>(new PreScanDetermination(ps, JOB).getBiasRecords());
        // Two SM strips times two prescan samples.
        Assert.assertEquals(4, recs.size());
        for (BiasRecordDt rec : recs) {
            boolean sm1 = rec.getCcdStrip() == CCD_STRIP.SM1.getCcdStripNumber();
            double expected = rec.getSampleNumber() == 1 ? (sm1 ? 500 : 9000) : (sm1 ? 600 : 7000);
            Assert.assertEquals(expected, rec.getSplineCoeffs()[0], 1e-9);
            // Each SM strip reads only every other line, hence AL binning 2.
            Assert.assertEquals(2, rec.getBinningAl());
            // 20 lines of rms 1
            Assert.assertEquals(1 / Math.sqrt(20), rec.getCoeffErrors()[0], 1e-9);
        }
    }

    @Test
    public void singleBurstAndEmptyInput() throws GaiaException {
        // One burst: its knot stays at mid-burst and its rms is the noise, unclipped.
        PreScan one = prescan(CCD_ROW.ROW7, CCD_STRIP.BP, T0, (byte) 0, alternating(12, 800, 3),
            alternating(12, 900, 5));
        List<BiasRecordDt> recs = new PreScanDetermination(Collections.singletonList(one), JOB).getBiasRecords();
        Assert.assertEquals(2, recs.size());
        // The order of the two records is not fixed, so sample 2 is picked by number.
        BiasRecordDt rec = recs.get(0).getSampleNumber() == 2 ? recs.get(0) : recs.get(1);
        double gain = GaiaFactory.getCdbDataManager().getFpaGain(CCD_ROW.ROW7, CCD_STRIP.BP, T0);
        // 12 lines: mid-burst is T0 + 6 TDI lines.
        Assert.assertArrayEquals(new long[] { T0 + 6 * TDI }, rec.getTKnots());
        Assert.assertArrayEquals(new double[] { 900 }, rec.getSplineCoeffs(), 1e-9);
        // Sample 2 has rms 5 ADU, given in electrons.
        Assert.assertEquals(5 / gain, rec.getMeasuredTotalDetectionNoise(), 1e-3);

        // No packets: no records.
        Assert.assertTrue(new PreScanDetermination(new ArrayList<PreScan>(), JOB).getBiasRecords().isEmpty());
    }

    @Test
    public void deviceWithOnlyShortBurstsGivesNoRecordAndSparesTheOthers() throws GaiaException {
        // AF4 has only 8 non-zero lines, too few; BP beside it is fine.
        int[] few = new int[20];
        System.arraycopy(alternating(8, 3000, 2), 0, few, 0, 8);
        List<PreScan> ps = Arrays.asList(prescan(CCD_ROW.ROW3, CCD_STRIP.AF4, T0, (byte) 0, few, few),
            prescan(CCD_ROW.ROW7, CCD_STRIP.BP, T0, (byte) 0, alternating(12, 800, 3), alternating(12, 900, 5)));
        List<BiasRecordDt> recs = new PreScanDetermination(ps, JOB).getBiasRecords();
        // AF4 yields nothing and throws nothing; BP still gives both its records.
        Assert.assertEquals(2, recs.size());
        for (BiasRecordDt rec : recs) {
            Assert.assertEquals(CCD_STRIP.BP.getCcdStripNumber(), rec.getCcdStrip());
        }
    }
}
