/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dmimpl.ODCLibraryImpl;

public class CrBackgroundLibraryImpl extends ODCLibraryImpl implements gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary {
    private CrBackgroundRecordDt[] crBackgroundRecords;
    public CrBackgroundRecordDt[] getCrBackgroundRecords() {
        return crBackgroundRecords;
    }
    public void setCrBackgroundRecords(CrBackgroundRecordDt[] crBackgroundRecords) {
        this.crBackgroundRecords = crBackgroundRecords;
    }
}
