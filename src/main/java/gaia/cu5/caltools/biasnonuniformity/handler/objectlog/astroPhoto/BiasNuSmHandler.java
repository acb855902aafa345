/*
 * Supplies SM bias non-uniformity offsets without any ObjectLogs: at construction it builds one
 * fixed set of commands, pre-scan plus source commands every second AC sample across the sensitive
 * area, gets their offsets once from a factory processor, and stores that pair. Each later batch
 * of TDI lines simply maps every requested line to that same pair, and the ObjectLog and AC shift
 * getters return new empty lists.
 */
package gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogRVS;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.handler.BiasNuHandler;
import gaia.cu5.caltools.biasnonuniformity.processor.BiasNuTdiLineOffsetProcessor;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.vpu.utils.VpuConstants;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;

public class BiasNuSmHandler<T extends DeviceParam> extends BiasNuHandler<T> {

	/**
	 * One pair shared by all buffered lines; its commands carry TDI index 0 whatever line they are
	 * stored under.
	 */
	private final Pair<List<Command>, Map<Short, Double[]>> value;

	public BiasNuSmHandler(T deviceParameter, boolean wantErrors) {

		super(deviceParameter, 4);

		if (!device.getCcdStrip().isSm()) {
			throw new CalibrationToolsInvalidDataException("Unsupported strip! " + device.getCcdStrip());
		}

		BiasNuTdiLineOffsetProcessor<T> processor = BiasNonUniformityFactory
				.getNewBiasNuTdiLineProcessor(deviceParameter,true, wantErrors);

		List<Command> commands = getSmCommandsForTdiLine(device.getCcdStrip(), 0);

		Map<Short, Double[]> offsets = processor.getBiasNuOffsets(commands);

		value = Pair.of(commands, offsets);

		// Spans every non-negative TDI line, since no ObjectLogs bound the data.
		objLogTdiRange = Range.between(0L, Long.MAX_VALUE);

	}

	@Override
	protected void processTdiLines(TreeSet<Long> tdiLinesToProcess, long tdiLineThatInvokedTheProcessing)
			throws GaiaException {

		// No log lookup is done and processingInvokedCounter is left unchanged here, unlike in the
		// AF handlers.
		for (long tdiLine : tdiLinesToProcess) {
			bufferOfValues.put(tdiLine, value);
		}

	}

	@Override
	public Collection<ObjectLogAFXP> getObjectLogsAfXp() {
		return new ArrayList<>();
	} // Return empty

	@Override
	public Collection<ObjectLogRVS> getObjectLogsRvs() {
		return new ArrayList<>();
	} // Return empty

	@Override
	public Collection<AcShifts> getAcShifts() {
		return new ArrayList<>();
	} // Return empty

	private List<Command> getSmCommandsForTdiLine(CCD_STRIP ccdStrip, long tdiIndex) {

        List<Command> commands = new ArrayList<>();

        // Pre-scan commands
        commands.addAll(VpuUtils.getSmPreScanCommands(tdiIndex, ccdStrip));

        // One source command per 2-sample AC bin over the sensitive area
        for (int i = 14; i <= VpuConstants.AC_SENSITIVE_MAX; i += 2) {

            // Starts run 14, 16, 18 and on up to AC_SENSITIVE_MAX, each command binning two
            // samples, so the bins tile the range without overlap.
            Command command = new Command();
            command.setTransiId(-1L);
            command.setCcdRow(null); // by construction all rows are addressed in TDI
            command.setFov((byte) -128);
            command.setGClass((byte) -128);
            command.setSampleAcBinning((byte) 2);
            command.setSampleAcStart((short) i);
            // Every command gets the given tdiIndex, which the constructor passes as 0.
            command.setCommandTdiIndex(tdiIndex);
            command.setType(Command.CommandType.SOURCE);
            command.setCcdStrip(ccdStrip);
            command.setPriority(0);

            commands.add(command);
        }

        return commands;
    }

}
