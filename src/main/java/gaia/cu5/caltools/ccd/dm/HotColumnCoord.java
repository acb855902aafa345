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
	 * Immutable column key. It does not override equals or hashCode, so two equal coordinates are
	 * different keys in a hash map.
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
	public String toString() {
		// toString calls getLeftName on the strip, so a null strip throws NullPointerException
		// here.
		return "[" + ccdRow + " " + ccdStrip.getLeftName() + " " + ccdGate + " AC " + ac + " pix]";
	}
	
}
