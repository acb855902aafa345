package gaia.cu5.caltools.crb.util.recordutils;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu5.caltools.crb.handler.CiProfileRecordHandler;

/**
 * Utilities to work with {@link CiProfileRecord} objects.
 *
 */
public class CiProfileRecordUtils {

    /**
     * Create the {@link CiProfileRecordHandler} instances for the provided records.
     *
     * @param records the CI Profile records
     *
     * @return the handlers
     */
    public static CiProfileRecordHandler[] asHandlers(CiProfileRecordDt... records) {

        CiProfileRecordHandler[] handlers = new CiProfileRecordHandler[records.length];

        for (int i = 0; i < handlers.length; i++) {

            // One handler per record, same order; a null element is passed straight to the
            // constructor.
            handlers[i] = new CiProfileRecordHandler(records[i]);
        }

        return handlers;
    }

}
