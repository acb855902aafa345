/*
 * Detects sources in a transit by stacking the readouts of its CCD strips onto one window grid and
 * segmenting the stacked image. setInputs supplies the readouts, the window layout and the
 * per-strip AL and AC location offsets. invoke shifts each valid sample by its strip's offset and
 * accumulates source and background electrons per window position. It then takes medians, masks
 * empty positions out to the nearest corner, runs watershed segmentation and filters the resulting
 * sources. The results are held in fields read through the getters, and the accumulators and
 * parameter list persist between invoke calls until reset.
 */
package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.JFreeChartPlotter;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import gaia.cu1.tools.graphics.util.RainbowGradient;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ccd.algo.SourceDetectorWatershedSegmentation;
import gaia.cu5.caltools.ccd.dm.Sample;
import gaia.cu5.caltools.ccd.dm.Source;
import gaia.cu5.caltools.ccd.util.SampleMaskUtil;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures.DataPointList;
import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.ipd.detipd.test.testing.plot.CubeHelixLogPaintGradient;
import gaia.cu5.caltools.ipd.detipd.test.testing.plot.TwoDWindowPlotter;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watershed segmentation transit-level source detector.
 */
public class WatershedTransitDetector implements Algorithm {

    protected Logger logger = LoggerFactory.getLogger(WatershedTransitDetector.class.getCanonicalName());

    private static final String VERSION = "1.0.0";
    private static final String NAME = "Watershed segmentation transit-level source detector";

    /**
     * Indexed first by window class, then by within-window relative sample index (AL major, AC
     * minor); each list collects {source electrons, background electrons} pairs from every readout
     * mapped to that position.
     */
    private DataPointList[][] dpAccsByWinClass;
    private SourceDetectorWatershedSegmentation sourceDetector;
    /**
     * Set by init, which runs lazily on the first call to invoke or reset so the detector and
     * accumulators are built once per instance.
     */
    private boolean isInitialised = false;

    private DeviceIpdInputs[] deviceIpdInputs;
    private SwsInfo swsInfo;
    private int winClass;
    private double[] alLocOffsetsTdi;
    private double[] acLocOffsetsPix;

    /**
     * One {AL location, AC location, summed level} array per retained source, appended in the same
     * order as the indices written into sourceIndexMask, so entry k belongs to source index k+1.
     */
    private List<double[]> sourceParams;

    private byte[] sourceMaskByDist;
    private byte[] sourceIndexMask;

    private boolean plot;
    private String plotDirPath;

    /**
     * Squared and added to the median background under the square root when forming each
     * position's error, so error stays positive even where the background is zero.
     */
    private final double af29Ron = 4.0;

    /**
     * Parallel to SRC_COLOR_VALUES: source index n is drawn in SRC_COLORS[n], with index 0 meaning
     * no source.
     */
    private static final Color[] SRC_COLORS = { Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW, Color.MAGENTA,
        Color.LIGHT_GRAY, Color.CYAN };
    private static final double[] SRC_COLOR_VALUES = { 0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0 };

    @Override
    public String getAlgorithmName() {
        return NAME;
    }

    @Override
    public String getAlgorithmVersion() {
        return VERSION;
    }

    @Override
    public void invoke() throws GaiaException {

        // Segment sources across observations
        if (!this.isInitialised) {
            init();
        }

        // A 1D window has every sample at AC position 0, which relies on acSize being 1 there so
        // that the i / acSize and i % acSize conversions below still work.
        int alSize = this.swsInfo.getAlSamples();
        int acSize = this.swsInfo.getAcSamples();
        boolean is1D = this.swsInfo.is1D();

        int minRelAlIdx = 0;
        int maxRelAlIdx = alSize - 1;
        int minRelAcIdx = 0;
        int maxRelAcIdx = acSize - 1;

        // for each observation
        for (DeviceIpdInputs devInputs : this.deviceIpdInputs) {

            // Get observation data
            double[] electronSamples = devInputs.getElectronSamples();
            double[] fixedBackground = devInputs.getFixedBackground();
            double[] estimatedAstroBackground = devInputs.getEstimatedAstroBackground();

            CCD_STRIP ccdStrip = devInputs.getCcdStrip();
            double alOffset = this.getAlLocOffsetTdi(ccdStrip);

            // Get samples in gate release lines (first line after the release)
            CCD_GATE[] ccdGates = devInputs.getCcdGates();
            // A line counts as a gate release line when its gate is longer than the previous
            // line's; for example, gate lengths 4, 4, 12 flag only the third line.
            boolean[] isGateReleaseLine = new boolean[this.swsInfo.getAlSamples()];
            // The first line in the window has a gate release if determined by the calling code
            isGateReleaseLine[0] = devInputs.hasFirstLineGateRelease();
            for (int i = 1; i < isGateReleaseLine.length; i++) {
                if (ccdGates[i].getGateLength() > ccdGates[i - 1].getGateLength()) {
                    isGateReleaseLine[i] = true; // is first line after release
                }
            }

            // for each sample on the observation
            for (int i = 0; i < electronSamples.length; i++) {

                // Check sample is valid
                WindowSampleMask[] saturationMask = devInputs.getObservationMasks().getSaturationMask();
                // A sample passes either because neither mask flags it, or because it is saturated
                // (DISCARD or CONTAMINATED) outside a gate release line; saturated samples on the
                // first line after a release are dropped.
                boolean isUnmasked = !devInputs.getSampleMask()[i] && !devInputs.getTransitLevelMask()[i];
                boolean isSaturated =
                    saturationMask[i] == WindowSampleMask.DISCARD || saturationMask[i] == WindowSampleMask.CONTAMINATED;
                // Include saturated samples unless they are in gate release lines
                boolean isGateRelease = isGateReleaseLine[i / acSize];
                if (isUnmasked || (isSaturated && !isGateRelease)) {

                    // Get observed e- and corresponding background
                    double obsElectron = electronSamples[i];
                    double bkgElectron = fixedBackground[i] + estimatedAstroBackground[i];

                    // Convert to relative index from location offset
                    int alIdx = i / acSize;
                    int acIdx = i % acSize;

                    // Adding 0.5 before floor rounds the shifted index to the nearest integer: AL
                    // index 5 with an offset of 1.7 gives floor(3.8) = 3, placing the sample three
                    // lines into the common grid.
                    int relAlIdx = (int) Math.floor(alIdx - alOffset + 0.5);
                    int relAcIdx = is1D ? 0 : (int) Math.floor(acIdx - this.getAcLocOffsetPix(ccdStrip) + 0.5);

                    // Only include the sample if it is within the extent of the window
                    if ((relAlIdx >= 0 && relAlIdx <= maxRelAlIdx) && (relAcIdx >= 0 && relAcIdx <= maxRelAcIdx)) {
                        // Convert from AL,AC to 1D index
                        int relIdx = relAlIdx * acSize + relAcIdx;
                        double srcElectron = obsElectron - bkgElectron;
                        this.dpAccsByWinClass[this.winClass][relIdx].add(new double[] { srcElectron, bkgElectron });
                    }
                }
            }
        }

        // Mask relative locations without valid data
        boolean[][] wsInputMask = new boolean[acSize][alSize];

        // Determine median samples and background in each relative location
        double[] samples = new double[this.swsInfo.getTotalSamples()];
        // NaN marks positions with no median; they stay NaN and are masked for the segmentation.
        Arrays.fill(samples, Double.NaN);
        double[] bkgPerSample = new double[this.swsInfo.getTotalSamples()];
        double[] errPerSample = new double[this.swsInfo.getTotalSamples()];

        for (int i = 0; i < this.dpAccsByWinClass[this.winClass].length; i++) {
            DataPointList list = this.dpAccsByWinClass[this.winClass][i];
            double[] arr = new double[list.size()];
            double[] bkgArr = new double[list.size()];
            for (int j = 0; j < arr.length; j++) {
                arr[j] = list.get(j)[0];
                bkgArr[j] = list.get(j)[1];
            }

            // Medians over all readouts that mapped to this position; a position with no
            // contributions yields NaN here and is masked below.
            double perc50 = CtSimpleStatistics.percentile(arr, 50.0, false);
            double perc50Bkg = CtSimpleStatistics.percentile(bkgArr, 50.0, false);

            if (Double.isNaN(perc50) || Double.isNaN(perc50Bkg)) {
                int acIdx = i % acSize;
                int alIdx = i / acSize;
                wsInputMask[acIdx][alIdx] = true;
            } else {
                samples[i] = perc50;
                // Error is per sample rather than per mean
                errPerSample[i] = Math.sqrt(perc50Bkg + (af29Ron * af29Ron));
            }

        }

        // Extend each masked sample out to the nearest window corner
        // to avoid sources being segmented as individual samples
        for (int acIdx = 0; acIdx < acSize; acIdx++) {
            for (int alIdx = 0; alIdx < alSize; alIdx++) {
                if (wsInputMask[acIdx][alIdx]) {
                    // Masked sample found at acIdx and alIdx - mask the region
                    // between it and the nearest corner as well

                    boolean isLow = acIdx < (acSize / 2);
                    boolean isEarly = alIdx < (alSize / 2);

                    int lowAlBound = isEarly ? 0 : alIdx;
                    int uppAlBound = isEarly ? alIdx : (alSize - 1);
                    int lowAcBound = isLow ? 0 : acIdx;
                    int uppAcBound = isLow ? acIdx : (acSize - 1);

                    for (int j = lowAcBound; j <= uppAcBound; j++) {
                        for (int i = lowAlBound; i <= uppAlBound; i++) {
                            // Set mask and NaN flux
                            wsInputMask[j][i] = true;
                            // The flux is blanked together with the mask so the segmentation
                            // cannot grow a source into the extended region.
                            samples[i * acSize + j] = Double.NaN;
                        }
                    }

                }
            }
        }

        // Run segmentation
        List<Source> allSources = this.sourceDetector.getSourcesUserErrors(samples, alSize, acSize,
            this.swsInfo.getAlSampleSize(), this.swsInfo.getAcSampleSize(), bkgPerSample, errPerSample, true);

        List<Source> sources = new ArrayList<>();
        for (Source source : allSources) {
            // Only retain:
            // - Sources with more than one sample
            // - Single samples away from the window edges that do not have masked neighbours
            List<Sample> sourceSamples = source.getSamples();
            // Multi-sample sources are always kept; only single-sample sources are filtered.
            if (sourceSamples.size() > 1) {
                sources.add(source);
            } else {
                Sample sample = sourceSamples.get(0);
                // Reject single samples at the window edges
                int al = sample.getAl();
                // In a 1D window only the AL edges are tested, since every sample there has AC 0.
                if (al != minRelAlIdx && al != maxRelAlIdx) {
                    if (!is1D) {
                        int ac = sample.getAc();
                        if (ac == minRelAcIdx || ac == maxRelAcIdx) {
                            continue;
                        }
                    }
                    // A single sample beside any masked position is dropped, since it may be a
                    // fragment of a source cut by the mask.
                    boolean hasMaskedNeighbour = checkNeighbour(wsInputMask, al, sample.getAc());
                    // Add to list if there are no masked neighbours
                    if (!hasMaskedNeighbour) {
                        sources.add(source);
                    }
                }
            }
        }

        // Make masks
        this.sourceMaskByDist = SampleMaskUtil.prepareSourceMask(sources, (byte) this.swsInfo.getAlSamples(),
            (byte) this.swsInfo.getAcSamples(), this.swsInfo.getAlSampleSize(), this.swsInfo.getAcSampleSize(),
            bkgPerSample, 0.0);
        this.sourceIndexMask = new byte[this.swsInfo.getTotalSamples()];
        // Index 0 means no source in sourceIndexMask, so numbering starts at 1 and follows the
        // order of the filtered list.
        byte srcIdx = 1;
        for (Source source : sources) {

            List<Sample> sourceSamples = source.getSamples();
            for (Sample sample : sourceSamples) {
                int sampleIdx = sample.getAl() * acSize + sample.getAc();
                this.sourceIndexMask[sampleIdx] = srcIdx;
            }
            // sourceParams is not cleared here, so repeated invoke calls without reset append
            // further entries.
            this.sourceParams.add(this.estSourceParams(source));
            srcIdx++;
        }

        if (this.plot) {
            doPlot(samples, errPerSample, sources);
        }

    }

    /**
     * Returns true if any of up to eight neighbours of (al, ac) is masked; positions outside the
     * grid are skipped, so a corner sample checks only three neighbours.
     */
    private boolean checkNeighbour(boolean[][] wsInputMask, int al, int ac) {

        int acSize = wsInputMask.length;
        int alSize = wsInputMask[0].length;
        int minAl = al - 1;
        int maxAl = al + 1;
        int minAc = ac - 1;
        int maxAc = ac + 1;

        for (int acIdx = minAc; acIdx <= maxAc; acIdx++) {
            if (acIdx < 0 || acIdx >= acSize) {
                continue;
            }
            for (int alIdx = minAl; alIdx <= maxAl; alIdx++) {
                if (alIdx < 0 || alIdx >= alSize) {
                    continue;
                }
                // Ignore the middle (original) element
                if (acIdx == ac && alIdx == al) {
                    continue;
                }

                if (wsInputMask[acIdx][alIdx]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes diagnostic PNGs under plotDirPath/Watershed/WC<window class>, only when more than one
     * source was retained; failures are logged and never propagate to invoke.
     */
    private void doPlot(double[] samples, double[] errPerSample, List<Source> sources) {

        try {
            int alSize = this.swsInfo.getAlSamples();
            boolean is1D = this.swsInfo.is1D();

            int minRelAlIdx = 0;
            int maxRelAlIdx = alSize - 1;

            String basePlotDirPath =
                this.plotDirPath + File.separator + "Watershed" + File.separator + "WC" + this.winClass;
            new File(basePlotDirPath).mkdirs();

            // File names use the transit id of the first readout, so deviceIpdInputs must be
            // non-empty.
            long transitId = this.deviceIpdInputs[0].getTransitId();

            if (is1D && sources.size() > 1) {

                // Plot the 1D profile and source mask
                XYDatasetImpl wsInputDs = new XYDatasetImpl("WS input");
                wsInputDs.setColor(Color.PINK);
                wsInputDs.setLineVisible(true);
                for (int i = 0; i < samples.length; i++) {
                    // X values are centred on the window: with alSize 12, sample 0 plots at -5.5
                    // and sample 11 at 5.5.
                    wsInputDs.add(i + 0.5 - (double) alSize / 2, samples[i], 0.001, errPerSample[i]);
                }

                // Slot 0 holds samples outside any source, and slot n holds source n.
                XYDatasetImpl[] dsBySrc = new XYDatasetImpl[sources.size() + 1];
                for (int srcIdx = 0; srcIdx < dsBySrc.length; srcIdx++) {
                    if (srcIdx == 0) {
                        dsBySrc[srcIdx] = new XYDatasetImpl("Unassigned");
                    } else {
                        dsBySrc[srcIdx] = new XYDatasetImpl("Source " + srcIdx);
                    }
                    dsBySrc[srcIdx].setColor(SRC_COLORS[srcIdx]);
                }

                for (DeviceIpdInputs devInputs : this.deviceIpdInputs) {

                    // Get observation data
                    double[] electronSamples = devInputs.getElectronSamples();
                    double[] fixedBackground = devInputs.getFixedBackground();
                    double[] estimatedAstroBackground = devInputs.getEstimatedAstroBackground();

                    CCD_STRIP ccdStrip = devInputs.getCcdStrip();
                    double alOffset = this.getAlLocOffsetTdi(ccdStrip);

                    // for each sample on the observation
                    for (int i = 0; i < electronSamples.length; i++) {

                        // Check sample is valid
                        boolean isUnmasked = !devInputs.getSampleMask()[i] && !devInputs.getTransitLevelMask()[i];
                        // Only samples unflagged by both masks are plotted; saturated samples
                        // accepted by invoke are left out of this plot.
                        if (isUnmasked) {

                            // Get observed e- and corresponding background
                            double obsElectron = electronSamples[i];
                            double bkgElectron = fixedBackground[i] + estimatedAstroBackground[i];

                            // Get relative index
                            double relAl = i - alOffset + 0.5 - alSize / 2;
                            // In 1D the flat index i is the AL index, so the same nearest-integer
                            // shift as in invoke maps it onto the grid.
                            int relAlIdx = (int) Math.floor(i - alOffset + 0.5);

                            // Only include samples within the window
                            if (relAlIdx >= minRelAlIdx && relAlIdx <= maxRelAlIdx) {
                                // Get source index and add to dataset
                                byte srcId = this.sourceMaskByDist[relAlIdx];
                                dsBySrc[srcId].add(relAl, obsElectron - bkgElectron);
                            }
                        }
                    }
                }

                List<GaiaDataset<?>> dsList = new ArrayList<>();
                dsList.add(wsInputDs);
                for (GaiaDataset<?> element : dsBySrc) {
                    dsList.add(element);
                }

                JFreeChartPlotter plotter = new JFreeChartPlotter();
                plotter.setTitle("Watershed Segmentation for TransitId " + transitId);
                plotter.setAbscissaAxisLabel("Offset relative to AF5 window centre", "pix");
                plotter.setOrdinateAxisLabel("Source signal", "electron");
                plotter.plot(new File(basePlotDirPath + File.separator + "TransitId_" +
                    transitId + "_WS.png"), 700, dsList);

            }

            if (!is1D && sources.size() > 1) {

                // The log colour scale starts at 10 electrons, so fainter positions are drawn at
                // the bottom of the scale.
                double minZ = 10;
                double maxZ = ArrayUtil.maxArray(samples);

                TwoDWindowPlotter srcCountsPlotter = new TwoDWindowPlotter(this.swsInfo, samples);
                srcCountsPlotter.setPaintScale(new CubeHelixLogPaintGradient(minZ, maxZ));
                srcCountsPlotter.setzRange(new double[] { minZ, maxZ });

                srcCountsPlotter.setPlotTitle("Watershed Input for TransitId " + transitId);
                srcCountsPlotter.setColourBarDescription("Median AF2-9 Source Sample [electron]");

                File srcCountsFile =
                    new File(basePlotDirPath + File.separator + "TransitId_" + transitId + "_WS_Input.png");
                ChartUtils.saveChartAsPNG(srcCountsFile, srcCountsPlotter.getChartPanel().getChart(), 700, 500);

                // The byte mask is widened to doubles because the window plotter takes a double
                // array.
                double[] srcMask = new double[this.sourceMaskByDist.length];
                for (int i = 0; i < srcMask.length; i++) {
                    srcMask[i] = this.sourceMaskByDist[i];
                }

                TwoDWindowPlotter srcMaskPlotter = new TwoDWindowPlotter(this.swsInfo, srcMask);
                srcMaskPlotter
                    .setPaintScale(new RainbowGradient(SRC_COLORS, SRC_COLOR_VALUES));

                srcMaskPlotter.setPlotTitle("Watershed Segmentation for TransitId " + transitId);
                srcMaskPlotter.setColourBarDescription("Source index");
                srcMaskPlotter.setLogScale(false);

                File srcMaskFile = new File(basePlotDirPath + File.separator + "TransitId_" + transitId + "_WS_Mask.png");
                ChartUtils.saveChartAsPNG(srcMaskFile, srcMaskPlotter.getChartPanel().getChart(), 700, 500);

            }

        } catch (GaiaException | IOException e) {
            this.logger.error("Unable to plot: {}", e.getMessage());
        }
    }

    /**
     * @return the sourceMaskByDist
     */
    public byte[] getSourceMaskByDist() {
        return this.sourceMaskByDist;
    }

    /**
     * @return the sourceIndexMask
     */
    public byte[] getSourceIndexMask() {
        return this.sourceIndexMask;
    }

    /**
     * @return the sourceParams
     */
    public List<double[]> getSourceParams() {
        return this.sourceParams;
    }

    @Override
    public void reset() {
        // Initialising first guarantees the accumulator arrays exist before they are cleared
        // below.
        if (!this.isInitialised) {
            this.init();
        }
        this.deviceIpdInputs = null;
        this.swsInfo = null;

        // Only the lists of the current window class are cleared; this must happen before winClass
        // is overwritten on the next line.
        for (DataPointList list : this.dpAccsByWinClass[this.winClass]) {
            list.clear();
        }

        // Leaves an invalid window class, so setInputs must be called before the next invoke.
        this.winClass = Integer.MIN_VALUE;
        this.sourceParams.clear();
        // Plotting must be re-enabled with setPlotDirPath after each reset.
        this.plot = false;
        this.plotDirPath = null;

    }

    /**
     * Set the inputs to the algorithm.
     *
     * @param deviceIpdInputs
     *        input data for the readouts in a transit
     * @param swsInfo
     *        the sws info for the transit
     * @param alLocOffsetsTdi
     *        transit AL location offsets per CCD strip from AF2 [TDI]
     * @param acLocOffsetsPix
     *        transit AC location offsets per CCD strip from AF2 [pix]
     */
    public void setInputs(DeviceIpdInputs[] deviceIpdInputs, SwsInfo swsInfo, double[] alLocOffsetsTdi,
        double[] acLocOffsetsPix) {
        this.deviceIpdInputs = deviceIpdInputs;
        this.swsInfo = swsInfo;
        // The window class selects which accumulator set invoke fills and reads.
        this.winClass = swsInfo.getWindowClass();
        this.alLocOffsetsTdi = alLocOffsetsTdi;
        this.acLocOffsetsPix = acLocOffsetsPix;
    }

    /**
     * Enable plotting
     *
     * @param plotDirPath
     *        path to save plots
     */
    public void setPlotDirPath(String plotDirPath) {
        this.plotDirPath = plotDirPath;
        this.plot = true;
    }

    private void init() {
        this.sourceDetector = new SourceDetectorWatershedSegmentation();
        // Thresholds are fixed here; the flux threshold is in electrons and the other two are in
        // multiples of sigma.
        this.sourceDetector.setFaintSourceFluxThresholdE(100.0);
        this.sourceDetector.setSourceDetectionThresholdSigmas(3.0);
        this.sourceDetector.setConnectivityThresholdSigmas(3.0);

        // Create a list of DataPoint arrays by window class and within window relative index
        this.dpAccsByWinClass = new DataPointList[3][];

        // invoke reads the whole array for a window class and indexes samples of length
        // getTotalSamples with each position, so each array length must not exceed the total
        // sample count of its class.
        this.dpAccsByWinClass[0] = new DataPointList[216];
        this.dpAccsByWinClass[1] = new DataPointList[18];
        this.dpAccsByWinClass[2] = new DataPointList[12];
        for (DataPointList[] wcList : this.dpAccsByWinClass) {
            for (int i = 0; i < wcList.length; i++) {
                wcList[i] = new DataPointList();
            }
        }

        this.sourceParams = new ArrayList<>();
        this.isInitialised = true;
    }

    private double getAlLocOffsetTdi(CCD_STRIP ccdStrip) {
        // Assumes all strips are present
        return this.alLocOffsetsTdi[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
    }

    private double getAcLocOffsetPix(CCD_STRIP ccdStrip) {
        // Assumes all strips are present
        return this.acLocOffsetsPix[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
    }

    /**
     * Returns the level-weighted centroid relative to the window centre plus the summed level. For
     * example, with 12 AL samples the centre is 5.5; levels 100 at AL 5 and 300 at AL 6 give 2300
     * / 400 = 5.75, so the AL location is 0.25 and the counts are 400.
     */
    private double[] estSourceParams(Source source) {
        // Entries start as NaN, so the AC location stays NaN for windows that are not 2D.
        double[] params = ArrayUtil.fillArray(3, Double.NaN);
        double winAlCentre = (this.swsInfo.getAlSamples() - 1.0) / 2.0;
        double sumX = 0.0;
        double sumY = 0.0;
        double estSrcCounts = 0.0;
        for (Sample sample : source.getSamples()) {
            estSrcCounts += sample.getLevel();
            sumX += (sample.getAl() * sample.getLevel());
            if (this.swsInfo.is2D()) {
                sumY += (sample.getAc() * sample.getLevel());
            }
        }
        // If the levels sum to zero, this division gives a non-finite location.
        double alLoc = (sumX / estSrcCounts) - winAlCentre;
        params[0] = alLoc;
        if (this.swsInfo.is2D()) {
            double winAcCentre = (this.swsInfo.getAcSamples() - 1.0) / 2.0;
            double acLoc = (sumY / estSrcCounts) - winAcCentre;
            params[1] = acLoc;
        }
        params[2] = estSrcCounts;
        return params;
    }
}
