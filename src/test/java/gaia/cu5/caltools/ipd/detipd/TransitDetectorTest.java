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
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Detection and deblending of the sources of a transit across AF2-AF9.
 */
public class TransitDetectorTest extends CalibrationToolsTestCase {

    private static final double[] AL_OFFSETS = new double[8];
    private static final double[] AC_OFFSETS = new double[8];
    static {
        for (int k = 0; k < 8; k++) {
            AL_OFFSETS[k] = 0.25 * (k - 3);
            AC_OFFSETS[k] = 0.1 * (k - 3);
        }
    }

    /**
     * AF2-AF9 windows of the sources {al, ac, electrons per strip[, number of strips from AF2 that see it]}
     * (reference strip AF5), on 10 e- per sample.
     */
    private static Map<CCD_STRIP, DeviceIpdInputs> transit(SwsInfo sws, double[][] sources, long seed)
        throws GaiaException {
        Random random = new Random(seed);
        Map<CCD_STRIP, DeviceIpdInputs> inputs = new EnumMap<>(CCD_STRIP.class);
        int n = sws.getTotalSamples();
        for (int k = 0; k < 8; k++) {
            CCD_STRIP strip = CCD_STRIP.getCcdStrip(CCD_STRIP.AF2.getCcdStripNumber() + k);
            double[] data = ArrayUtil.fillArray(n, 10);
            for (double[] src : sources) {
                if (src.length > 3 && k >= src[3]) {
                    continue;
                }
                double[] s = SyntheticWindow.expected(sws, src[0] + AL_OFFSETS[k], src[1] + AC_OFFSETS[k], src[2], 0);
                for (int i = 0; i < n; i++) {
                    data[i] += s[i];
                }
            }
            for (int i = 0; i < n; i++) {
                data[i] += random.nextGaussian() * Math.sqrt(data[i] + SyntheticWindow.RON * SyntheticWindow.RON);
            }
            DeviceIpdInputs in = new DeviceIpdInputs();
            in.setCcdStrip(strip);
            in.setSwsInfo(sws);
            in.setElectronSamples(data);
            in.setFixedBackground(ArrayUtil.fillArray(n, 10));
            in.setEstimatedAstroBackground(new double[n]);
            in.setSampleMask(new boolean[n]);
            in.setTransitLevelMask(new boolean[n]);
            CCD_GATE[] gates = new CCD_GATE[sws.getAlSamples()];
            Arrays.fill(gates, CCD_GATE.NOGATE);
            in.setCcdGates(gates);
            ObservationMasks masks = new ObservationMasks();
            WindowSampleMask[] saturation = new WindowSampleMask[n];
            Arrays.fill(saturation, WindowSampleMask.VALID);
            masks.setSaturationMask(saturation);
            in.setObservationMasks(masks);
            in.setElsfInfo(SyntheticWindow.gaussianElsfInfo(sws.getWindowClass()));
            in.setRon(SyntheticWindow.RON);
            in.setTransitId(1L);
            inputs.put(strip, in);
        }
        return inputs;
    }

    private static TransitDetectionSolution detect(SwsInfo sws, Map<CCD_STRIP, DeviceIpdInputs> inputs, int maxSources)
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
        return detector.getDetectionSolution();
    }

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
        double[][] sources = { { -2.0, 1.0, 20000 }, { 4.0, -2.5, 5000 } };
        TransitDetectionSolution sol = detect(sws, transit(sws, sources, 11), 3);
        Assert.assertEquals(IpdStatus.SUCCESS, sol.getTransitIpdStatus());
        List<TransitDetection> dets = sol.getDetections();
        for (TransitDetection d : dets) {
            System.out.println(d.getReferenceALLoc() + " " + d.getReferenceACLoc() + " " + Arrays.toString(d.getSrcCountsByStrip()));
        }
        Assert.assertEquals(2, dets.size());
        assertSource(sources[0], dets.get(0));
        assertSource(sources[1], dets.get(1));
    }

    @Test
    public void aCandidateAfterARejectedOneKeepsItsOwnRegion() throws GaiaException {
        SwsInfo sws = SyntheticWindow.sws((byte) 0);
        // the second-brightest candidate is seen by five strips only: its flux in the other three is nil and it
        // is rejected; the third is a real source
        double[][] sources = { { -2.0, 1.0, 20000 }, { 4.5, -3.0, 3500, 5 }, { -3.5, -3.5, 2500 } };
        TransitDetectionSolution sol = detect(sws, transit(sws, sources, 12), 3);
        List<TransitDetection> dets = sol.getDetections();
        for (TransitDetection d : dets) {
            System.out.println(d.getReferenceALLoc() + " " + d.getReferenceACLoc() + " " + Arrays.toString(d.getSrcCountsByStrip()));
        }
        Assert.assertEquals(IpdStatus.SUCCESS, sol.getTransitIpdStatus());
        Assert.assertEquals(2, dets.size());
        assertSource(sources[0], dets.get(0));
        assertSource(sources[2], dets.get(1));
    }
}
