package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.ipd.dm.RelativeLocationRecord;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Predicted relative locations of objects
 *
 */
public class RelativeLocationPredictor {

    /**
     * Indexed by [row number - 1][strip number - AF2][AF1 AC coordinate]. fov1 holds the preceding
     * telescope and fov2 the other field of view.
     */
    private double[][][] fov1RelTimesByRowStripAndAc;
    private double[][][] fov2RelTimesByRowStripAndAc;
    private double[][][] fov1MuZeroByRowStripAndAc;
    private double[][][] fov2MuZeroByRowStripAndAc;

    /**
     * Initialisation
     */
    private void init() {
        // Sizes are 7 rows, the eight strips AF2 to AF9, and 1980 AC positions (0 to 1979).
        // Entries stay NaN unless a record supplies them.
        int numCcdRows = 7;
        int numAf29Strips = 8;
        int numAcs = 1980;
        fov1RelTimesByRowStripAndAc = new double[numCcdRows][numAf29Strips][numAcs];
        fov2RelTimesByRowStripAndAc = new double[numCcdRows][numAf29Strips][numAcs];
        fov1MuZeroByRowStripAndAc = new double[numCcdRows][numAf29Strips][numAcs];
        fov2MuZeroByRowStripAndAc = new double[numCcdRows][numAf29Strips][numAcs];

        for (int rowIdx = 0; rowIdx < numCcdRows; rowIdx++) {
            for (int stripIdx = 0; stripIdx < numAf29Strips; stripIdx++) {
                Arrays.fill(fov1RelTimesByRowStripAndAc[rowIdx][stripIdx], Double.NaN);
                Arrays.fill(fov2RelTimesByRowStripAndAc[rowIdx][stripIdx], Double.NaN);
                Arrays.fill(fov1MuZeroByRowStripAndAc[rowIdx][stripIdx], Double.NaN);
                Arrays.fill(fov2MuZeroByRowStripAndAc[rowIdx][stripIdx], Double.NaN);
            }
        }
    }

    /**
     * Add relative location records
     * 
     * @param recs
     */
    private void addRecords(List<RelativeLocationRecord> recs) {
        // Every call rebuilds the tables, so records from earlier calls are discarded.
        init();

        for (RelativeLocationRecord rec : recs) {
            FOV fov = rec.getFov();
            CCD_ROW ccdRow = rec.getCcdRow();
            CCD_STRIP ccdStrip = rec.getCcdStrip();
            double[] relObsTimeByAc = rec.getRelObsTimeByAc();
            double[] muZeroByAc = rec.getMuZeroByAc();
            if (fov.isPrecedingTelescope()) {
                // The record's array is stored directly, not copied, and its length is not checked
                // against 1980. A later record for the same FOV, row and strip replaces an earlier
                // one.
                fov1RelTimesByRowStripAndAc[ccdRow.getCcdRowNumber() - 1][ccdStrip
                    .getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = relObsTimeByAc;
                fov1MuZeroByRowStripAndAc[ccdRow.getCcdRowNumber() - 1][ccdStrip
                    .getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = muZeroByAc;
            }
            else {
                fov2RelTimesByRowStripAndAc[ccdRow.getCcdRowNumber() - 1][ccdStrip
                    .getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = relObsTimeByAc;
                fov2MuZeroByRowStripAndAc[ccdRow.getCcdRowNumber() - 1][ccdStrip
                    .getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = muZeroByAc;
            }
        }
    }

    /**
     * Constructor which reads in the default RelativeLocationRecord gbin file, from the
     * working directory if present, otherwise from the classpath
     * 
     * @throws GaiaException IO error
     */
    public RelativeLocationPredictor() throws GaiaException {
        final String dataFilePath = "data/relLoc/RelativeLocationRecord_110.gbin";
        List<RelativeLocationRecord> recs;
        File dataFile = new File("data/relLoc/RelativeLocationRecord_110.gbin");
        // A file under the working directory takes precedence over the classpath resource.
        if (dataFile.exists()) {
            recs = IOUtil.readGbin(dataFile, RelativeLocationRecord.class);
        }
        else {
            InputStream is = RelativeLocationPredictor.class
                .getResourceAsStream("/" +
                    "data/relLoc/RelativeLocationRecord_110.gbin");
            GbinReader<RelativeLocationRecord> gbinReader = GbinFactory.getGbinReader(is);
            recs = new ArrayList<RelativeLocationRecord>();
            gbinReader.readAllToList(recs);
            gbinReader.close();
        }
        addRecords(recs);
    }

    /**
     * Constructor
     * 
     * @param recs List of relative location records
     */
    public RelativeLocationPredictor(List<RelativeLocationRecord> recs) {
        addRecords(recs);
    }

    /**
     * Get AF2-9 strip relative AL locations for an object, relative to a reference strip.
     * For AF2-9 strips which are not observed, a <code>Double.NaN</code> value will be
     * returned.
     * 
     * @param ao The AstroObservation
     * @param refCcdStrip reference CCD strip
     * @return Array of relative location offsets relative to the reference strip, index
     *         corresponding to the strip number relative to AF2
     * @throws GaiaException problem getting window parameters
     */
    public double[] getAf29RelativeALLocations(AstroObservation ao, CCD_STRIP refCcdStrip)
        throws GaiaException {
        long transitId = ao.getTransitId();
        FOV fov = TransitIdParser.getFovEnum(transitId);
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
        // af1Ac is used directly as the index into the AC dimension, so it must lie in 0 to 1979.
        short af1Ac = TransitIdParser.getAf1AcCoord(transitId);

        SwsInfo refSwsInfo = AstroObservationUtils.getSwsInfo(ao, refCcdStrip);
        long[] refWindowAlCoords =
            BasicObservationUtils.getWindowAlCoords(ao, refCcdStrip, SamplingStrategy.TRANSMITTED,
                refSwsInfo);
        long refWinAlStartTdi = refWindowAlCoords[0];
        double refRelTimeTdi = getRelTime(fov, ccdRow, refCcdStrip, af1Ac);

        double[] relAlLocs = ArrayUtil.fillArray(8, Double.NaN);
        for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
            if (!ccdStrip.isAf29()) {
                continue;
            }
            long[] windowAlCoords =
                BasicObservationUtils.getWindowAlCoords(ao, ccdStrip, SamplingStrategy.TRANSMITTED,
                    refSwsInfo);
            long winAlStartTdi = windowAlCoords[0];
            double stripRelTimeTdi = getRelTime(fov, ccdRow, ccdStrip, af1Ac);
            // The offset is the predicted time difference between this strip and the reference
            // strip, less the difference in their window start coordinates. Both are in TDI. For
            // example, with times of 100 and 40 and window starts of 90 and 30, the result is 60 -
            // 60 = 0.
            relAlLocs[ccdStrip.getCcdStripNumber() -
                CCD_STRIP.AF2.getCcdStripNumber()] = (stripRelTimeTdi - refRelTimeTdi -
                    winAlStartTdi + refWinAlStartTdi);
            // TODO This currently assumes 2D windows are not beyond 1979 samples
        }
        return relAlLocs;
    }

    /**
     * Get AF2-9 strip relative AC locations for an object, relative to a reference strip.
     * For AF2-9 strips which are not observed, a value of zero will be returned.
     * 
     * @param ao The AstroObservation
     * @param refCcdStrip reference CCD strip
     * @param acRate AC rate
     * @return Array of relative location offsets relative to the reference strip, index
     *         corresponding to the strip number relative to AF2
     * @throws GaiaException problem getting window parameters
     */
    public double[] getAf29RelativeACLocations(AstroObservation ao, CCD_STRIP refCcdStrip,
        double acRate) throws GaiaException {
        long transitId = ao.getTransitId();
        FOV fov = TransitIdParser.getFovEnum(transitId);
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
        short af1Ac = TransitIdParser.getAf1AcCoord(transitId);

        short refWindowAcCentre = AstroObservationUtils.getAcWinCoordAstrium(ao, refCcdStrip);
        double refMuZero = getMuZero(fov, ccdRow, refCcdStrip, af1Ac);
        double af1RefTimeTdi = getRelTime(fov, ccdRow, refCcdStrip, af1Ac);

        // This is identical to af1RefTimeTdi, so refDeltaObsTimeTdi is 0 and refPredMu equals
        // refMuZero.
        double refStripRefTimeTdi = getRelTime(fov, ccdRow, refCcdStrip, af1Ac);
        double refDeltaObsTimeTdi = refStripRefTimeTdi - af1RefTimeTdi;
        // Converts TDI periods to seconds through nanoseconds, so that acRate is applied per
        // second.
        double refDeltaObsTimeSec = 1e-9 * (refDeltaObsTimeTdi) * TimeUtil.TDI_TO_NANOSEC;
        double refPredMu = refMuZero + acRate * refDeltaObsTimeSec;
        double refAcLoc = refPredMu - refWindowAcCentre;

        // Unobserved strips are left at 0 rather than NaN, unlike the AL version.
        double[] relAcLocs = new double[8];
        for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
            if (!ccdStrip.isAf29()) {
                continue;
            }
            double stripRefTimeTdi = getRelTime(fov, ccdRow, ccdStrip, af1Ac);
            // Time is measured from the reference strip, not from AF1, despite the variable name.
            double deltaObsTimeTdi = stripRefTimeTdi - af1RefTimeTdi;
            double deltaObsTimeSec = 1e-9 * deltaObsTimeTdi * TimeUtil.TDI_TO_NANOSEC;
            double muZero = getMuZero(fov, ccdRow, ccdStrip, af1Ac);
            double predMu = muZero + acRate * deltaObsTimeSec;
            short windowAcCentre = AstroObservationUtils.getAcWinCoordAstrium(ao, ccdStrip);
            double predAcLoc = predMu - windowAcCentre;
            relAcLocs[ccdStrip.getCcdStripNumber() -
                CCD_STRIP.AF2.getCcdStripNumber()] = predAcLoc - refAcLoc;
        }
        return relAcLocs;
    }

    /**
     * Get relative observation time
     * 
     * @param fov
     * @param ccdRow
     * @param ccdStrip
     * @param af1Ac AC coordinates of AF1 object
     * @return Relative observation time in TDI for the given conditions
     */
    public double getRelTime(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip, int af1Ac) {
        // Returns NaN for any combination that no record covered. An af1Ac outside 0 to 1979
        // throws.
        if (fov.isPrecedingTelescope()) {
            return fov1RelTimesByRowStripAndAc[ccdRow.getCcdRowNumber() - 1]
                [ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()][af1Ac];
        }
        return fov2RelTimesByRowStripAndAc[ccdRow.getCcdRowNumber() - 1]
            [ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()][af1Ac];
    }

    /**
     * Get muZero for the given parameters.
     * 
     * @param fov
     * @param ccdRow
     * @param ccdStrip
     * @param af1Ac
     * @return muZero at the given AC coordinate.
     */
    public double getMuZero(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip, int af1Ac) {
        if (fov.isPrecedingTelescope()) {
            return fov1MuZeroByRowStripAndAc[ccdRow.getCcdRowNumber() - 1]
                [ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()][af1Ac];
        }
        return fov2MuZeroByRowStripAndAc[ccdRow.getCcdRowNumber() - 1]
            [ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()][af1Ac];
    }

}
