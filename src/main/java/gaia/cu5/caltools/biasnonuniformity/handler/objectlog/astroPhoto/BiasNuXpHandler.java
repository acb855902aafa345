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

/**
 * Bias non-uniformity handler for object logs of the XP strips.
 *
 * @param <T> The type of device parameter, i.e. rSrO, rSvO, rSoO etc.
 *
 */
public class BiasNuXpHandler<T extends DeviceParam> extends BaseBiasNuAfXpHandler<T> {

    private final BiasNuTdiLineOffsetProcessor<T>   tdiLineProcessor;


    /**
     * Constructor
     *
     * @param deviceParameter
     *            The device parameter. Will be checked against those found within the
     *            objectlogRaws
     * @param objectLogsAfXp
     *            The objectlogRaws
     * @param acShiftsSetCollection
     *            The acShifts
     * @param wantErrors
     *            <code>true</code> if errors are wanted as well, <code>false</code> in order to
     *            produce output about offsets only.
     * @throws GaiaException
     *             If the strip is not an XP strip or something critical happened
     */
    public BiasNuXpHandler(T deviceParameter,
                           Collection<ObjectLogAFXP> objectLogsAfXp,
                           Collection<AcShifts> acShiftsSetCollection,
                           boolean wantErrors)
                                   throws GaiaException {
        super(deviceParameter, objectLogsAfXp, acShiftsSetCollection, 8);// 8 is gate used for this
                                                                        // type of handlers

        if (!device.getCcdStrip().isXp()) {
            // The strip check needs the device set up by the superclass, so it can only run after
            // the super call; a non-XP strip stops construction before the processor is made.
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }

        // The processor is built with the second flag set to false, and whether errors are
        // produced follows the caller's wantErrors.
        tdiLineProcessor = BiasNonUniformityFactory.getNewBiasNuTdiLineProcessor(deviceParameter, false, wantErrors);
    }


    /**
     * Constructor
     *
     * @param deviceParameter
     *            The device parameter. Will be checked against those found within the
     *            objectlogRaws
     * @param objectLogsAfXp
     *            The objectlogRaws
     * @param acShiftsHandler
     *            The handler providing the acShifts
     * @param wantErrors
     *            <code>true</code> if errors are wanted as well, <code>false</code> in order to
     *            produce output about offsets only.
     * @throws GaiaException
     *             If the strip is not an XP strip or something critical happened
     */
    public BiasNuXpHandler(T deviceParameter,
                           Collection<ObjectLogAFXP> objectLogsAfXp,
                           AcShiftsHandler acShiftsHandler,
                           boolean wantErrors)
                                   throws GaiaException {
        super(deviceParameter, objectLogsAfXp, acShiftsHandler, 8);// 8 is gate used for this type of
                                                  // handlers

        if (!device.getCcdStrip().isXp()) {
            throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
        }

        tdiLineProcessor = BiasNonUniformityFactory.getNewBiasNuTdiLineProcessor(deviceParameter, false, wantErrors);
    }


    /**
     * The invoking TDI line is not used here; only the set of lines to process drives the work.
     */
    @Override
    protected void processTdiLines(TreeSet<Long> tdiLinesToProcess,
                                   long tdiLineThatInvokedTheProcessing)
                                           throws GaiaException {

        // Object logs are selected by the requested TDI lines, but the command map built from them
        // can hold keys outside that set, so the check below is still needed.
        List<ObjectLogAFXP> objectLogs = this.getApplicableObjectLogs(tdiLinesToProcess);
        Map<Long, List<Command>> commandsMap = this.objLogProcessor.getCommands(objectLogs, device.getCcdStrip());
        for (Map.Entry<Long, List<Command>> entry : commandsMap.entrySet()) {
            long tdiLine = entry.getKey();
            // Only TDI lines in the requested set are buffered; commands for other lines returned
            // from the applicable object logs are dropped here.
            if (tdiLinesToProcess.contains(tdiLine)) {
                List<Command> commands = entry.getValue();

                Map<Short, Double[]> offSetsMap = tdiLineProcessor.getBiasNuOffsets(commands);

                Pair<List<Command>, Map<Short, Double[]>> pair = Pair.of(commands, offSetsMap);
                // Each buffered entry pairs the commands with the offsets derived from them, keyed
                // by TDI line; a later call for the same line replaces the earlier pair.
                this.bufferOfValues.put(tdiLine, pair);
            }
        }
        // The counter is raised once per invocation, even when no TDI line matched and nothing was
        // buffered.
        this.processingInvokedCounter++;
    }
}
