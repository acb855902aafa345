package gaia.cu5.caltools.response.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * Stores arrays representing the time-dependent response losses, such that picking the corresponding bins in AC and OBMT 
 * yields the corresponding response loss value. A record object corresponds to the response losses experienced within a
 * particular CCD region (CCD row and CCD strip). 
 */
public class ResponseLossRecord extends DumbGaiaRoot {
	
    /**
     * This value must stay unchanged for as long as serialised records written under it still need
     * to be read back.
     */
    private static final long serialVersionUID = 1L;

    public static final String dmVersion = "CalToolsInternal";

    /** Field of view; together with CCD row and CCD strip it identifies a region on the focal plane. */
	private FOV fov;
    /**
     * The row and strip are held as enum identifiers, and with the field of view they name the
     * region this record covers.
     */
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
	
    /** wave number of the reference spline [1/&mu;m] */
	private double refWaveNumber;
	
	/** reference splines to compute &Delta;G contributions from, as floating point splines */
	private SplineSolution[] refSplines; // floating point splines, one per AC
	
	/** Size of AC bins (in single AC pixel units). Integer.*/
	private short acBinPix;
	
	/** Start time of first OBMT bin (ns). */
	private long obmtStartNs;

    /** Size of OBMT bins (ns). */
    private long obmtBinNs;
	
	/** The mean time-dependent response included in a particular observation. */
	private float timeResponse[][];

	/** The mean time-dependent response RMS in the time series. */
	private float timeResponseRms[][];
	
	/** The total number of response loss samples in a 2D bin. */
	private int timeResponseCount[][];
	
	/** <pre>(&Delta;G &gt; &Delta;<sub>0</sub>)/&mu;m</pre> slope from time-dependent response to G-band magnitude changes */
	private double waveNumberGradient;
	
	/** <pre>(&Delta;G &gt; &Delta;<sub>0</sub>)/&mu;m</pre> slope error. */
	private double waveNumberGradientErr;
	
	/** <pre>(&Delta;G &gt; &Delta;<sub>0</sub>)/&mu;m</pre> intercept from time-dependent response to G-band magnitude changes */
	private double waveNumberIntercept;
	
	/** <pre>(&Delta;G &gt; &Delta;<sub>0</sub>)/&mu;m</pre> intercept error. */
	private double waveNumberInterceptErr;

	/** The piecewise calibration for AC line location effects as a series of 4-tuples: (acL, acR, acLTerm, acRTerm). */
	private double[] acLocCalibration;
	
	/** The piecewise calibration for AC line rate effects as a series of 4-tuples: (acField, acWindow, acLTerm, acRTerm). */
	private double[] acRateCalibration;
	
    /**
     * Get the field of view.
     * @return field of view
     */
	public FOV getFov() {
		// The first index of the time-response arrays is the AC bin and the second is the OBMT
		// bin, as the handler reads them.
		return fov;
	}

    /**
     * Set the field of view.
     * @param fov field of view
     */
	public void setFov(FOV fov) {
		this.fov = fov;
	}
	
    /**
     * Get the identifier of the CCD row on the focal plane.
     * @return CCD row
     */
	public CCD_ROW getCcdRow() {
		return ccdRow;
	}

	/**
	 * Set the identifier of a CCD row on the focal plane
	 * @param ccdRow CCD row identifier
	 */
	public void setCcdRow(CCD_ROW ccdRow) {
		this.ccdRow = ccdRow;
	}

	/**
	 * Get the identifier of a CCD strip
	 * @return CCD strip
	 */
	public CCD_STRIP getCcdStrip() {
		return ccdStrip;
	}

	/**
	 * Set the identifier of a CCD strip
	 * @param ccdStrip CCD strip identifier
	 */
	public void setCcdStrip(CCD_STRIP ccdStrip) {
		this.ccdStrip = ccdStrip;
	}
	
    /**
     * Get the effective wave number of the reference source.
     * @return wave number [1/&mu;m]
     */
	public double getRefWaveNumber() {
		return refWaveNumber;
	}

	/**
	 * Set the effective wave number of the reference source.
	 * @param refWaveNumber wave number [1/&mu;m]
	 */
	public void setRefWaveNumber(double refWaveNumber) {
		this.refWaveNumber = refWaveNumber;
	}

	/**
	 * Get the reference splines to compute &Delta;G contributions from.
	 * @return reference splines
	 */
	public SplineSolution[] getRefSplines() {
		return refSplines;
	}

	/**
	 * Set the reference splines to compute &Delta;G contributions from.
	 * @param refSplines reference splines
	 */
	public void setRefSplines(SplineSolution[] refSplines) {
		this.refSplines = refSplines;
	}
	
    /**
     * Get the size of an AC bin.
     * @return AC bin size [pix]
     */
	public short getAcBinPix() {
		return acBinPix;
	}

	/**
	 * Set the size of an AC bin.
	 * @param acBinPix AC bin size [pix]
	 */
	public void setAcBinPix(short acBinPix) {
		// The bin size is applied starting from AC pixel 14. A size of 16, for example, puts
		// pixels 14 to 29 into bin 0.
		this.acBinPix = acBinPix;
	}

	/**
	 * Get the OBMT start time of the response loss bins
	 * @return OBMT start time
	 */
	public long getObmtStartNs() {
		return obmtStartNs;
	}

	/**
	 * Set the OBMT start time of the response loss bins
	 * @param obmtStartNs OBMT start time
	 */
	public void setObmtStartNs(long obmtStartNs) {
		// Together with the bin size this value fixes the time bins. With a start of 1000 and a
		// bin size of 500, the time 2600 falls into bin 3.
		this.obmtStartNs = obmtStartNs;
	}

	/**
	 * Get the OBMT bin size.
	 * @return OBMT bin size [ns]
	 */
	public long getObmtBinNs() {
		return obmtBinNs;
	}

	/**
	 * Set the OBMT bin size.
	 * @param obmtBinNs OBMT bin size [ns]
	 */
	public void setObmtBinNs(long obmtBinNs) {
		this.obmtBinNs = obmtBinNs;
	}

	/**
	 * Get the time response.
	 * @return time response
	 */
	public float[][] getTimeResponse() {
		// The array has one row per AC bin and one column per OBMT bin, and it must have the same
		// shape as the RMS array.
		return timeResponse;
	}

	/**
	 * Set the time response.
	 * @param timeResponse time response
	 */
	public void setTimeResponse(float[][] timeResponse) {
		this.timeResponse = timeResponse;
	}

	/**
	 * Get the time response standard deviation
	 * @return time response standard deviation
	 */
	public float[][] getTimeResponseRms() {
		return timeResponseRms;
	}

	/**
	 * Set the time response standard deviation
	 * @param timeResponseRms time response standard deviation
	 */
	public void setTimeResponseRms(float[][] timeResponseRms) {
		this.timeResponseRms = timeResponseRms;
	}

	/**
	 * Get the time response count
	 * @return time response count
	 */
	public int[][] getTimeResponseCount() {
		return timeResponseCount;
	}

	/**
	 * Set the time response count
	 * @param timeResponseCount time response count
	 */
	public void setTimeResponseCount(int[][] timeResponseCount) {
		this.timeResponseCount = timeResponseCount;
	}

	/**
	 * Get the colour term gradient.
	 * @return colour term gradient [1/&mu;m]
	 */
	public double getWaveNumberGradient() {
		return waveNumberGradient;
	}

	/**
	 * Set the colour term gradient.
	 * @param waveNumberGradient colour term gradient [1/&mu;m]
	 */
	public void setWaveNumberGradient(double waveNumberGradient) {
		this.waveNumberGradient = waveNumberGradient;
	}

	/**
	 * Get the colour term intercept.
	 * @return colour term intercept
	 */
	public double getWaveNumberIntercept() {
		return waveNumberIntercept;
	}

	/**
	 * Set the colour term intercept.
	 * @param waveNumberIntercept colour term intercept
	 */
	public void setWaveNumberIntercept(double waveNumberIntercept) {
		this.waveNumberIntercept = waveNumberIntercept;
	}

    /**
     * Get the colour term gradient error.
     * @return colour term gradient error
     */	
	public double getWaveNumberGradientErr() {
		return waveNumberGradientErr;
	}

	/**
	 * Set the colour term gradient error.
	 * @param waveNumberGradientErr colour term gradient error [1/&mu;m]
	 */
	public void setWaveNumberGradientErr(double waveNumberGradientErr) {
		this.waveNumberGradientErr = waveNumberGradientErr;
	}

	/**
	 * Get the colour term intercept error.
	 * @return colour term intercept error [1/&mu;m]
	 */
	public double getWaveNumberInterceptErr() {
		return waveNumberInterceptErr;
	}

	/**
	 * Set the colour term intercept error.
	 * @param waveNumberInterceptErr  colour term intercept error
	 */
	public void setWaveNumberInterceptErr(double waveNumberInterceptErr) {
		this.waveNumberInterceptErr = waveNumberInterceptErr;
	}

	/**
	 * Get the piecewise calibration for AC line location effects.
	 * @return AC line location calibration [[maxS, minS, Q_1, Q_2], ...]
	 */
	public double[] getAcLocCalibration() {
		// The array is read as groups of four values, and a trailing group with fewer than four is
		// ignored. The handler uses only the first two values of each group, as the bin start and
		// the term.
		return acLocCalibration;
	}

	/**
	 * Set the piecewise calibration for AC line location effects.
	 * @param acLocCalibration AC line location calibration as [[maxS, minS, Q_1, Q_2], ...]
	 */
	public void setAcLocCalibration(double[] acLocCalibration) {
		this.acLocCalibration = acLocCalibration;
	}

	/**
	 * Get the piecewise calibration for AC line rate effects
	 * @return AC line rate calibration as [[maxS, minS, Q_1, Q_2], ...]
	 */
	public double[] getAcRateCalibration() {
		// This array follows the same layout of groups of four values, with the first value of
		// each group used as the bin start and the second as the term.
		return acRateCalibration;
	}

	/**
	 * Set the piecewise calibration for AC line rate effects
	 * @param acRateCalibration AC line rate calibration as [[maxS, minS, Q_1, Q_2], ...]
	 */
	public void setAcRateCalibration(double[] acRateCalibration) {
		this.acRateCalibration = acRateCalibration;
	}
}
