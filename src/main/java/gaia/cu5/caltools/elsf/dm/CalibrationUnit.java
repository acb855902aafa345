/*
 * Identifies one calibration unit by five selectors: field of view, CCD row, strip, gate and
 * window class. equals and hashCode compare all five, so units can serve as map keys, as in the
 * map held by ElsfValidationJob. is2D decides between a 2D and a 1D calibration from the strip and
 * window class.
 */
package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * Calibration unit definition class for the eLSF calibration pipeline.
 */
public class CalibrationUnit extends DumbGaiaRoot {

    /** The serialVersionUID */
    private static final long serialVersionUID = -5602051950508764510L;

    /** Data model version */
    public static final String dmVersion = "CalToolsInternal";

    /**
     * These five fields form the unit's identity. Changing one after the unit is stored as a map
     * key changes its hash, and lookups will no longer find it.
     */
    private CCD_ROW selCcdRow;
    private FOV selFov;
    private CCD_STRIP selCcdStrip;
    private CCD_GATE selGate;
    private byte selWinClass;

    public CalibrationUnit() {
        // Default constructor
    }

    public CalibrationUnit(FOV fov, CCD_ROW row, CCD_STRIP strip, CCD_GATE gate, byte wc) {
        setSelFov(fov);
        setSelCcdRow(row);
        setSelCcdStrip(strip);
        setSelGate(gate);
        setSelWinClass(wc);
    }

    /**
     * Copies all five selectors through the getters, so the new unit equals copyMe and has the
     * same hash code.
     */
    public CalibrationUnit(CalibrationUnit copyMe) {
        setSelFov(copyMe.getSelFov());
        setSelCcdRow(copyMe.getSelCcdRow());
        setSelCcdStrip(copyMe.getSelCcdStrip());
        setSelGate(copyMe.getSelGate());
        setSelWinClass(copyMe.getSelWinClass());
    }

    public CCD_ROW getSelCcdRow() {
        return selCcdRow;
    }

    public void setSelCcdRow(CCD_ROW selCcdRow) {
        this.selCcdRow = selCcdRow;
    }

    public FOV getSelFov() {
        return selFov;
    }

    public void setSelFov(FOV selFov) {
        this.selFov = selFov;
    }

    public CCD_STRIP getSelCcdStrip() {
        return selCcdStrip;
    }

    public void setSelCcdStrip(CCD_STRIP selCcdStrip) {
        this.selCcdStrip = selCcdStrip;
    }

    public CCD_GATE getSelGate() {
        return selGate;
    }

    public void setSelGate(CCD_GATE selGate) {
        this.selGate = selGate;
    }

    public byte getSelWinClass() {
        return selWinClass;
    }

    public void setSelWinClass (byte selWinClass) {
        this.selWinClass = selWinClass;
    }

    /**
     * Always the complement of is2D, so no unit is both 1D and 2D, and none is neither.
     */
    public boolean is1D() {
        return !is2D();
    }

    public boolean is2D() {
        // The strip must be set, or this throws a NullPointerException. Any SM strip is 2D
        // whatever its class, and window class 0 is 2D on any strip. A non-SM strip with window
        // class 1 falls through to false, meaning 1D.
        if (getSelCcdStrip().isSm() || getSelWinClass() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        String s = " ";

        result.append("CalibrationUnit for");
        result.append(s + selCcdRow);
        // selCcdStrip must be non-null here. The other fields just print as "null" through string
        // concatenation.
        result.append(s + selCcdStrip.getLeftName());
        result.append(s + selFov);
        result.append(" WinClass " + selWinClass);
        result.append(s + selGate);

        return result.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Multiplying before each optional add keeps each field's position in the hash. A null
        // field adds 0 but still shifts the result, so null row with set strip differs from the
        // reverse.
        result = prime * result;
        if (selCcdRow != null) {
            result = result + selCcdRow.hashCode();
        }
        result = prime * result;
        if (selCcdStrip != null) {
            result = result + selCcdStrip.hashCode();
        }
        result = prime * result;
        if (selFov != null) {
            result = result + selFov.hashCode();
        }
        result = prime * result;
        if (selGate != null) {
            result = result + selGate.hashCode();
        }

        result = prime * result + selWinClass;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CalibrationUnit other = (CalibrationUnit) obj;

        // Fields are compared by reference identity, not equals(). Two nulls count as equal, which
        // matches hashCode treating null as 0.
        if (selCcdRow != other.selCcdRow) {
            return false;
        }
        if (selCcdStrip != other.selCcdStrip) {
            return false;
        }
        if (selFov != other.selFov) {
            return false;
        }
        if (selGate != other.selGate) {
            return false;
        }
        if (selWinClass != other.selWinClass) {
            return false;
        }

        return true;
    }
}
