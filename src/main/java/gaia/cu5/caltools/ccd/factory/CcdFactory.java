package gaia.cu5.caltools.ccd.factory;

import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.dm.CcdValidityTimeConfig;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.CcdManager;
import gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager;
import gaia.cu5.caltools.ccd.manager.SampleMaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Factory of CCD-related objects and utility methods.
 */
public final class CcdFactory extends GaiaFactory {
    /**
     * Class logger
     */
    protected static final Logger logger = LoggerFactory.getLogger(CcdFactory.class.getCanonicalName());

    /**
     * Get a new instance of CcdManager preloaded with the required libraries for a specific
     * validity-time range.
     * 
     * @param config
     *            Validity time range configuration
     * @return new CcdManager instance, preloaded with the required libraries.
     * @throws GaiaInvalidDataException
     */
    public static final CcdManager getNewCcdManager(final CcdValidityTimeConfig config) throws GaiaInvalidDataException {

        // Index 0 holds the health-library buffer size and index 1 the saturation one; the two
        // constructors below depend on that order.
        final int[] bufferSizes = getBufferSizes();

        final CcdHealthLibManager healthManager = new CcdHealthLibManager(config.getHealthLibs(), bufferSizes[0]);

        final CcdSaturationLibManager satManager = new CcdSaturationLibManager(config.getSatLibs(), bufferSizes[1]);

        return new CcdManager(healthManager, satManager);
    }

    /**
     * Get a new instance of SampleMaskManager preloaded with the required libraries for a
     * specific validity-time range.
     * 
     * @param config
     *            Validity time range configuration
     * @param biasManager
     *            Bias manager
     * @return new SampleMaskManager instance, preloaded with the required libraries.
     * @throws GaiaInvalidDataException
     */
    public static final SampleMaskManager getNewSampleMaskManager(final CcdValidityTimeConfig config,
            final BiasManager biasManager) throws GaiaInvalidDataException {

        // A fresh CcdManager is built on every call, so sample mask managers never share health or
        // saturation library buffers.
        final CcdManager ccdManager = getNewCcdManager(config);

        return new SampleMaskManager(ccdManager, biasManager);
    }

    /** Obtains the bufferSizes, attempting to read them from Parameters, default is 2 */
    private static final int[] getBufferSizes() {

        // CcdHealthLibManager buffer size
        int healthBufferSize = 2;
        // The property key is the canonical class name plus ".bufferSize", so renaming or moving
        // CcdHealthLibManager changes the key that is looked up.
        final String healthBufferParamName = CcdHealthLibManager.class.getCanonicalName() + ".bufferSize";
        if (PropertyLoader.isDefined(healthBufferParamName)) {
            // A defined property overrides the default of 2 with no range check, so zero or
            // negative values reach the manager constructor unchanged.
            healthBufferSize = PropertyLoader.getPropertyAsInt(healthBufferParamName);
        } else {
            logger.info("Property with key " + healthBufferParamName + " not found; defaulting to a value of "
                    + healthBufferSize);
        }

        // CcdSaturationLibManager buffer size
        int satBufferSize = 2;
        // The key follows the same naming rule as the health key, with CcdSaturationLibManager as
        // the prefix.
        final String satBufferParamName = CcdSaturationLibManager.class.getCanonicalName() + ".bufferSize";
        if (PropertyLoader.isDefined(satBufferParamName)) {
            satBufferSize = PropertyLoader.getPropertyAsInt(satBufferParamName);
        } else {
            logger.info("Parameter with key " + satBufferParamName + " not found; defaulting to a value of "
                    + satBufferSize);
        }

        return new int[] { healthBufferSize, satBufferSize };
    }
}
