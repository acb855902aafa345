package gaia.cu5.caltools.response.handler;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.interpolation.HouseholderSpline;
import gaia.cu5.caltools.response.dm.ResponseLossRecord;

import java.util.Map;
import java.util.TreeMap;

/**
 * Contains the methods required to interpret the time response loss as stored in a
 * {@link ResponseLossRecord}. It basically provides an easy access to the response loss
 * object and slightly adapted B-spline solutions.
 */
public class ResponseLossRecordHandler {

    /** The corresponding dump object. */
    private final ResponseLossRecord rec;
    
    /** Saved value for {@link ResponseLossRecord#getTimeResponse()}. */
	private final float[][] timeResponse;
	
	/** Saved value for {@link ResponseLossRecord#getTimeResponseRms()}. */
	private final float[][] timeResponseErr;
	
	/** Saved value for {@link ResponseLossRecord#getAcBinPix()}. */
	private final short acBinPix;
	
	/** Saved value for {@link ResponseLossRecord#getObmtStartNs()}. */
	private final long obmtStartNs;
	
	/** Saved value for {@link ResponseLossRecord#getObmtBinNs()}. */
	private final long obmtBinNs;
	
	/** Saved value for {@link ResponseLossRecord#getWaveNumberIntercept()}. */
	private final double waveNumberIntercept;
	
	/** Saved value for {@link ResponseLossRecord#getWaveNumberGradient()}. */
	private final double waveNumberGradient;
	
	/** Saved value for {@link ResponseLossRecord#getRefWaveNumber()}. */
	private final double refWaveNumber;
    
    /** An unpacked version of the B-spline solutions, adapted for lookup by AC centre. */
    private HouseholderSpline[] refSplinesByAcCentre;
	
    /** Calibration term for different AC line locations; it is indexed by location of bin start. */
    private TreeMap<Double, Double> acLocTermByBinStart;
    
    /** Calibration term for different AC line rate; it is indexed by location of bin start. */
    private TreeMap<Double, Double> acRateTermByBinStart;
	
	/**
	 * Constructor.
	 * @param rec record object
	 */
	public ResponseLossRecordHandler(ResponseLossRecord rec) {
		// Only the fields used on every query are copied below. The error terms, the splines and
		// the AC calibrations are read from the record when they are needed.
		this.rec = rec;
		
		timeResponse = rec.getTimeResponse();
		timeResponseErr = rec.getTimeResponseRms();
		acBinPix = rec.getAcBinPix();
		obmtStartNs = rec.getObmtStartNs();
		obmtBinNs = rec.getObmtBinNs();
		waveNumberIntercept = rec.getWaveNumberIntercept();
		waveNumberGradient = rec.getWaveNumberGradient();
		refWaveNumber = rec.getRefWaveNumber();
	}
	
	/**
	 * Get the corresponding dump object.
	 * @return dump object
	 */
	public ResponseLossRecord getRec() {
		return rec;
	}
	
	/**
	 * Obtain the response loss and its error from the specified AC bins and OBMT times.
	 * @param ac AC bin
	 * @param obmtNs OBMT time [ns]
	 * @param waveNum effective wave number [1/&mu;m]
	 * @return value of response loss and its error
	 */
	public double[] getResponseLossAndError(short ac, long obmtNs, double waveNum) {
	    return query(ac, obmtNs, waveNum, true);
	}

	/**
	 * Obtain just the response loss from the specified AC bins and OBMT times.
	 * @param ac AC bin
	 * @param obmtNs OBMT time [ns]
	 * @param waveNum effective wave number [1/&mu;m]
	 * @return response loss
	 */
	public double getResponseLoss(short ac, long obmtNs, double waveNum) {
	    return query(ac, obmtNs, waveNum, false)[0];
	}
	
	/**
	 * Look up the time response for the given AC position and OBMT, corrected by the wave number colour term.
	 * @param ac AC position [pix]
	 * @param obmtNs OBMT time [ns]
	 * @param waveNum effective wave number [1/&mu;m]
	 * @param withError if true, also compute the uncertainty of the response loss
	 * @return response loss and its uncertainty (NaN if not requested)
	 */
	private double[] query(short ac, long obmtNs, double waveNum, boolean withError) {
	    
	    // A time or AC position outside the grid gives a negative or overlarge index, and the
	    // lookup then throws instead of clamping to the grid.
	    double t = timeResponse[getAcBin(ac, acBinPix)][getObmtBin(obmtNs, obmtStartNs, obmtBinNs)];
	    // The colour term grows linearly with the distance from the reference wave number and
	    // vanishes exactly at it. For example, with intercept 0.1, gradient 0.5, t 0.2 and a wave
	    // number 0.3 above the reference, w is (0.1+0.1)*0.3 = 0.06.
	    double w = (waveNumberIntercept + waveNumberGradient * t) * (waveNum - refWaveNumber); 
	    double r = t + w;
	    
	    double rErr = Double.NaN;
	    
	    if (withError) {
	        
	        double tErr = timeResponseErr[getAcBin(ac, acBinPix)][getObmtBin(obmtNs, obmtStartNs, obmtBinNs)]; 
	        
	        double varT = tErr * tErr;
	        double deltaWaveNum = waveNum - refWaveNumber;
	        double varC = rec.getWaveNumberInterceptErr() * rec.getWaveNumberInterceptErr();
	        double varM = rec.getWaveNumberGradientErr() * rec.getWaveNumberGradientErr();
	        double mSq = waveNumberGradient * waveNumberGradient;
	        double tSq = t * t;
	        // This is first-order error propagation of w. It treats the intercept, the gradient
	        // and t as independent, so no covariance terms appear.
	        double varW = deltaWaveNum * deltaWaveNum * (varC + tSq * varM + mSq * varT); 
	        
	        double varR = varT + varW;
	        rErr = Math.sqrt(varR);
	    }
	    
	    return new double[] {r, rErr};
	}
	
	/** AC bin index of an AC position; bins start at AC pixel 14. */
	public static int getAcBin(int ac, int acBinPix) {
	    
        // Floor division keeps positions below pixel 14 in negative bins instead of letting them
        // round toward bin 0. For example, (10 - 14) floorDiv 16 gives -1.
        return Math.floorDiv(ac - 14, acBinPix);
	}

	/** OBMT bin index of a time relative to the start of the first bin. */
	public static int getObmtBin(long obmtNs, long obmtStartNs, long obmtBinNs) {
	    
        // The result is cast to int, so a time that lies more than about 2^31 bins away from the
        // start wraps around.
        return (int)Math.floorDiv(obmtNs - obmtStartNs, obmtBinNs);
	}
	
	/**
	 * Obtain reference source contribution to response loss with or without corresponding uncertainty estimate.
	 * This method accesses the response loss splines {@link ResponseLossRecord#getRefSplines()}.
	 * @param ac AC window centre [pix]
	 * @param waveNum effective wave number [1/&mu;m]
	 * @param withError if true, return also estimate of the value's uncertainty
	 * @return response loss and possibly its uncertainty
	 * @throws GaiaInvalidDataException splines were not properly initialised and cannot be used
	 */
	public double[] getReferenceResponse(int ac, double waveNum, boolean withError) throws GaiaInvalidDataException {
	    
	    // Initialise the ready-to-use splines if necessary	
	    if (refSplinesByAcCentre == null) {
	        // The splines are built lazily on the first call. This state is not guarded against
	        // concurrent first use.
	        initRefSplines();
	    }
	    
	    // The AC value indexes the array directly, without any binning. An entry left null by
	    // initRefSplines causes a NullPointerException further below.
	    HouseholderSpline spl = refSplinesByAcCentre[ac]; // may throw ArrayIndexOutOfBounds
	    
	    double[] solution = new double[] {Double.NaN, Double.NaN};
	    if (withError) {
	        // The spline argument is the offset from the reference wave number, the same offset
	        // used by the colour term in query.
	        solution = spl.getValueWithError(waveNum - refWaveNumber);
	    } else {
	        solution[0] = spl.getValue(waveNum - refWaveNumber);
	    }
	    
	    return solution;
	}
	
	/**
	 * Obtain the calibrated diagonal term for mapping the AC line position [pix] to the time response loss.
	 * @param acLoc AC line position (lefthand side).
	 * @return diagonal term
	 */
	public double getAcLocTerm(double acLoc) {
	    
	    // The map is built once, on first use. Later changes to the record's calibration array are
	    // not seen afterwards.
	    if (acLocTermByBinStart == null) {
	        
	        double[] acLocCalibration = rec.getAcLocCalibration();
	        
	        acLocTermByBinStart = new TreeMap<Double, Double>();
	        
	        final int numFields = 4;
	        final int numBins = acLocCalibration.length / numFields;
	        
	        for (int binIdx=0; binIdx < numBins; binIdx++) {
	            double binStart = acLocCalibration[binIdx * numFields];
	            double value = acLocCalibration[binIdx * numFields + 1];
	            // If two groups share the same bin start, the later one replaces the earlier.
	            acLocTermByBinStart.put(binStart, value);
	        }
	    }
	    
	    // Positions below the first bin start find no floor entry and take the first bin's term.
	    // An empty calibration makes firstEntry null, and reading its value then fails.
	    Map.Entry<Double, Double> e = acLocTermByBinStart.floorEntry(acLoc);
	    // It shouldn't be null, but if it is, fall back to the first bin.
	    if (e == null) {
	        e = acLocTermByBinStart.firstEntry();
	    }
	    
	    return e.getValue();
	}
	
    /**
     * Obtain the diagonal rate term for mapping the AC rate [pix] to the time response loss.
     * @param acRate AC rate [pix].
     * @return diagonal term
     */
    public double getAcRateTerm(double acRate) {

        // The map is built lazily in the same way as the location map, from the record's rate
        // calibration.
        if (acRateTermByBinStart == null) {

            double[] acRateCalibration = rec.getAcRateCalibration();

            acRateTermByBinStart = new TreeMap<Double, Double>();

            final int numFields = 4;
            final int numBins = acRateCalibration.length / numFields;

            for (int binIdx=0; binIdx < numBins; binIdx++) {
                double binStart = acRateCalibration[binIdx * numFields];
                double value = acRateCalibration[binIdx * numFields + 1];
                acRateTermByBinStart.put(binStart, value);
            }
        }

        Map.Entry<Double, Double> e = acRateTermByBinStart.floorEntry(acRate);
        // It probably shouldn't be null, but if it is, fall back to the first bin.
        if (e == null) {
            e = acRateTermByBinStart.firstEntry();
        }

        return e.getValue();
    }
	
	/**
	 * Initialise reference splines by AC window centres. 
	 */
	private void initRefSplines() {
	
	    SplineSolution[] sols = rec.getRefSplines();
	    
	    refSplinesByAcCentre = new HouseholderSpline[sols.length];
	    
	    for (int i=0; i<sols.length; i++) { // some of them might be null, corresponding to bins never visited during fitting step
	        if (sols[i] != null) {
                HouseholderSpline spl = new HouseholderSpline(sols[i]);
                // Extrapolation is enabled so that wave-number offsets beyond the fitted range
                // still return a value.
                spl.enableExtrapolation();
                refSplinesByAcCentre[i] = spl;
	        }
	    }
	}
}
