package gaia.cu5.caltools.response.dm;

/**
 * Object representing one sample used in a 
 * {@link gaia.cu5.caltools.response.dm.ResponseLossRecord} It contains information
 * on an OBMT time, an AC window centre, an effective wave number and an associated
 * &Delta;G value.
 */
public class ResponseLossSample {

	/** OBMT time of the observation [ns] */
	private long obmtNs;
	/** AC window centre [pix]. */
	private short winAcCentre;
	/** Effective wave number [1/&mu;m] associated with image window */
	private float waveNum;
	/** &Delta;G term */
	private double deltaG;

	/**
	 * Get the OBMT time.
	 * @return OBMT time [ns]
	 */
	public long getObmtNs() {
		return obmtNs;
	}

	/**
	 * Set the OBMT time.
	 * @param obmtNs OBMT time [ns]
	 */
	public void setObmtNs(long obmtNs) {
		this.obmtNs = obmtNs;
	}

    /**
     * Get the AC window centre.
     * @return AC window centre [pix]
     */
	public short getWinAcCentre() {
		// The value is a short. Through the handler's AC binning, a centre below pixel 14 gives a
		// negative bin index.
		return winAcCentre;
	}

	/**
	 * Set the AC window centre.
	 * @param winAcCentre [pix] 
	 */
	public void setWinAcCentre(short winAcCentre) {
		this.winAcCentre = winAcCentre;
	}

	/**
	 * Get the effective wave number.
	 * @return wave number [1/&mu;m]
	 */
	public float getWaveNum() {
		return waveNum;
	}

	/**
	 * Set the effective wave number.
	 * @param waveNum wave number [1/&mu;m]
	 */
	public void setWaveNum(float waveNum) {
		this.waveNum = waveNum;
	}

	/**
	 * Get the value of the &Delta;G term.
	 * @return &Delta;G 
	 */
	public double getDeltaG() {
		return deltaG;
	}

	/**
	 * Set the value of the &Delta;G term.
	 * @param deltaG &Delta;G 
	 */
	public void setDeltaG(double deltaG) {
		this.deltaG = deltaG;
	}

}
