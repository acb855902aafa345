package gaia.cu5.caltools.bias.factory;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Factory to create bias manager object.
 * 
 */
public final class BiasFactory extends GaiaFactory {

    /**
     * Creates a new BiasPrescanManager
     * 
     * @param recs
     *            Bias prescan records
     * @return BiasPrescanManager with all the Bias records loaded in
     */
    public static <T extends BiasRecordDt> BiasPrescanManager getNewBiasPrescanManager(Collection<T> recs) {
        
        return new BiasPrescanManager(recs);
    }
        
    /**
     * Creates a new BiasManager using prescan mitigation only
     * 
     * @param recs
     *            Bias prescan records
     * @return BiasManager with all the Bias records loaded in
     */
    public static <T extends BiasRecordDt> BiasManager getNewBiasManager(Collection<T> recs) {
        
        // A null non-uniformity manager is passed, so this manager holds prescan records only.
        BiasManager bm = new BiasManager(getNewBiasPrescanManager(recs), null,
        		BiasMitigationType.PRESCAN);
        
        return bm;
    }
    

    /**
     * Creates a new BiasManager
     * 
     * @param biasNuLibs
     * @param biasNuApplicTimes
     * @param biasRecs
     * @param objectLogsAfXp 
     * @param acShifts 
     * @param pemNuErrorPropagation
     * @return BiasManager with all the Bias records (prescan and preparation
     * for flat field calibration model in particular) loaded in
     * @throws GaiaException
     *  */
    public static <T extends BiasRecordDt> BiasManager getNewBiasManager(BiasNUCalibrationLibrary[] biasNuLibs,
    		long[] biasNuApplicTimes, Collection<T> biasRecs, Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean pemNuErrorPropagation) throws GaiaException {

        // Determine type
    	List<DeviceParam03> dParams = new ArrayList<>();
    	// Null libraries are tolerated here, unlike in the four-argument overload.
    	if (biasNuLibs != null) {
    		for (BiasNUCalibrationLibrary lib : biasNuLibs) {
    			dParams.addAll(Arrays.asList(lib.getDeviceParameters()));
    		}
    	}
        // The type is worked out before any manager is built, and it is null when there are no
        // bias records.
        BiasMitigationType type = getBiasMitigationType(dParams, biasRecs, objectLogsAfXp, acShifts);
        
        // Create Bias prescan manager
        BiasPrescanManager psManager = getNewBiasPrescanManager(biasRecs);

        // Create BiasNUManager
        BiasNuManager<DeviceParam03> nuManager = BiasNonUniformityFactory.getNewBiasNuManager(biasNuLibs,
				biasNuApplicTimes, objectLogsAfXp, acShifts, pemNuErrorPropagation);

        BiasManager bm = new BiasManager(psManager, nuManager, type);

        return bm;
    }  

    
    /**
     * Creates a new BiasManager
     * 
     * @param biasNuLibs
     * @param biasNuApplicTimes
     * @param biasRecs
     * @param pemNuErrorPropagation
     * @return BiasManager with all the Bias records (prescan and preparation
     * for flat field calibration model in particular) loaded in
     * @throws GaiaException
     *  */
    public static <T extends BiasRecordDt, Y extends DeviceParam03> BiasManager getNewBiasManager(BiasNUCalibrationLibrary[] biasNuLibs,
    		long[] biasNuApplicTimes, Collection<T> biasRecs, boolean pemNuErrorPropagation) throws GaiaException {

        // Determine type
    	List<DeviceParam03> dParams = new ArrayList<>();
    	// biasNuLibs must not be null here, or this loop throws NullPointerException.
    	for (BiasNUCalibrationLibrary lib : biasNuLibs) {
    	    dParams.addAll(Arrays.asList(lib.getDeviceParameters()));
    	}
        // Null object logs and AC shifts mean the type can be at most
        // PRESCAN_AND_PARTIAL_NON_UNIFORMITY.
        BiasMitigationType type = getBiasMitigationType(dParams, biasRecs, null, null);

        BiasManager manager;
        // With no bias records, the manager is built without a prescan manager and the type passed
        // in is null.
        if (biasRecs == null || biasRecs.isEmpty()) {

        	// Create BiasNUManager without the biasPrescanManager
            manager = new BiasManager(null, BiasNonUniformityFactory.getNewBiasNuManager(biasNuLibs,
        				biasNuApplicTimes, null, null, pemNuErrorPropagation), type);
        }
        else {

            // Create Bias prescan manager
            BiasPrescanManager psManager = getNewBiasPrescanManager(biasRecs);

            // Create BiasNUManager
            BiasNuManager<DeviceParam03> nuManager = BiasNonUniformityFactory.getNewBiasNuManager(biasNuLibs,
    				biasNuApplicTimes, null, null, pemNuErrorPropagation);

            manager = new BiasManager(psManager, nuManager, type);
        }
        
        return manager;
    }
    
    /**
     * Creates a new BiasManager
     * 
     * @param biasRecs
     * @param acShifts
     * @param objectLogs
     * @param biasNuLibs
     * @param biasNuApplicTimes
     * @param biasMitigationType
     * @return BiasManager with all the Bias records (prescan and preparation
     *         for flat field calibration model in particular) loaded in
     * @throws GaiaException
     */
	public static <T extends BiasRecordDt, Y extends DeviceParam03> BiasManager getNewBiasManager(
    		List<T> biasRecs, List<AcShifts> acShifts, List<ObjectLogAFXP> objectLogs,
    		BiasNUCalibrationLibrary[] biasNuLibs, long[] biasNuApplicTimes, BiasMitigationType biasMitigationType) throws GaiaException {

		// A null type is rejected here, so the switch below never sees null.
		if (biasMitigationType == null) {
			throw new CalibrationToolsInvalidDataException("Unknown mitigation type");
		}
		
		switch(biasMitigationType) {
			case PRESCAN:
				return getNewBiasManager(biasRecs);
			case PRESCAN_AND_PARTIAL_NON_UNIFORMITY:
				// Partial mode passes no object logs or AC shifts to the non-uniformity manager,
				// and error propagation is off.
				return getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecs, false);
			case PRESCAN_AND_FULL_NON_UNIFORMITY:
				// Full mode also turns error propagation off.
				return getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecs, objectLogs, acShifts, false);
			default:
				throw new GaiaException("BiasMitigationType is unknown!!" + biasMitigationType);
		}
	}
	
	
	/**
	 * Sets up type of Bias Mitigation that can be implemented based on input
	 * 
	 * @param dParams the device parameters of any non-uniformity correction available
	 * @param biasRecs available prescan bias records
	 * @param objectLogsAfXp any AF over-X object log information
	 * @param acShifts any AC shift data available
	 * @return the type of Bias Mitigation
	 */
    public static <Y extends DeviceParam03, T extends BiasRecordDt> BiasMitigationType getBiasMitigationType(
    		Collection<Y> dParams, Collection<T> biasRecs, Collection<ObjectLogAFXP> objectLogsAfXp,
    		Collection<AcShifts> acShifts) {
    	BiasMitigationType type = null;
        
        // The checks run in order: no records means no type; records without device parameters
        // mean PRESCAN; a missing or empty object-log or AC-shift collection means partial;
        // otherwise full.
        if (biasRecs == null || biasRecs.isEmpty()) {

        	// No mitigation can be performed
        	type = null;
        }
        else if (dParams == null || dParams.isEmpty()) {
        	
        	// Bias prescan records only
        	type = BiasMitigationType.PRESCAN;
        } else if (objectLogsAfXp == null || objectLogsAfXp.isEmpty() || acShifts == null || acShifts.isEmpty()) {

            	// Partial bias FF corrections
	        	type = BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY;
        } else {

            	// Full bias FF corrections 
	        	type = BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY;
        }
        // Null is returned when no bias records are given, and callers must handle that.
        return type;
    }
}
