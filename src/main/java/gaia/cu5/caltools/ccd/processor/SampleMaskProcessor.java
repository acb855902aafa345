package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.algo.SourceClassification;
import gaia.cu5.caltools.ccd.algo.SourceDetectorWatershedSegmentation;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.dm.Sample;
import gaia.cu5.caltools.ccd.dm.Source;
import gaia.cu5.caltools.ccd.handler.CcdHealthLibraryHandler;
import gaia.cu5.caltools.ccd.handler.CcdSaturationLibraryHandler;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.CcdManager;
import gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager;
import gaia.cu5.caltools.ccd.util.BloomingMasker;
import gaia.cu5.caltools.ccd.util.CCDDefectMasker;
import gaia.cu5.caltools.ccd.util.FittingUtil;
import gaia.cu5.caltools.ccd.util.GateOverspillMasker;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.ccd.util.SampleMaskUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.interpolation.AkimaOneDInterpolator;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class is responsible for computing masks for sample subwindows.
 * <p>
 */
public class SampleMaskProcessor {
    
    /**
     * Logger;
     */
    protected static final Logger logger = LoggerFactory.getLogger( SampleMaskProcessor.class.getCanonicalName() );

    private final CcdHealthLibManager healthLibManager;
    
    private final CcdSaturationLibManager satLibManager;

    private final SourceDetectorWatershedSegmentation sourceDetector = new SourceDetectorWatershedSegmentation();
    
    /**
     * Map of the behaviour of the sample subwindows for Dead Columns.
     */
    private Map< Pair< CCD_STRIP, Byte >, WindowSampleMask > deadColBehaviourMap;
    
    /**
     * Map of the behaviour of the sample subwindows for Hot Columns.
     */
    private Map< Pair< CCD_STRIP, Byte >, WindowSampleMask > hotColBehaviourMap;
    
    /**
     * Map of the behaviour of the sample subwindows for bias mismatches.
     */
    private Map< Pair< CCD_STRIP, Byte >, WindowSampleMask > belowBiasBehaviourMap;
    
    /**
     * Map of the behaviour of the sample subwindows for non-linearity.
     */
    private Map< Pair< CCD_STRIP, Byte >, WindowSampleMask > nonLinBehaviourMap;
    
    /**
     * Map of the behaviour of the sample subwindows for saturation.
     */
    private Map< Pair< CCD_STRIP, Byte >, WindowSampleMask > satBehaviourMap;
    
    /**
     * Map of the dark signal threshold for each device 
     */
    private Map< Device, Double > darkSignalThresMap;
    
    /**
     * Configuration file that indicates how the sample subwindows must be analyzed.
     */
    private final String baseConfigStr = "gaia.cu5.caltools.ccd.config.SampleMaskConfiguration";

    /**
     * Samples lying below bias by more than this factor times the read-out noise are masked.
     **/
    private double belowBiasMaskingRonFactor;
    
    /**
     * Flag indicating whether a saturation library manager is available.
     */
    private boolean satManagerPresent;

    /**
     * Gate Overspill
     */
    private GateOverspillMasker gosMasker;
    
    /**
     * CCD defects
     */
    private CCDDefectMasker ccdDefectMasker;
    
    /**
     * Blooming
     */
    private BloomingMasker bloomMasker;
    private final boolean maskBlooming = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ccd.processor.SampleMaskProcessor.maskBlooming");
    
    /**
     * Constructor.
     * 
     * @param ccdManager
     *            the CCD manager providing the health and saturation library managers
     */
    public SampleMaskProcessor( CcdManager ccdManager ) {
        healthLibManager = ccdManager.getHealthLibManager();
        satLibManager = ccdManager.getSatLibManager();
        init(true);
    }
    
    /**
     * Constructor.
     * 
     * @param chManager
     *            the CCD health library manager
     */
    public SampleMaskProcessor(CcdHealthLibManager chManager) {        
        healthLibManager = chManager;
        satLibManager = null;
        init(false);
    }
    
    private void init(boolean satManagerPresent) {
        
        this.satManagerPresent = satManagerPresent;

        initBehaviourMaps();
        initThresholdMaps();  
        belowBiasMaskingRonFactor = PropertyLoader.getPropertyAsDouble( 
                "gaia.cu5.caltools.ccd.config.SampleMaskConfiguration.belowBiasRonFactor" );
        
        gosMasker = new GateOverspillMasker();
        ccdDefectMasker = new CCDDefectMasker();
        
        if ( maskBlooming ){
            bloomMasker = new BloomingMasker();
        }
    }
    
    /**
     * Reads in the behaviour for sample subwindows of given instrument and
     * spectrophotometric class.
     */
    private void initBehaviourMaps() {
        
        deadColBehaviourMap = new HashMap<Pair<CCD_STRIP, Byte>, WindowSampleMask>();
        hotColBehaviourMap = new HashMap<Pair<CCD_STRIP, Byte>, WindowSampleMask>();
        belowBiasBehaviourMap = new HashMap<Pair<CCD_STRIP, Byte>, WindowSampleMask>();
        nonLinBehaviourMap = new HashMap<Pair<CCD_STRIP, Byte>, WindowSampleMask>();
        satBehaviourMap = new HashMap<Pair<CCD_STRIP, Byte>, WindowSampleMask>();
        
        // loop over instruments (including XP) to load configuration
        for( CCD_STRIP ccdStrip : CCD_STRIP.values() ) {
            if ( !( ccdStrip.isSm() || ccdStrip.isAf() || ccdStrip.isXp() ) ) { continue; }
            
            // SP1 classes 0 to 3 are loaded for every SM, AF and XP strip. processWindow looks the
            // maps up with the window's own SP1 class, so a class outside 0 to 3 yields null
            // behaviours.
            for ( byte sp1Class=0; sp1Class<4; sp1Class++ ) {

                String paramInst = getParameterInstName( ccdStrip );
                String mode = getParameterMode( ccdStrip, sp1Class );
                String baseParamName = baseConfigStr + "." + paramInst + "." + mode;
                
                // read in the behaviour for dead columns.
                WindowSampleMask deadColValue = WindowSampleMask.CONTAMINATED;
                String deadColParam = baseParamName + ".deadColumns";
                if( PropertyLoader.isDefined( deadColParam ) ) {
                    // valueOf throws IllegalArgumentException if the property is not an exact
                    // WindowSampleMask constant name.
                    deadColValue = WindowSampleMask.valueOf( PropertyLoader.getProperty( deadColParam ) );
                }
                deadColBehaviourMap.put( new ImmutablePair<CCD_STRIP, Byte>( ccdStrip, sp1Class ), deadColValue );
                
                // read in the behaviour for hot columns.
                WindowSampleMask hotColValue = mode.contains( "HighRes" ) ? WindowSampleMask.DISCARD : WindowSampleMask.CONTAMINATED;
                String hotColParam = baseParamName + ".hotColumns";
                if( PropertyLoader.isDefined( hotColParam ) ) {
                    hotColValue = WindowSampleMask.valueOf( PropertyLoader.getProperty( hotColParam ) );
                }
                hotColBehaviourMap.put( new ImmutablePair<CCD_STRIP, Byte>( ccdStrip, sp1Class ), hotColValue );
                
                // read in the behaviour below bias.
                WindowSampleMask belowBiasValue = WindowSampleMask.UNKNOWN;
                String belowBiasPar = baseParamName + ".belowBias";
                if( PropertyLoader.isDefined( belowBiasPar ) ) {
                    belowBiasValue = WindowSampleMask.valueOf( PropertyLoader.getProperty( belowBiasPar ) );
                }
                belowBiasBehaviourMap.put( new ImmutablePair<CCD_STRIP, Byte>( ccdStrip, sp1Class ), belowBiasValue );
                
                // read in the behaviour for non-linearity.
                WindowSampleMask nonLinValue = WindowSampleMask.CONTAMINATED;
                String nonLinPar = baseParamName + ".nonLinearity";
                if( PropertyLoader.isDefined( nonLinPar ) ) {
                    nonLinValue = WindowSampleMask.valueOf( PropertyLoader.getProperty( nonLinPar ) );
                }
                nonLinBehaviourMap.put( new ImmutablePair<CCD_STRIP, Byte>( ccdStrip, sp1Class ), nonLinValue );

                // read in the behaviour for saturation.
                WindowSampleMask satValue = WindowSampleMask.DISCARD;
                String satPar = baseParamName + ".saturation";
                if( PropertyLoader.isDefined( satPar ) ) {
                    satValue = WindowSampleMask.valueOf( PropertyLoader.getProperty( satPar ) );
                }
                satBehaviourMap.put( new ImmutablePair<CCD_STRIP, Byte>( ccdStrip, sp1Class ), satValue );
            }
        }
    }
    
    /**
     * Initialise the dark signal threshold map. 
     */
    private void initThresholdMaps() {

        darkSignalThresMap  = new EnumMap<Device, Double>( Device.class );

        // Read the default dark signal threshold in ADU:
        double defaultDarkSignalThresAdu = PropertyLoader.getPropertyAsDouble( baseConfigStr + ".defaultDarkSignalThresAdu" );
        
        for (Device device : LibraryUtil.getSmAfXpDevices()) {
            
            // The per-device key is built from CCD row and strip names. Devices without their own
            // key fall back to the default threshold in ADU.
            String paramName = baseConfigStr + "." + device.getCcdRow() + "." + device.getCcdStrip() + ".darkSignalThres";
            
            double darkSignalThres = defaultDarkSignalThresAdu;
            
            if( PropertyLoader.isDefined( paramName )) {
                darkSignalThres = PropertyLoader.getPropertyAsDouble( paramName );
            }
            
            darkSignalThresMap.put(device, darkSignalThres);
        }
    }
    
    /**
     * computes the mode, used in loading the correct configuration.
     * @param ccdStrip the instrument strip.
     * @param sp1Class the SP1 class of the window.
     * @return "HighRes" or "LowRes"
     */
    private String getParameterMode( CCD_STRIP ccdStrip, byte sp1Class ) {
        String mode = null;
        if ( ccdStrip.isXp() ) {
            // XP uses HighRes only for SP1 class 0; SM and AF use it for classes 0 and 1.
            mode = sp1Class == 0 ? "HighRes" : "LowRes";
        } else {
            mode = sp1Class < 2 ? "HighRes" : "LowRes";
        }
        return mode;
    }

    private String getParameterInstName( CCD_STRIP ccdStrip ) {
        String paramInst = null;
        if( ccdStrip.isSm() ) {
            paramInst = "SM";
        }
        if( ccdStrip.isAf() ) {
            paramInst = "AF";
        }
        if( ccdStrip.isXp() ) {         
            // XP properties are keyed by the strip's own name, while all SM strips share "SM" and
            // all AF strips share "AF".
            paramInst = ccdStrip.name();
        }
        return paramInst;
    }
    
    /**
     * Determines the sample masks for a given observation window by processing all samples.
     * 
     * @param obsWin the observation window.
     * @return the masks of the observation window.
     * @throws GaiaException 
     */
    public ObservationMasks prepareObservationMasks( ObservationWindow obsWin ) throws GaiaException {
        
        byte numSwSamplesAC = obsWin.getNumSwSamplesAC();
        byte numSwSamplesAL = obsWin.getNumSwSamplesAL();
        
        // Initialise the masks:
        WindowSampleMask[] erasedSampleMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] deadColumnMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] hotColumnMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] belowBiasMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] nonLinearMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] saturationMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] cosmicMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] gateOverspillMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] ccdDefectMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] bloomingMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        WindowSampleMask[] summaryMask = new WindowSampleMask[ numSwSamplesAC * numSwSamplesAL ];
        Arrays.fill( erasedSampleMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( deadColumnMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( hotColumnMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( belowBiasMask, WindowSampleMask.VALID );
        Arrays.fill( nonLinearMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( saturationMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( cosmicMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( gateOverspillMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( ccdDefectMask, WindowSampleMask.UNKNOWN );
        Arrays.fill( bloomingMask, WindowSampleMask.VALID );
        Arrays.fill( summaryMask, WindowSampleMask.UNKNOWN );

        ObservationMasks obsMasks = new ObservationMasks();
        
        obsMasks.setTransitId( obsWin.getTransitId() );
        obsMasks.setCcdStrip( obsWin.getCcdStrip() );
        obsMasks.setErasedSampleMask( erasedSampleMask );
        obsMasks.setDeadColumnMask( deadColumnMask );
        obsMasks.setHotColumnMask( hotColumnMask );
        obsMasks.setBelowBiasMask( belowBiasMask );
        obsMasks.setNonLinearMask( nonLinearMask );
        obsMasks.setSaturationMask( saturationMask );
        obsMasks.setCosmicRayMask( cosmicMask );
        obsMasks.setGateOverspillMask( gateOverspillMask );
        obsMasks.setCCDDefectMask( ccdDefectMask );
        obsMasks.setBloomingMask( bloomingMask );
        obsMasks.setSummaryMask( summaryMask );

        processWindow(obsWin, obsMasks);
        
        return obsMasks;
    }

    private void processWindow( ObservationWindow obsWin, ObservationMasks obsMasks ) throws GaiaException { 
        
        long af1Obmt = obsWin.getAf1Obmt();
        byte numSwSamplesAC = obsWin.getNumSwSamplesAC();
        byte numSwSamplesAL = obsWin.getNumSwSamplesAL();
        short[] sampleAcStarts = obsWin.getSampleAcStarts();
        byte[] sampleAcLengths = obsWin.getSampleAcLengths();
        int[] stripSamples = obsWin.getStripSamples();
        double[] sampleBiases = obsWin.getSampleBias();
        CCD_ROW ccdRow = obsWin.getCcdRow();
        CCD_STRIP ccdStrip = obsWin.getCcdStrip();
        byte sp1Class = obsWin.getSp1Class();
        CCD_GATE[] ccdGates = obsWin.getComplexCcdGates();
        boolean hasComplexGate = obsWin.hasComplexGate();
        double ron = obsWin.getReadOutNoise();
        Device dev = Device.of(ccdRow, ccdStrip);
        byte winClass = ELSFUtil.convertSp1ClassToWinClass( sp1Class, ccdStrip );
        // SM and AF1 samples span 2 hardware columns AC, all other strips 1; this drives the
        // column library indexing.
        byte acHwSampleSize = (byte) (ccdStrip.isSm() || ccdStrip.isAf1() ? 2 : 1);
        
        // get the behaviour when a masking is encountered.
        ImmutablePair<CCD_STRIP, Byte> maskPair = new ImmutablePair<CCD_STRIP, Byte>( ccdStrip, sp1Class );
        WindowSampleMask deadColFailure = deadColBehaviourMap.get( maskPair );
        WindowSampleMask hotColFailure =  hotColBehaviourMap.get( maskPair );
        WindowSampleMask belowBiasFailure = belowBiasBehaviourMap.get( maskPair );
        WindowSampleMask nonLinFailure = nonLinBehaviourMap.get( maskPair );
        WindowSampleMask satFailure = satBehaviourMap.get( maskPair );
        // CCD defects discard samples of window class 0 and only contaminate those of other
        // classes.
        WindowSampleMask ccdDefectFailure = winClass == 0 ? WindowSampleMask.DISCARD : WindowSampleMask.CONTAMINATED;
        
        CcdLibSolutionKey key = new CcdLibSolutionKey( ccdRow, ccdStrip, obsWin.getCcdGate() );
        // Saturation data is only used for SM and AF strips, and only when the processor was built
        // with a CcdManager; the health-library-only constructor leaves satLibManager null.
        CcdSaturationLibraryHandler satLibHandler = satManagerPresent && ccdStrip.isSmOrAf() ? satLibManager.getHandler( af1Obmt ) : null;
        CcdHealthLibraryHandler handler = healthLibManager.getHandler( af1Obmt );

        boolean satFieldsAvailable = satLibHandler != null;
        
        // Get the libraries:
        double[] dsPerCol = handler.getDarkSignal( key );
        double darkSignalThres = darkSignalThresMap.get( dev );
        boolean[] deadByCol = handler.getDeadColumns( key );
        
        // Mask the columns that have gate overspill:
        gosMasker.processWindow( obsWin, obsMasks.getGateOverspillMask() );
        
        // Mask the samples that contain CCD defects:
        ccdDefectMasker.processWindow(dev, sampleAcStarts, sampleAcLengths, obsMasks.getCCDDefectMask(), ccdDefectFailure);

        // Only CONTAMINATED or DISCARD count as a defect here; UNKNOWN or VALID entries left by
        // the defect masker do not suppress cosmic detection.
        boolean containsCcdDefect = false;
        WindowSampleMask[] ccdDefectMask = obsMasks.getCCDDefectMask();
        for( WindowSampleMask val : ccdDefectMask ) {
            if ( val == WindowSampleMask.CONTAMINATED || val == WindowSampleMask.DISCARD ) {
                containsCcdDefect = true;
            }
        }
        
        // if source masks must be prepared, then compute and set it:
        if( obsWin.prepareSourceMask() ) {
            // Source-mask windows always run cosmic detection, even when a CCD defect was found;
            // other windows skip it when a defect is present.
            byte[] sourceMask = updateSourceCosmicMask( obsWin, obsMasks.getCosmicRayMask() );
            obsMasks.setSourceMask( sourceMask );
        } else {
            // Check for cosmic rays - this has a geometric effect. Do only
            // if the window contains no CCD defect
            if( !containsCcdDefect ) {
                updateCosmicMask( obsWin, obsMasks.getCosmicRayMask() );
            }
        }

        int [][] nlThresByGateAndAC = null;
        int [][] satByGateAndAC = null;
        
        if ( satFieldsAvailable ) {
            nlThresByGateAndAC = satLibHandler.getNonLinearityThresByGateAndAC( dev, winClass );
            satByGateAndAC = satLibHandler.getSaturationThresByGateAndAC( dev, winClass );
        }
        
        int acStep = ccdStrip.isAf29() ? 1 : 2;
        
        boolean updateBloomMask = maskBlooming && winClass == 0;
        
        int sampleIdx = 0;
        
        // Process all samples:
        for ( int alIdx=0; alIdx < numSwSamplesAL; alIdx++ ) {
            
            for ( int acIdx=0; acIdx < numSwSamplesAC; acIdx++, sampleIdx++ ) {
            
                if ( hasComplexGate ) {
                    // With a complex gate each AL line can have its own gate, so the library key
                    // is rebuilt per line for threshold lookup and blooming.
                    key = new CcdLibSolutionKey( ccdRow, ccdStrip, ccdGates[ alIdx ] );
                }
                
                short sampleACStart = sampleAcStarts[ alIdx * numSwSamplesAC + acIdx ];
                
                byte sampleAcLength = sampleAcLengths[ alIdx * numSwSamplesAC + acIdx ];
              
                // determine the 'end' of the sub window in AC coordinates.
                short sampleACEnd = (short) ( sampleACStart + sampleAcLength - 1 );
                
                if ( ccdStrip.isSm() ) {
                    // SM samples are clipped so their last AC column never exceeds 1979; a sample
                    // whose start plus length runs past that edge is scanned only up to column
                    // 1979 for dead and hot columns.
                    sampleACEnd = (short) Math.min( sampleACEnd, 1979 );
                }
                
                // ---------------------- erased sample mask ----------------------------
                
                updateErasedSampleMask( sampleIdx, sampleAcLength, obsMasks.getErasedSampleMask() );

                // All column, bias, linearity and saturation checks are skipped for erased
                // samples, so those masks keep their initial values there: UNKNOWN for most, VALID
                // for below-bias and blooming.
                if ( obsMasks.getErasedSampleMask()[ sampleIdx ] == WindowSampleMask.VALID ) {
                    // not an erased subwindow maybe partially kapa'd, so continue
                    // processing:
                    // ---------------------- dead columns mask ----------------------------

                    // Check for dead columns:
                    boolean containsDeadColumn = sampleContainsDeadCol( deadByCol, sampleACStart, sampleACEnd, acHwSampleSize );
                    // set the mask
                    updateDeadColumnMask( sampleIdx, containsDeadColumn, obsMasks.getDeadColumnMask(), deadColFailure );

                    // ---------------------- hot columns mask ----------------------------
                    
                    // Check for hot columns:
                    boolean containsHotColumn = sampleContainsHotCol( dsPerCol, darkSignalThres, sampleACStart, sampleACEnd, acHwSampleSize );
                    // set the mask.
                    updateHotColumnMask( sampleIdx, containsHotColumn, obsMasks.getHotColumnMask(), hotColFailure );

                    // ---------------------- below bias mask ----------------------------

                    // get the value of the pixel, this will be used for both the non-linearity and
                    // below bias mask.
                    int sampleValue = stripSamples[ sampleIdx ];
                    
                    // check for below bias
                    // update the bias mask.
                    updateBelowBiasMask( sampleIdx, sampleBiases[ sampleIdx ] - (double) sampleValue, ron, obsMasks.getBelowBiasMask(),
                        belowBiasFailure );

                    // ---------------------- non linearity mask ----------------------------

                    int nonLinearityThreshold = Integer.MAX_VALUE;    // Safe value so as not to mark anything when unavailable.

                    // ----------------------- saturation mask ----------------------------
                    int saturationLevel = Integer.MAX_VALUE;    // Safe value so as not to mark anything when unavailable.

                    // Without a saturation library handler both thresholds stay at
                    // Integer.MAX_VALUE, so no integer sample can exceed them and the
                    // non-linearity and saturation masks become VALID for every non-erased sample.
                    if ( satFieldsAvailable ) {

                        short sampleACCoord = sampleACStart;
                        // The AC coordinate is divided by acStep to index the threshold table, so
                        // AF2-9 tables have one entry per column and all other strips one per two
                        // columns. For example, sample start 101 on AF1 reads entry 50. The gate
                        // index comes from the key, which follows the per-line gate when the
                        // window has a complex gate.
                        nonLinearityThreshold = nlThresByGateAndAC[ key.getCcdGate().getGateNumber() ][ sampleACCoord / acStep ];
                        saturationLevel = satByGateAndAC[ key.getCcdGate().getGateNumber() ][ sampleACCoord / acStep ];
                    }
                    
                    // update the non-linearity mask.
                    updateNonLinMask(sampleIdx, sampleValue, nonLinearityThreshold, obsMasks.getNonLinearMask(), nonLinFailure);
                    
                    // update the saturation mask.                    
                    updateSatMask(sampleIdx, sampleValue, saturationLevel, obsMasks.getSaturationMask(), satFailure);
                    // Blooming is only evaluated after the non-linearity mask for this sample is
                    // set, because it fires only where that mask is DISCARD. It is limited to
                    // window class 0 and to runs where the maskBlooming property is on, which is
                    // also the only case in which bloomMasker is created.
                    if ( updateBloomMask && obsMasks.getNonLinearMask()[sampleIdx] == WindowSampleMask.DISCARD){
                        // blooming relies on nonlinmask being discards. (it sets blooming adjacent samples to be contaminated.)
                        bloomMasker.processSample(key, sampleIdx, sampleACStart, obsWin, obsMasks.getBloomingMask() );
                    }
                
                } // if subwindow has an value or is not kapa'd
            } // ac samples
            
        } // al samples
        
        // update the summary column.
        for( sampleIdx=0; sampleIdx < stripSamples.length; sampleIdx++ ) {            
          updateSummaryMask( obsMasks, sampleIdx );
        }
        
    }
   
    /*
     * Updates the cosmic mask for a source window.
     */
    private void updateCosmicMask( ObservationWindow obsWin, WindowSampleMask[] cosmicRayMask ) throws GaiaException {
        
        
        boolean hasIrregularWindow = obsWin.hasIrregularWindow();
        boolean hasComplexGate = obsWin.hasComplexGate();
        boolean hasFirstLineGateRelease = obsWin.hasFirstLineGateRelease();
        // Short gates are those no longer than GATE7, or no longer than GATE11 on AF1. Cosmic
        // detection is not attempted for them.
        boolean isShortGate = obsWin.getCcdGate().getGateLength() <= CCD_GATE.GATE7.getGateLength();
        if (obsWin.getCcdStrip().isAf1() && obsWin.getCcdGate().getGateLength() <= CCD_GATE.GATE11.getGateLength()){
            isShortGate = true;
        }
        boolean hasCIWithinWindow = obsWin.hasCIWithinWindow();
        boolean hasPotentialOverflow = (obsWin.getCcdStrip().isSm() || obsWin.getCcdStrip().isAf1()) && obsWin.getSp1Class() == 2;
        // When any of these conditions holds, the method returns before the cosmic mask is filled,
        // so it stays UNKNOWN and is then ignored by the summary mask.
        boolean notAttempted =  hasIrregularWindow || hasFirstLineGateRelease || hasComplexGate ||
                                hasCIWithinWindow || hasPotentialOverflow || isShortGate;
        
        if( notAttempted  ) {
            if ( logger.isTraceEnabled() ) {
                logger.trace( "Not attempting: IsIrregular = " + hasIrregularWindow +
                            " hasGateRelease = " + hasFirstLineGateRelease + 
                            " hasComplexGate = " + hasComplexGate + 
                            " hasCI = " + hasCIWithinWindow +
                            " hasPotentialOverflow = " + hasPotentialOverflow +
                            " isShortGate = " + isShortGate );
            }
            return;
        }

        // From here on, every sample starts as VALID and only samples of detected cosmic sources
        // become CONTAMINATED.
        Arrays.fill(cosmicRayMask, WindowSampleMask.VALID);
        
        // Determine the gain:        
        double gain = GaiaFactory.getCdbDataManager().getFpaGain( obsWin.getCcdRow(), obsWin.getCcdStrip(), obsWin.getAf1Obmt() );
        
        int[] stripSamplesAdu = obsWin.getStripSamples();
        // Samples are converted to electrons by subtracting the per-sample bias and dividing by
        // the FPA gain; the read-out noise is divided by the same gain so that thresholds share
        // these units.
        double[] debiasedSamplesAdu = ArrayUtil.subArrays( ArrayUtil.intToDoubleArray(stripSamplesAdu), obsWin.getSampleBias() );
        double[] debiasedSamplesElectron = ArrayUtil.scale( debiasedSamplesAdu, 1. / gain );
        double[] sampleBkg = obsWin.getSampleBackground();
        
        // Estimate a source background value if the obs window does not have this.
        if( sampleBkg == null ) {
            
            GMask mask = new GMaskImpl( debiasedSamplesElectron.length );
            double bkgNSigma = 3.;
            double ron = obsWin.getReadOutNoise() / gain;
            
            // mask out negative values
            for( int sampleIdx=0; sampleIdx < debiasedSamplesElectron.length; sampleIdx++ ) {
                // Samples more than 3 sigma of read-out noise below zero are masked so that they
                // do not pull the background estimate down.
                if ( debiasedSamplesElectron[ sampleIdx ] < - bkgNSigma * ron ) { 
                    mask.maskElement( sampleIdx );
                }
            }

            double bkgEst;
            try {
                bkgEst = FittingUtil.estimateBkg( debiasedSamplesElectron, bkgNSigma, mask, ron );
            } catch ( GaiaException e ) {
                // If background fitting fails, the minimum debiased sample is used as the
                // background, floored at zero.
                bkgEst = Math.max( ArrayUtil.minArray( debiasedSamplesElectron ), 0. );
            }
            
            sampleBkg = ArrayUtil.fillArray( debiasedSamplesElectron.length, bkgEst );
        }
        
        sourceDetector.setFaintSourceFluxThresholdE( 100. );
        sourceDetector.setSourceDetectionThresholdSigmas( 3. );
        sourceDetector.setConnectivityThresholdSigmas( 4. );
        List<Source> sources = sourceDetector.getSources( 
                debiasedSamplesElectron,
                obsWin.getNumSwSamplesAL(),
                obsWin.getNumSwSamplesAC(),
                obsWin.getAlSampleSize(),
                obsWin.getAcSampleSize(),
                sampleBkg,
                obsWin.getReadOutNoise() / gain,
                true ); // doClassify
  
        // loop over all sources in the window:
        for( Source source : sources ) {
            
            // Only consider detections which are most likely cosmics.
            if ( source.getType() == SourceClassification.Type.COSMIC ) {
                
                List<Sample> cxSamples = source.getSamples();
                // Samples are sorted first so that element 0 is the one the last-line test below
                // relies on.
                Collections.sort( cxSamples );
                
                // Demote any cosmics detected that have anything in the last line
                // of a window that has gate released. The deblender can produce cosmic
                // rays there that are actually source signal. 
                if ( (obsWin.getCcdGate() != CCD_GATE.NOGATE) && (source.getSamples().get(0).getAl() == source.getAlWinSize()-1) ){ 
                       source.setType(SourceClassification.Type.UNKNOWN);
                       logger.trace( "Demoted cosmic to unknown" );
                       continue;
                }

                for( Sample cxSample : cxSamples ) {
                    
                    // Update the mask
                    int al = cxSample.getAl();
                    int ac = cxSample.getAc();
                    
                    // Mask indices are AL-major: idx = al * numSwSamplesAC + ac. For example, with
                    // 2 AC samples, al 3 and ac 1 give index 7.
                    int idx = al * obsWin.getNumSwSamplesAC() + ac;
                    cosmicRayMask[ idx ] = WindowSampleMask.CONTAMINATED;
                }
            }
        }
    }
    
    /*
     * Compute and place the sources in samples mask(s).
     */
    private byte[] updateSourceCosmicMask( ObservationWindow obsWin, WindowSampleMask[] cosmicRayMask ) throws GaiaException {

        // cosmic computation.
        Arrays.fill(cosmicRayMask, WindowSampleMask.VALID);
        
        // Determine the gain:        
        double gain = GaiaFactory.getCdbDataManager().getFpaGain( obsWin.getCcdRow(), obsWin.getCcdStrip(), obsWin.getAf1Obmt() );
        
        int[] stripSamplesAdu = obsWin.getStripSamples();
        final double[] debiasedSamplesAdu = ArrayUtil.subArrays( ArrayUtil.intToDoubleArray(stripSamplesAdu), obsWin.getSampleBias() );
        final double[] debiasedSamplesElectron = ArrayUtil.scale( debiasedSamplesAdu, 1. / gain );
        
        // Run the source detection and classification:
        sourceDetector.setFaintSourceFluxThresholdE( 100. );
        sourceDetector.setSourceDetectionThresholdSigmas( 3. );
        sourceDetector.setConnectivityThresholdSigmas( 4. );
        List<Source> sources = sourceDetector.getSources( 
                debiasedSamplesElectron,
                obsWin.getNumSwSamplesAL(),
                obsWin.getNumSwSamplesAC(),
                obsWin.getAlSampleSize(),
                obsWin.getAcSampleSize(),
                obsWin.getSampleBackground(),
                obsWin.getReadOutNoise() / gain,
                true ); // doClassify
  
        int[] refSamples = obsWin.getRefSamples();
        
        double winAlShift = 0;
        
        
        // Only bother doing anything if there is more than one source in the window
        if( sources.size() > 1 && refSamples != null ) {
            
            double[] afRefSamplesMarg = ArrayUtil.intToDoubleArray( refSamples );
            double[] afNSamplesMarg = ArrayUtil.intToDoubleArray( stripSamplesAdu );
            
            if( obsWin.getNumSwSamplesAC() > 1 ) {
                // For 2-D windows both profiles are marginalised over AC by summing each AL line.
                // The reference profile gets a fresh 18-entry array and the science profile a
                // fresh array with one entry per AL line.
                afRefSamplesMarg = new double[ 18 ];
                afNSamplesMarg = new double[ obsWin.getNumSwSamplesAL() ];
                
                for( int i=0; i < debiasedSamplesAdu.length; i++ ) {
                    int alIdx = i / obsWin.getNumSwSamplesAC();                    
                    afRefSamplesMarg[ alIdx ] += (double) refSamples[ i ];
                    afNSamplesMarg[ alIdx ] += debiasedSamplesAdu[ i ];
                }
            }
            
            double[] xs = new double[ afNSamplesMarg.length ];
            for( int i=0; i < xs.length; i++ ) {
                xs[ i ] = i;
            }
            
            AkimaOneDInterpolator afNProfile = new AkimaOneDInterpolator( xs, afNSamplesMarg );
            
            // try and work out a shift between the AF reference and AF science profile
            double minDeltaPix = -3.;
            double maxDeltaPix = 3.;
            double deltaStepPix = 0.1;
            double minDev = Double.MAX_VALUE;
            // NaN is kept only if no trial shift gives a finite deviation lower than
            // Double.MAX_VALUE.
            winAlShift = Double.NaN;
            // Shifts from -3 to +3 pixels are tried in steps of 0.1, and the one with the smallest
            // squared deviation between the reference and the interpolated science profile is
            // kept. Positions outside the profile are clamped to its ends.
            for( double deltaPix=minDeltaPix; deltaPix<=maxDeltaPix; deltaPix += deltaStepPix ) {
                double dev = 0;
                for( int i=0; i < afRefSamplesMarg.length; i++ ) {
                    double afNX = (double) i + deltaPix;
                    afNX = Math.max( afNX, 0 );
                    afNX = Math.min( afNX, afNSamplesMarg.length - 1 );
                    
                    double refY = afRefSamplesMarg[ i ];
                    double afNY = afNProfile.getValue( afNX );
                    
                    dev += ( ( refY - afNY ) * ( refY - afNY ) );
                }
                
                if( dev < minDev ) {
                    minDev = dev;
                    winAlShift = deltaPix;
                }
            }
            
        }
        
        byte[] sourceMask = SampleMaskUtil.prepareSourceMask( sources, 
                        obsWin.getNumSwSamplesAL(), 
                        obsWin.getNumSwSamplesAC(), 
                        obsWin.getAlSampleSize(), 
                        obsWin.getAcSampleSize(), 
                        obsWin.getSampleBackground(), winAlShift );
        
        // loop over all sources in the window:
        for( Source source : sources ) {
                       
            // Only considering those that are consistent with cosmic rays
            if( source.getType() == SourceClassification.Type.COSMIC ) {
                
                List<Sample> cxSamples = source.getSamples();
                
                for( Sample cxSample  : cxSamples ) {
                    // Update the mask
                    int al = cxSample.getAl();
                    int ac = cxSample.getAc();
                    
                    int idx = al * obsWin.getNumSwSamplesAC() + ac;
                    cosmicRayMask[ idx ] = WindowSampleMask.CONTAMINATED;
                }
            }
        }
        
        return sourceMask;
    }
    
    
    private void updateDeadColumnMask( int sampleIdx, boolean containsDeadColumn, WindowSampleMask[] deadColumnMask, WindowSampleMask deadColFailure ) {
        
        if ( containsDeadColumn ) {            
            deadColumnMask[ sampleIdx ] = deadColFailure;        
        } else {            
            deadColumnMask[ sampleIdx ] = WindowSampleMask.VALID;
        }
    }
    
    
    private void updateHotColumnMask( int sampleIdx, boolean containsHotColumn, WindowSampleMask[] hotColumnMask, WindowSampleMask hotColFailure ) {

        if ( containsHotColumn ) {            
            hotColumnMask[ sampleIdx ] = hotColFailure;        
        } else {            
            hotColumnMask[ sampleIdx ] = WindowSampleMask.VALID;
        }
    }
    
    private boolean sampleContainsDeadCol( boolean[] deadByCol, short sampleACStart, short sampleACEnd, byte acHwSampleSize ) {
        boolean containsDeadColumn = false;
        
        // The scan steps by the hardware sample size and divides by it to index the per-column
        // library, so a 2-column hardware sample maps to one library entry. For example, start 10
        // and end 13 with size 2 read entries 5 and 6.
        for ( int acColIdx = sampleACStart; acColIdx <= sampleACEnd; acColIdx += acHwSampleSize ) {            
            // The loop stops at the first dead entry, so the result is true if any column in the
            // range is dead and false for an empty range.
            containsDeadColumn = deadByCol[ acColIdx / acHwSampleSize ];            
            if ( containsDeadColumn ) { break; }            
        }
        return containsDeadColumn;
    }

    private boolean sampleContainsHotCol( double[] dsByCol, double darkSignalThres, short sampleACStart, short sampleACEnd, byte acHwSampleSize ) {
        boolean containsHotColumn = false;
        
        for ( int acColIdx = sampleACStart; acColIdx <= sampleACEnd; acColIdx += acHwSampleSize ) {  
            
            // The dark signal is compared strictly, so a value equal to the threshold is not
            // treated as hot.
            double darkSignal = dsByCol[ acColIdx / acHwSampleSize ];
            containsHotColumn = darkSignal > darkSignalThres;      
            
            if ( containsHotColumn ) { break; }            
        }
        return containsHotColumn;
    }
    
    /*
     * Whether a sample has no data associated with it.
     */
    private void updateErasedSampleMask( int sampleIdx, byte sampleAcLength, WindowSampleMask[] windowSampleMask ) {
        
        if ( sampleAcLength == 0 ) {          
            windowSampleMask[ sampleIdx ] = WindowSampleMask.DISCARD;
        } else {            
            windowSampleMask[ sampleIdx ] = WindowSampleMask.VALID;
        }           
    }
    
    /**
     * Updates the summary column in the observation mask. Reads the information collected for
     * the current sample and updates the summary column in the ObservationMasks object by
     * choosing the most serious reason for the masking of the datum.
     * 
     * @param obsMasks The observation masks
     * @param sampleIdx The index of the sample that is being processed. This is an index into
     * linear arrays of the 2-D sample matrix (that is sampleIdx = al * numSwSamplesAC + ac)
     */
    private void updateSummaryMask( ObservationMasks obsMasks, int sampleIdx ) {
        
        // The summary starts from the erased mask and keeps the most serious value across all
        // masks. Erased samples therefore combine their DISCARD with the UNKNOWN initial values of
        // the skipped masks.
        WindowSampleMask maskVal = obsMasks.getErasedSampleMask()[ sampleIdx ];
        
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getDeadColumnMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getHotColumnMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getNonLinearMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getBelowBiasMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getSaturationMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getGateOverspillMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getCCDDefectMask()[ sampleIdx ] );
        maskVal = SampleMaskUtil.mostSerious( maskVal, obsMasks.getBloomingMask()[ sampleIdx ] );
        
        WindowSampleMask cosmicMask = obsMasks.getCosmicRayMask()[ sampleIdx ];
        // UNKNOWN cosmic entries, left when detection was skipped, are left out so that they
        // cannot affect the summary.
        if( cosmicMask != WindowSampleMask.UNKNOWN ) {
            // Outside of the trust region the cosmic rays are left unknown
            maskVal = SampleMaskUtil.mostSerious( maskVal, cosmicMask );
        }
        obsMasks.getSummaryMask()[ sampleIdx ] = maskVal;
        
        if ( logger.isTraceEnabled() ) {
            logger.trace( "---------------------" );
            logger.trace( "TransitId: " + obsMasks.getTransitId() + " " +  obsMasks.getCcdStrip() );
            logger.trace( "sampleIdx: " + sampleIdx );
            logger.trace( "Erased: " + obsMasks.getErasedSampleMask()[ sampleIdx ] );
            logger.trace( "DeadCol: " + obsMasks.getDeadColumnMask()[ sampleIdx ] );
            logger.trace( "HotCol: " + obsMasks.getHotColumnMask()[ sampleIdx ] );
            logger.trace( "NonLin: " + obsMasks.getNonLinearMask()[ sampleIdx ] );
            logger.trace( "BelowBias: " + obsMasks.getBelowBiasMask()[ sampleIdx ] );
            logger.trace( "Sat: " + obsMasks.getSaturationMask()[ sampleIdx ] );
            logger.trace( "Cosmic: " + obsMasks.getCosmicRayMask()[ sampleIdx ] );
            logger.trace( "GateSpill: " + obsMasks.getGateOverspillMask()[ sampleIdx ] );
            logger.trace( "CCDDefect: " + obsMasks.getCCDDefectMask()[ sampleIdx ] );
            logger.trace( "Blooming: " + obsMasks.getBloomingMask()[ sampleIdx ] );
        }  
    }

    /* Update the saturation mask */
    private void updateSatMask( int sampleIdx, int sampleValue, int saturationLevel, WindowSampleMask[] windowSampleMask, WindowSampleMask satFailure   ) {
        
        // mark for saturation.
        if( sampleValue > saturationLevel ) {
            windowSampleMask[ sampleIdx ] = satFailure;
        } else {
            windowSampleMask[ sampleIdx ] = WindowSampleMask.VALID;
        }
    }
    
    private void updateNonLinMask( int sampleIdx, int sampleValue, int nonLinearityThreshold, WindowSampleMask[] windowSampleMask, WindowSampleMask nonLinFailure ) {
        
        // Flag for values above the non-linearity threshold.
        if ( sampleValue > nonLinearityThreshold ) {
            windowSampleMask[ sampleIdx ] = nonLinFailure;
        } else {
            windowSampleMask[ sampleIdx ] = WindowSampleMask.VALID;
        }
    }
    
    private void updateBelowBiasMask( int sampleIdx, double deltaBias, double ron, WindowSampleMask[] windowSampleMask, WindowSampleMask failureMask ) {
        
        // mark if the subwindow goes below bias by more than a certain amount.
        if ( deltaBias > belowBiasMaskingRonFactor * ron ) {
           windowSampleMask[ sampleIdx ] = failureMask;
        } else {
            windowSampleMask[ sampleIdx ] = WindowSampleMask.VALID;
        }
    }
    


}
