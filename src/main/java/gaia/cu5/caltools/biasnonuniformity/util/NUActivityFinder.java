package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives NU activity time ranges from VO definitions, both per CCD row and merged across rows by
 * activity index.
 */
public class NUActivityFinder {

    protected Logger logger = LoggerFactory.getLogger(NUActivityFinder.class.getCanonicalName());

    private final Map<Integer, LongRange> actRangesByIndex;
    private final Map<CCD_ROW, List<LongRange>> actRangesByRow;

    // VO pattern names that count as NU activity
    private final String [] patterns = {
            "XP1B", "XP1A", "XP12B", "XP12A", "XP12C",
            
            "AF1B",  "AF12B",  "AF12C",  "AF1A",  "AF12A",  "AF12D",  "XP1D2D",
            "LR10A", "HR10C",  "LR10B",  "HR10A", "LR10C",  "HR10B",  "HR1A",
            "HR1B",  "HR10D"};

    public NUActivityFinder(List<VoDefinition> voDefs) throws GaiaException {

        Set<String> patternSet = new HashSet<>();

        for (String pattern : patterns)
            patternSet.add(pattern);

        // Build up a map of NU activity per row to see if they are all in sync
        // Timeline for each row, where the long key is a timestamp (OBMT, ns)
        // and the boolean indicates whether NU activity starts AFTER that OBMT ns
        Map<CCD_ROW, TreeMap<Long, Boolean>> actTimelines = new EnumMap<>(CCD_ROW.class);

        actRangesByRow   = new EnumMap<>(CCD_ROW.class);
        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            actTimelines.put(ccdRow, new TreeMap<>());
            // Initialise list of ranges for this row
            actRangesByRow.put(ccdRow, new ArrayList<>());
        }
        
        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();
        
        for (VoDefinition voDefinition : voDefs) {
            
            String voPatternName = cdbManager.getVoPatternName(voDefinition);
                        
            CCD_ROW ccdRow = CCD_ROW.getCcdRow(voDefinition.getCcdRow());
            long obmtStartNs = voDefinition.getTimeStart();
            
            boolean isNuActivity = patternSet.contains(voPatternName);
        
            // An NU activity ends only where a non-NU VO starts. An NU run still active at the
            // last entry of a row produces no range.
            actTimelines.get(ccdRow).put(obmtStartNs, isNuActivity);
            
            if (isNuActivity) {
                logger.info(ccdRow + " " + voPatternName +
                        " startRev = " + TimeUtil.getObmtRev(obmtStartNs) +
                        " endRev = "   + TimeUtil.getObmtRev(voDefinition.getTimeEnd()));
            }
        }

        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            logger.info("****************** " + ccdRow + " NU ACTIVITIES ********************");
            
            TreeMap<Long, Boolean> timeline = actTimelines.get(ccdRow);
            
            long actStartNs = Long.MIN_VALUE;
            long actEndNs   = Long.MIN_VALUE;
            boolean prevIsActive = false;

            for (Map.Entry<Long, Boolean> entry : timeline.entrySet()) {

                long startNs = entry.getKey();
                boolean isActive = entry.getValue();

                // Consecutive NU VOs merge into one activity, since only transitions open or close
                // a range.
                if (isActive && !prevIsActive) { // The start of an activity
                    actStartNs = startNs;
                }
                if (!isActive && prevIsActive) { // The end of an activity

                    // The end is inclusive, one ns before the next VO. An NU start at 1000
                    // followed by a non-NU start at 5000 gives [1000, 4999].
                    actEndNs = startNs - 1;

                    LongRange range = new LongRange(actStartNs, actEndNs);

                    List<LongRange> actList = actRangesByRow.get(ccdRow);

                    // Add the range to our per-row list
                    int actIndex = actList.size();
                    actList.add(range);

                    logger.info("Activity #" + actIndex + " " + ccdRow + " range = " + TimeUtil.getObmtRev(range.getMinimumLong()) + " " + TimeUtil.getObmtRev(range.getMaximumLong()));
                }

                prevIsActive = isActive;
            }
        }

        logger.info("------------ ALL ROW NU ACTIVITY RANGES -------------");
        
        actRangesByIndex = new TreeMap<>();
        // Activities are paired across rows by position, using ROW1's count. Every other row needs
        // at least that many ranges, or get(activityIdx) throws IndexOutOfBoundsException.
        int numAct = actRangesByRow.get(CCD_ROW.ROW1).size();

        for (int activityIdx = 0; activityIdx < numAct; activityIdx++) {

            long start = Long.MAX_VALUE;
            long end   = Long.MIN_VALUE;

            for (CCD_ROW ccdRow : CCD_ROW.values()) {
                LongRange range = actRangesByRow.get(ccdRow).get(activityIdx);
                if (range.getMinimumLong() < start)
                    start = range.getMinimumLong();
                if (range.getMaximumLong() > end)
                    end = range.getMaximumLong();
            }

            // The merged range spans the earliest start to the latest end. Row ranges [100, 200]
            // and [120, 250] give [100, 250].
            actRangesByIndex.put(activityIdx, new LongRange(start, end));
            logger.info("Activity #" + activityIdx + " Range = " + TimeUtil.getObmtRev(start) + " to " + TimeUtil.getObmtRev(end) + " rev");
        }
    }
    
    /**
     * Gets whether there is a NU activity at the given obmtNs, if so returns index of that activity.<br>
     * Returns: 0, 1, 2, 3, ..., -1
     * 
     * @param obmt
     * @return activity index as held in the actRangesByIndex map here, or -1 if none
     */
    public int getActivityIndex(long obmt) {
        
        // Scans in index order, so overlapping merged ranges resolve to the lowest index.
        for (Map.Entry<Integer, LongRange> entry : actRangesByIndex.entrySet()) {
            if (entry.getValue().containsLong(obmt)) {
                return entry.getKey();
            }
        }
        
        return -1;
    }
    
    /**
     * Get an general NU activity range. 
     * 
     * This will be the earliest start time and the latest end time for that activity across all CCD rows.
     * 
     * @param activityIndex
     * @return range
     */
    public LongRange getActivityOBMTRange(int activityIndex) {
        // Returns null for an index with no activity.
        return actRangesByIndex.get(activityIndex);
    }

    /**
     * Get CCD row specific NU activity range.
     * 
     * @param activityIndex
     * @param ccdRow
     * @return range
     */
    public LongRange getActivityOBMTRange(int activityIndex, CCD_ROW ccdRow) {
        // Throws IndexOutOfBoundsException if this row has no activity at that index.
        return actRangesByRow.get(ccdRow).get(activityIndex);
    }
    
    /**
     * Gets all general NU activity ranges, where this is the earliest start time and the latest end time across all CCD rows
     * 
     * @return map of range (OBMT) keyed by activity index
     */
    public Map<Integer, LongRange> getActivityOBMTRanges() {
        return actRangesByIndex;
    }
}
