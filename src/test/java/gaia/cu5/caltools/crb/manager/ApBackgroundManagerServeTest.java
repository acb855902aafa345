package gaia.cu5.caltools.crb.manager;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.id.dmimpl.ApBackgroundRecordDtImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures.DataPointList;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordExtendedKNNHandler;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordKNNHandler;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * The astrophysical background served from records of background measures: the median of the
 * nearest measures (KNN), a straight line across a gap between records, and with magnitude info the
 * background of the measures cleared of their sources' light (extended KNN).
 */
public class ApBackgroundManagerServeTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final Device DEV = Device.of(ROW, CCD_STRIP.AF3);
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(4000.0);
    private static final long SEC = 1_000_000_000L;
    /** Measures 200 TDI apart (closer pairs would be dropped as artifacts), across the whole CCD in AC. */
    private static final int N = 300;

    @Test
    public void testMedianOfNeighboursAndLineAcrossGap() throws GaiaException, IOException {
        // Record A: 10 e-/s/pixel with every tenth measure hit by a much brighter artefact; record B: 20.
        ApBackgroundRecordDt a = record(T0, T0 + 60 * SEC, 10.0, 500.0, false);
        ApBackgroundRecordDt b = record(T0 + 120 * SEC, T0 + 180 * SEC, 20.0, 20.0, false);
        ApBackgroundManager manager = CrbFactory.getNewApBackgroundManager(a, b);
        // One handler per record plus one for the gap between them.
        Assert.assertEquals(3, manager.getHandlers().size());

        for (long t : new long[] { T0 + 30 * SEC, T0 + 59 * SEC }) {
            Assert.assertEquals(BackgroundStatus.FITTED, manager.getApStatus(DEV, t));
            Assert.assertEquals(10.0, manager.getInstantaneousAstroBackgroundRate(DEV, t, 1000.0), 0.0);
        }
        Assert.assertEquals(20.0, manager.getInstantaneousAstroBackgroundRate(DEV, T0 + 150 * SEC, 300.0), 0.0);

        // Between the records: interpolated from A's end to B's start
        long mid = T0 + 90 * SEC;
        Assert.assertEquals(BackgroundStatus.INTERPOLATION, manager.getApStatus(DEV, mid));
        // Midway gives (10 + 20) / 2 = 15; a quarter of the way in, at 75 s, gives 10 + 0.25 x 10
        // = 12.5.
        Assert.assertEquals(15.0, manager.getInstantaneousAstroBackgroundRate(DEV, mid, 700.0), 1e-6);
        Assert.assertEquals(12.5, manager.getInstantaneousAstroBackgroundRate(DEV, T0 + 75 * SEC, 700.0), 1e-6);

        // No record for another device
        Device other = Device.of(ROW, CCD_STRIP.AF4);
        // A device without records reports BAD_VALUE, but serving a rate throws.
        Assert.assertEquals(BackgroundStatus.BAD_VALUE, manager.getApStatus(other, mid));
        try {
            manager.getInstantaneousAstroBackgroundRate(other, mid, 700.0);
            Assert.fail("no record for " + other);
        } catch (CalibrationToolsInvalidDataException e) {
            // expected
        }
    }

    /**
     * Each measure is the sky background plus light of its window's source (1e-5 of the source's
     * flux). With magnitude info the handler fits that out and serves the sky background; without
     * it the median of the same measures lies above it.
     */
    @Test
    public void testSourceLightIsFittedOut() throws GaiaException, IOException {
        // A NaN artefact level makes record() add source light instead of artefacts.
        ApBackgroundRecordDt withMag = record(T0, T0 + 60 * SEC, 4.0, Double.NaN, true);
        ApBackgroundRecordDt plain = record(T0, T0 + 60 * SEC, 4.0, Double.NaN, false);
        ApBackgroundManager extended = CrbFactory.getNewApBackgroundManager(withMag);
        ApBackgroundManager median = CrbFactory.getNewApBackgroundManager(plain);
        // The handler type follows from whether magnitude info is appended to the record.
        Assert.assertTrue(extended.getHandlers().iterator().next() instanceof ApBackgroundRecordExtendedKNNHandler);
        Assert.assertTrue(median.getHandlers().iterator().next() instanceof ApBackgroundRecordKNNHandler);

        for (long t : new long[] { T0 + 10 * SEC, T0 + 40 * SEC }) {
            Assert.assertEquals(4.0, extended.getInstantaneousAstroBackgroundRate(DEV, t, 1000.0), 1e-4);
            // Four measures in five carry positive source light, so their median lies above 4.
            Assert.assertTrue(median.getInstantaneousAstroBackgroundRate(DEV, t, 1000.0) > 4.1);
        }
    }

    /**
     * Measures of a background that changes across the CCD (AC / 100): the median served is that of
     * the k = 30 measures nearest in (TDI, 3 x AC pixel) distance, also where those lie far along AC.
     */
    @Test
    public void testMedianOfTheNearestMeasures() throws GaiaException, IOException {
        ApBackgroundRecordDt rec = record(T0, T0 + 60 * SEC, 0.0, 0.0, false);
        double[] coded = rec.getSplineCoeffsBack();
        double[][] points = new double[N][];
        for (int i = 0; i < N; i++) {
            // Each value is recoded as AC / 100, keeping time and AC; points are re-decoded so the
            // expected values carry the code's rounding.
            double[] p = ApBackgroundDeterminationMeasures.decodeDataPoint(coded[i], rec.getNodeALtimeAst()[0]);
            coded[i] = ApBackgroundDeterminationMeasures.codeDataPoint(rec.getNodeALtimeAst()[0], (long) p[0],
                    (long) p[1], (float) (p[1] / 100));
            points[i] = ApBackgroundDeterminationMeasures.decodeDataPoint(coded[i], rec.getNodeALtimeAst()[0]);
        }
        ApBackgroundManager manager = CrbFactory.getNewApBackgroundManager(rec);

        long t = T0 + 30 * SEC;
        double ac = 1000.0;
        double[] dist = new double[N];
        for (int i = 0; i < N; i++) {
            // Time counts in TDI, AC pixels weigh 3 each, as the served metric does.
            dist[i] = Math.hypot((points[i][0] - t) / TimeUtil.TDI_TO_NANOSEC, 3 * (points[i][1] - ac));
        }
        Integer[] order = new Integer[N];
        for (int i = 0; i < N; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (i, j) -> Double.compare(dist[i], dist[j]));
        double[] nearest = new double[30];
        for (int i = 0; i < nearest.length; i++) {
            nearest[i] = points[order[i]][2];
        }
        // Expected exactly: the same 30 coded values go into the same median.
        Assert.assertEquals(CtSimpleStatistics.getMedian(nearest),
                manager.getInstantaneousAstroBackgroundRate(DEV, t, ac), 0.0);
    }

    /** A record whose slots but one are empty (NaN) serves its one measure. */
    @Test
    public void testRecordWithOneMeasureLeft() throws GaiaException, IOException {
        ApBackgroundRecordDt rec = record(T0, T0 + 60 * SEC, 10.0, 10.0, false);
        // Only slot 0 keeps a measure; slots 1 to N - 1 become NaN.
        Arrays.fill(rec.getSplineCoeffsBack(), 1, N, Double.NaN);
        ApBackgroundManager manager = CrbFactory.getNewApBackgroundManager(rec);
        Assert.assertEquals(10.0, manager.getInstantaneousAstroBackgroundRate(DEV, T0 + 30 * SEC, 1000.0), 0.0);
    }

    /** G magnitude code of measure i: G 8 to 13.9, 7-bit codes. */
    private static short gMagCode(int i) {
        // 37 and 95 share no factor, so the codes 32 to 126 repeat only every 95 measures; i = 1
        // gives 69.
        return (short) (32 + (i * 37) % 95);
    }

    /**
     * A record of N measures over [start, end] at level bkg; every tenth measure has the artefact level
     * (NaN: none). With sourceLight each measure adds 1e-5 of its source's flux, every fifth being a
     * virtual object (no source); with mag the FOV/VO/G info is appended as the determination does.
     */
    private static ApBackgroundRecordDt record(long start, long end, double bkg, double artefact, boolean mag)
            throws IOException, GaiaException {
        // NaN as artefact level selects source light; the two modes are exclusive.
        boolean sourceLight = Double.isNaN(artefact);
        DataPointList points = new DataPointList();
        for (int i = 0; i < N; i++) {
            // 200 TDI apart, the closest spacing kept.
            long t = start + i * 200L * TimeUtil.TDI_TO_NANOSEC;
            // AC from 14 to 1979 (14 + 0..1965), matching acMin and acMax; 397 shares no factor
            // with 1966, so all N values differ.
            double ac = 14 + (i * 397) % 1966;
            double value = bkg;
            boolean vo = i % 5 == 0;
            // Parity gives the FOV; a virtual object adds 2.
            double fovId = (i % 2) + (vo ? 2 : 0);
            if (!sourceLight && i % 10 == 0) {
                value = artefact;
            } else if (sourceLight && !vo) {
                value += 1e-5 * GMag.getGFluxWithNominalGpdbZeroPoint(GMag.decodeGMagnitude(gMagCode(i)));
            }
            points.add(new double[] { t, ac, value, fovId, gMagCode(i) });
        }
        // Times are coded relative to the first measure's time, which nodeALtimeAst[0] holds for
        // decoding.
        long dataMin = (long) points.get(0)[0];
        double[] coded = new double[N];
        for (int i = 0; i < N; i++) {
            double[] p = points.get(i);
            coded[i] = ApBackgroundDeterminationMeasures.codeDataPoint(dataMin, (long) p[0], (long) p[1], (float) p[2]);
        }
        if (mag) {
            // Magnitude info is appended after the N coded measures, so the array is longer than
            // numDataPoints.
            coded = ArrayUtils.addAll(coded, ApBackgroundDeterminationMeasures.encodeMagDataToDoubleArray(points));
        }
        ApBackgroundRecordDt rec = new ApBackgroundRecordDtImpl();
        rec.setCcdRow(ROW.getCcdRowNumber());
        rec.setInstrumentCode(INSTRUMENT.AF.getInstrumentNumber());
        rec.setCcdStrip(DEV.getCcdStrip().getCcdStripNumber());
        rec.setAlMin(start);
        rec.setAlMax(end);
        rec.setStartTime(start);
        rec.setEndTime(end);
        rec.setAcMin(14f);
        rec.setAcMax(1979f);
        rec.setAstSplineOrder(Byte.MIN_VALUE);
        rec.setNumDataPoints(N);
        rec.setSplineCoeffsBack(coded);
        // First and last measure times; element 0 is the reference every decode uses.
        rec.setNodeALtimeAst(new long[] { dataMin, (long) points.get(N - 1)[0] });
        rec.setStatus(ApBackgroundRecordStatus.MEASURED);
        rec.setIsMeasured(true);
        return rec;
    }
}
