/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;

public interface CcdHealthLibrary extends ODCLibrary {
    CcdHealthDt[] getCcdHealthRecords();
    void setCcdHealthRecords(CcdHealthDt[] ccdHealthRecords);
}
