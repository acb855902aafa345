package gaia.cu5.caltools.vpu.utils;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.RpAcZoom;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.SmoWindowsPriority;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.solutionid.SolutionIdGeneratorNoDay;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;
import gaia.cu5.caltools.util.observation.ObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for VPU simulation.
 */
public class VpuUtils {

	/** Class logger */
	private static final Logger LOGGER = LoggerFactory.getLogger( VpuUtils.class );

	/**
	 * Appends SM commands based on the input object log AF/XP object.
	 * 
	 * @param objectLog object log
	 * @param ccdStrip CCD strip for which the commands should be generated
	 * @param commands
	 * @throws GaiaException 
	 */
	public static void appendSmBasicCommands( ObjectLogAFXP objectLog, CCD_STRIP ccdStrip, List<Command> commands ) throws GaiaException {

		SwsInfo swsInfo = ObjectLogAFXPUtils.getSwsInfo( objectLog, ccdStrip );		
		Pair<long[], short[]> windowCoords = ObjectLogAFXPUtils.getWindowCoords( objectLog, ccdStrip, swsInfo );
		
		long[] windowALCoords = windowCoords.getLeft();
		short[] windowACCoords = windowCoords.getRight();
		
		Collection<Command> windowCommands = getBasicCommandsForWindow( objectLog, ccdStrip, windowALCoords, windowACCoords, swsInfo );
		commands.addAll( windowCommands );	
		
		if ( LOGGER.isDebugEnabled() ) {					
			debugOutput( objectLog, windowALCoords, windowACCoords, swsInfo );
		}	
		
	}
	
	/**
	 * Appends AF commands based on the input object log AF/XP object.
	 * 
	 * @param objectLog object log
	 * @param ccdStrip CCD strip for which the commands should be generated
	 * @param commands
	 * @throws GaiaException 
	 */	
	public static void appendAFBasicCommands( ObjectLogAFXP objectLog, CCD_STRIP ccdStrip, List<Command> commands ) throws GaiaException {		
		
		SwsInfo swsInfo = ObjectLogAFXPUtils.getSwsInfo( objectLog, ccdStrip );		
		Pair<long[], short[]> windowCoords = ObjectLogAFXPUtils.getWindowCoords( objectLog, ccdStrip, swsInfo );		
		
		long[] windowALCoords = windowCoords.getLeft();
		short[] windowACCoords = windowCoords.getRight();
		
		Collection<Command> windowCommands = getBasicCommandsForWindow( objectLog, ccdStrip, windowALCoords, windowACCoords, swsInfo );
		commands.addAll( windowCommands );		
		
		if ( LOGGER.isDebugEnabled() ) {			
			debugOutput( objectLog, windowALCoords, windowACCoords, swsInfo );
		}				
		
	}
	
	/**
	 * Appends macro windows command based on the input object log AF/XP object. Also adds the corresponding SMO command.
	 * 
	 * @param objectLog object log
	 * @param ccdStrip CCD strip for which the commands should be generated
	 * @param commands
	 * @throws GaiaException 
	 */
	public static void appendXPBasicCommands( ObjectLogAFXP objectLog, CCD_STRIP ccdStrip, List<Command> commands ) throws GaiaException {
		
		SwsInfo swsInfo = ObjectLogAFXPUtils.getSwsInfo( objectLog, ccdStrip );		
		Pair<long[], short[]> windowCoords = ObjectLogAFXPUtils.getXpWindowCoords( objectLog, ccdStrip, swsInfo );
		
		// A null result means this strip has no XP window for the object, and nothing is appended.
		if ( windowCoords != null ) {
			
			long[] windowALCoords = windowCoords.getLeft();
			short[] windowACCoords = windowCoords.getRight();
			
			Collection<Command> windowCommands = getBasicCommandsForWindow( objectLog, ccdStrip, windowALCoords, windowACCoords, swsInfo );				
			
			long windowALStart = windowALCoords[0];
			
			// only one command per macro window is kept
			Collection<Command> macroWindowCommands = new ArrayList<>();
			
			for ( Command command : windowCommands ) {
				// Keeps only the commands whose TDI lies a whole number of macro samples after the
				// window AL start. With an AL start of 1000 and a macro length of 4, TDIs 1000,
				// 1004 and 1008 are kept and the TDIs between them are dropped. A macro length of
				// zero would make this modulo throw ArithmeticException.
				if ( ( command.getCommandTdiIndex() - windowALStart ) % command.getMacroSampleLength() == 0 ) {					
					macroWindowCommands.add( command );
				} 
			}
			
			boolean hasSmoWindow = ObjectLogAFXPUtils.hasSmoWindow( objectLog, ccdStrip );
						
			if ( hasSmoWindow ) {
				
				long transitId = objectLog.getTransitId();
				long obmt = TransitIdParser.getAf1Obmt( transitId, objectLog.getResRefTime() );			
				int acPixels = swsInfo.getAcPixels();
				CCD_ROW ccdRow = ObjectLogAFXPUtils.getCcdRow( objectLog );			
				short smoWindowPriority = objectLog.getGPriority();
				
				try {
					
					CdbDataManager cdb = GaiaFactory.getCdbDataManager();
					// Falls back to the object's G priority when no SMO_WINDOWS_PRIORITY parameter
					// can be read for this row and OBMT.
					SmoWindowsPriority smoParam = cdb.getVpuParameter( SmoWindowsPriority.class, ccdRow, obmt, true );						
					smoWindowPriority = smoParam.getSmoWindowPriority();					
				
				} catch( GaiaException e ) {
										
					if ( LOGGER.isDebugEnabled() ) {
						// no parameters for SMO_WINDOWS_PRIORITY, will use G-priority
						LOGGER.debug( "Failed to determine the value of SMO_WINDOWS_PRIORITY for transitId " + transitId +
								". Using the parent priority = " + smoWindowPriority );
					}
				
				}
				
				// Bit 0 of the SP variant selects the side. When it is set, the SMO window lies
				// acPixels above the source window; otherwise it lies acPixels below.
				boolean isUp = ( objectLog.getSpVariant() & 0x01 ) == 1;
				int smoAcShift = isUp ? 0 + acPixels : -acPixels;						
				
				List<Command> smoCommands = new ArrayList<>();
				
				for ( Command command : macroWindowCommands ) {
					
					Command smoCommand = new Command();
					
					smoCommand.setCcdRow( command.getCcdRow() );
					smoCommand.setCcdStrip( command.getCcdStrip() );
					smoCommand.setCommandTdiIndex( command.getCommandTdiIndex() );
					smoCommand.setDs23( null );
					smoCommand.setFov( command.getFov() );
					smoCommand.setGClass( command.getGClass() );
					smoCommand.setMacroSampleLength( command.getMacroSampleLength() );
					smoCommand.setObjectLogAfXp( command.getObjectLogAfXp() );
					smoCommand.setObjectLogRvs( null );
					smoCommand.setObjectTdiIndex( command.getObjectTdiIndex() );
					smoCommand.setPriority( smoWindowPriority );
					smoCommand.setSampleAcBinning( command.getSampleAcBinning() );
					smoCommand.setSampleAcOffset( command.getSampleAcOffset() );
					smoCommand.setSampleAcStart( (short) ( command.getSampleAcStart() + smoAcShift ) );
					smoCommand.setTransiId( command.getTransiId() );
					
					smoCommand.setType( Command.CommandType.SMO );
					
					smoCommands.add( smoCommand );										
				
				}
				
				// SMO commands are appended after all macro window commands, so within the result
				// the source commands always come first.
				macroWindowCommands.addAll( smoCommands );
			
			}
			
			
			commands.addAll( macroWindowCommands );
			
			if ( LOGGER.isDebugEnabled() ) {			
				debugOutput( objectLog, windowALCoords, windowACCoords, swsInfo );				
			}				
		
		}
		
	}

	/**
	 * Retrieves prescan commands.
	 * 
	 * @param tdiIndex TDI during which prescan commands are issued
	 * @param ccdStrip for which the commands are issued
	 * @return
	 */
	public static List<Command> getPreScanCommands( long tdiIndex, CCD_STRIP ccdStrip ) {
				
		// Any strip that is neither AF, XP, RVS nor SM is rejected.
		if ( ccdStrip.isAf() || ccdStrip.isXp() || ccdStrip.isRvs() ) {
			
			return getAfXpRvsPreScanCommands( tdiIndex, ccdStrip );
				
		} else if ( ccdStrip.isSm() ) {
			
			return getSmPreScanCommands( tdiIndex, ccdStrip );
			
		} else {
			
			throw new CalibrationToolsInvalidDataException( "Not supported strip! " + ccdStrip );
				
		}
		
	}
	
	/**
	 * 
	 * Retrieves prescan commands for AF/XP/RVS samples.
	 * 
	 * @param tdiIndex TDI during which prescan commands are issued
	 * @param ccdStrip for which the commands are issued
	 * @return
	 */
	public static List<Command> getAfXpRvsPreScanCommands( long tdiIndex, CCD_STRIP ccdStrip ) {
		
		ArrayList<Command> preScanCommands = new ArrayList<>();

		int macroSampleSize;
		
		switch ( ccdStrip ) {
			case BP: macroSampleSize = BasicParam.Satellite.BP.SWS_MACROSAMPLE; break;
			case RP: macroSampleSize = BasicParam.Satellite.RP.SWS_MACROSAMPLE; break;
			case RVS1:
			case RVS2:
			case RVS3:  macroSampleSize = BasicParam.Satellite.RVS.SWS_MACROSAMPLE; break;
			// Every strip other than BP, RP and RVS uses a macro length of 1.
			default: macroSampleSize = 1;
		}
			
		// prescan command for the first sample at normal macro
		Command firstCommand = new Command();
		
		firstCommand.setTransiId( -1 );
		firstCommand.setCcdRow( null );
		firstCommand.setFov( (byte) -128 );
		firstCommand.setGClass( (byte) -128 );
		firstCommand.setSampleAcBinning( (byte) 0x01 );	
		firstCommand.setSampleAcStart( (short) 1 );
		firstCommand.setCommandTdiIndex( tdiIndex );
		firstCommand.setType( Command.CommandType.PRESCAN );
		firstCommand.setCcdStrip( ccdStrip );
		firstCommand.setPriority( 0 );
		firstCommand.setMacroSampleLength( macroSampleSize );
		
		Command secondCommand = new Command();
		
		// AF1 is tested before the general AF check, so it gets binning 2 while the other AF
		// strips get 0x0C. SM strips reach the exception.
		if ( ccdStrip.isAf1() ) {
			secondCommand.setSampleAcBinning( (byte) 0x02 );
		} else if ( ccdStrip.isAf() || ccdStrip.isXp() ) {
			secondCommand.setSampleAcBinning( (byte) 0x0C );
		} else if ( ccdStrip.isRvs() ) {
			secondCommand.setSampleAcBinning( (byte) 0x0A );
		} else {
			throw new CalibrationToolsInvalidDataException( "Unsupported Strip" + ccdStrip );
		}
		
		secondCommand.setTransiId( -1 );
		secondCommand.setCcdRow( null );
		secondCommand.setFov( (byte) -128 );
		secondCommand.setGClass( (byte) -128 );
		secondCommand.setCommandTdiIndex( tdiIndex );
		secondCommand.setType( Command.CommandType.PRESCAN );
		secondCommand.setSampleAcStart( (short) 2 );
		secondCommand.setCcdStrip( ccdStrip );
		secondCommand.setPriority( 0 );
		secondCommand.setMacroSampleLength( macroSampleSize );
		
		preScanCommands.add( firstCommand );
		preScanCommands.add( secondCommand );
		preScanCommands.trimToSize();
		return preScanCommands;
		
	}
	
	/**
	 * Retrieves prescan commands for SM samples.
	 * 	 
	 * @param tdiIndex TDI during which prescan commands are issued
	 * @param ccdStrip for which the commands are issued
	 * @return
	 */
	public static List<Command> getSmPreScanCommands( long tdiIndex, CCD_STRIP ccdStrip ) {
		
		ArrayList<Command> preScanCommands = new ArrayList<>();

		// AC rows
		for ( int i = 0; i < 14; i += 2 ) {			
			
			Command command = new Command();
			
			command.setTransiId( -1 );
			command.setCcdRow( null );
			command.setFov( (byte) -128 );
			command.setGClass( (byte) -128 );
			command.setSampleAcBinning( (byte) 0x02 );
			command.setSampleAcStart( (short) i );
			command.setCommandTdiIndex( tdiIndex );
			command.setType( Command.CommandType.PRESCAN );
			command.setCcdStrip( ccdStrip );
			command.setPriority( 0 );	
			command.setMacroSampleLength( 1 );
			
			preScanCommands.add( command );
						
		}		
		
		preScanCommands.trimToSize();
		return preScanCommands;
		
	}

	/**
	 * Returns number of commands which could be issued by SWS during one TDI.
	 * 
	 * @param ccdStrip CCD strip on which the commands is issued
	 * @return int
	 */
	public static int getAvailableResources( CCD_STRIP ccdStrip ) {		

		int availableResources = 0;		

		// AF1 is tested before isAf so that it gets its own budget, 160 instead of 40. SM strips
		// throw.
		if ( ccdStrip.isAf1() ) { // AF1
			
			availableResources = 160;
		
		} else if ( ccdStrip.isAf() ) { // AF 
			
			availableResources = 40;			
		
		} else if ( ccdStrip.isXp() ) { // XP
			
			availableResources = 71;
		
		} else if ( ccdStrip.isRvs() ){ // RVS
			
			availableResources = 72;
		
		} else {
		
			throw new CalibrationToolsInvalidDataException( "Unknown strip " + ccdStrip );
		
		}
		
		return availableResources;
		
	}

	
	/**
	 * Retrieves macro sample size.
	 * 	
	 * @param instrument
	 * @return macro sample size
	 */
	public static int getMacroSampleSize( INSTRUMENT instrument ) {
		
		int macroSampleSize;
		
		switch ( instrument ) {				
			case RVS: macroSampleSize = BasicParam.Satellite.RVS.SWS_MACROSAMPLE; break;
			case BP: macroSampleSize = BasicParam.Satellite.BP.SWS_MACROSAMPLE; break;
			case RP: macroSampleSize = BasicParam.Satellite.RP.SWS_MACROSAMPLE; break;
			default: macroSampleSize = 1; break;
		}
		return macroSampleSize;
	}

	/**
	 * Prints debug information.
	 * 
	 * @param objectLog
	 * @param windowALCoords
	 * @param windowACCoords
	 * @param swsInfo
	 */
	protected static void debugOutput( ObjectLogAFXP objectLog, long[] windowALCoords, short[] windowACCoords, SwsInfo swsInfo ) {
		
		LOGGER.info( "*****Input object log AF/XP for transit id " + objectLog.getTransitId() + "****************" );
		LOGGER.info( ObjectLogAFXPUtils.objectLogAfXpToString( objectLog ) );
		LOGGER.info( "WindowAlCoords: " + Arrays.toString( windowALCoords ) );					
		LOGGER.info( "WindowAcCoords: " + Arrays.toString( windowACCoords ) );
		LOGGER.info( "WindowAcBinning: " + swsInfo.getAcHwSampleSize() );
		LOGGER.info( "***************************************************" );
		
	}

	/**
	 * Returns basic command for input parameters.
	 * 
	 * @param objectLog object log from which the samples are generated
	 * @param ccdStrip CCD strip for which the commands should be generated
	 * @param tdiIndex window al start
	 * @param acStart window ac start
	 * @param acBinning commands AC sample size
	 * @param macroLength length of the macro sample 
	 * @param acSampleOffset AC sample offset relative to the central AC sample  
	 * @return
	 */
	public static Command getBasicCommand( ObjectLogAFXP objectLog, CCD_STRIP ccdStrip,
			long tdiIndex, short acStart, byte acBinning, int macroLength, int acSampleOffset ) {
		
		Command command = new Command();
		long transitId = objectLog.getTransitId();
		// OBMT is converted to whole TDIs by truncation. applyRpAcZoomEffect multiplies this value
		// back to nanoseconds, so any sub-TDI remainder is lost there.
		long af1Obmt = TransitIdParser.getAf1Obmt( transitId, objectLog.getResRefTime() ) / Params.TDI_TO_NANOSEC;		
		command.setTransiId( transitId );
		command.setObjectLogAfXp( objectLog );
		command.setSampleAcBinning( acBinning );
		command.setSampleAcStart( acStart );
		command.setSampleAcOffset( acSampleOffset );
		command.setCommandTdiIndex( tdiIndex );
		command.setObjectTdiIndex( af1Obmt );
		command.setMacroSampleLength( macroLength );						
		command.setPriority( objectLog.getGPriority() );
		command.setGClass( objectLog.getGClass() );
		command.setType( Command.CommandType.SOURCE );
		byte fov = TransitIdParser.getFovId( transitId );
		command.setFov( fov );
		command.setCcdRow( TransitIdParser.getCcdRowEnum( transitId ) );
		command.setCcdStrip( ccdStrip );					
		return command;
	}

	/**
	 * Returns all the commands produced for one AL line.
	 * 
	 * @param objectLog object log from which the samples are generated
	 * @param ccdStrip CCD strip for which the commands should be generated
	 * @param windowACCoords ac coordinates of the AL window line
	 * @param swsInfo corresponding SWS info
	 * @param tdiIndex current TDI for which the commands should be generated
	 * @param macroLength macro samples length 
	 * @return
	 */
	public static Command[] getBasicCommands( ObjectLogAFXP objectLog, CCD_STRIP ccdStrip, short[] windowACCoords,
			SwsInfo swsInfo, long tdiIndex, int macroLength ) {
		
		byte acBinning = (byte) swsInfo.getAcHwSampleSize(); // hw	
		int acHwSamples = swsInfo.getAcHwSamples(); // hw			
		
		// AC reference is the middle of the window. For coords [10, 21], this is (21-10+1)/2 + 10
		// = 16. Sample offsets below are measured relative to this point.
		short windowAcRef = (short) ( ( windowACCoords[1] - windowACCoords[0] + 1 ) / 2 + windowACCoords[0] );
		
		// used in case of "trimmed AC window"
		int acOffset = 0;
		
		// Trimmed windows start at an offset from the window AC start and use the actual sample
		// size instead of the hardware one. The count of samples still comes from getAcHwSamples.
		if ( swsInfo.isTrimmed() ) {			
			acOffset = SwsUtil.getFirstSampleAcOffset( swsInfo );
			acBinning = (byte) SwsUtil.getActualAcSampleSize( swsInfo );						
		}			
		
		Command[] commands = new Command[ acHwSamples ];
		
		for ( int acSampleIndex = 0; acSampleIndex < acHwSamples; acSampleIndex++ ) {
					
			// With a start of 10, an offset of 0 and a binning of 2, the samples begin at 10, 12,
			// 14 and so on.
			short acStart = (short) ( windowACCoords[0] + acOffset + acSampleIndex * acBinning );
			
			int acSampleOffset = acStart - windowAcRef;
				
			Command command = getBasicCommand( objectLog, ccdStrip, tdiIndex, acStart, acBinning,
											   macroLength, acSampleOffset );
			commands[ acSampleIndex ] = command; 
			
		}
		
		return commands;
		
	}

	/**
	 * Returns all the commands produced for one window.
	 * 
	 * @param objectLog object log from which the samples are generated
	 * @param ccdStrip CCD strip for which the commands should be generated
	 * @param windowALCoords AL coordinates of the window	
	 * @param windowACCoords AC coordinates of the window
	 * @param swsInfo corresponding SWS info
	 * @return
	 */
	public static Collection<Command> getBasicCommandsForWindow( ObjectLogAFXP objectLog, CCD_STRIP ccdStrip, long[] windowALCoords,
																 short[]windowACCoords, SwsInfo swsInfo ) {

		List<Command> commands = new ArrayList<>();		
		
		INSTRUMENT instrument = INSTRUMENT.getInstrument( ObjectLogAFXPUtils.getCcdRow( objectLog ), ccdStrip );
		int macroSampleLength = getMacroSampleSize( instrument );							
				
		// Both AL bounds are inclusive, so a window spanning [100, 103] yields 4 lines times
		// acHwSamples commands.
		for ( long tdiIndex = windowALCoords[0]; tdiIndex <= windowALCoords[1]; tdiIndex++ ) {
			
			for ( Command c: getBasicCommands( objectLog, ccdStrip, windowACCoords, swsInfo, tdiIndex, macroSampleLength ) ) {
				commands.add( c );
			}			
		}
		
		return commands;
		
	}

	/**
	 * Returns the size of the longest window for the given device.
	 * 
	 * @param device device which should be used to determine longest window size
	 * @param isRvsLR true for RVS LR windows
	 * @return window size
	 */
	public static int getMaxWindowSize( Device device, boolean isRvsLR ) {
		int longWindowSize;
		
		switch ( device.getCcdStrip().getInstrument( device.getCcdRow() ) ) {
			case BP: longWindowSize = 60; break;
			case RP: longWindowSize = 60; break;
			case RVS: 
				if ( isRvsLR ) {
					longWindowSize = 420;
				} else {
					longWindowSize = 1260;
				}
				break;
			case SM1:
			case SM2: longWindowSize = 40; break;
			case AF: longWindowSize = 18; break;
			default: throw new CalibrationToolsInvalidDataException( "Unknown instrument " + 
													device.getCcdStrip().getInstrument( device.getCcdRow() ) );
		}
		
		return longWindowSize;		
	}

	/**
	 * Verifies if the given AC coordinate falls in the area sensitive for AL transit sensing.
	 * 
	 * @param ac AC coordinate to verify
	 * @return <b>true</b> if the input AC falls in the sensitive area, <b>false</b> otherwise
	 */
	public static boolean isInLightSensitiveArea( int ac ) {
		return ( ( ac >= VpuConstants.AC_SENSITIVE_MIN ) && ( ac <= VpuConstants.AC_SENSITIVE_MAX ) );
	}
	
	/**
	 * Applies the RP_AC_ZOOM LUT to re-map the AC position of already generated VPU commands.
	 * This method should be invoked only after all commands are generated. 
	 * It will overwrite the original AC offsets of the provided commands.
	 * 
	 * @param commands 
	 * @param acShiftsHandler
	 * @throws GaiaException 
	 */
	public static void applyRpAcZoomEffect( List<Command> commands, AcShiftsHandler acShiftsHandler ) throws GaiaException {
		
		int indexShift = BasicParam.Satellite.VPU.RPACZOOMINDEXSHIFT;
		CdbDataManager cdb = GaiaFactory.getCdbDataManager();
		
		for ( Command command : commands ) {
			
			long transitId = command.getTransiId();
			
			CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );
			CCD_STRIP ccdStrip = command.getCcdStrip();
			long af1Obmt = command.getObjectTdiIndex() * Params.TDI_TO_NANOSEC;
			byte fov = command.getFov();
			
			RpAcZoom rpAcZoom = cdb.getVpuParameter( RpAcZoom.class, ccdRow, af1Obmt, true );			
			
			// A GClass of 0 selects the slice branch. Every command must carry an object log here.
			// Prescan commands set none, so they must not be passed to this method.
			boolean useSliceAcStart = ( command.getObjectLogAfXp().getGClass() == 0 );
			
			if ( useSliceAcStart ) { // slice commands are not smeared (GClass == 0 )
				
				// in case of slices we need to access the correct AC shift
				
				ObjectLogAFXP objLog = command.getObjectLogAfXp();
					
				short xpWindowAcRef = ObservationUtils.getXPWindowAcRef( objLog.getTransitId(),
														 objLog.getResRefTime(),
														 objLog.getGMag(),
														 ccdStrip );
				short acShift = getAcShiftForAccessingRpZoom( acShiftsHandler, cdb, objLog );
				
				// Slice AC start is the XP window reference plus the AC shift at the RP window
				// start, minus 6. The zoom is evaluated at this slice start, not at the command's
				// own AC start, and the resulting displacement is then added to the command.
				short sliceAcStart = (short) ( xpWindowAcRef + acShift - 6 );				
				
				if ( command.getType() == Command.CommandType.SMO ) {
					
					SwsInfo swsInfo = ObjectLogAFXPUtils.getSwsInfo( objLog, ccdStrip );
					int acPixels = swsInfo.getAcPixels();
					
					// Same up/down rule as in appendXPBasicCommands. Without it, the slice start
					// would not match the SMO command, which was displaced by acPixels.
					boolean isUp = ( objLog.getSpVariant() & 0x01 ) == 1;
					
					if ( isUp ) {
						sliceAcStart += 0 + acPixels;
					} else {
						sliceAcStart -= acPixels;
					}
					
				}
				
				// The LUT is indexed by FOV, then by AC position plus the index shift, so negative
				// AC positions down to minus the shift are valid. An out-of-range position throws
				// ArrayIndexOutOfBoundsException.
				int zoomedSliceAcStart = rpAcZoom.getRpAcZoom()[ fov ][ sliceAcStart + indexShift ];
				
				int zoomShift = zoomedSliceAcStart - sliceAcStart;
				
				// re-applies the AC offset of this command
				command.setSampleAcStart ( (short) ( command.getSampleAcStart() + zoomShift ) );
				
			} else { // use command AC start		
				
				short oldAcStart = command.getSampleAcStart();
				// Non-slice commands take their new AC start directly from the LUT, replacing the
				// old value instead of adding a displacement to it.
				int newAcStart = rpAcZoom.getRpAcZoom()[ fov ][ oldAcStart + indexShift ];				
				command.setSampleAcStart( (short) newAcStart );
			}
				
		}
	
	}

	/**
	 * Compute the current VPU resources usage map.
	 * 
	 * @param commands
	 * @return
	 */
	public static Map<Long, Integer> getUsedResources( List<Command> commands ) {
		
		Map<Long, Integer> usedResourcesMap = new HashMap<>();
		
		for ( Command c : commands ) {
			
			int usedResources = 0;
			
			// Counts only active SOURCE and SMO commands per TDI. TDIs that hold only prescan or
			// zero-priority commands may be absent from the map rather than mapped to 0.
			if ( usedResourcesMap.containsKey( c.getCommandTdiIndex() ) ) {
				usedResources = usedResourcesMap.get( c.getCommandTdiIndex() );
			}
			
			// exclude prescan and inactive commands/samples
			if ( c.getSampleAcBinning() != 0x00 && c.getPriority() != 0 && 
				 ( c.getType() == Command.CommandType.SOURCE || c.getType() == Command.CommandType.SMO ) ) {				
				usedResourcesMap.put( c.getCommandTdiIndex(), usedResources + 1 );
			}			
		}
		return usedResourcesMap;
	}
	
	/**
	 * This method applies the required VPU AC shifts on each command sample with a valid FOV. 
	 * This method should be invoked only AFTER all VPU simulation steps are performed since it overwrites the
	 * original input AC offsets.
	 * 
	 * @param commands VPU commands samples to which the AC shift should be applied
	 * @param shiftsHandler AC shifts handler
	 * @param cdbDataManager CDB data manager instance
	 * @throws GaiaException 
	 */
	public static void applyAcShifts( List<Command> commands, AcShiftsHandler shiftsHandler, CdbDataManager cdbDataManager ) throws GaiaException {		
		
		// One cached slot per FOV (index 0 and 1). Long.MIN_VALUE marks a slot as not yet filled,
		// so the first command of each FOV always triggers a lookup.
		long[] currentLine = { Long.MIN_VALUE, Long.MIN_VALUE };
		
		short[] currentAcShift = { Short.MIN_VALUE, Short.MIN_VALUE };
		
		for ( Command c : commands ) {
			
			byte fov = c.getFov();
				
			// Prescan commands carry FOV -128, and only FOV ids 0 and 1 are shifted. Any other
			// value is left untouched and would also fall outside the two-slot caches.
			if ( fov >= 0 && fov < 2 ) {
				
				// The shift is looked up again only when the TDI line changes for this FOV. This
				// relies on commands being grouped by TDI within each FOV. If the list is
				// interleaved, the handler is simply queried more often and the results stay the
				// same.
				if ( c.getCommandTdiIndex() != currentLine[ fov ] ) { // only recompute the AC shift for each new line
				
					currentAcShift[ fov ] = getCommandAcShift( shiftsHandler, cdbDataManager, c );
					currentLine[ fov ] = c.getCommandTdiIndex();
													
				}
					
				c.setSampleAcStart( (short) ( c.getSampleAcStart() + currentAcShift[ fov ] ) );		
					
			}
			
		}
		
	}
	
	/**
	 * Retrieves the commands associated AC shift.
	 * @param shiftsHandler AC shifts handler
	 * @param cdbDataManager CDB data manager instance
	 * @param command command for which the AC shift is retrieved
	 * @return
	 * @throws GaiaException
	 */
	private static short getCommandAcShift( AcShiftsHandler shiftsHandler, CdbDataManager cdbDataManager, Command command ) throws GaiaException {
		
		long af1ObmtNs = getAf1Obmt( command );
		
		/*
		 * In case of AF/XP/RVS the AC shift at window is actually reconstructed from the obmt given with 1 TDI of accuracy.
		 */
		long af1ObmtTdi = ( af1ObmtNs / TimeUtil.TDI_TO_NANOSEC );
		long af1ObmtRecon = af1ObmtTdi * TimeUtil.TDI_TO_NANOSEC;
		
		// Difference between the OBMT truncated to whole TDIs and the exact OBMT. It is zero or
		// negative for non-negative OBMTs, because integer division rounds toward zero. It is
		// subtracted below so that the sub-TDI phase of the object carries over into the access
		// time.
		long diff = af1ObmtRecon - af1ObmtNs; // this will be used later
				
		long algoPhasingAcShift = cdbDataManager.getAlgoPhasingAcShift( command.getCcdRow() , command.getCcdStrip(), af1ObmtNs );
		
		// current sample time corrected for algo phasing AC shift and rest of previuos reconstruction diff
		long acShiftAccessNs = ( command.getCommandTdiIndex() + algoPhasingAcShift ) * TimeUtil.TDI_TO_NANOSEC - diff;
		
		return shiftsHandler.getAcShift( FOV.getFov( command.getFov() ), command.getCcdRow(), command.getCcdStrip(), acShiftAccessNs );
	}
	
	/**
	 * Computes and retrieves the AC shift for accessing the RP FOV delta AC. 
	 * The AC shift is computed at the beginning of the RP window.
	 * 
	 * @param shiftsHandler AC Shifts handler used to get the AC shift
	 * @param cdbDataManager CDB data manager
	 * @param objLog Object Log on which the sample is based
	 * @return AC shift to be applied in order to access RP_AC_ZOOM
	 * @throws GaiaException
	 */
	private static short getAcShiftForAccessingRpZoom( AcShiftsHandler shiftsHandler, CdbDataManager cdbDataManager, ObjectLogAFXP objLog ) throws GaiaException {
		
		long transitId = objLog.getTransitId();
		
		long af1ObmtNs = ObjectLogAFXPUtils.getAf1Obmt( objLog );
		CCD_ROW ccdRow = ObjectLogAFXPUtils.getCcdRow( objLog );
		CCD_STRIP ccdStrip = CCD_STRIP.RP;
		FOV fov = TransitIdParser.getFovEnum( transitId );
		
		long[] rpAlWindowCoords = ObjectLogAFXPUtils.getXpAlWindowCoords( objLog, CCD_STRIP.RP );
		long rpAlWindowStart = rpAlWindowCoords[0];
		
		long algoPhasingAcShift = cdbDataManager.getAlgoPhasingAcShift( ccdRow, ccdStrip, af1ObmtNs );
		
		// RP window start time corrected for algo phasing AC shift
		long acShiftAccessNs = ( rpAlWindowStart + algoPhasingAcShift ) * TimeUtil.TDI_TO_NANOSEC;
		
		return shiftsHandler.getAcShift( fov, ccdRow, ccdStrip, acShiftAccessNs );
		
	}
	
	/**
	 * Returns AF1 OBMT of the command. This method exists for simplicity.
	 *  
	 * @param c command for which AF1 OBMT is returned
	 * @return
	 */
	private static long getAf1Obmt( Command c ) {
		
		long transitId = c.getTransiId();
		short resRefTime = c.getObjectLogAfXp().getResRefTime();
		return TransitIdParser.getAf1Obmt( transitId, resRefTime );
		
	}
	
	/**
	 * Determines if based on the configuration of the photo object observation the RP AC
	 * zoom fix shall be applied. It is never applied for IDT software versions 19 and later,
	 * nor when there is no RP AOCS update. Otherwise it is applied when the RP AC zoom LUT
	 * is ambiguous for the acquisition window AC start.
	 * 
	 * @param po photo object instance for which the decision is taken
	 * @return
	 * @throws GaiaException 
	 */
	public static boolean needsFullRpAcShifts( PhotoObservation po ) throws GaiaException {		
		
		SolutionIdGeneratorNoDay solIdGenerator = new SolutionIdGeneratorNoDay();
		
		// Only the leading, dot-separated component of the software version is parsed. A
		// non-numeric component throws NumberFormatException.
		String[] idtSwVersionStrs = solIdGenerator.getSwVersion( po.getSolutionId() ).split( "\\." );
		
		// Versions 19 and later never need the full RP AC shifts.
		if ( Integer.parseInt( idtSwVersionStrs[0] ) >= 19 ) { // the fix should not be applied for these versions
			return false;
		}		
		
		if ( !PhotoObservationUtils.hasAocsUpdate( po, CCD_STRIP.RP ) ) { // without AOCS updates there is no fix applied
			return false;				
		}
		
		long transitId = po.getTransitId();
		short resRefTime = po.getResRefTime();
		
		CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );
		long af1Obmt = TransitIdParser.getAf1Obmt( transitId, resRefTime );
		byte fov = TransitIdParser.getFovId( transitId );
				
		short[] acqWindowAcCoords = BasicObservationUtils.getWindowAcCoords( po, CCD_STRIP.RP );
		
		short acqWinAcStart = acqWindowAcCoords[0];		
		
		CdbDataManager cdb = GaiaFactory.getCdbDataManager();		
		RpAcZoom rpAcZoom = cdb.getVpuParameter( RpAcZoom.class, ccdRow, af1Obmt, true );
		
		return hasAmbiguousRpAcZoom( rpAcZoom, fov, acqWinAcStart );
		
	}
	
	/**
	 * Verifies if the provided {@link RpAcZoom} LUT does not lead to the given {@code value}
	 * exactly once when using only the values of a particular FoV.
	 * 
	 * @param rpAcZoom RP AC zoom LUT to check
	 * @param fov FoV for which the LUT values should be checked
	 * @param value value to verify
	 * @return
	 */
	public static boolean hasAmbiguousRpAcZoom( RpAcZoom rpAcZoom, byte fov, short value ) {
		
		int indexShift = BasicParam.Satellite.VPU.RPACZOOMINDEXSHIFT;
		
		int count = 0;
						
		int[] lut = rpAcZoom.getRpAcZoom()[ fov ];
				
		// Scans every LUT input position from index 0 upward, counting how many of them map to the
		// given value.
		for ( int acIn = 0; acIn < ( lut.length - indexShift ); acIn++ ) {
			
			int acOut = lut[ acIn + indexShift ];
			
			if ( acOut == value ) {
				count++;
			}
			
		}
		
		// Returns true when the value is reached zero times or more than once.
		return ( ( count != 1 ) ? true : false );
		
	}
	
}
