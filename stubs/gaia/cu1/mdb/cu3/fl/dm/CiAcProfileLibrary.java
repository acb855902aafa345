/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

public interface CiAcProfileLibrary extends ODCLibrary {
    CiProfileRecordDt[] getCiProfileRecords();
    void setCiProfileRecords(CiProfileRecordDt[] ciProfileRecords);
}
