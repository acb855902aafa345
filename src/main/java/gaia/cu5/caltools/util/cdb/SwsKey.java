/*
 * Immutable key for one SWS lookup, built from CCD row, CCD strip, field of view, window class and
 * a wide flag. All five fields are final and set only in the constructor, and equals and hashCode
 * both use exactly these five fields. Two keys built from the same values are therefore
 * interchangeable as hash-map keys.
 */
package gaia.cu5.caltools.util.cdb;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Immutable representation of the key used to access SWS data.
 * 
 */
public class SwsKey {

	private final CCD_ROW ccdRow;
	private final CCD_STRIP ccdStrip;
	private final FOV fov;
	/**
	 * Signed byte, so a negative window class enters hashCode sign-extended as a negative int.
	 */
	private final byte winClass;
	private final boolean isWide;

	public SwsKey(CCD_ROW ccdRow, CCD_STRIP ccdStrip, FOV fov, byte winClass,
			boolean isWide) {

		this.ccdRow = ccdRow;
		this.ccdStrip = ccdStrip;
		this.fov = fov;
		this.winClass = winClass;
		this.isWide = isWide;
	}

	/**
	 * @return the ccdRow
	 */
	public CCD_ROW getCcdRow() {
		return ccdRow;
	}

	/**
	 * @return the ccdStrip
	 */
	public CCD_STRIP getCcdStrip() {
		return ccdStrip;
	}

	/**
	 * @return the fov
	 */
	public FOV getFov() {
		return fov;
	}

	/**
	 * @return the winClass
	 */
	public byte getWinClass() {
		return winClass;
	}

	/**
	 * @return the isWide
	 */
	public boolean isWide() {
		return isWide;
	}

	@Override
	public String toString() {
		return "SwsKey [ccdRow=" + ccdRow + ", ccdStrip=" + ccdStrip + ", fov="
				+ fov + ", winClass=" + winClass + ", isWide=" + isWide + "]";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((ccdRow == null) ? 0 : ccdRow.hashCode());
		result = prime * result
				+ ((ccdStrip == null) ? 0 : ccdStrip.hashCode());
		result = prime * result + ((fov == null) ? 0 : fov.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses. With all enums null, isWide false
		// and winClass 0, the result runs 31, 961, 29791, then 923521 + 1237 = 924758, then 924758
		// * 31 + 0 = 28667498.
		result = prime * result + (isWide ? 1231 : 1237);
		result = prime * result + winClass;

		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// Exact class match, so an instance of a subclass never equals a plain SwsKey.
		if (getClass() != obj.getClass()) {
			return false;
		}

		SwsKey other = (SwsKey) obj;
		// Enum fields compare by identity, which is enum equality. Two null fields count as equal,
		// matching hashCode mapping null to 0.
		if (ccdRow != other.ccdRow) {
			return false;
		}
		if (ccdStrip != other.ccdStrip) {
			return false;
		}
		if (fov != other.fov) {
			return false;
		}
		if (isWide != other.isWide) {
			return false;
		}
		if (winClass != other.winClass) {
			return false;
		}
		return true;
	}
}
