/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util;

import gaia.cu1.tools.dal.Store;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.sws.SwsDataManager;
import gaia.cu1.tools.util.solutionid.SolutionIdTracker;

public class GaiaFactory implements java.io.Serializable {
    public GaiaFactory() {
        // TODO
    }
    public static CdbDataManager getCdbDataManager() {
        throw new UnsupportedOperationException("not yet");
    }
    public static <T> T getInstance(boolean p0, Class<T> p1) throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
    public static SolutionIdTracker getSolutionIdTracker() {
        throw new UnsupportedOperationException("not yet");
    }
    public static Store getStore() {
        throw new UnsupportedOperationException("not yet");
    }
    public static SwsDataManager getSwsDataManager() throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
}
