/*
 * Builds bias non-uniformity offsets for AF1 from ObjectLogs: the base class indexes the logs, and
 * for each requested batch of TDI lines this handler turns the logs overlapping them into command
 * windows and stores, per line, the commands with one common baseline offset array. AC shifts can
 * be given either as a collection or through a handler, matching the two base constructors.
 */
package gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BiasNuAf1Handler<T extends DeviceParam> extends BaseBiasNuAfXpHandler<T> {

    public BiasNuAf1Handler(T deviceParameter, Collection<ObjectLogAFXP> objectLogsAfXp, Collection<AcShifts> acShifts)
        throws GaiaException {

        super(deviceParameter, objectLogsAfXp, acShifts, 8);

        // The base constructor only accepts AF or XP strips and has already indexed the logs by
        // this point; this check narrows it further to AF1.
        if (!device.getCcdStrip().isAf1()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }
    }

    public BiasNuAf1Handler(T deviceParameter, Collection<ObjectLogAFXP> objectLogsAfXp,
        AcShiftsHandler shiftsHAndler) throws GaiaException {

        super(deviceParameter, objectLogsAfXp, shiftsHAndler, 8);

        if (!device.getCcdStrip().isAf1()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }
    }

    @Override
    protected void processTdiLines(TreeSet<Long> tdiLinesToProcess, long tdiLineThatInvokedTheProcessing)
        throws GaiaException {

        // Get ObjectLogs in tdi lines to be processed
        List<ObjectLogAFXP> objectLogs = getApplicableObjectLogs(tdiLinesToProcess);

        // Create cmd windows
        Map<Long, List<Command>> commandsMap = objLogProcessor.getCommands(objectLogs, device.getCcdStrip());

        // For every cmd window -> associate cmd window with offsets and push into data map
        for (Map.Entry<Long, List<Command>> entry : commandsMap.entrySet()) {

            // The commands map can hold lines outside the request, because logs are picked from up
            // to maxWindowSize lines before the first requested line.
            long tdiLine = entry.getKey();

            // Process only requested lines
            if (tdiLinesToProcess.contains(tdiLine)) {

                // Get offset values per channel (no failed pixel correction here)
                Double[] commonBaselineOffset = ArrayUtils.toObject(getBiasNuCommonBaseline(device, tdiLine));

                List<Command> commands = entry.getValue();

                Map<Short, Double[]> offSetsMap = new HashMap<>();

                // Associate all commands with offset
                for (Command c : commands) {
                    // Every sample AC start maps to the same array instance, so a change to one
                    // entry's array shows up under all of this line's keys; a repeated start just
                    // overwrites with the same array.
                    offSetsMap.put(c.getSampleAcStart(), commonBaselineOffset);
                }

                Pair<List<Command>, Map<Short, Double[]>> pair = Pair.of(commands, offSetsMap);

                // Each requested line found in the commands map gets an entry here; requested
                // lines with no commands get none.
                bufferOfValues.put(tdiLine, pair);

            }
        }

        // Just increase the counter
        processingInvokedCounter++;
    }

}
