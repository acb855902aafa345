package gaia.cu5.caltools.bias.handling;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.infra.dataset.Device;

/**
 * Provides bias prescan model computation
 *
 */
public interface BiasPrescanHandling {

    /**
     * Returns the software sample address for a given time and device. The params table must be loaded in advance
     * in order to attend the request
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @param device the {@link Device} for which the sample address is requested
     * @return the software sample address
     */
    byte getSampleAddressForTimeAndDevice(long obmt, Device device);

    /**
     * Returns the instantaneous bias for a given device. This method does not need the params table to be
     * loaded in advance.
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @param device the {@link Device}
     * @return the instantaneous bias in bias width units
     */
    public double getInstantaneousBias(long obmt, Device device);

    /**
     * Returns the instantaneous bias along with its error for a given device. This method does not need the params table to be
     * loaded in advance.
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @param device the {@link Device}
     * @return an array with two elements. The first element is the instantaneous bias in bias width units, the second element is the propagated error
     */
    public double[] getInstantaneousBiasWithError(long obmt, Device device);

    /**
     * Returns the transmitted sample bias based on the input {@link SwsInfo} for a given device.
     * The params table must be loaded in advance in order to attend the request
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @param swsInfo the {@link SwsInfo} used to compute the transmitted bias
     * @param ccdRow the {@link CCD_ROW} for which the transmitted bias is computed
     * @param ccdStrip the {@link CCD_STRIP} for which the transmitted bias is computed
     * @return the transmitted sample bias in bias width units
     */
    public double getTransmittedSampleBias(long obmt, SwsInfo swsInfo, CCD_ROW ccdRow, CCD_STRIP ccdStrip);

    /**
     * Returns the transmitted sample bias based on the input {@link SwsInfo} along with its error for a given device.
     * The params table must be loaded in advance in order to attend the request
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @param swsInfo the {@link SwsInfo} used to compute the transmitted bias
     * @param ccdRow the {@link CCD_ROW} for which the transmitted bias is computed
     * @param ccdStrip the {@link CCD_STRIP} for which the transmitted bias is computed
     * @return an array with two elements. The first element is the transmitted sample bias in bias width units,
     *     the second element is the propagated error
     */
    public double[] getTransmittedSampleBiasWithError(long obmt, SwsInfo swsInfo, CCD_ROW ccdRow, CCD_STRIP ccdStrip);


    /**
     * Returns the uncertainty estimates in the bias model prediction of the instantaneous bias for a given device.
     * @param device the {@link Device}
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @return the uncertainty in the instantaneous bias prediction in bias width units
     */
    public double getBiasPrescanModelFitRms(Device device, long obmt);

    /**
     * Returns the gain for a given device.
     * @param device the {@link Device}
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @return the gain in g/e
     */
    public double getBiasPrescanGain(Device device, long obmt);

    /**
     * Returns the bias prescan model status for a given device.
     * @param device the {@link Device}
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @return the {@link BiasStatus}
     */
    public BiasStatus getBiasPrescanStatus(Device device, long obmt);

    /**
     * Returns the measured total detection noise for a given device.
     * @param device the {@link Device}
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @return the total detection noise in electron units
     */
    public double getBiasPrescanMeasuredTotalDetectionNoise(Device device, long obmt);
}
