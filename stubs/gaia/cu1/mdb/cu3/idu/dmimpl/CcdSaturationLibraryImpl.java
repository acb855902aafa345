/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.fl.dmimpl.ODCLibraryImpl;

public class CcdSaturationLibraryImpl extends ODCLibraryImpl implements gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary {
    private CcdPerformance[] ccdPerformanceRecords;
    private CcdSaturation[] ccdSaturationRecords;
    public CcdPerformance[] getCcdPerformanceRecords() {
        return ccdPerformanceRecords;
    }
    public CcdSaturation[] getCcdSaturationRecords() {
        return ccdSaturationRecords;
    }
    public void setCcdPerformanceRecords(CcdPerformance[] ccdPerformanceRecords) {
        this.ccdPerformanceRecords = ccdPerformanceRecords;
    }
    public void setCcdSaturationRecords(CcdSaturation[] ccdSaturationRecords) {
        this.ccdSaturationRecords = ccdSaturationRecords;
    }
}
