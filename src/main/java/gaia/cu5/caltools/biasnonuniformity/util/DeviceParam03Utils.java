/*
 * Fills a DeviceParam03 with default values for its CCD device, taken from a GBIN file of
 * reference records. On the first call the records are loaded into a static map keyed by Device.
 * The file at a path relative to the working directory is tried first, then the same path as a
 * classpath resource. copyDefaultDeviceParameters then finds the target's device from its row and
 * strip codes and copies that record's fields onto the target.
 */
package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to handle {@link DeviceParam03} parameters.
 * 
 */
public class DeviceParam03Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceParamUtils.class);

    // Default device parameters, read from this file if present, otherwise from the classpath resource
    private static final String FALL_BACK_DEV_PARAMS = "data/pemnu/DeviceParam03_C5CAL-865_2.gbin";

    /**
     * Filled lazily by initialiseDefaultDeviceParamMap, with one record per row/strip Device.
     */
    private static final Map<Device, DeviceParam03> DEFAULT_DEVICE_PARAM_MAP = new EnumMap<>(Device.class);    
    
    
    /**
     * Copies typical default device parameters from the default file, if it exists.
     * @param deviceParam Device parameters to initialise using file values if available
     * @return True if device parameters have been successfully initialised
     * using default values, false otherwise.
     */
    public static boolean copyDefaultDeviceParameters(DeviceParam03 deviceParam){
        // An empty map triggers a load. If loading failed or found no records, the map stays empty
        // and loading is tried again on the next call.
        if (DEFAULT_DEVICE_PARAM_MAP.isEmpty()){
            initialiseDefaultDeviceParamMap();
        }
        // The lookup key is built from the target's current row and strip codes, so the caller
        // must set these before calling.
        Device device = Device.of(CCD_ROW.getCcdRow(deviceParam.getCcdRow()), CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip()));

        if (DEFAULT_DEVICE_PARAM_MAP.containsKey(device)){
            DeviceParam03 devParDefault = DEFAULT_DEVICE_PARAM_MAP.get(device);
            
            // Every listed field of the target, row and strip included, takes the default's value;
            // fields not listed here keep their values.
            deviceParam.setAcMax(devParDefault.getAcMax());
            deviceParam.setAcMin(devParDefault.getAcMin());
            deviceParam.setAlMax(devParDefault.getAlMax());
            deviceParam.setAlMin(devParDefault.getAlMin());
            deviceParam.setBinningAc(devParDefault.getBinningAc());
            deviceParam.setBinningAl(devParDefault.getBinningAl());
            deviceParam.setCcdRow(devParDefault.getCcdRow());
            deviceParam.setCcdStrip(devParDefault.getCcdStrip());
            deviceParam.setCommonBaseline(devParDefault.getCommonBaseline());
            deviceParam.setCreationDate(devParDefault.getCreationDate());
            deviceParam.setEndTime(devParDefault.getEndTime());
            deviceParam.setFlushes(devParDefault.getFlushes());
            deviceParam.setGain(devParDefault.getGain());
            deviceParam.setGlitches(devParDefault.getGlitches());
            deviceParam.setIntraTdiPhaseAnomaly(devParDefault.getIntraTdiPhaseAnomaly());
            deviceParam.setIsMeasured(devParDefault.getIsMeasured());
            deviceParam.setIsNormalised(devParDefault.getIsNormalised());
            deviceParam.setOrigin(devParDefault.getOrigin());
            deviceParam.setSolutionId(devParDefault.getSolutionId());
            deviceParam.setStartTime(devParDefault.getStartTime());
            deviceParam.setStatus(devParDefault.getStatus());
            return true;
        }    
        else {
            // No default exists for this device, which also happens whenever loading failed.
            return false;
        }
    } 
    
    
    /**
     * Initialises device parameters from default file. It is then assumed 
     * that each default device parameter contains all the required info 
     * for a different {@link CCD_STRIP}/{@link CCD_ROW} pair.
     */
    private static void initialiseDefaultDeviceParamMap(){
        try {
            Collection<DeviceParam03> devParList = new ArrayList<>();
            // A relative path, resolved against the process working directory, so a local file
            // overrides the packaged resource.
            File fallBackFile = new File(FALL_BACK_DEV_PARAMS);
            if ( fallBackFile.exists() ){
                devParList = IOUtil.readGbin(fallBackFile, DeviceParam03.class);
            } else {
                // The leading slash makes the lookup absolute from the classpath root rather than
                // relative to DeviceParam03's package.
                InputStream is = DeviceParam03.class.getResourceAsStream("/" + FALL_BACK_DEV_PARAMS);
                GbinReader<DeviceParam03> reader = GbinFactory.getGbinReader(is);
                reader.readAllToList(devParList);
            }
            for (DeviceParam03 devPar : devParList){
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(devPar.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(devPar.getCcdStrip());
                Device device = Device.of(ccdRow, ccdStrip);
                // If two records share a device, the later one read replaces the earlier.
                DEFAULT_DEVICE_PARAM_MAP.put(device, devPar);
            }
        } catch (GaiaException e) {
            // Only GaiaException is caught. It is logged, and loading is tried again on the next
            // call.
            LOGGER.error("Could not initialise default device parameter map: " + e.getMessage());
        }
    }
    
}
