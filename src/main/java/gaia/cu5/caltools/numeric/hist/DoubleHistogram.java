package gaia.cu5.caltools.numeric.hist;

import gaia.cu5.caltools.dm.DumbGaiaRoot;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Histogram class aimed at storing values coming from a real-valued distribution. The
 * locations and widths for the bins do not have to be homogeneous. However, the values
 * must form a contiguous interval, and the bins must not have gaps. The histogram only
 * keeps track of the bin counts, not the individual values that are fed in. To keep track
 * of counts outside this interval, there are 'out of bounds' counters to keep track
 * of values below the lower edge of the first bin, and values beyond the upper edge
 * of the last bin, so that the total count can be obtained.
 */
public class DoubleHistogram extends DumbGaiaRoot  {

    /** Serialisation tag. */
    private static final long serialVersionUID = 1L;

    /**
     * CalToolsInternal
     */
    public static final String dmVersion = "CalToolsInternal";

    //----------- Fields ----------- 
    
    /** Optional description of histogram */
	private String description;

	/** Lower bin edges (inclusive) */
    private final double[] binStartsInc;
	
	/** 
	 * Final bin edge (exclusive) 
	 * (Note that for histograms with equal bin sizes, binStartsInc[i]+binWidth==binStartsInc[i+1] up to numerical precision.
	 * For heterogeneous bins, this is not the case, so we need to store the final bin edge separately).
	 */
	private final double finalBinEndExc;
	
	/** countPerBin[i] = entries in bin reaching from binStartsInc[i] to binStartsInc[i+1] */
	private final int[] countPerBin;
	
	/** Number of values found below first bin's lower edge and beyond last bin's upper edge */
	private int outOfBoundsCountLow = 0;
	private int outOfBoundsCountUpp = 0;
	
	/** Number of bins */
	private final int numBins;
	
	/** CDF for each bin */
	private transient double[] cdf;
	
	/** Use a map to describe CDF: key = CDF value, value = X value */
	private transient TreeMap<Double,Double> cdfMap;
	
	/** Use a map to describe CDF: key = X value, value = CDF value */
	private transient TreeMap<Double,Double> cdfMapByBinEnd;
	
	/** Flag used to know if CDF was computed */
	private transient boolean cdfReady = false;
	
	/** Equal bins? (allows faster computation of bin indices) */
	private boolean equalBins;
	
	/** Random generator (used when computing bootstraps) */
	private final Random rng = new Random(564646);
	
	
	//----------- Constructors  ----------- 
	
	/**
     * Constructor.
     * @param binStartsInc bin starts (inclusive)
     * @param finalBinEndExc final bin end (exclusive)
     */
    public DoubleHistogram(double[] binStartsInc, double finalBinEndExc) {
        this.binStartsInc = binStartsInc;
        this.finalBinEndExc = finalBinEndExc;
        this.numBins = binStartsInc.length;
        this.countPerBin = new int[numBins];
        this.cdf = new double[numBins];
    }
	
	
	/**
     * Constructor.
     * @param startInc inclusive start of first bin
     * @param endExc exclusive end of last bin
     * @param numEqualBins number of bins
     */
    public DoubleHistogram(double startInc, double endExc, int numEqualBins) {
        this.binStartsInc = getBinRanges(startInc, endExc, numEqualBins)[0];
        this.finalBinEndExc = endExc;
        // Only this constructor sets equalBins; the array constructor leaves it false and uses the
        // binary search.
        this.equalBins = true;
        this.numBins = numEqualBins;
        this.countPerBin = new int[numBins];
        this.cdf = new double[numBins];
    }
    
    
    /**
     * Constructor.
     * @param binStartsInc bin start values
     * @param finalBinEndExc final bin end value
     * @param countPerBin entries in each bin
     * @param lowerOutOfBoundsCount counts below lowest edge
     * @param upperOutOfBoundsCount counts beyond highest edge 
     * @param equalBins whether all bins have the same width
     */
    public DoubleHistogram(double[] binStartsInc, double finalBinEndExc, int[] countPerBin, int lowerOutOfBoundsCount,
            int upperOutOfBoundsCount, boolean equalBins) {
        this.binStartsInc = binStartsInc;
        this.finalBinEndExc = finalBinEndExc;
        this.numBins = binStartsInc.length;
        // The given counts array is kept, not copied, so later adds here change the caller's array
        // too.
        this.countPerBin = countPerBin;
        this.cdf = new double[numBins];
        this.outOfBoundsCountLow = lowerOutOfBoundsCount;
        this.outOfBoundsCountUpp = upperOutOfBoundsCount;
        this.equalBins = equalBins;
    }
    
    
    //----------- Methods  ----------- 
    
    /**
     * Method to add the content of another histogram. It is assumed that the histograms to merge have the same bin
     * definitions and range. The out of bounds entries are also added.
     * 
     * @param hist
     *            the other histogram to add
     * @see DoubleHistogram#add(double, int)
     */
    public void merge(DoubleHistogram hist) {
        int[] histCount = hist.getCountPerBin();
        for(int i=0; i<histCount.length; ++i) {
            // Indices follow the other histogram's length; it must not have more bins than this
            // one.
            this.countPerBin[i] += histCount[i];
        }
        this.outOfBoundsCountLow += hist.getLowerOutOfBoundsCount();
        this.outOfBoundsCountUpp += hist.getUpperOutOfBoundsCount();
        // Any change to counts invalidates the cached CDF and maps.
        this.cdfReady = false;
    }
    
    
    /**
     * Fill the histogram with a single value x.
     * @param x value to fill histogram with
     * @return true if value was filled into a valid bin
     */
    public boolean add(double x) {
        return add(x,1);
    }
    
    
    /**
     * Fill the histogram with value x, with given weight.
     * @param x value to fill histogram with
     * @param weight integer value to use in histogram calculation
     * @return true if value was filled into a valid bin
     */
    public boolean add(double x, int weight) {
        // Do nothing if x is NaN or Inf
        if (!Double.isFinite(x)) {
            return false;
        }
        this.cdfReady = false;
        int binIdx = getBinIndex(x);
        if(binIdx<0) {
            this.outOfBoundsCountLow += weight;
            return false;
        }
        else if(x>=this.finalBinEndExc || binIdx>=this.numBins) {
            this.outOfBoundsCountUpp += weight;
            return false;
        }
        else {
            this.countPerBin[binIdx] += weight;
            return true;
        }
    }
    
    
    /**
     * Synchronized variant of {@link #add(double, int)}.
     * @param x value to fill histogram with
     * @param weight integer value to use in histogram calculation
     * @return true if value was filled into a valid bin
     */
    public synchronized boolean addSync(double x, int weight) {
        // Do nothing if x is NaN or Inf
        if (!Double.isFinite(x)) {
            return false;
        }
        this.cdfReady = false;
        int binIdx = getBinIndex(x);
        if(binIdx<0) {
            this.outOfBoundsCountLow += weight;
            return false;
        }
        else if(x>=this.finalBinEndExc || binIdx>=this.numBins) {
            this.outOfBoundsCountUpp += weight;
            return false;
        }
        else {
            this.countPerBin[binIdx] += weight;
            return true;
        }
    }
    
    
    /**
     * Get the index of the bin for a given input value x.
     * For equal bins, returns -1 for x smaller than first bin's lower edge, 
     * or Integer.MAX_VALUE for x at or beyond last bin's upper edge.
     * @param x value to test
     * @return bin index, or -1 or Integer.MAX_VALUE
     */
    public int getBinIndex(double x) {
		if(equalBins) {
	        if(x<this.binStartsInc[0]) {
	            return -1;
	        }
	        if(x>=this.finalBinEndExc) {
	            return Integer.MAX_VALUE;
	        }
	        // With a single bin there is no second start, so the width comes from the final end
	        // instead.
	        double binWidth = this.numBins > 1 ? this.binStartsInc[1] - this.binStartsInc[0]
	                : this.finalBinEndExc - this.binStartsInc[0];
	        // Flooring the offset over the common width gives the index directly. Example: start
	        // 0, width 0.5, x=1.2 gives 2. Rounding at the upper edge can yield numBins, which
	        // add() routes to the upper out-of-bounds counter.
	        return (int) (Math.floor( (x-binStartsInc[0]) / binWidth));
		}
		else {
			return getBinIndex(this.binStartsInc, x);
		}
    }
    
    
    /**
	 * @return Total count (including out of bounds entries)
	 */
    public int getTotalCount() {
        return ArrayUtil.totalArray(this.countPerBin) + this.outOfBoundsCountLow + this.outOfBoundsCountUpp;
    }
    
    
    /**
     * @return Bin counts, without out of bounds entries
     */
    public int[] getCountPerBin() {
        // The internal array is returned, so callers' changes alter the histogram without clearing
        // cdfReady.
        return this.countPerBin;
    }
    
    
    /**
     * @return Number of entries beyond lower end of first bin being considered
     */
    public int getLowerOutOfBoundsCount() {
        return this.outOfBoundsCountLow;
    }
    
    
    /**
     * @return Number of entries beyond upper end of last bin being considered
     */
    public int getUpperOutOfBoundsCount() {
        return this.outOfBoundsCountUpp;
    }
    
    
    /**
     * (Re)initialise the histogram to start from scratch
     */
    public void reset() {
        this.outOfBoundsCountLow = 0;
        this.outOfBoundsCountUpp = 0;
        Arrays.fill(this.countPerBin,0);
        Arrays.fill(this.cdf,0.0);
        this.cdfReady = false;
    }
    
    
    /**
     * Get the value corresponding to the given percentile (using linear interpolation on the cumulative 
     * distribution).
     * @param percentile a percentile in the interval [0,1]
     * @return the value x corresponding to the requested percentile, or NaN
     */
    public double getPercentile(double percentile) {
        int totalCount = getTotalCount();
        if(totalCount==0) {
            return Double.NaN; 
        }
        
        // Compute the CDF, if necessary
        if(!cdfReady) {
            computeCdf();
        }
        
        // Find value on X axis (find value closest to requested one by using floor and ceiling methods on TreeMap),...
        Map.Entry<Double,Double> floorEntry = this.cdfMap.lowerEntry(percentile);
        if(floorEntry==null) {
            return Double.NaN;
        }
        double leftCdf = floorEntry.getKey();
        double leftX = floorEntry.getValue();
        
        Map.Entry<Double,Double> ceilEntry = this.cdfMap.ceilingEntry(percentile);
        // Percentiles above the last CDF key, for example in the upper out-of-bounds fraction,
        // cannot be mapped and give NaN.
        if(ceilEntry==null) {
            return Double.NaN;
        }
        double rightCdf = ceilEntry.getKey();
        double rightX = ceilEntry.getValue();
        
        // ...then perform linear interpolation: cdf(x) = m*x + k
        double m = (rightCdf-leftCdf) / (rightX-leftX);
        double k = leftCdf - leftX*m;
        // Inverting cdf = m*x + k. Example: CDF 0.4 at x=1 and 0.8 at x=2 gives m=0.4, k=0, and
        // percentile 0.5 maps to x=1.25.
        double ret = (percentile-k) / m;
        
        return ret;
    }
    
    
    /**
     * Get the cumulative fraction value for x (cdf(x)), using linear interpolation.
     * @param x value on x axis
     * @return the corresponding fraction, or NaN
     */
    public double getCumulativeFraction(double x) { 
        int totalCount = getTotalCount();
        if(totalCount==0) {
            return Double.NaN; 
        }
        
        // Compute the CDF, if necessary
        if(!cdfReady) {
            computeCdf();
        }
        
        // Find closest X value on the CDF map
        Map.Entry<Double,Double> floorEntry = this.cdfMapByBinEnd.lowerEntry(x);
        if(floorEntry==null) {
            // Below the first CDF point the fraction is 0 only when nothing fell below range;
            // otherwise the position of those entries is unknown.
            return (this.outOfBoundsCountLow==0?0.0:Double.NaN);
        }
        double leftX = floorEntry.getKey();
        double leftCdf = floorEntry.getValue();
        
        Map.Entry<Double,Double> ceilEntry = this.cdfMapByBinEnd.ceilingEntry(x);
        if(ceilEntry==null) {
            // Likewise, beyond the last bin end the fraction is 1 only if no entries exceeded the
            // range.
            return (this.outOfBoundsCountUpp==0?1.0:Double.NaN);
        }
        double rightX = ceilEntry.getKey();
        double rightCdf = ceilEntry.getValue();
        
        // Perform linear interpolation: cdf(x) = m*x + k
        double m = (rightCdf-leftCdf) / (rightX-leftX);
        double k = leftCdf - leftX*m;
        double ret = m*x+k;
        
        return ret;
    }
    
    
    /**
     * @return the median value for the histogram
     */
    public double getMedian() {
        return getPercentile(0.5);
    }
    
    
    /**
     * Estimate the standard error on the median by bootstrapping, i.e. generate values according to the PDF, compute 
     * the medians, and compute the standard deviation of the medians. 
     * Computation time should be linear with the number of samplings.
     * @param median the median to compute errors on
     * @param numSamplings number of bootstrap samplings
     * @return standard error on median
     */
    public double getStandardErrorOnMedian(double median, int numSamplings) {
        
        int totalCount = getTotalCount();
        // Sampling starts at the lower out-of-bounds fraction, so uniform draws below it map to
        // index -1 and count as below range.
        double lowP = (1.0*outOfBoundsCountLow)/totalCount;
        
        // Build 'reverse' CDF
        TreeMap<Double,Integer> binIdxByQ = new TreeMap<Double,Integer>();
        binIdxByQ.put(0.0,-1);
        double q = lowP;
        for (int binIdx = 0; binIdx < binStartsInc.length; binIdx++) {
            double count = this.countPerBin[binIdx];
            // Empty bins get no key, so a draw never lands in a bin with zero probability.
            if (count > 0) {
                binIdxByQ.put(q, binIdx);
                q += (count / totalCount);
            }
        }
        // Draws at or above the summed fraction fall past the last bin and map to -2, standing for
        // upper out-of-bounds entries.
        binIdxByQ.put(q, -2);
        
        
        // Generate values and compute medians
        int sampledLowCount = 0;
        int sampledUppCount = 0;
        int[] sampleCountPerBin = new int[this.countPerBin.length];
        double[] meds = new double[numSamplings];
        
        // Repeat as many times as we have samplings
        for(int samplingIdx=0; samplingIdx<numSamplings; ++samplingIdx) {
            
            // Sums go here
            sampledLowCount = 0;
            sampledUppCount = 0;
            Arrays.fill(sampleCountPerBin, 0);
    
            // Each bootstrap resample draws as many values as the total count, so the work per
            // sampling is linear in totalCount.
            for (int i = 0; i < totalCount; i++) {
                double qSamp = this.rng.nextDouble();
                
                int binIdx = binIdxByQ.floorEntry(qSamp).getValue();
                if(binIdx>=0) {
                    sampleCountPerBin[binIdx]++;
                }
                else if (binIdx==-1) {
                    sampledLowCount++;
                }
                else {
                    sampledUppCount++;
                }
            }
            
            // Do not fill an histogram, since this is too costly.
            // Create a new DoubleHistogram with the same definition, but with the new count per bin
            DoubleHistogram bootstrapHist = new DoubleHistogram(binStartsInc, finalBinEndExc, sampleCountPerBin, sampledLowCount, sampledUppCount, equalBins);
            meds[samplingIdx] = bootstrapHist.getMedian();
        }
        
        return CtSimpleStatistics.getSDev(meds, median);
    }
    
    
    /**
     * Estimates the standard error on the median, using a finite-differences estimate of the density at the median.
     * 
     * @param median a median of the distribution
     * @param finiteDifferenceWidth the width W in the finite-differences formula
     * @return the standard error on the median, or NaN
     */
    public double getStandardErrorOnMedian(double median, double finiteDifferenceWidth) {
        if(!Double.isFinite(median)) {
            return Double.NaN;
        }
        
        int totalCount = getTotalCount();
        if(totalCount==0) {
            return Double.NaN; 
        }
        
        final double medianC = 0.5;
        
        // The CDF window is clamped to [0,1]. A zero-width window makes f 0/0 and the result NaN.
        final double leftC = Math.max(0.5-finiteDifferenceWidth/2.,0);
        final double leftX = getPercentile(leftC);
        
        final double rightC = Math.min(0.5+finiteDifferenceWidth/2.,1);
        final double rightX = getPercentile(rightC);
        
        // The density estimate is the CDF rise over the X span around the median. The variance
        // 1/(4 n f^2) is the usual asymptotic variance of a sample median.
        final double f = (rightC-leftC)/(rightX-leftX);
        
        final double var = 1./(4.*totalCount*f*f);
        
        return Math.sqrt(var);
    }
    

    /**
     * @return end of last bin (exclusive)
     */
    public double getFinalBinEndExc() {
        return this.finalBinEndExc;
    }

    /**
     * @return bin start values (inclusive)
     */
    public double[] getBinStartsInc() {
        return this.binStartsInc;
    }
    
    
    /**
     * @return array of values corresponding to the empirical cumulative density function at the end of each bin.
     * If no value was added, all CDF values are 0.
     */
    public double[] getECDF() {
        if (!this.cdfReady) {
            computeCdf();
        }
        return this.cdf;
    }
    
    
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }


    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    
    /**
	 * Saves the histogram contents to an ascii file. 
	 * @param outputFile
	 *            the file to save to
	 * @throws IOException
	 */
	public void dumpToAscii(File outputFile) throws IOException {
		PrintStream ps = new PrintStream(outputFile);
		
		ps.println("# HistogramData contents");
		ps.println("# Description: " + this.description);
		ps.println("# Lower out-of-bounds count = " + this.outOfBoundsCountLow);
		ps.println("# Upper out-of-bounds count = " + this.outOfBoundsCountUpp);
		ps.println("# binIndex binStartInc binEndExc binCount");
		for (int binIndex = 0; binIndex < binStartsInc.length; binIndex++) {
            double binEndExc = (binIndex < binStartsInc.length - 1) ? binStartsInc[binIndex + 1] : finalBinEndExc;
			ps.println(binIndex + " " + binStartsInc[binIndex] + " " + binEndExc + " " + countPerBin[binIndex]);
		}
		ps.close();
	}
	
	
	
	/**
	 * Returns bin edges for a range of values that get subdivided in equal fraction bins.
	 *  
	 * @param startInc inclusive start of first bin
     * @param endExc exclusive end of last bin
	 * @param numBins the number of bins
	 * @return 2D-array, with binRanges[0] = bin starts (inclusive) and binRanges[1] = bin ends (exclusive).
	 */
	public double[][] getEqualFractionBinRanges(double startInc, double endExc, int numBins) {
	    
	    if(!cdfReady) {
	        computeCdf();
	    }
	    
		final double lowC = getCumulativeFraction(startInc);
		final double highC = getCumulativeFraction(endExc);
		final double cStep = (highC-lowC)/numBins;
		
		final double[][] binRanges = new double[2][numBins];
		for(int i=0; i<numBins; ++i) {
			double cStart = lowC + i*cStep;
			double cEnd = lowC + (i+1)*cStep;
			// The outer edges are pinned to the requested range; inner edges come from equally
			// spaced CDF values mapped back through the percentile interpolation.
			binRanges[0][i] = (i==0 ? startInc : getPercentile(cStart));
			binRanges[1][i] = (i==numBins-1 ? endExc : getPercentile(cEnd));
		}
		
		return binRanges;
	}
    
    
    /**
     * Computes the cumulative density function
     */
    private void computeCdf() {
        int totalCount = getTotalCount();
        if (totalCount == 0) {
            // With no entries the CDF stays all zero, the maps are not built and cdfReady stays
            // false.
            return;
        }
        
        if (this.cdf == null) {
            this.cdf = new double[this.numBins];
        }
        
        // Lower out-of-bounds entries sit below every bin, so they seed the cumulative count and
        // the CDF of bin 0 starts above zero when there are any.
        this.cdf[0] = this.outOfBoundsCountLow + this.countPerBin[0];
        
        for (int i = 1; i < numBins; i++) {
            this.cdf[i] = this.cdf[i - 1] + this.countPerBin[i];
        }
        
        for (int i = 0; i < numBins; i++) {
            // Dividing by the total including upper out-of-bounds entries means the last CDF value
            // is below 1 whenever upper out-of-bounds entries exist.
            this.cdf[i] = this.cdf[i] / (1.0 * totalCount);
        }
        
        // ---------- Maps to describe the CDF (both directions needed)
        this.cdfMap = new TreeMap<Double,Double>();
        this.cdfMapByBinEnd = new TreeMap<Double,Double>();
        
        // Deal with the cumulative fractions. TreeMap contains pairs:
        // cumulative (percentile) value -> x value
        final double lowFract = 1.0*this.outOfBoundsCountLow/totalCount;
        double currentCdf = lowFract;
        cdfMap.put(currentCdf, binStartsInc[0]);
        cdfMapByBinEnd.put(binStartsInc[0],currentCdf);
        
        // We don't add duplicate entries to the maps (which would happen if some bins have zero entries) 
        for (int i = 0; i < cdf.length; i++) {
            // Empty bins leave the cumulative fraction unchanged; skipping them keeps each CDF key
            // unique, so interpolation never divides by a zero CDF step.
            if (Double.compare(cdf[i], currentCdf) != 0) {
                
                // Deal with bins that are empty, by having a dummy entry, and using the bin's start for CDF = 0. 
                if (i > 0 && Double.compare(cdf[i - 1], 0.0) == 0 && cdf[i] > 0) {
                    cdfMap.put(0.0, binStartsInc[i]);
                    cdfMapByBinEnd.put(binStartsInc[i],0.0);
                }
                
                // Now add the current bin
                final double binEnd = (i == numBins-1) ? finalBinEndExc : binStartsInc[i + 1];
                cdfMap.put(cdf[i], binEnd);
                cdfMapByBinEnd.put(binEnd, cdf[i]);
                currentCdf = cdf[i];
            }
        }
        
        cdfReady = true;
    }
	
    
    /**
     * Returns bin edges for a range of values that get subdivided in equal size bins.
     * 
     * @param min
     *            the lower value of the range
     * @param max
     *            the larger value of the range
     * @param numBins
     *            the number of bins
     * @return 2D-array, with binRanges[0] = bin starts (inclusive) and binRanges[1] = bin ends (exclusive).
     */
    public static double[][] getBinRanges(double min, double max, int numBins) {
        final double binStep = (max - min) / numBins;

        final double[][] binRanges = new double[2][numBins];
        for (int i = 0; i < numBins; i++) {
            binRanges[0][i] = min + i * binStep;
        }
        for (int i = 0; i < numBins; i++) {
            if (i < numBins - 1) {
                binRanges[1][i] = binRanges[0][i + 1];
            } else {
                binRanges[1][i] = max;
            }
        }

        return binRanges;
    }
    
    
    /**
     * Finds the histogram bin where a given x-value lies, using a binary search on the bin starts.
     * If x lies between two bin starts, the index of the lower one is returned.
     * Returns -1 if x is smaller than binStartsInc[0]; values beyond the last bin start map to the last index.
     * @param binStartsInc starting bin edges (inclusive)
     * @param value the x-value value
     * @return bin index
     */
    public static int getBinIndex(double[] binStartsInc, double value) {
        int ret = Arrays.binarySearch(binStartsInc, value);
        if (ret>=0) {
            return ret;
        }
        else {
            // binarySearch returns -(insertionPoint)-1 when absent, so -ret-2 is insertionPoint-1,
            // the last start below the value. Example: starts {0,1,2}, value 1.5 gives ret -3 and
            // index 1; value -1 gives -1.
            return -ret -2;
        }
    }
}
