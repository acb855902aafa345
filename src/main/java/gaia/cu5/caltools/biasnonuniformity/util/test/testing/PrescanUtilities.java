/*
 * Supplies fixed prescan bias values and builds bias records from them for tests. It builds two
 * tables. getTimeStampLutEm2 maps each (number, configuration label, letter) key to a small
 * integer time stamp. The static prescan table maps a pair of keys, (EM set, time stamp) and (row,
 * strip, AL binning, AC binning), to a bias value; its EM2 rows take their time stamps from the
 * first table. getBiasPlm adjusts the AC binning to one the table holds and reads the table,
 * giving NaN when no entry matches. getBiasRecords walks calibrator batches, looks up the bias at
 * each distinct calibrator time stamp, and turns the result into a constant record or a
 * first-order spline fitted by getPrescanSpline, keeping one record per row, strip and binning
 * combination.
 */
package gaia.cu5.caltools.biasnonuniformity.util.test.testing;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.mdb.cu3.id.dmimpl.BiasRecordDtImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;
import gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disclaimer: the values contained in this class are for testing purposes.
 * 
 * <br/><br/>
 * 
 * This partial mock of a database table can serve as the source of prescan
 * values for nominal bias.
 */
public final class PrescanUtilities {

    /**
     * Labels and letters used as the second and third parts of the time stamp keys below; MultiKey
     * only ever compares them with equals.
     */
    private static final String XP12 = "XP12";

    private static final String XP01 = "XP01";

    private static final String V = "V";

    private static final String LRLR = "LRLR";

    private static final String LR10 = "LR10";

    private static final String HRHR = "HRHR";

    private static final String HR10 = "HR10";

    private static final String HR01 = "HR01";

    private static final String C = "C";

    private static final String B = "B";

    private static final String AF12 = "AF12";

    private static final String AF01 = "AF01";

    private static final String A = "A";

    /**
     * Time stamp shared by every EM1 entry of the prescan table, so an EM1 value is found only
     * when getBiasPlm is called with emSet 1 and this time stamp.
     */
    public static final long GENERIC_TIMESTAMP = 0L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PrescanUtilities.class);

    /**
     * Each key is (Byte, configuration label, letter), and its first part is the same number that
     * the matching prescan entries use as their strip, e.g. 4 here and strip 4 in
     * populateEM2PrescanLookupTable. The (byte) cast matters: MultiKey compares parts with equals,
     * and a Byte never equals an Integer, so an uncast number would make a different key.
     */
    public static final MultiKey TS_EM2_AF01A_AF1 = new MultiKey((byte)4, AF01, A);
    public static final MultiKey TS_EM2_AF01B_AF1 = new MultiKey((byte)4, AF01, B);
    public static final MultiKey TS_EM2_AF01A_AF2 = new MultiKey((byte)5, AF01, A);
    public static final MultiKey TS_EM2_AF01B_AF2 = new MultiKey((byte)5, AF01, B);
    public static final MultiKey TS_EM2_AF12A_AF2 = new MultiKey((byte)5, AF12, A);
    public static final MultiKey TS_EM2_AF12B_AF2 = new MultiKey((byte)5, AF12, B);
    public static final MultiKey TS_EM2_AF12C_AF2 = new MultiKey((byte)5, AF12, C);
    public static final MultiKey TS_EM2_AF12V_AF2 = new MultiKey((byte)5, AF12, V);

    public static final MultiKey TS_EM2_AF01A_AF5 = new MultiKey((byte)8, AF01, A);
    public static final MultiKey TS_EM2_AF01B_AF5 = new MultiKey((byte)8, AF01, B);
    public static final MultiKey TS_EM2_AF12A_AF5 = new MultiKey((byte)8, AF12, A);
    public static final MultiKey TS_EM2_AF12B_AF5 = new MultiKey((byte)8, AF12, B);
    public static final MultiKey TS_EM2_AF12C_AF5 = new MultiKey((byte)8, AF12, C);
    public static final MultiKey TS_EM2_AF12V_AF5 = new MultiKey((byte)8, AF12, V);

    public static final MultiKey TS_EM2_AF01A_AF8 = new MultiKey((byte)11, AF01, A);
    public static final MultiKey TS_EM2_AF01B_AF8 = new MultiKey((byte)11, AF01, B);
    public static final MultiKey TS_EM2_AF12A_AF8 = new MultiKey((byte)11, AF12, A);
    public static final MultiKey TS_EM2_AF12B_AF8 = new MultiKey((byte)11, AF12, B);
    public static final MultiKey TS_EM2_AF12C_AF8 = new MultiKey((byte)11, AF12, C);
    public static final MultiKey TS_EM2_AF12V_AF8 = new MultiKey((byte)11, AF12, V);

    /**
     * XP keys use 13 and 14, matching the strips of the BP and RP prescan entries, and repeat the
     * same label and letter set for both.
     */
    public static final MultiKey TS_EM2_XP01A_BP = new MultiKey((byte)13, XP01, A);
    public static final MultiKey TS_EM2_XP01B_BP = new MultiKey((byte)13, XP01, B);
    public static final MultiKey TS_EM2_XP12A_BP = new MultiKey((byte)13, XP12, A);
    public static final MultiKey TS_EM2_XP12B_BP = new MultiKey((byte)13, XP12, B);
    public static final MultiKey TS_EM2_XP12C_BP = new MultiKey((byte)13, XP12, C);
    public static final MultiKey TS_EM2_XP12V_BP = new MultiKey((byte)13, XP12, V);

    public static final MultiKey TS_EM2_XP01A_RP = new MultiKey((byte)14, XP01, A);
    public static final MultiKey TS_EM2_XP01B_RP = new MultiKey((byte)14, XP01, B);
    public static final MultiKey TS_EM2_XP12A_RP = new MultiKey((byte)14, XP12, A);
    public static final MultiKey TS_EM2_XP12B_RP = new MultiKey((byte)14, XP12, B);
    public static final MultiKey TS_EM2_XP12C_RP = new MultiKey((byte)14, XP12, C);
    public static final MultiKey TS_EM2_XP12V_RP = new MultiKey((byte)14, XP12, V);

    /**
     * RVS keys add the HRHR and LRLR labels for the V letter, so each RVS number has ten keys
     * against six for an AF or XP number.
     */
    public static final MultiKey TS_EM2_HR01A_RVS1 = new MultiKey((byte)15, HR01, A);
    public static final MultiKey TS_EM2_HR01B_RVS1 = new MultiKey((byte)15, HR01, B);
    public static final MultiKey TS_EM2_HR10A_RVS1 = new MultiKey((byte)15, HR10, A);
    public static final MultiKey TS_EM2_HR10B_RVS1 = new MultiKey((byte)15, HR10, B);
    public static final MultiKey TS_EM2_HR10C_RVS1 = new MultiKey((byte)15, HR10, C);
    public static final MultiKey TS_EM2_LR10A_RVS1 = new MultiKey((byte)15, LR10, A);
    public static final MultiKey TS_EM2_LR10B_RVS1 = new MultiKey((byte)15, LR10, B);
    public static final MultiKey TS_EM2_LR10C_RVS1 = new MultiKey((byte)15, LR10, C);
    public static final MultiKey TS_EM2_HRV_RVS1 = new MultiKey((byte)15, HRHR, V);
    public static final MultiKey TS_EM2_LRV_RVS1 = new MultiKey((byte)15, LRLR, V);

    public static final MultiKey TS_EM2_HR01A_RVS2 = new MultiKey((byte)16, HR01, A);
    public static final MultiKey TS_EM2_HR01B_RVS2 = new MultiKey((byte)16, HR01, B);
    public static final MultiKey TS_EM2_HR10A_RVS2 = new MultiKey((byte)16, HR10, A);
    public static final MultiKey TS_EM2_HR10B_RVS2 = new MultiKey((byte)16, HR10, B);
    public static final MultiKey TS_EM2_HR10C_RVS2 = new MultiKey((byte)16, HR10, C);
    public static final MultiKey TS_EM2_LR10A_RVS2 = new MultiKey((byte)16, LR10, A);
    public static final MultiKey TS_EM2_LR10B_RVS2 = new MultiKey((byte)16, LR10, B);
    public static final MultiKey TS_EM2_LR10C_RVS2 = new MultiKey((byte)16, LR10, C);
    public static final MultiKey TS_EM2_HRV_RVS2 = new MultiKey((byte)16, HRHR, V);
    public static final MultiKey TS_EM2_LRV_RVS2 = new MultiKey((byte)16, LRLR, V);

    public static final MultiKey TS_EM2_HR01A_RVS3 = new MultiKey((byte)17, HR01, A);
    public static final MultiKey TS_EM2_HR01B_RVS3 = new MultiKey((byte)17, HR01, B);
    public static final MultiKey TS_EM2_HR10A_RVS3 = new MultiKey((byte)17, HR10, A);
    public static final MultiKey TS_EM2_HR10B_RVS3 = new MultiKey((byte)17, HR10, B);
    public static final MultiKey TS_EM2_HR10C_RVS3 = new MultiKey((byte)17, HR10, C);
    public static final MultiKey TS_EM2_LR10A_RVS3 = new MultiKey((byte)17, LR10, A);
    public static final MultiKey TS_EM2_LR10B_RVS3 = new MultiKey((byte)17, LR10, B);
    public static final MultiKey TS_EM2_LR10C_RVS3 = new MultiKey((byte)17, LR10, C);
    public static final MultiKey TS_EM2_HRV_RVS3 = new MultiKey((byte)17, HRHR, V);
    public static final MultiKey TS_EM2_LRV_RVS3 = new MultiKey((byte)17, LRLR, V);

    /**
     * Builds a new mutable map on every call; the prescan populators below call it once per entry
     * just to read one time stamp. Time stamps repeat across numbers (the AF01 A keys give 1 for
     * 4, 5, 8 and 11), but the prescan entries that use them differ in strip, so no prescan key
     * collides.
     */
    public static final Map<MultiKey, Long> getTimeStampLutEm2() {
        final Map<MultiKey, Long> t = new HashMap<MultiKey, Long>();

        // Each key is put exactly once across the five populators, so their order does not affect
        // the map.
        populateAFTimeStampLookupTable(t);
        populateXPTimeStampLookupTable(t);
        populateRVS1TimeStampLookupTable(t);
        populateRVS2TimeStampLookupTable(t);
        populateRVS3TimeStampLookupTable(t);
        return t;
    }

    /**
     * The three RVS populators store identical values: 11 to 18 for the HR and LR label and letter
     * keys, then 30 and 29 for the two V keys. Only the first key part tells RVS1, RVS2 and RVS3
     * apart.
     */
    private static void populateRVS3TimeStampLookupTable(final Map<MultiKey, Long> t) {
        // for HR STRIPs
        t.put(TS_EM2_HR01A_RVS3, new Long(11));
        t.put(TS_EM2_HR01B_RVS3, new Long(12));
        t.put(TS_EM2_HR10A_RVS3, new Long(13));
        t.put(TS_EM2_HR10B_RVS3, new Long(14));
        t.put(TS_EM2_HR10C_RVS3, new Long(15));

        // for LR STRIPs
        t.put(TS_EM2_LR10A_RVS3, new Long(16));
        t.put(TS_EM2_LR10B_RVS3, new Long(17));
        t.put(TS_EM2_LR10C_RVS3, new Long(18));

        // ...with both binnings:
        t.put(TS_EM2_HRV_RVS3, new Long(30));
        t.put(TS_EM2_LRV_RVS3, new Long(29));
    }

    private static void populateRVS2TimeStampLookupTable(final Map<MultiKey, Long> t) {
        // for HR STRIPs
        t.put(TS_EM2_HR01A_RVS2, new Long(11));
        t.put(TS_EM2_HR01B_RVS2, new Long(12));
        t.put(TS_EM2_HR10A_RVS2, new Long(13));
        t.put(TS_EM2_HR10B_RVS2, new Long(14));
        t.put(TS_EM2_HR10C_RVS2, new Long(15));

        // for LR STRIPs
        t.put(TS_EM2_LR10A_RVS2, new Long(16));
        t.put(TS_EM2_LR10B_RVS2, new Long(17));
        t.put(TS_EM2_LR10C_RVS2, new Long(18));

        // ...with both binnings:
        t.put(TS_EM2_HRV_RVS2, new Long(30));
        t.put(TS_EM2_LRV_RVS2, new Long(29));
    }

    private static void populateRVS1TimeStampLookupTable(final Map<MultiKey, Long> t) {
        // for HR STRIPs
        t.put(TS_EM2_HR01A_RVS1, new Long(11));
        t.put(TS_EM2_HR01B_RVS1, new Long(12));
        t.put(TS_EM2_HR10A_RVS1, new Long(13));
        t.put(TS_EM2_HR10B_RVS1, new Long(14));
        t.put(TS_EM2_HR10C_RVS1, new Long(15));

        // for LR STRIPs
        t.put(TS_EM2_LR10A_RVS1, new Long(16));
        t.put(TS_EM2_LR10B_RVS1, new Long(17));
        t.put(TS_EM2_LR10C_RVS1, new Long(18));

        // ...with both binnings:
        t.put(TS_EM2_HRV_RVS1, new Long(30));
        t.put(TS_EM2_LRV_RVS1, new Long(29));
    }

    /**
     * BP and RP share time stamps 6 to 10 and 28; their prescan entries differ only by strip, 13
     * against 14.
     */
    private static void populateXPTimeStampLookupTable(final Map<MultiKey, Long> t) {
        // BP:
        t.put(TS_EM2_XP01A_BP, new Long(6));
        t.put(TS_EM2_XP01B_BP, new Long(7));
        t.put(TS_EM2_XP12A_BP, new Long(8));
        t.put(TS_EM2_XP12B_BP, new Long(9));
        t.put(TS_EM2_XP12C_BP, new Long(10));
        t.put(TS_EM2_XP12V_BP, new Long(28)); // with both binnings

        // RP:
        t.put(TS_EM2_XP01A_RP, new Long(6));
        t.put(TS_EM2_XP01B_RP, new Long(7));
        t.put(TS_EM2_XP12A_RP, new Long(8));
        t.put(TS_EM2_XP12B_RP, new Long(9));
        t.put(TS_EM2_XP12C_RP, new Long(10));
        t.put(TS_EM2_XP12V_RP, new Long(28)); // with both binnings
    }

    /**
     * Number 4 gets only the two AF01 keys, so strip 4 ends up with two prescan entries, while 5,
     * 8 and 11 get six keys each, with 27 as the time stamp of the V key.
     */
    private static void populateAFTimeStampLookupTable(final Map<MultiKey, Long> t) {
        // AF1
        t.put(TS_EM2_AF01A_AF1, new Long(1));
        t.put(TS_EM2_AF01B_AF1, new Long(2));

        // AF2, AF5 and AF8
        t.put(TS_EM2_AF01A_AF2, new Long(1));
        t.put(TS_EM2_AF01B_AF2, new Long(2));
        t.put(TS_EM2_AF12A_AF2, new Long(3));
        t.put(TS_EM2_AF12B_AF2, new Long(4));
        t.put(TS_EM2_AF12C_AF2, new Long(5));
        t.put(TS_EM2_AF12V_AF2, new Long(27));

        t.put(TS_EM2_AF01A_AF5, new Long(1));
        t.put(TS_EM2_AF01B_AF5, new Long(2));
        t.put(TS_EM2_AF12A_AF5, new Long(3));
        t.put(TS_EM2_AF12B_AF5, new Long(4));
        t.put(TS_EM2_AF12C_AF5, new Long(5));
        t.put(TS_EM2_AF12V_AF5, new Long(27));

        t.put(TS_EM2_AF01A_AF8, new Long(1));
        t.put(TS_EM2_AF01B_AF8, new Long(2));
        t.put(TS_EM2_AF12A_AF8, new Long(3));
        t.put(TS_EM2_AF12B_AF8, new Long(4));
        t.put(TS_EM2_AF12C_AF8, new Long(5));
        t.put(TS_EM2_AF12V_AF8, new Long(27));
    }

    /**
     * Assembles the merged-key table. EM1 entries use outer key (1, 0), and every EM2 entry uses
     * emSet 2 with a time stamp from getTimeStampLutEm2 on strips that differ between populators.
     * No put overwrites another, so the call order does not change the result.
     */
    private static final Map<MultiKey, Double> getLookupTable() {
        final Map<MultiKey, Double> t = new HashMap<MultiKey, Double>();

        populateEM1LookupTable(t);

        populateEM2PrescanLookupTable(t);

        populateXPPrescanLookupTable(t);

        populateRVS1PrescanLookupTable(t);

        populateRVS2PrescanLookupTable(t);

        populateRVS3PrescanLookupTable(t);

        return t;
    }

    /**
     * Every entry here uses strip 17 and AC binning 10; AL binning 1 goes with the HR labels and
     * the HRHR V key, and 3 with the LR labels and the LRLR V key. Example: TS_EM2_HR01A_RVS3
     * gives time stamp 11, so emSet 2, time 11, strip 17, AL 1 and AC 10 with the BiasNuTestUtils
     * row read 10341.83.
     */
    private static void populateRVS3PrescanLookupTable(
            final Map<MultiKey, Double> t) {
        // Step 1 EM2, step2 em 2                   EM2 timestamp              CCDROWNB      CCDSTRIP     Binning AL     Binning AC
        //                                                                                   17           1             10
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR01A_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10341.83);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR01B_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10344.98);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10A_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10345.14);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10B_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10345.05);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10C_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10345.22);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10A_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)3, (byte)10)), 10590.19);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10B_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)3, (byte)10)), 10592.68);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10C_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)3, (byte)10)), 10592.72);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HRV_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10346.03);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LRV_RVS3)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)3, (byte)10)), 10590.66);
    }

    /**
     * Same layout as the strip 17 table, with strip 16. Strip 16 also has EM1 entries, and the
     * outer key (1, 0) keeps them apart from these.
     */
    private static void populateRVS2PrescanLookupTable(
            final Map<MultiKey, Double> t) {
        // Step 1 EM2, step2 em 2                   EM2 timestamp              CCDROWNB      CCDSTRIP     Binning AL     Binning AC
        //                                                                                   16           1             10
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR01A_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12168.17);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR01B_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12171.82);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10A_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12171.79);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10B_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12171.44);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10C_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12171.79);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10A_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)3, (byte)10)), 12454.78);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10B_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)3, (byte)10)), 12458.61);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10C_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)3, (byte)10)), 12459.48);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HRV_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12171.7);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LRV_RVS2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)3, (byte)10)), 12455.91);
    }

    /**
     * Same layout with strip 15. This strip only has EM2 entries, so an emSet 1 lookup on strip 15
     * yields NaN.
     */
    private static void populateRVS1PrescanLookupTable(
            final Map<MultiKey, Double> t) {
        // Step 1 EM2, step2 em 2                   EM2 timestamp              CCDROWNB      CCDSTRIP     Binning AL     Binning AC
        //                                                                                   15           1             10
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR01A_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)1, (byte)10)), 11140.37);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR01B_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)1, (byte)10)), 11143.51);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10A_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)1, (byte)10)), 11143.84);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10B_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)1, (byte)10)), 11143.97);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HR10C_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)1, (byte)10)), 11143.8);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10A_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)3, (byte)10)), 11372.88);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10B_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)3, (byte)10)), 11375.34);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LR10C_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)3, (byte)10)), 11375.59);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_HRV_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)1, (byte)10)), 11143.19);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_LRV_RVS1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)15, (byte)3, (byte)10)), 11373.41);
    }

    /**
     * All XP entries use AL binning 1 and AC binning 12, for strips 13 and 14 with six time stamps
     * each.
     */
    private static void populateXPPrescanLookupTable(
            final Map<MultiKey, Double> t) {
        // Step 1 EM2, step2 em 2                 EM2 timestamp                		CCDROWNB    CCDSTRIP   Binning AL   Binning AC
        //                                                                               13         1           12
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP01A_BP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)13, (byte)1, (byte)12)), 1486.61);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP01B_BP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)13, (byte)1, (byte)12)), 1486.70);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12A_BP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)13, (byte)1, (byte)12)), 1486.60);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12B_BP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)13, (byte)1, (byte)12)), 1486.64);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12C_BP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)13, (byte)1, (byte)12)), 1486.66);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12V_BP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)13, (byte)1, (byte)12)), 1486.68);

        // Step 1 EM2, step2 em 2                 EM2 timestamp              CCDROWNB      CCDSTRIP     Binning AL     Binning AC
        //                                                                             14           1             12
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP01A_RP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)14, (byte)1, (byte)12)), 2287.76);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP01B_RP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)14, (byte)1, (byte)12)), 2287.82);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12A_RP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)14, (byte)1, (byte)12)), 2287.77);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12B_RP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)14, (byte)1, (byte)12)), 2287.80);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12C_RP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)14, (byte)1, (byte)12)), 2287.87);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_XP12V_RP)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)14, (byte)1, (byte)12)), 2287.79);
    }

    /**
     * The strip 4 entries are stored with AC binning 2 and strips 5, 8 and 11 with 12; these are
     * the two values getBiasPlm substitutes for AF1 and for the other AF strips.
     */
    private static void populateEM2PrescanLookupTable(
            final Map<MultiKey, Double> t) {
        // Step 1 EM2, step2 em 2                   EM2 timestamp                  CCDROWNB    CCDSTRIP  Binning AL   Binning AC
        //                                                                               4          1          2
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01A_AF1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)4, (byte)1, (byte)2)), 1509.637695);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01B_AF1)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)4, (byte)1, (byte)2)), 1509.846680);

        // Step 1 EM2, step2 em 2                   EM2 timestamp                  CCDROWNB    CCDSTRIP  Binning AL   Binning AC
        //                                                                               5          1          12
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01A_AF2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)5, (byte)1, (byte)12)), 1513.23);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01B_AF2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)5, (byte)1, (byte)12)), 1512.31);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12A_AF2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)5, (byte)1, (byte)12)), 1512.78);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12B_AF2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)5, (byte)1, (byte)12)), 1512.26);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12C_AF2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)5, (byte)1, (byte)12)), 1512.70);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12V_AF2)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)5, (byte)1, (byte)12)), 1513.19);

        // Step 1 EM2, step2 em 2                   EM2 timestamp                  CCDROWNB    CCDSTRIP  Binning AL   Binning AC
        //                                                                               8          1          12
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01A_AF5)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)8, (byte)1, (byte)12)), 1431.36);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01B_AF5)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)8, (byte)1, (byte)12)), 1431.38);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12A_AF5)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)8, (byte)1, (byte)12)), 1431.28);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12B_AF5)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)8, (byte)1, (byte)12)), 1431.37);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12C_AF5)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)8, (byte)1, (byte)12)), 1431.21);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12V_AF5)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)8, (byte)1, (byte)12)), 1431.32);

        // Step 1 EM2, step2 em 2                   EM2 timestamp                  CCDROWNB    CCDSTRIP  Binning AL   Binning AC
        //                                                                               11          1          12
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01A_AF8)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)11, (byte)1, (byte)12)), 1371.95);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF01B_AF8)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)11, (byte)1, (byte)12)), 1372.19);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12A_AF8)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)11, (byte)1, (byte)12)), 1372.17);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12B_AF8)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)11, (byte)1, (byte)12)), 1372.09);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12C_AF8)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)11, (byte)1, (byte)12)), 1372.13);
        t.put(new MultiKey(new MultiKey((byte)2, getTimeStampLutEm2().get(TS_EM2_AF12V_AF8)), new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)11, (byte)1, (byte)12)), 1371.97);
    }

    /**
     * EM1 holds both AC binnings 1 and 10 for strips 16 and 17 and AL binnings 1 and 3. With emSet
     * 1 and acBinning 1, getBiasPlm keeps the AC binning unchanged, which is how the AC 1 rows are
     * reached.
     */
    private static void populateEM1LookupTable(final Map<MultiKey, Double> t) {
        // EM1 entries all share the generic time stamp
        // output scheme is                                      EM          ts CCDROWNB     CCDSTRIP    Binning AL  Binning AC
        final MultiKey outKeyEm1 = new MultiKey(new Byte((byte)1), GENERIC_TIMESTAMP);
        // for HR STRIPs
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)1)), 12169.36);
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)1, (byte)10)), 12168.97);

        // for LR STRIPs
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)3, (byte)1)), 12470.22);
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)16, (byte)3, (byte)10)), 12478.69);

        // for HR STRIPs
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)1)), 10243.39);
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)1, (byte)10)), 10294.94);

        // for LR STRIPs
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)3, (byte)1)), 10421.89);
        t.put(new MultiKey(outKeyEm1, new MultiKey(BiasNuTestUtils.CCDROW.getCcdRowNumber(), (byte)17, (byte)3, (byte)10)), 10454.12);
    }

    /**
     * Built once when the class loads and only read afterwards. It must stay below the TS_EM2
     * constants: static fields initialize in textual order, and getLookupTable reads those
     * constants through getTimeStampLutEm2, so placed above them it would see null keys.
     */
    private static final Map<MultiKey, Double> LOOKUP_TABLE_V2 = getLookupTable();

    /**
     * Looks up the prescan bias for the given configuration.
     * 
     * @param emSet
     * @param timeStamp
     * @param ccdRow
     * @param ccdStrip
     * @param alBinning
     * @param acBinning
     * @return the bias from the lookup table, or NaN if there is no entry
     */
    public static double getBiasPlm(final byte emSet,
            final long timeStamp,
            final byte ccdRow,
            final byte ccdStrip,
            final byte alBinning,
            final byte acBinning) {

        // NaN stays the result when no entry matches; appendBiasRecordDt stores whatever comes
        // back, so a missing entry shows up as a NaN bias in the record.
        double result = Double.NaN;

        // The strip object is used only for the type checks in the acBinning > 1 branch; the other
        // branch compares raw strip numbers.
        final CCD_STRIP strip = CCD_STRIP.getCcdStrip(ccdStrip);

        // The AC binning is mapped onto the binnings the table actually holds. With acBinning > 1,
        // AF1 uses 2, other AF and XP strips use 12 and RVS strips use 10; any other strip keeps
        // the given value.
        // Example: an RVS strip with acBinning 3 is looked up with 10.
        byte myAcBinning = acBinning;
        if (acBinning > 1) {
            if (strip.isAf() || strip.isXp()) {
                myAcBinning = 12;
            } else if (strip.isRvs()) {
                myAcBinning = 10;
            }
            if (ccdStrip == CCD_STRIP.AF1.getCcdStripNumber()) {
                myAcBinning = 2;
            }
        } else if (((acBinning == 0) || (emSet == 2))) {
            // Reached when acBinning is at most 1 and either it is 0 or emSet is 2. Strips
            // numbered from RVS1 upward get 10, AF1 gets 2, and any other strip gets 12, whatever
            // its type. Example: emSet 2, acBinning 1 and a strip numbered below RVS1 other than
            // AF1 are looked up with 12.
            myAcBinning = 12;
            if (ccdStrip >= CCD_STRIP.RVS1.getCcdStripNumber()) {
                myAcBinning = 10;
            }
            if (ccdStrip == CCD_STRIP.AF1.getCcdStripNumber()) {
                myAcBinning = 2;
            }
        }

        // The parts are boxed explicitly to Byte and Long so that they equal the parts stored in
        // the table; MultiKey compares each part with equals and in order, so a differing type or
        // order never matches.
        final MultiKey outKey = new MultiKey(new Byte(emSet), new Long(timeStamp));
        final MultiKey inKey = new MultiKey(new Byte(ccdRow), new Byte(ccdStrip), new Byte(alBinning), new Byte(myAcBinning));
        final MultiKey mergedKey = new MultiKey(outKey, inKey);

        // A missing entry is logged at error level on every call rather than thrown.
        if (LOOKUP_TABLE_V2.containsKey(mergedKey)) {
            result = LOOKUP_TABLE_V2.get(mergedKey);
        } else {
            LOGGER.error("NO entry found in the lookup table for outKey " + outKey + " inKey " + inKey);
        }
        return result;
    }

    /**
     * Each batch yields at most one record, and only the first batch for a given row, strip and
     * binning combination is kept; later ones are built but dropped. The result is the values view
     * of a HashMap, so it has no defined order. The bias comes from getBiasPlm, so every
     * calibrator time stamp must match a table entry for emSet or the record holds NaN.
     */
    public static final Collection<BiasRecordDt> getBiasRecords(final byte emSet,
            final Collection<CalibratorBatch> batches) {

        final Map<MultiKey, BiasRecordDt> collection = new HashMap<MultiKey, BiasRecordDt>();
        BiasRecordDt rec = null;
        for (final CalibratorBatch batch : batches) {
            // rec is reset to null for each batch and passed in unchanged; appendBiasRecordDt
            // starts from it and reports an error if it is still null after both branches.
            rec = null;

            final byte ccdRow = batch.getCcdRow();
            final byte ccdStrip = batch.getCcdStrip();
            final byte binningAl = batch.getBinningAl();
            final byte binningAc = batch.getBinningAc();

            // The TreeSet drops duplicate time stamps and keeps them ascending, so the spline
            // knots and its padded first and last points follow time order.
            final SortedSet<Long> timeStamps = new TreeSet<Long>();

            for (final Calibrator calib : batch.getNuCalibrators()) {
                final long timeStamp = calib.getTimeStamp();
                if (!timeStamps.contains(timeStamp)) {
                    timeStamps.add(timeStamp);
                }
            }

            appendBiasRecordDt(emSet,
                    collection,
                    batch,
                    rec,
                    new byte[] { ccdRow, ccdStrip },
                    new byte[] { binningAl, binningAc },
                    timeStamps);

        }
        return collection.values();
    }

    /**
     * Builds a bias record for the batch and adds it to the collection unless
     * a record with the same row, strip and binnings is already present. With
     * several time stamps the record holds a linear spline of the varying bias,
     * with a single time stamp a constant bias.
     * 
     * @param emSet
     * @param collection
     * @param batch
     * @param rec
     * @param ccdRowStrip
     * @param binningAlAc
     * @param timeStamps
     */

    private static void appendBiasRecordDt(final byte emSet,
            final Map<MultiKey, BiasRecordDt> collection,
            final CalibratorBatch batch,
            final BiasRecordDt rec,
            final byte[] ccdRowStrip,
            final byte[] binningAlAc,
            final SortedSet<Long> timeStamps) {

        // myrec starts as the passed rec, which getBiasRecords always passes as null; with an
        // empty time stamp set neither branch assigns it, and the batch is skipped with an error.
        BiasRecordDt myrec = rec;
        final byte ccdRow = ccdRowStrip[0];
        final byte ccdStrip = ccdRowStrip[1];

        final byte binningAl = binningAlAc[0];
        final byte binningAc = binningAlAc[1];

        double bias = -1.0;

        // ================ branch VAR starts
        if (timeStamps.size() > 1) {
            // Parallel arrays: tKnots[i] holds the i-th time stamp in ascending order and
            // varyingBias[i] the bias looked up at it. Example: time stamps {3, 4} give tKnots
            // {3.0, 4.0} and varyingBias holding getBiasPlm at 3, then at 4.
            final double[] varyingBias = new double[timeStamps.size()];
            final double[] tKnots = new double[timeStamps.size()];
            int index = 0;

            for (final Long timeStamp : timeStamps) {
                tKnots[index] = timeStamp;
                bias = PrescanUtilities.getBiasPlm(emSet, timeStamp, ccdRow, ccdStrip, binningAl, binningAc);
                varyingBias[index++] = bias;
            }
            try {
                // Row, strip and binnings are set here because getPrescanSpline fills only the
                // fit, knots and times; its start and end times are then replaced by the batch's
                // times below.
                myrec = getPrescanSpline(varyingBias, tKnots);
                myrec.setCcdRow(ccdRow);
                myrec.setCcdStrip(ccdStrip);
                myrec.setBinningAc(binningAc);
                myrec.setBinningAl(binningAl);

            } catch (final GaiaException e) {
                // On a fit failure myrec keeps the incoming rec, so with rec null the batch falls
                // through to the error about expecting a calibrator below.
                LOGGER.error("Could not get variable bias record dt!", e);
            }
            // ================ branch VAR ends, branch NOMINAL starts
        } else if (timeStamps.size() == 1) {
            // A single time stamp gives a constant record from getRecord, whose whole-range times
            // are then narrowed to the batch's start and end.
            bias = PrescanUtilities.getBiasPlm(emSet, timeStamps.first(), ccdRow, ccdStrip, binningAl, binningAc);
            myrec = getRecord(ccdRow, ccdStrip, binningAl, binningAc, bias);
        }

        if (myrec != null) {

            // Batch times override the times set by either branch: the padded knot range of the
            // spline, or the whole long range of the constant record.
            myrec.setStartTime(batch.getTStart());
            myrec.setEndTime(batch.getTEnd());

            // This key orders the binnings AC then AL, unlike the lookup table's AL then AC; it
            // only needs to be consistent within this map.
            final MultiKey key = new MultiKey(new Byte(ccdRow), new Byte(ccdStrip), new Byte(binningAc), new Byte(binningAl));
            // First record wins: a later batch with the same row, strip and binnings does not
            // replace it.
            if (!collection.containsKey(key)) {
                myrec.setSampleNumber((byte)2);
                collection.put(key, myrec);
            }
        } else {
            LOGGER.error("Expected at least one calibrator in the batch!! Ignoring....");
        }
    }

    /**
     * Wraps a constant-bias record, built by getRecord with this row, strip, binnings and bias, in
     * a BiasRecordHandler.
     */
    public static final BiasRecordHandler getHandler(final byte ccdRow,
            final byte ccdStrip,
            final byte binningAl,
            final byte binningAc,
            final double bias) {
        return new BiasRecordHandler(getRecord(ccdRow, ccdStrip, binningAl, binningAc, bias));
    }

    private static final BiasRecordDt getRecord(final byte ccdRow, final byte ccdStrip, final byte binningAl, final byte binningAc, final double bias) {
        // Range.between accepts its ends in either order and sorts them, so this range runs from
        // Long.MIN_VALUE to Long.MAX_VALUE and the record covers every time.
        final Device device = Device.of(CCD_ROW.getCcdRow(ccdRow), CCD_STRIP.getCcdStrip(ccdStrip));
        final Range<Long> timeRange = Range.between(Long.MAX_VALUE, Long.MIN_VALUE);
        BiasRecordDt recordDt = getBiasRecordDtWithNominalBiasFunction(bias, device, timeRange, BiasRecordDt.class, binningAl, binningAc);

        // Binnings are set again after the factory call; fit RMS 0.17, one data point and sample
        // number 2 are fixed test values.
        recordDt.setBinningAl(binningAl);
        recordDt.setBinningAc(binningAc);
        recordDt.setFitRms((float)0.17);
        recordDt.setNumDataPoints(1);
        recordDt.setSampleNumber((byte)2);
        return recordDt;
    }

    /**
     * Given a variable prescan as 2 arrays describing the values and the times,
     * this method returns a BiasRecordDt containing a linear fit of the
     * variation of the bias.
     * 
     * @param values
     * @param times
     * @return BiasRecordDt
     * @throws GaiaException
     */
    public static BiasRecordDt getPrescanSpline(final double[] values, final double[] times) throws GaiaException {
        // Only the fit results, knots, times and status are filled here; the caller sets row,
        // strip and binnings.
        final BiasRecordDt br = new BiasRecordDtImpl();
        final RobustFit rbf = new RobustFitImpl();
        // the data are padded with one extra point before the first and after the last time
        final List<Double> allXData = new ArrayList<Double>(times.length + 2);
        final List<Double> allYData = new ArrayList<Double>(values.length + 2);
        final List<Double> allYRmses = new ArrayList<Double>(values.length + 2);
        final long[] tKnots = new long[times.length];

        // Padding repeats the first and last values one time unit outside the data. Example: times
        // {5, 9} and values {100, 104} give x {4, 5, 9, 10}, y {100, 100, 104, 104}, knots {5, 9}
        // and a record spanning 4 to 10. times and values must have the same length, at least one;
        // an empty array throws at times[0].
        allXData.add(times[0] - 1.0);
        allYData.add(values[0]);
        allYRmses.add(0.1);
        for (int i = 0; i < values.length; i++) {
            allXData.add(times[i]);
            allYData.add(values[i]);
            if (i < values.length) {
                // Knots are truncated to long; the times passed by appendBiasRecordDt come from
                // long time stamps, so nothing is lost there.
                tKnots[i] = (long)times[i];
            }
            allYRmses.add(0.1);
        }
        allXData.add(times[times.length - 1] + 1.0);
        allYData.add(values[values.length - 1]);
        allYRmses.add(0.1);

        rbf.setAllXdata(allXData);
        rbf.setAllYdata(allYData);
        rbf.setAllYrmses(allYRmses);

        // The fit uses times.length + 1 intervals, the raw times as its knots and order 1, which
        // matches the spline order stored on the record below.
        rbf.setIntervals(times.length + 1);
        rbf.setOrder(1);
        rbf.setXKnots(times);
        rbf.setRmsMinimum(0.0001);
        // invoke runs the fit, and every getter read below depends on its results, so they must
        // come after it.
        rbf.invoke();
        br.setSplineCoeffs(rbf.getFitPars());
        br.setSplineOrder((byte)1);
        br.setStatus(BiasRecordStatus.MEASURED);

        br.setTKnots(tKnots);
        // Start and end are the padded ends, times[0] - 1 and times[last] + 1, and the AL limits
        // copy them.
        br.setStartTime((long)allXData.get(0).longValue());
        br.setEndTime((long)allXData.get(allXData.size() - 1).longValue());

        br.setAlMin(br.getStartTime());
        br.setAlMax(br.getEndTime());

        br.setCoeffErrors(rbf.getFitParErrs());
        br.setStd(rbf.getStd());
        br.setSqrtCovar(rbf.getSqrtCov());

        return br;
    }

    /**
     * @param constBias
     *            the default bias
     * @param device
     * @param timeRange
     * @param interfaceClass
     *            the type of the bias record to return, it has to implement the
     *            BiasRecordDt interface
     * @param binAl the along-scan binning
     * @param binAc the across-scan binning
     * @return the generated bias record
     */
    @SuppressWarnings("unchecked")
    public static <T extends BiasRecordDt> T getBiasRecordDtWithNominalBiasFunction(final double constBias,
            final Device device,
            final Range<Long> timeRange,
            final Class<T> interfaceClass,
            final byte binAl,
            final byte binAc) {
        // recordDt stays null if instantiation fails, and a GaiaException after creation leaves a
        // partly filled record. Either way, the caught exception is logged or printed and the
        // method returns what it has without rethrowing.
        T recordDt = null;
        try {
            // ObjectFactory resolves the implementation class for the interface, and its
            // no-argument constructor is called reflectively; the unchecked cast to T relies on
            // that class being of the requested type.
            recordDt = (T)ObjectFactory.getImplementingClass(interfaceClass).getDeclaredConstructor().newInstance();

            recordDt.setBinningAc(binAc);
            recordDt.setBinningAl(binAl);

            recordDt.setCcdRow(device.getCcdRow().getCcdRowNumber());
            recordDt.setCcdStrip(device.getCcdStrip().getCcdStripNumber());

            // A single coefficient with spline order 0 makes the bias constant at constBias; the
            // error of 0.1, covariance root of 0.1 and std of 1.0 are fixed.
            recordDt.setSplineCoeffs(new double[] { constBias });
            recordDt.setCoeffErrors(new double[] { 0.1 });
            recordDt.setSplineOrder((byte)0);
            recordDt.setSqrtCovar(new double[][] { { 0.1 } });
            recordDt.setStd((double)1.0);

            // The time range sets both the AL limits and the start and end times, while the AC
            // limits span the whole short range.
            recordDt.setAlMin(timeRange.getMinimum());
            recordDt.setAlMax(timeRange.getMaximum());
            recordDt.setAcMin((float)Short.MIN_VALUE);
            recordDt.setAcMax((float)Short.MAX_VALUE);

            recordDt.setStartTime(timeRange.getMinimum());
            recordDt.setEndTime(timeRange.getMaximum());

            recordDt.setSampleNumber((byte)2);

            // Status NO_DATA_DEFAULT marks this as a nominal record; getPrescanSpline sets
            // MEASURED instead.
            final BiasRecordStatus state = BiasRecordStatus.NO_DATA_DEFAULT;
            recordDt.setStatus(state);

            // The gain comes from getStaticGain for the instrument of the device's strip and row,
            // narrowed to float.
            recordDt.setGain((float)getStaticGain(device.getCcdStrip().getInstrument(device.getCcdRow())));
        } catch (final InstantiationException e) {
            LOGGER.error("InstantiationException", e);
        } catch (final IllegalAccessException e) {
            LOGGER.error("IllegalAccessException", e);
        } catch (final GaiaException e) {
            LOGGER.error("GaiaException", e);
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        }
        return recordDt;
    }

    /**
     * Returns the static (factory defined) gain for given devicetype.
     *
     * @param instrument for which the gain should be provided
     * @return the nominal gain of the requested devicetype
     */
    public static double getStaticGain(final INSTRUMENT instrument) {
        // 1.0 is returned for any instrument not matched below; SM1 and SM2 share the SM gain.
        double gain = 1.0d;

        if (instrument == INSTRUMENT.AF) {
            gain = BasicParam.Satellite.AF.VIDEOCHAIN_GAIN_LSBPERELECTRON;
        } else if (instrument == INSTRUMENT.BP) {
            gain = BasicParam.Satellite.BP.VIDEOCHAIN_GAIN_LSBPERELECTRON;
        } else if (instrument == INSTRUMENT.RP) {
            gain = BasicParam.Satellite.RP.VIDEOCHAIN_GAIN_LSBPERELECTRON;
        } else if ((instrument == INSTRUMENT.SM1) || (instrument == INSTRUMENT.SM2)) {
            gain = BasicParam.Satellite.SM.VIDEOCHAIN_GAIN_LSBPERELECTRON;
        } else if (instrument == INSTRUMENT.RVS) {
            gain = BasicParam.Satellite.RVS.VIDEOCHAIN_GAIN_LSBPERELECTRON;
        }
        return gain;
    }
}
