/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

public enum CiProfileRecordStatus {
    NO_CI_DEFAULT, MEASURED, NO_DATA_DEFAULT;
}
