package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Sort the collection of ObjectLogAFXP per OCS-like row.
 *
 */
public class ObjectLogAFXPSelector {

    private final Map<CCD_ROW, ArrayList<ObjectLogAFXP>> afObjLogsByRow = new EnumMap<>(CCD_ROW.class);
    private final Map<CCD_ROW, ArrayList<ObjectLogAFXP>> bpObjLogsByRow = new EnumMap<>(CCD_ROW.class);
    private final Map<CCD_ROW, ArrayList<ObjectLogAFXP>> rpObjLogsByRow = new EnumMap<>(CCD_ROW.class);

    /**
     * Construct a selector on the table of objectLogs, the selector will organise the table per row and AF/BP/RP.
     *
     * @param allObjectLogs the table of all ObjectLogAFXP
     */
    public ObjectLogAFXPSelector(final Collection<ObjectLogAFXP> allObjectLogs) {

        // Every row gets its three lists before anything else, so a lookup never returns null for
        // a row, and a null input still leaves empty lists.
        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            this.afObjLogsByRow.put(ccdRow, new ArrayList<ObjectLogAFXP>());
            this.bpObjLogsByRow.put(ccdRow, new ArrayList<ObjectLogAFXP>());
            this.rpObjLogsByRow.put(ccdRow, new ArrayList<ObjectLogAFXP>());
        }

        // Arraylists initialised, so return if table is null!
        if (allObjectLogs == null) {
            return;
        }

        // Value 8 (bit 3) flags a BP allocation and value 16 (bit 4) an RP allocation. Each test
        // requires its bit to be set.
        final byte hasBpAlloc = 8;  // relevant bit in sp_variant of ObjectLogAFXP to check if BP was allocated
        final byte hasRpAlloc = 16; // relevant bit in sp_variant of ObjectLogAFXP to check if RP was allocated
        for (ObjectLogAFXP objectLog : allObjectLogs) {
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(objectLog.getTransitId());
            // Every log goes into the AF list regardless of the variant bits, and one log can also
            // land in both the BP and RP lists.
            afObjLogsByRow.get(ccdRow).add(objectLog);

            boolean bpWindowAllocated = (objectLog.getSpVariant() & hasBpAlloc) == hasBpAlloc;
            if (bpWindowAllocated) {
                bpObjLogsByRow.get(ccdRow).add(objectLog);
            }

            boolean rpWindowAllocated = (objectLog.getSpVariant() & hasRpAlloc) == hasRpAlloc;
            if (rpWindowAllocated) {
                rpObjLogsByRow.get(ccdRow).add(objectLog);
            }
        }

        // Trimmed once filling is complete. The lists stay mutable and are handed out directly.
        for (CCD_ROW row : CCD_ROW.values()) {
            afObjLogsByRow.get(row).trimToSize();
            bpObjLogsByRow.get(row).trimToSize();
            rpObjLogsByRow.get(row).trimToSize();
        }
    }

    /**
     * Get the relevant objectlogs for a certain device and row
     *
     * @param ccdRow the CCD_ROW for which the logs are requested
     * @param ccdStrip the CCD_STRIP for which the logs are requested
     * @return the list of all logs for ccdStrip on ccdRow, null if ccdStrip is not AF, BP or RP
     */
    public List<ObjectLogAFXP> getObjectLogsForDevice(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip) {

        // Returns the internal list, so changes made by the caller alter this selector's contents.
        if (ccdStrip.isAf()) {
            return afObjLogsByRow.get(ccdRow);
        } else if (ccdStrip.isBp()) {
            return bpObjLogsByRow.get(ccdRow);
        } else if (ccdStrip.isRp()) {
            return rpObjLogsByRow.get(ccdRow);
        }

        return null;
    }
}
