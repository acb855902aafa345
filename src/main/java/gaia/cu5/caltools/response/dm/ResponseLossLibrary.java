package gaia.cu5.caltools.response.dm;

import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * Module output structure holding the time-dependent response loss records
 * over an OBMT interval.
 */
public class ResponseLossLibrary extends DumbGaiaRoot {
	
    /**
     * This value must stay unchanged for as long as serialised libraries written under it still
     * need to be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is a fixed data-model tag that is shared by every record class in this package.
     */
    public static final String dmVersion = "CalToolsInternal";

    /** Start time of entire response loss library interval [ns]. */
    private long obmtStartNs;
    
    /** End time of entire response loss library interval [ns]. */
    private long obmtEndNs;
    
    /** Array of potentially many records, that could correspond to different regions on the CCD. */
    private ResponseLossRecord records[];

    /**
     * Get the start time of the entire response loss interval [ns].
     * @return start time
     */
	public long getObmtStartNs() {
		return obmtStartNs;
	}

    /**
     * Set the start time of the entire response loss interval [ns].
     * @param obmtStartNs start time
     */
	public void setObmtStartNs(long obmtStartNs) {
		this.obmtStartNs = obmtStartNs;
	}

    /**
     * Get the end time of the entire response loss interval [ns].
     * @return end time 
     */
	public long getObmtEndNs() {
		return obmtEndNs;
	}

    /**
     * Set the end time of the entire response loss interval [ns].
     * @param obmtEndNs end time
     */
	public void setObmtEndNs(long obmtEndNs) {
		this.obmtEndNs = obmtEndNs;
	}

    /**
     * Get the response loss records.
     * @return response loss records
     */
	public ResponseLossRecord[] getRecords() {
		// The array is returned as it is held, without a copy, so any change a caller makes to it
		// also changes the library.
		return records;
	}

    /**
     * Set the response loss records.
     * @param records response loss records
     */
	public void setRecords(ResponseLossRecord[] records) {
		this.records = records;
	}
}
