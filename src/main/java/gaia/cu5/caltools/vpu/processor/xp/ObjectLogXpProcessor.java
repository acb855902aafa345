package gaia.cu5.caltools.vpu.processor.xp;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.vpu.comparator.VpuComparators;
import gaia.cu5.caltools.vpu.processor.BaseObjectLogSmAfXpProcessor;
import gaia.cu5.caltools.vpu.processor.TdiLineStatusInfo;
import gaia.cu5.caltools.vpu.utils.VpuConstants;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process the ObjectLog data for XP using VPU simulator logic. Commands with
 * gClass 0 are skipped during the generic conflict resolution.
 * 
 */
public class ObjectLogXpProcessor extends BaseObjectLogSmAfXpProcessor {

    /**
     * Holds the gClass values passed to the generic truncation and intra-field conflict steps;
     * every constructor adds 0, so commands of gClass 0 are the ones those steps skip.
     */
    private final Set<Byte> gClassToSkip = new HashSet<Byte>();
    /**
     * Set by resolveSpecificCommandsAndAppendBrakingSamples from the commands left after
     * intra-field resolution, so it reflects usage before inter-field resolution and braking
     * samples. appendBrakingSamples reads it, so it must be filled first.
     */
    private Map<Long, Integer> usedResourcesMap;      // used resources per TDI line

    /**
     * Constructor taking the ACshifts as a parameter
     * 
     * @param acShifts   the collection of ACshifts
     * @throws GaiaException
     */
    public ObjectLogXpProcessor( Collection<AcShifts> acShifts ) throws GaiaException {
        super( acShifts );
        // Each constructor adds this entry itself after the super call, so a new constructor must
        // repeat it or gClass 0 commands stop being skipped.
        gClassToSkip.add( ( byte ) 0 );
    }

    /**
     * Constructor taking the ACshifts as a parameter
     * 
     * @param acShifts   the collection of ACshifts
     * @param appendBrakingSamples   whether or not braking samples are appended
     * @throws GaiaException
     */
    public ObjectLogXpProcessor( Collection<AcShifts> acShifts, boolean appendBrakingSamples ) throws GaiaException {
        super( acShifts, appendBrakingSamples );
        gClassToSkip.add( ( byte ) 0 );
    }

    /**
     * Constructor taking the AcShiftsHandler as a parameter
     * 
     * @param shiftsHandler the AcShifts Handler
     * 
     * @throws GaiaException
     */
    public <Z extends AcShifts> ObjectLogXpProcessor( AcShiftsHandler shiftsHandler ) throws GaiaException {
        super( shiftsHandler );
        gClassToSkip.add( ( byte ) 0 );
    }

    /**
     * Constructor taking the AcShiftsHandler as a parameter
     * 
     * @param shiftsHandler the AcShifts Handler
     * @param appendBrakingSamples   whether or not braking samples are appended
     * 
     * @throws GaiaException
     */
    public <Z extends AcShifts> ObjectLogXpProcessor( AcShiftsHandler shiftsHandler , boolean appendBrakingSamples) throws GaiaException {
        super( shiftsHandler, appendBrakingSamples );
        gClassToSkip.add( ( byte ) 0 );
    }

    

    @Override
    public Map<Long, List<Command>> getCommands( Collection<ObjectLogAFXP> objLogs, CCD_STRIP ccdStrip ) throws CalibrationToolsInvalidDataException, GaiaException {

        // Only BP and RP strips are handled; any other strip is rejected before any resources are
        // computed or commands built.
        if ( !ccdStrip.isXp() ) {
            throw new CalibrationToolsInvalidDataException( "Strip " + ccdStrip + " not supported!" );
        }

        // available resources for this strip
        int availableResources = VpuUtils.getAvailableResources( ccdStrip );

        // get the resolved generic commands
        List<Command> commands = getResolvedGenericCommands( objLogs, ccdStrip );

        // resolve specific commands
        List<Command> specificCommands = resolveSpecificCommandsAndAppendBrakingSamples( commands, ccdStrip, availableResources );

        // The result maps each TDI line to its commands. Braking samples, if enabled, are already
        // inside these lists.
        Map<Long, List<Command>> commandsMap = getCommandsByTdiLine( specificCommands, ccdStrip );
        return commandsMap;
    }

    /**
     * Adds one braking sample in the AC position just before each command start that opens an
     * in-use region after a free sample. It needs usedResourcesMap filled for every key of
     * lineStatusMap, and commands must be an ArrayList because of the cast at the end.
     */
    private void appendBrakingSamples(
            CCD_STRIP ccdStrip,
            List<Command> commands,
            Map<Long, TdiLineStatusInfo> lineStatusMap,
            int availableResources ) {

        // braking samples are not binned in AC
        byte brakingSampleAcBinning = 1;

        // for each TDI line
        for ( long tdiLine : lineStatusMap.keySet() ) {
            // the status info and the command usage
            TdiLineStatusInfo tdiLineStatusInfo = lineStatusMap.get( tdiLine );
            // The caller sorts these indices before this call. The border test depends only on the
            // status array, so the order affects which borders get a sample first when resources
            // run out.
            List<Integer> acStartIndices = tdiLineStatusInfo.getAcStartIndices(); // assumed
                                                                                  // sorted
            boolean[] statusArray = tdiLineStatusInfo.getStatusArray();
            // Unboxing throws a NullPointerException if a TDI line in lineStatusMap has no entry
            // in usedResourcesMap.
            int usedResources = usedResourcesMap.get( tdiLine );

            // detect where a new command has started and a new border appears
            for ( int acPos : acStartIndices ) {
                // A start index of 0 would make acPos - 1 equal -1, and the status array read
                // below would then fail with an index error.
                int brakingSampleAcStart = acPos - 1; // <<<< INSERT A BRAKING
                                                      // SAMPLE >>>>

                // Is this a border - the previous sample is free and the
                // current one is in use
                if ( ( ( statusArray[acPos - 1] == false ) && ( statusArray[acPos] == true ) )
                        && // border
                        ( availableResources > usedResources ) && // free
                                                                  // resources
                        VpuConstants.AC_SENSITIVE_RANGE.contains( brakingSampleAcStart ) ) { // the
                                                                                             // sample
                                                                                             // is
                                                                                             // not
                                                                                             // in
                                                                                             // the
                                                                                             // overclock
                                                                                             // area
                    Command brakingSampleCommand = new Command();
                    // A transit ID of -1 and a gClass of -1 mark the sample as belonging to no
                    // object. Tests that compare against recorded commands filter braking samples
                    // out by their type.
                    brakingSampleCommand.setTransiId( -1L );
                    brakingSampleCommand.setGClass( ( byte ) -1 );
                    brakingSampleCommand.setType( Command.CommandType.BRAKING );
                    brakingSampleCommand.setSampleAcBinning( brakingSampleAcBinning );
                    brakingSampleCommand.setSampleAcStart( ( short ) brakingSampleAcStart );
                    brakingSampleCommand.setCommandTdiIndex( tdiLine );
                    // The braking sample is given priority 1.
                    brakingSampleCommand.setPriority( 1 );

                    // add to command list for current strip
                    commands.add( brakingSampleCommand );
                    // Counting the new sample keeps the resource check strict per line: with 10
                    // available and 9 used, only one braking sample is added on that line.
                    usedResources++;
                }

            }
        }
        // trim vector now
        ( ( ArrayList<Command> ) commands ).trimToSize();
    }

    /**
     * Builds the basic XP commands from the ObjectLog dataset.
     * 
     * @param objLogs
     *            the ObjectLog dataset
     * @param ccdStrip
     *            the CCD strip specifier
     * @return the generic commands
     * @throws GaiaException
     */
    protected List<Command> getResolvedGenericCommands( Collection<ObjectLogAFXP> objLogs, CCD_STRIP ccdStrip ) throws GaiaException {
        // generic command lists
        ArrayList<Command> genericCommands = new ArrayList<Command>( 80 );
        // Each ObjectLog appends its basic commands to one shared list in place. An empty
        // collection gives an empty list.
        for ( ObjectLogAFXP objLog : objLogs ) {
            VpuUtils.appendXPBasicCommands( objLog, ccdStrip, genericCommands );
        }

        // This list is not yet shifted, sorted or conflict-resolved despite the method name; those
        // steps happen in resolveSpecificCommandsAndAppendBrakingSamples.
        return genericCommands;
    }

    /**
     * Resolve the specific commands for the strip ccdStrip from the resolved
     * generic commands, appending braking samples if enabled.
     * 
     * @param resolvedGenericCommands
     *            the input (resolved) generics commands list
     * @param ccdStrip
     *            the CCD strip to resolve
     * @param avaialableResources
     *            the availabe resources
     * @return the resolved specific commands
     * @throws GaiaException
     */
    protected List<Command> resolveSpecificCommandsAndAppendBrakingSamples(
            List<Command> resolvedGenericCommands,
            CCD_STRIP ccdStrip,
            int avaialableResources ) throws GaiaException {
        // supplementary command lists
        List<Command> resolvedSpecificCommands = null;
        // Filled by inter-field resolution. It supplies the free/used status per AC position that
        // the braking-sample border detection needs.
        Map<Long, TdiLineStatusInfo> lineStatusMap;

        // apply the ACSHIFTS:
        VpuUtils.applyAcShifts( resolvedGenericCommands, acShiftsHandler, cdbManager );
        
        // in case of RP, an additional effect of the ACzoom is to be accounted
        // for
        if( ccdStrip.isRp() ){
            // The AC shifts are applied in place to the generic list before sorting, because the
            // sort order depends on AC position.
            VpuUtils.applyRpAcZoomEffect( resolvedGenericCommands, acShiftsHandler );
        }

        // supplementary command list
        resolvedSpecificCommands = new ArrayList<Command>( resolvedGenericCommands.size() );

        // sort the generic commands:
        Collections.sort( resolvedGenericCommands,
                VpuComparators.COMMAND_COMPARATOR_INCR_TIME_DECR_PRIORITY_INCR_ACPOS_DECR_FOV );

        // remove commands that have expired and are out-of-the-ccd allocation
        // window
        truncateEliminateCommandsOutOfTheCCD( resolvedGenericCommands, gClassToSkip );

        // first round of conflict resolution: for generic commands
        resolveIntraFieldConflicts( resolvedGenericCommands, gClassToSkip );

        // compute the resources used per TDI line from the resolved commands
        usedResourcesMap = VpuUtils.getUsedResources( resolvedGenericCommands );

        // copy resolved data now
        resolvedSpecificCommands.addAll( resolvedGenericCommands );

        // second round of conflict resolution
        lineStatusMap = resolveInterFieldConflicts( resolvedSpecificCommands, null );

        // The usage counts in usedResourcesMap were taken before inter-field resolution, so
        // commands that resolution drops still count against the available resources here.
        if (appendBrakingSamples) {
            // append braking samples from the <code>lineStatusMap</code> information
           
            // for each TDI line --> be sure that the indices to check for border appearance are sorted 
            for ( TdiLineStatusInfo tdiLineStatusInfo : lineStatusMap.values() ) {
                // Sorting in place changes the index lists held inside lineStatusMap, and the
                // braking-sample loop reads them in that order.
                Collections.sort( tdiLineStatusInfo.getAcStartIndices() );
            }
            
            // Braking samples are added to the specific list before the final truncation, so they
            // go through the same CCD-window elimination as every other command.
            appendBrakingSamples( ccdStrip, resolvedSpecificCommands, lineStatusMap, avaialableResources );
        }

        // remove commands that have expired and are out-of-the-ccd allocation
        // window
        truncateEliminateCommandsOutOfTheCCD( resolvedSpecificCommands, null );

        // The final truncation passes null instead of gClassToSkip, so gClass 0 commands are not
        // skipped in this pass.
        return resolvedSpecificCommands;
    }
}
