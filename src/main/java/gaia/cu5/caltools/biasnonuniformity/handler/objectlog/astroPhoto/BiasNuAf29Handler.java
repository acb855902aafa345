/*
 * Computes per-command bias non-uniformity offsets for strips accepted by isAf29: ObjectLogs
 * overlapping each batch of requested TDI lines become command windows, and a TDI line offset
 * processor from the factory gives an offset array per AC sample start for each line's commands.
 * Results go into the inherited buffer keyed by TDI line, and the call counter rises once per
 * batch.
 */
package gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.processor.BiasNuTdiLineOffsetProcessor;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

public class BiasNuAf29Handler<T extends DeviceParam> extends BaseBiasNuAfXpHandler<T> {

    /**
     * Created once per handler, after the base class has indexed the logs, and reused for every
     * batch.
     */
    private final BiasNuTdiLineOffsetProcessor<T> tdiLineProcessor;

    public BiasNuAf29Handler(T deviceParameter, Collection<ObjectLogAFXP> objectLogsAfXp,
        Collection<AcShifts> acShifts, boolean wantErrors) throws GaiaException {

        super(deviceParameter, objectLogsAfXp, acShifts, 8);

        // The base constructor already limited the strip to AF or XP; this rejects any other AF or
        // XP strip, after indexing is done.
        if (!device.getCcdStrip().isAf29()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }

        // The false argument differs from the true passed by the SM handler; wantErrors is handed
        // straight through.
        tdiLineProcessor = BiasNonUniformityFactory.getNewBiasNuTdiLineProcessor(deviceParameter, false, wantErrors);
    }

    public BiasNuAf29Handler(T deviceParameter, Collection<ObjectLogAFXP> objectLogsAfXp,
        AcShiftsHandler shiftsHandler, boolean wantErrors) throws GaiaException {

        super(deviceParameter, objectLogsAfXp, shiftsHandler, 8);

        if (!device.getCcdStrip().isAf29()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }

        tdiLineProcessor = BiasNonUniformityFactory.getNewBiasNuTdiLineProcessor(deviceParameter, false, wantErrors);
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

            // Lines in commandsMap outside the request are skipped below, since logs are selected
            // from maxWindowSize lines before the first requested line.
            long tdiLine = entry.getKey();

            // Process only requested lines
            if (tdiLinesToProcess.contains(tdiLine)) {

                List<Command> commands = entry.getValue();

                // Get offset values per channel (no failed pixel correction here)
                Map<Short, Double[]> offSetsMap = tdiLineProcessor.getBiasNuOffsets(commands);

                // Unlike the AF1 handler, the offsets here come from the commands themselves
                // rather than from one baseline shared by all of them.
                Pair<List<Command>, Map<Short, Double[]>> pair = Pair.of(commands, offSetsMap);

                bufferOfValues.put(tdiLine, pair);
            }
        }

        // Just increase the counter
        processingInvokedCounter++;
    }

}
