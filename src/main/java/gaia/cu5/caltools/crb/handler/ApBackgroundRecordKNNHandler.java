package gaia.cu5.caltools.crb.handler;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures.DataPointList;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Astrometric background record handler for records that were created using k
 * nearest neighbours method. When this class is initialised, it will be passed
 * the data points to use, and will bin them into an internal lookup table so that
 * their neighbours can be quickly found. A kD-tree is not needed here since the
 * map is chosen to have uniform resolution in the absence of excluded data points,
 * so in the absence of edge effects we can just assume every grid cell has the
 * correct number of data points. To find nearest neighbours for a
 * {@code getBkgEst()} call (or for artifact removal), the code simply increases the
 * search radius from the starting cell until it finds the k nearest neighbours.
 * Background estimates calculated as the median value of the nearest neighbour
 * Background Estimates.
 *
 */
public class ApBackgroundRecordKNNHandler extends ApBackgroundRecordHandler {

    /** Class logger */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ApBackgroundRecordKNNHandler.class
            .getCanonicalName());

    private final int k; //NOSONAR

    private final int numObmtCells;//NOSONAR : count in whole numbers
    private final int numAcCells;//NOSONAR : count in whole numbers
    private final double obmtStep, acStep;
    private final double gridMinObmt, gridMinAc;

    // Base lookup table for data points, each bin is a list of data points [obmt, AC, bkgRate]
    private final DataPointList[][] dataByBaseCell; //NOSONAR : appropriate modifiers

    public ApBackgroundRecordKNNHandler(ApBackgroundRecordDt recToHandle) {
        this(recToHandle, getK(), getArtifactThresDist());
    }

    public ApBackgroundRecordKNNHandler(ApBackgroundRecordDt recToHandle, int k, double artifactThresDist) {
        super(recToHandle);

        // A record that still holds raw measures has data-point OBMT limits in alMin and alMax.
        // The null check makes the swap happen once per record, even when several handlers are
        // built on it.
        if (recordContainsMeasures(recToHandle) && recToHandle.getNodeALtimeAst() == null) {//NOSONAR
            // alMin and alMax hold the min and max data point OBMTs; move them to nodeALtimeAst
            // and store the record start and end times in alMin and alMax
            long[] realDataObmtRange = new long[] { recToHandle.getAlMin(), recToHandle.getAlMax() };
            recToHandle.setNodeALtimeAst(realDataObmtRange);
            recToHandle.setAlMin(recToHandle.getStartTime());
            recToHandle.setAlMax(recToHandle.getEndTime());
        }

        this.k = k;

        LongRange dataObmtRange = new LongRange(recToHandle.getNodeALtimeAst()[0], recToHandle.getNodeALtimeAst()[1]);
        int numDataPoints = recToHandle.getNumDataPoints();

        // Data points per second of OBMT over the span of the data, not of the record. If the
        // first and last data points share one OBMT this divides by zero and gives Infinity or
        // NaN.
        double pointsPerSec = numDataPoints / ((dataObmtRange.getMaximumLong() - dataObmtRange.getMinimumLong())/1E9);

        // Example: 3000 points with k = 30 give 6400 cells, so 80 OBMT cells by 80 AC cells. The
        // long product avoids int overflow; k must be positive.
        long numCells = 64L*numDataPoints / k; // We try to have about k/64 data points per base grid cell
        numObmtCells = (int) Math.ceil(Math.sqrt(numCells));
        // Integer division can leave numObmtCells * numAcCells below numCells; with numCells = 10
        // this gives 4 by 2 cells.
        numAcCells = (int) (numCells / numObmtCells);

        double targetPointsPerOBMTSlice = 2000;
        // These two resolutions only feed the debug log and the half-step padding of gridMaxObmt;
        // the cell sizes come from the cell counts.
        double gridResObmt = Math.max(1E9, targetPointsPerOBMTSlice * 1E9 / pointsPerSec);
        double targetPointsPerACSlice = 10;
        double gridResAc = Math.max(1, targetPointsPerACSlice * (1980.0 - 14.0) / numDataPoints);

        LOGGER.debug("Constructing handler for " + CCD_ROW.getCcdRow(recToHandle.getCcdRow()) + " " +
                     CCD_STRIP.getCcdStrip(recToHandle.getCcdStrip()) +
                     " with startRev = " + TimeUtil.getObmtRev(startTime) +
                     " endRev = " + TimeUtil.getObmtRev(endTime) +
                     " NumDataPoints = " + numDataPoints +
                     " PointsPerSec = " + pointsPerSec +
                     " gridResObmtSec = " + gridResObmt/1e9 +
                     " gridResAc = " + gridResAc);

        gridMinObmt = Math.min(startTime, dataObmtRange.getMinimumLong());
        // The half-cell padding keeps a point at the very last OBMT below gridMaxObmt, so its
        // index stays under numObmtCells.
        double gridMaxObmt = Math.max(endTime, dataObmtRange.getMaximumLong()) + 0.5 * gridResObmt;//NOSONAR
        gridMinAc = 14.0;
        double gridMaxAc = 1980.0;//NOSONAR

        obmtStep = (gridMaxObmt - gridMinObmt) / numObmtCells;
        acStep = (gridMaxAc - gridMinAc) / numAcCells;

        dataByBaseCell = new DataPointList[numObmtCells][numAcCells];
        for (int xIdx = 0; xIdx < numObmtCells; xIdx++) {
            for (int yIdx = 0; yIdx < numAcCells; yIdx++) {
                dataByBaseCell[xIdx][yIdx] = new DataPointList();
            }
        }

        double[] packedData = recToHandle.getSplineCoeffsBack();
        LOGGER.debug("Unpacking data points...");
        for (int dataPoint = 0; dataPoint < numDataPoints; dataPoint++) {
            // NaN marks an empty slot in the packed array.
            if (Double.isNaN(packedData[dataPoint])) {
                continue;
            }

            double[] dataArray = ApBackgroundDeterminationMeasures.decodeDataPoint(packedData[dataPoint],
                    dataObmtRange.getMinimumLong());
            long obmtNs = (long)dataArray[0];
            int ac = (int)dataArray[1];
            double bkg = dataArray[2];

            // Only AC positions from 14 to 1979 are binned, matching the grid limits and the
            // clamping in the rate methods.
            if (ac < 14 || ac > 1979) {
                continue;
            }

            if (!Double.isFinite(bkg) || bkg < 0) {
                LOGGER.warn("Skipping bkg measure = " + bkg);
                continue;
            }

            // OBMTs before gridMinObmt give a negative index, so binning relies on decoded OBMTs
            // lying inside the grid span.
            int xIdx = (int)Math.floor((obmtNs - gridMinObmt) / obmtStep);
            int yIdx = (int)Math.floor((ac - gridMinAc) / acStep);
            dataByBaseCell[xIdx][yIdx].add(new double[] { obmtNs, ac, bkg });
        }

        // Interpolated records and a zero threshold keep every point, so no artifact pass runs.
        if (recToHandle.getStatus() == ApBackgroundRecordStatus.INTERPOLATED || artifactThresDist == 0) {//NOSONAR
            return;
        }

        if (numDataPoints == 1) {
            // Can't find neighbours of the only data point, so we must skip this step
            return;
        }

        LOGGER.debug("Computing nearest neighbours...");

        // Bad points are collected first and removed afterwards, so each nearest-distance search
        // still sees the full data set.
        DataPointList[][] badPoints = new DataPointList[numObmtCells][numAcCells];
        for (int xIdx = 0; xIdx < numObmtCells; xIdx++) {
            for (int yIdx = 0; yIdx < numAcCells; yIdx++) {
                DataPointList list = dataByBaseCell[xIdx][yIdx];
                badPoints[xIdx][yIdx] = new DataPointList();

                for (double[] dataPoint : list) {
                    double nearestDist = computeNearestDist(dataPoint[0], dataPoint[1]);

                    // A point closer than the threshold to its nearest other point is treated as
                    // an artifact. Both members of a close pair end up removed.
                    if (nearestDist < artifactThresDist) { //NOSONAR : we have < and not <=
                        badPoints[xIdx][yIdx].add(dataPoint);
                    }

                }
            }
        }

        LOGGER.debug("Removing artifacts...");
        for (int xIdx = 0; xIdx < numObmtCells; xIdx++) {
            for (int yIdx = 0; yIdx < numAcCells; yIdx++) {
                DataPointList list = dataByBaseCell[xIdx][yIdx];
                list.removeAll(badPoints[xIdx][yIdx]);
            }
        }


        LOGGER.debug("Record set up is complete");
    }

    @Override
    public double getInstantaneousAstroBackgroundRate(Device device, long af1Obmt, double acPos) {
       // Time and AC are clamped to the record span and to AC 14..1979 so the grid lookup stays in
       // range.
       long obmt = Math.max(af1Obmt, record.getStartTime());
       obmt = Math.min(record.getEndTime(), obmt);
       double acPosition = Math.max(acPos, 14.0);
       acPosition = Math.min(1979.0, acPosition);
       return getInstantaneousBackground(obmt, acPosition, false)[0];
    }

    public DataPointList[][] getDataByBaseCell() {
        return dataByBaseCell;
    }

    public static boolean recordContainsMeasures(ApBackgroundRecordDt rec) {
        // If we have measures, then the only coeffs we have are for astrometric background so the spline order will be -128.
        // The solution covariance is included in the record if we have coefficients, so null indicates that we have not yet fitted the data
        return rec.getAstSplineOrder() == -128 && rec.getSqrtCovarAst() == null;
    }

    @Override
    public double[] calcPixelAstroBkgRate(long time, double acPos, boolean withError) {
        long obmt = Math.max(time, record.getStartTime());
        obmt = Math.min(record.getEndTime(), obmt);
        double acPosition = Math.max(acPos, 14.0);
        acPosition = Math.min(1979.0, acPosition);

        return getBkgEst(obmt, acPosition, withError);
     }

    /**
     * Grows square rings of cells until k points are found, then keeps scanning rings until no
     * unscanned cell can hold a point nearer than the k-th point found. Returns {median,
     * RMS about the median / sqrt(kObs)}. The error slot is 0 when withError is false.
     */
    private double[] getBkgEst(double obmtNs, double ac, boolean withError) {
        NavigableMap<Double, Double> bkgMeasureByDist = new TreeMap<>();
        int r = 0;
        boolean finalAnnulus = false;
        double minCellDist = Math.min(obmtStep / TimeUtil.TDI_TO_NANOSEC, 3 * acStep);

        while (bkgMeasureByDist.size() < k || finalAnnulus) {
            int validAnnulusCells = processAnnulusDataPoints(obmtNs, ac, r, bkgMeasureByDist, false);

            // Zero valid cells means the ring lies wholly outside the grid, so nothing more can be
            // found.
            if (validAnnulusCells == 0 || (finalAnnulus && r * minCellDist >= kthDist(bkgMeasureByDist))) {
                break;
            }

            if (!finalAnnulus && bkgMeasureByDist.size() >= k) {
                finalAnnulus = true;
            }

            r += 1;
        }

        // Fewer than k points can be found when the grid runs out. With none at all, the median is
        // taken of an empty array.
        int kObs = Math.min(bkgMeasureByDist.size(), k);
        int obsIdx = 0;
        double[] bkgMeasures = new double[kObs];

        // The TreeMap iterates by rising distance, so this takes the kObs nearest values. Points
        // at exactly equal distance overwrite each other and count once.
        for (Map.Entry<Double, Double> entry : bkgMeasureByDist.entrySet()) {
            if (obsIdx == kObs) {
                break;
            }

            bkgMeasures[obsIdx] = entry.getValue();
            obsIdx += 1;
        }

        double[] output = new double[2];
        output[0] = CtSimpleStatistics.getMedian(bkgMeasures);

        if (withError) {
            output[1] = CtSimpleStatistics.getRMS(bkgMeasures, output[0]) / Math.sqrt(kObs);
        }

        return output;
    }

    private double kthDist(NavigableMap<Double, Double> bkgMeasureByDist) {
        int i = 0;
        for (double dist : bkgMeasureByDist.keySet()) {
            if (++i == k) {
                return dist;
            }
        }
        return bkgMeasureByDist.lastKey();
    }

    /**
     * Adds every point of the ring of cells at Chebyshev radius r around the cell containing the
     * position. Returns how many ring cells lie inside the grid.
     */
    private int processAnnulusDataPoints(double obmtNs, double ac, int r, NavigableMap<Double, Double> bkgMeasureByDist, boolean skipZeroDist) {
        int cenXIdx = (int)Math.floor((obmtNs - gridMinObmt) / obmtStep);
        int cenYIdx = (int)Math.floor((ac - gridMinAc) / acStep);

        int xIdxLow = cenXIdx - r;
        int xIdxHigh = cenXIdx + r;

        int yIdxLow = cenYIdx - r;
        int yIdxHigh = cenYIdx + r;

        int numValidCells = 0;

        for (int xIdx = xIdxLow; xIdx <= xIdxHigh; xIdx++) {
            if (xIdx < 0 || xIdx > numObmtCells - 1) {
                continue;
            }

            // Inner columns only visit the top and bottom cells of the ring. At r = 0 the step is
            // 1, and the single centre cell is visited once.
            int yIdxStep = ((xIdx != xIdxLow) && (xIdx != xIdxHigh)) ? (2 * r)  : 1;
            for (int yIdx = yIdxLow; yIdx <= yIdxHigh; yIdx += yIdxStep) {
                if (yIdx < 0 || yIdx > numAcCells - 1) {
                    continue;
                }

                DataPointList cellData = dataByBaseCell[xIdx][yIdx];

                for (double[] dataPoint : cellData) {
                    double x = dataPoint[0];
                    double y = dataPoint[1];
                    double z = dataPoint[2];

                    if (skipZeroDist && x == obmtNs && y == ac) {//NOSONAR testing
                        continue; // This is what we are trying to estimate background rate for, so dist = 0
                    }

                    // Distance is in TDI periods along OBMT and in 3 units per AC pixel, so one AC
                    // pixel weighs like three TDI periods.
                    double deltaX = (x - obmtNs) / TimeUtil.TDI_TO_NANOSEC;
                    double deltaY = 3*(y - ac);

                    double dist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
                    bkgMeasureByDist.put(dist, z);
                }

                numValidCells++;
            }
        }

        return numValidCells;
    }

    /**
     * Returns the distance from a data point to its nearest other point, excluding itself by exact
     * coordinate match. If no other point exists, this returns positive infinity.
     */
    private double computeNearestDist(double obmtNs, double ac) {
        NavigableMap<Double, Double> bkgMeasureByDist = new TreeMap<>();
        int r = 0;
        int k = 1;

        while (bkgMeasureByDist.size() < k) {
            int validAnnulusCells = processAnnulusDataPoints(obmtNs, ac, r, bkgMeasureByDist, true);

            if (validAnnulusCells == 0) {
                break;
            }

            r += 1;
        }

        return bkgMeasureByDist.isEmpty() ? Double.POSITIVE_INFINITY : bkgMeasureByDist.firstEntry().getKey();
    }

    /**
     * The value comes from the property "<class name>.k", defaulting to 30 when it cannot be read.
     */
    private static int getK() {
        int k = 30;

        try{
            k = PropertyLoader.getPropertyAsInt(ApBackgroundRecordKNNHandler.class.getCanonicalName() + ".k");
        } catch (GaiaRuntimeException e) {//NOSONAR
            LOGGER.info("Unable to get property, defaulting to k = " + k, e);
        }

        return k;
    }

    /**
     * The value comes from the property "<class name>.artifactThresDist", defaulting to 100. It is
     * in the same scaled units as the neighbour distance.
     */
    private static double getArtifactThresDist() {
        double artifactThresDist = 100;
        try{
            artifactThresDist = PropertyLoader.getPropertyAsDouble(ApBackgroundRecordKNNHandler.class.getCanonicalName() + ".artifactThresDist");
        } catch (GaiaRuntimeException e) {//NOSONAR
            LOGGER.info("Unable to get property, defaulting to artifactThresDist = " + artifactThresDist, e);
        }

        return artifactThresDist;
    }
}
