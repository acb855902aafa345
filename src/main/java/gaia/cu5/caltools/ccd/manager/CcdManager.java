package gaia.cu5.caltools.ccd.manager;

/**
 * This is a wrapper on top of all CCD calibration managers needed for CCD calibration activities.
 *
 */
public class CcdManager
{
    /**
     * Both managers are stored as given, and null is not checked here.
     */
    private final CcdHealthLibManager healthLibManager;
    private final CcdSaturationLibManager satLibManager;
    
    public CcdManager(CcdHealthLibManager healthManager, CcdSaturationLibManager satManager)
    {
        this.healthLibManager = healthManager;
        this.satLibManager = satManager;
    }

    /**
     * @return the healthLibManager
     */
    public CcdHealthLibManager getHealthLibManager()
    {
        return this.healthLibManager;
    }

    /**
     * @return the satLibManager
     */
    public CcdSaturationLibManager getSatLibManager()
    {
        return this.satLibManager;
    }
    
    
}
