/*
 * Finds the time ranges of SCTI activities from charge injection parameters. For each CCD row, the
 * constructor builds a time-ordered map from each parameter's start time to its AF2 injection
 * duration. It turns each run of SCTI-length injections that ends with a routine-length one into
 * an inclusive range, then merges the ranges that share an index across all rows. All work happens
 * once in the constructor; the getters report which merged activity holds a time and return merged
 * or per-row ranges.
 */
package gaia.cu5.caltools.cti.util;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TCiParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCTIPostscanActivityFinder {

    protected Logger logger = LoggerFactory.getLogger(SCTIPostscanActivityFinder.class.getCanonicalName());

    /**
     * Merged range per activity index, spanning the earliest start and the latest end over all
     * rows.
     */
    private final Map<Integer, LongRange> actRangesByIndex;

    /**
     * Per-row ranges in time order; index n in each list is treated as the same activity.
     */
    private final Map<CCD_ROW, List<LongRange>> actRangesByRow;

    public SCTIPostscanActivityFinder(List<CiParam> ciParams) throws GaiaException {

        // TreeMap keeps entries ordered by start time, and a later parameter with the same start
        // time replaces the earlier one.
        Map<CCD_ROW, TreeMap<Long, Short>> actTimelines = new EnumMap<>(CCD_ROW.class);

        actRangesByRow = new EnumMap<>(CCD_ROW.class);

        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            actTimelines.put(ccdRow, new TreeMap<>());
            actRangesByRow.put(ccdRow, new ArrayList<>());
        }

        // Only the AF2 strip's injection duration is used to classify each parameter.
        CCD_STRIP refCcdStrip = CCD_STRIP.AF2;

        for (CiParam ciParam : ciParams) {
            CCD_ROW ccdRow = CCD_ROW.getCcdRow(ciParam.getCcdRow());

            TCiParam devCiParam = ciParam.getCiParam()[refCcdStrip.getCcdStripNumber()];

            short duration = devCiParam.getDuration();
            long timeStart = ciParam.getTimeStart();

            actTimelines.get(ccdRow).put(timeStart, duration);
        }

        for (Entry<CCD_ROW, TreeMap<Long, Short>> rowEntry : actTimelines.entrySet()) {
            CCD_ROW ccdRow = rowEntry.getKey();
            TreeMap<Long, Short> durTl = rowEntry.getValue();

            logger.info("****************** " + ccdRow + " SCTI ACTIVITIES ********************");

            List<LongRange> activityRanges = new ArrayList<>();

            boolean active = false;
            long activityStartNs = Long.MAX_VALUE;

            int actIndex = 0;

            // An activity starts at the first SCTI charge injection and ends just before routine injection resumes
            for (Entry<Long, Short> entry : durTl.entrySet()) {
                Long timeStartNs = entry.getKey();
                Short duration = entry.getValue();

                // A further SCTI entry while already active does not move the start.
                if ((duration == SCTI_CI_DURATION) && !active) {
                    active = true;
                    activityStartNs = timeStartNs;
                }

                if (active && (duration == ROUTINE_CI_DURATION)) {
                    active = false;
                    // Example: SCTI injections at 100 and 200 followed by a routine one at 300
                    // give the range [100, 299]; an activity still open when the timeline ends is
                    // not recorded.
                    long activityEndNs = timeStartNs - 1;
                    activityRanges.add(new LongRange(activityStartNs, activityEndNs));

                    logger.info("Activity #" + actIndex + " " + ccdRow + " range = " + TimeUtil.getObmtRev(activityStartNs)
                            + " " + TimeUtil.getObmtRev(activityEndNs));
                    actIndex++;
                }
            }

            actRangesByRow.put(ccdRow, activityRanges);

        }


        logger.info("------------ ALL ROW SCTI ACTIVITY RANGES -------------");

        actRangesByIndex = new TreeMap<>();

        // The number of merged activities comes from ROW1, and each row's list is read at every
        // index below that count.
        int numAct = actRangesByRow.get(CCD_ROW.ROW1).size();

        for (int activityIdx = 0; activityIdx < numAct; activityIdx++) {

            long start = Long.MAX_VALUE;
            long end = Long.MIN_VALUE;

            for (CCD_ROW ccdRow : CCD_ROW.values()) {
                LongRange range = actRangesByRow.get(ccdRow).get(activityIdx);

                if (range.getMinimumLong() < start) {
                    start = range.getMinimumLong();
                }

                if (range.getMaximumLong() > end) {
                    end = range.getMaximumLong();
                }
            }

            actRangesByIndex.put(activityIdx, new LongRange(start, end));
            logger.info("Activity #" + activityIdx + " Range = " + TimeUtil.getObmtRev(start) + " to "
                    + TimeUtil.getObmtRev(end) + " rev");

        }

    }

    public int getActivityIndex(long obmt) {

        for (Entry<Integer, LongRange> entry : actRangesByIndex.entrySet()) {
            // Ranges are inclusive at both ends, and the lowest index whose range holds obmt wins;
            // -1 means no activity holds it.
            if (entry.getValue().containsLong(obmt)) {
                return entry.getKey();
            }
        }
        
        return -1;
    }

    public LongRange getActivityOBMTRange(int activityIndex) {
        return actRangesByIndex.get(activityIndex);
    }

    public LongRange getActivityOBMTRange(int activityIndex, CCD_ROW ccdRow) {
        return actRangesByRow.get(ccdRow).get(activityIndex);
    }

    public Map<Integer, LongRange> getActivityOBMTRanges() {
        return actRangesByIndex;
    }
    
    /**
     * Injection durations for the AF2 strip: 255 marks an SCTI injection and 4 a routine one.
     */
    private final static short SCTI_CI_DURATION = 255;
    private final static short ROUTINE_CI_DURATION = 4;
    
}
