package gaia.cu5.caltools.crb.handler;

import Jama.LUDecomposition;
import Jama.Matrix;
import Jama.QRDecomposition;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures.DataPointList;
import gaia.cu5.caltools.crb.dm.BkgMeasureMagInfo;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the {@link ApBackgroundRecordHandler} to compute the zero-spliffed background rate by a local weighted regression. 
 *
 */
public class ApBackgroundRecordExtendedKNNHandler extends ApBackgroundRecordHandler {

    /** The logger for this class */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ApBackgroundRecordExtendedKNNHandler.class.getCanonicalName());

    /** The number of nearest neighbours to use when determining the background rate. Default: 30. */
    private final int k;
    
    /** The maximum number of iterations of the robust fitting routine. Default: 5. */
    private final int outlierRejectionMaxIterations;

    /** The threshold in sigmas at which to reject outliers in the robust background fitting routine. Default: 4. */
    private final double outlierRejectionThresholdSigmas;
    
    /** The maximum fraction of outliers allowed when rejecting bad values from the robust background fitting routine. Default: 4. */
    private final double outlierFractionMax;
    
    /**
     * An {@link ApBackgroundDeterminationMeasures.DataPointList} containing
     * (&gamma;, <var>AC</var>) measures for each bin in the grid.
     */
    private final ApBackgroundDeterminationMeasures.DataPointList[][] dataByBaseCell;

    /** The number of bins on the &gamma;-axis. */
    private final int numObmtCells;

    /** The number of bins on the <var>AC</var>-axis. */
    private final int numAcCells;

    /** The bin size in the OBMT direction (ns). */
    private final double obmtStep;

    /** The bin size in the AC direction (pixels). */
    private final double acStep;

    /**
     * &gamma; value of the left boundary of the bin corresponding to index
     * 0, in ns.
     */
    private final double gridMinObmt;

    /**
     * <var>AC</var> position value of the left boundary of the bin
     * corresponding to index 0, in pixels.
     */
    private final double gridMinAc;
    
    /** The estimated read noise in electrons<sup>2</sup> per 1D sample for the Astro windows. */
    private final double rnVarPerSwSample;
    
    /** The integration time for this strip (seconds). */
    private final double intTime;
    
    /** The number of pixels in the read out direction. */
    private final int numPix;

    /**
     * Create a handler for the given background record.
     * 
     * @param recToHandle {@link ApBackgroundRecordDt}
     */
    public ApBackgroundRecordExtendedKNNHandler(ApBackgroundRecordDt recToHandle) {
        this(recToHandle, getK(), getArtifactThresDist(), getOutlierRejectionMaxIterations(), getOutlierRejectionThresholdSigmas(), getOutlierFractionMax());
    }

    /**
     * Create a handler for the given background record.
     * 
     * @param recToHandle {@link ApBackgroundRecordDt}
     * @param k  number of required nearest neigbours.
     * @param artifactThresDist  spliff threshold distance in units of vector distance.
     * @param outlierRejectionMaxIterations  max number of iterations of the robust fitting routine.
     * @param outlierRejectionThresholdSigmas  threshold in sigmas at which to reject outliers in the robust background fitting routine.
     * @param outlierFractionMax  maximum fraction of outliers allowed in the robust background fitting routine.
     */
    public ApBackgroundRecordExtendedKNNHandler(ApBackgroundRecordDt recToHandle, int k, double artifactThresDist, int outlierRejectionMaxIterations, double outlierRejectionThresholdSigmas, double outlierFractionMax) {
        super(recToHandle);
        
        this.k = k;
        
        this.outlierRejectionMaxIterations = outlierRejectionMaxIterations;
        this.outlierRejectionThresholdSigmas = outlierRejectionThresholdSigmas;
        this.outlierFractionMax = outlierFractionMax;
        
        LongRange dataObmtRange = new LongRange(recToHandle.getNodeALtimeAst()[0], recToHandle.getNodeALtimeAst()[1]);
        final int numDataPoints = recToHandle.getNumDataPoints();
        final double pointsPerSec = numDataPoints / ((dataObmtRange.getMaximumLong() - dataObmtRange.getMinimumLong()) / 1e9);
        // Make the grid from max and min gamma_obmt values
        final long numCells = 64L* numDataPoints / k;
        this.numObmtCells = (int) Math.ceil(Math.sqrt(numCells));
        // Integer division keeps the product at or below numCells. For example, 64000/253 gives
        // 252.
        this.numAcCells = (int) (numCells / numObmtCells);// compensate for any rounding above

        // Grid resolutions, used for diagnostics and the OBMT margin
        final double targetPointsPerOBMTSlice = 2000;
        // gridResObmt is at least 1 s and otherwise spans about 2000 points, e.g. 0.5 s at 4000
        // points/s. gridResAc spans about 10 points. The target* constants record these counts,
        // and only the OBMT value affects the grid, through the margin.
        double gridResObmt = Math.max(1e9, 2e12 / pointsPerSec);
        
        final double targetPointsPerACSlice = 10;
        final double gridResAc = Math.max(1., 19660d / numDataPoints);
        
        LOGGER.debug("Constructing handler for " + CCD_ROW.getCcdRow(recToHandle.getCcdRow()) + " " + CCD_STRIP.getCcdStrip(recToHandle.getCcdStrip()) + " with startRev = " + TimeUtil.getObmtRev(startTime) + " endRev = " + TimeUtil.getObmtRev(endTime) + " NumDataPoints = " + numDataPoints + " PointsPerSec = " + pointsPerSec + " gridResObmtSec = " + gridResObmt / 1e9 + " gridResAc = " + gridResAc);
        
        // The grid covers both the record validity interval and the data time range, so every
        // query time and data point maps to a valid index.
        this.gridMinObmt = Math.min(startTime, dataObmtRange.getMinimumLong());
        // Add gridRes to avoid floating point roundoff issues 
        final double gridMaxObmt = Math.max(endTime, dataObmtRange.getMaximumLong()) + 0.5 * gridResObmt;
        // Sensitive and Astro Window AC positions, with half-pixel margin on each side
        this.gridMinAc = 14.;
        final double gridMaxAc = 1980.;

        this.obmtStep = (gridMaxObmt - gridMinObmt) / numObmtCells;
        this.acStep = (gridMaxAc - gridMinAc) / numAcCells;
        this.dataByBaseCell = new ApBackgroundDeterminationMeasures.DataPointList[numObmtCells][numAcCells];
        for (int xIdx = 0; xIdx < numObmtCells; xIdx++) {
            for (int yIdx = 0; yIdx < numAcCells; yIdx++) {
                dataByBaseCell[xIdx][yIdx] = new ApBackgroundDeterminationMeasures.DataPointList();
            }
        }
        double[] packedData = recToHandle.getSplineCoeffsBack();
        List<BkgMeasureMagInfo> bmmis = null;
        try {
            bmmis = ApBackgroundDeterminationMeasures.decodeMagDataFromRecord(recToHandle);
        } catch (IOException | GaiaException e) {
            throw new GaiaRuntimeException("Encountered exception decoding FOV/VO/magnitude information", e);
        }
        
        LOGGER.debug("Unpacking data points...");
        for (int dataPoint = 0; dataPoint < numDataPoints; dataPoint++) {
            if (Double.isNaN(packedData[dataPoint])) {
                continue;
            }
            double[] dataArray = ApBackgroundDeterminationMeasures.decodeDataPoint(packedData[dataPoint], dataObmtRange.getMinimumLong());
    
            long obmtNs = (long) dataArray[0];
            int ac = (int) dataArray[1];
            double bkg = dataArray[2];
    
            // This keeps AC indices inside [0, numAcCells). AC 1979 maps below the 1980 upper
            // bound.
            if (ac < 14 || ac > 1979) {
                continue;
            }
            
            if (!Double.isFinite(bkg) || bkg < 0) {
                // warn if suspicious background measures turn up
                LOGGER.warn("Skipping bkg measure = " + bkg);
                continue;
            }
            
            // The magnitude list is indexed in parallel with the packed data, so the two must have
            // the same order and length.
            BkgMeasureMagInfo bmmi = bmmis.get(dataPoint);
            double srcFlux = 0;
            if(!bmmi.isVo()) {
                srcFlux = GMag.getGFluxWithNominalGpdbZeroPoint(GMag.decodeGMagnitude(bmmi.getGmag()));
            } 
            
            // Encoded as 0 for preceding FoV, 1 for preceding FoV VO, 2 for following FoV and 3
            // for following FoV VO. getBkgEst decodes these same codes.
            double fovIsVo = 0;
            if(!bmmi.isFollowingFov() && !bmmi.isVo()) {
                fovIsVo = 0;
            } else if(!bmmi.isFollowingFov() && bmmi.isVo()) {
                fovIsVo = 1;
            } else if(bmmi.isFollowingFov() && !bmmi.isVo()) {
                fovIsVo = 2;
            } else if(bmmi.isFollowingFov() && bmmi.isVo()) {
                fovIsVo = 3;
            }
            
            int xIdx = (int) Math.floor((obmtNs - this.gridMinObmt) / obmtStep);
            int yIdx = (int) Math.floor((ac - this.gridMinAc) / acStep);
    
            dataByBaseCell[xIdx][yIdx].add(new double[] { obmtNs, ac, bkg, fovIsVo, srcFlux });
        }
        
        // Precompute the variance from read noise
        CCD_ROW row = CCD_ROW.getCcdRow(record.getCcdRow());
        CCD_STRIP strip = CCD_STRIP.getCcdStrip(record.getCcdStrip());
        if (strip.isAf()) {
            this.intTime = CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
            this.numPix = 12;
        } else {
            this.intTime = CCD_GATE.GATE12.getIntegrationTimeAsSecs();
            this.numPix = 16;
        }
        double rnPerHwSample = Double.NaN;
        try {
            rnPerHwSample = GainTDNUtil.getCalToolsTDN(row, strip, startTime);
        } catch (GaiaException e) {
            throw new GaiaRuntimeException("Could not retrieve TDN for " + row + " / " + strip + " at OBMT = " + startTime + " [ns]", e);
        }
        // The read-noise variance per software sample is the variance per hardware sample times
        // the number of hardware samples binned together: 6 in AF1, 4 in SM, and 1 elsewhere.
        int numHwPerSwSample = 1;
        if (strip.isAf1()) {
            numHwPerSwSample = 6;
        } else if (strip.isSm()) {
            numHwPerSwSample = 4;
        }
        this.rnVarPerSwSample = numHwPerSwSample * rnPerHwSample * rnPerHwSample;

        // Interpolated records, a threshold of 0, or a single point skip the isolated-point
        // filter. A single point has no neighbour, so the search would throw.
        if (recToHandle.getStatus() == ApBackgroundRecordStatus.INTERPOLATED || artifactThresDist == 0.0) {
            // if this is not a real estimate, or if we don't want any filtering...
            return;
        } else if (numDataPoints == 1) {
            return;
        }
        
        // Filter out spliffs
        // First compute the distance to the nearest neighbour for every point
        LOGGER.debug("Computing nearest neighbours...");
        // Points are first collected and only then removed. Removing during the scan would change
        // the neighbour distances of later points.
        final DataPointList[][] badPoints = new DataPointList[numObmtCells][numAcCells];
        final double artifactThresDist2 = artifactThresDist * artifactThresDist;
        for (int xIdx = 0; xIdx < numObmtCells; xIdx++) {
            for (int yIdx = 0; yIdx < numAcCells; yIdx++) {
                DataPointList list = this.dataByBaseCell[xIdx][yIdx];
                badPoints[xIdx][yIdx] = new DataPointList();
                for (double[] dataPoint : list) {
                    final double nearestDist2 = computeNearestDist2(dataPoint[0], dataPoint[1]);
                    // Distances are compared squared, in the (TDI, 1/3 pixel) metric of
                    // processAnnulusDataPoints. A point is flagged when another point lies closer
                    // than artifactThresDist. For example, a threshold of 100 flags pairs closer
                    // than 100 TDI along scan.
                    if (nearestDist2 < artifactThresDist2) {
                        badPoints[xIdx][yIdx].add(dataPoint);
                    }
                }
            }
        }
        LOGGER.debug("Removing artifacts...");
        for (int xIdx = 0; xIdx < numObmtCells; xIdx++) {
            for (int yIdx = 0; yIdx < numAcCells; yIdx++) {
                DataPointList list = this.dataByBaseCell[xIdx][yIdx];
                list.removeAll(badPoints[xIdx][yIdx]);
            }
        }

        LOGGER.debug("Record set up is complete");
    }
    
    /**
     * Get the instantaneous astro background rate at the location of a given
     * WP.
     * 
     * @param device the {@link Device}
     * @param af1Obmt the AF1 OBMT
     * @param acPos the AC position
     * @return the background rate
     */
    @Override
    public double getInstantaneousAstroBackgroundRate(Device device, long af1Obmt, double acPos) {
        // The query is clamped into the record interval and the AC grid range, so the cell indices
        // computed from it stay in bounds.
        long obmt = Math.max(af1Obmt, record.getStartTime());
        obmt = Math.min(record.getEndTime(), obmt);
        double acPosition = Math.max(acPos, 14.);
        acPosition = Math.min(1979., acPosition);
        return getInstantaneousBackground(obmt, acPosition, false)[0];
    }
    
    public static boolean recordContainsMeasures(ApBackgroundRecordDt rec) {
        // Records carrying raw measures instead of spline coefficients are marked by spline order
        // -128 and have no covariance.
        return rec.getAstSplineOrder() == -128 && rec.getSqrtCovarAst() == null;
    }

    /**
     * Get the instantaneous background rate at the location of a given WP.
     * 
     * @param time the OBMT in ns
     * @param acPos the AC position in pixels
     * @param withError whether to compute the one-sigma error
     * 
     * @return The instantaneous background estimate at the requested point, and
     *         its one-sigma error if requested.
     */
    @Override
    public double[] calcPixelAstroBkgRate(long time, double acPos, boolean withError) {
        long obmt = Math.max(time, record.getStartTime());
        obmt = Math.min(record.getEndTime(), obmt);
        double acPosition = Math.max(acPos, 14.);
        acPosition = Math.min(1979., acPosition);
        return getBkgEst(obmt, acPosition, withError);
    }
    
    /**
     * Gathers the k measures nearest to (obmtNs, ac) by growing square rings of grid cells, then
     * fits the source-flux-corrected background. If that fit fails, the median background and its
     * RMS/sqrt(n) are returned instead.
     */
    private double[] getBkgEst(double obmtNs, double ac, boolean withError) {

        // Results map from distance^2 to [bkg, fovIsVo, srcFlux]
        final NavigableMap<Double, double[]> bkgMeasureByDist2 = new TreeMap<>();
        int r = 0;
        boolean finalAnnulus = false;
        double minCellDist = Math.min(obmtStep / TimeUtil.TDI_TO_NANOSEC, 3 * acStep);
        // Once k points are found, rings are scanned until no unscanned cell can hold a point
        // nearer than the k-th point found. The loop also stops when a ring lies wholly
        // outside the grid, so fewer than k points may be used.
        while (bkgMeasureByDist2.size() < this.k || finalAnnulus) {
            int numValidAnnulusCells = processAnnulusDataPoints(obmtNs, ac, r, bkgMeasureByDist2, false);
            // Handle (sufficiently unlikely) case where we didn't have k
            // data pts...
            if (numValidAnnulusCells == 0 || (finalAnnulus && r * minCellDist * r * minCellDist >= kthDist2(bkgMeasureByDist2))) {
                break;
            }
            if (!finalAnnulus && bkgMeasureByDist2.size() >= this.k) {
                finalAnnulus = true;
            }
            r++;
        }

        // The TreeMap keeps points sorted by squared distance, so the first kObs entries are the
        // nearest. Two points at exactly the same distance share a key, and only the last one put
        // is kept.
        int kObs = Math.min(bkgMeasureByDist2.size(), k);
        double[] srcFlux = new double[kObs];
        double[] bkg = new double[kObs];
        double[] std = new double[kObs];
        boolean[] isVo = new boolean[kObs];
        boolean[] isFov13 = new boolean[kObs];
        int obsIdx = 0;
        for (Map.Entry<Double, double[]> e : bkgMeasureByDist2.entrySet()) {
            if (obsIdx == kObs) {
                break;
            }
            double[] data = e.getValue();
            bkg[obsIdx] = data[0];
            // The noise model is the Poisson variance of bkg*intTime*numPix electrons plus the
            // read-noise variance, converted back to a rate. Non-positive backgrounds get read
            // noise alone, so std is never zero when the TDN is nonzero.
            if (bkg[obsIdx] <= 0) {
                std[obsIdx] = Math.sqrt(rnVarPerSwSample) / (intTime * numPix);
            } else {
                double s = bkg[obsIdx] * intTime * numPix;
                std[obsIdx] = Math.sqrt(s + rnVarPerSwSample) / (intTime * numPix);
            }
            double fovIsVo = data[1];
            // This decodes the 0..3 code built in the constructor: bit 0 is VO, and values 2 and 3
            // mean the following FoV. FoV "13" is the non-following FoV.
            if (fovIsVo == 0) {
                isFov13[obsIdx] = true;
                isVo[obsIdx] = false;
            } else if (fovIsVo == 1) {
                isFov13[obsIdx] = true;
                isVo[obsIdx] = true;
            } else if (fovIsVo == 2) {
                isFov13[obsIdx] = false;
                isVo[obsIdx] = false;
            } else if (fovIsVo == 3) {
                isFov13[obsIdx] = false;
                isVo[obsIdx] = true;
            }
            srcFlux[obsIdx] = data[2];
            obsIdx++;
        }

        double[] result = null;
        try {
            result = fitBackgroundModelClipped(srcFlux, bkg, std, isVo, isFov13, outlierRejectionMaxIterations, outlierRejectionThresholdSigmas, outlierFractionMax, withError);
        } catch (GaiaException e) {
            CCD_ROW row = CCD_ROW.getCcdRow(record.getCcdRow());
            CCD_STRIP strip = CCD_STRIP.getCcdStrip(record.getCcdStrip());
            LOGGER.debug("Could not solve source-flux-corrected background for " + row + "/" + strip + " at OBMT " + (long) obmtNs + " [ns] and AC position " + (short) ac + "; using the median instead");
            result = new double[2];
            result[0] = CtSimpleStatistics.getMedian(bkg);
            if (withError) {
                result[1] = CtSimpleStatistics.getRMS(bkg, result[0]) / Math.sqrt(bkg.length);
            }
        }

        return result;
    }

    private double kthDist2(NavigableMap<Double, double[]> bkgMeasureByDist2) {
        int i = 0;
        for (double dist2 : bkgMeasureByDist2.keySet()) {
            if (++i == k) {
                return dist2;
            }
        }
        return bkgMeasureByDist2.lastKey();
    }
    
    /**
     * Adds every point in the ring of cells at Chebyshev index distance r around the cell of
     * (obmtNs, ac) to the map, keyed by squared distance. Returns the number of ring cells that
     * lie inside the grid. A return of 0 means the ring is wholly outside the grid, so no larger
     * ring can add data.
     */
    private int processAnnulusDataPoints(double obmtNs, double ac, int r, NavigableMap<Double, double[]> bkgMeasureByDist2, boolean skipZeroDist) {
        final int cenXIdx = (int) Math.floor((obmtNs - this.gridMinObmt) / obmtStep);
        final int cenYIdx = (int) Math.floor((ac - this.gridMinAc) / acStep);
        final int xIdxLow = cenXIdx - r;
        final int xIdxHigh = cenXIdx + r;
        final int yIdxLow = (cenYIdx - r);
        final int yIdxHigh = (cenYIdx + r);
        int numValidCells = 0;
        // Iterate rastering over [x,y] annulus
        for (int xIdx = xIdxLow; xIdx <= xIdxHigh; xIdx++) {
            if (xIdx < 0 || xIdx > numObmtCells - 1) {
                continue;
            }
            /*
             * If [xIdx,yIdx] was at the extreme xIdx values, do the entire
             * yDim (e.g. if r == 1, we get a 3x3 box; or r == 2, 4 cell
             * border, for a 5x5 square...). Else, only do cells at the
             * yIdxLow or yIdxHigh.
             */
            int yIdxStep = 2 * r;
            // On inner columns the step of 2r visits only yIdxLow and yIdxHigh. When r is 0 the
            // column is also the extreme one, so the step of 1 avoids an infinite loop with step
            // 0.
            if (xIdx == xIdxLow || xIdx == xIdxHigh) {
                yIdxStep = 1;
            }
            for (int yIdx = yIdxLow; yIdx <= yIdxHigh; yIdx += yIdxStep) {
                if (yIdx < 0 || yIdx > numAcCells - 1) {
                    continue;
                }
    
                DataPointList cellData = dataByBaseCell[xIdx][yIdx];
                for (double[] dataPoint : cellData) {
                    double x = dataPoint[0];
                    double y = dataPoint[1];
                    double bkg = dataPoint[2];
                    double fovIsVo = dataPoint[3];
                    double srcFlux = dataPoint[4];
                    
                    // Obvious reject if the data point is the sample being tested for filtering, which will always be distance zero...
                    if (skipZeroDist && x == obmtNs && y == ac) {
                        continue;
                    }
    
                    // Use metrics of (TDIs, 1/3 pix)
                    double deltaX = (x - obmtNs) / TimeUtil.TDI_TO_NANOSEC;
                    // TODO check proper distance metric
                    double deltaY = 3 * (y - ac);
                    double dist2 = deltaX * deltaX + deltaY * deltaY;
                    bkgMeasureByDist2.put(dist2, new double[]{bkg, fovIsVo, srcFlux});
                }
                numValidCells++;
            }
        }
        return numValidCells;
    }

    /**
     * Computes the distance to the nearest neighbour in the cube for the point within this cube with gammaNs,ac
     * 
     * @param obmtNs the OBMT of the point in ns
     * @param ac the AC position of the point in pixels
     * @return the squared distance to the nearest neighbour
     */
    private double computeNearestDist2(double obmtNs, double ac) {

        // Results map from distance^2 to [bkg, fovIsVo, srcFlux]
        final NavigableMap<Double, double[]> bkgMeasureByDist2 = new TreeMap<>();
        int r = 0;
        // Self-matches are skipped through skipZeroDist. This also drops any distinct point with
        // identical coordinates.
        while (bkgMeasureByDist2.size() < 1) {
            int numValidAnnulusCells = processAnnulusDataPoints(obmtNs, ac, r, bkgMeasureByDist2, true);
            // Handle (sufficiently unlikely) case where we didn't have a single data pt...
            if (numValidAnnulusCells == 0) {
                break;
            }
            r++;
        }
        return bkgMeasureByDist2.isEmpty() ? Double.POSITIVE_INFINITY : bkgMeasureByDist2.firstEntry().getKey();
    }
    
    private static int getK() {
        int k = 30;
        try {
            k = PropertyLoader.getPropertyAsInt(ApBackgroundRecordExtendedKNNHandler.class.getCanonicalName() + ".k");
        } catch (GaiaRuntimeException e) {
            LOGGER.info("Unable to get property, defaulting to k = " + k, e);
        }
        return k;
    }
    
    private static double getArtifactThresDist() {
        double artifactThresDist = 100.0;
        try {
            artifactThresDist = PropertyLoader.getPropertyAsDouble(ApBackgroundRecordExtendedKNNHandler.class.getCanonicalName() + ".artifactThresDist");
        } catch (GaiaRuntimeException e) {
            LOGGER.info("Unable to get property, defaulting to artifactThresDist = " + artifactThresDist, e);
        }
        return artifactThresDist;
    }
    
    private static double getOutlierRejectionThresholdSigmas() {
        double outlierRejectionThresholdSigmas = 4.0;
        try {
            outlierRejectionThresholdSigmas = PropertyLoader.getPropertyAsDouble(ApBackgroundRecordExtendedKNNHandler.class.getCanonicalName() + ".outlierRejectionThresholdSigmas");
        } catch (GaiaRuntimeException e) {
            LOGGER.info("Unable to get property, defaulting to outlierRejectionThresholdSigmas = " + outlierRejectionThresholdSigmas, e);
        }
        return outlierRejectionThresholdSigmas;
    }
    
    private static double getOutlierFractionMax() {
        double outlierFractionMax = 4.0;
        try {
            outlierFractionMax = PropertyLoader.getPropertyAsDouble(ApBackgroundRecordExtendedKNNHandler.class.getCanonicalName() + ".outlierFractionMax");
        } catch (GaiaRuntimeException e) {
            LOGGER.info("Unable to get property, defaulting to outlierFractionMax = " + outlierFractionMax, e);
        }
        return outlierFractionMax;
    }
    
    private static int getOutlierRejectionMaxIterations() {
        int outlierRejectionMaxIterations = 5;
        try {
            outlierRejectionMaxIterations = PropertyLoader.getPropertyAsInt(ApBackgroundRecordExtendedKNNHandler.class.getCanonicalName() + ".outlierRejectionMaxIterations");
        } catch (GaiaRuntimeException e) {
            LOGGER.info("Unable to get property, defaulting to outlierRejectionMaxIterations = " + outlierRejectionMaxIterations, e);
        }
        return outlierRejectionMaxIterations;
    }

    /**
     * Robust weighted least-squares fit of bkg = c0*flux(FoV1/3) + c1*flux(FoV2) + c2, iterated
     * until the inlier set stops changing or the iteration limit is hit. Returns [background,
     * one-sigma error]; the error slot stays 0 unless withError is set. Throws GaiaException when
     * too many outliers, too few inliers or a singular system prevent a solution, and the caller
     * then falls back to the median.
     */
    private static double[] fitBackgroundModelClipped(double[] srcFlux, double[] bkg, double[] std, boolean[] isVo, boolean[] isFov13, int outlierRejectionMaxIterations, double outlierRejectionThresholdSigmas, double outlierFractionMax, boolean withError) throws GaiaException {
    
        int nData = srcFlux.length;
    
        boolean converged = false;
    
        // Initial outlier rejection
        boolean[] outliers = new boolean[nData];
        
        // The first outlier cut uses the median and MAD of the raw backgrounds, because no model
        // exists yet. A MAD of zero, where more than half the values are equal, marks every
        // differing value as an outlier.
        double median = CtSimpleStatistics.getMedian(bkg);
        double mad = CtSimpleStatistics.getMAD(bkg, median);
        for (int i=0; i<nData; i++) {
            if (Math.abs(bkg[i] - median) > outlierRejectionThresholdSigmas * mad) {
                outliers[i] = true;
            }
        }
        
        double[] sol = null;
        double[] result = new double[2];
        Matrix A = null;
        int nIter = 0;
        int nNewOutliers, nNewInliers;
        
        // The loop runs at most outlierRejectionMaxIterations times. If that value is 0, A stays
        // null and withError fails on A.transpose().
        while (nIter++ < outlierRejectionMaxIterations && !converged) {
            
            // Count number of inliers and how many are SWFs
            int nSciWinFov1 = 0, nSciWinFov2 = 0, nInliers = 0;
            for (int i=0; i<nData; i++) {
                if (!outliers[i]) {
                    nInliers++;
                    if (!isVo[i]) {
                        if (isFov13[i]) {
                            nSciWinFov1++;
                        } else {
                            nSciWinFov2++;
                        }
                    }
                }
            }
    
            // The model is reduced when a FoV has no science-window inliers. With no SWFs only the
            // constant is fitted (nPar 1). With one FoV populated, a single flux slope plus
            // constant are fitted (nPar 2). Without this reduction a zero column would make the
            // system rank-deficient.
            int nPar = 3;
            if (nSciWinFov1 == 0 && nSciWinFov2 == 0) {
                nPar = 1;
            } else if (nSciWinFov1 == 0 || nSciWinFov2 == 0) {
                nPar = 2;
            }
            
            // Since outlierFraction is at most 1, the default outlierFractionMax of 4.0 never
            // triggers this check. Only values below 1 have any effect.
            double outlierFraction = (double) (nData-nInliers)/nData;
            if (outlierFraction > outlierFractionMax) {
                throw new GaiaException("Too many outliers to solve for source-flux-corrected background");
            }
            if (nInliers < nPar) {
                throw new GaiaException("Too few inliers to solve for source-flux-corrected background");
            }
            
            // Iterative fitting
            double[][] a = new double[nInliers][nPar];
            double[][] b = new double[nInliers][1];
            int idx = 0;
            for (int i=0; i<nData; i++) {
                
                if (!outliers[i]) {
                    // bkg = c0*flux1 + c1*flux2 + c2
                    if (nPar == 1) {
                        a[idx][0] = 1;
                    } else if (nPar == 2) {
                        a[idx][0] = srcFlux[i];
                        a[idx][1] = 1;
                    } else {
                        // In the 3-parameter case each row fills only one of the two flux columns,
                        // and the other stays at its zero initialisation. Virtual objects carry
                        // srcFlux 0, so they add only to the constant.
                        if (isFov13[i]) {
                            a[idx][0] = srcFlux[i];
                        } else {
                            a[idx][1] = srcFlux[i];
                        }
                        a[idx][2] = 1;
                    }
                    
                    b[idx][0] = bkg[i];
                    
                    // tricky bit: divide by standard deviation to take into account huge noise values
                    // than do outlier clipping to get rid of them
                    for (int p = 0; p < nPar; p++) {
                        a[idx][p] /= std[i];
                    }
                    b[idx][0] /= std[i];
                    
                    idx++;
                }
            }
    
            A = new Matrix(a);
            Matrix B = new Matrix(b);
            
            Matrix X = null;
            // With exactly as many inliers as parameters the system is square, so LU gives an
            // exact solve. Otherwise QR gives the least-squares solution of the std-weighted
            // system.
            if (nInliers == nPar) { 
                LUDecomposition  lu = new LUDecomposition(A);
                if (!lu.isNonsingular()) {
                    throw new GaiaException("LUDecomposition of A is singular; cannot compute the source-flux-corrected background");
                }
                X = lu.solve(B);
            } else {
                QRDecomposition qr = new QRDecomposition(A);
                if (!qr.isFullRank()) {
                    throw new GaiaException("QRDecomposition of A is singular; cannot compute the source-flux-corrected background");
                }
                X = qr.solve(B);
            }
            sol = new double[nPar];
            for (int p = 0; p < nPar; p++) {
                sol[p] = X.get(p, 0);
            }
            // set the backgrond to the last of the parameters
            result[0] = sol[nPar-1];
            
            // outlier rejection
            nNewOutliers = 0;
            nNewInliers = 0;
            // With no spare degrees of freedom the fit passes through every inlier exactly, so
            // residual clipping is skipped and the loop converges on this pass.
            if (nInliers > nPar) {
                
                double[] model = computeModel(srcFlux, isFov13, sol);
                double sigmas;
                
                // Every point, including current outliers, is re-tested against the new model, so
                // earlier rejections can be reversed. A point exactly at the threshold keeps its
                // current state.
                for (int i=0; i<nData; i++) {
                    sigmas = Math.abs((model[i] - bkg[i]) / std[i]);
                    
                    if (!outliers[i]) {
                        if (sigmas > outlierRejectionThresholdSigmas) {
                            outliers[i] = true;
                            nNewOutliers++;
                        }
                    } else {
                        if (sigmas < outlierRejectionThresholdSigmas) {
                            outliers[i] = false;
                            nNewInliers++;
                        }
                    }
                }
            }
            
            converged = nNewOutliers == 0 && nNewInliers == 0;
        }
    
        if (withError) {
            // A holds the std-weighted design matrix of the last iteration. The inverse of A^T A
            // is therefore the parameter covariance in absolute units, and its last diagonal
            // element is the variance of the constant background term.
            Matrix ATA = A.transpose().times(A);    
            LUDecomposition  lu = new LUDecomposition(ATA);
            if (!lu.isNonsingular()) {
                throw new GaiaException("LUDecomposition of ATA is singular; cannot compute uncertainty on the source-flux-corrected background");
            }
            int nPar = ATA.getRowDimension();
            Matrix X_cov_Mat = lu.solve(Matrix.identity(nPar, nPar));
    
            double sig2_BkgRate = X_cov_Mat.get(nPar-1, nPar-1);
            result[1] = Math.sqrt(sig2_BkgRate);
        }
    
        return result;
    }
    
    /**
     * Evaluates the fitted model for all points, outliers included, using the same column layout
     * as the design matrix in fitBackgroundModelClipped.
     */
    private static double[] computeModel(double[] srcFlux, boolean[] isFov13, double[] sol) {
        int nPar = sol.length;
        int nData = srcFlux.length;
        double[] model = new double[nData];
    
        for (int i=0; i<nData; i++) {
            if (nPar == 1) {
                model[i] = sol[0];
            } else if (nPar == 2) {
                model[i] = srcFlux[i] * sol[0] + sol[1];
            } else {
                if (isFov13[i]) {
                    model[i] = srcFlux[i] * sol[0] + sol[2];
                } else {
                    model[i] = srcFlux[i] * sol[1] + sol[2];
                }
            }
        }
        return model;
    }
}
