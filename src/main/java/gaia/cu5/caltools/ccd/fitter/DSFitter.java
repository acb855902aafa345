package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.HotColumnData;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.CcdHealthLibraryValidator;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.numeric.hist.DoubleHistogram;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.WindowModelUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to fit the DS of a CCD per AC column. The fitting is performed for each CCD
 * row and strip. The results are stored in a {@link CcdHealthLibrary} object. This is
 * for the OBMT range [{@code startObmtNs}, {@code endObmtNs}].
 * <p>
 * The DS is fitted from the differences of debiased samples between pairs of AC
 * columns within the same AL line of a window. Columns whose pairs show a median
 * difference above the hot column threshold are active; the others keep the default
 * DS. The DS of the active columns is obtained with a least-squares fit of the pair
 * differences, using the default DS to constrain pairs with one non-active column.
 * </p>
 *
 */
public class DSFitter {

    /** Class logger. */
    protected final Logger logger = LoggerFactory.getLogger(DSFitter.class.getCanonicalName());
    /** Reference start time for library fitting */
    private final long startObmtNs;
    /** Current FPA row. */
    private CCD_ROW ccdRow;
    /** Current strip. */
    private CCD_STRIP ccdStrip;
    /** Current hardware AC binning factor. */
    private int hwAcBin;
    /** Current CI period. */
    private int ciPeriod;
    /** Minimum acceptable observation first line number. */
    private int minFirstLineNum;
    /** Maximum acceptable observation first line number. */
    private int maxFirstLineNum;
    /** Accepted observations. */
    private final List<RICHCalibrator> selectedObservations;
    /** Accumulated {@link CcdHealthDt} records. */
    final List<CcdHealthDt> recs = new ArrayList<>();
    /** DS in ADU per AL pixel for each AC. */
    private final double[] dsByAc;
    /** Errors on DS in ADU per AL pixel for each AC. */
    private final double[] dsErrByAc;
    /** Threshold used for hot column detection. */
    private static double HOTCOLTHRESADU = PropertyLoader
            .getPropertyAsDouble("gaia.cu5.caltools.ccd.fitter.DSFitter.hotColDetThresAdu");
    /** DS differences (with their transit IDs) accumulated by pairs of AC. */
    private final Map<Pair<Short, Short>, List<Number[]>> diffListByPair;
    /** List of AC listed as having evidence of hot columns. */
    private final Set<Short> hotColAcs = new TreeSet<>();
    /** Hot column diagnostics data. */
    private final HotColumnData hcd;
    /** Default DS (ADU/AL pixel). */
    private double defaultDsAdu;
    /** Optional directory path to dump external debugging data. */
    private final String debugDirPath = PropertyLoader
            .getProperty("gaia.cu5.caltools.ccd.fitter.DSFitterV5.debugDirPath");
    /** Device gain. */
    private double gain;
    /** TDN for this device (ADU). */
    private double tdnAdu;
    /** Disable IDU {@link CcdHealthLibrary} validation */
    private final boolean validationDisabled = PropertyLoader
            .getPropertyAsBoolean("gaia.cu5.caltools.ccd.fitter.validationDisabled");

    /**
     * Default constructor.
     *
     * @param startObmtNs
     *            start time
     * @param endObmtNs
     *            end time
     */
    public DSFitter(long startObmtNs, long endObmtNs) {
        this.startObmtNs = startObmtNs;
        this.selectedObservations = new ArrayList<>();
        // Arrays are indexed directly by AC column number 0..1979, so no offset is applied;
        // columns below 14 are never filled by the fit and stay at their reset value.
        this.dsByAc = new double[1980];
        this.dsErrByAc = new double[1980];
        // TreeMap gives a deterministic pair order, so the pair medians, the least-squares rows
        // and the debug dump come out in ascending (left, right) order.
        this.diffListByPair = new TreeMap<>();
        hcd = new HotColumnData();
        hcd.setStartTime(startObmtNs);
        hcd.setEndTime(endObmtNs);
        // The pair data map is created once here and is never cleared by reset, so hot column data
        // accumulates over every device fitted with this instance.
        hcd.setPairDataByKey(new HashMap<>());
    }

    /**
     * Reset, initialise with new observations, perform DS fit.
     *
     * @param ccdRow
     *            CCD row
     * @param ccdStrip
     *            strip
     * @param calibrators
     *            candidate observations for the fit
     *
     * @throws GaiaException
     *             if DS fit fails
     */
    public void fitDevice(CCD_ROW ccdRow, CCD_STRIP ccdStrip, List<RICHCalibrator> calibrators)
            throws GaiaException {
        // Reset must come first: it sets the strip-dependent binning, CI period and default DS
        // that addObservation, fit and addCcdHealthDt all rely on.
        reset(ccdRow, ccdStrip);
        for (RICHCalibrator obs : calibrators) {
            addObservation(obs);
        }
        fit();

        // add CcdHealthDt rec for that group (for the whole range of AC)
        addCcdHealthDt();

        // Pair diagnostics are only built when the fit found at least one hot column; otherwise
        // the shared hot column data is left untouched for this device.
        if (!hotColAcs.isEmpty()) {
            updateHCD();
        }
    }

    /**
     * Retrieve {@link CcdHealthLibrary} with currently accumulated {@link CcdHealthDt}
     * records.
     *
     * @return {@link CcdHealthLibrary}
     *
     * @throws GaiaException
     *             if IDU CCD health library construction or validation fails
     */
    public CcdHealthLibrary getIDUCcdHealthLib() throws GaiaException {
        // Records from every fitDevice call since construction are included, because recs is never
        // cleared by reset.
        CcdHealthDt[] allRecsArr = new CcdHealthDt[recs.size()];
        recs.toArray(allRecsArr);
        CcdHealthLibrary iduLib = new CcdHealthLibraryImpl();
        iduLib.setCcdHealthRecords(allRecsArr);
        iduLib.setLibraryStatus(ODCLibraryStatus.FITTED);
        iduLib.setObmtStartTime(startObmtNs);
        // With validation disabled the library is always marked GOOD, whatever its contents.
        if (validationDisabled) {
            iduLib.setAutoQualificationStatus(ODCQualificationStatus.GOOD);
        } else {
            CcdHealthLibraryValidator validator = new CcdHealthLibraryValidator(iduLib, false);
            iduLib.setAutoQualificationStatus(validator.getAutoStatus());
        }
        return iduLib;
    }

    /**
     * Retrieve the {@link HotColumnData} with currently accumulated
     * {@link HotColumnData.PairData}s.
     *
     * @return {@link HotColumnData}
     */
    public HotColumnData getHotColumnData() {
        return hcd;
    }

    /**
     * Reset algorithm stored information.
     *
     * @param ccdRow
     *            CCD row
     * @param ccdStrip
     *            CCD strip
     * @throws GaiaException
     *             if gain or TDN cannot be retrieved
     */
    private void reset(CCD_ROW ccdRow, CCD_STRIP ccdStrip) throws GaiaException {
        this.ccdRow = ccdRow;
        this.ccdStrip = ccdStrip;

        // Binning, CI period and AL window length depend on the strip. SM uses 2x AC binning and
        // 80-line windows, AF1 uses 2x binning, AF uses a 2000-line CI period and XP a 5000-line
        // one. Any other strip keeps period 0 and 18 lines.
        hwAcBin = 1;
        int alLengthTdi = 18;
        if (ccdStrip.isSm()) {
            ciPeriod = 0;
            hwAcBin = 2;
            alLengthTdi = 80;
        } else {
            if (ccdStrip.isAf()) {
                ciPeriod = 2000;
                if (ccdStrip.isAf1()) {
                    hwAcBin = 2;
                }
            } else if (ccdStrip.isXp()) {
                ciPeriod = 5000;
                alLengthTdi = 60;
            }
        }
        // Observations starting at the ends of the CI period are not used
        minFirstLineNum = 500;
        // For example, AF gives 2000 - 18 = 1982 and XP gives 5000 - 60 = 4940. With a CI period
        // of 0 the maximum is negative, so every non-SM observation would be rejected; SM skips
        // this check in addObservation.
        maxFirstLineNum = ciPeriod - alLengthTdi;

        // Per-device state is cleared here, but recs and the hot column data are not, so both
        // accumulate over calls.
        selectedObservations.clear();
        diffListByPair.clear();
        hotColAcs.clear();

        gain = GaiaFactory.getCdbDataManager().getFpaGain(ccdRow, ccdStrip, startObmtNs);
        // NaN remains if the instrument matches no case, and the NaN then spreads to defaultDsAdu
        // and every DS value.
        double defaultDsElectRate = Double.NaN;
        // Default DS rate from the instrument of the device
        switch (ccdStrip.getInstrument(ccdRow)) {
        case SM1:
        case SM2:
            defaultDsElectRate = BasicParam.Satellite.SM.CCD_DARKCURRENT_163K;
            break;
        case AF:
            defaultDsElectRate = BasicParam.Satellite.AF.CCD_DARKCURRENT_163K;
            break;
        case BP:
            defaultDsElectRate = BasicParam.Satellite.BP.CCD_DARKCURRENT_163K;
            break;
        case RP:
            defaultDsElectRate = BasicParam.Satellite.RP.CCD_DARKCURRENT_163K;
            break;
        default:
            break;
        }

        double intTimeSec = ccdStrip.isSm() ? CCD_GATE.GATE12.getIntegrationTimeAsSecs()
                : CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        int pixPerSample = ccdStrip.isSm() ? 4 : 1;
        // Electron rate times integration time times pixels per sample. SM samples hold 4 pixels,
        // read with gate 12; other strips are ungated and hold 1 pixel.
        double defaultDsElect = defaultDsElectRate * intTimeSec * pixPerSample;
        defaultDsAdu = defaultDsElect * gain;

        // Every column starts at the default DS with zero error, and only columns found hot are
        // overwritten in estimateDs.
        Arrays.fill(dsByAc, defaultDsAdu);
        Arrays.fill(dsErrByAc, 0.);
        // The TDN is converted to ADU with the same gain, because prepareMask compares it against
        // ADU samples.
        tdnAdu = GainTDNUtil.getCalToolsTDN(ccdRow, ccdStrip, startObmtNs) * gain;
    }

    /**
     * Evaluate observation and add it to the selected observations if accepted.
     *
     * @param obs
     *            {@link RICHCalibrator}
     */
    private void addObservation(RICHCalibrator obs) {

        int firstLineNum = obs.getFirstLineNum();
        // The first line range check only applies outside SM, whose CI period of 0 would otherwise
        // reject everything.
        if (!ccdStrip.isSm() && (firstLineNum < minFirstLineNum || firstLineNum > maxFirstLineNum)) {
            // first line outside the accepted range
            return;
        }
        // discard one-D windows
        if (RICHUtil.isOneD(obs)) {
            return;
        }

        // Discard SM windows with 60 samples
        if (ccdStrip.isSm() && obs.getDebiasedSamplesAdu().length == 60) {
            return;
        }

        selectedObservations.add(obs);
    }

    /**
     * Perform fit on accepted {@link RICHCalibrator}s.
     *
     * @throws GaiaException
     *             if DS estimation fails in {@link #estimateDs()}
     */
    private void fit() throws GaiaException {
        // With no observations the DS arrays keep their default values, and fitDevice still adds
        // records built from them.
        if (selectedObservations.isEmpty()) {
            logger.warn("No observations available for " + ccdRow + " " + ccdStrip + " --> returning default dark signal");
            return;
        }
        accumDsMeasures();
        estimateDs();
    }

    /**
     * Remove outliers from the data and accumulate DS differences for every pair of
     * columns.
     */
    private void accumDsMeasures() {

        for (RICHCalibrator obs : selectedObservations) {

            // get useful parameters
            short acStart = obs.getWinAcStart();
            byte alSize = obs.getAlSize();
            float[] debiasedSamplesAdu = obs.getDebiasedSamplesAdu();
            // Integer division, so any samples beyond a whole number of AL lines are ignored in
            // the AC count.
            int acSize = debiasedSamplesAdu.length / alSize;
            long transitId = obs.getTransitId();
            FOV fov = TransitIdParser.getFovEnum(transitId);
            if (fov.isMotion()) {
                continue;
            }

            // Discard gated transits for non-SM devices.
            // SM transits are kept regardless of gate.
            if (!ccdStrip.isSm() && (obs.getCentralLineGate() != CCD_GATE.NOGATE || obs.getCcdGates() != null)) {
                continue;
            }

            // Prepare mask to clean extreme outliers.
            // Mask is computed in ADU on a column basis:
            boolean[] winMask = prepareMask(debiasedSamplesAdu, acSize, tdnAdu);

            for (int alIdx = 0; alIdx < alSize; alIdx++) {
                // Every ordered pair of columns in the same AL line is used, not just neighbours.
                // A window of n AC samples gives n(n-1)/2 pairs per line; for example 12 samples
                // give 66 pairs.
                for (int acIdxLeft = 0; acIdxLeft < acSize - 1; acIdxLeft++) {
                    // Left column of the pair
                    short acLeft = (short) (acStart + acIdxLeft * hwAcBin);
                    // Columns below 14 are excluded, matching the 14..1979 range used in
                    // estimateDs and addCcdHealthDt.
                    if (acLeft < 14) {
                        // don't consider that pair
                        continue;
                    }
                    int leftIdx = alIdx * acSize + acIdxLeft;
                    if (winMask[leftIdx]) {
                        continue;
                    }
                    float sampleLeft = debiasedSamplesAdu[leftIdx];
                    for (int acIdxRight = acIdxLeft + 1; acIdxRight < acSize; acIdxRight++) {
                        // Right column of the pair
                        short acRight = (short) (acStart + acIdxRight * hwAcBin);
                        // Columns past 1979 would fall outside the 1980-element DS arrays.
                        if (acRight > 1979) {
                            // don't consider that pair
                            continue;
                        }
                        int rightIdx = alIdx * acSize + acIdxRight;
                        if (winMask[rightIdx]) {
                            continue;
                        }
                        float sampleRight = debiasedSamplesAdu[rightIdx];
                        // The difference is left minus right, so the pair median estimates
                        // DS(left) - DS(right); the least-squares rows in estimateDs use this same
                        // sign.
                        double diff = sampleLeft - sampleRight;

                        Pair<Short, Short> pair = Pair.of(acLeft, acRight);

                        List<Number[]> diffList = diffListByPair.get(pair);
                        if (diffList == null) {
                            diffList = new ArrayList<>();
                            diffListByPair.put(pair, diffList);
                        }

                        // The transit ID is stored with each difference so estimateDs can require
                        // at least 3 distinct transits per pair.
                        diffList.add(new Number[] { transitId, diff });
                    }
                }
            }
        }
    }

    /**
     * Prepare outliers exclusion mask. Masking is done on each column independently.
     *
     * @param debiasedSamplesAdu
     *            debiasedSamples (on input) in ADU
     * @param acSize
     *            number of samples on the AC direction
     * @param tdnAdu
     *            appropriate TDN value for the device at hand (in ADU)
     *
     * @return the mask where {@code true} indicates an outlier
     */
    public static boolean[] prepareMask(float[] debiasedSamplesAdu, int acSize, double tdnAdu) {

        // This is the inverse of the caller's AC size computation; the layout is AL-major, with
        // index = alIdx * acSize + acIdx.
        int alSize = debiasedSamplesAdu.length / acSize;

        double[][] samplesTwoD = WindowModelUtil.convertGaia1DTo2DArray(
                ArrayUtil.floatToDoubleArray(debiasedSamplesAdu), alSize, acSize);

        final double k = 3;
        boolean[] mask = new boolean[debiasedSamplesAdu.length];
        GMaskImpl gmask = new GMaskImpl(alSize);
        for (int acIdx = 0; acIdx < acSize; acIdx++) {
            // The converted array is indexed by AC first, so each row here is one column's AL
            // samples.
            double[] colSamplesElectron = samplesTwoD[acIdx];
            // recursively reject the values above med+k*rms
            gmask.resetMask();
            // The loop starts at MAX_VALUE so it runs at least once, and it stops when a pass
            // masks nothing new, since each column can only mask alSize samples.
            int numNewMasked = Integer.MAX_VALUE;
            double rms = Double.MAX_VALUE;
            while (numNewMasked > 0) {
                double med = CtSimpleStatistics.getMedian(colSamplesElectron, gmask);

                // Update level using dispersion of consecutive differences
                // along AL within window for this column.
                // Any possible slope is propagated as additional noise.
                double[] diffAds = new double[gmask.valid() - 1];

                for (int i = 1; i <= diffAds.length; i++) {
                    diffAds[i - 1] = Math
                            .abs(colSamplesElectron[gmask.getValidId(i)] - colSamplesElectron[gmask.getValidId(i - 1)]);
                }
                double mad = CtSimpleStatistics.getMedian(diffAds);
                // 1.4826 scales the median absolute difference to a Gaussian sigma. Halving it
                // follows the comment as written. For example, a MAD of 2 ADU gives 2 * 1.4826 / 2
                // ≈ 1.48 ADU.
                rms = mad * 1.4826; // MAD="Median Absolute
                                    // Diff"
                rms /= 2.; // 2 because of 2 differences
                // The TDN is the lowest allowed noise, so flat columns with near-zero scatter do
                // not mask ordinary samples.
                rms = Math.max(rms, tdnAdu);

                double thres = k * rms;

                numNewMasked = 0;
                for (int i = 0; i < colSamplesElectron.length; i++) {
                    // The test is one-sided: only samples above the median plus 3 rms are
                    // rejected, and low samples are never masked.
                    if (colSamplesElectron[i] > med + thres) {
                        if (!gmask.isMasked(i)) {
                            ++numNewMasked;
                        }
                        gmask.maskElement(i);
                    }
                }
            }
            // Extract mask
            for (int alIdx = 0; alIdx < alSize; alIdx++) {
                // The mask is written back in the same AL-major order as the sample array.
                mask[alIdx * acSize + acIdx] = gmask.isMasked(alIdx);
            }
        }
        return mask;
    }

    /**
     * Estimate the DS of the hot columns from the accumulated pair differences.
     *
     * @throws GaiaException
     *             if a data coverage gap is detected while validation is enabled
     */
    private void estimateDs() throws GaiaException {
        // Pick representative DS difference (between column pairs)
        // !!! an active column is part of at least one active column pair

        final boolean[] activePairCols = new boolean[1980];
        // Map< [leftCol, rightCol], [med, sem] >
        Map<Pair<Short, Short>, double[]> dpByPair = new TreeMap<>();
        // Initialize DS diff histogram
        // bins of width 1 centred on integer values
        DoubleHistogram diffHist = new DoubleHistogram(-65536.5, +65536.5, 131073);

        Set<Long> transitIdSet = new TreeSet<>();

        // Check if there are any gaps in AC coverage from the
        // already determined pairs
        Set<Short> uncoveredColSet = new TreeSet<>();
        // The expected columns follow the binning step starting at 14, so with 2x binning only
        // even columns are checked.
        for (short ac = 14; ac <= 1979; ac += hwAcBin) {
            uncoveredColSet.add(ac);
        }

        for (final Map.Entry<Pair<Short, Short>, List<Number[]>> entry : diffListByPair.entrySet()) {
            Pair<Short, Short> pair = entry.getKey();
            List<Number[]> diffs = entry.getValue();

            short leftAc = pair.getLeft();
            short rightAc = pair.getRight();

            // Count the number of transits that entered for this pair
            transitIdSet.clear();
            diffHist.reset();
            for (Number[] dp : diffs) {
                transitIdSet.add(dp[0].longValue());
                diffHist.add(dp[1].doubleValue());
            }

            // Pairs seen in fewer than 3 distinct transits are dropped completely. They add no
            // median, and they do not remove their columns from the uncovered set.
            if (transitIdSet.size() < 3) {
                logger.debug("Skipping pair " + pair + " with transitId count = " + transitIdSet.size());
                continue;
            }

            double med = diffHist.getMedian();
            // The median and its standard error become the observation and weight for this pair in
            // the least-squares fit.
            double sem = diffHist.getStandardErrorOnMedian(med, .02);
            dpByPair.put(pair, new double[] { med, sem });

            // A pair marks both of its columns active when the absolute median difference is above
            // the threshold, so one hot column also flags every partner it was paired with.
            if (Math.abs(med) > HOTCOLTHRESADU) {
                activePairCols[leftAc] = true;
                activePairCols[rightAc] = true;
            }

            uncoveredColSet.remove(leftAc);
            uncoveredColSet.remove(rightAc);
        }
        // Any expected column with no kept pair is a coverage gap. It throws unless validation is
        // disabled or the row and revolution window on the next lines applies.
        if (!uncoveredColSet.isEmpty()) {
            // Coverage gaps are tolerated for ROW5 between revs 6018 and 6098
            double libObmtRev = TimeUtil.getObmtRev(startObmtNs);
            boolean allowed = ccdRow == CCD_ROW.ROW5 && libObmtRev >= 6018 && libObmtRev <= 6098;
            if (!allowed) {
                if (!validationDisabled) {
                    throw new GaiaException(
                            ccdRow + " " + ccdStrip.getLeftName() + " Data coverage gap detected affecting columns: "
                                    + uncoveredColSet);
                }
                logger.warn(
                        ccdRow + " " + ccdStrip.getLeftName() + " Data coverage gap detected affecting columns: "
                                + uncoveredColSet);
            }
        }

        // Partition entire AC range into active/non-active regions
        boolean regActive = false;
        int currRegStart = Integer.MIN_VALUE;
        int currRegEnd = Integer.MIN_VALUE;
        List<int[]> regionsIncAcs = new ArrayList<>();
        // Consecutive active columns, stepping by the binning, are merged into inclusive [start,
        // end] regions; the last open region is closed after the loop.
        for (int ac = 14; ac <= 1979; ac += hwAcBin) {
            if (activePairCols[ac]) {
                if (regActive) {
                    currRegEnd = ac;
                } else {
                    currRegStart = ac;
                    currRegEnd = ac;
                    regActive = true;
                }
            } else {
                if (regActive) {
                    regionsIncAcs.add(new int[] { currRegStart, currRegEnd });
                    regActive = false;
                }
            }
        }

        if (regActive) {
            regionsIncAcs.add(new int[] { currRegStart, currRegEnd });
        }

        // Collect the pair differences usable for each active column region.
        // Columns outside the active regions keep the default DS.
        final ApBackgroundDeterminationMeasures.DataPointList dps = new ApBackgroundDeterminationMeasures.DataPointList();
        for (int[] region : regionsIncAcs) {
            logger.info("Region --> " + Arrays.toString(region));
            int regAcStartInc = region[0];
            int regAcEndInc = region[1];
            Range<Integer> regRange = Range.between(regAcStartInc, regAcEndInc);

            for (final Map.Entry<Pair<Short, Short>, double[]> entry : dpByPair.entrySet()) {
                Pair<Short, Short> pair = entry.getKey();
                double[] dp = entry.getValue();
                int leftAc = pair.getLeft();
                int rightAc = pair.getRight();
                // Range.between orders its bounds; the left column is always the smaller one here
                // because pairs are built with left index below right.
                Range<Integer> pairRange = Range.between(leftAc, rightAc);
                // This pair is used only if its AC range overlaps the region
                // and none of its columns is active outside this region.
                if (pairRange.isOverlappedBy(regRange)) {
                    // A column is valid if it lies in the region or is not
                    // active at all
                    boolean leftValid = regRange.contains(leftAc) || !activePairCols[leftAc];
                    boolean rightValid = regRange.contains(rightAc) || !activePairCols[rightAc];
                    // A pair touching two regions, or overlapping several, can be added once per
                    // region, which duplicates its row.
                    if (leftValid && rightValid && (activePairCols[leftAc] || activePairCols[rightAc])) {
                        double obs = dp[0];
                        double err = dp[1];
                        dps.add(new double[] { leftAc, rightAc, obs, err });
                    }
                }
            }
        }
        if (!dps.isEmpty()) {
            // Determine number of parameters
            Set<Integer> acs = new TreeSet<>();
            for (double[] dp : dps) {
                int leftAc = (int) dp[0];
                int rightAc = (int) dp[1];
                if (activePairCols[leftAc]) {
                    acs.add(leftAc);
                }
                if (activePairCols[rightAc]) {
                    acs.add(rightAc);
                }
            }
            // There is one parameter per distinct active column in the kept pairs. Non-active
            // columns are constrained through the default DS instead.
            int nPar = acs.size();
            int numDp = dps.size();

            HouseholderLeastSquares ls = new HouseholderLeastSquares(numDp, nPar);
            TreeMap<Integer, Integer> parIdxByAc = new TreeMap<>();
            TreeMap<Integer, Integer> acByParIdx = new TreeMap<>();
            int parIdx = 0;

            for (Integer ac : acs) {
                parIdxByAc.put(ac, parIdx);
                acByParIdx.put(parIdx, ac);
                parIdx++;
            }

            for (double[] dp : dps) {
                int leftAc = (int) dp[0];
                int rightAc = (int) dp[1];
                double err = dp[3];
                double[] coefs = new double[nPar];
                double obs;

                // Both active: the row is DS(left) - DS(right) = median.
                if (activePairCols[leftAc] && activePairCols[rightAc]) {
                    // Normal case where you have two columns with evidence
                    coefs[parIdxByAc.get(leftAc)] = 1.0;
                    coefs[parIdxByAc.get(rightAc)] = -1.0;
                    obs = dp[2];

                } else if (!activePairCols[leftAc]) {
                    // The left column is not active - use default ds to
                    // constrain the pair
                    coefs[parIdxByAc.get(rightAc)] = 1.0;
                    obs = defaultDsAdu - dp[2];
                } else {
                    // The right column is not active
                    coefs[parIdxByAc.get(leftAc)] = 1.0;
                    // If the right column is inactive, DS(left) = default + median.
                    obs = defaultDsAdu + dp[2];
                }
                ls.inputObs(coefs, obs, err);
            }
            ls.solve();
            double[] params = new double[nPar];
            double[] errors = new double[nPar];
            ls.getSolution(params, errors);

            for (parIdx = 0; parIdx < params.length; parIdx++) {
                int ac = acByParIdx.get(parIdx);
                // Only active columns whose fitted DS is above the threshold replace the default;
                // any others keep the default and zero error.
                if (!(activePairCols[ac] && params[parIdx] > HOTCOLTHRESADU)) {
                    continue;
                }

                dsByAc[ac] = params[parIdx];
                dsErrByAc[ac] = errors[parIdx];
                hotColAcs.add((short) ac);

                logger.info("Hot column at AC " + ac + " DS = " + dsByAc[ac] + " ERR = " + dsErrByAc[ac]);
            }
        }
        if (debugDirPath != null) {
            try {
                // The dump is only written when the debug path property is set; the file name
                // holds the row, strip and the start and end OBMT.
                String devDirPath = debugDirPath + File.separator + ccdRow + "_" + ccdStrip.getLeftName();
                new File(devDirPath).mkdirs();

                PrintStream diffPs = new PrintStream(
                        devDirPath + File.separator + "Diffs_" + ccdRow + "_" + ccdStrip.getLeftName() + "_"
                                + startObmtNs + "_" + hcd.getEndTime() + ".asc");
                diffPs.println("# leftAc med sem rightAc");
                for (final Map.Entry<Pair<Short, Short>, double[]> dpEntry : dpByPair.entrySet()) {
                    Pair<Short, Short> pair = dpEntry.getKey();
                    double[] dp = dpEntry.getValue();
                    diffPs.println(pair.getLeft() + " " + dp[0] + " " + dp[1] + " " + pair.getRight());
                }
                diffPs.close();
            } catch (FileNotFoundException e) {
                logger.error("Unable to dump debug data", e);
            }
        }
    }

    /**
     * Add {@link CcdHealthDt} record to those accumulated.
     */
    private void addCcdHealthDt() {
        // SM gets a single GATE12 record; other strips get one record for each gate, with DS
        // scaled by that gate's integration time relative to NOGATE.
        final CCD_GATE[] ccdGates = ccdStrip.isSm() ? new CCD_GATE[] { CCD_GATE.GATE12 } : CCD_GATE.values();
        // Binned strips store one entry per binned sample (990 entries), so the index is ac /
        // hwAcBin. For example, AC 1978 with 2x binning maps to index 989.
        final int arrLength = (ccdStrip.isSm() || ccdStrip.isAf1()) ? 990 : 1980;
        for (CCD_GATE ccdGate : ccdGates) {
            double[] darkSignal = new double[arrLength];
            double[] darkSignalErr = new double[arrLength];
            double integrationTimeFactor = ccdStrip.isSm() ? 1.
                    : ccdGate.getIntegrationTimeAsSecs() / CCD_GATE.NOGATE.getIntegrationTimeAsSecs();

            // Entries below 14 / hwAcBin are never written and stay 0.
            for (int ac = 14; ac <= 1979; ac += hwAcBin) {
                // fill DS (scaled to the gate integration time for non-SM devices)
                darkSignal[ac / hwAcBin] = dsByAc[ac] * integrationTimeFactor;
                darkSignalErr[ac / hwAcBin] = dsErrByAc[ac] * integrationTimeFactor;
            }

            CcdHealthDt rec = new CcdHealthDtImpl();
            rec.setCcdRow(ccdRow.getCcdRowNumber());
            rec.setCcdStrip(ccdStrip.getCcdStripNumber());
            // CRNU is fixed at 1 with zero error and no column is flagged dead; only DS is fitted
            // here.
            rec.setCrnu(ArrayUtil.fillArray(arrLength, 1.));
            rec.setCrnuErr(ArrayUtil.fillArray(arrLength, 0.));
            rec.setDarkSignal(darkSignal);
            rec.setDarkSignalErr(darkSignalErr);
            rec.setDeadLut(new boolean[arrLength]);
            rec.setGate(ccdGate.getGateNumber());
            recs.add(rec);
        }
    }

    /**
     * Hot column structure update.
     */
    private void updateHCD() {
        // Pair differences by solution key and AC pair
        Map<CcdLibSolutionKey, Map<Pair<Short, Short>, List<Number[]>>> dpsByPairAndKey = new HashMap<>();

        // The masks and pair loop repeat accumDsMeasures, but lines at the detection gate are
        // skipped and gated transits are kept, so the data are grouped by line gate.
        for (RICHCalibrator obs : selectedObservations) {

            // get useful parameters
            short acStart = obs.getWinAcStart();
            byte alSize = obs.getAlSize();
            float[] debiasedSamplesAdu = obs.getDebiasedSamplesAdu();
            int acSize = debiasedSamplesAdu.length / alSize;
            long transitId = obs.getTransitId();
            CCD_GATE[] ccdGates = obs.getCcdGates();
            CCD_GATE centralLineGate = obs.getCentralLineGate();
            CCD_GATE detectionGate = ccdStrip.isSm() ? CCD_GATE.GATE12 : CCD_GATE.NOGATE;

            // Prepare mask to clean extreme outliers
            // Mask is computed in ADU on a column basis:
            boolean[] winMask = prepareMask(debiasedSamplesAdu, acSize, tdnAdu);

            for (int alIdx = 0; alIdx < alSize; alIdx++) {
                // Without a per-line gate array, every line takes the central-line gate.
                CCD_GATE lineGate = (ccdGates == null) ? centralLineGate : ccdGates[alIdx];
                if (lineGate == detectionGate) {
                    // Lines with the detection gate are skipped
                    continue;
                }
                for (int acIdxLeft = 0; acIdxLeft < acSize - 1; acIdxLeft++) {
                    // Left column of the pair
                    int leftIdx = alIdx * acSize + acIdxLeft;
                    if (winMask[leftIdx]) {
                        continue;
                    }
                    short acLeft = (short) (acStart + acIdxLeft * hwAcBin);
                    if (acLeft < 14) {
                        // don't consider that pair
                        continue;
                    }
                    float sampleLeft = debiasedSamplesAdu[alIdx * acSize + acIdxLeft];
                    for (int acIdxRight = acIdxLeft + 1; acIdxRight < acSize; acIdxRight++) {
                        // Right column of the pair
                        int rightIdx = alIdx * acSize + acIdxRight;
                        if (winMask[rightIdx]) {
                            continue;
                        }
                        short acRight = (short) (acStart + acIdxRight * hwAcBin);
                        if (acRight > 1979) {
                            // don't consider that pair
                            continue;
                        }
                        float sampleRight = debiasedSamplesAdu[alIdx * acSize + acIdxRight];
                        // Only pairs containing at least one hot column are kept.
                        if (!(hotColAcs.contains(acLeft) || hotColAcs.contains(acRight))) {
                            // Skip pairs not involving a hot column
                            continue;
                        }
                        double diff = sampleLeft - sampleRight;
                        double predDiff = dsByAc[acLeft] - dsByAc[acRight];
                        // Pairs whose predicted DS values are equal give no difference and are not
                        // recorded.
                        if (predDiff != 0) {
                            Pair<Short, Short> pair = Pair.of(acLeft, acRight);

                            CcdLibSolutionKey key = new CcdLibSolutionKey(ccdRow, ccdStrip, lineGate);

                            Map<Pair<Short, Short>, List<Number[]>> dpsByPair = dpsByPairAndKey.get(key);
                            if (dpsByPair == null) {
                                dpsByPair = new TreeMap<>();
                                dpsByPairAndKey.put(key, dpsByPair);
                            }

                            List<Number[]> dps = dpsByPair.get(pair);
                            if (dps == null) {
                                dps = new ArrayList<>();
                                dpsByPair.put(pair, dps);
                            }
                            dps.add(new Number[] { transitId, diff });
                        }
                    }
                }
            }
        }

        Map<CcdLibSolutionKey, List<HotColumnData.PairData>> pairDataByKey = hcd.getPairDataByKey();

        for (Map.Entry<CcdLibSolutionKey, Map<Pair<Short, Short>, List<Number[]>>> entry : dpsByPairAndKey.entrySet()) {
            CcdLibSolutionKey key = entry.getKey();
            Map<Pair<Short, Short>, List<Number[]>> dpsByPair = entry.getValue();
            for (Map.Entry<Pair<Short, Short>, List<Number[]>> pairEntry : dpsByPair.entrySet()) {
                Pair<Short, Short> pair = pairEntry.getKey();

                List<Long> transitIds = new ArrayList<>();
                List<Float> observedDiffs = new ArrayList<>();
                List<Number[]> dps = pairEntry.getValue();
                for (Number[] dp : dps) {
                    transitIds.add(dp[0].longValue());
                    observedDiffs.add(dp[1].floatValue());
                }

                // New pair data are appended to the lists shared across devices and calls.
                HotColumnData.PairData pairData = hcd.new PairData();
                pairData.setAcLeft(pair.getLeft());
                pairData.setAcRight(pair.getRight());
                pairData.setPredLeftDsAdu(dsByAc[pair.getLeft()]);
                pairData.setPredRightDsAdu(dsByAc[pair.getRight()]);
                pairData.setObservedDiffs(observedDiffs);
                pairData.setTransitIds(transitIds);

                List<HotColumnData.PairData> pairDataList = pairDataByKey.get(key);
                if (pairDataList == null) {
                    pairDataList = new ArrayList<>();
                    pairDataByKey.put(key, pairDataList);
                }
                pairDataList.add(pairData);
            }
        }
    }
}
