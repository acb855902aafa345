package gaia.cu5.caltools.util.cdb;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TDmaFpaPemConfig;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dm.GModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * CdbUtil is a utility class with various "helper" methods for extracting data
 * from the CDB.
 * 
 */
public abstract class CdbUtil {

    /**
     * Extracts all the dates at which a particular {@link VpuParameter} 
     * has been updated in the CDB
     * 
     * @param cdbManager
     *            {@link CdbDataManager} instance
     * @param paramClass
     *            class for which we want CDB update OBMTs
     * @param ccdRow
     *            {@link CCD_ROW} on which we intend to operate
     * @param startObmt
     *            start of the range with which to constrain the search, in ns
     * @param endObmt
     *            end of the range with which to constrain the search, in ns
     * @return a list of OBMT in the specified range of the dates at which
     *         {@link VpuParameter} has been updated in the cdb
     * @throws GaiaException
     *             
     */
    public static <T extends VpuParameter> List<Long> getVpuParameterUpdateTimes(CdbDataManager cdbManager,
        Class<T> paramClass, CCD_ROW ccdRow, long startObmt, long endObmt) throws GaiaException {

        // The manager returns every version of the parameter valid within the range; only each
        // version's start time is kept.
        ArrayList<T> params = cdbManager.getVpuParameter(paramClass, ccdRow, startObmt, endObmt);

        List<Long> times = new ArrayList<>();
        for (T param : params) {
            // A version that began before startObmt still reports its earlier start time, so
            // callers must be ready for times below the range.
            times.add(param.getTimeStart());
        }

        // Empty when no versions are found in the range; the order is whatever the manager
        // returned.
        return times;
    }
    
    /**
     * Retrieves the permanent gates applicable to the given {@link CCD_ROW}, 
     * {@link CCD_STRIP} at the specified time.
     *
     * @param ccdRow
     * @param ccdStrip
     * @param obmtNs
     * @return a non-null set of {@link CCD_GATE} enums
     * @throws GaiaException
     */
    public static Set<CCD_GATE> getPermanentCcdGates(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long obmtNs)
                throws GaiaException {
        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();
        
        GModeDependantParam gmodeParam = 
                (GModeDependantParam) cdbManager.getVpuParameter(
                        GModeDependantParam.class, ccdRow, obmtNs);
        
        // Only the first mode-dependent entry is consulted, so any further entries in the array
        // never affect the result.
        TModeDependantParam tmodeParam = gmodeParam.getGModeDependantParam()[0];
        
        // The strip number is used directly as the array index, so this assumes the PEM config
        // array has an entry at that position.
        TDmaFpaPemConfig fpaPemConfig = tmodeParam.getFpaPemConfig()[ccdStrip.getCcdStripNumber()];
        
        short codedGate = fpaPemConfig.getGate();
        
        // The short is widened to int with sign extension, but only the lowest 12 bits are
        // examined below.
        return extractPermGates(codedGate);
    }
    
    // Each of the lowest 12 bits of the coded value flags one gate as active
    private static Set<CCD_GATE> extractPermGates(int codedGate) {
        Set<CCD_GATE> gates = EnumSet.noneOf(CCD_GATE.class);
        for (int gateNum=1; gateNum <= 12; gateNum++) {
            // Gate numbers run from 1 to 12, so gate 1 is bit 0; for example, a coded value of 5
            // (binary 101) activates gates 1 and 3.
            int gateMask = 1 << (gateNum-1);
            boolean isActive = (codedGate & gateMask) == gateMask;
            if (isActive) {
                gates.add(CCD_GATE.getCcdGate(gateNum));
            }
        }
        
        // An EnumSet is always returned, empty when no bit is set, never null.
        return gates;
    }
}
