/*
 * Builds synthetic AF2-AF9 windows of Gaussian point sources and checks what TransitDetector finds
 * in them. transit() shifts each source by a fixed per-strip AL/AC offset, adds a flat floor and
 * noise, and packs one DeviceIpdInputs per strip. detector() passes the same offsets to the
 * detector before the inputs, then invokes it. Each found source is compared with the truth within
 * five of its own reported errors. The tests cover deblending two sources and refitting them with
 * colours, a saturated candidate that is dropped, a 1D window, outlier masking, empty windows and
 * the required call order.
 */
package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ipd.algoimpl.SyntheticWindow;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.ipd.dm.TransitDetection;
import gaia.cu5.caltools.ipd.dm.TransitDetectionSolution;
import gaia.cu5.caltools.ipd.util.TransitDetectionUtils;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Detection and deblending of the sources of a transit across AF2-AF9.
 */
public class TransitDetectorTest extends CalibrationToolsTestCase {

    /**
     * Offset of strip AF2+k relative to AF5 (k = 3): 0.25 pix AL and 0.1 pix AC per strip, so AF2
     * gets -0.75 and -0.3, AF5 gets zero and AF9 gets +1.0 and +0.4; the same values shift the
     * synthetic sources and are handed to the detector.
     */
    private static final double[] AL_OFFSETS = new double[8];
    private static final double[] AC_OFFSETS = new double[8];
    static {
        for (int k = 0; k < 8; k++) {
            AL_OFFSETS[k] = 0.25 * (k - 3);
            AC_OFFSETS[k] = 0.1 * (k - 3);
        }
    }

    /**
     * AF2-AF9 windows of the sources {al, ac, electrons per strip[, 1 if saturated]} (reference strip AF5), on
     * 10 e- per sample. The samples of a saturated source (within 3.5 pix) are masked and flagged saturated.
     */
    private static Map<CCD_STRIP, DeviceIpdInputs> transit(SwsInfo sws, double[][] sources, long seed)
        throws GaiaException {
        // A single generator serves all eight strips in turn, so the seed fixes the noise of the
        // whole transit.
        Random random = new Random(seed);
        Map<CCD_STRIP, DeviceIpdInputs> inputs = new EnumMap<>(CCD_STRIP.class);
        int n = sws.getTotalSamples();
        for (int k = 0; k < 8; k++) {
            // Strip numbers are taken as consecutive from AF2, so k = 0 gives AF2 and k = 7 gives
            // AF9, matching the offset index.
            CCD_STRIP strip = CCD_STRIP.getCcdStrip(CCD_STRIP.AF2.getCcdStripNumber() + k);
            // Flat 10 e- per sample; it equals the fixed background set below, so the sources are
            // the only structure above the background.
            double[] data = ArrayUtil.fillArray(n, 10);
            boolean[] mask = new boolean[n];
            WindowSampleMask[] saturation = new WindowSampleMask[n];
            Arrays.fill(saturation, WindowSampleMask.VALID);
            for (double[] src : sources) {
                // Only sources with a fourth element are masked, and the element's value is not
                // read, so any fourth entry marks a source as saturated.
                for (int i = 0; src.length > 3 && i < n; i++) {
                    // Sample i is AL index i / acSamples and AC index i % acSamples (AL major, as
                    // in SyntheticWindow.expected); 9 and 6 are half of 18 and 12, so dAl and dAc
                    // are the distances from the source to the sample centre, and a 7x7-sample
                    // square is masked.
                    double dAl = i / sws.getAcSamples() + 0.5 - 9 - src[0] - AL_OFFSETS[k];
                    double dAc = i % sws.getAcSamples() + 0.5 - 6 - src[1] - AC_OFFSETS[k];
                    if (Math.abs(dAl) < 3.5 && Math.abs(dAc) < 3.5) {
                        mask[i] = true;
                        saturation[i] = WindowSampleMask.DISCARD;
                    }
                }
                // The saturated source is still added to the data; it is hidden only through the
                // mask. The background is 0 here because the floor is already in data.
                double[] s = SyntheticWindow.expected(sws, src[0] + AL_OFFSETS[k], src[1] + AC_OFFSETS[k], src[2], 0);
                for (int i = 0; i < n; i++) {
                    data[i] += s[i];
                }
            }
            // Noise is drawn after all sources are summed, with the Poisson plus read-out variance
            // of the total, as in SyntheticWindow.observed.
            for (int i = 0; i < n; i++) {
                data[i] += random.nextGaussian() * Math.sqrt(data[i] + SyntheticWindow.RON * SyntheticWindow.RON);
            }
            DeviceIpdInputs in = new DeviceIpdInputs();
            in.setCcdStrip(strip);
            in.setSwsInfo(sws);
            in.setElectronSamples(data);
            // Fixed background is the floor and the astro background is zero, so the background
            // known to the detector matches the data exactly.
            in.setFixedBackground(ArrayUtil.fillArray(n, 10));
            in.setEstimatedAstroBackground(new double[n]);
            in.setSampleMask(mask);
            in.setTransitLevelMask(new boolean[n]);
            // One gate per AL sample, all ungated, as the solution key of SyntheticWindow expects.
            CCD_GATE[] gates = new CCD_GATE[sws.getAlSamples()];
            Arrays.fill(gates, CCD_GATE.NOGATE);
            in.setCcdGates(gates);
            ObservationMasks masks = new ObservationMasks();
            masks.setSaturationMask(saturation);
            in.setObservationMasks(masks);
            // The manager of this info serves the same analytic Gaussians the data were built
            // from, so the model can fit the data exactly.
            in.setElsfInfo(SyntheticWindow.gaussianElsfInfo(sws.getWindowClass()));
            in.setRon(SyntheticWindow.RON);
            in.setTransitId(1L);
            inputs.put(strip, in);
        }
        return inputs;
    }

    /**
     * Offsets must be set before setDeviceIpdInputs; the last test shows inputs given first are
     * rejected. The detector itself is returned so a test can call updateSolution on it.
     */
    private static TransitDetector detector(SwsInfo sws, Map<CCD_STRIP, DeviceIpdInputs> inputs, int maxSources)
        throws GaiaException {
        TransitDetector detector = new TransitDetector();
        detector.reset();
        detector.setAlLocOffsetsTdi(AL_OFFSETS);
        detector.setAcLocOffsetsPix(AC_OFFSETS);
        detector.setDeviceIpdInputs(inputs, sws);
        detector.setFitLocalBackground(true);
        detector.setFracError(1e-3);
        detector.setMaxIter(50);
        detector.setMaxSources(maxSources);
        detector.setReadOutNoise(SyntheticWindow.RON);
        detector.invoke();
        return detector;
    }

    private static TransitDetectionSolution detect(SwsInfo sws, Map<CCD_STRIP, DeviceIpdInputs> inputs, int maxSources)
        throws GaiaException {
        return detector(sws, inputs, maxSources).getDetectionSolution();
    }

    /**
     * Positions and the per-strip counts must lie within five reported sigmas; every strip's count
     * is checked against the same true flux, since each strip sees the same source.
     */
    private static void assertSource(double[] truth, TransitDetection det) {
        Assert.assertEquals(truth[0], det.getReferenceALLoc(), 5 * det.getReferenceALLocErr());
        Assert.assertEquals(truth[1], det.getReferenceACLoc(), 5 * det.getReferenceACLocErr());
        double[] counts = det.getSrcCountsByStrip();
        double[] errs = det.getSrcCountsErrByStrip();
        for (int k = 0; k < counts.length; k++) {
            Assert.assertEquals(truth[2], counts[k], 5 * errs[k]);
        }
    }

    @Test
    public void twoSourcesAreDetectedAndDeblended() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        // Both sources are given relative to AF5 in pixels; detections are expected brightest
        // first, so the 20000 e- source must be dets.get(0).
        double[][] sources = { { -2.0, 1.0, 20000 }, { 4.0, -2.5, 5000 } };
        // maxSources 3 exceeds the two true sources, so the check of two detections also shows no
        // spurious third one is kept.
        TransitDetector detector = detector(sws, transit(sws, sources, 11), 3);
        TransitDetectionSolution sol = detector.getDetectionSolution();
        Assert.assertEquals(IpdStatus.SUCCESS, sol.getTransitIpdStatus());
        List<TransitDetection> dets = sol.getDetections();
        Assert.assertEquals(2, dets.size());
        assertSource(sources[0], dets.get(0));
        assertSource(sources[1], dets.get(1));

        // colours of the two components: the transit is fitted again with PSFs of those colours (the same
        // Gaussians here), and the detections carry them
        Map<TransitDetection, float[]> colours = new HashMap<>();
        // The colours are exact float literals, and the check below uses zero tolerance, so the
        // detection must carry the value unchanged.
        colours.put(dets.get(0), new float[] { 1.5e-3f, 0f });
        colours.put(dets.get(1), new float[] { 1.7e-3f, 0f });
        List<TransitDetection> refitted = detector.updateSolution(colours, 0).getDetections();
        Assert.assertEquals(2, refitted.size());
        assertSource(sources[0], refitted.get(0));
        assertSource(sources[1], refitted.get(1));
        Assert.assertEquals(1.7e-3f, refitted.get(1).getColourInfo()[0], 0f);
    }

    @Test
    public void aCandidateAfterARejectedOneKeepsItsOwnRegion() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        // the second-brightest candidate is saturated: the detection sees it, the fit has no sample of it and
        // rejects it; the third candidate is fitted in its own region
        double[][] sources = { { -2.0, 1.0, 20000 }, { 4.5, -3.0, 8000, 1 }, { -3.5, -3.5, 3000 } };
        TransitDetectionSolution sol = detect(sws, transit(sws, sources, 12), 3);
        List<TransitDetection> dets = sol.getDetections();
        Assert.assertEquals(IpdStatus.SUCCESS, sol.getTransitIpdStatus());
        // Two detections are expected, the first and the third source, in that order.
        Assert.assertEquals(2, dets.size());
        assertSource(sources[0], dets.get(0));
        assertSource(sources[2], dets.get(1));
    }

    @Test
    public void oneDimensionalTransitAndInputsThatCannotBeUsed() throws GaiaException {
        // 1D: the diffraction-spike check passes a point source, which is then fitted
        SwsInfo sws1 = SyntheticWindow.sws((byte) 1);
        // Window class 1 is 1D, so the AC coordinate of the source does not enter the data and the
        // detection reports AC as NaN.
        double[][] one = { { 1.3, 0, 15000 } };
        TransitDetectionSolution sol = detect(sws1, transit(sws1, one, 13), 2);
        Assert.assertEquals(IpdStatus.SUCCESS, sol.getTransitIpdStatus());
        Assert.assertEquals(1, sol.getDetections().size());
        TransitDetection det = sol.getDetections().get(0);
        Assert.assertEquals(1.3, det.getReferenceALLoc(), 5 * det.getReferenceALLocErr());
        Assert.assertTrue(Double.isNaN(det.getReferenceACLoc()));

        // strips at one AL offset share their relative sample positions: none is taken for an outlier
        Map<CCD_STRIP, DeviceIpdInputs> flat = transit(sws1, new double[0][], 16);
        Assert.assertEquals(8, TransitDetectionUtils.maskAf29Outliers(flat, new double[8], new double[8], sws1).length);

        // an empty window is not attempted
        SwsInfo sws0 = SyntheticWindow.sws((byte) 0);
        // The samples are zeroed after transit() filled them, so every window holds no counts at
        // all.
        Map<CCD_STRIP, DeviceIpdInputs> empty = transit(sws0, new double[0][], 14);
        for (DeviceIpdInputs in : empty.values()) {
            Arrays.fill(in.getElectronSamples(), 0);
        }
        sol = detect(sws0, empty, 2);
        Assert.assertEquals(IpdStatus.NOT_ATTEMPTED, sol.getTransitIpdStatus());
        Assert.assertTrue(sol.getDetections().isEmpty());

        // the relative offsets must come first
        TransitDetector detector = new TransitDetector();
        detector.reset();
        try {
            detector.setDeviceIpdInputs(transit(sws0, one, 15), sws0);
            Assert.fail("inputs accepted without offsets");
        } catch (GaiaException e) {
            Assert.assertTrue(e.getMessage().contains("offsets"));
        }
    }
}
