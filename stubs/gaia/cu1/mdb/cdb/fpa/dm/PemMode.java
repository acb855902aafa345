/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.fpa.dm;

public enum PemMode {
    RVS_HR;
}
