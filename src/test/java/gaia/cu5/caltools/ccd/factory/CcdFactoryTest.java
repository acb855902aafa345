/*
 * Tests a CCD manager built from two health libraries and two saturation libraries, whose start
 * times are revolutions 1000 and 1010. The helper methods fill every library table from
 * closed-form functions of gate, column and FOV, so each assertion recomputes its expected value
 * with the same functions. The first test corrects the samples of a 2D AF5 window, a 1D AF5 window
 * and an SM1 window. The second reads handlers directly by time and key, and checks that lookups
 * outside the libraries fail. The third test calls managers that keep a single handler from four
 * threads at once.
 */
package gaia.cu5.caltools.ccd.factory;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdPerformanceImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdSaturationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdSaturationLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.CcdValidityTimeConfig;
import gaia.cu5.caltools.ccd.handler.CcdHealthLibraryHandler;
import gaia.cu5.caltools.ccd.handler.CcdSaturationLibraryHandler;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.CcdManager;
import gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * CCD health and saturation libraries served by time, device, gate and column, and the dark
 * signal and linearity correction of a window's samples.
 */
public class CcdFactoryTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final CCD_STRIP STRIP = CCD_STRIP.AF5;
    /**
     * The gate at index g of this array goes with the record built at index g. The helpers and the
     * expectations both look gates up here, so they stay in step.
     */
    private static final CCD_GATE[] GATES = { CCD_GATE.NOGATE, CCD_GATE.GATE9 };

    /**
     * Every library start time and every query time passes through this conversion, so revolutions
     * and OBMT nanoseconds compare on one scale.
     */
    private static long rev(double rev) {
        return TimeUtil.getApproxObmtNsFromRev(rev);
    }

    /** Dark signal [ADU per pixel] of ROW1 AF5 in a library of the given scale. */
    private static double ds(double scale, CCD_GATE gate, int ac) {
        // The gate factor makes gated values ten times smaller, so a wrong gate shows in the
        // result. Example: scale 0.2, NOGATE, AC 600 gives 0.2 × 1.6 × 1 = 0.32. GATE9 at the same
        // column gives 0.032.
        return scale * (1 + ac / 1000.0) * (gate == CCD_GATE.NOGATE ? 1 : 0.1);
    }

    /** Linearity correction of ROW1 AF5 for each FOV half of the table. */
    private static float linearity(FOV fov, int ac) {
        // FOV2 is offset by 0.1, so a wrong half of the table shows in the result. Example: AC 600
        // gives 1.006 for FOV1 and 0.906 for FOV2. The values are float, so the assertions allow
        // 1e-6.
        return (fov == FOV.FOV1 ? 1.0f : 0.9f) + ac * 1e-5f;
    }

    /**
     * Builds one record per gate for ROW1 AF5, each covering 1980 columns. All records mark column
     * 700 dead and give column 800 a CRNU of 0.7, against 1.0 elsewhere. The dark signal errors
     * are all zero.
     */
    private static CcdHealthLibrary healthLibrary(long start, double scale) {
        CcdHealthDt[] recs = new CcdHealthDt[GATES.length];
        for (int g = 0; g < GATES.length; g++) {
            double[] ds = new double[1980];
            for (int ac = 0; ac < ds.length; ac++) {
                ds[ac] = ds(scale, GATES[g], ac);
            }
            boolean[] dead = new boolean[1980];
            dead[700] = true;
            double[] crnu = new double[1980];
            Arrays.fill(crnu, 1.0);
            crnu[800] = 0.7;
            recs[g] = new CcdHealthDtImpl();
            recs[g].setCcdRow(ROW.getCcdRowNumber());
            recs[g].setCcdStrip(STRIP.getCcdStripNumber());
            recs[g].setGate(GATES[g].getGateNumber());
            recs[g].setDarkSignal(ds);
            recs[g].setDarkSignalErr(new double[1980]);
            recs[g].setDeadLut(dead);
            recs[g].setCrnu(crnu);
        }
        CcdHealthLibrary lib = new CcdHealthLibraryImpl();
        lib.setObmtStartTime(start);
        lib.setCcdHealthRecords(recs);
        return lib;
    }

    private static CcdSaturationLibrary saturationLibrary(long start) {
        // Holds two records per gate (window classes 0 and 1) plus one SM1 record in the last
        // slot: 2 × 2 + 1 = 5 entries.
        CcdPerformance[] perfs = new CcdPerformance[2 * GATES.length + 1];
        for (int i = 0; i < 2 * GATES.length; i++) {
            // The mapping is i = 0 → NOGATE class 0, 1 → GATE9 class 0, 2 → NOGATE class 1, 3 →
            // GATE9 class 1. The class comes from i / GATES.length.
            int g = i % GATES.length; // window classes 0 (2D) and 1 (1D)
            // The first 1980 entries hold the FOV1 table and the next 1980 hold the FOV2 table.
            // The FOV2 value for column ac sits at 1980 + ac.
            float[] lin = new float[2 * 1980];
            int[] nonLin = new int[1980];
            for (int ac = 0; ac < 1980; ac++) {
                lin[ac] = linearity(FOV.FOV1, ac);
                lin[1980 + ac] = linearity(FOV.FOV2, ac);
                // At AC 123 the threshold is 40123, which is the value the key test expects.
                nonLin[ac] = 40000 + ac;
            }
            int[] sat = new int[1980];
            // The saturation level is 60000 in every column. The ADC saturation level of 65000
            // lives in a separate record, so each getter shows which table it reads.
            Arrays.fill(sat, 60000);
            perfs[i] = new CcdPerformanceImpl();
            perfs[i].setCcdRow(ROW.getCcdRowNumber());
            perfs[i].setCcdStrip(STRIP.getCcdStripNumber());
            perfs[i].setGate(GATES[g].getGateNumber());
            perfs[i].setGClass((byte) (i / GATES.length));
            perfs[i].setLinearity(lin);
            perfs[i].setNonLinearity(nonLin);
            perfs[i].setSaturation(sat);
        }
        // SM1 window class 1: one linearity entry per 2-pixel hardware sample.
        float[] smLin = new float[990];
        // Entry hw holds linearity(FOV1, hw), so hardware sample 302 yields 1.00302. This record
        // sets no nonlinearity or saturation arrays.
        for (int hw = 0; hw < smLin.length; hw++) {
            smLin[hw] = linearity(FOV.FOV1, hw);
        }
        CcdPerformance sm = new CcdPerformanceImpl();
        sm.setCcdRow(ROW.getCcdRowNumber());
        sm.setCcdStrip(CCD_STRIP.SM1.getCcdStripNumber());
        sm.setGate(CCD_GATE.NOGATE.getGateNumber());
        sm.setGClass((byte) 1);
        sm.setLinearity(smLin);
        perfs[perfs.length - 1] = sm;
        // Holds a single ADC saturation record, and it covers AF5 only.
        CcdSaturation adc = new CcdSaturationImpl();
        adc.setCcdRow(ROW.getCcdRowNumber());
        adc.setCcdStrip(STRIP.getCcdStripNumber());
        adc.setAdcSat(65000);
        CcdSaturationLibrary lib = new CcdSaturationLibraryImpl();
        lib.setObmtStartTime(start);
        lib.setCcdPerformanceRecords(perfs);
        lib.setCcdSaturationRecords(new CcdSaturation[] { adc });
        return lib;
    }

    /**
     * Builds fresh libraries on each call: scale 0.1 from revolution 1000 and scale 0.2 from
     * revolution 1010, in both the health and the saturation lists.
     */
    private static CcdManager manager() throws GaiaException {
        return CcdFactory.getNewCcdManager(new CcdValidityTimeConfig(
            Arrays.asList(healthLibrary(rev(1000), 0.1), healthLibrary(rev(1010), 0.2)),
            Arrays.asList(saturationLibrary(rev(1000)), saturationLibrary(rev(1010)))));
    }

    @Test
    public void testWindowDarkSignalAndLinearity() throws GaiaException {
        CcdManager manager = manager();
        // Revolution 1015 lies after both start times, so the later library is expected to serve
        // this time.
        long af1Obmt = rev(1015);
        AstroObservationImpl ao = new AstroObservationImpl();
        // The transit ID is built from the time divided by 50 and ROW1.
        // TransitIdParser.getAf1Obmt(ao) later recovers the AF1 time from this ID.
        ao.setTransitId(TransitIdParser.generateTransitId(af1Obmt / 50, (byte) 0, ROW.getCcdRowNumber(), (short) 600));

        // A 2D window of 18 x 12 one-pixel samples from AC 600, the lower half of its lines under gate 9.
        SwsInfo sws = SwsUtil.getSwsInfo(ao.getTransitId(), STRIP, (byte) 0, true);
        // The window holds 18 AL lines of 12 one-pixel AC samples, 216 samples in all.
        Assert.assertEquals(18 * 12, sws.getTotalSamples());
        short[] acStarts = new short[18 * 12];
        byte[] acLengths = new byte[18 * 12];
        for (int i = 0; i < acStarts.length; i++) {
            acStarts[i] = (short) (600 + i % 12);
            acLengths[i] = 1;
        }
        // For this sample the expected dark signal is 0 and the expected linearity correction is
        // NaN.
        acStarts[5] = Short.MIN_VALUE; // a null sample
        acLengths[5] = 0;
        CCD_GATE[] lineGates = new CCD_GATE[18];
        for (int al = 0; al < 18; al++) {
            lineGates[al] = al < 9 ? CCD_GATE.NOGATE : CCD_GATE.GATE9;
        }
        Pair<short[], byte[]> sampleInfo = Pair.of(acStarts, acLengths);

        double[] dark = manager.getHealthLibManager().computeWinDarkSignal(ao, STRIP, lineGates, sampleInfo, sws);
        // Uses the FOV2 half of the linearity table.
        double[] lin = manager.getSatLibManager().computeWinLinearityCorrection(TransitIdParser.getAf1Obmt(ao), FOV.FOV2,
            lineGates, sampleInfo, sws);
        for (int i = 0; i < dark.length; i++) {
            // The library of revolution 1010 applies.
            double expected = i == 5 ? 0 : ds(0.2, lineGates[i / 12], 600 + i % 12);
            Assert.assertEquals(expected, dark[i], 1e-12);
            // Both gate records hold the same linearity table, so the expected value depends only
            // on the column.
            Assert.assertEquals(i == 5 ? Double.NaN : linearity(FOV.FOV2, 600 + i % 12), lin[i], 1e-6);
        }

        // A 1D window: each AL sample holds 12 columns and sums their dark signal.
        SwsInfo sws1D = SwsUtil.getSwsInfo(ao.getTransitId(), STRIP, (byte) 2, true);
        Assert.assertTrue(sws1D.is1D());
        short[] starts1D = new short[18];
        byte[] lengths1D = new byte[18];
        Arrays.fill(starts1D, (short) 600);
        // Each AL sample covers columns 600 to 611.
        Arrays.fill(lengths1D, (byte) 12);
        double[] dark1D = manager.getHealthLibManager().computeWinDarkSignal(ao, STRIP, lineGates,
            Pair.of(starts1D, lengths1D), sws1D);
        // Columns 600 to 611 sum to 7266, so the expected total is 0.2 × (12 + 7.266) = 3.8532.
        // Only AL sample 0 is checked, and it is ungated.
        double sum = 0;
        for (int ac = 600; ac < 612; ac++) {
            sum += ds(0.2, CCD_GATE.NOGATE, ac);
        }
        Assert.assertEquals(sum, dark1D[0], 1e-12);
        // Its linearity correction is the library's value at the sample's middle column.
        double[] lin1D = manager.getSatLibManager().computeWinLinearityCorrection(TransitIdParser.getAf1Obmt(ao),
            FOV.FOV2, lineGates, Pair.of(starts1D, lengths1D), sws1D);
        // The middle column is 600 + 12 / 2 = 606, which gives 0.9 + 0.00606 = 0.90606.
        Assert.assertEquals(linearity(FOV.FOV2, 606), lin1D[0], 1e-6);

        // A 2D SM1 window of 4-pixel AC samples from AC 600: the sample at AC 604 reads hardware sample 302.
        SwsInfo smSws = SwsUtil.getSwsInfo(ao.getTransitId(), CCD_STRIP.SM1, (byte) 2, true);
        short[] smStarts = new short[smSws.getTotalSamples()];
        byte[] smLengths = new byte[smStarts.length];
        for (int i = 0; i < smStarts.length; i++) {
            // Sample 1 starts at column 604. Halving it gives hardware sample 302 of the SM1
            // table, whose expected value is 1.00302.
            smStarts[i] = (short) (600 + 4 * (i % smSws.getAcSamples()));
            smLengths[i] = 4;
        }
        CCD_GATE[] smGates = new CCD_GATE[smSws.getAlSamples()];
        // Every line is left ungated to match the single SM1 record, which is for NOGATE.
        Arrays.fill(smGates, CCD_GATE.NOGATE);
        double[] smLin = manager.getSatLibManager().computeWinLinearityCorrection(TransitIdParser.getAf1Obmt(ao),
            FOV.FOV1, smGates, Pair.of(smStarts, smLengths), smSws);
        Assert.assertEquals(linearity(FOV.FOV1, 302), smLin[1], 1e-6);
    }

    @Test
    public void testLibraryServedByTimeAndKey() throws GaiaException {
        CcdManager manager = manager();
        // Revolution 1005 lies between the two start times, so the scale 0.1 library applies here.
        CcdHealthLibraryHandler health = manager.getHealthLibManager().getHandler(rev(1005));
        CcdLibSolutionKey key = new CcdLibSolutionKey(ROW, STRIP, CCD_GATE.GATE9);
        // The expected value is 0.1 × 2.234 × 0.1 = 0.02234.
        Assert.assertEquals(ds(0.1, CCD_GATE.GATE9, 1234), health.getDarkSignal(key, 1234), 1e-12);
        Assert.assertTrue(health.isDeadColumn(key, 700));
        Assert.assertFalse(health.isDeadColumn(key, 701));
        // Zero tolerance: the stored value is expected back exactly.
        Assert.assertEquals(0.7, health.getCRNU(key, 800), 0.0);
        Assert.assertEquals(ds(0.2, CCD_GATE.NOGATE, 10),
            manager.getHealthLibManager().getHandler(rev(1010)).getDarkSignalByGateAndAC(ROW, STRIP)[0][10], 1e-12);

        CcdSaturationLibraryHandler sat = manager.getSatLibManager().getHandler(rev(1005));
        Assert.assertEquals(65000, sat.getADCSaturationLevel(ROW, STRIP));
        // The expected value is 40000 + 123.
        Assert.assertEquals(40123, sat.getNonLinearityThresByAC(ROW, STRIP, CCD_GATE.NOGATE, (byte) 0)[123]);
        Assert.assertEquals(60000, sat.getSaturationByAC(ROW, STRIP, CCD_GATE.GATE9, (byte) 0)[123]);
        Assert.assertEquals(linearity(FOV.FOV1, 77),
            sat.getLinearityCorrectionByGateAndAC(FOV.FOV1, ROW, STRIP, (byte) 0)[0][77], 0f);

        // Nothing before the first library, and nothing for a device the library does not hold.
        try {
            // Revolution 999 precedes the first library's start time, so a GaiaException is
            // expected.
            manager.getHealthLibManager().getHandler(rev(999));
            Assert.fail("No library before revolution 1000");
        } catch (GaiaException e) {
            // expected
        }
        try {
            // No record has AF6, so the lookup is expected to throw rather than return a default.
            health.getDarkSignal(new CcdLibSolutionKey(ROW, CCD_STRIP.AF6, CCD_GATE.NOGATE), 10);
            Assert.fail("No AF6 in the library");
        } catch (GaiaException e) {
            // expected
        }
        try {
            // A null list of health libraries is expected to be rejected with
            // GaiaInvalidDataException when the manager is built.
            CcdFactory.getNewCcdManager(new CcdValidityTimeConfig(null, Arrays.asList(saturationLibrary(0L))));
            Assert.fail("No list of health libraries");
        } catch (GaiaInvalidDataException e) {
            // expected
        }
    }

    @Test
    public void testHandlerServedToConcurrentThreads() throws Exception {
        // One handler is kept, so threads asking for the two libraries in turn evict each other's.
        CcdHealthLibManager health = new CcdHealthLibManager(
            Arrays.asList(healthLibrary(rev(1000), 0.1), healthLibrary(rev(1010), 0.2)), 1);
        CcdSaturationLibManager sat = new CcdSaturationLibManager(
            Arrays.asList(saturationLibrary(rev(1000)), saturationLibrary(rev(1010))), 1);
        // Threads with even t ask for revolution 1005 and odd t for 1015. Requests from different
        // threads therefore alternate between the two libraries.
        ExecutorService exec = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                long obmt = rev(t % 2 == 0 ? 1005 : 1015);
                runs.add(exec.submit(() -> {
                    for (int i = 0; i < 100000; i++) {
                        // Every call must return a handler even while another thread is replacing
                        // the single one that is kept.
                        Assert.assertNotNull(health.getHandler(obmt));
                        Assert.assertNotNull(sat.getHandler(obmt));
                    }
                    return null;
                }));
            }
            for (Future<?> run : runs) {
                // An assertion failure inside a task comes back here as an ExecutionException. A
                // hang beyond 60 s ends in a TimeoutException, so either one fails the test.
                run.get(60, TimeUnit.SECONDS);
            }
        } finally {
            // Interrupts any tasks still running when a get has thrown.
            exec.shutdownNow();
        }
    }
}
