/*
 * Holds a fixed table of native AC rates as nested enum maps (FOV to CCD_ROW to CCD_STRIP to
 * Double), filled once when the class is initialised and only read afterwards. The static block
 * first creates an empty row map for every FOV in FOV.MotionFovs and an empty strip map for every
 * CCD_ROW under it. Only then does it run the fourteen load methods, which write into those maps
 * and so depend on that order. getNativeAcRate walks the three levels and throws GaiaException at
 * the first level that has no entry, rather than returning a default. FOV1 rows carry SM1 and FOV2
 * rows carry SM2, and ROW4 has no AF9_WFS value under either FOV, so those combinations are
 * rejected.
 */
package gaia.cu5.caltools.elsf.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

import java.util.EnumMap;
import java.util.Map;

/**
 * This class contains the native AC rates per FOV, CCD_ROW and CCD_STRIP.
 */
public final class NativeAcRateUtil {

    /**
     * The private constructor stops instantiation, since all state and access are static.
     */
    private NativeAcRateUtil() {
    }

    // mapping of each pair FOV/CCD_ROW to a map of CCD_STRIP and corresponding
    // native AC
    // rate
    private static Map<FOV, Map<CCD_ROW, Map<CCD_STRIP, Double>>> nativeAcRatesMap = new EnumMap<FOV, Map<CCD_ROW, Map<CCD_STRIP, Double>>>(
        FOV.class);

    /**
     * Shared separator placed between the context and the offending value in the row and strip
     * error messages of getNativeAcRate.
     */
    private static String colon = ": "; // used in exception messages

    // Will load all the maps with the native AC rates
    static {
        // Build empty maps
        for (FOV fov : FOV.MotionFovs) {
            // Each motion FOV gets its own EnumMap over CCD_ROW. A FOV left out of FOV.MotionFovs
            // gets no entry here, and getNativeAcRate then reports it as unsupported.
            nativeAcRatesMap.put(fov, new EnumMap<CCD_ROW, Map<CCD_STRIP, Double>>(CCD_ROW.class));
            // Every CCD_ROW value receives a strip map, even one into which no rate is loaded, so
            // a bad combination fails at the strip level rather than at the row level.
            for (CCD_ROW row : CCD_ROW.values()) {
                // The load methods below fetch this exact instance with get and put into it, so it
                // must exist before they run. Otherwise the chained get yields null, the put
                // throws, and class initialisation fails.
                nativeAcRatesMap.get(fov).put(row, new EnumMap<CCD_STRIP, Double>(CCD_STRIP.class));
            }
        }
        // Fill them
        loadFov1Row1NativeAcRates();
        // Each load call writes only into its own row's strip map, so the calls do not depend on
        // one another and their order among themselves does not matter. Only the skeleton built
        // above must come first.
        loadFov1Row2NativeAcRates();
        loadFov1Row3NativeAcRates();
        loadFov1Row4NativeAcRates();
        loadFov1Row5NativeAcRates();
        loadFov1Row6NativeAcRates();
        loadFov1Row7NativeAcRates();

        // The FOV2 loads mirror the FOV1 ones but write their first entry under SM2 instead of
        // SM1.
        loadFov2Row1NativeAcRates();
        loadFov2Row2NativeAcRates();
        loadFov2Row3NativeAcRates();
        loadFov2Row4NativeAcRates();
        loadFov2Row5NativeAcRates();
        loadFov2Row6NativeAcRates();
        loadFov2Row7NativeAcRates();
    }

    /**
     * Returns the native AC rate of the specified quantity. The function checks the
     * parameters.
     * 
     * @param fov
     *            FOV to check
     * @param row
     *            CCD_ROW to check
     * @param strip
     *            CCD_STRIP to check
     * @return the native AC rate corresponding to the specified parameters.
     * @throws GaiaException
     *             if a quantity is not managed by the function
     * 
     */
    public static double getNativeAcRate(FOV fov, CCD_ROW row, CCD_STRIP strip) throws GaiaException {

        // Three-level lookup. For example, FOV1, ROW3, AF3 goes from the FOV1 row map to the ROW3
        // strip map to -0.007277, which is then returned. EnumMap.get returns null for a null key,
        // so null arguments also end in a GaiaException rather than a NullPointerException.
        Map<CCD_ROW, Map<CCD_STRIP, Double>> subMap = nativeAcRatesMap.get(fov);
        // Null here means either that fov was not among FOV.MotionFovs when the table was built or
        // that fov itself is null.
        if (subMap == null) {
            throw new GaiaException("Unsupported FOV: " + fov);
        }

        Map<CCD_STRIP, Double> subSubMap = subMap.get(row);
        // The static block creates a strip map for every CCD_ROW, so this branch is reached only
        // with a null row.
        if (subSubMap == null) {
            throw new GaiaException("Unsupported CCD_ROW for " + fov + colon + row);
        }

        Double nativeAcRate = subSubMap.get(strip);
        // A strip with no loaded rate lands here, for instance SM2 under FOV1, SM1 under FOV2, or
        // AF9_WFS under ROW4 of either FOV.
        if (nativeAcRate == null) {
            throw new GaiaException("Unsupported CCD_STRIP for " + fov + " / " + row + colon
                + strip);
        }
        // The Double is auto-unboxed to double. It cannot be null at this point because of the
        // check just above.
        return nativeAcRate;
    }

    /**
     * Fills the FOV1/ROW1 strip map with ten rates, SM1 and AF1 to AF9_WFS. Because put
     * overwrites, loading a strip twice would keep the last value.
     */
    private static void loadFov1Row1NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.SM1, -0.045308);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF1, -0.008565);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF2, 0.004501);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF3, -0.016779);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF4, 0.002931);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF5, 0.007275);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF6, 0.002829);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF7, -0.009589);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF8, -0.018345);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW1).put(CCD_STRIP.AF9_WFS, -0.006181);
    }

    /**
     * FOV1/ROW2 rates, with the same ten strip keys as ROW1. Every value in this row is negative.
     */
    private static void loadFov1Row2NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.SM1, -0.053744);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF1, -0.043804);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF2, -0.011327);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF3, -0.013813);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF4, -0.009696);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF5, -0.031442);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF6, -0.018968);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF7, -0.025419);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF8, -0.009473);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW2).put(CCD_STRIP.AF9_WFS, -0.003920);
    }

    /**
     * FOV1/ROW3, ten strips. Its AF3 value, -0.007277, is the one returned by the worked lookup in
     * getNativeAcRate.
     */
    private static void loadFov1Row3NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.SM1, -0.077018);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF1, -0.037777);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF2, -0.029243);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF3, -0.007277);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF4, -0.021550);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF5, -0.025103);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF6, -0.027879);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF7, -0.004065);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF8, -0.002857);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW3).put(CCD_STRIP.AF9_WFS, -0.013624);
    }

    /**
     * Loads only nine entries, SM1 and AF1 to AF8. With no AF9_WFS put, getNativeAcRate(FOV1,
     * ROW4, AF9_WFS) throws instead of returning a rate.
     */
    private static void loadFov1Row4NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.SM1, -0.065305);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF1, -0.072015);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF2, -0.054585);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF3, -0.045258);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF4, -0.020530);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF5, -0.026206);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF6, -0.005689);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF7, -0.000666);
        // This is the last FOV1/ROW4 entry, so the row stops at AF8 and its strip map holds nine
        // keys.
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW4).put(CCD_STRIP.AF8, -0.008692);
    }

    /**
     * FOV1/ROW5 rates. AF9_WFS here is positive (0.011960), so callers cannot assume the table
     * holds only negative values.
     */
    private static void loadFov1Row5NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.SM1, -0.082435);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF1, -0.063170);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF2, -0.051192);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF3, -0.038118);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF4, -0.022020);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF5, -0.024050);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF6, -0.038795);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF7, -0.024304);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF8, -0.007006);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW5).put(CCD_STRIP.AF9_WFS, 0.011960);
    }

    /**
     * FOV1/ROW6, ten entries. Like every load method, it re-fetches the row map through two get
     * calls for each put, relying on the skeleton built beforehand.
     */
    private static void loadFov1Row6NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.SM1, -0.096872);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF1, -0.057983);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF2, -0.077032);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF3, -0.072729);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF4, -0.038420);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF5, -0.030683);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF6, 0.013570);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF7, -0.045345);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF8, -0.000614);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW6).put(CCD_STRIP.AF9_WFS, -0.014136);
    }

    /**
     * FOV1/ROW7, the last FOV1 row. SM1 here, -0.103650, has the largest magnitude in the table.
     */
    private static void loadFov1Row7NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.SM1, -0.103650);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF1, -0.081018);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF2, -0.077816);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF3, -0.060353);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF4, -0.044704);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF5, -0.040234);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF6, -0.044299);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF7, -0.008426);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF8, 0.002975);
        nativeAcRatesMap.get(FOV.FOV1).get(CCD_ROW.ROW7).put(CCD_STRIP.AF9_WFS, 0.005106);
    }

    /**
     * FOV2/ROW1 uses SM2 as its first strip key, so a lookup of SM1 under any FOV2 row finds no
     * value and throws.
     */
    private static void loadFov2Row1NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.SM2, -0.025467);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF1, -0.003654);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF2, 0.013696);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF3, -0.008186);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF4, 0.011162);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF5, 0.011518);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF6, 0.002486);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF7, -0.003738);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF8, -0.022249);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW1).put(CCD_STRIP.AF9_WFS, -0.013146);
    }

    /**
     * FOV2/ROW2 rates, with ten entries from SM2 through AF9_WFS.
     */
    private static void loadFov2Row2NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.SM2, -0.017203);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF1, -0.037203);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF2, -0.001650);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF3, -0.005529);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF4, 0.002561);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF5, -0.024110);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF6, -0.014883);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF7, -0.030347);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF8, -0.010596);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW2).put(CCD_STRIP.AF9_WFS, -0.010192);
    }

    /**
     * FOV2/ROW3, ten entries. AF3 is positive here (0.006998), whereas the FOV1/ROW3 value for the
     * same strip is negative, so the FOV key changes the sign of the result.
     */
    private static void loadFov2Row3NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.SM2, -0.034122);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF1, -0.030212);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF2, -0.020312);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF3, 0.006998);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF4, -0.018161);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF5, -0.022169);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF6, -0.028211);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF7, -0.006619);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF8, -0.008040);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW3).put(CCD_STRIP.AF9_WFS, -0.023551);
    }

    /**
     * FOV2/ROW4 mirrors FOV1/ROW4: nine entries with no AF9_WFS, so that strip is rejected for
     * ROW4 in both FOVs.
     */
    private static void loadFov2Row4NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.SM2, -0.066047);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF1, -0.064321);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF2, -0.048288);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF3, -0.043496);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF4, -0.017450);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF5, -0.032662);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF6, -0.007502);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF7, -0.000550);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW4).put(CCD_STRIP.AF8, -0.010600);
    }

    /**
     * FOV2/ROW5, ten entries. As in FOV1/ROW5, only AF9_WFS is positive.
     */
    private static void loadFov2Row5NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.SM2, -0.066263);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF1, -0.062281);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF2, -0.048187);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF3, -0.037961);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF4, -0.023078);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF5, -0.022902);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF6, -0.038669);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF7, -0.025616);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF8, -0.005945);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW5).put(CCD_STRIP.AF9_WFS, 0.008079);
    }

    /**
     * FOV2/ROW6, ten entries. AF6 is the single positive value in the row, matching the pattern of
     * FOV1/ROW6.
     */
    private static void loadFov2Row6NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.SM2, -0.080514);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF1, -0.054071);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF2, -0.073597);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF3, -0.071234);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF4, -0.035004);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF5, -0.033866);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF6, 0.012795);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF7, -0.043013);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF8, -0.005627);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW6).put(CCD_STRIP.AF9_WFS, -0.018053);
    }

    /**
     * This is the last load method run by the static block. Once it returns, the table is
     * complete, and no shown code writes to it again, so concurrent reads through getNativeAcRate
     * see a fixed map.
     */
    private static void loadFov2Row7NativeAcRates() {
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.SM2, -0.076852);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF1, -0.073956);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF2, -0.070368);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF3, -0.061270);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF4, -0.045544);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF5, -0.038936);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF6, -0.044381);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF7, -0.010188);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF8, 0.000901);
        nativeAcRatesMap.get(FOV.FOV2).get(CCD_ROW.ROW7).put(CCD_STRIP.AF9_WFS, 0.001482);
    }
}
