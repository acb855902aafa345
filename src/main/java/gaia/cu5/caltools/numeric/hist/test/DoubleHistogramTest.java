/*
 * Tests a histogram over [-3, 3) with 1000 bins, built in three ways: from explicit bin starts
 * plus a final end, from a minimum, maximum and bin count, and from zero per-bin and out-of-bounds
 * counts. Each test passes its histogram to processHist. That method checks the results while the
 * histogram is empty, fills it with 10000 seeded Gaussian samples and checks the statistics. It
 * then resets and refills the histogram several times to reach the remaining methods.
 */
package gaia.cu5.caltools.numeric.hist.test;

import gaia.cu5.caltools.numeric.hist.DoubleHistogram;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for DoubleHistogram
 * 
 */
public class DoubleHistogramTest extends CalibrationToolsTestCase {

	/** logger for debugging */
	protected static final Logger LOGGER = LoggerFactory.getLogger(DoubleHistogramTest.class);

	private static final double MIN = -3.0;
	private static final double MAX = +3.0;
	private static final int NUM_BINS = 1000;
	/**
	 * The first row of this table is passed as the bin starts, with MAX as the final bin end.
	 */
	private static final double[][] BIN_RANGES = DoubleHistogram.getBinRanges(MIN, MAX, NUM_BINS);

    @Test
    public void testGeneralBinning() throws IOException {
		processHist(new DoubleHistogram(BIN_RANGES[0], MAX));
    }

    @Test
    public void testEqualBinning() throws IOException {
		processHist(new DoubleHistogram(MIN, MAX, NUM_BINS));
    }

    @Test
    public void testPrePop() throws IOException {
		int[] countPerBin = new int[NUM_BINS];
		int lowerOutOfBoundsCount = 0;
		int upperOutOfBoundsCount = 0;
		processHist(new DoubleHistogram(BIN_RANGES[0], MAX, countPerBin,
				lowerOutOfBoundsCount, upperOutOfBoundsCount, true));
	}

	/**
	 * 
	 * @param hist The histogram
	 * @throws IOException
	 */
	private void processHist(DoubleHistogram hist) throws IOException {

		hist.getFinalBinEndExc();
		hist.getBinStartsInc();
		hist.setDescription("Test");
		hist.getDescription();
		hist.getECDF();
		hist.getECDF();

		// With no samples added, the test expects NaN from these queries.
		Assert.assertTrue(Double.isNaN(hist.getPercentile(1.0)));
		Assert.assertTrue(Double.isNaN(hist.getCumulativeFraction(0.5)));
		Assert.assertTrue(Double.isNaN(hist.getStandardErrorOnMedian(0.0, 0.02)));

		// Add 10 000 samples from a Gaussian
		Random rng = new Random(8335685);
		final int numSamples = 10000;
		for (int i = 0; i < numSamples; i++) {
			hist.add(rng.nextGaussian());
		}

		// Compare standard errors on median
		final double semTrue = 1.0 / Math.sqrt((double) numSamples);
		final double semLaplace = hist.getStandardErrorOnMedian(0.0, 0.02);
		// An int second argument calls a different overload from the double 0.02 used above.
		final double semBootstrap = hist.getStandardErrorOnMedian(0.0, 100);

		LOGGER.info("   semTrue = " + semTrue);
		LOGGER.info("semLaplace = " + semLaplace);
		LOGGER.info("semBtstrap = " + semBootstrap);

		// add returns false for an infinite value.
		Assert.assertFalse(hist.add(Double.POSITIVE_INFINITY));

		hist.getCountPerBin();
		hist.getECDF();
		hist.getECDF();
		final double median = hist.getMedian();
		// The assertions below depend on the fixed seed above, including the 10 and 15
		// out-of-bounds counts.
		Assert.assertEquals(0.0, median, 0.02);
		Assert.assertEquals(0.0131, hist.getStandardErrorOnMedian(median, 0.02), 0.001);
		Assert.assertTrue(Double.isNaN(hist.getStandardErrorOnMedian(Double.NaN, 0.02)));
		Assert.assertEquals(10, hist.getLowerOutOfBoundsCount());
		Assert.assertEquals(15, hist.getUpperOutOfBoundsCount());
		Assert.assertEquals(-2.358, hist.getPercentile(0.01), 0.02);
		// The 0.1 and 99.9 percentiles of a unit Gaussian are near ±3.09, beyond the [-3, 3) bins,
		// so the test expects NaN.
		Assert.assertTrue(Double.isNaN(hist.getPercentile(0.001)));
		Assert.assertTrue(Double.isNaN(hist.getPercentile(0.999)));

		Assert.assertEquals(0.5, hist.getCumulativeFraction(0.0), 0.02);
		// The test expects NaN outside the bins while out-of-bounds samples exist, but 0 and 1
		// further down, after a reset leaves one in-range sample.
		Assert.assertTrue(Double.isNaN(hist.getCumulativeFraction(-3.1)));
		Assert.assertTrue(Double.isNaN(hist.getCumulativeFraction(3.1)));

		// Dump to ascii file
		final File tempFile = createNewTempFile("DoubleHist.asc");
		hist.dumpToAscii(tempFile);

		// Check various methods for coverage
		final double min = hist.getBinStartsInc()[0];
		final double max = hist.getFinalBinEndExc();
		final int numRebin = 2 * hist.getBinStartsInc().length;
		// For 1000 bins this requests 4000 equal-fraction ranges.
		hist.getEqualFractionBinRanges(min, max, 2 * numRebin);
		hist.reset();

		hist.getEqualFractionBinRanges(min, max, 2 * numRebin);
		hist.add(0.0);
		hist.getPercentile(0.5);
		hist.reset();
		hist.add(0.0);
		hist.getCumulativeFraction(0.0);
		hist.reset();
		hist.add(0.0);
		Assert.assertEquals(0.0, hist.getCumulativeFraction(-3.5), Double.MIN_VALUE);
		Assert.assertEquals(1.0, hist.getCumulativeFraction(+3.5), Double.MIN_VALUE);

		// Merges the histogram into itself; nothing is asserted on the result.
		hist.merge(hist);
		hist.reset();

		for (int i = 0; i < numSamples; i++) {
			hist.addSync(rng.nextGaussian(), 1);
		}

	}

}
