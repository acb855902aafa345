/*
 * Names the correction kinds. Each one carries the ordered list of dimensions it is indexed by,
 * and the two SLCOR kinds carry none.
 */
package gaia.cu5.caltools.elsf.dm;

/**
 * Keys for corr matrices
 */
public enum CalibrationName {
    OPTCOR1D(new DimensionName[] { DimensionName.WAVENUMBER, DimensionName.WIN_AC_POS, DimensionName.SRC_AC_LOC }),
    OPTCOR2D(new DimensionName[] { DimensionName.WAVENUMBER, DimensionName.WIN_AC_POS, DimensionName.TDILINE }),
    SLCOR1D(new DimensionName[] {}), SLCOR2D(new DimensionName[] {});

    public final DimensionName[] dimensionNames;

    private CalibrationName(DimensionName[] dimensionNames) {
        this.dimensionNames = dimensionNames;
    }

    /**
     * Only OPTCOR2D answers true here, so both SLCOR kinds answer false to is2D and to is1D.
     */
    public boolean is2D() {
        if (this == OPTCOR2D) {
            return true;
        } else {
            return false;
        }
    }

    public boolean is1D() {
        if (this == OPTCOR1D) {
            return true;
        } else {
            return false;
        }
    }

}
