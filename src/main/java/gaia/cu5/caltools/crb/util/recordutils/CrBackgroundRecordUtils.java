package gaia.cu5.caltools.crb.util.recordutils;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu5.caltools.crb.handler.CrBackgroundRecordHandler;

/**
 * Utility functions to work with {@link CrBackgroundRecord} objects.
 *
 */
public class CrBackgroundRecordUtils {

    /**
     * Create the {@link CrBackgroundRecordHandler} instances for the provided records.
     *
     * @param records the background records
     *
     * @return the handlers
     */
    public static CrBackgroundRecordHandler[] asHandlers(CrBackgroundRecordDt... records) {

        CrBackgroundRecordHandler[] handlers = new CrBackgroundRecordHandler[records.length];

        for (int i = 0; i < handlers.length; i++) {

            handlers[i] = new CrBackgroundRecordHandler(records[i]);
        }

        return handlers;
    }

    /**
     * Determine if the provided background record contains information regarding the CR damage parameter.
     *
     * @param rec the background record
     *
     * @return true if the record contains damage information
     */
    public static boolean hasDamageParameter(CrBackgroundRecordDt rec) {

        // A zero damage error marks a record without a damage parameter; any other value,
        // including NaN, counts as present.
        return rec.getDamageParamErr() != 0.0;
    }

    /**
     * Determine if the provided background record contains information regarding the CI injection scaling.
     *
     * @param rec the background record
     *
     * @return true if the record contains injection scaling information, false otherwise
     */
    public static boolean hasInjectionScaling(CrBackgroundRecordDt rec) {

        // A zero release gradient means no injection scaling, matching the neutral factor returned
        // for zero gradient in InjectionUtils.
        return rec.getReleaseResponseGradient() != 0.0;
    }
}
