package gaia.cu5.caltools.crb.util.recordutils;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CiProfileRecordDtImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Utility functions for creation of {@link CiProfileRecordDt} objects.
 *
 */
public class CiProfileRecordDefaultUtils {

    /**
     * Size of the LUT in the CI profile records
     */
    public static final int MAX_LUT_SIZE = BasicParam.Satellite.CCD_NUMBEROFCOLUMNS
            + BasicParam.Satellite.CCD_PRESCANAREA_PIXEL - 2;

    /**
     * Creates default (nominal) CI profile record parameters.
     *
     * @param device a Pair containing the ccdStrip and ccdRow
     * @param timeRange the time range covered by the nominal response
     * @param injectionLengthPeriod the charge injection parameters
     * @param status the status applied to the record
     * @param injLevel the nominal injection level
     *
     * @return the CI Profile Record
     */
    public static CiProfileRecordDt getNominalCiProfileRecord(
            Pair<CCD_ROW, CCD_STRIP> device,
            Range<Long> timeRange,
            Pair<Short, Integer> injectionLengthPeriod,
            CiProfileRecordStatus status,
            double injLevel) {
        CiProfileRecordDt record = new CiProfileRecordDtImpl();

        record.setCcdRow(device.getLeft().getCcdRowNumber());
        record.setCcdStrip((short) device.getRight().getCcdStripNumber());
        record.setStartTime(timeRange.getMinimum());
        record.setEndTime(timeRange.getMaximum());
        record.setStatus(status);
        record.setAlMin(timeRange.getMinimum());
        record.setAlMax(timeRange.getMaximum());
        // The AC range is the full short span so the nominal profile applies at every AC position.
        record.setAcMin(Short.MIN_VALUE);
        record.setAcMax(Short.MAX_VALUE);
        record.setInjectionLength(injectionLengthPeriod.getLeft());
        record.setInjectionPeriod(injectionLengthPeriod.getRight());

        //Set a flat nominal response for each value of the LUT
        float[] lut = new float[MAX_LUT_SIZE];
        // Every entry takes the nominal level, so the profile is flat; each gets count 1 and a
        // fixed error of 25.
        Arrays.fill(lut, (float) injLevel);
        int[] lutCounts = new int[lut.length];
        Arrays.fill(lutCounts, 1);
        float[] lutErrs = new float[lut.length];
        Arrays.fill(lutErrs, 25f);

        record.setCiProfileLut(lut);
        record.setCiProfileLutCounts(lutCounts);
        record.setCiProfileLutErrs(lutErrs);

        return record;
    }

    /**
     * Creates default (nominal) CI profile record parameters for all the instruments in the injectionLengthPeriodMap
     *
     * @param ccdRow the CCD row of the records
     * @param injectionLengthPeriodMap a Map where each key refers to instruments and the values refer of the charge
     *            injection parameters
     * @param timeRange the time range covered by the nominal response
     * @param recordStatus the requested status (the records are always given status NO_DATA_DEFAULT)
     * @param injLevel the nominal injection level
     *
     * @return the CI Profile Records
     */
    public static Collection<? extends CiProfileRecordDt> getNominalCiProfileRecordDts(
            CCD_ROW ccdRow,
            Map<INSTRUMENT, Pair<Short, Integer>> injectionLengthPeriodMap,
            Range<Long> timeRange,
            CiProfileRecordStatus recordStatus,
            double injLevel) {
        List<CiProfileRecordDt> list = new ArrayList<>();
        // Instruments in the map set the injection parameters; strips are taken from each
        // instrument for the given row, and map iteration order decides output order.
        for (Map.Entry<INSTRUMENT, Pair<Short, Integer>> entry : injectionLengthPeriodMap.entrySet()) {
            INSTRUMENT instrument = entry.getKey();
            Pair<Short, Integer> injectionLengthPeriod = entry.getValue();

            for (CCD_STRIP ccdStrip : instrument.getCcdStrips(ccdRow)) {
                // Null strips are skipped because the strip lookup for a row can include empty
                // slots.
                if (ccdStrip != null) {
                    Pair<CCD_ROW, CCD_STRIP> device = new ImmutablePair<>(ccdRow, ccdStrip);
                    // The recordStatus argument is ignored; every record is created with
                    // NO_DATA_DEFAULT.
                    list.add(getNominalCiProfileRecord(device, timeRange, injectionLengthPeriod,
                            CiProfileRecordStatus.NO_DATA_DEFAULT, injLevel));
                }
            }

        }
        return list;
    }
}
