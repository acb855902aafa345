package gaia.cu5.caltools.util;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.mdb.cu3.id.dmimpl.BiasRecordDtImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Range;

/**
 * Inputs the job tests build again and again: prescan bias records, astrometric transits, object logs and the
 * windows an object log places.
 */
public final class TestInputs {

    private TestInputs() {
    }

    /** A measured prescan bias record (sample 2) of the knot values [ADU], valid from its first to its last knot. */
    public static BiasRecordDt prescan(CCD_ROW row, CCD_STRIP strip, long[] knots, double[] values, double[] errors,
        float gain, double detectionNoise) {
        // Each knot carries one value and error; knots must hold at least one entry, as the first
        // and last knots set both the AL and the validity range.
        BiasRecordDt rec = new BiasRecordDtImpl();
        rec.setCcdRow(row.getCcdRowNumber());
        rec.setCcdStrip(strip.getCcdStripNumber());
        rec.setSampleNumber((byte) 2);
        rec.setSplineOrder((byte) -1);
        rec.setTKnots(knots);
        rec.setSplineCoeffs(values);
        rec.setCoeffErrors(errors);
        // One data point per knot, so the two-knot constant prescan counts 2.
        rec.setNumDataPoints(knots.length);
        rec.setAlMin(knots[0]);
        rec.setAlMax(knots[knots.length - 1]);
        rec.setStartTime(knots[0]);
        rec.setEndTime(knots[knots.length - 1]);
        rec.setGain(gain);
        rec.setMeasuredTotalDetectionNoise(detectionNoise);
        rec.setStatus(BiasRecordStatus.MEASURED);
        return rec;
    }

    /** A constant measured prescan bias [ADU], known to 0.5 ADU, from start to end. */
    public static BiasRecordDt constantPrescan(CCD_ROW row, CCD_STRIP strip, long start, long end, double bias,
        float gain, double detectionNoise) {
        return prescan(row, strip, new long[] { start, end }, new double[] { bias, bias }, new double[] { 0.5, 0.5 },
                gain, detectionNoise);
    }

    /**
     * The nominal constant bias record of a device over a time range (as PrescanUtilities makes it: order 0, not
     * measured), with the given gain and detection noise [e-] and an RMS of 0.17 ADU from one data point.
     */
    public static BiasRecordDt nominalPrescan(Device device, Range<Long> range, double bias, float gain,
        double detectionNoise) {
        BiasRecordDt rec = PrescanUtilities.getBiasRecordDtWithNominalBiasFunction(bias, device, range,
            BiasRecordDt.class, (byte) 1, (byte) 1);
        rec.setGain(gain);
        rec.setMeasuredTotalDetectionNoise(detectionNoise);
        // Overrides the fit quality of the nominal record; the nominal record's own gain and noise
        // are replaced above.
        rec.setFitRms(0.17f);
        rec.setNumDataPoints(1);
        return rec;
    }

    /**
     * An astrometric transit of the given AF1 OBMT [ns], FOV index, row, AF1 AC coordinate and G class, with no AC
     * window offsets, gates, acquisition flags or AOCS updates on its ten SM/AF devices.
     */
    public static AstroObservationImpl transit(long af1Obmt, int fov, CCD_ROW row, int af1Ac, int gClass) {
        // Transit ids and reference times count OBMT in 50 ns steps; the division truncates, so
        // 1,000,049 ns gives 20,000.
        long af1Obmt50 = af1Obmt / 50;
        AstroObservationImpl ao = new AstroObservationImpl();
        ao.setTransitId(TransitIdParser.generateTransitId(af1Obmt50, (byte) fov, row.getCcdRowNumber(), (short) af1Ac));
        // Keeps the low 6 bits of the 50 ns count, always 0..63; e.g. 130 & 63 = 2.
        ao.setResRefTime((short) (af1Obmt50 & 63));
        ao.setCcdRow(row.getCcdRowNumber());
        ao.setGClass((byte) gClass);
        // Ten entries, one per SM/AF device, all zero.
        ao.setAcWinCoord(new byte[10]);
        ao.setGates(new byte[10]);
        ao.setCcdAcqFlags(new byte[10]);
        ao.setAocsUpdate(new byte[10]);
        return ao;
    }

    /** The object log (priority 5) of a transit of the given AF1 OBMT [ns], FOV index, row, AF1 AC and G class. */
    public static ObjectLogAFXPImpl objectLog(long af1Obmt, int fov, CCD_ROW row, int af1Ac, int gClass) {
        // Built as in transit, so a transit and an object log made from the same arguments share
        // one transit id.
        long af1Obmt50 = af1Obmt / 50;
        ObjectLogAFXPImpl objLog = new ObjectLogAFXPImpl();
        objLog.setTransitId(TransitIdParser.generateTransitId(af1Obmt50, (byte) fov, row.getCcdRowNumber(), (short) af1Ac));
        objLog.setResRefTime((short) (af1Obmt50 & 63));
        objLog.setGClass((byte) gClass);
        objLog.setGPriority((short) 5);
        return objLog;
    }

    /** The samples [ADU] of a window on a device. */
    public interface WindowSamples {
        int[] of(CCD_STRIP strip, SwsInfo sws);
    }

    /**
     * Puts the SM1 and AF windows of an observation (its AC window coordinates zero so far) where its object log puts
     * them, and gives them their samples, device by device from SM1 to AF9.
     */
    public static void placeWindows(AstroObservationImpl ao, ObjectLogAFXP objLog, CCD_ROW row, WindowSamples samples)
        throws GaiaException {
        // SM1 goes first so that each strip's list index is also its slot in acWinCoords; a row
        // may add at most nine AF strips to the ten slots.
        List<CCD_STRIP> strips = new ArrayList<>();
        strips.add(CCD_STRIP.SM1);
        strips.addAll(Arrays.asList(row.getAfStrips()));
        byte[] acWinCoords = new byte[10];
        int[] af = new int[0];
        for (int idx = 0; idx < strips.size(); idx++) {
            CCD_STRIP strip = strips.get(idx);
            SwsInfo sws = BasicObservationUtils.getSwsInfo(ao, strip);
            // Offset of the object-log AC window start from the transmitted AC start; the byte
            // cast wraps differences outside -128..127.
            acWinCoords[idx] = (byte) (ObjectLogAFXPUtils.getWindowCoords(objLog, strip).getRight()[0]
                - BasicObservationUtils.getTransmittedWindowAcShape(ao, strip, sws)[0][0]);
            int[] window = samples.of(strip, sws);
            if (strip.isSm()) {
                ao.setSmSamples(window);
            } else {
                // AF windows are appended in strip order; e.g. two 12-sample windows give 24
                // entries, the second at 12..23.
                af = Arrays.copyOf(af, af.length + window.length);
                System.arraycopy(window, 0, af, af.length - window.length, window.length);
            }
        }
        // Set only after the loop because the transmitted AC shape read above depends on these
        // coordinates, which must stay zero until every strip is done.
        ao.setAcWinCoord(acWinCoords);
        ao.setAfSamples(af);
    }
}
