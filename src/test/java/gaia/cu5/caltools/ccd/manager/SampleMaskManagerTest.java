package gaia.cu5.caltools.ccd.manager;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdPerformanceImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdSaturationImpl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdSaturationLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.ccd.dm.CcdValidityTimeConfig;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.factory.CcdFactory;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * The per-sample quality masks of a window from the CCD health and saturation libraries, its
 * biases and its samples.
 */
public class SampleMaskManagerTest extends CalibrationToolsTestCase {

    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(1005);
    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final CCD_STRIP STRIP = CCD_STRIP.AF5;
    private static final double BIAS = 2000;
    private static final int AC0 = 600;

    private static CcdHealthLibrary healthLibrary() {
        // One entry per AC column, 1980 columns. A level of 0.001 elsewhere must leave every other
        // column VALID.
        double[] ds = new double[1980];
        Arrays.fill(ds, 0.001);
        ds[AC0 + 5] = 5.0; // hot
        boolean[] dead = new boolean[1980];
        // Dead column 607 is expected CONTAMINATED, while hot column 605 is expected DISCARD.
        dead[AC0 + 7] = true;
        CcdHealthDt rec = new CcdHealthDtImpl();
        rec.setCcdRow(ROW.getCcdRowNumber());
        rec.setCcdStrip(STRIP.getCcdStripNumber());
        rec.setGate(CCD_GATE.NOGATE.getGateNumber());
        rec.setDarkSignal(ds);
        rec.setDarkSignalErr(new double[1980]);
        rec.setDeadLut(dead);
        CcdHealthLibrary lib = new CcdHealthLibraryImpl();
        // The library starts at 0, before T0, so it covers the transit.
        lib.setObmtStartTime(0L);
        lib.setCcdHealthRecords(new CcdHealthDt[] { rec });
        return lib;
    }

    private static CcdSaturationLibrary saturationLibrary() {
        int[] nonLin = new int[1980];
        int[] sat = new int[1980];
        Arrays.fill(nonLin, 40000);
        Arrays.fill(sat, 60000);
        // Sky samples sit near 2020 ADU with the bias included, above 2010 on every line even 5
        // sigma down. So column 610 is non-linear and column 611 saturated on all 18 lines.
        nonLin[AC0 + 10] = 2010; // below the level of the sky on these columns
        sat[AC0 + 11] = 2010;
        CcdPerformance perf = new CcdPerformanceImpl();
        perf.setCcdRow(ROW.getCcdRowNumber());
        perf.setCcdStrip(STRIP.getCcdStripNumber());
        perf.setGate(CCD_GATE.NOGATE.getGateNumber());
        perf.setGClass((byte) 0);
        // Two linearity values per column.
        perf.setLinearity(new float[2 * 1980]);
        perf.setNonLinearity(nonLin);
        perf.setSaturation(sat);
        CcdSaturation adc = new CcdSaturationImpl();
        adc.setCcdRow(ROW.getCcdRowNumber());
        adc.setCcdStrip(STRIP.getCcdStripNumber());
        // The 16-bit ADC ceiling, far above any sample here.
        adc.setAdcSat(65535);
        CcdSaturationLibrary lib = new CcdSaturationLibraryImpl();
        lib.setObmtStartTime(0L);
        lib.setCcdPerformanceRecords(new CcdPerformance[] { perf });
        lib.setCcdSaturationRecords(new CcdSaturation[] { adc });
        return lib;
    }

    /** A constant prescan bias [ADU] with the nominal gain and detection noise. */
    private static BiasRecordDt prescan() {
        // Valid 1000 s (1e12 ns) either side of T0. With a gain of 0.25641 ADU per e-, 3000 e- is
        // about 770 ADU and the 6.5 e- noise about 1.67 ADU, the 1.7 used for the sky.
        return TestInputs.constantPrescan(ROW, STRIP, T0 - 1_000_000_000_000L, T0 + 1_000_000_000_000L, BIAS, 0.25641f, 6.5);
    }

    /** A FOV1 transit with ungated 2D AF windows (18 x 12 one-pixel samples; AF5 from AC 600). */
    private static AstroObservationImpl transit(int[] af5Samples) {
        AstroObservationImpl ao = TestInputs.transit(T0, 0, ROW, AC0, 0);
        // AF1 holds 18 x 6 samples, AF2-AF9 18 x 12; AF5 is the fourth of these.
        int[] afSamples = new int[108 + 8 * 216];
        // 108 + 8 × 216 = 1836 ints. AF5 starts after AF1 and AF2 to AF4, at 108 + 3 × 216 = 756.
        System.arraycopy(af5Samples, 0, afSamples, 108 + 3 * 216, 216);
        ao.setAfSamples(afSamples);
        return ao;
    }

    @Test
    public void testWindowMasks() throws GaiaException {
        // Sky of 20 ADU over the bias with the read noise; a cosmic of 770 ADU (3000 e-); a sample 30 ADU
        // below the bias.
        Random rng = new Random(17L);
        int[] samples = new int[216];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (int) Math.round(BIAS + 20 + 1.7 * rng.nextGaussian());
        }
        int cosmic = 4 * 12 + 3;
        int belowBias = 15 * 12 + 1;
        samples[cosmic] += 770;
        samples[belowBias] = (int) BIAS - 30;

        SampleMaskManager manager = CcdFactory.getNewSampleMaskManager(
            new CcdValidityTimeConfig(Collections.singletonList(healthLibrary()), Collections.singletonList(saturationLibrary())),
            BiasFactory.getNewBiasManager(Collections.singletonList(prescan())));
        ObservationWindow window = manager.createObservationWindow(transit(samples), STRIP, null);
        Assert.assertEquals(CCD_GATE.NOGATE, window.getCcdGate());
        Assert.assertEquals(BIAS, window.getSampleBias()[0], 1e-9);
        // Read noise in ADU: the detection noise [e-] times the gain.
        Assert.assertEquals(6.5 * 0.25641, window.getReadOutNoise(), 1e-4);

        ObservationMasks masks = manager.getObservationMasks(window);
        for (int i = 0; i < samples.length; i++) {
            int ac = AC0 + i % 12;
            String at = "sample " + i;
            // No sample is expected to be erased.
            Assert.assertEquals(at, WindowSampleMask.VALID, masks.getErasedSampleMask()[i]);
            Assert.assertEquals(at, ac == AC0 + 7 ? WindowSampleMask.CONTAMINATED : WindowSampleMask.VALID, masks.getDeadColumnMask()[i]);
            Assert.assertEquals(at, ac == AC0 + 5 ? WindowSampleMask.DISCARD : WindowSampleMask.VALID, masks.getHotColumnMask()[i]);
            Assert.assertEquals(at, ac == AC0 + 10 ? WindowSampleMask.CONTAMINATED : WindowSampleMask.VALID, masks.getNonLinearMask()[i]);
            Assert.assertEquals(at, ac == AC0 + 11 ? WindowSampleMask.DISCARD : WindowSampleMask.VALID, masks.getSaturationMask()[i]);
            Assert.assertEquals(at, i == belowBias ? WindowSampleMask.UNKNOWN : WindowSampleMask.VALID, masks.getBelowBiasMask()[i]);
            Assert.assertEquals(at, i == cosmic ? WindowSampleMask.CONTAMINATED : WindowSampleMask.VALID, masks.getCosmicRayMask()[i]);
            // No gate overspill or CCD defect is listed in the data files, and blooming is off.
            Assert.assertEquals(at, WindowSampleMask.VALID, masks.getGateOverspillMask()[i]);
            Assert.assertEquals(at, WindowSampleMask.VALID, masks.getCCDDefectMask()[i]);
            Assert.assertEquals(at, WindowSampleMask.VALID, masks.getBloomingMask()[i]);
            // The summary is the worst flag of the sample: DISCARD over CONTAMINATED over UNKNOWN
            // over VALID.
            WindowSampleMask summary = ac == AC0 + 5 || ac == AC0 + 11 ? WindowSampleMask.DISCARD
                : ac == AC0 + 7 || ac == AC0 + 10 || i == cosmic ? WindowSampleMask.CONTAMINATED
                : i == belowBias ? WindowSampleMask.UNKNOWN : WindowSampleMask.VALID;
            Assert.assertEquals(at, summary, masks.getSummaryMask()[i]);
        }
    }

    /** Within the masks: sources detected and classified in the window, then numbered in its source mask. */
    @Test
    public void testSourceMask() throws GaiaException {
        // Two stars {AL, AC, e-} on a sky of 78 e- (20 ADU), a cosmic of 3000 e- in a corner; no noise.
        int[] samples = stars(new double[] { 9, 6, 40000 }, new double[] { 3, 2, 15000 });
        double[] sky = new double[216];
        Arrays.fill(sky, 78);
        int cosmic = 16 * 12 + 10;
        samples[cosmic] += 770;

        SampleMaskManager manager = CcdFactory.getNewSampleMaskManager(
            new CcdValidityTimeConfig(Collections.singletonList(healthLibrary()), Collections.singletonList(saturationLibrary())),
            BiasFactory.getNewBiasManager(Collections.singletonList(prescan())));
        ObservationWindow window = manager.createObservationWindow(transit(samples), STRIP, null);
        window.setPrepareSourceMask(true);
        window.setSampleBackground(sky);
        // The same scene seen on the reference strip: no AL shift between the two.
        window.setRefSamples(samples.clone());
        ObservationMasks masks = manager.getObservationMasks(window);

        // Sources are numbered from the one nearest the window centre (AL 9, AC 6 pixels); 0 is no source.
        byte[] sourceMask = masks.getSourceMask();
        // 9 × 12 + 6 = 114. Star 2 is at 3 × 12 + 2 = 38.
        Assert.assertEquals(1, sourceMask[9 * 12 + 6]);
        Assert.assertEquals(2, sourceMask[3 * 12 + 2]);
        Assert.assertEquals(0, sourceMask[17 * 12 + 0]);
        Assert.assertEquals(0, sourceMask[cosmic]);
        Assert.assertEquals(WindowSampleMask.CONTAMINATED, masks.getCosmicRayMask()[cosmic]);
        // The peak of star 1 is 40000 / (2π × 1.5) ≈ 4244 e-, about 1088 ADU. It is brighter than
        // the cosmic yet stays VALID, so the flag cannot come from the level alone.
        Assert.assertEquals(WindowSampleMask.VALID, masks.getCosmicRayMask()[9 * 12 + 6]);
    }

    /** Samples [ADU] of stars {AL, AC, e-} on a sky of 78 e-; no noise. */
    private static int[] stars(double[]... stars) {
        int[] samples = new int[216];
        for (int i = 0; i < samples.length; i++) {
            double e = 78;
            for (double[] star : stars) {
                // A Gaussian of sigma 1 line AL and 1.5 columns AC, divided by 2π × 1.5 so that it
                // integrates to the star's flux in e-.
                double dAl = i / 12 - star[0];
                double dAc = (i % 12 - star[1]) / 1.5;
                e += star[2] * Math.exp(-0.5 * (dAl * dAl + dAc * dAc)) / (2 * Math.PI * 1.5);
            }
            // e- are converted to ADU with the prescan gain, added to the constant bias and
            // rounded, as raw samples are integers.
            samples[i] = (int) Math.round(BIAS + e * 0.25641);
        }
        return samples;
    }

    /** The source nearest the window centre moved by the AL shift fitted between reference and window is number 1. */
    @Test
    public void testSourceMaskFollowsReferenceShift() throws GaiaException {
        // The reference strip sees the two stars 2 lines earlier: the centre moves from AL 9 to 11 pixels.
        int[] samples = stars(new double[] { 12, 3, 8000 }, new double[] { 7, 7, 8000 });
        SampleMaskManager manager = CcdFactory.getNewSampleMaskManager(
            new CcdValidityTimeConfig(Collections.singletonList(healthLibrary()), Collections.singletonList(saturationLibrary())),
            BiasFactory.getNewBiasManager(Collections.singletonList(prescan())));
        ObservationWindow window = manager.createObservationWindow(transit(samples), STRIP, null);
        window.setPrepareSourceMask(true);
        double[] sky = new double[216];
        Arrays.fill(sky, 78);
        window.setSampleBackground(sky);
        // The reference stars sit at AL 10 and 5, 2 lines before the window's 12 and 7.
        window.setRefSamples(stars(new double[] { 10, 3, 8000 }, new double[] { 5, 7, 8000 }));

        byte[] sourceMask = manager.getObservationMasks(window).getSourceMask();
        // The shifted centre is AL 11, AC 6. Star (12, 3) is at squared distance 1 + 9 = 10 and
        // star (7, 7) at 16 + 1 = 17, so (12, 3) is number 1. From the unshifted centre (9, 6),
        // the distances would be 18 against 5, and the numbering would swap.
        Assert.assertEquals(1, sourceMask[12 * 12 + 3]);
        Assert.assertEquals(2, sourceMask[7 * 12 + 7]);
    }
}
