package gaia.cu5.caltools.biasnonuniformity.status;

/**
 * Enumeration with bias nonuniformity model status possible values. The
 * ordinal values are supposed to reflect increasing model complexity.
 */
public enum BiasNuModelStatus {

	/** No nubias data available */
	NONE,
	/** Common baseline only data available */
	COMMONBASELINE,
	/** Full nubias model available */
	FULL;

	/**
	 * Checks if bias NU model available has common baseline nubias only model
	 * 
	 * @return True if available NU model is of type common baseline only
	 */
	public boolean supportsBiasNuCommonBaselineOnly() {
		// Exactly one value matches, so FULL does not count as common-baseline-only even though it
		// may contain a baseline.
		return this == BiasNuModelStatus.COMMONBASELINE;
	}

	/**
	 * Checks if bias NU model available has full nubias model available
	 * 
	 * @return True if available NU model has at least a full nubias model
	 */
	public boolean supportsBiasNuFull() {
		return this == BiasNuModelStatus.FULL;
	}

	/**
	 * Checks if bias non-uniformity model is supported
	 * 
	 * @return True if the bias non-uniformity model is supported
	 */
	public boolean supportsBiasNu() {
		// True for COMMONBASELINE and FULL; relies on NONE being declared first, so reordering the
		// constants changes the result.
		return this.ordinal() > 0;
	}

}
