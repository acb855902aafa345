/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Window strategy of a window of a class on a strip at an AF1 OBMT [ns], or of a transit (its id gives the time,
 * FOV and row). The wide flag chooses the layout of AF2-AF9 windows; other strips have one. The implementation is
 * impl.SwsDataManagerImpl.
 */
public interface SwsDataManager {
    SwsInfo getSwsInfo(long af1Obmt, FOV fov, CCD_ROW row, CCD_STRIP strip, byte windowClass) throws GaiaException;
    SwsInfo getSwsInfo(long af1Obmt, FOV fov, CCD_ROW row, CCD_STRIP strip, byte windowClass, boolean isWide) throws GaiaException;
    SwsInfo getTransitSwsInfo(long transitId, CCD_STRIP strip, byte windowClass) throws GaiaException;
    SwsInfo getTransitSwsInfo(long transitId, CCD_STRIP strip, byte windowClass, boolean isWide) throws GaiaException;
}
