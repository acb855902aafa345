package gaia.cu5.caltools.elsf.val.dm;

import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * The transactional class containing single calibration source validation result.
 * Some of the values are stored encoded as shorts over a fixed range.
 * 
 */
public class ElsfCalibratorValidationResult extends DumbGaiaRoot {

	private static final long serialVersionUID = 4105091717855835854L;
	
	public static final String dmVersion = "CalToolsInternal";

	/**
	 * Each range is {min, max} and must have min < max. Values outside it are clamped to the
	 * nearest end when set, so they read back as that end.
	 */
	private static final double[] NU_EFF_RANGE = {0.00108, 0.00190};
	private static final double[] AC_RATE_RANGE = {-1.1, 1.1};
	private static final double[] G_MAG_RANGE = {4.0, 21.0};
	private static final double[] AL_LOC_RANGE = {-4.0, 4.0};
	private static final double[] AC_LOC_RANGE = {-4.0, 4.0};

	/**
	 * Sum of Absolute Difference
	 */
	float sad;

	/**
	 * Goodness Of Fit
	 */
	float gof;  

	/**
	 * Goodness Of Fit (for contaminated sources)
	 */
	float gofCon;
	
	/**
	 * Effective wavenumber.
	 * Encoded range: 0.00108-0.00190
	 */
	short nuEff;

	/**
	 * Across-scan rate.
	 * Encoded range: -1.1 -- +1.1
	 */
	short acRate;
	
	/**
	 * Window across-scan position
	 */
	short winAcPos;
	
	/**
	 * Calibrator G-magnitude.
	 * Encoding range: 4 -- 21.
	 */
	short gMag;

	/**
	 * Along-scan calibrator location.
	 * Encoded range: -4 -- 4.
	 */
	short alLoc;

	/**
	 * Across-scan calibrator location.
	 * Encoded range: -4 -- 4.
	 */
	short acLoc;
	
	public ElsfCalibratorValidationResult(){
	}

	/**
	 * Constructor.
	 */
	public ElsfCalibratorValidationResult(float sad, 
			float gof,
			float gofCon, 
			double nuEff,
			double acRate,
			double gMag,
			short winAcPos,
			double alLoc, 
			double acLoc) {
		
		// Each encoded value is rounded to one of 65536 steps across its range. A getter returns
		// the step value, not the exact value that was set.
		setSad(sad);
		setGof(gof);
		setGofCon(gofCon);
		setNuEff(nuEff);
		setAcRate(acRate);
		setGMag(gMag);
		setWinAcPos(winAcPos);
		setAlLoc(alLoc);
		setAcLoc(acLoc);
	}

	/**
	 * Sum of Absolute Difference
	 * @param sad
	 */
	public void setSad(float sad) {
		this.sad = sad;
	}

	/**
	 * Sum of Absolute Difference
	 */
	public float getSad() {
		return sad;
	}

	/**
	 * Goodness Of Fit
	 * @param gof
	 */
	public void setGof(float gof) {
		this.gof = gof;
	}

	/**
	 * Goodness Of Fit
	 */
	public float getGof() {
		return gof;
	}

	public void setGofCon(float gofCon) {
		this.gofCon = gofCon;		
	}

	public float getGofCon() {
		return gofCon;		
	}


	/**
	 * Effective wavenumber.
	 * Encoded range: 0.00108-0.00190
	 * @param nuEff
	 */
	public void setNuEff(double nuEff) {
		this.nuEff = encodeShort(nuEff, NU_EFF_RANGE);
	}

	/**
	 * Effective wavenumber.
	 * Encoded range: 0.00108-0.00190
	 */
	public double getNuEff() {
		return decodeShort(nuEff, NU_EFF_RANGE);
	}

	/**
	 * Across-scan rate.
	 * Encoded range: -1.1 -- +1.1
	 * @param acRate
	 */
	public void setAcRate(double acRate) {
		this.acRate = encodeShort(acRate, AC_RATE_RANGE);
	}

	/**
	 * Across-scan rate.
	 * Encoded range: -1.1 -- +1.1
	 */
	public double getAcRate() {
		return decodeShort(acRate, AC_RATE_RANGE);
	}

	/**
	 * Calibrator G-magnitude.
	 * Encoded range: 4 -- 21
	 * @param gMag
	 */
	public void setGMag(double gMag) {
		this.gMag = encodeShort(gMag, G_MAG_RANGE);
	}

	/**
	 * Calibrator G-magnitude.
	 * Encoded range: 4 -- 21
	 */
	public double getGMag() {
		return decodeShort(gMag, G_MAG_RANGE);
	}
	
    /**
     * Along-scan calibrator location.
     * Encoded range: -4 -- 4
     */
	public void setAlLoc(double alLoc){
		this.alLoc = encodeShort(alLoc, AL_LOC_RANGE);
	}

	/**
     * Along-scan calibrator location.
     * Encoded range: -4 -- 4
     */
	public double getAlLoc(){
		return decodeShort(alLoc, AL_LOC_RANGE);
	}

	/**
     * Across-scan calibrator location.
     * Encoded range: -4 -- 4
     */
	public void setAcLoc(double acLoc){
		this.acLoc = encodeShort(acLoc, AC_LOC_RANGE);
	}

	/**
     * Across-scan calibrator location.
     * Encoded range: -4 -- 4
     */
	public double getAcLoc(){
		return decodeShort(acLoc, AC_LOC_RANGE);
	}
	
    /**
     * @param winAcPos the winAcPos to set
     */
    public void setWinAcPos(short winAcPos) {
        this.winAcPos = winAcPos;
    }

    /**
     * @return the winAcPos
     */
    public short getWinAcPos() {
        return winAcPos;
    }
	
	/**
	 * The spacing between neighbouring codes, (max - min) / 65535. For NU_EFF_RANGE that is
	 * 0.00082 / 65535, about 1.25e-8.
	 */
	public static double getNuEffPrecision(){
	    return decodeShort((short) 1, NU_EFF_RANGE) - decodeShort((short) 0, NU_EFF_RANGE);
	}

	public static double getAcRatePrecision(){
        return decodeShort((short) 1, AC_RATE_RANGE) - decodeShort((short) 0, AC_RATE_RANGE);
    }

	public static double getGMagPrecision(){
        return decodeShort((short) 1, G_MAG_RANGE) - decodeShort((short) 0, G_MAG_RANGE);
    }

	/**
	 * For the AL range -4 to 4 the step is 8 / 65535, about 1.22e-4.
	 */
	public static double getAlLocPrecision(){
        return decodeShort((short) 1, AL_LOC_RANGE) - decodeShort((short) 0, AL_LOC_RANGE);
    }

	public static double getAcLocPrecision(){
        return decodeShort((short) 1, AC_LOC_RANGE) - decodeShort((short) 0, AC_LOC_RANGE);
    }

	private static short encodeShort(double x, double[] xrange) {

		// We use the full range of a signed short representation
		int shortRange = Short.MAX_VALUE - Short.MIN_VALUE;

		// The clamping is needed because values outside the range would go past Short.MAX_VALUE or
		// MIN_VALUE and wrap around in the cast. NaN passes through both calls unchanged, and the
		// cast turns it into 0, a value near the middle of the range.
		x = Math.min(x, xrange[1]);
		x = Math.max(x, xrange[0]);
		
		// Maps min to -32768 and max to 32767. For example, alLoc 0 maps to -32768 + 0.5 * 65535 =
		// -0.5, which rint rounds to 0.
		x = Short.MIN_VALUE + (((x - xrange[0]) / (xrange[1] - xrange[0])) * shortRange); 

		return (short)Math.rint(x);
	}

	private static double decodeShort(short x, double[] xrange) {

		// We use the full range of a signed short representation
		int shortRange = Short.MAX_VALUE - Short.MIN_VALUE;
		
		// The inverse of encodeShort, without the rounding. Code 0 for AL_LOC_RANGE decodes to -4
		// + 8 * 32768 / 65535, about 6.1e-5 rather than exactly 0.
		double xd = xrange[0] + (xrange[1] - xrange[0])*((x-Short.MIN_VALUE)/(double)shortRange);
		
		return xd;
	}
}
