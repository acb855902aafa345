/*
 * Builds a lookup of ResponseLossRecordHandlers from a ResponseLossLibrary, keyed by the CCD row
 * and strip of each record and split into two maps by field of view. The constructor walks every
 * record once. When asked, it first fills NaN gaps in each record's time response. It then wraps
 * the record in a handler. getRecordHandler sends a query to the map for the field of view, then
 * looks up the device built from the row and strip.
 */
package gaia.cu5.caltools.response.manager;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.interpolation.AkimaOneDInterpolator;
import gaia.cu5.caltools.response.dm.ResponseLossLibrary;
import gaia.cu5.caltools.response.dm.ResponseLossRecord;
import gaia.cu5.caltools.response.handler.ResponseLossRecordHandler;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeSet;

/*
 * The ResponseLossManager is a only a container of all ResponseLossRecordHandlers for all 
 * strips covered by a ResponseLossLibrary.
 */

public class ResponseLossManager {

    /** Response lost library */
    private final ResponseLossLibrary lib;

    /**
     * Holds handlers for records whose FOV is the preceding telescope; fov2Handlers holds all
     * other records.
     */
    private final Map<Device, ResponseLossRecordHandler> fov1Handlers = new EnumMap<Device, ResponseLossRecordHandler>(Device.class);
    private final Map<Device, ResponseLossRecordHandler> fov2Handlers = new EnumMap<Device, ResponseLossRecordHandler>(Device.class);

    public ResponseLossManager(ResponseLossLibrary lib, boolean patch) throws GaiaException {
        this.lib = lib;

        ResponseLossRecord[] recs = lib.getRecords();
        for (ResponseLossRecord rec : recs) {
            // Patching runs before the handler is constructed, so each handler is built after any
            // NaN filling.
            if (patch) {
                // Patch NaN values of the inner response-loss records
                patch(rec);
            }

            FOV fov = rec.getFov();
            CCD_ROW ccdRow = rec.getCcdRow();
            CCD_STRIP ccdStrip = rec.getCcdStrip();
            Device dev = Device.of(ccdRow, ccdStrip);
            if (fov.isPrecedingTelescope()) {
                // If two records share a device and field of view, the later put replaces the
                // earlier handler.
                fov1Handlers.put(dev, new ResponseLossRecordHandler(rec));
            } else {
                fov2Handlers.put(dev, new ResponseLossRecordHandler(rec));
            }
        }
    }

    public ResponseLossLibrary getLib() {
        return lib;
    }

    public ResponseLossRecordHandler getRecordHandler(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
        if (fov.isPrecedingTelescope()) {
            // Returns null when the library held no record for this device in this field of view.
            return fov1Handlers.get(Device.of(ccdRow, ccdStrip));
        }
        return fov2Handlers.get(Device.of(ccdRow, ccdStrip));
    }

    /*
     * Patch NaN values of a ResponseLossRecord by Akima interpolation over the remaining
     * values of each row of the time response.
     * 
     * @throws GaiaException
     */
    private static void patch(ResponseLossRecord rec) throws GaiaException {
        float[][] timeResponse = rec.getTimeResponse();
        // Each row is patched on its own, interpolating along its index axis only.
        for (float[] acObmtVals : timeResponse) {

            // Check indices of NaN elements
            TreeSet<Integer> missingIndices = new TreeSet<Integer>();
            for (int obmtIdx = 0; obmtIdx < acObmtVals.length; obmtIdx++) {
                if (Double.isNaN(acObmtVals[obmtIdx])) {
                    missingIndices.add(obmtIdx);
                }
            }
            if (!missingIndices.isEmpty()) {

                // We have to copy-out non-NaN elements to arrays
                double[] xs = new double[acObmtVals.length - missingIndices.size()];
                double[] ys = new double[acObmtVals.length - missingIndices.size()];
                int idx = 0;
                for (int obmtIdx = 0; obmtIdx < acObmtVals.length; obmtIdx++) {
                    if (!Double.isNaN(acObmtVals[obmtIdx])) {
                        xs[idx] = obmtIdx;
                        ys[idx] = acObmtVals[obmtIdx];
                        ++idx;
                    }
                }

                AkimaOneDInterpolator interp = new AkimaOneDInterpolator(xs, ys, true);

                // Interpolate and substitute missing elements with new values
                for (Integer missingObmtIdx : missingIndices) {
                    // Each interpolated value is narrowed back to float and written into the row
                    // in place.
                    acObmtVals[missingObmtIdx] = (float) interp.getValue(missingObmtIdx);
                }
            }
        }
    }

}
