package gaia.cu5.caltools.crb.util.recordutils;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.dm.ApBackgroundRecordDtKey;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordExtendedKNNHandler;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordHandler;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordKNNHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides utility functions to work with {@link ApBackgroundRecord} objects and its underlying splines.
 *
 */
public class ApBackgroundRecordUtils {

    /**
     * Flag indicating if the magnitude information should be used when possible.
     */
    private static boolean useExtendedInfoIfAvailable = PropertyLoader
            .getPropertyAsBoolean("gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordUtils.useExtendedInfoIfAvailable");

    /**
     * Create the most appropriate implementation of {@link ApBackgroundRecordHandler} for each of the provided records.
     *
     * @param records the background records
     *
     * @return the handlers
     */
    public static ApBackgroundRecordHandler[] asHandlers(ApBackgroundRecordDt... records) {

        // Output order matches input order; an empty argument list gives an empty array.
        ApBackgroundRecordHandler[] handlers = new ApBackgroundRecordHandler[records.length];

        for (int i = 0; i < handlers.length; i++) {

            handlers[i] = asHandler(records[i]);
        }

        return handlers;
    }

    /**
     * Create the most appropriate implementation of {@link ApBackgroundRecordHandler}.
     *
     * @param record the background record
     *
     * @return the most appropriate handler
     */
    public static ApBackgroundRecordHandler asHandler(ApBackgroundRecordDt record) {

        // The property is read once at class load, so changing it later has no effect in a running
        // process.
        if (useExtendedInfoIfAvailable && ApBackgroundDeterminationMeasures.hasMagnitudeInfo(record)) {

            // The magnitude-aware handler is chosen only when both the property is enabled and the
            // record carries magnitude data.
            return new ApBackgroundRecordExtendedKNNHandler(record);
        }

        return new ApBackgroundRecordKNNHandler(record);
    }

    /**
     * Method to remove possible duplicates from a list of background records. Two records are deemed duplicates if
     * they have equal {@link ApBackgroundRecordDtKey} keys; the first occurrence is kept.
     *
     * @param inputRecords the list of background records that might contain duplicate entries
     *
     * @return a list of background records containing unique entries
     */
    public static <T extends ApBackgroundRecordDt> List<T> removeDuplicates(List<T> inputRecords) {

        Set<ApBackgroundRecordDtKey> keys = new HashSet<>();
        List<T> uniqueRecs = new ArrayList<>();
        // Insertion order is kept and the first record with a given key wins; later ones are
        // dropped even if other fields differ.
        for (T rec : inputRecords) {
            ApBackgroundRecordDtKey key = new ApBackgroundRecordDtKey(rec);
            // Relies on the key class defining equals and hashCode consistently, otherwise nothing
            // is detected as duplicate.
            if (!keys.contains(key)) {
                uniqueRecs.add(rec);
                keys.add(key);
            }
        }
        return uniqueRecs;
    }

}
