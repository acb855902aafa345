/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;

public interface CcdSaturationLibrary extends ODCLibrary {
    CcdPerformance[] getCcdPerformanceRecords();
    CcdSaturation[] getCcdSaturationRecords();
    void setCcdPerformanceRecords(CcdPerformance[] ccdPerformanceRecords);
    void setCcdSaturationRecords(CcdSaturation[] ccdSaturationRecords);
}
