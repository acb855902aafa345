package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dmimpl.BiasRecordDtImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObsSpecialVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObsSpecialVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.satellite.telemetry.WindowTruncation;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.dm.NURowJob;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCalibProcessor;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCalibrationConfig;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCalibrationLinesToIngoreUtils;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCommonAreaProcessor;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;
import gaia.cu5.caltools.vpu.utils.VpuConstants;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * NURowProcessor for a given {@link CCD_ROW} and a given set of {@link BiasRecordDt}, {@link ObjectLogAFXP},
 * {@link AstroObsSpecialVo} and {@link PhotoObsSpecialVo}. The NURowProcessor fits the bias non-uniformity
 * device parameters ({@link DeviceParam03}) per {@link CCD_STRIP}.
 * </p>
 */
public class NURowProcessor {
    /** Logger */
    protected Logger logger = LoggerFactory.getLogger(NURowProcessor.class.getCanonicalName());

    /** Objet describing the job: {@link NURowJob}. */
    private final NURowJob job;
    /** Bias object that contains all the {@link BiasRecordDt} required for the calibration. */
    private BiasPrescanManager bManager;
    /** Null bias manager. */
    private BiasPrescanManager zeroBiasManager;
    /** The common area processor. */
    private final BiasNUCommonAreaProcessor caProcessor;
    /** BiasNonUniformityCalibProc */
    private BiasNUCalibProcessor calProcessor;
    /** The configuration for this calibration processor. */
    private final BiasNUCalibrationConfig config;
    /** List of calibrations */
    private final List<DeviceParam03> calibs;
    /** The {@link CCD_ROW} being processed */
    private final CCD_ROW ccdRow;
    /** The object logs */
    private final List<ObjectLogAFXP> objectLogs;
    /** The calibrator wrapper */
    private final WrapperModel03<DeviceParam03> wrapper;

    /**
     * Constructor
     * 
     * @param job
     * @throws GaiaException
     */
    public NURowProcessor(NURowJob job) throws GaiaException {
        this.job = job;
        this.ccdRow = this.job.getCcdRow();

        // we are interested only in stationary TDI lines...
        objectLogs = new ArrayList<ObjectLogAFXP>();
        for (ObjectLogAFXP objectLogAFXP : this.job.getObjLogs()) {
            if (TransitIdParser.getFovEnum(objectLogAFXP.getTransitId()).isNullMotion()) {
                objectLogs.add(objectLogAFXP);
            }
        }

        caProcessor = new BiasNUCommonAreaProcessor();
        // The sequence counter is reset once per processor. Sequence ids from successive strips
        // therefore keep counting from where the previous strip stopped.
        caProcessor.resetSequenceCounter();
        config = new BiasNUCalibrationConfig();
        wrapper = BiasNonUniformityFactory.getNewWrapperModel03(DeviceParam03.class);
        calibs = new ArrayList<DeviceParam03>();
    }

    /**
     * Main computation method.
     * 
     * @throws GaiaException
     */
    public void run() throws GaiaException {
        bManager = BiasFactory.getNewBiasPrescanManager(job.getBiasRecs());
        // zeroBiasManager must be built from the job's bias records before fitting, because
        // fitDeviceParam hands it to the wrapper. The real bManager is used only for subtraction
        // and readout-history reconstruction.
        zeroBiasManager = BiasFactory.getNewBiasPrescanManager(getBiasRecordsOfNoBias());
        // AO strips (SM and AF) are fitted before the XP strips, so calibs holds the AO device
        // params first, in strip order, followed by the PO ones.
        processAOs();
        processPOs();

        // set the status
        for (DeviceParam03 dParam : calibs) {
            dParam.setStatus(DeviceParamStatus.MEASURED);
        }
    }

    /**
     * Getter for devices parameters.
     * 
     * @return devices parameters.
     */
    public List<DeviceParam03> getDeviceParams() {
        return calibs;
    }

    /**
     * Calibrate all the non-uniformity maps for a given CCDRow using all the {@link CCD_STRIP} that got AstroObs
     * windows inside.
     * 
     * @throws GaiaException
     */
    private void processAOs() throws GaiaException {
        List<AstroObsSpecialVo> astroObs = job.getAstroVos();

        if (astroObs.isEmpty()) {
            logger.warn("No Astro VO provided, returning...");
            return;
        }

        Map<CCD_STRIP, Set<Long>> missingObsMap = BiasNUCalibrationLinesToIngoreUtils.getAstroTdiLinesToIgnore(ccdRow,
            objectLogs,
            astroObs);

        // SM strips come from the nominal set, while AF strips come from this row. The
        // concatenated array is walked in that order.
        for (CCD_STRIP ccdStrip : (CCD_STRIP[]) ArrayUtils.addAll(CCD_ROW.getNominalSmStrips(), ccdRow.getAfStrips())) {
            logger.info("-------- Processing " + ccdRow + " " + ccdStrip + " --------");
            processAstroDevice(astroObs, missingObsMap, ccdStrip);
        }
    }

    /**
     * Calibrate all the non-uniformity maps for a given CCDRow using a given {@link CCD_STRIP}.
     * 
     * @param observations
     *            list of observations
     * @param missingObsMap
     *            missing observations map
     * @param ccdStrip
     *            CCD Strip
     * @throws GaiaException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void processAstroDevice(List<AstroObsSpecialVo> observations, Map<CCD_STRIP, Set<Long>> missingObsMap,
        CCD_STRIP ccdStrip) throws GaiaException {

        Map<CCD_STRIP, Map<Long, Integer>> caMap = caProcessor.getAstroCommonArea(ccdRow, ccdStrip, objectLogs, null);

        // A fresh calibration processor is created for each strip, so readout measurements and
        // batches never mix between strips.
        calProcessor = new BiasNUCalibProcessor();

        for (AstroObservation ao : (List<AstroObservation>) (List) observations) {
            try {
                processBasicObservation(caMap, missingObsMap, ao, ccdStrip, bManager);
            } catch (GaiaException e) {
                logger.warn("Failed processing AstroObservation with transitId: " + ao.getTransitId(), e);
            }
        }

        // This drops the reference so the common-area map can be collected before the fit runs.
        caMap = null;
        fitDeviceParam();
    }

    /**
     * Calibrate all the non-uniformity maps for a given CCDRow using all the {@link CCD_STRIP} that got PhotoObs
     * windows inside.
     * 
     * @throws GaiaException
     */
    private void processPOs() throws GaiaException {

        List<PhotoObsSpecialVo> photoObs = job.getPhotoVos();

        if (photoObs.isEmpty()) {
            logger.warn("No Photo VO provided, returning...");
            return;
        }

        Map<CCD_STRIP, Set<Long>> missingObsMap = BiasNUCalibrationLinesToIngoreUtils.getPhotoTdiLinesToIgnore(ccdRow,
            objectLogs,
            photoObs);

        for (CCD_STRIP ccdStrip : ccdRow.getXpStrips()) {
            logger.info("-------- Processing " + ccdRow + " " + ccdStrip + " --------");
            processPhotoDevice(photoObs, missingObsMap, ccdStrip);
        }

    }

    /**
     * Calibrate all the non-uniformity maps for a given CCDRow using a given {@link CCD_STRIP}.
     * 
     * @param photoObs
     * @param missingObsMap
     * @param ccdStrip
     * @throws GaiaException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void processPhotoDevice(List<PhotoObsSpecialVo> photoObs, Map<CCD_STRIP, Set<Long>> missingObsMap,
        CCD_STRIP ccdStrip) throws GaiaException {

        Map<CCD_STRIP, Map<Long, Integer>> caMap = caProcessor.getPhotoCommonArea(ccdRow, ccdStrip, objectLogs, null);

        // This works the same as the AO path: one calibration processor per XP strip.
        calProcessor = new BiasNUCalibProcessor();

        for (PhotoObservation ao : (List<PhotoObservation>) (List) photoObs) {
            try {
                processBasicObservation(caMap, missingObsMap, ao, ccdStrip, bManager);
            } catch (GaiaException e) {
                logger.warn("Failed processing PhotoObservation with transitId: " + ao.getTransitId(), e);
            }
        }

        caMap = null;
        fitDeviceParam();
    }

    /**
     * Fit device parameters based on observations.
     */
    private void fitDeviceParam() {
        // The readout history has to be rebuilt before the measurement map is cleared. The batches
        // read below come from that reconstruction.
        calProcessor.reconstructReadoutHistory("ALL_PATTERNS", job.getCcdRow(), bManager);
        calProcessor.clearReadoutMeasurementsMap();
        // Get calibration batches with samples for calibration
        Collection<CalibratorBatch> batches = calProcessor.getCalibratorBatches();

        // Get the device params from the calibrator wrapper
        wrapper.reset();
        wrapper.setCalibBatches(batches);
        wrapper.setBiasManager(zeroBiasManager);
        wrapper.setOrigin(this.getClass().toString());
        // The real prescan records are passed for gate-offset determination, while the bias
        // manager set above is the zero one.
        wrapper.setPrescansForGateOffsetDetermination(job.getBiasRecs());

        config.setWrapperInitParameters(wrapper);

        wrapper.invoke();

        // The results of each strip are appended, so calibs grows across all AO and XP strips.
        calibs.addAll(wrapper.getDeviceParams());

        // The batches are released once the wrapper has taken its device params.
        calProcessor.clearCalibratorBatches();
    }

    /**
     * Process the readout measurements for a {@link BasicObservation}.
     * 
     * @param caMap
     *            map of common area data
     * @param missingObsMap
     *            missing observations map
     * @param bo
     *            the basic observation
     * @param ccdStrip
     *            a {@link CCD_STRIP} present in the given {@link BasicObservation}
     * @param bManager
     *            a {@link BiasPrescanManager}
     * @throws GaiaException
     */
    private void processBasicObservation(Map<CCD_STRIP, Map<Long, Integer>> caMap,
        Map<CCD_STRIP, Set<Long>> missingObsMap, BasicObservation bo, CCD_STRIP ccdStrip, BiasPrescanManager bManager)
        throws GaiaException {

        long transitId = bo.getTransitId();
        int refTime = BasicObservationUtils.getResRefTime(bo);
        long af1Obmt = TransitIdParser.getAf1Obmt(transitId, refTime);
        // The CCD row is taken from the transit id and not from the job, and this local shadows
        // the field.
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
        INSTRUMENT instrument = INSTRUMENT.getInstrument(ccdRow, ccdStrip);
        int macroSampleSize = VpuUtils.getMacroSampleSize(instrument);
        SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(bo, ccdStrip);
        boolean isWideWindow = BasicObservationUtils.hasWideWindow(bo, ccdStrip);
        byte[] shapes = BasicObservationUtils.getShapes(bo, ccdStrip);

        long[] alWinCoords = BasicObservationUtils.getWindowAlCoords(bo, ccdStrip, SamplingStrategy.TRANSMITTED);
        int[] stripSamples = BasicObservationUtils.getSamples(bo, ccdStrip);

        // The AL hardware binning is narrowed to a byte to match the readout-measurement key.
        byte binAl = (byte) swsInfo.getAlHwSampleSize();
        int numSamplesAc = swsInfo.getAcSamples();
        int numSamplesAl = swsInfo.getAlSamples(isWideWindow);

        short[][] transmittedWindowAcShape = BasicObservationUtils.getTransmittedWindowAcShape(bo, ccdStrip, swsInfo);
        // A single bias value is used for every sample in the window, evaluated at the AF1 OBMT of
        // the transit.
        double bias = bManager.getTransmittedSampleBias(af1Obmt, swsInfo, ccdRow, ccdStrip);

        for (int alIndex = 0; alIndex < numSamplesAl; alIndex++) {
            long obmtTdiLine = alWinCoords[0] + alIndex;

            // Round the obmtTdiLine to the ca macro sample size
            long macroObmtTdiLine = obmtTdiLine - (alIndex % macroSampleSize);
            // caMap and missingObsMap must both hold an entry for ccdStrip, or the chained get
            // throws a NullPointerException. That exception is not a GaiaException, so the
            // per-observation catch in the callers does not swallow it.
            Integer seqId = caMap.get(ccdStrip).get(macroObmtTdiLine);
            // The common-area lookup uses the macro-line start, while the ignore list is checked
            // against the exact TDI line. A macro-line can therefore pass the lookup while some of
            // its individual lines are still skipped.
            if (seqId == null || missingObsMap.get(ccdStrip).contains(obmtTdiLine))
                continue; // Line without common area or to be ignored

            short[] acCoords = transmittedWindowAcShape[alIndex];
            byte binAc = getBinAc(swsInfo, acCoords);

            // Skip if the macro-line is (even partially) erased
            boolean isClean = sampleIsClean(shapes, alIndex / macroSampleSize);
            if (!isClean)
                continue;

            for (short acIndex = 0; acIndex < numSamplesAc; acIndex++) {

                // With 1D AF2-9/XP windows binAc spans the whole transmitted AC width, so acIndex
                // is normally 0 and acPos equals acCoords[0].
                short acPos = (short) (acIndex * binAc + acCoords[0]);
                // A sample whose AC position is outside the light-sensitive range is logged and
                // dropped, and the rest of the line is still processed.
                if (VpuUtils.isInLightSensitiveArea(acPos)) {
                    // Samples are stored AL-major, with numSamplesAc values per AL line. For
                    // example, with 12 AC samples, alIndex 2 and acIndex 3 read element 27.
                    int sample = stripSamples[acIndex + alIndex * numSamplesAc];
                    /* subtract the bias from the sample */
                    double sampleFreeOfBias = sample - bias;
                    /* retrieve the readout measurement */
                    ReadoutMeasurement measurement = calProcessor.getReadoutMeasurement(ccdStrip, binAl, binAc, seqId,
                        acPos);

                    /* append bias free sample to the readout measurement */
                    calProcessor.appendSampleToReadoutMeasurement(transitId, refTime, alWinCoords[0], alIndex, acIndex,
                        sampleFreeOfBias, measurement);
                } else {
                    logger.error(bo.getClass().getSimpleName() + " with TransitId: " + bo.getTransitId()
                        + " has window covering OBMT TDI "
                        + obmtTdiLine + " and AC POS: " + acPos
                        + " which is clearly outside the light sensitive area ("
                        + VpuConstants.AC_SENSITIVE_RANGE + ")! Ignoring sample...");
                }
            }
        }
    }

    /**
     * Extract the binning along AC
     * 
     * @param swsInfo
     * @param acCoords
     *            AC coordinates of the window line
     * @return the AC binning
     */
    private byte getBinAc(SwsInfo swsInfo, short[] acCoords) {
        CCD_STRIP ccdStrip = swsInfo.getCcdStrip();
        // For 1D windows outside SM and AF1, the AC binning is the inclusive width of the line,
        // acCoords[1] - acCoords[0] + 1. For example, coords 100..111 give 12. The cast to byte
        // wraps widths above 127.
        return (byte) (!ccdStrip.isSm() && !ccdStrip.isAf1() && !swsInfo.is2D()
            // Non-SM, non-AF1 Window is 1D alinear
            ? (acCoords[1] - acCoords[0] + 1)
            // SM, AF1 and 2D windows
            : swsInfo.getAcHwSampleSize());
    }

    /**
     * 
     * @return collection of bias records values to zero
     */
    private Collection<BiasRecordDt> getBiasRecordsOfNoBias() {
        List<BiasRecordDt> zeroRecs = new ArrayList<BiasRecordDt>();
        for (BiasRecordDt rec : job.getBiasRecs()) {
            BiasRecordDt zeroRec = new BiasRecordDtImpl();
            zeroRec.setBinningAc(rec.getBinningAc());
            zeroRec.setBinningAl(rec.getBinningAl());
            zeroRec.setCcdRow(rec.getCcdRow());
            zeroRec.setCcdStrip(rec.getCcdStrip());
            // The zero records keep the layout, time range and metadata of the real records, but
            // their spline is the constant 0. The wrapper can then run its bias lookups, and the
            // samples it receives were already bias-subtracted in processBasicObservation.
            zeroRec.setSplineCoeffs(new double[] {0.0});
            zeroRec.setCoeffErrors(new double[] {0.1});
            zeroRec.setSplineOrder((byte) 0);
            zeroRec.setSqrtCovar(new double[][] { {0.1} });
            zeroRec.setStd(1.0);
            zeroRec.setAlMin(rec.getAlMin());
            zeroRec.setAlMax(rec.getAlMax());
            zeroRec.setAcMin(rec.getAcMin());
            zeroRec.setAcMax(rec.getAcMax());
            zeroRec.setStartTime(rec.getStartTime());
            zeroRec.setEndTime(rec.getEndTime());

			zeroRec.setSampleNumber(rec.getSampleNumber());
			zeroRec.setSampleAddress(rec.getSampleAddress());
			zeroRec.setStatus(rec.getStatus());
			zeroRec.setGain(rec.getGain());
			zeroRec.setMeasuredTotalDetectionNoise(rec.getMeasuredTotalDetectionNoise());

            zeroRecs.add(zeroRec);
        }
        return zeroRecs;
    }

    /**
     * @param shapes
     *            array of shape codes for the relevant transmitted window
     * @param alIndex
     *            index in AL samples for macro-line
     * @return <code>true</code> if the alIndex-th line (macro-line) was not erased, <code>false</code> instead
     */
    private static boolean sampleIsClean(byte[] shapes, int alIndex) {
        // The shape array may be undefined, in which case the sample is considered clean
        if (shapes != null) {
            byte shapeAfForDevice = shapes[alIndex];
            if (WindowTruncation.isErasedSample(shapeAfForDevice)) {
                return false;
            }
        }
        return true;
    }

}
