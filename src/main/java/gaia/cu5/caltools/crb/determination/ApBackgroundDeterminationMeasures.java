package gaia.cu5.caltools.crb.determination;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.id.dmimpl.ApBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.SampleMaskManager;
import gaia.cu5.caltools.ccd.processor.RICHCalibratorProcessor;
import gaia.cu5.caltools.ccd.util.FittingUtil;
import gaia.cu5.caltools.crb.dm.BkgCalibrator;
import gaia.cu5.caltools.crb.dm.BkgMeasureMagInfo;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.ApBackgroundManagerZero;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
import gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessor;
import gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorAstro;
import gaia.cu5.caltools.crb.processor.calibrator.BkgCalibratorProcessorPhoto;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.freehep.util.io.BitInputStream;
import org.freehep.util.io.BitOutputStream;

/**
 * <p>
 * This class computes the Gaia background using direct AP pixel level background measurements in the context of the Ap background
 * determination. The bkg measurements are estimated from the unmasked window samples after subtracting electronic
 * bias, dark signal and cosmic rays background.
 * </p>
 */
public class ApBackgroundDeterminationMeasures extends BaseApBackgroundDetermination {

    /** CR only background manager */
    private BackgroundManager crOnlyBkgManager;

    /** Sample mask manager */
    private SampleMaskManager maskManager;

    /** Whether to encode SMAF info into the output APB records */
    private final boolean encodeSMAFMagnitudeInfo = PropertyLoader
            .getPropertyAsBoolean(this.getClass().getCanonicalName() + ".encodeSMAFMagnitudeInfo");

    /**
     * Default value for the maximum number of observations per second to process on average.
     */
    private static final double DEFAULT_MAX_DENSITY = 30.0;

    /** Maximum relative TDI */
    public static final long MAX_REL_TDI = 2096639L;

    /**
     * Constructor
     * 
     * @throws GaiaException
     */
    public ApBackgroundDeterminationMeasures() throws GaiaException {

    }

    /**
     * Invoke the AP Background determination using all the inputs and parameters.
     * 
     * @throws GaiaException
     */
    @Override
    public void invoke() throws GaiaException {

        // Must run before process(), because the calibrator processors receive this instance and
        // can read these managers through the getters.
        crOnlyBkgManager = CrbFactory.getNewBackgroundManager(new ApBackgroundManagerZero(), crBkgManager, ciProfileManager);

        maskManager = new SampleMaskManager(chManager, biasManager);

        // Astro
        this.process(AstroObservation.class);

        // Photo
        this.process(PhotoObservation.class);
    }

    /**
     * Get the bias manager.
     */
    public BiasManager getBiasManager() {
        return biasManager;
    }

    /**
     * Get the CCD health manager.
     */
    public CcdHealthLibManager getCcdHealthManager() {
        return chManager;
    }

    /**
     * Get the CR only bkg manager.
     */
    public BackgroundManager getCrOnlyBkgManager() {
        return crOnlyBkgManager;
    }

    /**
     * Get the SampleMaskManager.
     */
    public SampleMaskManager getSampleMaskManager() {
        return maskManager;
    }

    /**
     * Process a set of observations and generate Ap background records.
     * 
     * @param objClass class of the observation to process
     */
    private <T extends BasicObservation> void process(Class<T> objClass) {

        // Stays null if objClass is neither astro nor photo, and the loop below would then throw.
        Map<CCD_ROW, List<BasicObservation>> obsByRow = null;

        List<CCD_STRIP> ccdStrips = null;

        BkgCalibratorProcessor bkgCalProcessor = null;

        boolean incMagInfo = false;

        if (AstroObservation.class.isAssignableFrom((objClass))) {
            // astro
            obsByRow = getObsMapByRow(inputAos, inputAoVos);
            ccdStrips = getAstroCcdStrips();
            bkgCalProcessor = new BkgCalibratorProcessorAstro();
            // Magnitude info is only ever encoded for astrometric observations.
            incMagInfo = encodeSMAFMagnitudeInfo;
        } else if (PhotoObservation.class.isAssignableFrom(objClass)) {
            // photo
            obsByRow = getObsMapByRow(inputPos, inputPoVos);
            ccdStrips = getPhotoCcdStrips();
            bkgCalProcessor = new BkgCalibratorProcessorPhoto();
        }

        // For each row
        for (Map.Entry<CCD_ROW, List<BasicObservation>> rowEntry : obsByRow.entrySet()) {
            CCD_ROW ccdRow = rowEntry.getKey();
            List<BasicObservation> rowObs = rowEntry.getValue();
            logger.info("Processing " + ccdRow + " with " + rowObs.size() + " input transits");

            // Observations are sorted by increasing OBMT so that the stride subsampling in
            // downSample keeps points evenly spread over time.
            Collections.sort(rowObs, RICHCalibratorProcessor.OBS_COMPARATOR_INCR_OBMT);

            // downsample
            Map<INSTRUMENT, List<BasicObservation>> rowObsByInst = downSample(rowObs);

            // Process each CcdStrip of the current CCD row
            for (CCD_STRIP ccdStrip : ccdStrips) {

                // Exclude the WFS DT
                if ((ccdRow == CCD_ROW.ROW4) && (ccdStrip == CCD_STRIP.AF9_WFS)) {
                    continue;
                }

                logger.info("Processing " + ccdStrip.getLeftName());

                DataPointList dataForDevice = new DataPointList();

                // Process all observations for the same device
                List<BasicObservation> observations = rowObsByInst.get(ccdStrip.getInstrument(ccdRow));
                for (BasicObservation obs : observations) {

                    try {
                        // Process single observation
                        BkgCalibrator bkgCalibrator = bkgCalProcessor.getBkgCalibrator(obs, ccdStrip, this);
                        // Discard unuseful bkg calibrators
                        if (!bkgCalibrator.isUseful()) {
                            continue;
                        }

                        // Create final Ap background record information
                        long af1Obmt = bkgCalibrator.getAf1Obmt();
                        int numPix = bkgCalibrator.getNumPixPerSample();
                        double intTimeSec = bkgCalibrator.getIntTimeSec();
                        int[] stripSamples = bkgCalibrator.getStripSamples();

                        // Strip averaged bias, dark and cr background samples
                        double[] windowSampleBiases = bkgCalibrator.getWindowSampleBiases();
                        double[] windowDarkSignal = bkgCalibrator.getWindowDarkSignal();
                        double[] windowCrBackground = bkgCalibrator.getWindowCrBackground();

                        double gain = bkgCalibrator.getGain();

                        // Compute strip summed background samples for our mask
                        double[] bkgSamples = new double[stripSamples.length];
                        for (int sampleIdx = 0; sampleIdx < bkgSamples.length; sampleIdx++) {
                            // Bias and dark are subtracted in raw units, then the result is
                            // divided by the gain before the CR background is subtracted. The CR
                            // background must therefore already be in the gain-divided units.
                            bkgSamples[sampleIdx] = (stripSamples[sampleIdx] - windowSampleBiases[sampleIdx]
                                    - windowDarkSignal[sampleIdx]) / gain - windowCrBackground[sampleIdx];
                        }
                        ObservationWindow obsWin = bkgCalibrator.getObsWin();

                        // Compute the corresponding strip summed sample mask
                        ObservationMasks obsMasks = maskManager.getObservationMasks(obsWin);
                        WindowSampleMask[] summaryMask = obsMasks.getSummaryMask();
                        GMask mask = new GMaskImpl(bkgSamples.length);
                        double ron = bkgCalibrator.getRon();
                        double bkgNSigma = 3d;
                        // A sample is masked if it is not VALID or lies more than 3 RON below
                        // zero. The summary mask is assumed to be at least as long as bkgSamples.
                        for (int sampleIdx = 0; sampleIdx < summaryMask.length; sampleIdx++) {
                            if (summaryMask[sampleIdx] != WindowSampleMask.VALID
                                    || bkgSamples[sampleIdx] < -bkgNSigma * ron) {
                                mask.maskElement(sampleIdx);
                            }
                        }
                        int[] validIds = mask.getValidElementsIds();

                        // Proceed only if we have at least two useful samples
                        if (validIds.length < 2) {
                            continue;
                        }

                        double[] unmaskedBkgSamples = new double[validIds.length];
                        for (int i = 0; i < unmaskedBkgSamples.length; i++) {
                            unmaskedBkgSamples[i] = bkgSamples[validIds[i]];
                        }

                        // Compute the bkg measurement
                        double bkgMeasure = FittingUtil
                                .estimateBkg(unmaskedBkgSamples, bkgNSigma, new GMaskImpl(unmaskedBkgSamples.length), ron);

                        // Normalise by integration time and number pixels per sample
                        bkgMeasure /= (intTimeSec * numPix);

                        // Sanity/Validation checks
                        if (!Double.isFinite(bkgMeasure) || (bkgMeasure < 0d)) {
                            logger.warn("Skipping bkg measure = " + bkgMeasure + " intTime = " + intTimeSec + " numPix = "
                                    + numPix + " unmaskedBkgSamples = " + Arrays.toString(unmaskedBkgSamples));
                            continue;
                        }

                        if (incMagInfo) {
                            // Include G mag info
                            double[] dp = { af1Obmt, bkgCalibrator.getWinAcCentre(), bkgMeasure,
                                    TransitIdParser.getFovId(obsWin.getTransitId()), bkgCalibrator.getGmag() };
                            dataForDevice.add(dp);
                        } else {
                            dataForDevice.add(new double[] { af1Obmt, bkgCalibrator.getWinAcCentre(), bkgMeasure });
                        }

                    } catch (GaiaException e) {
                    } // Skip observations that fail to be processed
                }

                if (dataForDevice.isEmpty()) {
                    // No record is produced for a device without actual bkg measurements
                    logger.warn("No ApBackgroundRecordDt will be created for " + ccdRow + " " + ccdStrip.getLeftName()
                            + " as no measures are available.");
                } else {
                    // Create the Ap background record and add to the output list
                    outputApBkgRecords.add(createApbRecord(ccdRow, ccdStrip, dataForDevice));
                }

            }
        }

    }

    /**
     * Downsample the list of input observations so that the average number of observations per second
     * does not exceed the configured maximum.
     * 
     * The preceding FOV observations are downsampled separately and assigned to SM1, the following FOV
     * observations are downsampled separately and assigned to SM2, while the combined list is
     * downsampled and assigned to AF, BP and RP.
     * 
     * @param inputObservations trial observations for a single CCD row
     * @return subsampled list of observations
     */
    private Map<INSTRUMENT, List<BasicObservation>> downSample(List<BasicObservation> inputObservations) {
        long dataObmtStartNs = Long.MAX_VALUE;
        long dataObmtEndNs = Long.MIN_VALUE;
        List<BasicObservation> precedingFovObs = new ArrayList<>();
        List<BasicObservation> followingFovObs = new ArrayList<>();

        for (BasicObservation obs : inputObservations) {
            long obmt = BasicObservationUtils.getAf1AcqObmt(obs);
            // Because of the else-if, the first observation only sets the start. With a single
            // observation the end stays Long.MIN_VALUE and the spans below overflow.
            if (obmt < dataObmtStartNs) {
                dataObmtStartNs = obmt;
            } else if (obmt > dataObmtEndNs) {
                dataObmtEndNs = obmt;
            }

            FOV fov = TransitIdParser.getFovEnum(obs.getTransitId());
            if (fov.isPrecedingTelescope()) {
                precedingFovObs.add(obs);
            } else {
                followingFovObs.add(obs);
            }

        }

        double maxObsPerSec = getMaxObsPerSec();
        logger.info("Maximum observations per second permitted = " + maxObsPerSec);
        Map<INSTRUMENT, List<BasicObservation>> obsByInst = new EnumMap<>(INSTRUMENT.class);

        // The span is in nanoseconds, so 1e9 converts the rate to per second. If all observations
        // share one OBMT the span is zero, the rate becomes infinite, and getSubset keeps
        // everything only when there are no observations.
        double precObsPerSec = (1e9 * precedingFovObs.size()) / (dataObmtEndNs - dataObmtStartNs);
        List<BasicObservation> precedingReducedList = getSubset(precedingFovObs, maxObsPerSec / precObsPerSec);
        logger.info("Preceding FOV input count = " + precedingFovObs.size() + " obsPerSec = " + precObsPerSec
                + " output count = " + precedingReducedList.size());
        obsByInst.put(INSTRUMENT.SM1, precedingReducedList);

        double follObsPerSec = (1e9 * followingFovObs.size()) / (dataObmtEndNs - dataObmtStartNs);
        List<BasicObservation> followingReducedList = getSubset(followingFovObs, maxObsPerSec / follObsPerSec);
        logger.info("Following FOV input count = " + followingFovObs.size() + " obsPerSec = " + follObsPerSec
                + " output count = " + followingReducedList.size());
        obsByInst.put(INSTRUMENT.SM2, followingReducedList);

        double obsPerSec = (1e9 * inputObservations.size()) / (dataObmtEndNs - dataObmtStartNs);
        // AF, BP and RP share one list instance.
        List<BasicObservation> reducedList = getSubset(inputObservations, maxObsPerSec / obsPerSec);
        logger.info("Combined FOV input count = " + inputObservations.size() + " obsPerSec = " + obsPerSec + " output count = "
                + reducedList.size());
        obsByInst.put(INSTRUMENT.AF, reducedList);
        obsByInst.put(INSTRUMENT.BP, reducedList);
        obsByInst.put(INSTRUMENT.RP, reducedList);

        return obsByInst;
    }

    /**
     * Extract the maximum average observation density to keep from the input data.
     */
    private double getMaxObsPerSec() {
        String paramName = "gaia.cu5.caltools.crb.determination."
                + ApBackgroundDeterminationMeasures.class.getSimpleName() + ".maxObsPerSec";
        return (PropertyLoader.isDefined(paramName)) ? PropertyLoader.getPropertyAsDouble(paramName) : DEFAULT_MAX_DENSITY;
    }

    /**
     * Downsample a list of observations by a specific factor such that the final number of observations
     * should be approximately <b>fractionToKeep</b> times the input number of observations.
     * 
     * @param inputObservations list of observations to downsample
     * @param fractionToKeep fraction of input to keep (<=1d).
     * @return resampled list of observations
     */
    private List<BasicObservation> getSubset(List<BasicObservation> inputObservations, double fractionToKeep) {
        if (fractionToKeep >= 1d) {
            return inputObservations;
        }
        List<BasicObservation> reducedList = new ArrayList<>();
        // Example: a fraction of 0.3 gives a step of 4, which keeps indices 0, 4, 8 and so on.
        // Rounding the step up means the result never exceeds the target density.
        int step = (int) Math.ceil(1d / fractionToKeep);
        for (int index = 0; index < inputObservations.size(); index += step) {
            reducedList.add(inputObservations.get(index));
        }
        return reducedList;
    }

    /**
     * Get a list of CcdStrip objects to process for the astrometric data.
     */
    private List<CCD_STRIP> getAstroCcdStrips() {

        List<CCD_STRIP> ccdStrips = new ArrayList<CCD_STRIP>();

        // SM1
        ccdStrips.add(CCD_STRIP.SM1);

        // SM2
        ccdStrips.add(CCD_STRIP.SM2);

        for (int i = 0; i < 9; i++) {
            ccdStrips.add(CCD_STRIP.getAfStrip(i));
        }

        return ccdStrips;
    }

    /**
     * Get a list of CcdStrip objects to process for the photometric data.
     */
    private List<CCD_STRIP> getPhotoCcdStrips() {

        List<CCD_STRIP> ccdStrips = new ArrayList<CCD_STRIP>();

        ccdStrips.add(CCD_STRIP.BP);
        ccdStrips.add(CCD_STRIP.RP);

        return ccdStrips;
    }

    /**
     * Combine real and virtual observations into one list and group them by CCD row.
     * 
     * @param realObs list of real observations (either astro or photo)
     * @param virtualObs list of virtual observations (either astro or photo)
     */
    private <T extends BasicObservation> Map<CCD_ROW, List<BasicObservation>> getObsMapByRow(List<T> realObs,
            List<T> virtualObs) {

        List<BasicObservation> allObs = new ArrayList<BasicObservation>();
        allObs.addAll(realObs);
        allObs.addAll(virtualObs);

        logger.info("Before transit validation Num obs = " + allObs.size());

        Map<CCD_ROW, List<BasicObservation>> obsByRow = new EnumMap<CCD_ROW, List<BasicObservation>>(CCD_ROW.class);

        for (BasicObservation obs : allObs) {
            CCD_ROW ccdRow = BasicObservationUtils.getCcdRow(obs);
            List<BasicObservation> rowObs = obsByRow.get(ccdRow);
            if (rowObs == null) {
                rowObs = new ArrayList<BasicObservation>();
                obsByRow.put(ccdRow, rowObs);
            }
            rowObs.add(obs);
        }

        return obsByRow;
    }

    /**
     * Create a new ApBackgroundRecordDt for a specific CCD row and device, using the provided data
     * points. The data points should be scaled bkg measurements as a function of time and AC throughout
     * the mission.
     * 
     * @param ccdRow CCD row
     * @param ccdStrip CCD device (CCD Left name e.g. "AF2")
     * @param dataPoints background measurement data points.
     */
    private ApBackgroundRecordDt createApbRecord(CCD_ROW ccdRow, CCD_STRIP ccdStrip, DataPointList dataPoints) {

        int nObs = dataPoints.size();
        // Every point in a list has the same length, so the first point decides for the whole
        // list.
        boolean hasMagInfo = dataPoints.get(0).length > 3;

        double[] codedDataPoints = new double[nObs];

        logger.info("Preparing ApBackgroundRecordDt for " + ccdRow + " " + ccdStrip.getLeftName() + " with " + nObs
                + " data points, hasMagInfo = " + hasMagInfo);

        double dataAlMin = Double.MAX_VALUE;
        double dataAlMax = -Double.MAX_VALUE;
        double dataAcMin = Double.MAX_VALUE;
        double dataAcMax = -Double.MAX_VALUE;
        double dataBkgMin = Double.MAX_VALUE;
        double dataBkgMax = -Double.MAX_VALUE;

        // Find the AL, AC and bkg ranges of the data points
        for (int idx = 0; idx < nObs; idx++) {
            double[] dataPoint = dataPoints.get(idx);
            double obmtNs = dataPoint[0];
            double ac = dataPoint[1];
            double bkg = dataPoint[2];

            if (obmtNs < dataAlMin) {
                dataAlMin = obmtNs;
            }
            if (obmtNs > dataAlMax) {
                dataAlMax = obmtNs;
            }
            if (ac < dataAcMin) {
                dataAcMin = ac;
            }
            if (ac > dataAcMax) {
                dataAcMax = ac;
            }
            if (bkg < dataBkgMin) {
                dataBkgMin = bkg;
            }
            if (bkg > dataBkgMax) {
                dataBkgMax = bkg;
            }
        }

        // Code each data point (AL relative to the AL min, AC and bkg value) into a single double
        for (int idx = 0; idx < nObs; idx++) {
            double[] dataPoint = dataPoints.get(idx);
            long obmtNs = (long) dataPoint[0];
            long ac = (long) dataPoint[1];
            float bkg = (float) dataPoint[2];

            // dataAlMin is the smallest OBMT, so every relative TDI is at least 0.
            codedDataPoints[idx] = codeDataPoint((long) dataAlMin, obmtNs, ac, bkg);
        }

        if (hasMagInfo) {
            try {
                // Append the magnitude data encoding
                double[] magData = encodeMagDataToDoubleArray(dataPoints);
                // If encoding fails, the record is still produced without magnitude info, and
                // hasMagnitudeInfo then reports false.
                codedDataPoints = ArrayUtils.addAll(codedDataPoints, magData);
            } catch (IOException e) {
                logger.error("Unable to encode magnitude info", e);
            }

        }

        // Construct AP record and fill with mandatory information
        ApBackgroundRecordDt apBkgRec = new ApBackgroundRecordDtImpl();

        apBkgRec.setCcdRow(ccdRow.getCcdRowNumber());
        apBkgRec.setInstrumentCode(INSTRUMENT.getInstrument(ccdRow, ccdStrip).getInstrumentNumber());
        apBkgRec.setCcdStrip(ccdStrip.getCcdStripNumber());
        // obmtStart and obmtEnd come from the base class, not from the data span. The data span is
        // stored in NodeALtimeAst below.
        apBkgRec.setAlMin(obmtStart);
        apBkgRec.setAlMax(obmtEnd);
        apBkgRec.setAcMin((float) dataAcMin);
        apBkgRec.setAcMax((float) dataAcMax);
        apBkgRec.setIsNormalised(false);
        apBkgRec.setAstSplineOrder(Byte.MIN_VALUE);
        apBkgRec.setNumIterations((short) 0);
        apBkgRec.setNumDataPoints(nObs);
        apBkgRec.setMaxDev(Float.NaN);
        apBkgRec.setRms(Float.NaN);
        apBkgRec.setChisq(Float.NaN);
        apBkgRec.setDataMin((float) dataBkgMin);
        apBkgRec.setDataMax((float) dataBkgMax);
        // The coded data points are stored in the spline-coefficient field, with no actual spline
        // fit. The NaN fit statistics and zero iterations reflect this.
        apBkgRec.setSplineCoeffsBack(codedDataPoints);
        apBkgRec.setCoeffErrorsBack(null);
        apBkgRec.setNodeACposAst(null);
        // decodeDataPoint needs element 0 of this as its reference, dataAlMin.
        apBkgRec.setNodeALtimeAst(new long[] { (long) dataAlMin, (long) dataAlMax });
        apBkgRec.setSqrtCovarAst(null);
        apBkgRec.setStdAst(Double.NaN);
        apBkgRec.setStatus(ApBackgroundRecordStatus.MEASURED);
        apBkgRec.setIsMeasured(true);
        apBkgRec.setStartTime(obmtStart);
        apBkgRec.setEndTime(obmtEnd);

        return apBkgRec;
    }

    /**
     * Code a data point (AL time relative to a reference, AC position and bkg measure) into the bits of
     * a single double value.
     * 
     * @param dataAlMin reference AL time to which the relative AL will be calculated from
     * @param obmtNs The OBMT ns of the original data point
     * @param ac The AC pixel position of the original data point
     * @param bkgRate The scaled bkg measurement of the original data point
     * @return a scaled bkg measurement coded data point
     */
    public static double codeDataPoint(long dataAlMin, long obmtNs, long ac, float bkgRate) {
        // Bits allocation:
        // obmtNs are converted to whole TDIs values from actual obmt values
        // bkg are coded as single precision floats
        // AC pixel metric bits 32-43 rather than scaled values
        // TDIs bits 43-64

        long obmtDeltaNs = obmtNs - dataAlMin;
        // Get relative TDI index value with respect to the reference AL min
        long tdi = TimeUtil.TDI_TO_NANOSEC;
        // Elapsed time since the reference is truncated to whole TDI periods, so decoding returns
        // dataAlMin plus a multiple of TDI_TO_NANOSEC and any sub-TDI remainder is lost. The delta
        // is never negative when dataAlMin is the smallest OBMT of the data set.
        long x = obmtDeltaNs / tdi;
        // The relative TDI count takes the top 21 bits (43 to 63). A count of 2^21 or more is
        // shifted out of the long and lost, and a count at or above 2^20 reaches the sign bit of
        // the double.
        long coded = x << 43; // 21 bits left
        // AC takes bits 32 to 42, and decodeDataPoint reads back only 11 bits. An AC of 2048 or
        // more, or a negative AC, spills into the TDI bits and corrupts them.
        coded |= (ac << 32); // 11 bits left
        // The float bits are widened to long with sign extension. For a negative rate this sets
        // bits 32 to 63 and overwrites AC and TDI. Measures reaching this point have already been
        // checked to be finite and not negative.
        coded |= Float.floatToIntBits(bkgRate); // 32 bits
        // The packed long is reinterpreted as a double purely for storage. Some bit patterns form
        // NaN doubles, so a coded value must be decoded again, never compared or computed on as a
        // number.
        return Double.longBitsToDouble(coded);
    }

    /**
     * Extract back the information coded in a double floating point value into: an AL OBMT, an AC pixel
     * position and a bkg measurement.
     * 
     * @param codedDataPoint Coded double point
     * @param dataAlMin AL or reference OBMT metric (should always be the least AL value of the dataset)
     * @return double[] array of {alObmt,ac,bkg}
     */
    public static double[] decodeDataPoint(double codedDataPoint, long dataAlMin) {

        long codedBits = Double.doubleToLongBits(codedDataPoint);
        // The low 32 bits are the raw float bits of the background rate.
        double bkg = Float.intBitsToFloat((int) (extractSub(codedBits, 32, 0)));

        // The 11 AC bits are always non-negative, so the short cast keeps the value unchanged, in
        // the range 0 to 2047.
        int ac = (short) (extractSub(codedBits, 11, 32));

        // Example: a point 3 TDIs after dataAlMin was stored as 3 << 43, so this reads 3 and
        // obmtNs becomes dataAlMin + 3 * TDI_TO_NANOSEC.
        long xOut = extractSub(codedBits, 21, 43);
        long obmtNs = dataAlMin + (xOut * TimeUtil.TDI_TO_NANOSEC);

        return new double[] { obmtNs, ac, bkg };
    }

    /**
     * Returns nrBits bits of l starting at bit offset, using an unsigned shift so the sign bit is
     * not copied. nrBits must be between 1 and 64.
     */
    private static long extractSub(long l, int nrBits, int offset) {
        long rightShifted = l >>> offset;
        // Example: nrBits = 11 gives a mask of 0x7FF.
        long mask = 0xFFFFFFFFFFFFFFFFl >>> (64 - nrBits);
        return rightShifted & mask;
    }

    /**
     * Helper to know if a bit in a short is set
     * 
     * @param flags value to check
     * @param index index of the bit
     */
    public static boolean bitIsSet(short flags, int index) {
        return ((flags & (1 << index)) == (1 << index));
    }

    /**
     * Encode the magnitude info of all dataPoints as an array of doubles. The AL timestamp, AC position
     * and bkg measurements in the dataPoints are ignored by this method; the 4th field is assumed to be
     * the FOV ID (0=preceding SM1, 1=following SM2, 2 = preceding SM1 VO, 3 = following SM2 VO ) and the
     * 5th int value is assumed to be the G mag.
     * 
     * @param dataPoints data points including FOV ID and G mag
     * @return the encoded magnitude info
     * @throws IOException
     */
    public static double[] encodeMagDataToDoubleArray(DataPointList dataPoints) throws IOException {
        int nObs = dataPoints.size();
        // Each point uses 9 bits: a following-FOV flag, a virtual-observation flag and a 7-bit G
        // magnitude, most significant bit first. Magnitudes outside 0 to 127 keep only their low 7
        // bits.
        int numGMagBits = 7;
        int bitsPerDp = 2 + numGMagBits;
        int totalBits = bitsPerDp * nObs;
        // Example: 100 points need 900 bits, which fit in ceil(900 / 64) = 15 doubles. The unused
        // trailing bits stay zero.
        int numMagDoubles = (int) Math.ceil(totalBits / 64d);
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        BitOutputStream bos = new BitOutputStream(dos);
        for (int dpIdx = 0; dpIdx < nObs; dpIdx++) {
            double[] dataPoint = dataPoints.get(dpIdx);
            byte fovIdx = (byte) dataPoint[3];
            short gmag = (short) dataPoint[4];
            // An odd FOV id (1 or 3) means the following FOV, and an id above 1 means a virtual
            // observation.
            boolean isFollowingFov = (fovIdx % 2) == 1;
            // Encode bit for following FOV (1) or preceding FOV (0)
            bos.writeBitFlag(isFollowingFov);
            // Encode bit for if this is an astrometric Virtual obsrvation or not
            boolean isVo = (fovIdx > 1);
            bos.writeBitFlag(isVo);

            // Encode the G-magnitude as a 7-bit number. Virtual observations get the value 0.
            if (isVo) {
                gmag = 0;
            }
            for (int i = 0; i < numGMagBits; i++) {
                bos.writeBitFlag(bitIsSet(gmag, 6 - i));
            }

        }
        // Complete the stream
        bos.finish();
        // Get the byte array
        ByteBuffer bb = ByteBuffer.allocate(numMagDoubles * 8);
        for (byte b : dos.toByteArray()) {
            bb.put(b);
        }
        ByteBuffer readBB = ByteBuffer.wrap(bb.array());
        double[] outputArr = new double[numMagDoubles];
        for (int i = 0; i < outputArr.length; i++) {
            // ByteBuffer is big-endian by default. decodeMagDataFromRecord writes the doubles back
            // with the same byte order, so the bits survive the round trip.
            outputArr[i] = readBB.getDouble();
        }
        bos.close();
        dos.close();
        return outputArr;
    }

    public static List<BkgMeasureMagInfo> decodeMagDataFromRecord(ApBackgroundRecordDt rec) throws IOException, GaiaException {
        if (!hasMagnitudeInfo(rec)) {
            throw new GaiaException("No additional magnitude info is present in the record");
        }
        double[] data = rec.getSplineCoeffsBack();
        int numDataPoints = rec.getNumDataPoints();
        int numGMagBits = 7;
        // Magnitude doubles follow the numDataPoints coded data points in the same array.
        // hasMagnitudeInfo depends on this layout.
        int numMagDoubles = data.length - numDataPoints;
        ByteBuffer bb = ByteBuffer.allocate(numMagDoubles * 8);
        for (int i = numDataPoints; i < data.length; i++) {
            bb.putDouble(data[i]);
        }
        ByteArrayInputStream dis = new ByteArrayInputStream(bb.array());
        BitInputStream bis = new BitInputStream(dis);
        List<BkgMeasureMagInfo> infos = new ArrayList<>();

        for (int dpIdx = 0; dpIdx < numDataPoints; dpIdx++) {
            boolean isFollowingFov = bis.readBitFlag();
            boolean isVo = bis.readBitFlag();
            // Readback order must match the encoder: FOV flag, VO flag, then 7 magnitude bits.
            short gmag = (short) bis.readUBits(numGMagBits);
            infos.add(new BkgMeasureMagInfo(isFollowingFov, isVo, gmag));
        }
        bis.close();
        dis.close();
        return infos;
    }

    public static boolean hasMagnitudeInfo(ApBackgroundRecordDt rec) {
        // Plain records hold exactly one coded double per data point, so any extra doubles can
        // only be appended magnitude data.
        return rec.getSplineCoeffsBack().length > rec.getNumDataPoints();
    }

    public static class DataPointList extends ArrayList<double[]> {
        private static final long serialVersionUID = 1L;
    }
}
