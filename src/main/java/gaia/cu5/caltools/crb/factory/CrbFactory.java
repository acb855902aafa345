package gaia.cu5.caltools.crb.factory;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordHandler;
import gaia.cu5.caltools.crb.manager.ApBackgroundManager;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
import gaia.cu5.caltools.crb.manager.CiProfileManager;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Convenience factory for the CRBackground framework.
 */
public class CrbFactory extends GaiaFactory {

    /**
     * Creates a new BackgroundManager out of already existing Managers
     * @param apBkgManager
     * @param crBkgManager
     * @param injectionBkgManager
     * @return
     */
    public static BackgroundManager getNewBackgroundManager(ApBackgroundManager apBkgManager, CrBackgroundManager crBkgManager, CiProfileManager injectionBkgManager){
        return new BackgroundManager(apBkgManager, crBkgManager, injectionBkgManager);
    }
    
    /**
     * Creates a new BackgroundManager out of object containing the data needed to generate the manager.
     * Maps keyed by applicability time are created for CrBackgroundLibrary and CiProfileLibrary.
     * @param apBkgRecs Collection containing all the AP background records for this run
     * @param crLibraries The ordered array of CrBackgroundLibraries
     * @param crLibrariesApplicabilityTimes The times at which such libraries are applicable
     * @param ciLibraries The ordered array of CiProfileLibrary
     * @param ciLibrariesApplicabilityTimes The times at which such libraries are applicable
     * @return
     * @throws GaiaInvalidDataException 
     */
    public static BackgroundManager getNewBackgroundManager(
            Collection<? extends ApBackgroundRecordDt> apBkgRecs,
            CrBackgroundLibrary[] crLibraries, long[] crLibrariesApplicabilityTimes,
            CiAcProfileLibrary[] ciLibraries, long[] ciLibrariesApplicabilityTimes)
            throws GaiaInvalidDataException{
        // Records are wrapped into handlers before the manager is built; an empty collection
        // yields a manager with no handlers.
        ApBackgroundManager apBkgManager = CrbFactory.getNewApBackgroundManager(apBkgRecs.toArray(new ApBackgroundRecordDt[0]));
        // TreeMap keeps libraries sorted by applicability time whatever order the arrays come in;
        // a repeated time keeps only the last library given for it.
        Map<Long,CrBackgroundLibrary> crTl = new TreeMap<>(); 
        int i1;
        // The loop is driven by the times array, so crLibraries must be at least as long or an
        // ArrayIndexOutOfBoundsException is thrown; extra libraries are ignored.
        for (i1=0; i1<crLibrariesApplicabilityTimes.length; i1++){
            crTl.put(crLibrariesApplicabilityTimes[i1], crLibraries[i1]);
        }
        CrBackgroundManager crBkgManager = new CrBackgroundManager(crTl);
        Map<Long,CiAcProfileLibrary> ciTl = new TreeMap<>(); 
        // Same pairing rule as above: ciLibraries must hold at least one entry per applicability
        // time.
        for (i1=0; i1<ciLibrariesApplicabilityTimes.length; i1++){
            ciTl.put(ciLibrariesApplicabilityTimes[i1], ciLibraries[i1]);
        }
        CiProfileManager injectionManager = new CiProfileManager(ciTl);
        
        return new BackgroundManager(apBkgManager, crBkgManager, injectionManager);
    }
    
    /**
     * Creates a new BackgroundManager out of object containing the data needed to generate the manager.
     * Lists are created for CrBackgroundLibrary and CiProfileLibrary.
     * @param apBkgRecs Collection containing all the AP background records for this run
     * @param crLibraries The ordered array of CrBackgroundLibraries
     * @param ciLibraries The ordered array of CiProfileLibrary
     * @return
     */
    public static BackgroundManager getNewBackgroundManager(
            Collection<? extends ApBackgroundRecordDt> apBkgRecs,
            CrBackgroundLibrary[] crLibraries, CiAcProfileLibrary[] ciLibraries) {
        
        ApBackgroundManager apBkgManager = CrbFactory.getNewApBackgroundManager(apBkgRecs.toArray(new ApBackgroundRecordDt[0]));
        // Unlike the time-keyed overload, the libraries are kept in array order with no times
        // attached, and duplicates are kept.
        List<CrBackgroundLibrary> crLibs = new ArrayList<>();
        
        for (CrBackgroundLibrary lib : crLibraries) crLibs.add(lib);
        CrBackgroundManager crBkgManager = new CrBackgroundManager(crLibs);
        List<CiAcProfileLibrary> ciLibs = new ArrayList<>();
        
        for (CiAcProfileLibrary lib : ciLibraries) ciLibs.add(lib);
        CiProfileManager injectionManager = new CiProfileManager(ciLibs);
        
        return new BackgroundManager(apBkgManager, crBkgManager, injectionManager);
    }
    
    /**
     * Creates a new ApBackgroundManager out of handlers.
     * @param handlers
     * @return
     */
    public static ApBackgroundManager getNewApBackgroundManager(ApBackgroundRecordHandler... handlers) {
        return new ApBackgroundManager(handlers);
    }
    
    /**
     * Creates a new ApBackgroundManager out of records.
     * @param records
     * @return
     */
    public static ApBackgroundManager getNewApBackgroundManager(ApBackgroundRecordDt... records) {
        return new ApBackgroundManager(ApBackgroundRecordUtils.asHandlers(records));
    }
    
    /**
     * Creates a new ApBackgroundManager out of records.
     * @param records
     * @return
     */
    public static ApBackgroundManager getNewApBackgroundManager(Collection<? extends ApBackgroundRecordDt> records) {
        // Same as the varargs overload; the collection is copied into an array first.
        return new ApBackgroundManager(ApBackgroundRecordUtils.asHandlers(records.toArray(new ApBackgroundRecordDt[0])));
    }
    
}
