package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.collections.keyvalue.MultiKey;

/**
 * Utility class holding constants and glitch info used throughout PEM-NU code
 * 
 */
public final class Constants {

    /**
     * Time (in samples) spent sampling a zero-pixel in SM/AF/XP.
     */
    private static final Map<INSTRUMENT, Integer> ZERO_PIXEL_SAMPLE_SMAFXP;

    /**
     * Time (in samples) spent sampling a zero-pixel in RVS HR.
     */
    private static final int ZERO_PIXEL_SAMPLE_RVS_HR = 120;

    /**
     * Time (in samples) spent sampling a zero-pixel in RVS LR.
     */
    private static final int ZERO_PIXEL_SAMPLE_RVS_LR = 312;

    /**
     * Duration of common starter in samples
     */
    public static final int T_COMMON_STARTER = 1896;

    /**
     * The times when TDI glitches occur
     */
    public static final int[] T_GLITCH = { 336, 4248, 10152, 14088, 19992, 23904, 29808, 33744, 39648, 43560, 49464,
            53400 };

    /**
     * The SM samples (by AC) when glitches occur
     */
    public static final short[] SM_AC_GLITCH = { 0, 194, 570, 782, 1158, 1368, 1744, 1956 };

    /**
     * The time of the start after each SM glitch, one entry per {@link #SM_AC_GLITCH} element
     */
    public static final int[] T_START_AFTER_LAST_SM_GLITCH = { 1897, 5617, 11521, 15457, 21361, 25273, 31177,
            35113 };

    /**
     * Map of the SM AC glitch positions to the corresponding start times
     */
    public static final NavigableMap<Integer,Integer> SM_TSTART_BY_AC_MAP
        = new TreeMap<Integer,Integer>();

    static {
        // put the glitch/TSTART mapping in a NavigableMap
        for (int idx = 0; idx < SM_AC_GLITCH.length; idx++) {
            // Pairs SM_AC_GLITCH and T_START_AFTER_LAST_SM_GLITCH by index, so both arrays must
            // keep the same length and order; a floorEntry lookup on an AC position then gives the
            // start time after the last glitch at or before it.
            SM_TSTART_BY_AC_MAP.put((int)SM_AC_GLITCH[idx], T_START_AFTER_LAST_SM_GLITCH[idx]);
        }
    }

    /** Number of glitches in TDI 1 */
    public static final int NUM_OF_GLITCHES_FOR_TDI_1 = T_GLITCH.length / 3;

    /** Number of glitches in TDI 2 */
    public static final int NUM_OF_GLITCHES_FOR_TDI_2 = 2 * NUM_OF_GLITCHES_FOR_TDI_1;

    /** Number of glitches in TDI 3 */
    public static final int NUM_OF_GLITCHES_FOR_TDI_3 = T_GLITCH.length;

    /**
     * Transfer time in units of samples
     */
    public static final int TRANSFER_TIME = 1896;

    /**
     * Guard time (in samples) for SM/AF/XP.
     */
    private static final Map<INSTRUMENT, Integer> T_GUARD_SMAFXP;

    /**
     * Guard time (in samples) for RVS HR.
     */
    private static final int T_GUARD_RVS_HR = 168;

    /**
     * Guard time (in samples) for RVS LR.
     */
    private static final int T_GUARD_RVS_LR = 360;

    /** Settle time, in samples */
    public static final int T_SETTLE = 1368;

    /** Time of flush in samples */
    public static final int T_FLUSH = 2;

    /** Instrumental binning parameter */
    static final int T_BIN = 2;

    /** Bit flag indicating samples with flush present */
    public static final byte FLUSH_FLAG = 1;
    
    
    /** Bit flag indicating samples with TFreeze present */
    public static final byte TFREEZE_FLAG = (1 << 1);
    
    
    /** Bit flag indicating samples with instrument braking present */
    public static final byte BRAKING_FLAG = (1 << 2);
    
    
    /** Bit flag indicating the TDI sequence transition from 1 to 2 */
    public static final byte TDI1_ACTIVATED_FLAG = (1 << 3);

    /** Maximum number of samples for XP CCDs */
    public static final int XP_SAMPLE_LIMIT = 73;

    /**
     * Only the presence of a key matters here; every value is true and lookups use containsKey.
     * Keys are three-int MultiKeys, so callers must build them with the same element order and
     * Integer types to match.
     */
    private static final Map<MultiKey, Boolean> STANDARD_BINNING_MAP = new HashMap<MultiKey, Boolean>();
    static {
        // MultiKey equality is element-wise and order-sensitive, so (4,1,2) and (4,2,1) are
        // different settings.
        STANDARD_BINNING_MAP.put(new MultiKey(2,2,2), true); 
        STANDARD_BINNING_MAP.put(new MultiKey(3,2,2), true); 
        STANDARD_BINNING_MAP.put(new MultiKey(4,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(4,1,2), true);
        STANDARD_BINNING_MAP.put(new MultiKey(5,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(5,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(6,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(6,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(7,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(7,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(8,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(8,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(9,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(9,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(10,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(10,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(11,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(11,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(12,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(12,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(13,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(13,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(14,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(14,1,12), true);
        STANDARD_BINNING_MAP.put(new MultiKey(15,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(15,1,10), true);
        STANDARD_BINNING_MAP.put(new MultiKey(15,3,10), true);
        STANDARD_BINNING_MAP.put(new MultiKey(16,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(16,1,10), true);
        STANDARD_BINNING_MAP.put(new MultiKey(16,3,10), true);
        STANDARD_BINNING_MAP.put(new MultiKey(17,1,1), true);
        STANDARD_BINNING_MAP.put(new MultiKey(17,1,10), true);
        STANDARD_BINNING_MAP.put(new MultiKey(17,3,10), true);

        // Filled in this later static block, so no static code above it may call getTGuard or
        // getTSample0 during class initialisation.
        T_GUARD_SMAFXP = new EnumMap<>(INSTRUMENT.class);
        // Only SM1, SM2, AF, BP and RP have entries; any other instrument apart from RVS makes the
        // lookup return null.
        T_GUARD_SMAFXP.put(INSTRUMENT.SM1, 24);
        T_GUARD_SMAFXP.put(INSTRUMENT.SM2, 24);
        T_GUARD_SMAFXP.put(INSTRUMENT.AF, 240);
        T_GUARD_SMAFXP.put(INSTRUMENT.BP, 168);
        T_GUARD_SMAFXP.put(INSTRUMENT.RP, 168);

        // Covers the same instruments as T_GUARD_SMAFXP, so both getters accept the same set of
        // non-RVS instruments.
        ZERO_PIXEL_SAMPLE_SMAFXP = new EnumMap<>(INSTRUMENT.class);
        ZERO_PIXEL_SAMPLE_SMAFXP.put(INSTRUMENT.SM1, 20);
        ZERO_PIXEL_SAMPLE_SMAFXP.put(INSTRUMENT.SM2, 20);
        ZERO_PIXEL_SAMPLE_SMAFXP.put(INSTRUMENT.AF, 192);
        ZERO_PIXEL_SAMPLE_SMAFXP.put(INSTRUMENT.BP, 120);
        ZERO_PIXEL_SAMPLE_SMAFXP.put(INSTRUMENT.RP, 120);
    }

    /**
     * Freeze time, i.e. guard time plus settle time, in samples
     * 
     * @param inst
     *            instrument
     * @param modeFlag
     *            RVS mode flag, used only for RVS
     * @return corresponding time, in samples
     */
    public static Integer getTFreeze (INSTRUMENT inst, boolean modeFlag) {
        // For AF this gives 240 + 1368 = 1608 samples; for RVS HR it gives 168 + 1368 = 1536.
        return getTGuard(inst, modeFlag) + T_SETTLE;
    }

    /**
     * Freeze time in samples, with a fixed value for AF1
     * 
     * @param inst
     *            instrument
     * @param ccdStrip
     *            CCD strip
     * @param modeFlag
     *            RVS mode flag, used only for RVS
     * @return corresponding time, in samples
     */
    public static Integer getTFreeze (INSTRUMENT inst, CCD_STRIP ccdStrip, boolean modeFlag) {
        // AF1 takes a fixed value and skips the guard-plus-settle sum, so inst and modeFlag are
        // ignored for that strip.
        if (ccdStrip.isAf1()) {
            return 1464;
        }
        return getTFreeze(inst, modeFlag);
    }

    /**
     * Guard time in samples
     * 
     * @param inst
     *            instrument
     * @param modeFlag
     *            RVS mode flag, used only for RVS
     * @return corresponding time, in samples
     */
    public static Integer getTGuard (INSTRUMENT inst, boolean modeFlag) {
        // A true modeFlag selects the LR value and false selects HR; the flag has no effect for
        // other instruments.
        if (inst == INSTRUMENT.RVS) {
            if (modeFlag) {
                return T_GUARD_RVS_LR;
            } else {
                return T_GUARD_RVS_HR;
            }
        }
        // Unboxing the null from an instrument with no entry throws a NullPointerException in
        // callers that use int arithmetic, such as getTFreeze.
        return T_GUARD_SMAFXP.get(inst);
    }

    /**
     * Prescan time, in samples
     * 
     * @param inst
     *            instrument
     * @param modeFlag
     *            RVS mode flag, used only for RVS
     * @return corresponding time, in samples
     */
    public static int getTPrescan (INSTRUMENT inst, boolean modeFlag) {
        // Doubles the prescan pixel count and the zero-pixel sample time, so it is int arithmetic
        // on the unboxed getTSample0 result and throws if that result is null.
        return 2 * BasicParam.Satellite.CCD_PRESCANAREA_PIXEL + 2 * getTSample0(inst, modeFlag);
    }

    /**
     * Time spent sampling a zero-pixel, in samples
     * @param inst
     *            instrument
     * @param modeFlag
     *            RVS mode flag, used only for RVS
     * @return corresponding time, in samples
     */
    public static Integer getTSample0 (INSTRUMENT inst, boolean modeFlag) {
        // The modeFlag selection here matches getTGuard, so one flag picks LR or HR for both the
        // guard and the sample time.
        if (inst == INSTRUMENT.RVS) {
            if (modeFlag) {
                return ZERO_PIXEL_SAMPLE_RVS_LR;
            } else {
                return ZERO_PIXEL_SAMPLE_RVS_HR;
            }
        }
 
        return ZERO_PIXEL_SAMPLE_SMAFXP.get(inst);
    }

    /**
     * Time spent sampling a zero-pixel in a given device, in samples
     * 
     * @param ccdRow
     *            CCD row
     * @param ccdStrip
     *            CCD strip
     * @param modeFlag
     *            RVS mode flag, used only for RVS
     * @return corresponding time, in samples
     */
    public static Integer getTSample0 (final CCD_ROW ccdRow, final CCD_STRIP ccdStrip,
                                       final boolean modeFlag) {
        // AF1 is checked before the instrument is resolved, so AF1 always gets 48 whatever ccdRow
        // and modeFlag are.
        if (ccdStrip.isAf1()) {
            return 48;
        } 
        return getTSample0(ccdStrip.getInstrument(ccdRow), modeFlag);
    }

    /**
     * Time spent in hold state in SM, AF1, AF or XP, in samples
     * 
     * @param ccdStrip
     *            CCD strip
     * @return corresponding time, in samples, or Integer.MIN_VALUE for other strips
     */
    public static Integer getTHold (CCD_STRIP ccdStrip) {
        // Integer.MIN_VALUE is a sentinel for strips that are not SM, AF or XP; adding it to a
        // time would give a large negative result instead of an error.
        Integer hold = Integer.MIN_VALUE;

        if (ccdStrip.isSm()) {
            hold = 144;
        }
        else if (ccdStrip.isAf()) {
            // AF1 is tested inside the AF branch, so it must be a subset of isAf() to reach the
            // 1308 value.
            if (ccdStrip.isAf1()) {
                hold = 1308;
            }else {
                hold = 828;
            }
            
        }else if (ccdStrip.isXp()) {
            hold = 286;
        }
        return hold;
    }
    
    /**
     * Maximum number of samples for any CCD strip for any TOpt configuration.
     * @param ccdStrip
     *         CCD strip for which to obtain max number of samples
     * @return corresponding max samples, or Integer.MIN_VALUE for other strips
     */
    public static int getMaxNumSamples(CCD_STRIP ccdStrip) {
        // Integer.MIN_VALUE marks strips that are not SM, AF or XP, and callers must check for it
        // before sizing arrays with the result.
        int maxNumSamples = Integer.MIN_VALUE;

        if (ccdStrip.isSm()) {
            maxNumSamples = 1147;
        } else if (ccdStrip.isAf()) {
            if (ccdStrip.isAf1()) {
                maxNumSamples = 162;                
            } else {
                maxNumSamples = 42;
            }
        } else if (ccdStrip.isXp()) {
            maxNumSamples = XP_SAMPLE_LIMIT;
        }
        return maxNumSamples;
    }
    
    /**
     * Returns true if the given key is one of the known standard binning settings.
     * @param key key to look up
     * @return true if the key is a standard binning setting, false otherwise
     */
    public static boolean isStandardBinning(MultiKey key){
        return STANDARD_BINNING_MAP.containsKey(key);
    }

}
