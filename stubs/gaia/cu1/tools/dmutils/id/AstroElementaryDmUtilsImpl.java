/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.id;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.tools.dmutils.WindowDecoding;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;

/** The decoder of {@link AstroElementary} fields, with the layouts described in {@link AstroElementaryDmUtils}. */
public class AstroElementaryDmUtilsImpl implements AstroElementaryDmUtils, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public int getAfCentralSampleGateNumber(final AstroElementary ae, final int afIdx) {
        return WindowDecoding.get(ae.getGates(), afIdx + 1) & AstroObservationDmUtils.GATE_NUMBER_MASK;
    }

    public BiasPemOiStrategy getBiasPemOiStrategy(final AstroElementary ae) {
        final int code = (ae.getTransitProcFlags() & PROC_PEM_OI_MASK) >> PROC_PEM_OI_SHIFT;
        final BiasPemOiStrategy[] strategies = BiasPemOiStrategy.values();
        return code >= 1 && code <= strategies.length ? strategies[code - 1] : null;
    }

    public CCD_ROW getCcdRowEnum(final AstroElementary ae) {
        return TransitIdParser.getCcdRowEnum(ae.getTransitId());
    }

    /** The IPD result of a window; PENDING while no result is stored. */
    public IpdResult getIpdResult(final AstroElementary ae, final int smAfIdx) {
        final byte[] status = ae.getIpdStatus();
        if (status == null || smAfIdx >= status.length) {
            return IpdResult.PENDING;
        }
        return IpdResult.values()[status[smAfIdx]];
    }

    public int getSmPermanentGate(final AstroElementary ae) {
        return WindowDecoding.get(ae.getGates(), 0) & AstroObservationDmUtils.GATE_NUMBER_MASK;
    }

    public boolean hasAfComplexCi(final AstroElementary ae, final int afIdx) {
        return WindowDecoding.isSet(ae.getCcdAcqFlags(), afIdx + 1, AstroObservationDmUtils.ACQ_COMPLEX_CI);
    }

    public boolean hasAfNonNominalGate(final AstroElementary ae, final int afIdx) {
        return WindowDecoding.isSet(ae.getGates(), afIdx + 1, AstroObservationDmUtils.GATE_NON_NOMINAL);
    }

    public boolean hasColourProblems(final AstroElementary ae) {
        return (ae.getTransitProcFlags() & PROC_COLOUR_PROBLEM) != 0;
    }

    public boolean hasMissingSamples(final AstroElementary ae, final int smAfIdx) {
        return WindowDecoding.isSet(ae.getCcdAcqFlags(), smAfIdx, AstroObservationDmUtils.ACQ_MISSING_SAMPLES);
    }

    /** The wide-window flag of every window (SM and AF1-AF9); empty if the element has no acquisition flags. */
    public boolean[] hasWideWindowArray(final AstroElementary ae) {
        final byte[] flags = ae.getCcdAcqFlags();
        final boolean[] wide = new boolean[flags == null ? 0 : flags.length];
        for (int idx = 0; idx < wide.length; idx++) {
            wide[idx] = isWideWindow(ae, idx);
        }
        return wide;
    }

    public boolean isWideWindow(final AstroElementary ae, final int smAfIdx) {
        return WindowDecoding.isSet(ae.getCcdAcqFlags(), smAfIdx, AstroObservationDmUtils.ACQ_WIDE_WINDOW);
    }
}
