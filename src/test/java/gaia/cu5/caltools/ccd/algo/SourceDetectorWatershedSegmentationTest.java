package gaia.cu5.caltools.ccd.algo;

import gaia.cu5.caltools.ccd.dm.Sample;
import gaia.cu5.caltools.ccd.dm.Source;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Sources of a window detected, classified and located by watershed segmentation, called as
 * SampleMaskProcessor calls it (per-sample background and read-out noise in electrons).
 */
public class SourceDetectorWatershedSegmentationTest {

    private static final int AL = 18;
    private static final int AC = 12;
    private static final int AL_PIX = 1;
    /**
     * AC samples are 2 pixels wide; window() converts AC distances with this factor.
     */
    private static final int AC_PIX = 2;
    private static final double BKG = 200.0;
    private static final double RON = 4.0;

    private SourceDetectorWatershedSegmentation detector;

    @Before
    public void setUp() {
        detector = new SourceDetectorWatershedSegmentation();
        detector.setFaintSourceFluxThresholdE(100.);
        detector.setSourceDetectionThresholdSigmas(3.);
        detector.setConnectivityThresholdSigmas(4.);
    }

    /** Flat background plus Gaussian sources {al, ac, flux} [samples, e-], with shot and read noise. */
    private static double[] window(long seed, double[]... sources) {
        double[] level = new double[AL * AC];
        Arrays.fill(level, BKG);
        for (double[] src : sources) {
            double[] psf = new double[AL * AC];
            double sum = 0.0;
            for (int i = 0; i < psf.length; i++) {
                double dAl = i / AC - src[0];
                // One AC sample of offset is 2 / 1.2 ≈ 1.67 in the profile's units, so sources are
                // narrower in AC samples than in AL.
                double dAc = (i % AC - src[1]) * AC_PIX / 1.2;
                psf[i] = Math.exp(-0.5 * (dAl * dAl + dAc * dAc));
                sum += psf[i];
            }
            for (int i = 0; i < psf.length; i++) {
                // The profile is normalised, so each source adds exactly its flux to the window.
                level[i] += src[2] * psf[i] / sum;
            }
        }
        Random rng = new Random(seed);
        for (int i = 0; i < level.length; i++) {
            // The noise is shot noise of the level plus read noise; for bare background it is
            // sqrt(200 + 16) ≈ 14.7 e-.
            level[i] += rng.nextGaussian() * Math.sqrt(level[i] + RON * RON);
        }
        return level;
    }

    private List<Source> detect(double[] samples) {
        double[] bkg = new double[samples.length];
        Arrays.fill(bkg, BKG);
        return detector.getSources(samples, (byte) AL, (byte) AC, AL_PIX, AC_PIX, bkg, RON, true);
    }

    private static Sample peak(Source source) {
        // This relies on the natural order of Sample putting the peak first.
        return Collections.min(source.getSamples());
    }

    @Test
    public void testTwoSeparatedPointSources() {
        // The fixed seed keeps the noise, and so the flux tolerances, reproducible.
        List<Source> sources = detect(window(11L, new double[] { 4.0, 3.0, 20000.0 }, new double[] { 13.0, 8.0, 8000.0 }));

        Assert.assertEquals(2, sources.size());
        // Brightest first, each peaking where it was put, holding its flux bar the wings under 3 sigma.
        Source bright = sources.get(0);
        Source faint = sources.get(1);
        Assert.assertEquals(4, peak(bright).getAl());
        Assert.assertEquals(3, peak(bright).getAc());
        Assert.assertEquals(13, peak(faint).getAl());
        Assert.assertEquals(8, peak(faint).getAc());
        Assert.assertEquals(20000.0, bright.getFlux(), 1000.0);
        Assert.assertEquals(8000.0, faint.getFlux(), 600.0);
        Assert.assertEquals(SourceClassification.Type.STELLAR, bright.getType());
        Assert.assertEquals(SourceClassification.Type.STELLAR, faint.getType());
        Assert.assertEquals(AL, bright.getAlWinSize());
        Assert.assertEquals(AC, bright.getAcWinSize());
        // No sample belongs to both.
        for (Sample s : bright.getSamples()) {
            for (Sample t : faint.getSamples()) {
                Assert.assertFalse(s.getAl() == t.getAl() && s.getAc() == t.getAc());
            }
        }
    }

    @Test
    public void testFaintWingJoinsItsSource() {
        // 1D window, no background, unit noise: a bright peak and, past a saddle of 40 e-, a broad wing
        // whose peak is significant but which holds only 80 e- above the saddle.
        double[] samples = { 100, 300, 1000, 300, 100, 40, 41, 42, 43, 44, 100, 44, 43, 42, 41, 0, 0, 0 };
        double[] err = new double[AL];
        Arrays.fill(err, 1.0);
        List<Source> sources = detector.getSourcesUserErrors(samples, AL, 1, AL_PIX, AC_PIX, new double[AL], err, true);

        Assert.assertEquals(1, sources.size());
        // The 15 non-zero samples, indices 0 to 14, form the source; the trailing zeros are left
        // out.
        Assert.assertEquals(15, sources.get(0).getSamples().size());
    }

    @Test
    public void testSharpHitIsCosmic() {
        double[] samples = window(5L);
        // This is a single sample at AL 7, AC 6, with none of the spread of the Gaussian sources.
        samples[7 * AC + 6] += 3000.0;
        List<Source> sources = detect(samples);

        Assert.assertEquals(1, sources.size());
        Assert.assertEquals(SourceClassification.Type.COSMIC, sources.get(0).getType());
        Assert.assertEquals(1, sources.get(0).getSamples().size());
    }
}
