/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dmimpl.ODCLibraryImpl;

public class CiAcProfileLibraryImpl extends ODCLibraryImpl implements gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary {
    private CiProfileRecordDt[] ciProfileRecords;
    public CiProfileRecordDt[] getCiProfileRecords() {
        return ciProfileRecords;
    }
    public void setCiProfileRecords(CiProfileRecordDt[] ciProfileRecords) {
        this.ciProfileRecords = ciProfileRecords;
    }
}
