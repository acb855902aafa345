package gaia.cu5.caltools.vpu.processor;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.vpu.comparator.VpuComparators;
import gaia.cu5.caltools.vpu.utils.VpuConstants;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseObjectLogProcessor {

    /**
     * Instance of {@link Logger}
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Hidden constructor.
     * 
     */
    protected BaseObjectLogProcessor() {
    };

    /**
     * Converts a list of {@link Command} to a {@link TreeMap} of {@link Long}
     * (the {@link Command#getCommandTdiIndex()}) and a list of associated
     * commands (values).
     * @param resolvedCommands 
     *            a collection of {@link Command} objects with their
     *            CrcHeapIndex changed to fit index and avoid conflicts.
     * @param ccdStrip
     * @return a {@link TreeMap}
     */
    protected Map<Long, List<Command>> getCommandsByTdiLine(
	    List<Command> resolvedCommands, CCD_STRIP ccdStrip) {

	// A TreeMap keeps the keys in increasing TDI line order for callers that iterate over it.
	Map<Long, List<Command>> commandsMap = new TreeMap<Long, List<Command>>();

	// sort in increasing AcStart
	Collections.sort(resolvedCommands, VpuComparators.COMMAND_COMPARATOR_INCR_ACPOS);
	List<Command> list;

	// Because the input was sorted by AC start, each per-line list holds the pre-scan commands
	// first, then commands in increasing AC position.
	for (Command c : resolvedCommands) {

	    if (c.getPriority() == 0) {
		continue; // Don't process commands with 0 priority.
	    }

	    list = commandsMap.get(c.getCommandTdiIndex());
	    if (list == null) {
		list = new ArrayList<Command>();
		// add pre-scan samples just into the map.
		list.addAll(VpuUtils.getPreScanCommands(c.getCommandTdiIndex(), ccdStrip));
		// Pre-scan commands are added once per TDI line, and only for lines that have at least one
		// nonzero-priority command.
		commandsMap.put(c.getCommandTdiIndex(), list);
	    }
	    list.add(c);
	}

	// trim to size all list (this will release some memory).
	for (Map.Entry<Long, List<Command>> entry : commandsMap.entrySet()) {
	    ((ArrayList<Command>) entry.getValue()).trimToSize();
	}

	return commandsMap;
    }

    /**
     * Returns a {@link Map} between {@link Byte} FOV values and a list of
     * Object Logs.
     * 
     * @param objLogs
     * @return a Map between FOV id and a list of input object logs
     */
    protected Map<Byte, List<ObjectLogAFXP>> getObjectLogsAfXpByFov(Collection<ObjectLogAFXP> objLogs) {

	// All four FoV keys are present even when empty, so callers can look up any of 0 to 3 without
	// a null check.
	Map<Byte, List<ObjectLogAFXP>> objLogsByFov = new HashMap<Byte, List<ObjectLogAFXP>>();
	objLogsByFov.put((byte) 0, new ArrayList<ObjectLogAFXP>());
	objLogsByFov.put((byte) 1, new ArrayList<ObjectLogAFXP>());
	objLogsByFov.put((byte) 2, new ArrayList<ObjectLogAFXP>());
	objLogsByFov.put((byte) 3, new ArrayList<ObjectLogAFXP>());

	for (ObjectLogAFXP objectLog : objLogs) {
	    // A FoV id outside 0 to 3 has no list, so get returns null and add throws a
	    // NullPointerException.
	    objLogsByFov.get(TransitIdParser.getFovId(objectLog.getTransitId()))
		    .add(objectLog);
	}

	// trim to size all list (this will release some memory).
	for (Map.Entry<Byte, List<ObjectLogAFXP>> entry : objLogsByFov.entrySet()) {
	    ((ArrayList<ObjectLogAFXP>) entry.getValue()).trimToSize();
	}

	return objLogsByFov;
    }

    /**
     * Returns a {@link Map} between {@link Byte} FOV values and a list of
     * Commands.
     * 
     * @param commands
     * @return a Map between FOV id and a list of input commands
     */
    protected Map<Byte, List<Command>> getCommandsByFov(Collection<Command> commands) {

	Map<Byte, List<Command>> commandsByFov = new HashMap<Byte, List<Command>>();
	commandsByFov.put((byte) 0, new ArrayList<Command>());
	commandsByFov.put((byte) 1, new ArrayList<Command>());
	commandsByFov.put((byte) 2, new ArrayList<Command>());
	commandsByFov.put((byte) 3, new ArrayList<Command>());

	for (Command c : commands) {
	    // As with object logs, a FoV outside 0 to 3 throws a NullPointerException here.
	    commandsByFov.get(c.getFov()).add(c);
	}

	// trim to size all list (this will release some memory).
	for (Map.Entry<Byte, List<Command>> entry : commandsByFov.entrySet()) {
	    ((ArrayList<Command>) entry.getValue()).trimToSize();
	}

	return commandsByFov;
    }

    /**
     * Resolve conflicts inside a FoV, by truncating {@link Command} elements.
     * 
     * @param commands
     *            a list of commands for all TDILines and a single Field of View
     * @param gClassToSkip
     */
    protected void resolveIntraFieldConflicts(Collection<Command> commands,
	    Set<Byte> gClassToSkip) {

	// Commands must arrive grouped by TDI line; the occupancy array resets whenever the line
	// changes, so a line that reappears later starts empty.
	boolean[] statusArray = null;

	long previousTdiLine = 0;
	long currentTdiLine = 0;

	for (Command command : commands) {

	    if (command.getPriority() == 0) {
		continue; // Don't process commands with 0 priority.
	    }

	    currentTdiLine = command.getCommandTdiIndex();

	    if (statusArray == null || previousTdiLine != currentTdiLine) {

		// Occupancy over AC positions 0 to 1999; a command reaching past 2000 makes arraycopy
		// throw.
		statusArray = new boolean[2000]; // one array of size 2000x1
	    }

	    int acStart = command.getSampleAcStart();
	    int acBinning = command.getSampleAcBinning();

	    boolean[] extract = new boolean[acBinning];

	    //DEBUG INFO
	    if(logger.isDebugEnabled() && (acStart<0 || acBinning < 0)){
		logger.error("Debug Info: ");
		logger.error(" - Status Array Size  (src)     : "+statusArray.length);
		logger.error(" - AcStart            (src pos) : "+acStart);
		logger.error(" - Extract Array Size (dest)    : "+extract.length);
		logger.error(" - AcBinning          (length)  : "+acBinning);
	    }
	    
	    System.arraycopy(statusArray, acStart, extract, 0, acBinning);

	    // Only the span from the first free to the last free position is kept, so occupied
	    // positions in the middle stay inside the truncated window.
	    int start = ArrayUtils.indexOf(extract, false);
	    int end = ArrayUtils.lastIndexOf(extract, false);

	    boolean commandCompletelyEliminated = (start == -1) ? true : false;

	    if (!commandCompletelyEliminated) {
		// Marks the kept span as occupied, e.g. acStart 10 with free extract indices 2 to 5 fills
		// 12 to 15.
		Arrays.fill(
			statusArray, // array to fill
			acStart + start, // from array index
			acStart + end + 1, // to array index
			true);
	    }

	    // For skipped G classes the positions are still marked as occupied, but the command itself
	    // is left unchanged.
	    if (commandCompletelyEliminated
		    && (gClassToSkip == null || !gClassToSkip.contains(command
			    .getGClass()))) {
		command.setSampleAcBinning((byte) 0);
		command.setPriority(0);
	    } else {
		// Command can be "partially eliminated"
		if ((gClassToSkip == null || !gClassToSkip.contains(command
			.getGClass()))) {

		    // new acStart is obtained by summing the acStart with
		    // the index of the first false value in the extract
		    // array
		    command.setSampleAcStart((short) (acStart + start));

		    // new acBinning is obtained by subtracting the index of
		    // the last false value with the index of the first
		    // false value and adding 1
		    command.setSampleAcBinning((byte) (end - start + 1));
		}
	    }

	    previousTdiLine = currentTdiLine;

	}

    }

    /**
     * Resolve inter-field conflicts, by skipping {@link Command} elements.
     * 
     * @param commands
     *            a list of commands (already processed).
     * @param gClassToSkip
     *            a set of GClass values to skip processing.
     * @return a Map between {@link Long} (TdiLine) and
     *         {@link TdiLineStatusInfo} object (a map of information about TDI
     *         line status, or lines where CAL commands can be inserted).
     */
    protected Map<Long, TdiLineStatusInfo> resolveInterFieldConflicts(
	    List<Command> commands, Set<Byte> gClassToSkip) {

	// empty map, with default capacity.
	Map<Long, TdiLineStatusInfo> lineStatusMap = new HashMap<Long, TdiLineStatusInfo>();

	// Unlike the intra-field pass, any overlap drops the whole command; there is no truncation.
	for (Command command : commands) {

	    if (command.getPriority() == 0)
		// Don't process commands with 0 priority.
		continue;

	    long tdiIndex = command.getCommandTdiIndex();
	    TdiLineStatusInfo tdiLineStatusInfo = lineStatusMap.get(tdiIndex);

	    if (tdiLineStatusInfo == null) {
		tdiLineStatusInfo = new TdiLineStatusInfo();
		// Each TDI line gets its own occupancy array, so command order across lines does not
		// matter.
		lineStatusMap.put(Long.valueOf(tdiIndex), tdiLineStatusInfo);
	    }

	    boolean[] statusArray = tdiLineStatusInfo.getStatusArray();
	    List<Integer> acStartIndices = tdiLineStatusInfo.getAcStartIndices();

	    // sub array of size command.getAcBinning
	    int acStart = command.getSampleAcStart();
	    int acBinning = command.getSampleAcBinning();

	    boolean[] extract = new boolean[acBinning];
	    System.arraycopy(statusArray, acStart, extract, 0, acBinning);

	    // if all binned windows are empty
	    if (!ArrayUtils.contains(extract, true)) {

		int start = acStart, end = acStart + acBinning;
		// fill portion of array between acStart and acStart+acBinning
		// with true
		Arrays.fill(statusArray, start, end, true);

		// acStart-1 is used to get the boolean state
		// before the start of the command window (if this is
		// possible)
		if (acStart > 0 && statusArray[acStart - 1] == false) {
		    acStartIndices.add(acStart);
		}

	    } else {

		if (gClassToSkip != null && gClassToSkip.contains(command.getGClass())) {
		    continue;
		}

		// Elimination is marked by zero binning and zero priority, which later passes skip.
		command.setSampleAcBinning((byte) 0);
		command.setPriority(0);

	    }
	}

	return lineStatusMap;
    }

    /**
     * Truncate or eliminate commands that are out of the CCD.
     * 
     * @param commands
     * @param gClassToSkip
     */
    protected void truncateEliminateCommandsOutOfTheCCD(List<Command> commands, Set<Byte> gClassToSkip) {
	
		// Flags are indexed by list position, so the list must not be reordered between flagging
		// and the loop below.
		boolean skipCommand[] = new boolean[commands.size()];
	
		if (gClassToSkip != null)
			flagCommandsToBeSkipped(commands, gClassToSkip, skipCommand);	
	
		int commandIndex=-1;
	
		for (Command command : commands) {
	
			commandIndex++;
			if (skipCommand[commandIndex])
				continue;
	
			int acStart = command.getSampleAcStart();
			int acBinning = command.getSampleAcBinning();
			int acEnd = acStart + acBinning - 1;
	
			// Lower truncation runs first, but the upper check reuses the original acStart and
			// acEnd, not the updated values.
			truncateEliminateCommandifOutsideTheCcdLow(command, acStart, acEnd);
			truncateEliminateCommandifOutsideTheCcdUp(command, acStart, acEnd);
			
		}
    }
    
    /**
     * Flags the commands that must be skipped by the out-of-CCD truncation,
     * considering windows of 12 commands near the AC sensitive limits.
     * @param commands
     * @param gClassToSkip
     * @param skipCommand
     */
    private void flagCommandsToBeSkipped(List<Command> commands, Set<Byte> gClassToSkip, boolean[] skipCommand) {
    	
    	int currentCommandIndex = -1;

		int windowCommandsCounter = 0;
		
		for (Command currentCommand : commands) {

		    currentCommandIndex++;
		    
			// A counter above zero means the command falls within 11 commands after a flagged
			// trigger and is passed over.
			if (skipCommand[currentCommandIndex] || windowCommandsCounter > 0 ) {

			    if (windowCommandsCounter > 0) {
					windowCommandsCounter--;
			    }
		
			} else {
	
				boolean partial = false;
				// A skipped G class starting just below the sensitive minimum (within 11
				// positions) protects itself and the next 11 commands.
				if (currentCommand.getSampleAcStart() < VpuConstants.AC_SENSITIVE_MIN && currentCommand.getSampleAcStart() > VpuConstants.AC_SENSITIVE_MIN - 12
						&& gClassToSkip.contains(currentCommand.getGClass())) {
					partial = true;
				} else if (currentCommand.getSampleAcStart() <= VpuConstants.AC_SENSITIVE_MIN - 12
						&& gClassToSkip.contains(currentCommand.getGClass())) {
					// The triggering command itself is not flagged here; the counter only skips
					// evaluation of the next 11 commands.
					windowCommandsCounter = 11;
				} else if (currentCommand.getSampleAcStart() > VpuConstants.AC_SENSITIVE_MAX - 12
						&& currentCommand.getSampleAcStart() <= VpuConstants.AC_SENSITIVE_MAX
						&& gClassToSkip.contains(currentCommand.getGClass())) {
					partial = true;
				} else if (currentCommand.getSampleAcStart() <= VpuConstants.AC_SENSITIVE_MAX - 12
						&& gClassToSkip.contains(currentCommand.getGClass())) {
					windowCommandsCounter = 11;
				}

				if (partial) {
				    // Writes up to 12 flags from the current index, stopping at the end of the
				    // list.
				    for (int commandIndex=currentCommandIndex;commandIndex<currentCommandIndex+12 && commandIndex<skipCommand.length; commandIndex++) {
		    			skipCommand[commandIndex] = true;
				    }
				}
		    }
		}
    }

    /**
     * Eliminate or truncate commands outside upper boundary of CCD
     * @param command
     * @param acStart
     * @param acEnd
     */
	protected void truncateEliminateCommandifOutsideTheCcdUp(Command command,
			int acStart, int acEnd) {
		if (acEnd > VpuConstants.AC_SENSITIVE_MAX) {

			if (acStart > VpuConstants.AC_SENSITIVE_MAX) {
				// elimination case
				command.setSampleAcBinning((byte) 0);
				command.setPriority(0);
			} else {
				// AF1 commands crossing the upper limit are eliminated rather than truncated.
				if (command.getCcdStrip().isAf1()) {
					// elimination case
					command.setSampleAcBinning((byte) 0);
					command.setPriority(0);
				} else {
					// truncation case
					command.setSampleAcBinning((byte) (VpuConstants.AC_SENSITIVE_MAX
							- acStart + 1));
				}
			}
		}
	}

    /**
     * Eliminate or truncate commands outside lower boundary of CCD
     * @param command
     * @param acStart
     * @param acEnd
     */
    protected void truncateEliminateCommandifOutsideTheCcdLow(Command command, int acStart,
			int acEnd) {
		if (acStart < VpuConstants.AC_SENSITIVE_MIN) {

			if (acEnd < VpuConstants.AC_SENSITIVE_MIN) {
				// elimination case
				command.setSampleAcBinning((byte) 0);
				command.setPriority(0);
			} else {
				// truncation case;
				command.setSampleAcStart((short) VpuConstants.AC_SENSITIVE_MIN);
				// Keeps positions AC_SENSITIVE_MIN to acEnd, so binning equals acEnd -
				// AC_SENSITIVE_MIN + 1.
				command.setSampleAcBinning((byte) (acEnd
						- command.getSampleAcStart() + 1));
			}
		}
	}

}
