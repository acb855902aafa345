/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

public interface SwsDataManager {
    SwsInfo getSwsInfo(long p0, FOV p1, CCD_ROW p2, CCD_STRIP p3, byte p4);
    SwsInfo getSwsInfo(long p0, FOV p1, CCD_ROW p2, CCD_STRIP p3, byte p4, boolean p5);
    SwsInfo getTransitSwsInfo(long p0, CCD_STRIP p1, byte p2);
    SwsInfo getTransitSwsInfo(long p0, CCD_STRIP p1, byte p2, boolean p3);
}
