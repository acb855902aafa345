/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util;

import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.dal.Store;
import gaia.cu1.tools.dal.file.FileStore;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.calibration.data.impl.CdbDataManagerImpl;
import gaia.cu1.tools.satellite.sws.SwsDataManager;
import gaia.cu1.tools.satellite.sws.impl.SwsDataManagerImpl;
import gaia.cu1.tools.util.solutionid.SolutionIdTracker;

/** Central factory of the shared services and of data-model instances. */
public class GaiaFactory implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private static final Store STORE = new FileStore();
    private static final Tracker TRACKER = new Tracker();

    public GaiaFactory() {
    }

    /** The shared calibration-database service. */
    public static CdbDataManager getCdbDataManager() throws GaiaException {
        return Services.CDB;
    }

    /** The shared window-strategy service. */
    public static SwsDataManager getSwsDataManager() throws GaiaException {
        return Services.SWS;
    }

    /**
     * A new instance of the implementation of a data-model type; it takes the default solution id
     * if one was set. The flag is not used.
     */
    public static <T> T getInstance(boolean flag, Class<T> type) throws GaiaException {
        T obj;
        try {
            obj = ObjectFactory.getImplementingClass(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new GaiaException("Cannot make an instance of " + type.getName(), e);
        }
        long defaultId = TRACKER.defaultSolutionId;
        if (defaultId != 0 && obj instanceof GaiaRoot) {
            ((GaiaRoot) obj).setSolutionId(defaultId);
        }
        return obj;
    }

    public static SolutionIdTracker getSolutionIdTracker() {
        return TRACKER;
    }

    public static Store getStore() {
        return STORE;
    }

    /** The services, made on first use. */
    private static final class Services {
        static final CdbDataManager CDB = new CdbDataManagerImpl();
        static final SwsDataManager SWS = new SwsDataManagerImpl();
    }

    /** Keeps the solution id given to new data-model instances. */
    private static final class Tracker implements SolutionIdTracker, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private volatile long defaultSolutionId;

        @Override
        public void setDefaultSolutionId(long id) {
            defaultSolutionId = id;
        }
    }
}
