package gaia.cu5.caltools.ipd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * Contains relative location information for a 
 * group of stars in a particular FoV / CCD ROW / CCD STRIP.
 */
public class RelativeLocationRecord extends DumbGaiaRoot {

	private static final long serialVersionUID = 1L;
	/**
	 * The version of this data model.
	 */
	public static final String dmVersion = "CalToolsInternal";
	
	/**
	 * The FoV.
	 */
    private FOV fov;

    /**
     * The CCD row.
     */
    private CCD_ROW ccdRow;

    /**
     * The CCD STRIP.
     */
    private CCD_STRIP ccdStrip;

    /**
     * The reference CCD strip.
     */
    private CCD_STRIP refCcdStrip;
    
    /**
     * Relative observation times for each AC, in the same order as muZeroByAc.
     */
    private double[] relObsTimeByAc;

    /**
     * Zero point location for each AC.
     */
    private double[] muZeroByAc;
    
	public FOV getFov() {
		return fov;
	}

	public void setFov(FOV fov) {
		this.fov = fov;
	}

	public CCD_ROW getCcdRow() {
		return ccdRow;
	}

	public void setCcdRow(CCD_ROW ccdRow) {
		this.ccdRow = ccdRow;
	}

	public CCD_STRIP getCcdStrip() {
		return ccdStrip;
	}

	public void setCcdStrip(CCD_STRIP ccdStrip) {
		this.ccdStrip = ccdStrip;
	}

    /**
     * The strip that the relative locations are measured against, as distinct from ccdStrip.
     */
    public CCD_STRIP getReferenceCcdStrip() {
		return refCcdStrip;
	}
    
    public void setReferenceCcdStrip(CCD_STRIP ccdStrip) {
		this.refCcdStrip = ccdStrip;
	}
    
    public double[] getRelObsTimeByAc() {
		return relObsTimeByAc;
	}

	public void setRelObsTimeByAc(double[] relObsTimeByAc) {
		// The array is stored by reference, so later changes made by the caller are visible
		// through this record.
		this.relObsTimeByAc = relObsTimeByAc;
	}

	public double[] getMuZeroByAc() {
		return muZeroByAc;
	}

	public void setMuZeroByAc(double[] muZeroByAc) {
		// Stored by reference, like relObsTimeByAc; keep both arrays aligned per AC.
		this.muZeroByAc = muZeroByAc;
	}
}
