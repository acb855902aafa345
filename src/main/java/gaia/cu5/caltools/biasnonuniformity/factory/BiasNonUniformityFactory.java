package gaia.cu5.caltools.biasnonuniformity.factory;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.CommonBaselineModel02;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.FlushModel02;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model02.CommonBaselineModel02Impl;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model02.FlushModel02Impl;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model02.GlitchModel02Impl;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model03.BiasNUCalculatorModel03Impl;
import gaia.cu5.caltools.biasnonuniformity.handler.BiasNuHandler;
import gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.BiasNuAf1Handler;
import gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.BiasNuAf29Handler;
import gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.BiasNuSmHandler;
import gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.BiasNuXpHandler;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;
import gaia.cu5.caltools.biasnonuniformity.processor.BiasNuTdiLineOffsetProcessor;
import gaia.cu5.caltools.biasnonuniformity.util.DeviceParamUtils;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;
import gaia.cu5.caltools.biasnonuniformity.wrapperimpl.model03.WrapperModel03Impl;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPSelector;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bias non-uniformity factory
 * 
 */
public class BiasNonUniformityFactory extends GaiaFactory {

  /** Class logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger( BiasNonUniformityFactory.class );
  
  /** Unsupported device param strip message. */
  private static final String UNSUPPORTED_DEVICE_PARAM_STRIP = "Unsupported DeviceParam Strip! ";
  
  /**
   * Creates a new common baseline model implementation.
   * 
   * @return a new {@link CommonBaselineModel02Impl}
   * 
   * @throws GaiaException if cannot initialize new implementation
   */
  public static CommonBaselineModel02 getNewCommonBaselineModel02() throws GaiaException {

    return new CommonBaselineModel02Impl();
  }
  
  /**
   * Creates a new flush model.
   * 
   * @return a new {@link FlushModel02Impl}
   * 
   * @throws GaiaException if cannot initialize new implementation
   */
  public static FlushModel02 getNewFlushModel02() throws GaiaException {

    return new FlushModel02Impl();
  }
  
  /**
   * Creates a new glitch model.
   * 
   * @return a new {@link GlitchModel02Impl}
   * 
   * @throws GaiaException if cannot initialize new implementation
   */
  public static GlitchModel02 getNewGlitchModel02() throws GaiaException {

    return new GlitchModel02Impl();
  }
  
  /**
   * Creates a new BiasNUCalculator Model03 impl object
   * 
   * @return {@link BiasNUCalculatorModel03Impl}
   * 
   * @throws GaiaException if cannot initialize new implementation
   */
  public static BiasNUCalculatorModel03Impl getNewBiasNUCalculatorModel03() throws GaiaException {

    return new BiasNUCalculatorModel03Impl();
  }
  
  /**
   * Creates a new Wrapper Model03.
   * 
   * @param <DPARAM> see {@code DeviceParam} and its concrete implementations 
   * @param dParamInterfaceClass the interface class of the device parameters
   * 
   * @return a new {@link WrapperModel03Impl}
   * 
   * @throws GaiaException if cannot initialize new implementation
   * 
   * @see WrapperModel03Impl
   */
  public static <DPARAM extends DeviceParam03> WrapperModel03<DPARAM> getNewWrapperModel03( Class<DPARAM> dParamInterfaceClass  ) throws GaiaException {
    
    return new WrapperModel03Impl<DPARAM>( dParamInterfaceClass );
  }

  /**
   * Creates a new {@link BiasNuTdiLineOffsetProcessor}
   * 
   * @param <T>                   see {@link BiasNuHandler}
   * @param dParam                the device parameter
   * @param applyBrakesInternally flag to apply software brakes internally
   * @param wantErrors            <code>true</code> if errors are needed
   * 
   * @return a new {@link BiasNuTdiLineOffsetProcessor}
   */
  public static <T extends DeviceParam> BiasNuTdiLineOffsetProcessor<T> getNewBiasNuTdiLineProcessor(
      T dParam, boolean applyBrakesInternally, boolean wantErrors ) {

    return new BiasNuTdiLineOffsetProcessor<T>( dParam, applyBrakesInternally, wantErrors );
  }
  
  /**
   * Creates a new {@link BiasNuHandler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         the device parameter
   * @param objectLogsAfXp for AF and XP
   * @param acShifts       for SM, AF1, AF2-9, XP
   * @param wantErrors     <code>true</code> if errors are needed
   * 
   * @return a new {@link BiasNuHandler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuHandler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean wantErrors ) throws GaiaException {

    // Any strip that is neither AF, XP nor SM is rejected; SM is listed first among the AF/XP
    // checks because of the combined helper's branch order.
    BiasNuHandler<T> handler = null;

    CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( dParam.getCcdStrip() );
    
    if ( ccdStrip.isAf() || ccdStrip.isXp() ) {
      
        // AF and XP use the AC shift and object-log inputs; the SM branch below ignores both.
        handler = (BiasNuHandler<T>) getNewBiasNuSmAfXpHandler( dParam, objectLogsAfXp, acShifts, wantErrors );
        
    } else if ( ccdStrip.isSm() ){
      
        handler = (BiasNuHandler<T>) getNewBiasNuSmHandler( dParam, wantErrors );
        
    } else {
    
      throw new CalibrationToolsInvalidDataException( UNSUPPORTED_DEVICE_PARAM_STRIP +  ccdStrip );
    }

    return handler;
  }
  

  /**
   * Creates and returns a new {@link BiasNuHandler} for SM, AF and XP strips.
   * <p>
   * Assumes {@link ObjectLogAFXP} and {@link AcShifts} data are available.
   * 
   * @param <T> see {@link BiasNuHandler}
   * @param dParam the device parameter
   * @param objectLogsAfXp for AF and XP
   * @param acShifts for SM, AF1, AF2-9, XP
   * @param wantErrors <code>true</code> if errors information is needed
   *
   * @return a new {@link BiasNuHandler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuSmAfXpHandler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean wantErrors ) throws GaiaException {

    BiasNuHandler<T> handler = null;

    CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( dParam.getCcdStrip() );

    // AF1 is tested before the general AF2 to AF9 branch. Unlike the others, its handler takes no
    // wantErrors flag.
    if ( ccdStrip.isAf1() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuAf1XpHandler( dParam, objectLogsAfXp, acShifts );
      
    } else if ( ccdStrip.isAf29() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuAf29Handler( dParam, objectLogsAfXp, acShifts, wantErrors );
      
    } else if ( ccdStrip.isXp() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuXpHandler( dParam, objectLogsAfXp, acShifts, wantErrors );
      
    } else if ( ccdStrip.isSm() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuSmHandler( dParam, wantErrors );
      
    } else {
      
      throw new CalibrationToolsInvalidDataException( UNSUPPORTED_DEVICE_PARAM_STRIP + ccdStrip );
    }

    return handler;
  }
  
  /**
   * Creates and returns a new {@link BiasNuHandler} for AF, XP and SM strips.
   * <p>
   * Assumes {@link ObjectLogAFXP} and {@link AcShiftsHandler} data are available.
   * 
   * @param <T> see {@link BiasNuHandler}
   * @param dParam the device parameter
   * @param objectLogsAfXp for AF and XP
   * @param shiftsHandler for SM, AF1, AF2-9, XP
   * @param wantErrors <code>true</code> if errors information is needed
   *
   * @return a new {@link BiasNuHandler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuSmAfXpHandler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, AcShiftsHandler shiftsHandler, boolean wantErrors ) throws GaiaException {

    BiasNuHandler<T> handler = null;

    CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( dParam.getCcdStrip() );

    // This overload mirrors the Collection version but takes a prebuilt AcShiftsHandler, so many
    // devices can share one shifts index.
    if ( ccdStrip.isAf1() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuAf1XpHandler( dParam, objectLogsAfXp, shiftsHandler );
      
    } else if ( ccdStrip.isAf29() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuAf29Handler( dParam, objectLogsAfXp, shiftsHandler, wantErrors );
      
    } else if ( ccdStrip.isXp() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuXpHandler( dParam, objectLogsAfXp, shiftsHandler, wantErrors );
      
    } else if ( ccdStrip.isSm() ) {
      
      handler = (BiasNuHandler<T>) getNewBiasNuSmHandler( dParam, wantErrors );
      
    } else {
      
      throw new CalibrationToolsInvalidDataException( UNSUPPORTED_DEVICE_PARAM_STRIP + ccdStrip );
    }

    return handler;
  }
  
  /**
   * Creates a new {@link BiasNuXpHandler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         device parameter
   * @param objectLogsAfXp in input
   * @param acShifts       in input
   * @param wantErrors     <code>true</code> if errors are needed
   * 
   * @return a new {@link BiasNuXpHandler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuXpHandler( T dParam, Collection<ObjectLogAFXP> objectLogsAfXp,
      Collection<AcShifts> acShifts, boolean wantErrors ) throws GaiaException {

    return (BiasNuHandler<T>) new BiasNuXpHandler<T>( dParam, objectLogsAfXp, acShifts, wantErrors );
  }
  
  /**
   * Creates a new {@link BiasNuXpHandler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         device parameter
   * @param objectLogsAfXp in input
   * @param shiftsHandler       in input
   * @param wantErrors     <code>true</code> if errors are needed
   * 
   * @return a new {@link BiasNuXpHandler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuXpHandler( T dParam, Collection<ObjectLogAFXP> objectLogsAfXp,
      AcShiftsHandler shiftsHandler, boolean wantErrors ) throws GaiaException {

    return (BiasNuHandler<T>) new BiasNuXpHandler<T>( dParam, objectLogsAfXp, shiftsHandler, wantErrors );
  }

  /**
   * Creates a new {@link BiasNuAf29Handler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         the {@code DeviceParam}
   * @param objectLogsAfXp in input
   * @param acShifts       in input
   * @param wantErrors     <code>true</code> if errors in output are needed
   * 
   * @return a new {@link BiasNuAf29Handler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuAf29Handler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean wantErrors ) throws GaiaException {

    return (BiasNuHandler<T>) new BiasNuAf29Handler<T>( dParam, objectLogsAfXp, acShifts, wantErrors );
  }
  
  /**
   * Creates a new {@link BiasNuAf29Handler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         the {@code DeviceParam}
   * @param objectLogsAfXp in input
   * @param shiftsHandler       in input
   * @param wantErrors <code>true</code> if errors information is needed
   * 
   * @return a new {@link BiasNuAf29Handler}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuAf29Handler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, AcShiftsHandler shiftsHandler, boolean wantErrors ) throws GaiaException {

    return (BiasNuHandler<T>) new BiasNuAf29Handler<T>( dParam, objectLogsAfXp, shiftsHandler, wantErrors );
  }
  
  /**
   * Creates a new {@link BiasNuAf1Handler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         the {@code DeviceParam}
   * @param objectLogsAfXp in input
   * @param acShifts       in input
   * @return a new {@link BiasNuAf1Handler}
   * 
   * @throws GaiaException if cannot initialize new handler
   * 
   * @see BiasNuAf1Handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuAf1XpHandler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts ) throws GaiaException {

    return (BiasNuHandler<T>) new BiasNuAf1Handler<T>( dParam, objectLogsAfXp, acShifts );
  }
  
  /**
   * Creates a new {@link BiasNuAf1Handler}
   * 
   * @param <T>            see {@link BiasNuHandler}
   * @param dParam         the {@code DeviceParam}
   * @param objectLogsAfXp in input
   * @param shiftsHandler       in input
   * @return a new {@link BiasNuAf1Handler}
   * 
   * @throws GaiaException if cannot initialize new handler
   * 
   * @see BiasNuAf1Handler
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuAf1XpHandler( T dParam,
      Collection<ObjectLogAFXP> objectLogsAfXp, AcShiftsHandler shiftsHandler ) throws GaiaException {

    return (BiasNuHandler<T>) new BiasNuAf1Handler<T>( dParam, objectLogsAfXp, shiftsHandler );
  }

  /**
   * Creates a new {@link BiasNuSmHandler}
   * 
   * @param <T> see {@link BiasNuHandler}
   * @param dParam the {@code DeviceParam}
   * @param wantErrors <code>true</code> if errors are needed in output
   * 
   * @return a new {@link BiasNuSmHandler}
   */
  @SuppressWarnings( "unchecked" )  
  public static <T extends DeviceParam> BiasNuHandler<T> getNewBiasNuSmHandler( T dParam,
      boolean wantErrors ) {

    return (BiasNuHandler<T>) new BiasNuSmHandler<T>( dParam, wantErrors );
  }
  
  /**
   * Creates a new BiasNu {@link BiasNuManager}
   * 
   * @param <Y> see {@link BiasNuHandler}
   * @param biasNuLibs array of {@link BiasNUCalibrationLibrary}s with the same a-priori calibrations
   * @param applicabilityTimes the applicability time of each of the calibrations of the library
   * @param objectLogsAfXp for AF and XP
   * @param acShifts for SM, AF1, AF2-9, XP
   * @param errors <code>true</code> if errors in output are needed
   * 
   * @return a new {@link BiasNuManager}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <Y extends DeviceParam> BiasNuManager<Y> getNewBiasNuManager(
      BiasNUCalibrationLibrary[] biasNuLibs, long[] applicabilityTimes, Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean errors ) throws GaiaException {

    // One handler array per library, kept in the same order as biasNuLibs so that index i matches
    // applicabilityTimes[i].
    BiasNuHandler<Y>[][] handlersPerLib = new BiasNuHandler[biasNuLibs.length][];
    for ( int i = 0 ; i < biasNuLibs.length; i++ ) {

      // Get the current library
      BiasNUCalibrationLibrary biasNuLib = biasNuLibs[i]; 

      // Build BiasNuHandlers, given current a-priori calibrations for this lib
      Collection<Y>dParams = Arrays.asList( (Y[])biasNuLib.getDeviceParameters() );

      BiasNuHandler<Y>[] biasNuHandlers = BiasNonUniformityFactory.getBiasNuHandlers( dParams, objectLogsAfXp, acShifts, errors );

      // Add BiasNuHandlers to the main container.
      handlersPerLib[i] = biasNuHandlers;  
    }  
     
    
    // The caller supplies applicabilityTimes, and nothing here checks that its length equals the
    // number of libraries.
    return new BiasNuManager<Y>( handlersPerLib, applicabilityTimes );  

  }

  
  /**
   * Creates a new BiasNu {@link BiasNuManager}
   * 
   * @param <Y> see {@link BiasNuHandler}
   * @param biasNuLibs list of {@link BiasNUCalibrationLibrary}s with different a-priori calibrations
   * @param objectLogsAfXp for AF and XP
   * @param acShifts for SM, AF1, AF2-9, XP
   * @param errors <code>true</code> if errors in output are needed
   * 
   * @return a new {@link BiasNuManager}
   * 
   * @throws GaiaException if cannot initialize new handler
   */
  @SuppressWarnings( "unchecked" )
  public static <Y extends DeviceParam> BiasNuManager<Y> getNewBiasNuManager(
      List<BiasNUCalibrationLibrary> biasNuLibs, Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean errors) throws GaiaException {

    // Applicability times come from each library's OBMT start time, so they follow the order of
    // the list as given.
    long[] applTimes = new long[biasNuLibs.size()];
    BiasNuHandler<Y>[][] handlersPerLib = new BiasNuHandler[biasNuLibs.size()][];
    for ( int i = 0 ; i < biasNuLibs.size(); i++ ) {

      // Get the current library
      BiasNUCalibrationLibrary biasNuLib = biasNuLibs.get(i); 

      // Build BiasNuHandlers, given current a-priori calibrations for this lib
      Collection<Y>dParams = Arrays.asList( (Y[])biasNuLib.getDeviceParameters() );

      BiasNuHandler<Y>[] biasNuHandlers = BiasNonUniformityFactory.getBiasNuHandlers( dParams, objectLogsAfXp, acShifts , errors );

      // Add BiasNuHandlers to the main container.
      handlersPerLib[i] = biasNuHandlers;  
      
      // Add applicability time of the current library
      applTimes[i] = biasNuLib.getObmtStartTime();
    }  
     
    
    // handlersPerLib and applTimes share one index, so the manager receives one start time per
    // library.
    return new BiasNuManager<Y>( handlersPerLib, applTimes );  

  }

  /**
   * Returns an array of {@link BiasNuHandler} objects for given {@link DeviceParam} objects.
   * 
   * @param <Y> see {@code DeviceParam}
   * @param dParams the dParams
   * @param objectLogsAfXp for AF and XP strips
   * @param acShifts for SM, AF1, AF2-9, XP
   * @param wantErrors <code>true</code> if errors in output are needed
   * 
   * @return the handlers
   * 
   * @throws GaiaException  if cannot build new handler for some device
   */
  @SuppressWarnings( "unchecked" )
  public static <Y extends DeviceParam> BiasNuHandler<Y>[] getBiasNuHandlers( Collection<Y> dParams, Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts, boolean wantErrors ) throws GaiaException {
    
    // The array has one slot per device parameter, in iteration order; devices that are skipped
    // leave a null slot, not a gap.
    BiasNuHandler<Y>[] handlers = new BiasNuHandler[dParams.size()];
    
    int i = 0;
    // The selector and shifts handler are built once and shared by every handler, so the inputs
    // are indexed only once per call.
    ObjectLogAFXPSelector objSelector = new ObjectLogAFXPSelector( objectLogsAfXp );
    AcShiftsHandler shiftsHandler = new AcShiftsHandler( acShifts );
    
    boolean smOnly = false;
    try {
      // A missing smOnly property surfaces as GaiaRuntimeException and leaves the flag false; the
      // same default applies to excludeXp and singleRowMode.
      smOnly = PropertyLoader.getPropertyAsBoolean( BiasNonUniformityFactory.class.getName() + ".smOnly" );
      if ( smOnly ) {
        LOGGER.info( "SM-only mode activated, non-SM devices will not be handled." );
      }
    } catch ( GaiaRuntimeException e ) {
      LOGGER.info( BiasNonUniformityFactory.class.getName() + ".smOnly not found, defaulting to " + smOnly );
    }

    boolean excludeXp = false;
    try {
      excludeXp = PropertyLoader.getPropertyAsBoolean( 
          BiasNonUniformityFactory.class.getName() + ".excludeXp" );
      if ( excludeXp ) {
        LOGGER.info( "ExcludeXp mode activated, XP will not be handled." );
      }
    } catch ( GaiaRuntimeException e ) {
      LOGGER.info( BiasNonUniformityFactory.class.getName() + ".excludeXp not found, defaulting to " + excludeXp );
    }
    
    boolean singleRowMode = false;
    try {
      singleRowMode = PropertyLoader.getPropertyAsBoolean( 
          BiasNonUniformityFactory.class.getName() + ".singleRowMode" );
      if ( singleRowMode ) {
        LOGGER.info( "Single row mode activated, rows without ObjectLogAFXPs will not be handled." );
      }
    } catch ( GaiaRuntimeException e ) {
      LOGGER.info( BiasNonUniformityFactory.class.getName() + ".singleRowMode not found, defaulting to " + singleRowMode );
    }

    // A null collection and an empty one are treated alike as missing input.
    boolean missingAcShifts = (acShifts == null || acShifts.isEmpty() );
    boolean missingObjLogs = (objectLogsAfXp == null || objectLogsAfXp.isEmpty() );
    boolean missingInputs = missingAcShifts || missingObjLogs;

    // In SM-only mode the single-row check is skipped, because non-SM devices are dropped anyway
    // and the object logs are not consulted.
    if ( ! smOnly ) { 
    
      // If input missing, cannot activate single row mode
      if ( singleRowMode ) {
        // Single-row mode drops non-SM devices that have no object logs, so without AC shifts or
        // object logs it would drop them all; it is switched off instead.
        if ( missingInputs ) {
  
          LOGGER.warn( "Cannot activate single row mode due to missing inputs [missingAcShifts = " + missingAcShifts + " missingObjLogs = " + missingObjLogs +  "]" );
  
          singleRowMode = false;
        }
      }    

    }
    
    // The filters below only ever narrow goodDevice. Order matters only for excludeXp, which
    // replaces the base test rather than combining with it.
    for ( Y dParam : dParams ) {

      Device device = DeviceParamUtils.getDevice( dParam );

      CCD_STRIP dParamCcdStrip = device.getCcdStrip();

      // Get list of object logs for this device
      List<ObjectLogAFXP> objectLogsForDevice =
          objSelector.getObjectLogsForDevice( device.getCcdRow(), device.getCcdStrip() );
      
      // But handle only SM, AF, XP data
      boolean goodDevice = dParamCcdStrip.isSmOrAf() || dParamCcdStrip.isXp();

      // Exclude XP devices if requested
      if ( excludeXp ) {
        
        // This assignment replaces the base test, so XP is excluded while SM and AF stay accepted.
        goodDevice = dParamCcdStrip.isSmOrAf(); 
        
      }
      
      // Apply single row mode if requested
      if ( singleRowMode ) {

        if ( ! dParamCcdStrip.isSm() ) {
  
          // A non-SM device with no object logs is skipped in single-row mode; SM devices are
          // always kept because their handler takes no object logs.
          if ( objectLogsForDevice.isEmpty() ) {
  
            goodDevice = false;
          }
        }
      }
      
      // Apply SM-only mode
      if ( smOnly ) { 
        if ( ! dParamCcdStrip.isSm() ) {
          goodDevice = false;
        }
      }

      BiasNuHandler<Y> handler = null;
      
      // Create handler
      if ( goodDevice ) {
        
        // The per-device object log subset is passed, not the full collection, so each handler
        // sees only logs for its row and strip.
        handler = getNewBiasNuSmAfXpHandler( dParam, objectLogsForDevice, shiftsHandler,
            wantErrors );

      } else {
        // The message gives the same reason whether the strip is unsupported or was filtered out
        // by smOnly, excludeXp or singleRowMode.
        LOGGER.debug( "Ignoring DeviceParam with " + dParamCcdStrip + " as it is unknown which handler to use!" );
      }

      handlers[i] = handler;
      
      // The index advances for skipped devices as well, keeping handlers aligned one-to-one with
      // dParams.
      i++;

      if ( LOGGER.isDebugEnabled() ) {
        LOGGER.debug( "Processed " + i + "/" + dParams.size() + " Calibrations.." );
      }
    }
    return handlers;
  }
  
}
