/*
 * Turns a job's astrometric and photometric observations into NUCalibrator records, grouped by
 * device, all during construction. The constructor first builds a bias manager from the job's bias
 * records, bias non-uniformity libraries, object logs and AC shifts. It then loads CI parameters
 * for every CCD row into a filter and creates one readout reconstructor per SM, AF and XP strip,
 * and only then runs processAOs and processPOs, which need all three. Each window goes through a
 * chain of rejection tests, gets its predicted biases, and has each TDI line rebuilt from bias-NU
 * commands to get glitch timings. A window is kept only when two AC-adjacent matched samples in
 * some AL line show different last-glitch numbers; kept records collect in calibratorsByDevice,
 * which getCalibrators returns.
 */
package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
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
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibrator;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibratorJob;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.ccd.processor.RICHCalibratorProcessor;
import gaia.cu5.caltools.ccd.util.NonNominalCiParamFilter;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for the generation of {@link NUCalibrator}.
 */
public class NUCalibratorProcessor {

    protected static final Logger logger = LoggerFactory.getLogger( NUCalibratorProcessor.class );
    
    /**
     * Assigned once by prepareBiasManager before any observation is processed. It supplies
     * per-sample biases and the bias-NU commands for each TDI line. It also reports the mitigation
     * type of the window it processed last, so that query must come right after
     * getWindowSampleBiases.
     */
    private BiasManager biasManager;

    /**
     * Built from the CI parameters of every CCD row; decides whether a row, strip and AF1 OBMT
     * fall under regular CI parameters.
     */
    private final NonNominalCiParamFilter ciFilter;
    /**
     * EnumMap, so iteration follows Device enum order; lists are created only when a device gets
     * its first record, and each list holds astrometric records before photometric ones, each
     * group in increasing OBMT order.
     */
    private final Map<Device, List<NUCalibrator>> calibratorsByDevice;
    /**
     * Indexed by CCD strip number and sized to RP's number plus one; only SM, AF and XP slots are
     * filled. One instance per strip is shared by every row and observation, so each calculate
     * call replaces the timings of the previous one.
     */
    private final ReadoutReconstructor[] readoutReconByStripNum;
    private final NUCalibratorJob job;
    
    /**
     * All work happens here; the calls below must stay in this order because processAOs and
     * processPOs read biasManager, ciFilter and the reconstructors.
     */
    public NUCalibratorProcessor(NUCalibratorJob job) throws GaiaException {

        this.job = job;
        
        calibratorsByDevice = new EnumMap<Device, List<NUCalibrator>>( Device.class );
        
        // Prepare BiasManager 
        prepareBiasManager(job);
        
        // Identify non-nominal CI parameters
        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();        
        // CI parameters from every CCD row are pooled, each covering the span from the approximate
        // OBMT of revolution 300 up to Long.MAX_VALUE.
        List<CiParam> cis = new ArrayList<CiParam>();
        for ( CCD_ROW ccdRow: CCD_ROW.values() ){
            cis.addAll( cdbManager.getVpuParameter( CiParam.class, ccdRow, TimeUtil.getApproxObmtNsFromRev( 300.0 ), Long.MAX_VALUE ) ); }
        ciFilter = new NonNominalCiParamFilter( cis );

        
        // Create readout reconstructors for each ccd strip
        readoutReconByStripNum = new ReadoutReconstructor[CCD_STRIP.RP.getCcdStripNumber() + 1];
        // Each reconstructor takes the instrument of ROW1 for its strip, and the same instance
        // then serves all rows of that strip.
        for (CCD_STRIP ccdStrip : CCD_STRIP.values()) {
            if (ccdStrip.isSmOrAf() || ccdStrip.isXp()) {
                readoutReconByStripNum[ccdStrip.getCcdStripNumber()] = 
                        new ReadoutReconstructorImpl(ccdStrip.getInstrument(CCD_ROW.ROW1), ccdStrip,
                        false, false);
            }
        }
       
        // Process Astrometric Observations
        processAOs(job.getAos());
        
        // Process Photometric Observations
        processPOs(job.getPos());
        
    }
    
    /**
     * Returns the live internal map rather than a copy, so callers share its lists.
     */
    public Map<Device, List<NUCalibrator>> getCalibrators() { return calibratorsByDevice; }
    
    /**
     * Copies the libraries into an array in list order and takes each one's OBMT start time as its
     * applicability time at the same index. A null library list passes two null arrays to the
     * factory; an empty list passes two zero-length arrays.
     */
    private void prepareBiasManager(NUCalibratorJob job) throws GaiaException {
        
        List<BiasRecordDt> biasRecs = job.getBiasRecs();
        List<BiasNUCalibrationLibrary> biasNuLibs = job.getBiasNuLibs();
        List<ObjectLogAFXP> objLogs = job.getObjLogs();
        List<AcShifts> acShifts = job.getAcShifts();
        
        BiasNUCalibrationLibrary[] biasNuLibsArr = null;
        long[] biasNuApplicTimes = null;
        
        if (biasNuLibs != null) {
            biasNuLibsArr = new BiasNUCalibrationLibrary[biasNuLibs.size()];            
            biasNuApplicTimes = new long[biasNuLibs.size()];
            for (int i=0; i<biasNuApplicTimes.length; i++) {
                biasNuLibsArr[i] = biasNuLibs.get(i);
                biasNuApplicTimes[i] = biasNuLibs.get(i).getObmtStartTime();            
            }                    
        }
        this.biasManager = BiasFactory.getNewBiasManager( 
                biasRecs, acShifts, objLogs, biasNuLibsArr, biasNuApplicTimes, job.getBiasMitigationType() );                   
    }

    /**
     * Filters, debiases and reconstructs each astrometric window strip by strip, adding selected
     * ones to calibratorsByDevice.
     */
    private void processAOs( List<AstroObservation> observations ) {
        
        // CI period used both for the distance-to-last-CI check and for wrapping firstLineNum.
        final short injPeriod = 2000;

        // Sorts the caller's list in place by increasing OBMT, so the job's list is reordered.
        Collections.sort(observations, RICHCalibratorProcessor.OBS_COMPARATOR_INCR_OBMT );
        
        for (AstroObservation obs : observations) {
            
            // Select object types 2 and 4 and observations with GClass < 2
            final boolean preSelected = (obs.getObjectType() == 2) || (obs.getObjectType() == 4) || (obs.getGClass() < 2 );                        
            if (!preSelected) {
                continue;            
            }
            
            // The CCD row comes from the transit id, and the AF1 OBMT is the time used for the CI
            // lookup of every strip of this observation.
            final long af1Obmt = TransitIdParser.getAf1Obmt( obs );
            final long transitId = obs.getTransitId();            
            final CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );

            // For each observed strip which is a science strip...
            for (CCD_STRIP ccdStrip: ObsUtil.getObservedCcdStrips(obs)) {
                
                // A GaiaException from any step below drops only this strip of this observation;
                // processing then moves on to the next strip.
                try {                       
                    // Exclude AF1 and non-nominal CI parameters
                    if ( ccdStrip.isAf1() ) {
                        continue;
                    }
                    // The CI filter is always queried at the AF1 OBMT, whichever strip is being
                    // handled.
                    if ( !ciFilter.isRegularCiParam(ccdRow, ccdStrip, af1Obmt ) ) {
                        continue;
                    }
                    // SM nominal => need to check CI parameters on AF1 strip as well
                    if ( ccdStrip.isSm() ) {
                        if ( !ciFilter.isRegularCiParam( ccdRow, CCD_STRIP.AF1, af1Obmt ) ) {
                            continue;
                        }                                                    
                    }
                    
                    final SwsInfo swsInfo = AstroObservationUtils.getSwsInfo( obs, ccdStrip);
                    
                    // If the observation is not regular within the field, skip it. 
                    final boolean hasIntraFieldConflict = 
                            AstroObservationUtils.hasIrregularShape(obs);
                                            
                    // If the observation has missing samples within the AL line, skip it.
                    final boolean hasInterFieldConflict = (obs.getGClass()>1) ? 
                            AstroObservationUtils.hasMissingSamples( obs, ccdStrip ) : false;
                            
                    // If an AOCS correction was applied within the field, skip it.
                    final boolean hasAOCSUpdate = AstroObservationUtils.hasAocsUpdate( obs, ccdStrip );
                    
                    // If window is at CCD edge, skip it.
                    final boolean atCcdEdge = (obs.getGClass()>1) ?
                            AstroObservationUtils.isWindowAtCcdEdge( obs, ccdStrip, swsInfo )
                            : false;
                                        
                    if ( hasIntraFieldConflict || hasInterFieldConflict  || hasAOCSUpdate  || atCcdEdge) {
                        continue;
                    }
                    
                    // Check if non-nominal gate available
                    final boolean gateInfoRequired = AstroObservationUtils.getGTDmUtils().hasAfNonNominalGate( obs, ccdStrip.getAfIndex() );
                    if (gateInfoRequired) {
                        continue;
                    }
                                        
                    final int alSamples = swsInfo.getAlSamples();
                    final Device dev = Device.of( ccdRow, ccdStrip );
                    // Only the first element of the AC coordinates is used, as the window's AC
                    // start.
                    final short windowAcStart = BasicObservationUtils.getWindowAcCoords( obs, ccdStrip, swsInfo )[0];                            
                    
                    // For AF strips distCi must lie in 0..1999; SM windows skip this range test.
                    final int distCi = AstroObservationUtils.getSimpleDistToLastCi( obs, ccdStrip, injPeriod);
                    // Only keep AF windows with a valid distance to the last charge injection
                    if ( ccdStrip.isAf() && ( ( distCi < 0 ) || ( distCi>injPeriod - 1 ) ) ) {
                        continue;                       
                    }
                        
                    short firstLineNum = Short.MIN_VALUE; 
                    if ( ccdStrip.isAf() ) {
                        // Maps distCi to a line number from 1 to 2000, four lines ahead with
                        // wrap-around. For example, distCi 10 gives 14, distCi 1996 gives 2000,
                        // distCi 1997 gives 1 and distCi 1999 gives 3. SM windows keep the
                        // Short.MIN_VALUE sentinel.
                        firstLineNum = (short) ((distCi < injPeriod - 3) ? distCi + 4 : distCi - (injPeriod - 4));                        
                    }
                    
                    final int[] stripSamples = ObsUtil.getStripSamples(obs, ccdStrip);
                    final double[] windowSampleBiases = biasManager.getWindowSampleBiases( obs, ccdStrip );
                    // The mode must be read right after getWindowSampleBiases, since it describes
                    // the most recently processed window.
                    BiasMitigationType modeUsed = biasManager.getBiasMitigationTypeForLastProcessedWindow();
                    // Check that the bias manager used the requested mitigation type
                    if ( modeUsed != job.getBiasMitigationType() ) {
                        logger.warn("Skipping transitId " + transitId + " " + ccdStrip.getLeftName() + 
                            " with bias manager mode " + modeUsed + " instead of requested " +
                            job.getBiasMitigationType());
                        continue;
                    }
                    
                    // Raw sample minus predicted bias for each sample, narrowed to float.
                    final float[] debiasedSamplesAdu = new float[stripSamples.length];
                    for (int i=0; i < debiasedSamplesAdu.length; i++) {
                        debiasedSamplesAdu[i] = (float)(stripSamples[i] - windowSampleBiases[i]);
                    }
                    
                    ReadoutReconstructor readoutRecon = readoutReconByStripNum[ccdStrip.getCcdStripNumber()];
                    
                    final long[] windowAlCoords = BasicObservationUtils.getWindowAlCoords(obs, ccdStrip, SamplingStrategy.TRANSMITTED, swsInfo );
                    final long windowStartIncTdi = windowAlCoords[0];
                    final int acSamples = swsInfo.getAcSamples();
                    final int acSampleSize = swsInfo.getAcSampleSize();
                    // One entry per window sample in AL-major order; samples with no matching
                    // command keep 0.
                    final int[] timingEnds = new int[stripSamples.length];

                    /* Store the number of samples since the last glitch for each AL line */
                    final byte[] firstNSamplesSinceGlitch = new byte[alSamples];
                    boolean selected = false;
                    
                    for (int alIdx = 0; alIdx < alSamples; alIdx ++) {
                        // Each AL line sits alSampleSize TDI lines after the previous one, e.g.
                        // start 1000, sample size 2, alIdx 3 gives TDI 1006.
                        final long lineTdi = windowStartIncTdi + alIdx * swsInfo.getAlSampleSize();
                        final List<Command> commandsForTdiLine = biasManager.getEncapsulatedBiasNuManager().getCommandsForTdiLine(dev, lineTdi);
                        if (commandsForTdiLine.size() == 0) {
                            /* No commands found for this TDI line */ 
                            continue;
                        }
                                                
                        // calculate must run before getTimings, and timings must be read before
                        // the next calculate on this shared reconstructor. Row 0 feeds the glitch
                        // numbers below, and row 1 feeds the timing ends; both are indexed by
                        // command position.
                        readoutRecon.calculate( commandsForTdiLine );
                        final int[][] timings = readoutRecon.getTimings();
                        // Looks up a command by its AC start; if two commands share an AC start,
                        // the later index wins.
                        final Map<Short,Integer> comIdxByAcStart = new TreeMap<Short,Integer>();
                        for ( int comIdx = 0; comIdx < commandsForTdiLine.size(); comIdx++ ) {
                            comIdxByAcStart.put( commandsForTdiLine.get( comIdx ).getSampleAcStart(), comIdx );
                        }

                        /* For each window line we store the count of samples after the integration of a nominal glitch */
                        firstNSamplesSinceGlitch[alIdx] = getFirstNSampleSinceGlitch( commandsForTdiLine, timings, transitId );
                        
                        // -128 marks that no earlier matched sample exists in this AL line. It is
                        // reset per line, so glitch numbers are only compared within one line.
                        byte prevGlitchNum = -128;
                        byte glitchNum = -128;        
                        
                        for (int acIdx = 0; acIdx < acSamples; acIdx ++) {
                            // Row-major index, e.g. acSamples 12, alIdx 2, acIdx 5 gives 29.
                            final int idx = alIdx * acSamples + acIdx;
                            final short sampleAcStart = (short)(windowAcStart + acIdx * acSampleSize);
                            final Integer comIdx = comIdxByAcStart.get(sampleAcStart);
                            // A sample whose AC start matches no command is skipped and does not
                            // update prevGlitchNum, so the next matched sample is compared with
                            // the last matched one.
                            if (comIdx == null) {
                                /* No command found for this sample */
                                continue; 
                            }
                            glitchNum = (byte)BiasNonUniformityUtils.lastGlitch(timings[0][comIdx]);

                            // Select TransitId that has at least two different glitchNum values in the set of samples AL lines
                            if (prevGlitchNum != -128) {
                                if ( glitchNum != prevGlitchNum ) {
                                    // Once set, selected stays true for the whole window.
                                    selected = true;
                                }
                            }
                            prevGlitchNum = glitchNum;
                            timingEnds[idx] = timings[1][comIdx];
                        }
                    }
                    
                    if (selected) {
                        final NUCalibrator outputObs = new NUCalibrator();                        
                        outputObs.setTransitId( transitId );
                        outputObs.setWinAcStart( windowAcStart );
                        // alSamples is narrowed to a byte here.
                        outputObs.setAlSize( (byte)alSamples );
                        outputObs.setCcdStrip( ccdStrip );
                        outputObs.setFirstLineNum( firstLineNum );
                        // Raw samples are stored; the predicted biases go in a separate field
                        // below.
                        outputObs.setSamplesAdu( stripSamples );
                        
                        outputObs.setFirstNSamplesSinceGlitch( firstNSamplesSinceGlitch );
                        
                        // Predicted biases are narrowed from double to float.
                        outputObs.setPredBiasAdu( ArrayUtil.doubleToFloatArray( windowSampleBiases ) );
                        outputObs.setTimingEnds( timingEnds );
                       
                        final CCD_GATE[] gates = AstroObservationUtils.getGates(obs, ccdStrip, swsInfo, null);
                        // The middle element is taken as the central gate, e.g. index 2 for both 5
                        // and 4 gates. The full gate array is stored only when at least one gate
                        // differs from it.
                        final CCD_GATE centralLineGate = gates[gates.length/2];
                        outputObs.setCentralLineGate( centralLineGate );
                        for (CCD_GATE gate: gates) {
                            if (gate != centralLineGate) {
                                outputObs.setCcdGates( gates );
                                break;
                            }
                        }
                                                
                        // Creates the device list on first use.
                        List<NUCalibrator> list = calibratorsByDevice.get( dev );
                        if (list == null) {
                            list = new ArrayList<NUCalibrator>();
                            calibratorsByDevice.put( dev, list );
                        }
                        list.add( outputObs );
                    }
                    
                } catch ( GaiaException e ) {
                    // Skips are logged at debug level together with the exception.
                    logger.debug( "Skipping TransitId " + transitId
                            + " " + ccdStrip + " : ", e );
                }
            }
        }   
    }
    
    /**
     * Counterpart of processAOs for photometric observations.
     */
    private void processPOs( List<PhotoObservation> observations ) {

        // CI period used for the XP windows, in both the distance check and the wrap of
        // firstLineNum.
        final short injPeriod = 5000;
        // Sorts the caller's list in place by increasing OBMT.
        Collections.sort( observations, RICHCalibratorProcessor.OBS_COMPARATOR_INCR_OBMT );

        final PhotoObservationDmUtils gtDmUtils = PhotoObservationUtils.getGTDmUtils();
        
        for ( PhotoObservation obs : observations ) {
            
            final SpObjectType objectType = gtDmUtils.getObjectType( obs );
            
            // Besides CFS and VS objects, also keep observations with GClass 0.
            final boolean preSelected = ( objectType == SpObjectType.CFS ) || ( objectType == SpObjectType.VS ) || ( obs.getGClass() == 0 );
            
            if ( !preSelected ) {
                continue;          
            }
            
            final long transitId = obs.getTransitId();

            final CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
            final long af1Obmt = TransitIdParser.getAf1Obmt( obs );

            // Only the BP and RP strips of each observation are examined.
            for ( CCD_STRIP ccdStrip : new CCD_STRIP[] { CCD_STRIP.BP, CCD_STRIP.RP } ) {
                try {

                    // A whole window can be missing in each strip.
                    if ( PhotoObservationUtils.isMissingWindow( obs, ccdStrip ) ) {
                        continue;
                    }

                    // This also applies to XP strips
                    if ( !ciFilter.isRegularCiParam( ccdRow, ccdStrip, af1Obmt ) ) {
                        continue;
                    }

                    // If the window shape is irregular, skip it.
                    final boolean hasIntraFieldConflict = PhotoObservationUtils.hasIrregularShape( obs, ccdStrip );

                    // If the observation has missing samples within the AL line, skip it.
                    final boolean hasInterFieldConflict = (
                            obs.getGClass() > 0 )
                                    ? PhotoObservationUtils.hasMissingSamples( obs, ccdStrip ) : false;

                    final boolean hasAOCSUpdate = PhotoObservationUtils.hasAocsUpdate( obs, ccdStrip );
                    
                    final SwsInfo swsInfo =  PhotoObservationUtils.getSwsInfo(obs, ccdStrip);
                    
                    final boolean atCcdEdge = (obs.getGClass() > 0) ? 
                            PhotoObservationUtils.isWindowAtCcdEdge(obs, ccdStrip, swsInfo ) : false;
                    
                    if ( hasIntraFieldConflict || hasInterFieldConflict || hasAOCSUpdate || atCcdEdge) {
                        continue;
                    }

                    // Check if non-nominal gate is available
                    boolean gateInfoRequired = false;
                    // BP and RP each have their own complex-gate test; either one being true drops
                    // the window.
                    if ( ccdStrip.isBp() ) {
                        gateInfoRequired = (PhotoObservationUtils.getGTDmUtils().hasBpComplexGate( obs ));
                    } else {
                        gateInfoRequired = (PhotoObservationUtils.getGTDmUtils().hasRpComplexGate( obs ));
                    }
                    if ( gateInfoRequired ) {
                        continue;
                    }

                    final int alSamples = swsInfo.getAlSamples();
                    final Device dev = Device.of( ccdRow, ccdStrip );
                    final short windowAcStart = BasicObservationUtils.getWindowAcCoords( obs, ccdStrip, swsInfo )[0];
                                        
                    // Unlike the astrometric path, the range 0..4999 is enforced for every XP
                    // window.
                    final int distCi = PhotoObservationUtils.getSimpleDistToLastCi( obs, ccdStrip, injPeriod);
                    // Only keep windows with a valid distance to the last charge injection
                    if (  ( distCi < 0 ) || ( distCi>injPeriod - 1 ) ) {
                        continue;                       
                    }                    
                    // Same wrap as the AF case, with period 5000: distCi 0 gives 4, distCi 4996
                    // gives 5000 and distCi 4998 gives 2.
                    final short firstLineNum = (short) ( ( distCi < injPeriod - 3 ) ? distCi + 4 : distCi - (injPeriod - 4) );                    

                    final int[] stripSamples = PhotoObservationUtils.getSamples( obs, ccdStrip );
                    // The mitigation-type check below depends on this call having just been made.
                    final double[] windowSampleBiases = biasManager.getWindowSampleBiases( obs, ccdStrip );
                    BiasMitigationType modeUsed = biasManager.getBiasMitigationTypeForLastProcessedWindow();
                    // Check that the bias manager used the requested mitigation type
                    if ( modeUsed != job.getBiasMitigationType() ) {
                        logger.warn("Skipping transitId " + transitId + " " + ccdStrip.getLeftName() + 
                            " with bias manager mode " + modeUsed + " instead of requested " +
                            job.getBiasMitigationType());
                        continue;
                    }
                    
                    final float[] debiasedSamplesAdu = new float[stripSamples.length];
                    for ( int i = 0; i < debiasedSamplesAdu.length; i++ ) {
                        debiasedSamplesAdu[i] = (float) ( stripSamples[i] - windowSampleBiases[i] );
                    }

                    ReadoutReconstructor readoutRecon = readoutReconByStripNum[ccdStrip.getCcdStripNumber()];

                    final long[] windowAlCoords = BasicObservationUtils.getWindowAlCoords( obs, ccdStrip, SamplingStrategy.TRANSMITTED, swsInfo );
                    final long windowStartIncTdi = windowAlCoords[0];
                    final int acSamples = swsInfo.getAcSamples();
                    final int acSampleSize = swsInfo.getAcSampleSize();
                    final int[] timingEnds = new int[stripSamples.length];

                    /* Store the number of samples since the last glitch for each AL line, using the first line of its macro sample */
                    final byte[] firstNSamplesSinceGlitch = new byte[alSamples]; 
                    boolean selected = false;

                    for ( int alIdx = 0; alIdx < alSamples; alIdx++ ) {
                        // Every AL line in a macro sample uses the TDI of that macro sample's
                        // first line. For example, with macro size 3 and AL sample size 1, alIdx 4
                        // gives macroAlIdx 1 and TDI start + 3. Reconstruction still runs once per
                        // AL line.
                        final int macroAlIdx = alIdx / swsInfo.getMacroSampleSize() ;
                        final long lineTdi = windowStartIncTdi + macroAlIdx * swsInfo.getMacroSampleSize() * swsInfo.getAlSampleSize();
                        final List<Command> commandsForTdiLine = biasManager.getEncapsulatedBiasNuManager().getCommandsForTdiLine( dev, lineTdi );
                        if ( commandsForTdiLine.size() == 0 ) {
                            continue;
                        }

                        readoutRecon.calculate( commandsForTdiLine );
                        final int[][] timings = readoutRecon.getTimings();
                        // Later commands with a duplicate AC start overwrite earlier ones.
                        final Map<Short, Integer> comIdxByAcStart = new TreeMap<Short, Integer>();
                        for ( int comIdx = 0; comIdx < commandsForTdiLine.size(); comIdx++ ) {
                            comIdxByAcStart.put( commandsForTdiLine.get( comIdx ).getSampleAcStart(), comIdx );
                        }

                        /* For each window line we store the count of samples after the integration of a nominal glitch */
                        firstNSamplesSinceGlitch[alIdx] = getFirstNSampleSinceGlitch( commandsForTdiLine, timings, transitId );
                        
                        // Sentinel reset for each AL line, as in the astrometric path.
                        byte prevGlitchNum = -128;
                        byte glitchNum = -128;

                        for ( int acIdx = 0; acIdx < acSamples; acIdx++ ) {
                            // Row-major sample index into timingEnds.
                            final int idx = alIdx * acSamples + acIdx;
                            final short sampleAcStart = (short) ( windowAcStart + acIdx * acSampleSize );
                            final Integer comIdx = comIdxByAcStart.get( sampleAcStart );
                            if ( comIdx == null ) {
                                continue; 
                            }
                            
                            // Select TransitId that has at least two different glitchNum values in the set of samples AL lines
                            glitchNum = (byte) BiasNonUniformityUtils.lastGlitch( timings[0][comIdx] );
                            if ( prevGlitchNum != -128 ) {
                                if ( glitchNum != prevGlitchNum ) {
                                    selected = true;
                                }
                            }                            
                            prevGlitchNum = glitchNum;
                            timingEnds[idx] = timings[1][comIdx];
                        }
                    }

                    if ( selected ) {
                        final NUCalibrator outputObs = new NUCalibrator();
                        outputObs.setTransitId( transitId );
                        outputObs.setWinAcStart( windowAcStart );
                        outputObs.setAlSize( (byte) alSamples );
                        outputObs.setCcdStrip( ccdStrip );
                        outputObs.setFirstLineNum( firstLineNum );
                        outputObs.setSamplesAdu( stripSamples );
                        
                        outputObs.setFirstNSamplesSinceGlitch( firstNSamplesSinceGlitch );

                        outputObs.setPredBiasAdu( ArrayUtil.doubleToFloatArray( windowSampleBiases ) );
                        outputObs.setTimingEnds( timingEnds );

                        // Gate lookup for photometric windows takes no SWS info.
                        final CCD_GATE[] gates = PhotoObservationUtils.getGates( obs, ccdStrip, null );
                        final CCD_GATE centralLineGate = gates[gates.length / 2];
                        outputObs.setCentralLineGate( centralLineGate );
                        for ( CCD_GATE gate : gates ) {
                            if ( gate != centralLineGate ) {
                                outputObs.setCcdGates( gates );
                                break;
                            }
                        }

                        List<NUCalibrator> list = calibratorsByDevice.get( dev );
                        if ( list == null ) {
                            list = new ArrayList<NUCalibrator>();
                            calibratorsByDevice.put( dev, list );
                        }
                        list.add( outputObs );

                    }

                } catch ( GaiaException e ) {
                    logger.debug( "Skipping TransitId " + transitId
                            + " " + ccdStrip + " : ", e );
                }
            }

        }
    }
    
    /**
     * Finds, for the command of this transit, how many consecutive commands in the TDI line share
     * its last-glitch number, counting itself. Glitch numbers come from row 1 of the timings, the
     * timing ends. For example, glitch numbers 3,3,5,5,5 give counts 1,2,1,2,3, and a match at
     * index 3 returns 2. It returns -128 when no command carries the transit id.
     */
    private byte getFirstNSampleSinceGlitch( List<Command> commandsForTdiLine, int[][] timings, long transitId ) {
        
        final byte[] linePrevGlitchNums = new byte[commandsForTdiLine.size()];
        
        // Iterates over the timing-end row while the array is sized by the command count, so the
        // two lengths are expected to agree.
        for ( int i = 0; i < timings[1].length ; i++ ) {            
            linePrevGlitchNums[i] = (byte) BiasNonUniformityUtils.lastGlitch( timings[1][i] );            
        }
        
        final byte[] lineNSamplesSinceGlitch = new byte[linePrevGlitchNums.length];
        
        byte count = 0;
        byte curGNum = 0;
        // A run restarts at 1 whenever the glitch number changes; starting curGNum at 0 still
        // yields 1 for the first command.
        for ( int i = 0; i < lineNSamplesSinceGlitch.length; i++ ) {
                if (linePrevGlitchNums[i] == curGNum) {
                        count++;
                } else {
                        count = 1;
                        curGNum = linePrevGlitchNums[i];
                }
                lineNSamplesSinceGlitch[i] = count;
        }
                
        byte firstNSampleSinceGlitch = -128;
        for ( int comIdx = 0; comIdx < commandsForTdiLine.size(); comIdx++ ) {
            // The first command whose transit id matches decides the result.
            if ( commandsForTdiLine.get( comIdx ).getTransiId() == transitId ) {
                return lineNSamplesSinceGlitch[comIdx];
            }
        }
        
        return firstNSampleSinceGlitch;         
    }

}
