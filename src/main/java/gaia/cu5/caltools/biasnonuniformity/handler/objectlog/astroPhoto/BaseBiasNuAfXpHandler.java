package gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogRVS;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.biasnonuniformity.handler.BiasNuHandler;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;
import gaia.cu5.caltools.util.observation.RangedObjectLogAFXPUtils;
import gaia.cu5.caltools.vpu.processor.BaseObjectLogSmAfXpProcessor;
import gaia.cu5.caltools.vpu.processor.af.ObjectLogAfProcessor;
import gaia.cu5.caltools.vpu.processor.xp.ObjectLogXpProcessor;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.Range;

/**
 * Base handler for AF and XP strips: holds the input ObjectLogs, indexes them by the first TDI
 * line of their window, and picks those whose window overlaps a batch of TDI lines. Any other
 * strip is rejected at construction.
 */
public abstract class BaseBiasNuAfXpHandler<T extends DeviceParam> extends BiasNuHandler<T> {

    // Input ObjectLogs
    private final Collection<ObjectLogAFXP> inputObjectLogs;
    // AC Shifts used to correct input ObjectLogs
    private final Collection<AcShifts> inputAcShifts;
    private final AcShiftsHandler inputShiftsHandler;

    protected final BaseObjectLogSmAfXpProcessor objLogProcessor;

    /**
     * Keys are window start TDI lines, possibly snapped down to a nearby existing key; each value
     * lists every ObjectLog filed under that key.
     */
    private final NavigableMap<Long, ArrayList<ObjectLogAFXP>> objLogsIndexMap;
    /**
     * Stays null when the ObjectLog collection is empty; indexing returns early in that case, so
     * it is never used then.
     */
    private RangedObjectLogAFXPUtils objLogUtils;

    protected BaseBiasNuAfXpHandler(T deviceParameter, Collection<ObjectLogAFXP> objectLogsAfXp,
        AcShiftsHandler shiftsHandler, int bufferMultiplierValue) throws GaiaException {

        super(deviceParameter, bufferMultiplierValue);

        if (!device.getCcdStrip().isAf() && !device.getCcdStrip().isXp()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }

        inputObjectLogs = objectLogsAfXp;
        inputAcShifts = new ArrayList<>();
        inputShiftsHandler = shiftsHandler;

        // The processor gets the shifts handler here, whereas the other constructor passes the
        // plain AcShifts collection.
        if (device.getCcdStrip().isAf()) {
            objLogProcessor = new ObjectLogAfProcessor(shiftsHandler, true);
        } else {
            objLogProcessor = new ObjectLogXpProcessor(shiftsHandler, true);
        }

        // The OBMT range needs at least one ObjectLog, so an empty collection leaves objLogUtils
        // unset.
        if (objectLogsAfXp.size() > 0) {
            Range<Long> objLogObmtRangeNs = ObjectLogAFXPUtils.getObjectLogsObmtRangeNs(objectLogsAfXp);
            objLogUtils = new RangedObjectLogAFXPUtils(objLogObmtRangeNs.getMinimum(), objLogObmtRangeNs.getMaximum());
        }

        objLogTdiRange = ObjectLogAFXPUtils.getObjectLogsRange(objectLogsAfXp, device.getCcdStrip());
        // With no ObjectLogs, indexing is skipped and the map stays empty.
        objLogTdiDuration = objLogTdiRange.getMaximum() - objLogTdiRange.getMinimum();

        objLogsIndexMap = new TreeMap<>();
        // Indexing runs last because it needs objLogUtils and the empty map set
        // above.
        try {
            indexObjectLogsInMap();
        } catch (GaiaException e) {
            throw new GaiaRuntimeException("Could not index the ObjectLogs! ", e);
        }

        logger.debug("Full Initialisation | " + device.getCcdRow() + " | " + device.getCcdStrip() + " Handler with "
            + objectLogsAfXp.size() + " ObjectLogs ( AF1 OBMT [tdi] range of " + objLogTdiRange
            + " AF1 OBMT [tdi] duration of " + objLogTdiDuration + ")");
    }

    protected BaseBiasNuAfXpHandler(T deviceParameter, Collection<ObjectLogAFXP> objectLogsAfXp,
        Collection<AcShifts> acShifts, int bufferMultiplierValue) throws GaiaException {
        super(deviceParameter, bufferMultiplierValue);

        if (!device.getCcdStrip().isAf() && !device.getCcdStrip().isXp()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }

        inputObjectLogs = objectLogsAfXp;
        inputAcShifts = acShifts;
        // No handler here, so getAcShifts can only return the collection passed in.
        inputShiftsHandler = null;

        if (objectLogsAfXp.size() > 0) {
            Range<Long> objLogObmtRangeNs = ObjectLogAFXPUtils.getObjectLogsObmtRangeNs(objectLogsAfXp);
            objLogUtils = new RangedObjectLogAFXPUtils(objLogObmtRangeNs.getMinimum(), objLogObmtRangeNs.getMaximum());
        }

        objLogTdiRange = ObjectLogAFXPUtils.getObjectLogsRange(objectLogsAfXp, device.getCcdStrip());
        objLogTdiDuration = objLogTdiRange.getMaximum() - objLogTdiRange.getMinimum();

        if (device.getCcdStrip().isAf()) {
            objLogProcessor = new ObjectLogAfProcessor(inputAcShifts, true);
        } else {
            objLogProcessor = new ObjectLogXpProcessor(inputAcShifts, true);
        }

        objLogsIndexMap = new TreeMap<>();

        try {
            indexObjectLogsInMap();
        } catch (GaiaException e) {
            throw new GaiaRuntimeException("Could not index the ObjectLogs! ", e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Full Initialisation | " + device.getCcdRow() + " | " + device.getCcdStrip()
                + " Handler with " + objectLogsAfXp.size() + " ObjectLogs ( AF1 OBMT [tdi] range of " + objLogTdiRange
                + " AF1 OBMT [tdi] duration of " + objLogTdiDuration + ")");
        }
    }

    @Override
    public Collection<ObjectLogAFXP> getObjectLogsAfXp() {
        return inputObjectLogs;
    }

    @Override
    public Collection<ObjectLogRVS> getObjectLogsRvs() {
        return new ArrayList<>();
    } // Return empty

    @Override
    public Collection<AcShifts> getAcShifts() {

        // An empty shift collection falls back to the handler, which covers the handler-based
        // constructor where the collection is always empty.
        if (inputAcShifts.isEmpty() && inputShiftsHandler != null) {
            return inputShiftsHandler.getAcShifts();
        }

        return inputAcShifts;
    }

    /**
     * Returns the ObjectLogs whose window AL extent overlaps [first line - maxWindowSize, last
     * line]. The lower bound is moved back so that windows starting before the batch but reaching
     * into it are kept. Expects a non-empty set.
     */
    protected List<ObjectLogAFXP> getApplicableObjectLogs(TreeSet<Long> tdiLinesToProcess) throws GaiaException {

        ArrayList<ObjectLogAFXP> objectLogs = new ArrayList<>();

        Long firstKey = tdiLinesToProcess.first() - maxWindowSize;
        Long lastKey = tdiLinesToProcess.last();

        // Taking the floor of the lower bound also catches keys that were snapped down during
        // indexing.
        Long floorKey = objLogsIndexMap.floorKey(firstKey);

        Long ceilingKey = objLogsIndexMap.ceilingKey(lastKey);

        // When no key exists on one side, the nearest key on the other side is used so that subMap
        // still has bounds. With an empty index both keys stay null.
        if (floorKey == null) {
            floorKey = objLogsIndexMap.ceilingKey(firstKey); // floor key does not exist, try Ceiling
        }

        if (ceilingKey == null) {
            ceilingKey = objLogsIndexMap.floorKey(lastKey); // ceiling key does not exist, try Floor
        }

        if (floorKey == null || ceilingKey == null) {
            return objectLogs;
        }

        // Get map containing all objectlogs in tdi lines to be processed
        NavigableMap<Long, ArrayList<ObjectLogAFXP>> subMap = objLogsIndexMap.subMap(floorKey, true, ceilingKey, true);

        // Flatten map into list
        for (Map.Entry<Long, ArrayList<ObjectLogAFXP>> entry : subMap.entrySet()) {

            Collection<ObjectLogAFXP> objectLogsForLine = entry.getValue();

            if (objectLogsForLine != null) {
                objectLogs.addAll(objectLogsForLine);
            }
        }

        // The coarse key range can include ObjectLogs from outside the span, so each one is
        // checked again against its own window coordinates below.
        objectLogs.trimToSize();

        /*
         * Post process objectlogs list to get real objectlogs that influence the windows of tdi lines to be processed.
         * Especially on edges objectlogs within subsets floor-ceiling must be removed.
         */
        List<ObjectLogAFXP> subList = new ArrayList<>();
        // calc the window elements for the tdi line number
        long[] windowAlCoords = new long[2];
        CCD_STRIP ccdStrip = device.getCcdStrip();

        for (ObjectLogAFXP obj : objectLogs) {
            windowAlCoords = objLogUtils.getWindowAlCoords(obj, ccdStrip);

            // find if objectlog intersects with the range of the observation.
            if (windowAlCoords[1] >= firstKey && windowAlCoords[0] <= lastKey) {
                subList.add(obj);
            }
        }

        return subList;
    }

    /**
     * Index ObjectLogs in a map based on the lowest TDI line of the observation window. ObjectLogs whose start line is
     * close enough to an existing key are added to the list of that key.
     * 
     * @throws GaiaException
     */
    private void indexObjectLogsInMap() throws GaiaException {

        // Needs objLogUtils, which exists only for a non-empty collection.
        if (inputObjectLogs.isEmpty()) {
            logger.warn("No ObjectLogs to index! Aborting indexing!");
            return;
        }

        if (logger.isTraceEnabled()) {
            // The factor turns bytes into GiB (1 / 2^30).
            logger.trace(device + " Memory Used : " + (Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory()) * 9.31323e-10 + " GB");
        }

        // For large number of objectlogs, reduce the resolution
        double loadFactor = 1.0;

        // Above one million ObjectLogs the snapping tolerance is 1000 times wider, which trades
        // fewer keys for larger lists per key.
        if (inputObjectLogs.size() > 1e6) {
            loadFactor = 1e3;
            logger.info(
                "Number of ObjectLogAFXPs is large [" + inputObjectLogs.size() + "] --> reducing index resolution");
        }

        int spaceSaved = 0;
        double maxDiff = 0;

        /*
         * For each object log put a reference in the index map. This index maps the tdi line of the first window of the
         * ObjectLogAFXP to a list of all ObjecLogsAFXP
         */
        for (ObjectLogAFXP objLog : inputObjectLogs) {

            // Calc the window elements of the tdi line
            long[] windowAlCoords = objLogUtils.getWindowAlCoords(objLog, device.getCcdStrip());

            // Find index value (start tdi line of window)
            long timeKey = windowAlCoords[0];

            /*
             * To save space get the floor value and if the difference with the actual desired tdi line is below some
             * fixed max difference use this tdi line as a key and place objectlog on the associated tdi line key list
             */
            Long floorKey = objLogsIndexMap.floorKey(timeKey);

            // Snaps to the existing lower key when the gap is below loadFactor * maxWindowSize /
            // macro-sample size. For example, with maxWindowSize 12 and a sample size of 4
            // (made-up numbers), the tolerance is 3 lines at loadFactor 1. This works because the
            // loop goes through the ObjectLogs in collection order, so the floor key is always the
            // closest one already inserted. Query code allows for this by taking the floor of its
            // lower bound.
            if (floorKey != null && (timeKey - floorKey) < (loadFactor * maxWindowSize)
                / VpuUtils.getMacroSampleSize(device.getCcdStrip().getInstrument(device.getCcdRow()))) {

                // The counters are only updated with debug enabled, yet they are printed at trace
                // level.
                if (logger.isDebugEnabled()) {
                    spaceSaved++;
                    maxDiff = Math.max(maxDiff, (timeKey - floorKey));
                }

                timeKey = floorKey;
            }

            ArrayList<ObjectLogAFXP> objLogsInTdiLine = objLogsIndexMap.get(timeKey);

            if (objLogsInTdiLine == null) {
                objLogsInTdiLine = new ArrayList<>();
                objLogsIndexMap.put(timeKey, objLogsInTdiLine);
            }

            objLogsInTdiLine.add(objLog);
        }

        // Trim the List to actual size to save memory
        for (Map.Entry<Long, ArrayList<ObjectLogAFXP>> entry : objLogsIndexMap.entrySet()) {
            // Lists no longer grow after indexing, so their spare capacity is released.
            entry.getValue().trimToSize();
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Saved space " + spaceSaved + " times. Max Diff of TDI lines : " + maxDiff);
            logger.trace(device + " Indexing complete! Size: " + objLogsIndexMap.size());
            logger.trace(device + " Memory Used : " + (Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory()) * 9.31323e-10 + " GB");
        }

    }

}
