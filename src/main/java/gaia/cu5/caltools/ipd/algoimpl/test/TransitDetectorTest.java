/*
 * Runs the transit detector over a set of astrometric observations read from gbin files and logs
 * the sources it finds in each transit. A one-time setup loads the observations and builds the
 * shared bias, background, ELSF and relative-location helpers into static fields. For each
 * observation, the AL and AC offsets of the other AF strips relative to AF5 are predicted.
 * Transits with large AL offsets or no usable AC rate are skipped. Per-strip inputs are then built
 * from bias-removed samples, modelled backgrounds, masks and ELSF keys, and passed to a reset
 * detector before it is invoked.
 */
package gaia.cu5.caltools.ipd.algoimpl.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.ipd.detipd.RelativeLocationPredictor;
import gaia.cu5.caltools.ipd.detipd.TransitDetector;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.ipd.dm.ElsfInfo;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.ipd.dm.RelativeLocationRecord;
import gaia.cu5.caltools.ipd.dm.TransitDetection;
import gaia.cu5.caltools.ipd.dm.TransitDetectionSolution;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test for the class TransitDetector
 */
public class TransitDetectorTest extends CalibrationToolsTestCase {
    
    protected final static Logger LOGGER = LoggerFactory.getLogger(TransitDetectorTest.class);
    
    private static String baseDataDirPath = "data/elsf/CalibratorData/";
    
    private static File aosGbin = new File(baseDataDirPath+"AstroObservation_37594800000000000_37594810000000000_671.gbin");
    
    private static File biasRecsGbinDir = new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.BiasRecordDt");
    private static File apBkgRecsGbinDir = new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt/CALIPD-4.2/");
    private static File crLibsGbin = new File("data/elsf/gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary/CALIPD-4.1/crl.01738.00000-99999.00000.gbin");
    private static File ciLibsGbin = new File("data/elsf/gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary/CALIPD-4.1/cil.01078.00000-99999.00000.gbin");
    private static File elsfLibGbin = new File("data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_ELSF-4.2.01740.00000-99999.00000.gbin");
    private static File elsfSourceGbin = new File(baseDataDirPath+"ElsfSource_37594800000000000_37594810000000000_671.gbin");
    
    private static List<AstroObservation> aos;
        
    private static BiasManager biasManager;
    private static BackgroundManager bkgManager;
    private static ElsfManager elsfManager;
    private static Map<Long, Double> acRateByTransitId;
    
    private static RelativeLocationPredictor relLocPredictor;
    
    /**
     * All initialisation done in this method.
     * 
     * @throws GaiaException
     */
    @BeforeClass
    public static void init() throws GaiaException {
        // The default CDB is set up before any file is read or manager is built, since every later
        // step in this method runs after it.
        setUpTheDefaultCdb();
        
        aos = IOUtil.readGbin(aosGbin, AstroObservation.class);
        
        List<BiasRecordDt> brs = IOUtil.readGbins(biasRecsGbinDir, BiasRecordDt.class);
        biasManager = BiasFactory.getNewBiasManager(brs);
        
        List<ApBackgroundRecordDt> apBkgRecs = IOUtil.readGbins(apBkgRecsGbinDir, ApBackgroundRecordDt.class);
        // The libraries are stored as FL data-model types and are converted to the IDU types that
        // the background manager factory accepts.
        List<CrBackgroundLibrary> crLibs = FLDmUtil.convertFLToIDUCrLibs(IOUtil.readGbin(crLibsGbin, gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary.class));
        List<CiAcProfileLibrary> ciLibs = FLDmUtil.convertFLToIDUInjLibs(IOUtil.readGbin(ciLibsGbin, gaia.cu1.mdb.cu3.fl.dm.CiAcProfileLibrary.class));
        
        CiAcProfileLibrary[] ciLibArr = ciLibs.toArray(new CiAcProfileLibrary[ciLibs.size()]);
        CrBackgroundLibrary[] crLibArr = crLibs.toArray(new CrBackgroundLibrary[crLibs.size()]);
        bkgManager = CrbFactory.getNewBackgroundManager(apBkgRecs, crLibArr, ciLibArr);
        
        // Keyed by transit id, so a later ElsfSource with the same transit id overwrites an
        // earlier one's rate.
        acRateByTransitId = new TreeMap<>();
        List<ElsfSource> elsfSources = IOUtil.readGbin(elsfSourceGbin, ElsfSource.class);
        for (ElsfSource elsfSource : elsfSources) {
            // Only the element at index 1 of each source's AC rate array is kept; doTest looks it
            // up by transit id for every observation.
            acRateByTransitId.put(elsfSource.getTransitId(), elsfSource.getAcRate()[1]);
        }
        
        List<EmpiricalLsfLibrary> elsfLibs = IOUtil.readGbin(elsfLibGbin, EmpiricalLsfLibrary.class);
        elsfManager = ElsfFactory.getNewElsfManager(elsfLibs);
        
        // Relative-location records feed the predictor that doTest uses to place the strips of a
        // transit relative to the AF5 reference strip.
        List<RelativeLocationRecord> relLocRecs = IOUtil.readGbin(new File("data/relLoc/RelativeLocationRecord_110.gbin"), RelativeLocationRecord.class);
        relLocPredictor = new RelativeLocationPredictor(relLocRecs);
    }
    

    /**
     * Test method
     * @throws GaiaException
     */
    @Test
    public void test() throws GaiaException {
        
        // One pass always runs with normal logging; when a directory named utds exists in the
        // working directory, two more passes follow, the last with trace logging.
        doTest(false);
        
        // If the dir utds exists then it executes the test with a trace log enabled too
        if ( (new File ("utds")).exists()) {
            doTest(false);
            doTest(true);
        }
        
        
    }
    
    private static void doTest(boolean traceLogging) throws GaiaException {

        // To enable trace logging of the IPD algorithms set the flag
        // that is passed in.
        if (traceLogging) {
            // Raises only the TransitDetector logger to TRACE; the matching call at the end of
            // doTest puts it back to INFO.
            Configurator.setLevel("gaia.cu5.caltools.ipd.detipd.TransitDetector", Level.TRACE);
        }
        
        // These fitting settings are fixed for all transits: at most 50 iterations, at most two
        // sources, and a read-out noise of 4.5 passed to setReadOutNoise.
        int maxIter = 50;
        double fracError = IpdUtils.getFracError();
        int maxSources = 2;
        double typicalTdn = 4.5;

        CCD_STRIP refCcdStrip = CCD_STRIP.AF5;

        // A single detector is reused for every observation, so reset must run before the setters
        // for each new transit.
        TransitDetector transitDetector = new TransitDetector();
        
        for (AstroObservation ao : aos) {

            // Offsets are given in TDI periods relative to AF5, one per AF strip.
            double[] alLocOffsetsTdi = relLocPredictor.getAf29RelativeALLocations(ao, refCcdStrip);
            
            // Skip transits with large AL offsets between strips
            double min = ArrayUtil.minArray(alLocOffsetsTdi);
            double max = ArrayUtil.maxArray(alLocOffsetsTdi);
            // A transit is dropped if any strip lies more than 3 TDI from AF5 in either direction;
            // for example, offsets {-0.4, 1.1, 3.2} give max 3.2 > 3, so it is skipped.
            if (min < -3. || max > 3.) {
                continue;
            }
            
            // AC rate from the ElsfSource records
            double acRate = acRateByTransitId.get(ao.getTransitId());
            if (Double.isNaN(acRate)) {
                continue;
            }
            double[] acLocOffsetsPix = relLocPredictor.getAf29RelativeACLocations(ao, refCcdStrip, acRate);
            
            // A null result means the predictor gave no AC offsets for this transit, so it is left
            // out.
            if (acLocOffsetsPix == null) {
                continue;
            }
            
            // Inputs are built with the same AC rate that produced the AC offsets, so the ELSF
            // observation keys match the offset prediction.
            Map<CCD_STRIP, DeviceIpdInputs> devInputsByStrip = getDeviceIpdInputs(ao, acRate);
            
            transitDetector.reset();
            transitDetector.setAlLocOffsetsTdi(alLocOffsetsTdi);
            transitDetector.setAcLocOffsetsPix(acLocOffsetsPix);
            // The SWS info of the AF5 reference strip is passed alongside the per-strip inputs.
            transitDetector.setDeviceIpdInputs(devInputsByStrip, SwsUtil.getSwsInfo(ao, refCcdStrip));
            transitDetector.setFitLocalBackground(true);

            transitDetector.setFracError(fracError);
            transitDetector.setMaxIter(maxIter);
            transitDetector.setMaxSources(maxSources);
            transitDetector.setReadOutNoise(typicalTdn);
                
            // invoke runs only after all the inputs and settings above are set on the reset
            // detector.
            transitDetector.invoke();
            
            TransitDetectionSolution solution = transitDetector.getDetectionSolution();
            IpdStatus detectionStatus = solution.getTransitIpdStatus();
            
            // Detections are read and updated only on SUCCESS; any other status is just logged.
            if (detectionStatus == IpdStatus.SUCCESS) {
                List<TransitDetection> detections = solution.getDetections();

                // Update detections with colour info
                Map<TransitDetection, float[]> colourInfoPerComp = new HashMap<>();
                for (TransitDetection detection : detections) {
                    // Every detection gets the same colour pair: a wave number of 1/550 and a
                    // second value of 0.
                    float waveNumber = 1.0f / 550f;
                    colourInfoPerComp.put(detection, new float[] {waveNumber, 0.f});
                }
                // updateSolution returns a new solution, so the detections are read again from it
                // on the next line.
                solution = transitDetector.updateSolution(colourInfoPerComp, 0);
                detections = solution.getDetections();
                
                double[][] bkgAndErrPerStrip = solution.getBkgAndErrPerStrip();
                int dof = solution.getDof();
                double gof = solution.getGof();
                solution.getWinModellerByStrip(); 
                
                LOGGER.info("Final number of sources = "+detections.size()+" Status = "+detectionStatus+" DoF = "+dof+" GoF = "+gof);                
                for (TransitDetection det : detections) {
                    LOGGER.info("\tAL = " + det.getReferenceALLoc() + " ALErr = "
                            + det.getReferenceALLocErr() + " AC = "
                            + det.getReferenceACLoc() +  " ACErr = "
                            + det.getReferenceACLocErr());
                }
                // Row 0 of the array holds the per-strip local background and row 1 holds its
                // error.
                LOGGER.info("Final local background = " + Arrays.toString(bkgAndErrPerStrip[0]));
                LOGGER.info("Final local backgroundErr = " + Arrays.toString(bkgAndErrPerStrip[1]));
            } else {
                LOGGER.info("No sources found. Status = "+detectionStatus);
            }
        }
        if (traceLogging) {
            Configurator.setLevel("gaia.cu5.caltools.ipd.detipd.TransitDetector", Level.INFO);
        }
    }

    /**
     * Prepares the DeviceIpdInputs required by the TransitDetector
     * 
     */
    private static Map<CCD_STRIP, DeviceIpdInputs> getDeviceIpdInputs(AstroObservation ao, double acRate) throws GaiaException {
        // The FOV and CCD row come from the transit id, and the AF1 OBMT from the observation.
        // They are the same for every strip in the loop.
        FOV fov = TransitIdParser.getFovEnum(ao.getTransitId());
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
        long af1Obmt = TransitIdParser.getAf1Obmt(ao);
        
        ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
        double waveNumber = 1.0 / 550.;
        
        // EnumMap keeps the strips in enum order and holds at most one input per strip.
        Map<CCD_STRIP, DeviceIpdInputs> devInputsByStrip = new EnumMap<>(CCD_STRIP.class);
        
        for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
            // Only strips for which isAf29 is true get inputs; any other observed strip is
            // skipped.
            if (!ccdStrip.isAf29()) {
                continue;
            }
            
            CCD_GATE centralGate = AstroObservationUtils.getCcdGate(ao, ccdStrip);
            byte winClass = ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip);
            short ac = AstroObservationUtils.getAcWinCoordAstrium(ao, ccdStrip);
            SwsInfo swsInfo = AstroObservationUtils.getSwsInfo(ao, ccdStrip);
            CCD_GATE[] ccdGates = AstroObservationUtils.getGates(ao, ccdStrip, swsInfo, null);
            Device device = BasicObservationUtils.getDevice(ao, ccdStrip, swsInfo);
            
            // Skip windows with non-nominal gates
            if (AstroObservationUtils.hasNonNominalGates(ao, ccdStrip, AstroObservationUtils.getHardcodedNominalGates(ccdStrip, winClass))) {
            continue;
            }
            // The samples already have the bias removed, which is why the window sample biases set
            // below are all zero.
            double[] electronSamples = biasManager.getWindowSamplesWithoutBias(ao, ccdStrip);
            Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao, ccdStrip, swsInfo);
            boolean hasAbnormalInj = BasicObservationUtils.hasAbnormalInjection(ao, ccdStrip);
            
            short distToLastCi = AstroObservationUtils.getDistToLastCi(ao, ccdStrip);
            short windowAcPos = AstroObservationUtils.getAcWinCoordAstrium(ao, ccdStrip);
            // Each returned array holds rates in row 0 and errors in row 1, with one value per
            // window sample.
            double[][] apBkgRateAndError = bkgManager.getEncapsulatedApManager().calcModelAstroBkgRateAndError(
                    device, af1Obmt, windowAcPos, swsInfo, sampleInfo);
            double[][] crBkgRateAndError = bkgManager.calcModelCrBkgRateAndError(device, distToLastCi, af1Obmt, swsInfo, sampleInfo, hasAbnormalInj);
            
            int alSize = swsInfo.getAlSamples();
            int acSize = swsInfo.getAcSamples();
            double[] apBkg = new double[alSize * acSize];
            double[] crBkg = new double[alSize * acSize];
            double[] crBkgErr = new double[alSize * acSize];
            for (int i=0; i<apBkg.length; i++) {
                double intTime = ccdGates[i / acSize].getIntegrationTimeAsSecs();
                apBkg[i] = apBkgRateAndError[0][i] * intTime;
                crBkg[i] = crBkgRateAndError[0][i] * intTime;
                crBkgErr[i] = crBkgRateAndError[1][i] * intTime;
            }
            // Only the CR background is passed as the fixed background; the astro background goes
            // in separately as an estimate.
            double[] sampleBackground = crBkg;
                
            boolean[] sampleMask = new boolean[electronSamples.length];
            boolean hasCiInsideWindow = AstroObservationUtils.hasCiInsideWindow(ao, ccdStrip);
            boolean hasRegularWindow = BasicObservationUtils.hasRegularWindow(ao, ccdStrip);
            
            // Windows with charge injection inside them, or without a regular window, are dropped
            // after the backgrounds have been computed.
            if (hasCiInsideWindow || !hasRegularWindow) {
                continue;
            }
            
            if (swsInfo.is1D()) {
                for (int i=0; i<sampleMask.length; i++) {
                    int alIdx = i / swsInfo.getAcSamples();
                    if (ccdGates[alIdx] != CCD_GATE.NOGATE) {
                        sampleMask[alIdx] = true;
                    }
                }
            }
            for (int i=0; i<sampleMask.length; i++) {
                // Any sample above 200000 after bias removal is masked, in addition to the
                // gate-based masking above.
                if (electronSamples[i] > 200000.) {
                    sampleMask[i] = true;
                }
            }
            
            // The noise is taken from the bias prescan manager's measured total detection noise
            // for this device at the AF1 time.
            double ron = biasManager.getEncapsulatedBiasPrescanManager()
                    .getBiasPrescanMeasuredTotalDetectionNoise(device, af1Obmt);
            
            // A new solution and observation key is made for each strip, so every ElsfInfo built
            // in this loop refers to the values of its own strip.
            solKey = new ElsfSolutionKeyImpl();
            obsKey = new ElsfObservationKeyImpl();
            solKey.setCcdRow(ccdRow);
            solKey.setCcdGate(centralGate);
            solKey.setCcdStrip(ccdStrip);
            solKey.setWinClass(winClass);
            solKey.setSolutionKeyFoV(fov);
            
            obsKey.setWinAcPos(ac);
            obsKey.setDistToLastCi(AstroObservationUtils.getDistToLastCi(ao, ccdStrip));
            // The source electron count is the G = 15 flux with the nominal zero point times the
            // central gate's integration time.
            obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(15) * centralGate.getIntegrationTimeAsSecs());
            obsKey.setWaveNumber(1.0 / 550.);
            obsKey.setAcRate(acRate);
            obsKey.setBackground(10);
            // The source AC location is set to the window-centring AC offset for this FOV, row,
            // strip and time.
            obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(fov, ccdRow, ccdStrip, af1Obmt));
           
            DeviceIpdInputs inputs = new DeviceIpdInputs();
            inputs.setCcdStrip(ccdStrip);
            inputs.setElectronSamples(electronSamples);
            inputs.setFixedBackground(sampleBackground);
            inputs.setEstimatedAstroBackground(apBkg);
            inputs.setRon(ron);
            inputs.setSampleMask(sampleMask);
            inputs.setSwsInfo(swsInfo);
            inputs.setTransitId(ao.getTransitId());
            inputs.setAf1Obmt(af1Obmt);
            inputs.setObservationMasks(null);
            // The transit-level mask has one false entry per sample, so it masks nothing.
            inputs.setTransitLevelMask(new boolean[swsInfo.getTotalSamples()]);
            inputs.setCcdGates(ccdGates);
            inputs.setHasFirstLineGateRelease(false);
            inputs.setWindowSampleBiases(new double[swsInfo.getTotalSamples()]);
            // A fixed gain of 1/4 is used for every strip.
            inputs.setGain(1. / 4.);
            
            inputs.getWindowSampleBiases();
            inputs.getGain();
            
            inputs.setSubWinInfo(new int[] {swsInfo.getAlSamples(), 0});
            
            ObservationMasks obsMasks = new ObservationMasks();
            // The saturation mask marks every sample as VALID and replaces the null observation
            // masks set just above.
            WindowSampleMask[] saturationMask = new WindowSampleMask[swsInfo.getTotalSamples()];
            Arrays.fill(saturationMask, WindowSampleMask.VALID);
            obsMasks.setSaturationMask(saturationMask);
            inputs.setObservationMasks(obsMasks);
            
            // The ELSF info bundles the shared manager with this strip's own solution and
            // observation keys, for the detector to use when modelling the strip.
            ElsfInfo elsfInfo = new ElsfInfo();
            elsfInfo.setElsfManager(elsfManager);
            elsfInfo.setElsfSolutionKey(solKey);
            elsfInfo.setObsKey(obsKey);
            elsfInfo.setAf1ObmtNs(af1Obmt);
            
            inputs.setElsfInfo(elsfInfo);
            
            devInputsByStrip.put(ccdStrip, inputs);
            
            inputs.getCcdGates();
            inputs.getSubWinInfo();
        }
        return devInputsByStrip;
    }
}
