/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dmutils.WindowDecoding;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.satellite.telemetry.WindowTruncation;

import java.util.Arrays;

/** The decoder of {@link PhotoObservation} fields, with the layouts described in {@link PhotoObservationDmUtils}. */
public class PhotoObservationDmUtilsImpl implements PhotoObservationDmUtils, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private static final int BP = 0;
    private static final int RP = 1;

    public short getBpAcWinCoord(final PhotoObservation po) {
        return (short) (TransitIdParser.getAf1AcCoord(po.getTransitId()) + po.getBpAcWinCoord());
    }

    public short getRpAcWinCoord(final PhotoObservation po) {
        return (short) (TransitIdParser.getAf1AcCoord(po.getTransitId()) + po.getRpAcWinCoord());
    }

    public byte[] getBpAocsUpdateMacroSampleMask(final PhotoObservation po) {
        return WindowDecoding.getAocsMask(WindowDecoding.get(po.getAocsUpdate(), BP),
            WindowDecoding.getMacroSamples(getBpSwsInfo(po)));
    }

    public byte[] getRpAocsUpdateMacroSampleMask(final PhotoObservation po) {
        return WindowDecoding.getAocsMask(WindowDecoding.get(po.getAocsUpdate(), RP),
            WindowDecoding.getMacroSamples(getRpSwsInfo(po)));
    }

    public byte[] getBpGateMacroSampleMask(final PhotoObservation po) {
        return filled(WindowDecoding.getMacroSamples(getBpSwsInfo(po)), po.getBpGate());
    }

    public byte[] getRpGateMacroSampleMask(final PhotoObservation po) {
        return filled(WindowDecoding.getMacroSamples(getRpSwsInfo(po)), po.getRpGate());
    }

    public byte[] getBpGateSampleMask(final PhotoObservation po) {
        return filled(getBpSwsInfo(po).getAlSamples(), po.getBpGate());
    }

    public byte[] getRpGateSampleMask(final PhotoObservation po) {
        return filled(getRpSwsInfo(po).getAlSamples(), po.getRpGate());
    }

    public SwsInfo getBpSwsInfo(final PhotoObservation po) {
        return WindowDecoding.getSwsInfo(po.getTransitId(), CCD_STRIP.BP, po.getGClass(), true);
    }

    public SwsInfo getRpSwsInfo(final PhotoObservation po) {
        return WindowDecoding.getSwsInfo(po.getTransitId(), CCD_STRIP.RP, po.getGClass(), true);
    }

    /** The object type coded in the acquisition flags, null for a code of no type. */
    public SpObjectType getObjectType(final PhotoObservation po) {
        final int code = po.getAcqFlags() & OBJECT_TYPE_MASK;
        for (final SpObjectType type : SpObjectType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    /** The XP window class decoded from the SP1 (G) class. */
    public byte getWindowClass(final PhotoObservation po) {
        try {
            return GClass.decodeGClass(po.getGClass())[2];
        } catch (final GaiaException e) {
            throw new GaiaRuntimeException("Cannot decode the class of transit " + po.getTransitId(), e);
        }
    }

    public boolean hasBpAbnormalCI(final PhotoObservation po) {
        return flag(po, BP, XP_ABNORMAL_CI);
    }

    public boolean hasRpAbnormalCI(final PhotoObservation po) {
        return flag(po, RP, XP_ABNORMAL_CI);
    }

    public boolean hasBpAocsUpdate(final PhotoObservation po) {
        return WindowDecoding.getAocsShift(WindowDecoding.get(po.getAocsUpdate(), BP)) != 0;
    }

    public boolean hasRpAocsUpdate(final PhotoObservation po) {
        return WindowDecoding.getAocsShift(WindowDecoding.get(po.getAocsUpdate(), RP)) != 0;
    }

    public boolean hasBpCiInside(final PhotoObservation po) {
        return flag(po, BP, XP_CI_INSIDE);
    }

    public boolean hasRpCiInside(final PhotoObservation po) {
        return flag(po, RP, XP_CI_INSIDE);
    }

    public boolean hasBpComplexAocsUpdate(final PhotoObservation po) {
        return flag(po, BP, XP_COMPLEX_AOCS_UPDATE);
    }

    public boolean hasRpComplexAocsUpdate(final PhotoObservation po) {
        return flag(po, RP, XP_COMPLEX_AOCS_UPDATE);
    }

    public boolean hasBpComplexGate(final PhotoObservation po) {
        return flag(po, BP, XP_COMPLEX_GATE);
    }

    public boolean hasRpComplexGate(final PhotoObservation po) {
        return flag(po, RP, XP_COMPLEX_GATE);
    }

    public boolean hasBpGate(final PhotoObservation po) {
        return po.getBpGate() != 0;
    }

    public boolean hasRpGate(final PhotoObservation po) {
        return po.getRpGate() != 0;
    }

    public boolean hasBpGateRelease(final PhotoObservation po) {
        return flag(po, BP, XP_GATE_RELEASE);
    }

    public boolean hasRpGateRelease(final PhotoObservation po) {
        return flag(po, RP, XP_GATE_RELEASE);
    }

    /** True if any macro sample was not transmitted whole (truncated or erased). */
    public boolean hasBpIrregularShape(final PhotoObservation po) {
        return hasIrregularShape(po.getBpShape());
    }

    public boolean hasRpIrregularShape(final PhotoObservation po) {
        return hasIrregularShape(po.getRpShape());
    }

    /** True if any sample holds 0, the value of a sample that was not received. */
    public boolean hasBpZeroSamples(final PhotoObservation po) {
        return hasZero(po.getBpSamples());
    }

    public boolean hasRpZeroSamples(final PhotoObservation po) {
        return hasZero(po.getRpSamples());
    }

    public boolean isBpDataMissing(final PhotoObservation po) {
        return flag(po, BP, XP_DATA_MISSING);
    }

    public boolean isRpDataMissing(final PhotoObservation po) {
        return flag(po, RP, XP_DATA_MISSING);
    }

    /** True if any macro sample was transmitted with a truncated (not whole, not erased) AC extent. */
    public boolean isBpTruncated(final PhotoObservation po) {
        return isTruncated(po.getBpShape());
    }

    public boolean isRpTruncated(final PhotoObservation po) {
        return isTruncated(po.getRpShape());
    }

    private static boolean flag(final PhotoObservation po, final int xp, final int mask) {
        final int flags = (po.getAcqFlags() & 0xFFFF) >> (xp == BP ? BP_FLAGS_SHIFT : RP_FLAGS_SHIFT);
        return (flags & mask) == mask;
    }

    private static byte[] filled(final int n, final byte value) {
        final byte[] values = new byte[n];
        Arrays.fill(values, value);
        return values;
    }

    private static boolean hasIrregularShape(final byte[] shapes) {
        if (shapes != null) {
            for (final byte shape : shapes) {
                if (!WindowDecoding.isFullShape(shape)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isTruncated(final byte[] shapes) {
        if (shapes != null) {
            for (final byte shape : shapes) {
                if (!WindowDecoding.isFullShape(shape) && !WindowTruncation.isErasedSample(shape)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasZero(final int[] samples) {
        if (samples != null) {
            for (final int sample : samples) {
                if (sample == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
