package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Defines pixel column coordinates - ccdRow, strip, gate, ac, as a key to
 * identify a pixel column.
 */
public class HotColumnCoord {

	/**
	 * Immutable column key. Equality and hash code are based on row, strip, gate and AC, so two
	 * equal coordinates are the same key in a hash map.
	 */
	private final CCD_ROW ccdRow;
	
	private final CCD_STRIP ccdStrip;
	
	private final CCD_GATE ccdGate;
	
	private final short ac;

	public HotColumnCoord(CCD_ROW ccdRow, CCD_STRIP ccdStrip,
			CCD_GATE ccdGate, short ac) {
		super();
		this.ccdRow = ccdRow;
		this.ccdStrip = ccdStrip;
		this.ccdGate = ccdGate;
		this.ac = ac;
	}

	public CCD_ROW getCcdRow() {
		return ccdRow;
	}

	public CCD_STRIP getCcdStrip() {
		return ccdStrip;
	}

	public CCD_GATE getCcdGate() {
		return ccdGate;
	}

	public short getAc() {
		return ac;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HotColumnCoord)) {
			return false;
		}
		HotColumnCoord other = (HotColumnCoord) obj;
		return ac == other.ac && ccdRow == other.ccdRow
				&& ccdStrip == other.ccdStrip && ccdGate == other.ccdGate;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(ccdRow, ccdStrip, ccdGate, ac);
	}

	@Override
	public String toString() {
		// toString calls getLeftName on the strip, so a null strip throws NullPointerException
		// here.
		return "[" + ccdRow + " " + ccdStrip.getLeftName() + " " + ccdGate + " AC " + ac + " pix]";
	}
	
}
