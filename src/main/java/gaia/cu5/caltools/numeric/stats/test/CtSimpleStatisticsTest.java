package gaia.cu5.caltools.numeric.stats.test;

import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu5.caltools.ccd.util.FittingUtil;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayCloneUtils;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Arrays;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for simple statistics calculations.
 */
public class CtSimpleStatisticsTest extends CalibrationToolsTestCase {
    //data set containing outliers, N=78, used for testing the robust clipping
    final private static double[] PROBLEM_DATA = new double[] {
        // @formatter:off
        0.12974716636495753, 0.43717833613993645, 0.2831201838248282,
                -4.0116844116223405, -7.892059639415391, -0.19077296027290894, 0.4185917804236817,
                -0.038016253539341925, -11.575313017924255, 0.0892742299370928,
                4.286755783255563, 0.2547144343141988, 0.113211895469569,
                -0.09871657433017937, 0.19041102573784843, -0.04528741276450932,
                4.166450922466222, 0.343575255481307, 0.40927271062980525,
                0.0248031584747725, 0.10078731359085094, 3.959641178528714,
                0.49760117912749263, 0.41085627994497276, 3.9709336684599714,
                4.123380700553649, -3.531035942843213, -3.7279890388117702,
                0.5371654334509661, 0.5237991843917706, -3.5116623776210685,
                -4.041128897079334, 0.32476765636497906, 4.160238899929029,
                -4.24006720045319, -3.4211809873558954, -3.789875423789369,
                4.141233924604579, -3.839599032813423, 0.2509261245667202,
                4.327456728070305, 4.266569020383302, -3.9269149693373335,
                -3.872965512867784, 4.069402469468504, 0.11156665815935085,
                0.2726000624396698, 0.357973918755228, 0.32620769442596703,
                0.3846455812668814, 0.3941213365886644, 0.38141523493024326,
                -3.3744536704685415, 4.087047447554389, 0.38987493280737123,
                0.6101983933399622, 0.2987402809944863, -7.3902048203896875,
                -3.9500878132634822, 4.16380343689919, -3.6969090936105293,
                0.1508194034014721, 0.03767017845043844, -3.408913022997243,
                0.04554921123777458, 7.963202332829055, 0.05195776880980327,
                3.8492939233434016, -4.091883408457895, 8.128711120527742,
                3.897801394103963, -0.2944555957442623, 4.295850701313316,
                0.27387246376534763, -0.1356135272185373, 4.11884325069609,
                -0.0410292514709684, 4.035714659778146
        // @formatter:on
    };

    /**
     * The random number generator.
     */
    final private static Random RNG = new Random(123456789L);

    /**
     * The number of samples.
     */
    final private static int N_SAMPLES = 78;

    /**
     * The fraction of outliers in the samples.
     */
    final private static double FRAC_OUTLIERS = 0.05;

    /**
     * The sigma of the Gaussian distribution where the samples are distributed.
     */
    final private static double GAUSS_SIGMA = 3.8;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Smallest positive normal double, so assertions using it demand an exact match rather than
     * leaving any tolerance.
     */
    private static final double EPS = Double.MIN_NORMAL;

    /**
     * Slack factor on the statistical tolerance, so that a clipped mean or rms within 10% beyond
     * one standard error still passes.
     */
    private static final double FF = 1.1;

    /**
     * The mean.
     */
    private static double MEAN;

    /**
     * The standard deviation.
     */
    private static double STDDEV;

    /**
     * The samples.
     */
    private static double[] SAMPLES;

    /**
     * A tolerance value for the tests.
     */
    private static double TOL = 0.00001;

    /**
     * Masks every hundredth sample (indices 0, 100, ..., 9900), which gives 100 masked and 9900
     * valid out of 10000.
     */
    private static GMask MASK;

    /**
     * The absolute values of the deviation between the samples and the mean.
     */
    private static double[] ABSDEV;

    /**
     * The number of samples.
     */
    private static int NUMSAMPLES;

    /**
     * Setup test cases.
     */
    @BeforeClass
    public static void setUp() {

        // Samples
        
        NUMSAMPLES = 10000;
        MEAN = 100.;
        STDDEV = 20.;

        // The fixed seed makes the samples reproducible, and every hard-coded expected value below
        // depends on this seed, on MEAN and STDDEV and on the draw order.
        Random rng = new Random(4512414L);

        SAMPLES = new double[NUMSAMPLES];
        ABSDEV = new double[NUMSAMPLES];
        
        MASK = new GMaskImpl(NUMSAMPLES);

        for (int i = 0; i < SAMPLES.length; i++) {
            // Gaussian draws with sigma 20 around 100, so the expected mean, median and deviation
            // figures sit close to these values.
            SAMPLES[i] = rng.nextGaussian() * STDDEV + MEAN;
            // Deviations from the nominal MEAN, not from the sample mean, so they are directly
            // comparable with getADArray(SAMPLES, MEAN).
            ABSDEV[i] = Math.abs(SAMPLES[i] - MEAN);
            
            // The mask is filled in the same loop so that it is fixed before any test runs, and
            // the tests share it; the clipping tests pass a copy so this shared mask is not
            // altered.
            if (i % 100 == 0) {
                MASK.maskElement(i);
            }
        }
    }

    /**
     * Test the default constructor.
     */
    @Test
    public void testDefaultConstructor() {
        new CtSimpleStatistics();
    }

    /**
     * Test retrieving the mean.
     */
    @Test
    public void testGetMean() {
        // Sample mean of the fixed draw, which differs slightly from the nominal 100.
        Assert.assertEquals(100.028515, CtSimpleStatistics.getMean(SAMPLES), TOL);
    }

    /**
     * Test retrieving the mean, using a mask.
     */
    @Test
    public void testGetMeanWithGMask() {
        Assert.assertEquals(100.041, CtSimpleStatistics.getMean(SAMPLES, MASK), TOL);
    }

    /**
     * Test retrieving the median.
     */
    @Test
    public void testGetMedian() {
        Assert.assertEquals(100.334887, CtSimpleStatistics.getMedian(SAMPLES), TOL);
    }

    /**
     * Test retrieving the median, using a mask.
     */
    @Test
    public void testGetMedianWithGMask() {
        Assert.assertEquals(100.352536, CtSimpleStatistics.getMedian(SAMPLES, MASK), TOL);
    }

    /**
     * Test retrieving the variance.
     */
    @Test
    public void testGetVariance() {
        // The same value is expected whether the variance uses its own mean or the nominal MEAN,
        // to within TOL.
        Assert.assertEquals(392.438294, CtSimpleStatistics.getVariance(SAMPLES), TOL);
    }

    /**
     * Test retrieving the variance with a given mean.
     */
    @Test
    public void testGetVarianceWithMean() {
        Assert.assertEquals(392.438294, CtSimpleStatistics.getVariance(SAMPLES, MEAN), TOL);
    }

    /**
     * Test retrieving the standard deviation with a given mean.
     */
    @Test
    public void testGetSDevWithMean() {
        Assert.assertEquals(19.810055, CtSimpleStatistics.getSDev(SAMPLES, MEAN), TOL);
    }

    /**
     * Test retrieving the standard deviation with a given mean and a GMask.
     */
    @Test
    public void testGetSDevWithMeanAndGMask() {
        Assert.assertEquals(19.811964, CtSimpleStatistics.getSDev(SAMPLES, MASK, MEAN), TOL);
    }
    
    /**
     * Test retrieving the Median Absolute Deviation (MAD).
     */
    @Test
    public void testGetMAD() {
        Assert.assertEquals(13.071107, CtSimpleStatistics.getMAD(SAMPLES), TOL);
    }

    /**
     * Test retrieving the Median Absolute Deviation (MAD) with the
     * central tendency specified.
     */
    @Test
    public void testGetMADWithCentral() {
        // Deviations are taken from MEAN rather than from the sample median, which explains the
        // small difference from testGetMAD.
        Assert.assertEquals(13.058438, CtSimpleStatistics.getMAD(SAMPLES, MEAN),
            TOL);
    }

    /**
     * Test retrieving the array of absolute deviations from a given central value.
     */
    @Test
    public void testGetADWithCentral() {
        Assert.assertArrayEquals(ABSDEV, CtSimpleStatistics.getADArray(SAMPLES, MEAN),
            TOL);
    }

    /**
     * Test retrieving the Root-Mean Square.
     */
    @Test
    public void testGetRMS() {
        // The RMS is expected below the SDev about the same mean (19.36 vs 19.81).
        Assert.assertEquals(19.360441, CtSimpleStatistics.getRMS(SAMPLES, MEAN), TOL);
    }

    /**
     * Test retrieving the clipped median using the kSigma-clipping criterion.
     */
    @Test
    public void testGetClippedMedianKSigma() {
        // The mask is copied because clipping may mask further elements, and the shared MASK has
        // to stay unchanged for the other tests.
        Assert.assertEquals(100.376278, CtSimpleStatistics.getClippedMedianKSigma(SAMPLES, new GMaskImpl(MASK), 3.), TOL);
    }

    
    /**
     * Test retrieving the clipped mean using the kSigma-clipping criterion.
     */
    @Test
    public void testGetClippedMeanKSigma() {
        Assert.assertEquals(100.078048, CtSimpleStatistics.getClippedMeanKSigma(SAMPLES, new GMaskImpl(MASK), 3.), TOL);
    }

    /**
     * Test retrieving the clipped median using the kSigma-clipping criterion, without pre-filtering masked data values.
     */
    @Test
    public void testGetClippedMedianKSigmaNoMask() {
        // With an empty starting mask the clipped median equals the plain masked median above
        // (100.352536).
        Assert.assertEquals(100.352536, CtSimpleStatistics.getClippedMedianKSigma(SAMPLES, new GMaskImpl(NUMSAMPLES), 3.), TOL);
    }
    
    
    /**
     * Test retrieving the clipped mean using the kSigma-clipping criterion, without pre-filtering masked data values.
     */
    @Test
    public void testGetClippedMeanKSigmaNoMask() {
        Assert.assertEquals(100.065157, CtSimpleStatistics.getClippedMeanKSigma(SAMPLES, new GMaskImpl(NUMSAMPLES), 3.), TOL);
    }

    
    
    
    /**
     * Test retrieving the SummaryStatistics.
     */
    @Test
    public void testGetSummaryStatistics() {
        // Only checks that no exception is thrown; the result is not inspected.
        CtSimpleStatistics.getSummaryStats(SAMPLES);
    }

    /**
     * Test retrieving the DescriptiveStatistics.
     */
    @Test
    public void testGetDescriptiveStatistics() {
        CtSimpleStatistics.getDescriptiveStats(SAMPLES);
    }

    /**
     * Test calculating a percentile.
     */
    @Test
    public void testPercentile() {

        double nominalExpMed = 100.33488734868418;
        // An unsorted input with the flag false must give exactly the median value that getMedian
        // returns.
        Assert.assertEquals(nominalExpMed, CtSimpleStatistics.percentile(SAMPLES, 50., false), EPS);

        double[] sorted = ArrayCloneUtils.clonePrimitiveArray(SAMPLES);

        Arrays.sort(sorted);
        // The flag true means the input is already sorted; a sorted copy is used so the shared
        // SAMPLES stays untouched.
        Assert.assertEquals(nominalExpMed, CtSimpleStatistics.percentile(sorted, 50., true), EPS);

        // Empty input yields NaN; assertEquals treats NaN as equal to NaN.
        Assert.assertEquals(Double.NaN, CtSimpleStatistics.percentile(new double[0], 50., false), EPS);

        Assert.assertEquals(123.0, CtSimpleStatistics.percentile(new double[] { 123.0 }, 50., false), EPS);

        // Percentiles outside [0, 100] are expected to clamp to the minimum and maximum rather
        // than throw.
        Assert.assertEquals(ArrayUtil.minArray(SAMPLES), CtSimpleStatistics.percentile(SAMPLES, -1.0, false), EPS);

        Assert.assertEquals(ArrayUtil.maxArray(SAMPLES), CtSimpleStatistics.percentile(SAMPLES, 101.0, false), EPS);

    }

    
    /**
     * Test iterative clipping estimation of mean and rms (this calls getIterativeClippedMeanAndRms()).
     */
    @Test
    public void testGetIterativeClippedMean() {

        final double[] data = new double[N_SAMPLES];

        // Fill array with Gaussian distributed integer values,
        // the last FRAC_OUTLIERS of the samples being wide outliers.
        for(int i = 0; i < N_SAMPLES; i++) {
            // The first 95% of the 78 samples (i < 74.1, that is indices 0 to 74) are drawn with
            // sigma 3.8, and the remaining 3 are 100 times wider, so they act as outliers.
            if(i < (1 - FRAC_OUTLIERS) * N_SAMPLES) {
                data[i] = (double) Math.round(RNG.nextGaussian() * GAUSS_SIGMA);
            } else {
                data[i] = (double) Math.round(RNG.nextGaussian() * GAUSS_SIGMA * 100.0);
            }
        }

        // Call the method to test...
        final GMask mask = new GMaskImpl(N_SAMPLES);
        // A fresh mask must be passed, and on return it holds the clipped elements, so
        // mask.valid() after the call gives the count kept.
        final double mean = CtSimpleStatistics.getIterativeClippedMean(data, 3., mask);
        // The accuracy of the mean and rms is a function of the number
        // of samples kept. Therefore define the tolerance relative to the number of samples kept.
        final double delta = (GAUSS_SIGMA / Math.sqrt(mask.valid()));

        // Check mean
        Assert.assertEquals(0,   mean, delta * FF);

        // Call the method to test, using robust iterative clipping
        mask.resetMask();
        // The mask is reset first, because the previous call left its clipping in it.
        final double[] meanAndRms = CtSimpleStatistics.getIterativeClippedMeanAndRms(data, 3., mask);

        // Check rms
        Assert.assertEquals(GAUSS_SIGMA, meanAndRms[1], FF * delta);
        

    }

    
    /**
     * Test the iterative clipping on a data set containing extreme outliers:
     * 1) using the version in FittingUtil, where the rms of the unmasked data is expected below 1.
     * 2) using the robust version in CtSimpleStatistics, where the returned rms is expected above 1.
     */
    @Test
    public void testProblematicDataSet() {

        // Call the method to test
        final GMask mask = new GMaskImpl(PROBLEM_DATA.length);
        // The sum of squares and the rms are computed by hand from the unmasked elements, because
        // this variant returns only the mean.
        final double fuMean = FittingUtil.getIterativeClippedMean(PROBLEM_DATA, 3., true, mask);
        double sum2 = 0.;
        for (int i = 0; i < PROBLEM_DATA.length; i++) {
            if (!mask.isMasked(i)) {
                sum2 += Math.pow(PROBLEM_DATA[i] - fuMean, 2);
            }
        }
        final double fuRms = Math.sqrt(sum2 / mask.valid());

        // Check rms
        Assert.assertTrue(fuRms < 1.0);

        // Call the method to test, using Robust iterative clipping
        mask.resetMask();
        // The robust variant is expected to keep the broad ±4 clusters, so its rms stays above 1,
        // whereas the plain variant clips down to the central cluster.
        final double[] meanAndRms = CtSimpleStatistics.getIterativeClippedMeanAndRms(PROBLEM_DATA, 3., mask);
        logger.info("Robust iterative clipped results: mean = " + meanAndRms[0] + " rms = " + meanAndRms[1]);
        logger.info("number of unmasked samples: " + mask.valid());

        // Check rms
        Assert.assertTrue(meanAndRms[1] > 1.0);

    }

    @Test
    public void testGetIterativeClippedMeanWithFewInputNumbers() {
        // With one to three inputs, 3-sigma clipping must leave every value in place, so the plain
        // mean is returned exactly.
        Assert.assertEquals(1.0, CtSimpleStatistics.getIterativeClippedMean(new double[] { 1. }, 3., new GMaskImpl(1)), EPS);
        Assert.assertEquals(1.5, CtSimpleStatistics.getIterativeClippedMean(new double[] { 1., 2. }, 3., new GMaskImpl(2)), EPS);
        Assert.assertEquals(2.0, CtSimpleStatistics.getIterativeClippedMean(new double[] { 1., 2., 3. }, 3., new GMaskImpl(3)), EPS);
    }
}
