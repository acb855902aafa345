/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dm;

public enum BiasRecordStatus {
    MEASURED, INTERPOLATED, NO_DATA_DEFAULT, FAILED_FIT_DEFAULT, UNDEFINED;
}
