/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.dmutils.WindowDecoding;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;

import java.util.Arrays;

/** The decoder of {@link AstroObservation} fields, with the layouts described in {@link AstroObservationDmUtils}. */
public class AstroObservationDmUtilsImpl implements AstroObservationDmUtils, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Number of per-window entries: SM and AF1-AF9. */
    private static final int N_WINDOWS = 10;

    /** Centring of the AF2-AF9 windows, which are always centred. */
    private static final int CENTRED = 3;

    public short getAcWinCoord(final AstroObservation ao, final int smAfIdx) {
        return (short) (TransitIdParser.getAf1AcCoord(ao.getTransitId()) + WindowDecoding.get(ao.getAcWinCoord(), smAfIdx));
    }

    public long getAfAlWinCoordObmt(final AstroObservation ao, final int afIdx) throws GaiaException {
        return getAlWinCoordObmt(ao, afIdx + 1);
    }

    public int getAfCentering(final AstroObservation ao, final int afIdx) {
        return afIdx == 0 ? ao.getAf1Centring() : CENTRED;
    }

    public int getAfCentralSampleGateNumber(final AstroObservation ao, final int afIdx) {
        return WindowDecoding.get(ao.getGates(), afIdx + 1) & GATE_NUMBER_MASK;
    }

    public int[] getAfSamples(final AstroObservation ao, final int afIdx) {
        int first = 0;
        for (int k = 0; k < afIdx; k++) {
            first += getSwsInfo(ao, k + 1).getTotalSamples();
        }
        final int n = getSwsInfo(ao, afIdx + 1).getTotalSamples();
        final int[] all = ao.getAfSamples();
        if (all == null || first + n > all.length) {
            throw new GaiaRuntimeException("Transit " + ao.getTransitId() + " holds " + (all == null ? 0 : all.length)
                + " AF samples, AF" + (afIdx + 1) + " needs samples " + first + " to " + (first + n - 1));
        }
        return Arrays.copyOfRange(all, first, first + n);
    }

    public long[] getAlWinCoordObmtArray(final AstroObservation ao) throws GaiaException {
        final long[] coords = new long[N_WINDOWS];
        for (int idx = 0; idx < N_WINDOWS; idx++) {
            coords[idx] = getAlWinCoordObmt(ao, idx);
        }
        return coords;
    }

    public byte[] getAocsUpdateMask(final AstroObservation ao, final int smAfIdx) {
        final int macroSamples = WindowDecoding.getMacroSamples(getSwsInfo(ao, smAfIdx));
        return WindowDecoding.getAocsMask(WindowDecoding.get(ao.getAocsUpdate(), smAfIdx), macroSamples);
    }

    public long getSmAlWinCoordObmt(final AstroObservation ao) throws GaiaException {
        return getAlWinCoordObmt(ao, 0);
    }

    public int getSmPermanentGate(final AstroObservation ao) {
        return WindowDecoding.get(ao.getGates(), 0) & GATE_NUMBER_MASK;
    }

    public SwsInfo getSwsInfo(final AstroObservation ao, final int smAfIdx) {
        final CCD_STRIP strip = WindowDecoding.getSmAfStrip(ao.getTransitId(), smAfIdx);
        return WindowDecoding.getSwsInfo(ao.getTransitId(), strip, ao.getGClass(), isWideWindow(ao, smAfIdx));
    }

    public boolean hasAfAocsUpdate(final AstroObservation ao, final int afIdx) {
        return hasAocsUpdate(ao, afIdx + 1);
    }

    public boolean hasAfComplexCi(final AstroObservation ao, final int afIdx) {
        return WindowDecoding.isSet(ao.getCcdAcqFlags(), afIdx + 1, ACQ_COMPLEX_CI);
    }

    public boolean hasAfGateRelease(final AstroObservation ao, final int afIdx) {
        return WindowDecoding.isSet(ao.getGates(), afIdx + 1, GATE_RELEASE);
    }

    public boolean hasAfMultipleGate(final AstroObservation ao, final int afIdx) {
        return WindowDecoding.isSet(ao.getGates(), afIdx + 1, GATE_MULTIPLE);
    }

    public boolean[] hasAfMultipleGateArray(final AstroObservation ao) {
        final boolean[] multiple = new boolean[N_WINDOWS - 1];
        for (int afIdx = 0; afIdx < multiple.length; afIdx++) {
            multiple[afIdx] = hasAfMultipleGate(ao, afIdx);
        }
        return multiple;
    }

    public boolean hasAfNonNominalGate(final AstroObservation ao, final int afIdx) {
        return WindowDecoding.isSet(ao.getGates(), afIdx + 1, GATE_NON_NOMINAL);
    }

    public boolean hasAocsUpdate(final AstroObservation ao, final int smAfIdx) {
        return WindowDecoding.isSet(ao.getCcdAcqFlags(), smAfIdx, ACQ_AOCS_UPDATE);
    }

    public boolean hasCiInsideWindow(final AstroObservation ao, final int smAfIdx) {
        return WindowDecoding.isSet(ao.getCcdAcqFlags(), smAfIdx, ACQ_CI_INSIDE_WINDOW);
    }

    /** True if any AF2-AF9 macro sample was not transmitted whole (the shapes are common to AF2-AF9). */
    public boolean hasIrregularShape(final AstroObservation ao) {
        final byte[] shapes = ao.getShapeAf();
        if (shapes != null) {
            for (final byte shape : shapes) {
                if (!WindowDecoding.isFullShape(shape)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasMissingSamples(final AstroObservation ao, final int smAfIdx) {
        return WindowDecoding.isSet(ao.getCcdAcqFlags(), smAfIdx, ACQ_MISSING_SAMPLES);
    }

    public boolean isMissingWindow(final AstroObservation ao, final int smAfIdx) {
        return WindowDecoding.isSet(ao.getCcdAcqFlags(), smAfIdx, ACQ_WINDOW_MISSING);
    }

    public boolean isWideWindow(final AstroObservation ao, final int smAfIdx) {
        return WindowDecoding.isSet(ao.getCcdAcqFlags(), smAfIdx, ACQ_WIDE_WINDOW);
    }

    /**
     * AL coordinate of a window: its centre is the AF1 TDI line of the transit plus the AL phasing of the strip
     * (plus the SM parity for SM); the transmitted window is centred there (AF1 moved by its centring when its
     * centre-of-window samples are not all acquired). Returns the OBMT of the last line of its first AL sample.
     */
    private long getAlWinCoordObmt(final AstroObservation ao, final int smAfIdx) throws GaiaException {
        final long transitId = ao.getTransitId();
        final CCD_STRIP strip = WindowDecoding.getSmAfStrip(transitId, smAfIdx);
        final CCD_ROW row = TransitIdParser.getCcdRowEnum(transitId);
        final long af1Obmt = TransitIdParser.getAf1Obmt(ao);
        final SwsInfo sws = getSwsInfo(ao, smAfIdx);
        if (sws == null) {
            throw new GaiaException("No window geometry for transit " + transitId + " on " + strip);
        }
        final long alPhasing = GaiaFactory.getCdbDataManager().getAlPhasingOffset(row, strip, af1Obmt);
        long centre = af1Obmt / Params.TDI_TO_NANOSEC + alPhasing;
        if (strip.isSm()) {
            centre += (-alPhasing) % 2;
        }
        long start = centre - sws.getAlPixels() / 2;
        if (strip.isAf() && sws.getAlAcquiredPixels() != sws.getAlPixels()) {
            start += getAfCentering(ao, smAfIdx - 1) - CENTRED;
        }
        return (start + sws.getAlSampleSize() - 1) * Params.TDI_TO_NANOSEC;
    }
}
