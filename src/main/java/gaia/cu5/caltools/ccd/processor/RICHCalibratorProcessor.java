/*
 * Turns the astrometric and photometric observations of a RICHCalibratorJob into debiased
 * per-window RICHCalibrator records, grouped by device. The constructor does all the work in a
 * fixed order: it builds the bias manager from the job's bias inputs, builds the charge-injection
 * parameter filter from the calibration database, and only then processes the astrometric and then
 * the photometric observations, because both passes need the manager and the filter. Each pass
 * sorts its list by AF1 acquisition time, keeps only pre-selected transits and windows with
 * regular injection parameters, no conflicts and nominal gates, debiases the samples and appends
 * the result to the list for its device.
 */
package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.dm.RICHCalibratorJob;
import gaia.cu5.caltools.ccd.util.NonNominalCiParamFilter;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Process a RICHCalibratorJob that outputs a list of RICHCalibrators: organised
 * by device (ccd row, ccd strip) , and is stored in the
 * {@link #calibratorsByDevice} map.
 * 
 */
public class RICHCalibratorProcessor {
    /** Logging facility */
    protected final static Logger logger = LoggerFactory.getLogger(RICHCalibratorProcessor.class);

    /**
     * Set once by prepareBiasManager during construction; it carries state between calls, since
     * the mitigation mode it reports refers to the last window it debiased.
     */
    private BiasManager biasManager;

    /**
     * Answers whether the injection parameters for a row, strip and OBMT are the regular ones;
     * windows for which it answers false are dropped.
     */
    private final NonNominalCiParamFilter ciFilter;

    /**
     * Filled only during construction; each device's list grows in the order its observations are
     * processed, so within one pass a list follows increasing AF1 OBMT.
     */
    private final Map<Device, List<RICHCalibrator>> calibratorsByDevice;

    private final RICHCalibratorJob job;

    /**
     * Constructor
     * 
     * @param job
     * @throws GaiaException
     */
    public RICHCalibratorProcessor(RICHCalibratorJob job) throws GaiaException {
        // Kept so both passes can compare the bias mode actually used against the mode the job
        // requests.
        this.job = job;

        this.calibratorsByDevice = new EnumMap<>(Device.class);
        // Must run before processAOs and processPOs, which read biases from the manager.
        this.prepareBiasManager(job);

        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();
        List<CiParam> cis = new ArrayList<CiParam>();
        for(CCD_ROW ccdRow : CCD_ROW.values()) {
            // Collects CiParam entries for every CCD row, valid from the approximate OBMT of
            // revolution 300 with no upper time bound, so the filter can be queried for any later
            // transit.
            cis.addAll(cdbManager.getVpuParameter(CiParam.class, ccdRow, TimeUtil.getApproxObmtNsFromRev(300), Long.MAX_VALUE));
        }
        this.ciFilter = new NonNominalCiParamFilter(cis);

        // Astrometric observations are processed before photometric ones; this order sets the
        // order in which records reach each device list.
        this.processAOs(job.getAos());
        this.processPOs(job.getPos());
    }

    /**
     * Returns the map the constructor filled, not a new one, so changes made by the caller are
     * seen by later callers.
     */
    public Map<Device, List<RICHCalibrator>> getCalibrators() {
        return this.calibratorsByDevice;
    }

    private void prepareBiasManager(RICHCalibratorJob job) throws GaiaException {
        List<BiasRecordDt> biasRecs = job.getBiasRecs();
        List<BiasNUCalibrationLibrary> biasNuLibs = job.getBiasNuLibs();
        List<ObjectLogAFXP> objLogs = job.getObjLogs();
        List<AcShifts> acShifts = job.getAcShifts();

        // Both arrays stay null when the job has no NU library list, and are passed to the factory
        // as null.
        BiasNUCalibrationLibrary[] biasNuLibsArr = null;
        long[] biasNuApplicTimes = null;
        if(biasNuLibs != null) {
            biasNuLibsArr = new BiasNUCalibrationLibrary[biasNuLibs.size()];
            biasNuApplicTimes = new long[biasNuLibs.size()];
            for(int i = 0; i < biasNuApplicTimes.length; i++) {
                biasNuLibsArr[i] = biasNuLibs.get(i);
                // Entry i of the times array is the OBMT start of library i, so the two arrays
                // stay aligned by index.
                biasNuApplicTimes[i] = biasNuLibs.get(i).getObmtStartTime();
            }
        }

        this.biasManager = BiasFactory.getNewBiasManager(biasRecs, acShifts, objLogs, biasNuLibsArr, biasNuApplicTimes, job.getBiasMitigationType());
    }

    /**
     * Comparator used to sort observations in order of increasing OBMT time
     * in predicted AF1 (thus increasing TDI1 lines).
     */
    public static final Comparator<BasicObservation> OBS_COMPARATOR_INCR_OBMT = new Comparator<BasicObservation>() {
        @Override
        public int compare(BasicObservation o1, BasicObservation o2) {
            // Compares the AF1 acquisition times as doubles, so equal times give 0 and the sort
            // keeps their relative order.
            return Double.compare(BasicObservationUtils.getAf1AcqObmt(o1), BasicObservationUtils.getAf1AcqObmt(o2));
        }
    };

    private void processAOs(List<AstroObservation> observations) {

        // AF injection period in TDI1 lines, used both to compute the distance to the last
        // injection and to bound it.
        short injPeriod = 2000;
        // Sorts the job's own list in place, so the job sees the new order afterwards.
        Collections.sort(observations, RICHCalibratorProcessor.OBS_COMPARATOR_INCR_OBMT);

        for(AstroObservation obs : observations) {
            // A transit passes if its object type is 2 or 4, or its gClass is below 2; all others
            // are skipped before any strip work.
            boolean preSelected = obs.getObjectType() == 2 || obs.getObjectType() == 4 || obs.getGClass() < 2;
            if(!preSelected) {
                continue;
            }

            long af1Obmt = TransitIdParser.getAf1Obmt(obs);
            long transitId = obs.getTransitId();
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);

            for(CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(obs)) {

                try {
                    // The filter is queried at the AF1 OBMT of the transit for every strip, not at
                    // the time the strip itself was read.
                    if(!this.ciFilter.isRegularCiParam(ccdRow, ccdStrip, af1Obmt)) {
                        continue;
                    }
                    // SM windows are kept only if both their own strip and AF1 have regular
                    // injection parameters at that time.
                    if(ccdStrip.isSm() && !this.ciFilter.isRegularCiParam(ccdRow, CCD_STRIP.AF1, af1Obmt)) {
                        continue;
                    }

                    SwsInfo swsInfo = AstroObservationUtils.getSwsInfo(obs, ccdStrip);
                    
                    boolean hasIntraFieldConflict = AstroObservationUtils.hasIrregularShape(obs);
                    // The missing-sample and CCD-edge checks apply only to gClass above 1; for
                    // gClass 0 and 1 they are treated as false without calling the helpers.
                    boolean hasInterFieldConflict = (obs.getGClass() > 1) && (AstroObservationUtils.hasMissingSamples(obs, ccdStrip));
                    boolean hasAOCSUpdate = AstroObservationUtils.hasAocsUpdate(obs, ccdStrip);
                    boolean atCcdEdge = (obs.getGClass() > 1) && AstroObservationUtils.isWindowAtCcdEdge(obs, ccdStrip, swsInfo);
                    
                    boolean gateInfoRequired = false;
                    
                    // A window moves on only if none of the four conflicts holds and its AF gate
                    // is nominal; every other case skips the strip.
                    if (!hasIntraFieldConflict && !hasInterFieldConflict && !hasAOCSUpdate && !atCcdEdge) {
                        gateInfoRequired =  AstroObservationUtils.getGTDmUtils().hasAfNonNominalGate(obs,ccdStrip.getAfIndex());
                        if(gateInfoRequired) {
                            continue;
                        }                    
                    }
                    else {
                        continue;
                    }
                    int alSamples = swsInfo.getAlSamples();

                    Device dev = Device.of(ccdRow, ccdStrip);

                    short windowAcStart = BasicObservationUtils.getWindowAcCoords(obs, ccdStrip, swsInfo)[0];

                    int distCi = AstroObservationUtils.getSimpleDistToLastCi(obs, ccdStrip, injPeriod);

                    // Skip AF windows whose distance to the last injection is
                    // outside [0,injPeriod-1]:
                    if(ccdStrip.isAf() && ((distCi < 0) || (distCi > injPeriod - 1))) {
                        // The range check applies to AF strips only; SM strips go on whatever
                        // distance was returned.
                        continue;
                    }

                    // Short.MIN_VALUE is the value kept for SM transits.
                    short firstLineNum = Short.MIN_VALUE;

                    if(ccdStrip.isAf()) {
                        // Maps the distance to the last injection onto a first line number: distCi
                        // below 1997 gives distCi + 4, so 10 gives 14 and 1996 gives 2000, while
                        // 1997 to 1999 wrap to 1 to 3, so 1998 gives 2.
                        firstLineNum = (short)(distCi < injPeriod - 3 ? distCi + 4 : (distCi - (injPeriod - 4)));
                    }

                    int[] stripSamples = ObsUtil.getStripSamples(obs, ccdStrip);

                    double[] windowSampleBiases = this.biasManager.getWindowSampleBiases(obs, ccdStrip);
                    // Must be read right after getWindowSampleBiases, since it reports the mode of
                    // the last window the manager processed.
                    BiasMitigationType modeUsed = this.biasManager.getBiasMitigationTypeForLastProcessedWindow();

                    // For AF29 the transit is only kept if the bias manager
                    // processing mode is the same as that requested by the
                    // user, so that stored biases and samples are compatible.
                    if(ccdStrip.isAf29() && (modeUsed != this.job.getBiasMitigationType())) {
                        logger.warn("Skipping transit with bias manager mode " + modeUsed + " instead of requested " + this.job.getBiasMitigationType());
                        continue;
                    }                    
                    
                    // Debiases and converts to 'float' type the measured
                    // samples:
                    float[] debiasedSamplesAdu = new float[stripSamples.length];
                    for(int i = 0; i < debiasedSamplesAdu.length; i++) {
                        // Subtracts the bias sample by sample; the bias array is indexed with the
                        // sample index, so it must be at least as long as the samples.
                        debiasedSamplesAdu[i] = (float)(stripSamples[i] - windowSampleBiases[i]);
                    }

                    // outputObs will be stored in list:
                    RICHCalibrator outputObs = new RICHCalibrator();
                    outputObs.setTransitId(transitId);
                    outputObs.setWinAcStart(windowAcStart);
                    outputObs.setAlSize((byte)alSamples);
                    outputObs.setCcdStrip(ccdStrip);
                    outputObs.setDebiasedSamplesAdu(debiasedSamplesAdu);
                    outputObs.setFirstLineNum(firstLineNum);

                    CCD_GATE[] gates = AstroObservationUtils.getGates(obs, ccdStrip, swsInfo, null);
                    // Takes the middle entry as the central line gate: with 12 gates that is index
                    // 6, with 11 it is index 5.
                    CCD_GATE centralLineGate = gates[gates.length / 2];
                    outputObs.setCentralLineGate(centralLineGate);

                    // The full gate array is stored only when at least one gate differs from the
                    // central one; otherwise the record carries the central gate alone.
                    for(CCD_GATE gate : gates) {
                        if(gate != centralLineGate) {
                            outputObs.setCcdGates(gates);
                            break;
                        }
                    }

                    // Creates the device list on first use, so a device has an entry only if at
                    // least one window for it was kept.
                    List<RICHCalibrator> list = this.calibratorsByDevice.get(dev);
                    if(list == null) {
                        list = new ArrayList<RICHCalibrator>();
                        this.calibratorsByDevice.put(dev, list);
                    }
                    list.add(outputObs);
                }
                catch(GaiaException e) {
                    // Any GaiaException from the helpers drops only this strip of this transit,
                    // logged at debug level; the loop goes on with the next strip.
                    logger.debug("Skipping TransitId " + transitId + " " + ccdStrip + " : ", e);
                }
            }
        }
    }

    private void processPOs(List<PhotoObservation> observations) {
        // XP injection period in TDI1 lines, 5000, used for the distance to the last injection and
        // its range check.
        short injPeriod = 5000;
        Collections.sort(observations, RICHCalibratorProcessor.OBS_COMPARATOR_INCR_OBMT);
        PhotoObservationDmUtils gtDmUtils = PhotoObservationUtils.getGTDmUtils();

        for(PhotoObservation obs : observations) {
            SpObjectType objectType = gtDmUtils.getObjectType(obs);

            // Only CFS/VS objects and transits of gClass 0 are used:
            boolean preSelected = (objectType == SpObjectType.CFS) || (objectType == SpObjectType.VS) || (obs.getGClass() == 0);
            if(!preSelected) {
                continue;
            }
            long transitId = obs.getTransitId();
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
            long af1Obmt = TransitIdParser.getAf1Obmt(obs);

            // Only the BP and RP strips are examined for each photometric transit.
            CCD_STRIP[] xpStrips = new CCD_STRIP[] { CCD_STRIP.BP, CCD_STRIP.RP };

            for(CCD_STRIP ccdStrip : xpStrips) {
                try {
                    if(PhotoObservationUtils.isMissingWindow(obs, ccdStrip)) {
                        continue;
                    }
                    if(!this.ciFilter.isRegularCiParam(ccdRow, ccdStrip, af1Obmt)) {
                        continue;
                    }
                                        
                    boolean hasIntraFieldConflict = PhotoObservationUtils.hasIrregularShape(obs, ccdStrip);
                    // Unlike the astrometric pass, these two checks apply to any gClass above 0.
                    boolean hasInterFieldConflict = (obs.getGClass() > 0) && (PhotoObservationUtils.hasMissingSamples(obs, ccdStrip));
                    boolean hasAOCSUpdate = PhotoObservationUtils.hasAocsUpdate(obs, ccdStrip);

                    SwsInfo swsInfo = PhotoObservationUtils.getSwsInfo(obs, ccdStrip);
                    boolean atCcdEdge = (obs.getGClass() > 0) && PhotoObservationUtils.isWindowAtCcdEdge(obs, ccdStrip, swsInfo);
                    
                    boolean gateInfoRequired = false;
                    
                    // BP and RP each have their own complex-gate test; a window with a complex
                    // gate or any conflict is skipped.
                    if (!hasIntraFieldConflict && !hasInterFieldConflict && !hasAOCSUpdate && !atCcdEdge) {
                    
                        if (ccdStrip.isBp()) {
                            gateInfoRequired = PhotoObservationUtils.getGTDmUtils().hasBpComplexGate(obs);
                        }                        
                        else {
                            gateInfoRequired = PhotoObservationUtils.getGTDmUtils().hasRpComplexGate(obs);                            
                        }                    
                        if(gateInfoRequired) {
                            continue;
                        }                    
                    }                    
                    else {
                        continue;
                    }
                    int alSamples = swsInfo.getAlSamples();

                    Device dev = Device.of(ccdRow, ccdStrip);

                    short windowAcStart = BasicObservationUtils.getWindowAcCoords(obs, ccdStrip, swsInfo)[0];

                    int distCi = PhotoObservationUtils.getSimpleDistToLastCi(obs, ccdStrip, injPeriod);
                    // Checks that the line is in correct range [0,ciPeriod[:
                    if((distCi < 0) || (distCi > injPeriod - 1)) {
                        continue;
                    }

                    // First line number relative to the last injection:
                    short firstLineNum = (short)(distCi < (injPeriod - 3) ? distCi + 4 : distCi - (injPeriod - 4));

                    int[] stripSamples = PhotoObservationUtils.getSamples(obs, ccdStrip);

                    double[] windowSampleBiases = this.biasManager.getWindowSampleBiases(obs, ccdStrip);
                    BiasMitigationType modeUsed = this.biasManager.getBiasMitigationTypeForLastProcessedWindow();
                    // As in processAOs, only transits processed with the
                    // requested bias mitigation mode are kept.
                    if(modeUsed != this.job.getBiasMitigationType()) {
                        logger.warn("Skipping transit with bias manager mode " + modeUsed + " instead of requested " + this.job.getBiasMitigationType());
                        continue;
                    }
                    // Debiases and converts to 'float' type the measured
                    // samples:
                    float[] debiasedSamplesAdu = new float[stripSamples.length];
                    for(int i = 0; i < debiasedSamplesAdu.length; i++) {
                        debiasedSamplesAdu[i] = (float)(stripSamples[i] - windowSampleBiases[i]);
                    }

                    // outputObs will be stored in list:
                    RICHCalibrator outputObs = new RICHCalibrator();
                    outputObs.setTransitId(transitId);
                    outputObs.setWinAcStart(windowAcStart);
                    outputObs.setAlSize((byte)alSamples);
                    outputObs.setCcdStrip(ccdStrip);
                    outputObs.setDebiasedSamplesAdu(debiasedSamplesAdu);
                    outputObs.setFirstLineNum(firstLineNum);

                    // Gates are fetched here without SWS info, unlike the astrometric pass.
                    CCD_GATE[] gates = PhotoObservationUtils.getGates(obs, ccdStrip, null);
                    CCD_GATE centralLineGate = gates[gates.length / 2];
                    outputObs.setCentralLineGate(centralLineGate);

                    for(CCD_GATE gate : gates) {
                        if(gate != centralLineGate) {
                            outputObs.setCcdGates(gates);
                            break;
                        }
                    }

                    List<RICHCalibrator> list = this.calibratorsByDevice.get(dev);
                    if(list == null) {
                        list = new ArrayList<RICHCalibrator>();
                        this.calibratorsByDevice.put(dev, list);
                    }
                    list.add(outputObs);

                }
                catch(GaiaException e) {
                    // A GaiaException drops only this XP strip of the transit; the other strip and
                    // later transits are still processed.
                    logger.debug("Skipping TransitId " + transitId + " " + ccdStrip + " : ", e);
                }
            }
        }

    }

}
