/*
 * Decides whether a transit's AF2-9 samples look like a diffraction spike by fitting an
 * inverse-square profile along AL. setInputs supplies the per-strip samples, the window layout and
 * the per-strip AL offsets. invoke pools unmasked, background-subtracted samples onto one AL axis
 * and seeds a two-parameter fit. It then alternates Levenberg-Marquardt fits of
 * PowerLawLmaFunction with per-strip median background corrections until the model settles. The
 * last fit's chi-squared goodness sets isDiffractionSpike, and a plot is written only after
 * setPlotDirPath; results and the iteration counter live in fields, so reset() belongs between
 * uses.
 */
package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.JFreeChartPlotter;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.numeric.lma.algo.LevenbergMarquardt;
import gaia.cu5.caltools.numeric.lma.algoimpl.LevenbergMarquardtImpl;
import gaia.cu5.caltools.numeric.lma.functions.LmaFunction;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.DoubleList;
import gaia.cu5.caltools.util.ListConversionUtils;
import gaia.cu5.caltools.util.sort.DoubleArrayIndexComparator;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateful Algorithm whose inputs, plot settings, iteration counter and result are all instance
 * fields, so an instance handles one transit at a time.
 */
public class DiffractionSpikeDetector implements Algorithm {

    protected Logger logger = LoggerFactory.getLogger(TransitDetector.class
        .getCanonicalName());

    private static final String VERSION = "1.0.0";
    private static final String NAME = "Diffraction Spike Detector";

    /**
     * The number of strips in the input to the algorithm.
     */
    private int numValidStrips;

    /**
     * The offset in AL coordinates of each AF2-9 strip, in TDI units.
     */
    private double[] alLocOffsetsTdi;

    /**
     * The current iteration counter of the algorithm.
     */
    private int iterationCounter;

    private DeviceIpdInputs[] deviceIpdInputs;

    private SwsInfo swsInfo;

    private String plotDirPath;

    private boolean plot;

    /**
     * Read noise in electrons; its square (16) is added to each sample's photon variance when
     * forming fit weights.
     */
    private static final double TYPICAL_AF29_RON = 4;

    // TODO Make these constants available as settable constants
    /**
     * The maximum number of iterations after which the algorithm should stop.
     */
    private static final int MAX_ITER = 10;

    /**
     * The goodness of fit of the fitted model above which the data is assumed to be not
     * due a diffraction spike
     */
    private static final double GOF_THRES = 10.0;

    /**
     * The amount of change between iterations, above which another iteration should be
     * attempted.
     */
    private static final double CHANGE_THRES = 1.0;

    /**
     * Shared by all instances; PowerLawLmaFunction declares no fields of its own.
     */
    private static LmaFunction SPIKE_FN = new PowerLawLmaFunction();

    private final LevenbergMarquardt lma = new LevenbergMarquardtImpl();

    /**
     * Set true only by invoke when the fit passes GOF_THRES, and set false by reset() or by invoke
     * when too few samples remain.
     */
    private boolean isDiffractionSpike;

    // TODO ConfigurationManager

    /** The minimum number of data points in the data before modelling. */
    private final int MIN_DATA_POINT_COUNT = 50;

    final JFreeChartPlotter plotter = new JFreeChartPlotter();

    @Override
    public String getAlgorithmName() {
        return NAME;
    }

    @Override
    public String getAlgorithmVersion() {
        return VERSION;
    }

    /**
     * Strip indices used in invoke are positions in deviceIpdInputs, so bkgCors gets one entry per
     * element, while alLocOffsetsTdi is indexed by strip number relative to AF2.
     */
    public void setInputs(DeviceIpdInputs[] deviceIpdInputs, SwsInfo swsInfo,
        double[] alLocOffsetsTdi) {
        this.deviceIpdInputs = deviceIpdInputs;
        this.alLocOffsetsTdi = alLocOffsetsTdi;
        this.numValidStrips = deviceIpdInputs.length;
        this.swsInfo = swsInfo;
    }

    /**
     * Supplying a directory is what turns plotting on; reset() turns it off again.
     */
    public void setPlotDirPath(String plotDirPath) {
        this.plotDirPath = plotDirPath;
        plot = true;
    }

    public boolean isDiffractionSpike() {
        return isDiffractionSpike;
    }

    @Override
    public void reset() {
        alLocOffsetsTdi = null;
        iterationCounter = 0;
        numValidStrips = Integer.MIN_VALUE;
        isDiffractionSpike = false;
        plot = false;
        plotDirPath = null;
        deviceIpdInputs = null;
        swsInfo = null;
    }

    @Override
    public void invoke() throws GaiaException {
        // TODO This could be implemented by reducing the number of iterations
        if (swsInfo.is2D()) {
            throw new GaiaException("2D windows are not supported.");
        }
        // Only samples whose shifted index lands inside 0..alSize-1 of the reference window are
        // kept.
        final int alSize = swsInfo.getAlSamples();
        final int minRelAlIdx = 0;
        final int maxRelAlIdx = alSize - 1;

        List<Integer> stripIdxByDataIdx = new ArrayList<Integer>();
        DoubleList xVals = new DoubleList();
        DoubleList yVals = new DoubleList();
        DoubleList bkgVals = new DoubleList();

        int devIdx = 0;
        for (DeviceIpdInputs deviceIpdInput : deviceIpdInputs) {
            DeviceIpdInputs devInputs = deviceIpdInput;
            double[] electronSamples = devInputs.getElectronSamples();
            double[] fixedBackground = devInputs.getFixedBackground();
            double[] estimatedAstroBackground = devInputs.getEstimatedAstroBackground();
            CCD_STRIP ccdStrip = devInputs.getCcdStrip();

            double alOffset = getAlLocOffsetTdi(ccdStrip);
            for (int i = 0; i < electronSamples.length; i++) {
                boolean isUnmasked =
                    !devInputs.getSampleMask()[i] && !devInputs.getTransitLevelMask()[i];
                // TODO Do we use the transit level mask at all?
                if (isUnmasked) {
                    double obsElectron = electronSamples[i];
                    double bkgElectron = fixedBackground[i] + estimatedAstroBackground[i];
                    // TODO Use BasicObservationUtils.getRelAlIdxBySample
                    int relAlIdx = (int) Math.floor(i - alOffset + 0.5);
                    if (relAlIdx >= minRelAlIdx && relAlIdx <= maxRelAlIdx) {
                        // AL coordinate relative to the window centre; alSize / 2 is integer
                        // division, so alSize 12, i 5 and offset 1.3 give 4.2 - 6 = -1.8.
                        double relAl = i - alOffset + 0.5 - alSize / 2;
                        // Source signal after removing fixed plus astro background; it can be
                        // negative in noise.
                        double srcElectron = obsElectron - bkgElectron;
                        xVals.add(relAl);
                        yVals.add(srcElectron);
                        // Records which input element the point came from, so its strip's
                        // background correction can be applied later.
                        stripIdxByDataIdx.add(devIdx);
                        bkgVals.add(bkgElectron);
                    }
                }
            }
            devIdx++;
        }

        // Too few usable points, so no spike is reported and no fit is attempted.
        if (xVals.size() < MIN_DATA_POINT_COUNT) {
            isDiffractionSpike = false;
            return;
        }
        double[] xArr = ListConversionUtils.toDoubleArray(xVals);
        double[] yArr = ListConversionUtils.toDoubleArray(yVals);
        int[] indexArr = ListConversionUtils.toIntArray(stripIdxByDataIdx);

        // Sorts an index array by x, leaving xArr and yArr in collection order.
        DoubleArrayIndexComparator comparator = new DoubleArrayIndexComparator(xArr);
        Integer[] indices = comparator.createIndexArray();
        Arrays.sort(indices, comparator);

        int numDp = xArr.length;
        double leftSum = 0;
        double rightSum = 0;
        // Points before midIdx in x order form the left half; with an odd count the extra point
        // goes to the right half.
        int midIdx = numDp / 2;
        int rightCount = 0;
        int leftCount = 0;
        for (int i = 0; i < indices.length; i++) {
            if (i < midIdx) {
                leftSum += yArr[indices[i]];
                leftCount++;
            }
            else {
                rightSum += yArr[indices[i]];
                rightCount++;
            }
        }
        // Span and centre are taken between the first collected x and the largest x; xRef is where
        // the profile is seeded.
        double deltaX = xArr[indices[xArr.length - 1]] - xArr[0];
        double xRef = xArr[0] + 0.5 * deltaX;
        double leftMean = leftSum / leftCount;
        double rightMean = rightSum / rightCount;
        double deltaY = rightMean - leftMean;
        // Doubled slope between the half means, used as the profile slope at xRef.
        double mRef = 2 * deltaY / deltaX;
        double yRef = (leftMean + rightMean) / 2;
        // For y = A^2/(x+s)^2, y/y' = -(x+s)/2, so matching yRef and mRef at xRef gives s = -2y/y'
        // - x and A^2 = -0.5 y' (x+s)^3; e.g. xRef 0, yRef 100, mRef -10 gives s = 20 and A =
        // sqrt(40000) = 200.
        double initShift = -2.0 * yRef / mRef - xRef;
        double initAmp = Math.sqrt(-0.5 * mRef * Math.pow(xRef + initShift, 3));
        // A^2 works out to 4 yRef^3 / mRef^2, so NaN arises when the mean signal yRef is negative
        // or when mRef is zero.
        if (Double.isNaN(initAmp)) {
            initAmp = 1.0; // Fallback to a value of unity if there is an error
        }

        // The amplitude and global centre shift parameter
        int numParam = 2;
        double[] paramEstimates = new double[numParam];
        paramEstimates[0] = initAmp;
        paramEstimates[1] = initShift;
        // Per-strip additive background corrections, starting at zero and refined each iteration.
        double[] bkgCors = new double[numValidStrips];
        double lmaGoF = Double.NaN;
        // Starts at zeros, so the first pass's change is the full model size and the loop can end
        // after one pass only if every model value is below 1 electron.
        double[] prevModelValues = new double[xArr.length];
        double[] modelValues = ArrayUtil.fillArray(xArr.length, Double.NaN);
        boolean[] fixedFlags = new boolean[numParam]; // Parameter fixing flags
        boolean finished = false;
        double[][] dps = new double[2][xArr.length];
        double[] weights = ArrayUtil.fillArray(xArr.length, 1.0);
        for (int j = 0; j < weights.length; j++) {
            // Inverse-variance weight from photon noise of the observed electrons (source plus
            // background), clamped at zero, plus read noise squared; 84 electrons gives variance
            // 100 and weight 0.01. Weights stay fixed across iterations.
            double variance =
                Math.max(yArr[j] + bkgVals.get(j), 0.0) + TYPICAL_AF29_RON
                    * TYPICAL_AF29_RON;
            // TODO Use noise model
            weights[j] = 1.0 / variance;
        }
        while (!finished) {
            // Background level corrections per strip
            for (int i = 0; i < xArr.length; i++) {
                dps[0][i] = xArr[i];
                // Fit the data with the current per-strip corrections removed.
                dps[1][i] = yArr[i] - bkgCors[indexArr[i]];
                // TODO Define noise model separately
            }
            // 1) Find best fit diffraction spike model
            lma.reset();
            lma.setFunction(SPIKE_FN, paramEstimates, dps, weights, fixedFlags, null, null);
            lma.invoke();

            // Retrieve control parameters
            lmaGoF = lma.getChi2Goodness();
            // Evaluated from paramEstimates, the array handed to the fitter.
            double[] spikeModel = SPIKE_FN.getModel(xArr, paramEstimates);

            // 2) Fit background correction residuals
            DoubleList[] deltaBkgMeasuresByStrip = new DoubleList[numValidStrips];
            for (int stripIdx = 0; stripIdx < deltaBkgMeasuresByStrip.length; stripIdx++) {
                deltaBkgMeasuresByStrip[stripIdx] = new DoubleList();
            }
            // Residual of model against corrected data, spikeModel - (y - bkgCor), grouped by
            // strip.
            for (int i = 0; i < spikeModel.length; i++) {
                deltaBkgMeasuresByStrip[indexArr[i]]
                    .add(spikeModel[i] + bkgCors[indexArr[i]] - yArr[i]);
            }

            for (int stripIdx = 0; stripIdx < deltaBkgMeasuresByStrip.length; stripIdx++) {
                DoubleList stripResids = deltaBkgMeasuresByStrip[stripIdx];
                double[] stripResidArr = ListConversionUtils.toDoubleArray(stripResids);
                double perc50Resid = CtSimpleStatistics.percentile(stripResidArr, 50, false);
                // Subtracting the strip's median residual raises that strip's corrected data
                // toward the model; with residuals 3, 5 and 8 the correction drops by 5.
                bkgCors[stripIdx] = bkgCors[stripIdx] - perc50Resid;
            }
            // Loop over data points
            double maxChange = 0;
            for (int i = 0; i < yArr.length; i++) {
                // Full model in observed units: spike plus the strip's correction.
                modelValues[i] = spikeModel[i] + bkgCors[indexArr[i]];
                // TODO Correct for sampled pixel size
                double change = Math.abs(modelValues[i] - prevModelValues[i]);
                if (change > maxChange) {
                    maxChange = change;
                }
            }
            System.arraycopy(modelValues, 0, prevModelValues, 0, modelValues.length);

            // The counter is a field cleared only by reset(); the loop stops after MAX_ITER passes
            // or once no model value moved by CHANGE_THRES electrons or more.
            iterationCounter++;
            // 3) Change of model values
            finished = maxChange < CHANGE_THRES || iterationCounter == MAX_ITER;
        }
        // Test for diffraction spike criteria
        if (lmaGoF < GOF_THRES) {
            // Uses the goodness of the last fit, made with the corrections in place before that
            // pass's update.
            isDiffractionSpike = true;
        }
        if (plot) {
            XYDatasetImpl obsDs = new XYDatasetImpl("Obs");
            XYDatasetImpl modDs = new XYDatasetImpl("Model");
            modDs.setColor(Color.GREEN);
            for (int i = 0; i < yArr.length; i++) {
                // Both series are drawn with each strip's correction removed, so the model series
                // is the bare spike model; non-finite points are skipped.
                if (Double.isFinite(yArr[i] - bkgCors[indexArr[i]])) {
                    obsDs.add(xArr[i], yArr[i] - bkgCors[indexArr[i]]);
                }
                if (Double.isFinite(modelValues[i] - bkgCors[indexArr[i]])) {
                    modDs.add(xArr[i], modelValues[i] - bkgCors[indexArr[i]]);
                }
            }

            List<GaiaDataset<?>> datasets = new ArrayList<GaiaDataset<?>>();
            datasets.add(modDs);
            datasets.add(obsDs);
            // Plots go under DIFFRACTION or NOT_DIFFRACTION in the given directory, one PNG named
            // by the first input's transit ID.
            String fullPlotDirPath = plotDirPath + File.separator + "NOT_DIFFRACTION";
            if (isDiffractionSpike) {
                fullPlotDirPath = plotDirPath + File.separator + "DIFFRACTION";
            }
            new File(fullPlotDirPath).mkdirs();
            long transitId = deviceIpdInputs[0].getTransitId();
            // A failed plot is logged and does not change the result.
            try {
                plotter.setAbscissaAxisLabel("Offset relative to reference centre", "pix");
                plotter.setOrdinateAxisLabel("Source signal", "electron");
                DecimalFormat df = new DecimalFormat("0.00");
                plotter.setTitle("TransitId " + transitId + " LMAGoF = " + df.format(lmaGoF));
                plotter.plot(
                    new File(fullPlotDirPath + File.separator + "TransitId_" + transitId
                        + ".png"),
                    700, datasets);
            } catch (IOException e) {
                logger.error("Unable to plot diffraction model for TransitId " + transitId, e);
            }
        }
    }

    /**
     * Indexes by strip number relative to AF2, so AF2 reads element 0; the array must reach every
     * strip present in the inputs.
     */
    private double getAlLocOffsetTdi(CCD_STRIP ccdStrip) {
        return alLocOffsetsTdi[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
    }

    /**
     * Profile y = a0^2 / (x + a1)^2: a0 sets the amplitude, and since it is squared its sign does
     * not matter and y is never negative; a1 shifts the centre, and the value diverges at x = -a1.
     */
    public static class PowerLawLmaFunction extends LmaFunction {

        @Override
        public double getPartialDerivative(double x, double[] a, int parameterIndex, boolean[] f) {
            // Analytic partials: dy/da0 = 2 a0 / z^2 and dy/da1 = -2 a0^2 / z^3; the fixed flags f
            // are not consulted.
            double z = x + a[1];
            if (parameterIndex == 0) {
                return 2 * a[0] / (z * z);
            }
            else {
                return -2 * a[0] * a[0] / (z * z * z);
            }
        }

        @Override
        public double getY(double x, double[] a) {
            double z = x + a[1];
            return a[0] * a[0] / (z * z);
        }

        @Override
        public double[] getModel(double[] x, double[] a) {
            double[] model = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                model[i] = getY(x[i], a);
            }
            return model;
        }

        @Override
        public double[][] getJacobian(double[] x, double[] a, boolean[] f) {
            // One row per data point and one column per parameter, filled from the analytic
            // partials.
            double[][] jac = new double[x.length][a.length];
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    jac[i][j] = getPartialDerivative(x[i], a, j, f);
                }
            }
            return jac;
        }

    }

}
