/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite;

import gaia.cu1.params.BasicParam;

/** Derived satellite parameters. */
public class Params implements java.io.Serializable {
    /** Nanoseconds per TDI period (982800). */
    public static final long TDI_TO_NANOSEC = Math.round(BasicParam.Satellite.CCD_TDIPERIOD * 1e6);
}
