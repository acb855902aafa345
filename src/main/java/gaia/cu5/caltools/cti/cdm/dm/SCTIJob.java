package gaia.cu5.caltools.cti.cdm.dm;

import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.util.List;

/**
 * A simple data model that stores a set of observations
 * performed through a single calibration SIF for fitting the
 * serial CTI/CDM parameters.
 */
public class SCTIJob extends DumbGaiaRoot {	
		
	/**
	 * Fixed serial version; change it if the serialised field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Data model version tag, kept apart from the field layout.
	 */
	public static final String dmVersion = "CalToolsInternal";

	/**
   * The operational time of this the first observation
   */
	private long startObmtNs;
	/**
	 * The operational time of this the last observation
	 */
	private long endObmtNs;
	/**
	 * The CCDrow of the observed CCD
	 */
  private CCD_ROW ccdRow;
  /**
   * The CCD strip of the observed CCD
   */
  private CCD_STRIP ccdStrip;
  /**
   * The list of input observations 
   */
  private List<SifPemObservation> spos;
	
	/**
	 * @return the startObmtNs
	 */
	public long getStartObmtNs() {
		// Together with endObmtNs this gives the OBMT span covered by the observations of a single
		// SIF.
		return startObmtNs;
	}
	
	/**
	 * @param sObmtNs : the operational time of this the first observation to set
	 */
	public void setStartObmtNs(long sObmtNs) {
		this.startObmtNs = sObmtNs;
	}
	
	/**
	 * @return the operational time of this the last observation
	 */
	public long getEndObmtNs() {
		return endObmtNs;
	}
	
	/**
	 * @param eObmtNs : the operational time of this the last observation to set
	 */
	public void setEndObmtNs(long eObmtNs) {
		this.endObmtNs = eObmtNs;
	}
	
	/**
	 * @return the CCDrow
	 */
	public CCD_ROW getCcdRow() {
		return ccdRow;
	}
	
	/**
	 * @param ccdRow the CCDrow to set
	 */
	public void setCcdRow(CCD_ROW ccdRow) {
		this.ccdRow = ccdRow;
	}
	
	/**
	 * @return the SifPemObservations
	 */
	public List<SifPemObservation> getSifPemObservations() {
		// Returns the stored list itself, so changes made by the caller show up in this job.
		return this.spos;
	}
	
	/**
	 * @param sifs: list of SifPemObservations
	 */
	public void setSifPemObservations(List<SifPemObservation> sifs) {
		// Keeps the given reference, so the caller and the job share the same list.
		this.spos = sifs;
	}
	
	/**
	 * @return the CCD strip 
	 */
	public CCD_STRIP getCcdStrip() {
		return ccdStrip;
	}
	
	/**
	 * @param ccdst the CCD strip to set
	 */
	public void setCcdStrip(CCD_STRIP ccdst) {
		this.ccdStrip = ccdst;
	}
	
	
}
