package gaia.cu5.caltools.vpu.processor.af;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor that is able to retrieve the list of commands that are generated during an AF ObjectLog on a certain
 * strip and TDI cycle. <br>
 * 
 */
public class ObjectLogAfProcessor extends BaseObjectLogSmAfXpProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ObjectLogAfProcessor.class);

  /**
   * Constructor providing the AC shifts that are active for the observation
   * 
   * @param acShifts
   * 
   * @throws GaiaException
   */
  public ObjectLogAfProcessor(Collection<AcShifts> acShifts) throws GaiaException {

    super(acShifts);
  }

  /**
   * Constructor providing the AC shifts that are active for the observation and a flag indicating whether the
   * braking samples should be generated and appended to the list of commands
   * 
   * @param acShifts
   * @param addBrakingSamples
   * 
   * @throws GaiaException
   */
  public ObjectLogAfProcessor(Collection<AcShifts> acShifts, boolean addBrakingSamples) throws GaiaException {

    super(acShifts, addBrakingSamples);
  }

  /**
   * Constructor providing the AC shifts handler that provides the AC shifts active for the observation currently being
   * processed
   * 
   * @param shiftsHandler
   * @throws GaiaException
   */
  public ObjectLogAfProcessor(AcShiftsHandler shiftsHandler) throws GaiaException {

    super(shiftsHandler);

  }

  /**
   * Constructor providing the AC shifts handler that provides the AC shifts active for the observation currently being
   * processed and a flag indicating whether the braking samples should be generated and appended to the list of
   * commands
   * 
   * @param acShiftsHandler
   * @param addBrakingSamples
   * 
   * @throws GaiaException
   */
  public ObjectLogAfProcessor(AcShiftsHandler acShiftsHandler, boolean addBrakingSamples) throws GaiaException {

    super(acShiftsHandler, addBrakingSamples);
  }

  @Override
  public Map<Long, List<Command>> getCommands(Collection<ObjectLogAFXP> objLogs, CCD_STRIP ccdStrip)
      throws CalibrationToolsInvalidDataException, GaiaException {

    // Only AF strips are handled here; any other strip is rejected before any command is built, so
    // callers get an exception rather than an empty map.
    if (!ccdStrip.isAf()) {
      throw new CalibrationToolsInvalidDataException("Strip " + ccdStrip + " not supported!");
    }

    // Get VPU resources for the current strip
    int availableResources = VpuUtils.getAvailableResources(ccdStrip);

    // Order matters: intra-field conflicts are resolved per FoV on the generic commands first, and
    // only then are AC shifts, trimming and inter-field resolution applied to the merged list.
    List<Command> commands = getResolvedGenericCommands(objLogs, ccdStrip);
    resolveSpecificCommandsAndAppendBrakingSamples(commands, ccdStrip, availableResources);

    // Build a map of commands classified by their TDI index
    Map<Long, List<Command>> commandsMap = getCommandsByTdiLine(commands, ccdStrip);

    // The guard avoids walking every TDI entry and reflecting over each command when debug logging
    // is off.
    if (LOGGER.isDebugEnabled()) {
      // Dump the commands in the map by AF1 TDI index
      for (Map.Entry<Long, List<Command>> entry : commandsMap.entrySet()) {
        List<Command> commandsOnTdi = entry.getValue();
        LOGGER.debug("*****Output commands of " + ccdStrip + " for AF1 Tdi Index " + entry.getKey() + " (count: "
            + commandsOnTdi.size() + ")****************");
        for (Command c : commandsOnTdi) {
          LOGGER.debug(ToStringBuilder.reflectionToString(c, ToStringStyle.DEFAULT_STYLE));
        }
        LOGGER.debug("***************************************************");
      }
    }

    return commandsMap;
  }

  // ************************************************************************
  // Protected methods
  // ************************************************************************

  /**
   * Method to get a list of commands for the specified strip taking into account all ObjectLogs for that strip, then
   * eliminating intra-field conflicts
   * 
   * @param objLogs
   * @param ccdStrip
   * 
   * @return the commands with the intra-field conflicts resolved
   * @throws GaiaException
   */
  protected List<Command> getResolvedGenericCommands(Collection<ObjectLogAFXP> objLogs, CCD_STRIP ccdStrip)
      throws GaiaException {

    // Get the object logs classified by FoV
    Map<Byte, List<ObjectLogAFXP>> objLogsByFov = getObjectLogsAfXpByFov(objLogs);

    // Commands from all FoVs are merged into one list here; nothing in this method sorts across
    // FoVs, which is left to the later step.
    List<Command> commands = new ArrayList<>(50);
    for (Map.Entry<Byte, List<ObjectLogAFXP>> entry : objLogsByFov.entrySet()) {
      // Get commands of same FoV and sort
      appendResolvedGenericCommandsForFov(entry.getValue(), ccdStrip, commands);
    }

    return commands;
  }

  /**
   * Method to get a list of commands for the specified strip taking into account the ObjectLogs for a same FoV and
   * removing the intra-field conflicts
   * 
   * @param objLogsForFov
   * @param ccdStrip
   * @param resolvedCommandsToAppend
   * @throws GaiaException
   */
  protected void appendResolvedGenericCommandsForFov(List<ObjectLogAFXP> objLogsForFov, CCD_STRIP ccdStrip,
      List<Command> resolvedCommandsToAppend) throws GaiaException {

    // Commands are collected per FoV so that intra-field conflicts are resolved among commands of
    // one field only.
    List<Command> genericCommands = new ArrayList<>(50);

    for (ObjectLogAFXP objLog : objLogsForFov) {
      // Build the basic commands
      VpuUtils.appendAFBasicCommands(objLog, ccdStrip, genericCommands);
    }
    // Sort the commands by time, priority, AC position and FoV
    Collections.sort(genericCommands, VpuComparators.COMMAND_COMPARATOR_INCR_TIME_DECR_PRIORITY_INCR_ACPOS_DECR_FOV);

    // Check for intra-field conflicts (all generic commands belong to the same CCD strip and passed objlogs must be on
    // the same FoV)
    super.resolveIntraFieldConflicts(genericCommands, null);

    // Append the commands to the input parameter
    resolvedCommandsToAppend.addAll(genericCommands);
  }
  
  /**
   * This method will take a list of non-specific commands, generic to the CCD strip in question, applies
   * the AC shifts, resolves the inter-field conflicts and, if required, appends the braking samples.
   *
   * @param commands the commands
   * @param ccdStrip the CCD strip
   * @param availableResources the available resources
   * @throws GaiaException the gaia exception
   */
  protected void resolveSpecificCommandsAndAppendBrakingSamples(List<Command> commands, CCD_STRIP ccdStrip, int availableResources)
      throws GaiaException {

      // Apply the AC shifts
      VpuUtils.applyAcShifts(commands, acShiftsHandler, cdbManager);

      // Trim/eliminate commands falling out of the CCD
      truncateEliminateCommandsOutOfTheCCD(commands, null);

      // Sort the generic commands now by time, priority, AC pos and FoV
      Collections.sort(commands, VpuComparators.COMMAND_COMPARATOR_INCR_TIME_DECR_PRIORITY_INCR_ACPOS_DECR_FOV);

      // Resolve the inter-field conflicts
      Map<Long, TdiLineStatusInfo> lineStatusMap = super.resolveInterFieldConflicts(commands, null);

      // Append braking samples at the end of commands if required
      if (appendBrakingSamples) {
          // Braking samples are added after inter-field resolution, so they take no part in
          // conflict resolution, and they rely on the line status map it returns.
          appendBrakingSamples(ccdStrip, lineStatusMap, commands, availableResources);
      }
  }
  
  /**
   * Method to calculate the braking samples of a sample definition
   * 
   * @param ccdStrip
   * @param lineStatusMap
   * @param resolvedCommands
   * @param availableResources
   */
  private void appendBrakingSamples(CCD_STRIP ccdStrip, Map<Long, TdiLineStatusInfo> lineStatusMap,
      List<Command> resolvedCommands, int availableResources) {

    // AF1 braking samples use an AC binning of 2; every other AF strip uses 1.
    int brakingSampleAcBinning = 1;
    boolean isAf1 = ccdStrip.isAf1();
    if (isAf1) {
        brakingSampleAcBinning = 2;
    }

    Set<Long> activeLines = lineStatusMap.keySet();
    // Braking samples are placed only on TDI lines listed in the status map, and each keeps that
    // line's TDI index.
    for (Long activeTdiIndex : activeLines) {
      TdiLineStatusInfo tdiLineStatusInfo = lineStatusMap.get(activeTdiIndex);
      List<Integer> acStartIndices = tdiLineStatusInfo.getAcStartIndices();
      boolean[] statusArray = tdiLineStatusInfo.getStatusArray();

      for (Integer acStartIndex : acStartIndices) {
        // A leading edge is a start index whose own status is set while the position just before
        // it is not. The check reads statusArray[acPos - 1], so every start index must be at least
        // 1.
        int acPos = acStartIndex;
        // Check the leading edges in the AC and add the relevant braking samples
        if (!statusArray[acPos - 1] && statusArray[acPos]) {
          // The braking sample ends just before the edge. For example, an edge at AC 100 on AF1
          // gives a sample starting at 98 with binning 2, and on AF2 to AF6 a sample starting at
          // 99 with binning 1.
          int brakingSampleAcStart = acPos - brakingSampleAcBinning;
          // Samples that would start outside the sensitive AC range are dropped rather than
          // clipped.
          if (VpuConstants.AC_SENSITIVE_RANGE.contains(brakingSampleAcStart)) {
                    Command brakingSampleCommand = new Command();
                    // A transit id of -1 and a G class of -1 mark the command as tied to no
                    // source.
                    brakingSampleCommand.setTransiId(-1L);
                    brakingSampleCommand.setGClass((byte) -1);
                    brakingSampleCommand.setType(Command.CommandType.BRAKING);
                    brakingSampleCommand.setSampleAcBinning((byte) brakingSampleAcBinning);
                    brakingSampleCommand.setSampleAcStart((short) (brakingSampleAcStart));
                    brakingSampleCommand.setCommandTdiIndex(activeTdiIndex);
                    brakingSampleCommand.setPriority(1);
                    resolvedCommands.add(brakingSampleCommand);

                    // Add an extra braking sample if the isAf1 flag is TRUE. In the case of AF1 we have to sample the
                    // signal
                    // from the BAM, so one extra sample on an AC position associated with the BAM.
                    int af1ExtraSampleAcStart = acPos - 2 * brakingSampleAcBinning;
                    // On AF1, with an edge at AC 100, the extra sample starts at 96, so the two
                    // samples cover 96 to 99. It is added only when that position is not already
                    // active. The index is read from statusArray before its range check, so it
                    // must already lie within the array.
                    if (isAf1 && !statusArray[af1ExtraSampleAcStart]) {
                        if (VpuConstants.AC_SENSITIVE_RANGE.contains(af1ExtraSampleAcStart)) {
                            Command af1ExtraBrakingSampleCommand = new Command();
                            af1ExtraBrakingSampleCommand.setTransiId(-1L);
                            af1ExtraBrakingSampleCommand.setGClass((byte) -1);
                            af1ExtraBrakingSampleCommand.setType(Command.CommandType.BRAKING);
                            af1ExtraBrakingSampleCommand.setSampleAcBinning((byte) brakingSampleAcBinning);
                            af1ExtraBrakingSampleCommand.setSampleAcStart((short) (af1ExtraSampleAcStart));
                            af1ExtraBrakingSampleCommand.setCommandTdiIndex(activeTdiIndex);
                            af1ExtraBrakingSampleCommand.setPriority(1);
                            // Both braking samples share the same TDI index and priority 1. They
                            // are appended without re-sorting, so they come after the resolved
                            // commands.
                            resolvedCommands.add(af1ExtraBrakingSampleCommand);
                        }
                    }
                }
          }
        }
      }
    // Ensure minimum memory footprint
    ((ArrayList<Command>)resolvedCommands).trimToSize();
  }
  
}
