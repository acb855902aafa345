package gaia.cu5.caltools.biasnonuniformity.handling;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.biasnonuniformity.status.BiasNuModelStatus;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.List;
import java.util.Map;

/**
 * A handler to apply a BiasNU offset to an AC Sample
 * 
 */
public interface BiasNuHandling {

    /**
     * Gets the bias NU offset for a device, tdi line and AC position.
     * 
     * @param device
     *            <br>
     *            Input Device of the offset.
     * @param tdiLine
     *            <br>
     *            Input line tdi of the offset.
     * @param acPos
     *            <br>
     *            Input AC coordinate of the offset.
     * @return the offset values
     * @throws CalibrationToolsInvalidDataException
     *             when cannot complete or is unable to correctly load the
     *             models
     * @throws GaiaException
     *             when the offset cannot be obtained
     */
    Double[] getBiasNuOffsetForTdiLineAndAcPos(Device device, long tdiLine, short acPos)
        throws CalibrationToolsInvalidDataException, GaiaException;

    /**
     * Returns the bias offsets for all ACPos for a given device and tdiLine.
     * 
     * @param device
     *            Input Device of the offsets.
     * @param tdiLine
     *            Input line tdi of the offsets.
     * @return map of AC position to offset values
     * @throws CalibrationToolsInvalidDataException
     *             when the offsets cannot be obtained
     */
    Map<Short, Double[]> getBiasNuOffSetMapForTdiLine(Device device, long tdiLine)
        throws CalibrationToolsInvalidDataException;

    /**
     * Gets the common bias nu baseline.
     * 
     * @param device
     *            <br>
     *            Input Device of the offset.
     * @param tdiLine
     *            <br>
     *            Input line tdi of the offset.
     * @return double[0] = Baseline double[1] = Baseline RMS
     */
    double[] getBiasNuCommonBaseline(Device device, long tdiLine);

    /**
     * Gets the biasnu status.
     * 
     * @param device
     *            <br>
     *            Input Device of the offset.
     * @param tdiLine
     *            <br>
     *            Input line tdi of the offset.
     * @return {@link BiasStatus} or null if no suitable one was found.
     */
    BiasStatus getBiasNuStatus(Device device, long tdiLine);

    /**
     * Gets the biasnu model status.
     * 
     * @param device
     *            <br>
     *            Input Device of the offset.
     * @param tdiLine
     *            <br>
     *            Input line tdi of the offset.
     * @return {@link BiasNuModelStatus} or null if no suitable one was found.
     */
    BiasNuModelStatus getBiasNuModelStatus(Device device, long tdiLine);

    /**
     * Returns the commands applying to a given device and tdiLine.
     */
    List<Command> getCommandsForTdiLine(Device device, long tdiLine) throws CalibrationToolsInvalidDataException;
}
