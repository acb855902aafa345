package gaia.cu5.caltools.bias.determination;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.numeric.stats.Statistics;
import gaia.cu1.tools.satellite.Params;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;

/**
 * Container for data set of one prescan sample of one device
 * 
 *
 */
public class BiasPreScanSampleDataSet {

    /**
     * The per-burst lists grow together in accumulateBurst, so index i refers to the same burst in
     * every list.
     */
    private final List<Double> startTimes = new ArrayList<Double>();
    private final List<Double> midTimes = new ArrayList<Double>();
    private final List<Double> endTimes = new ArrayList<Double>();

    private final List<Double> medians = new ArrayList<Double>();
    private final List<Integer> numOfDataPoints = new ArrayList<Integer>();
    private final List<Double> rmses = new ArrayList<Double>();
    private int numOfBurstsAccumulated = 0;
    private Range<Long> timeRange;

    /**
     * Container constructor
     */
    public BiasPreScanSampleDataSet() {
    }

    /**
     * Add one burst data to the container; for each burst the times, mean, number of data points, and
     * rms are computed and stored
     * 
     * @param burstData - array of bias pre-samples in the burst
     * @param burstStartObmt - time of the start of burst
     * @param burstDuration - size of the burst in TDI line
     */
    public void accumulateBurst(int[] burstData, long burstStartObmt, short burstDuration) {

        // Null or empty bursts are ignored and neither the lists nor the burst count change.
        if (burstData != null && burstData.length > 0) {

            setTheTimes(burstStartObmt, burstDuration);

            setBurstDataStats(burstData);

            this.numOfBurstsAccumulated += 1;
        }
    }

    /**
     * Determine the times to be used in description of burst from start of
     * observation in OBMT
     * 
     * @param burstStartObmt: or start of burst in OBMT
     * @param burstDuration:  duration in TDI ticks
     */
    private void setTheTimes(long burstStartObmt, short burstDuration) {
        // The duration counts burstDuration + 1 TDI lines; for burstDuration 9 it is 10 *
        // TDI_TO_NANOSEC, and the mid time is the start plus half of that.
        double duration = Params.TDI_TO_NANOSEC * (burstDuration + 1);
        double midTime = burstStartObmt + duration / 2;
        double endTime = burstStartObmt + duration;

        startTimes.add((double) burstStartObmt);
        midTimes.add(midTime);
        endTimes.add(endTime);

        if (this.timeRange != null) {
            long currentMin = this.timeRange.getMinimum();
            long currentMax = this.timeRange.getMaximum();
            // The range grows to cover every burst; the end is truncated to a whole long.
            this.timeRange = Range.between(Math.min(currentMin, burstStartObmt), (long) Math.max(currentMax, endTime));
        } else {
            this.timeRange = Range.between(burstStartObmt, (long) endTime);
        }

    }

    /**
     * Compute the mean and rms of a burst data
     * 
     * @param burstData: array of bias pre-samples in the burst
     */
    private void setBurstDataStats(int[] burstData) {

        int samplesLength = burstData.length;
        GVectorNd samples = new GVectorNd(samplesLength);
        for (int j = 0; j < samplesLength; j++) {
            samples.set(j, (double) burstData[j]);
        }

        GMask mask = new GMaskImpl(samplesLength);

        int PreviousGood = 0;
        double centralValue=0;

        // The clipping is repeated until a pass removes nothing, at most 3 samples are left valid,
        // or the mean becomes NaN.
        do {
            PreviousGood = mask.valid();
            centralValue = Statistics.getClippedMeanKSigma(samples, mask, 3);
        } while (mask.valid() < PreviousGood && mask.valid() > 3 && !Double.isNaN(centralValue));

        int[] validIds = mask.getValidElementsIds();
        int unmaskedElements = validIds.length;
        double firstValidSample = unmaskedElements > 0 ? samples.get(validIds[0]) : Double.NaN;
        double secondValidSample = unmaskedElements > 1 ? samples.get(validIds[1]) : Double.NaN;

        // The central value can also be the first element if the clipped mean can not be computed
        if (Double.isNaN(centralValue) && mask.valid() > 0) {
            centralValue = firstValidSample;
        } else if (Double.isNaN(centralValue)) {
            centralValue = samples.get(0);
        }
        double rms = Double.NaN;
        // rms depends on how many samples are still unmasked after clipping.
        switch (unmaskedElements) {
        case 0:
            rms = Double.NaN;
            // With nothing unmasked, the central value falls back to the plain mean of all
            // samples.
            centralValue = Statistics.getMean(samples);
            break;
        case 1:
            rms = 0.0;
            break;
        case 2:
            rms = (firstValidSample - centralValue) * (firstValidSample - centralValue);
            rms += (secondValidSample - centralValue) * (secondValidSample - centralValue);
            rms /= 2;
            rms = Math.sqrt(rms);
            break;
        default:
            GVectorNd samplesSub = new GVectorNd(samples.dimensionality());
            // Residuals are taken about the clipped central value for all samples, and the mask
            // limits the rms to the unmasked ones.
            for (int i = 0; i < samples.dimensionality(); i++) {
                samplesSub.set(i, samples.get(i) - centralValue);
            }
            rms = Statistics.getRms(samplesSub, mask);
            break;
        }

        this.medians.add(centralValue);
        // This stores the full burst length, not the number of samples left unmasked.
        this.numOfDataPoints.add(samplesLength);
        this.rmses.add(rms);

    }

    /**
     * Get the list of start times for each burst
     * @return start times
     */
    public List<Double> getStartTimes() {
        return this.startTimes;
    }

    /**
     * Get the list of mid times for each burst
     * @return mid times
     */
    public List<Double> getMidTimes() {
        return this.midTimes;
    }

    /**
     * Get the list of end times for each burst
     * @return end times
     */
    public List<Double> getEndTimes() {
        return this.endTimes;
    }

    /**
     * Get the list of medians for each burst
     * @return medians
     */
    public List<Double> getMedians() {
        return this.medians;
    }

    /**
     * Get the list of number of data points for each burst
     * @return number of data points
     */
    public List<Integer> getNumOfDataPoints() {
        return this.numOfDataPoints;
    }

    /**
     * Get the list of rms for each burst
     * @return root mean squares
     */
    public List<Double> getRmses() {
        return this.rmses;
    }

    /**
     * Get the numer of burst added to the container
     * @return number of bursts in the container
     */
    public int getNumOfBursts() {
        return this.numOfBurstsAccumulated;
    }

    /**
     * Get the time range of the bursts added to the container
     * @return time range
     */
    public Range<Long> getTimeRange() {
        return this.timeRange;
    }

}
