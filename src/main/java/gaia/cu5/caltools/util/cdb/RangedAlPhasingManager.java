package gaia.cu5.caltools.util.cdb;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dm.GModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuMode;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RangedAlPhasingManager will pre-load the AL phasings for a given time range.
 * 
 */
public class RangedAlPhasingManager {
    
    protected Logger logger = LoggerFactory.getLogger(RangedAlPhasingManager.class);
    
    // TimeLine containing the long[] for each CCD_ROW
    private Map<CCD_ROW, FastTimeLine<long[]>> alPhasingTimeLineMap;

    private final long startObmt;
    private final long endObmt;
    
    /**
     * Times before this revolution are clamped to it when AL phasing is read from the CDB.
     */
    private final long earliestSupportedObmt = TimeUtil.getApproxObmtNsFromRev(194);
    
    /**
     * Constructs a RangedAlPhasingManager using the range in time provided.
     * 
     * @param startObmt
     * @param endObmt
     */
    public RangedAlPhasingManager(long startObmt, long endObmt) throws GaiaException {
        this.startObmt = startObmt;
        this.endObmt = endObmt;
        
        // All CDB reads happen in the constructor, so construction cost grows with the number of
        // parameter updates in the range.
        computeMaps();
    }
    
    private void computeMaps() throws GaiaException {
        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();
        
        alPhasingTimeLineMap = new EnumMap<CCD_ROW, FastTimeLine<long[]>>(CCD_ROW.class);

        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            // A TreeSet keeps the times sorted and drops duplicates when VpuMode and
            // mode-parameter updates coincide.
            Set<Long> obmts = new TreeSet<Long>();
            // startObmt is always present, so the timeline has an entry covering the very start of
            // the range even when nothing was updated there.
            obmts.add(startObmt);
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, 
                    VpuMode.class, ccdRow, startObmt, endObmt));
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, 
                    GModeDependantParam.class, ccdRow, startObmt, endObmt));
            SortedMap<Long, long[]> data = new TreeMap<Long, long[]>();
            
            for (Long af1Obmt : obmts) {
                // Update start times earlier than the range are dropped; the entry at startObmt
                // already covers that period.
                if (af1Obmt < startObmt) {
                    continue;
                }
                
                /*
                 * Check the specified OBMT/time against the range we support.
                 * If it is too early, then use the earliest supported value
                 * instead. Do this until GT-2589 is fixed.
                 */
                long obmtForAlPhas = af1Obmt;
                if (af1Obmt < earliestSupportedObmt) {
                    obmtForAlPhas = earliestSupportedObmt;
                    logger.warn(
                            "Specified OBMT [" + af1Obmt + " ns] is before the range supported by the "
                            + "CdbDataManager [GT-2589]; using " + earliestSupportedObmt + " ns " 
                            + "to access AL phasing.");
                }
                
                // Indexed by strip number minus 1. Strips absent from this row stay 0.
                long[] alPhasing = new long[CCD_STRIP.values().length];
                for (CCD_STRIP ccdStrip : CCD_STRIP.values()) {
                    // BAM or RVS strips on rows that have none are skipped so that the CDB is
                    // never queried for devices that do not exist.
                    if (absentDevice(ccdRow, ccdStrip)) {
                        continue;
                    }
                    alPhasing[ccdStrip.getCcdStripNumber() - 1] = cdbManager
                            .getAlPhasingOffset(ccdRow, ccdStrip, obmtForAlPhas);
                }
                
                // The entry is keyed by the real time, not the clamped one, so timeline lookups
                // still line up with requested times.
                data.put(af1Obmt, alPhasing);
            }
            
            alPhasingTimeLineMap.put(ccdRow, new FastTimeLine<long[]>(data));
        }
    }
    
    private boolean absentDevice(CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
        boolean absentDevice = false;
        if (ccdStrip.isBam() && !ccdRow.hasBamStrips()) {
            absentDevice = true; 
        } else if (ccdStrip.isRvs() && !ccdRow.hasRvsStrips()) {
            absentDevice = true;
        }
        
        return absentDevice;
    }
    
    /**
     * Returns the (mode-dependent) AL phase for the given {@link CCD_STRIP}
     * at the specified AF1 OBMT.
     * 
     * @param ccdRow {@link CCD_ROW} of interest
     * @param ccdStrip {@link CCD_STRIP} of interest
     * @param af1Obmt AF1 OBMT of interest
     * @return AL phasing
     */
    public long getAlPhasing(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long af1Obmt) throws GaiaException {
        // Both bounds are inclusive; only times inside the preloaded range can be answered.
        if (af1Obmt < startObmt || af1Obmt > endObmt) {
            throw new GaiaException(
                    "Requested time [" + af1Obmt + " ns] is outside the range of this manager " 
                    + "[" + startObmt + " to " + endObmt + " ns]");
        }
        
        FastTimeLine<long[]> timeLine = alPhasingTimeLineMap.get(ccdRow);
        // Looks up the latest entry at or before af1Obmt and indexes it by strip number minus 1,
        // matching the layout built in computeMaps.
        return timeLine.query(af1Obmt)[ccdStrip.getCcdStripNumber()-1];
    }
}
