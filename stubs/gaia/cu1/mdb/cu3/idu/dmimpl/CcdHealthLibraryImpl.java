/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.fl.dmimpl.ODCLibraryImpl;

public class CcdHealthLibraryImpl extends ODCLibraryImpl implements gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary {
    private CcdHealthDt[] ccdHealthRecords;
    public CcdHealthDt[] getCcdHealthRecords() {
        return ccdHealthRecords;
    }
    public void setCcdHealthRecords(CcdHealthDt[] ccdHealthRecords) {
        this.ccdHealthRecords = ccdHealthRecords;
    }
}
