package gaia.cu5.caltools.ccd.util;

import java.util.Arrays;

public class LocalBkgUtils {

    /**
     * Given an array of samples, this method finds the smallest number of samples
     * then finds the median and rms for those samples.
     * 
     * @param samples array of samples with length either 6, 12, 18, 60, 216, 240 or 108
     * @return array of length 2 with first element being the median of the smallest
     * elements of samples array and the second element being the rms with - for 6 samples that's one third
     * then for 12 and 18 samples it is 4, for 60, 216 and 240 samples it is 31 and for 108 samples it is 11.
     */
    public static double[] estimateBackgroundAndError(double[] samples) {
        // Lengths not listed below keep four samples; a length under the chosen count pads the
        // copy with zeros, since Arrays.copyOf fills the tail.
        int n = 4;
        if (samples.length == 6)
            n = 2;
        else if ((samples.length == 12) || (samples.length == 18))
            n = 4;
        else if (samples.length == 216)
            n = 31;
        else if (samples.length == 60)
            n = 31;
        else if (samples.length == 240)
            n = 31;
        else if (samples.length == 108)
            n = 11;
        
        // Sorting a clone keeps the caller's array unchanged, so the low tail can be taken from
        // the sorted copy.
        double[] sortedSamples = samples.clone();
        Arrays.sort(sortedSamples);
        double[] lowestNSamples = Arrays.copyOf(sortedSamples, n);
        double median = median(lowestNSamples);
        // Deviations are taken from the median of the low subset, so the rms measures spread about
        // that median rather than about zero; e.g. {1,2,3,4} gives median 2.5 and rms 1.118.
        double[] dev = new double[n];
        for (int i = 0; i < n; i++)
            dev[i] = Math.abs(lowestNSamples[i] - median);
        double rms = rms(dev);
        
        return new double[]{median, rms};
    }
    
    /**
     * Root mean squared of deviations
     * 
     * @param samples array of samples
     * @return root mean square of samples array
     */
    private static double rms(double[] samples){
        double sumSq = 0.;
        for(double sample : samples)
            sumSq += sample * sample;
        
        // An empty array divides zero by zero and yields NaN rather than throwing.
        sumSq /= samples.length;
        return Math.sqrt(sumSq);
    }
    
    /**
     * Find median of an array of samples
     * 
     * @param samples array of samples
     * @return median of samples
     */
    private static double median(double[] samples) {
        if (samples.length == 0)
            return Double.NaN;
        // Sorts the argument in place; callers passing an already sorted copy see no change.
        Arrays.sort(samples);
        double median = Double.NaN;
        if ( 1 == samples.length ) {
            median = samples[0];
        } else if ( 0 == samples.length%2 ) { 
            // even #samples -> take the average of the middle two
            median = (samples[samples.length/2-1]+samples[samples.length/2])/2;
        } else { 
            // odd #samples -> take the middle one
            median = samples[(samples.length-1)/2];
        }
        return median;
    }
    
}
