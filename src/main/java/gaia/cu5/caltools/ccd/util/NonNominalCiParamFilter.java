package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TCiParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.infra.server.FastTimeLine;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils to identify regular and irregular CiParams
 */

public class NonNominalCiParamFilter {

    protected static Logger logger = LoggerFactory.getLogger(NonNominalCiParamFilter.class.getCanonicalName());

    private final Map<CCD_ROW, FastTimeLine<CiParam>> ciParamTimeLineByRow;


    /*
     * Define time lines of the valid CiParams per CCD row.
     * Given that PS CiAlgo comes with no explicite list of times of when an execption ocurred you are being presented
     * here with a heuristics aimed at filter out the exceptions.
     */
    public NonNominalCiParamFilter(List<CiParam> ciParams) throws GaiaInvalidDataException {
        // Every row gets an empty map first, so the get below never returns null for a row that
        // has no valid params.
        Map<CCD_ROW, TreeMap<Long, CiParam>> dataMaps = new EnumMap<>(CCD_ROW.class);

        for (CCD_ROW ccdRow: CCD_ROW.values()) {
            TreeMap<Long, CiParam> rowMap = new TreeMap<>();
            dataMaps.put(ccdRow,  rowMap);
        }

        for (CiParam ciParam: ciParams) {
            if (ciParam.getValid()) {
                // Params sharing a row and start time overwrite each other; the last one in list
                // order is kept. Invalid params are dropped entirely.
                dataMaps.get(CCD_ROW.getCcdRow(ciParam.getCcdRow())).put(ciParam.getTimeStart(), ciParam);
            }
        }

        ciParamTimeLineByRow = new EnumMap<>(CCD_ROW.class);

        for (CCD_ROW ccdRow: CCD_ROW.values()) {
            TreeMap<Long, CiParam> rowMap = dataMaps.get(ccdRow);
            FastTimeLine<CiParam> rowFtl = new FastTimeLine<>(rowMap);
            ciParamTimeLineByRow.put(ccdRow, rowFtl);
        }

    }

    /*
     * Checks whether the CI parameters valid at the given OBMT for the given row and strip
     * match the nominal duration (4) and the nominal minimum and maximum periods of the instrument.
     */
    public boolean isRegularCiParam(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long obmt) throws GaiaException {
        CiParam ciParam;
        TCiParam tCiParam;
        // The query result is dereferenced without a null check, so an OBMT with no covering valid
        // param for the row fails here.
        ciParam = ciParamTimeLineByRow.get(ccdRow).query(obmt);
        // The strip number is used directly as an index into the per-strip array.
        tCiParam = ciParam.getCiParam()[ccdStrip.getCcdStripNumber()];
        short duration = tCiParam.getDuration();
        long minCiPeriod = tCiParam.getMinPeriod(); // guaranteed minimal period
        long maxCiPeriod = tCiParam.getMaxPeriod(); // guaranteed maximal period

        INSTRUMENT inst = ccdStrip.getInstrument(ccdRow);
        boolean isNominal = false;

        // Instruments not listed fall to default and are never nominal. SM1 and SM2 expect a
        // period between 100 and 200; the check compares exactly these values.
        switch (inst) {
        case SM1:
            isNominal = duration == 4 && minCiPeriod == 100 && maxCiPeriod == 200;
            break;
        case SM2:
            isNominal = duration == 4 && minCiPeriod == 100 && maxCiPeriod == 200;
            break;
        case AF:
            isNominal = duration == 4 && minCiPeriod == 2000 && maxCiPeriod == 2000;
            break;
        case BP:
        case RP:
            isNominal = duration == 4 && minCiPeriod == 5000 && maxCiPeriod == 5000;
            break;
        default:
            break;
        }


        return isNominal;
    }

}
