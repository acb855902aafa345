/*
 * Gives each interpolation dimension a text label, looks dimensions up by that label, and converts
 * whole arrays in either direction. toString returns the label, so WIN_AC_POS prints as
 * "winAcPos".
 */
package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.tools.exception.GaiaRuntimeException;

/**
 * Possible requested dimensions for the interpolation
 */
public enum DimensionName {
    WAVENUMBER("waveNumber"), WIN_AC_POS("winAcPos"), ACRATE("acRate"), GMAG("gMagnitude"), CIDIST(
            "distToLastCi"), TDILINE("tdiLine"), LOG_SRCE("logSrcE"), SRC_AC_LOC("srcAcLoc");

    private String name;

    private DimensionName(String name) {
        this.name = name;
    }

    /**
     * "acPosition" is accepted as an extra alias for WIN_AC_POS before the scan. An unknown label
     * throws GaiaRuntimeException, and a null name throws NullPointerException at the first
     * equals.
     */
    public static DimensionName getDimensionName(String name) {
        if (name.equals("acPosition")) {
            return WIN_AC_POS;
        }
        for (DimensionName dim : values()) {
            if (name.equals(dim.name)) {
                return dim;
            }
        }
        throw new GaiaRuntimeException("String " + name + " is not a recognized DimensionName!");
    }

    /**
     * Keeps input order. One unrecognised name aborts the whole conversion with an exception.
     */
    public static DimensionName[] getDimensionNames(String[] names) {
        DimensionName[] enums = new DimensionName[names.length];
        for (int i = 0; i < names.length; i++) {
            enums[i] = getDimensionName(names[i]);
        }
        return enums;
    }

    public static String[] getDimensionNames(DimensionName[] enums) {
        String[] names = new String[enums.length];
        for (int i = 0; i < enums.length; i++) {
            names[i] = enums[i].name;
        }
        return names;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return name;
    }
}
