package gaia.cu5.caltools.crb.handling;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.infra.dataset.Device;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The interface provides predictions of the astrometric background of selective CCD regions of the FoV.
 * <p>
 * The FoV is divided into {@link gaia.cu5.caltools.infra.dataset.Device devices}, which represent CCDs
 * in the {@link gaia.cu1.tools.satellite.definitions.CCD_ROW CCD_ROW}/
 * {@link gaia.cu1.tools.satellite.definitions.CCD_STRIP CCD_STRIP} plane. Such partition allows to
 * handle the astrometric background per device.
 */
public interface ApBackgroundHandling {

    /**
     * returns the astrometric background for all samples in one Window in the CCD identified by the
     * parameter device, converted to a total number of counts per sample (integrated over the
     * exposure time for the sample).
     * 
     * @param device
     *            the Device that identifies the CCD for which the total background over a Window
     *            are requested
     * @param af1Obmt
     *            the AF1 OBMT of the window
     * @param windowAcPos
     *            the AC position of the window
     * @param swsInfo
     *            SWS information for the window
     * @param ccdGates
     *            represents the reduction of full available range of samples to the ones which are
     *            of real interest.
     * @return the total astrometric background in each sample of the specified Window in the CCD,
     *         expressed in total number of counts per sample (integrated over the exposure time for
     *         the sample).
     */
    public double[] calcModelAstroBkg(Device device, long af1Obmt, double windowAcPos,
        SwsInfo swsInfo, CCD_GATE[] ccdGates);

    /**
     * Identical to {@code calcModelAstroBkg} but provides background rates instead of the total
     * background within the Window.
     * 
     * @param device
     *            Identifies The CCD for which the total background over a Window are requested.
     * @param af1Obmt
     *            the AF1 OBMT of the window
     * @param windowAcPos
     *            the AC position of the window
     * @param swsInfo
     *            SWS information for the window
     * @return the astrometric background calculated per sample for the given Window in the CCD
     *         identified by the parameter device, expressed in number of counts per second per AC
     *         pixel.
     */
    public double[] calcModelAstroBkgRate(Device device, long af1Obmt, double windowAcPos,
        SwsInfo swsInfo);

    /**
     * Identical to {@code calcModelAstroBkgRate}, but also provides the error estimation on the
     * calculated background.
     * 
     * @param device
     *            Identifies The CCD for which the total background over a Window are requested.
     * @param af1Obmt
     *            the AF1 OBMT of the window
     * @param windowAcPos
     *            the AC position of the window
     * @param swsInfo
     *            SWS information for the window
     * 
     * @return a <code>double[2][nSamplesInWindow]</code> array of which:<br>
     *         <code>[0]</code> contains astrometric background rate calculated for each sample in
     *         the Window, expressed in number of counts per second per AC pixel.<br>
     *         <code>[1]</code> contains error on the astrometric background rate calculated for
     *         each sample in the Window, also expressed in number of counts per second per AC
     *         pixel.
     */
    public double[][] calcModelAstroBkgRateAndError(Device device, long af1Obmt,
        double windowAcPos, SwsInfo swsInfo);

    /**
     * Provides the astrometric background rate at the given AC position.
     * 
     * @param device
     *            Identifies The CCD for which the background is requested.
     * @param af1Obmt
     *            the AF1 OBMT
     * @param acPos
     *            AC position
     * @return astrometric background rate at the requested AC position
     */
    public double calcPixelAstroBkgRate(Device device, long af1Obmt, double acPos);

    /**
     * Identical to {@code calcPixelAstroBkgRate}, but also provides the error estimation on the
     * calculated background.
     * 
     * @param device
     *            Identifies The CCD for which the background is requested.
     * @param af1Obmt
     *            the AF1 OBMT
     * @param acPos
     *            AC position
     * @return <code>double[2]</code> containing:
     * 
     *         <code>[0]</code> Astrometric background rate at the given AC position, expressed in
     *         number of counts per second per AC pixel.<br>
     *         <code>[1]</code> error on the astrometric background rate at the given AC position.
     */
    public double[] calcPixelAstroBkgRateAndError(Device device, long af1Obmt, double acPos);

    /**
     * calculates the astrometric background at the time-instant specified by the parameter af1Obmt.
     * @param device
     *            the Device for which the background is requested
     * @param af1Obmt
     *          the AF1 OBMT for which background is to be calculated
     * @param acPos
     *          the AC position at which the background is to be calculated
     * @return instantaneous value of astrometric background
     */
    public double getInstantaneousAstroBackgroundRate(Device device, long af1Obmt,
        double acPos);

    /**
     * Identical {@code getInstantaneousAstroBackgroundRate} but also providing the error estimation.
     * @param device
     *            the Device for which the background is requested
     * @param af1Obmt
     *          the AF1 OBMT for which background is to be calculated
     * @param acPos
     *          the AC position at which the background is to be calculated
     * @return double[2] containing:   <br>
     *      [0]  instantaneous value of astrometric background    <br>
     *      [1] error for instantaneous value of astrometric background
     */
    public double[] getInstantaneousAstroBackgroundRateAndError(Device device, long af1Obmt,
        double acPos);

    /**
     * Provides the status of the background information for the given device.
     * 
     * @param device
     *            the Device for which the status is requested
     * @param af1Obmt
     *            AF1 OBMT for which the status is to be determined.
     * @return the BackgroundStatus of the background information for the given device.
     */
    public BackgroundStatus getApStatus(Device device, long af1Obmt);

    /**
     * returns the astrometric background rate for all samples in one Window in the CCD identified
     * by the parameter device, using the given SWS buffer.
     *
     * @param device the Device that identifies the CCD for which the background over a Window
     *            is requested
     * @param af1Obmt the AF1 OBMT of the window
     * @param windowAcPos the AC position of the window
     * @param swsInfo SWS information for the window that we want to calculate background for
     * @param swsBuffer The SWS buffer as a pair of arrays where the first array
     *            ({@link Pair#getKey()}) contains the STATUS and SAMPLE information for each
     *            sample in the window and the second array ({@link Pair#getValue()}) contains the
     *            corresponding SAMPLE_WEIGHT information.
     * @return a double array containing the background rate samples
     */
    double[] calcModelAstroBkgRate(Device device, long af1Obmt, short windowAcPos,
        SwsInfo swsInfo, Pair<short[], byte[]> swsBuffer);

    /**
     * Similar functionality with {@code calcModelAstroBkgRate} with the exception that it
     * also provides the error estimation
     *
     * @param device the Device that identifies the CCD for which the background over a Window
     *            is requested
     * @param af1Obmt the AF1 OBMT of the window
     * @param windowAcPos the AC position of the window
     * @param swsInfo SWS information for the window that we want to calculate background for
     * @param swsBuffer The SWS buffer as a pair of arrays where the first array
     *            ({@link Pair#getKey()}) contains the STATUS and SAMPLE information for each
     *            sample in the window and the second array ({@link Pair#getValue()}) contains the
     *            corresponding SAMPLE_WEIGHT information.
     *
     * @return  a double <code>[2][nSamplesInWindow]</code> array of which:<br/>
     *        <code>[0]</code> contains astrometric background rate calculated
     *        for each sample in the Window, expressed in number of counts per second per AC pixel.<br/>
     *        <code>[1]</code> contains error on the astrometric background
     *        rate calculated for each sample in the Window, also expressed in number of counts per
     *        second per AC pixel.
     */

    double[][] calcModelAstroBkgRateAndError(Device device,
                                             long af1Obmt,
                                             short windowAcPos,
                                             SwsInfo swsInfo,
                                             Pair<short[], byte[]> swsBuffer);

}
