package gaia.cu5.caltools.util.cdb;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.infra.server.FastTimeLine;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RangedDynAlShiftManager will pre-load the {@link DynAlShift} parameter for a
 * given time range.
 * 
 */
public class RangedDynAlShiftManager {

    protected Logger logger = LoggerFactory.getLogger(RangedDynAlShiftManager.class);

    // TimeLine containing the DynAlShift for each CCD_ROW
    private Map<CCD_ROW, FastTimeLine<DynAlShift>> dynAlShiftTimeLineMap;

    private final long startObmt;
    private final long endObmt;

    /**
     * Constructs a RangedDynAlShiftManager using the range in time provided.
     * 
     * @param startObmt
     * @param endObmt
     */
    public RangedDynAlShiftManager(long startObmt, long endObmt) throws GaiaException {
        this.startObmt = startObmt;
        this.endObmt = endObmt;

        computeMaps();
    }

    private void computeMaps() throws GaiaException {
        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();

        dynAlShiftTimeLineMap = new EnumMap<>(CCD_ROW.class);

        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            Set<Long> obmts = new TreeSet<Long>();
            // The range start is always included so every query time inside the range has a
            // preceding entry.
            obmts.add(startObmt);
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, DynAlShift.class, ccdRow,
                startObmt, endObmt));
            
            SortedMap<Long, DynAlShift> data = new TreeMap<>();

            for (Long af1Obmt : obmts) {
                // Update times before the range start are skipped because startObmt already
                // carries the value valid at that moment.
                if (af1Obmt < startObmt) {
                    continue;
                }

                // The DynAlShift valid at each change time is fetched once here, so later queries
                // never go back to the CDB.
                DynAlShift dynAlShift = (DynAlShift) cdbManager.getVpuParameter(DynAlShift.class, ccdRow, af1Obmt,
                    true);

                data.put(af1Obmt, dynAlShift);
            }

            dynAlShiftTimeLineMap.put(ccdRow, new FastTimeLine<DynAlShift>(data));
        }
    }

    /**
     * Returns the dynamic AL Shift for the given {@link CCD_STRIP} at the
     * specified AF1 OBMT.
     * 
     * @param fov {@link FOV} of interest
     * @param ccdRow {@link CCD_ROW} of interest
     * @param ccdStrip {@link CCD_STRIP} of interest
     * @param af1Obmt AF1 OBMT of interest
     * @param af1Ac AF1 AC of interest
     * @return Dynamic AL Shift
     */
    public short getDynAlShift(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip, long af1Obmt, short af1Ac)
            throws GaiaException {
        // Both bounds are inclusive; anything outside the preloaded range is rejected.
        if (af1Obmt < startObmt || af1Obmt > endObmt) {
            throw new GaiaException("Requested time [" + af1Obmt + " ns] is outside the range of this manager " + "["
                + startObmt + " to " + endObmt + " ns]");
        }
        // The shift table only covers XP strips; any other strip would index past it.
        if (!ccdStrip.isXp()) {
            throw new GaiaException("Cannot provide Dynamic AL Shift for non-XP strip: " + ccdStrip);
        }
        
        FastTimeLine<DynAlShift> timeLine = dynAlShiftTimeLineMap.get(ccdRow);
        // The index is relative to BP, so BP maps to 0 and the following XP strip to 1.
        byte xpStrip = (byte) (ccdStrip.getCcdStripNumber() - CCD_STRIP.BP.getCcdStripNumber());
        // The table is indexed by FOV, then XP strip, then the AF1 AC value, which is used
        // directly as the final index.
        return timeLine.query(af1Obmt).getDynAlShift()[fov.getIndex()][xpStrip][af1Ac];
    }
}
