package gaia.cu5.caltools.bias.handling;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.infra.dataset.Device;

/**
 * 
 * Provides bias model computation for observations both for total and absolute biases.
 *
 */
public interface BiasHandling {
    
    /**
     * Returns the {@link BiasStatus} for the given device from the Bias Prescan model for the absolute obmt.
     * @param device the {@link Device}
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @return {@link BiasStatus} as the prescan model status in the given conditions.
     */
    public BiasStatus getBiasStatus(Device device, long obmt);
    
    /**
     * Returns the {@link BiasMitigationType} for the given device from the Bias Prescan/NU models for the absolute OBMT
     * @param device the {@link Device}
     * @param obmt the OBMT in TDI lines (as the NU models are looked up; OBMT ns / TDI_TO_NANOSEC)
     * @return the {@link BiasMitigationType} as related to the input models for the given device time
     */
    public BiasMitigationType getBiasMitigationType(Device device, long obmt);

    /**
     * Returns the total biases for the soft samples of an AstroObservation (i.e. one w,x,y,z value for each soft sample)
     * @param obs The {@link AstroObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft sample biases are computed and returned.
     * <br>The {@link CCD_STRIP} <b>must</b> be one of the strips around the TBI mode strip
     * @return an array of double where each value represents the total bias value for the corresponding sample in the input window
     * @throws GaiaException if {@code ccdStrip} does not correspond to the TBI mode for the <code>obs</code>
     */
    public double[] getWindowSampleBiases(AstroObservation obs, CCD_STRIP ccdStrip) throws GaiaException;
    
    /**
     * Returns the total biases and propagated errors for the soft samples of an AstroObservation.
     * @param obs The {@link AstroObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft sample biases are computed and returned.
     * <br>The {@link CCD_STRIP} <b>must</b> be one of the strips around the TBI mode strip
     * @return an array of doubles where each value represents the total bias value for the corresponding 
     * sample in the input window and the associated sum-in-quadrature of each bias.
     * [0][j] represents the total bias of the j-th sample.
     * [1][j] represents the propagated sum in quadrature of the errors for the bias of the j-th sample.
     * @throws GaiaException  
     * if {@code ccdStrip} does not correspond to the TBI mode for the <code>obs</code>.
     */
    public double[][] getWindowSampleBiasesAndError(AstroObservation obs, CCD_STRIP ccdStrip) throws GaiaException;
    
    /**
     * Returns the total biases for the soft samples of a PhotoObservation i.e. one w, x, y, z value for each soft sample.
     * @param obs The {@link PhotoObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft sample biases are computed and returned.
     * <br>The {@link CCD_STRIP} <b>must</b> be one of the strips around the TBI mode strip
     * @return an array of double where each value represents the total bias value for the corresponding sample in the input window
     * @throws GaiaException 
     * if {@code ccdStrip} does not correspond to the TBI mode for the <code>obs</code>
     */
    public double[] getWindowSampleBiases(PhotoObservation obs, CCD_STRIP ccdStrip) throws GaiaException;

    /**
     * Returns the total biases and propagated errors for the soft samples of a PhotoObservation.
     * @param obs The {@link PhotoObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft sample biases are computed and returned.
     * <br>The {@link CCD_STRIP} <b>must</b> be one of the strips around the TBI mode strip
     * @return an array of doubles where each value represents the total bias value for the corresponding 
     * sample in the input window and the associated sum-in-quadrature of each bias.
     * [0][j] represents the total bias of the j-th sample.
     * [1][j] represents the propagated sum in quadrature of the errors for the bias of the j-th sample.
     * @throws GaiaException 
     * if {@code ccdStrip} does not correspond to the TBI mode for the <code>obs</code>
     */
    public double[][] getWindowSampleBiasesAndError(PhotoObservation obs, CCD_STRIP ccdStrip) throws GaiaException;
    
    /**
     * Returns the clean sample values for the samples of a given {@link AstroObservation}, i.e. one for each soft sample, after removing the biases.
     * @param obs The {@link AstroObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft samples are computed.
     * <br>The {@link CCD_STRIP} <b>must</b> correspond to the TBI strip.
     * @return an array of doubles where each value represents the clean sample value for the corresponding sample
     *     of the input window <b>in electrons</b>
     * @throws GaiaException when {@code obs} is <b>not</b> recorded with <code>TBI == ccdStrip</code>, or {@code obs} is an RP observation reconstructed WITHOUT AC shifts.
     */
    public double[] getWindowSamplesWithoutBias(AstroObservation obs, CCD_STRIP ccdStrip) throws GaiaException;
    
    /**
     * Returns the clean sample values for the samples of a given {@link PhotoObservation}, i.e. one for each soft sample, after subtracting the bias.
     * @param obs The {@link PhotoObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft samples are computed.
     * <br>The {@link CCD_STRIP} <b>must</b> correspond to the TBI strip.
     * @return Returns an array of doubles where each value represents the clean sample value for the corresponding sample
     * of the input window <b>in electrons</b>
     * @throws GaiaException when {@code obs} is <b>not</b> recorded with <code>TBI == ccdStrip</code>, or {@code obs} is an RP observation reconstructed WITHOUT AC shifts.
     */
    public double[] getWindowSamplesWithoutBias(PhotoObservation obs, CCD_STRIP ccdStrip) throws GaiaException; 

    /**
     * Returns the clean sample values for the samples of a given {@link AstroObservation}, i.e. one for each soft sample, after subtracting the provided bias values.
     * @param obs The {@link AstroObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft samples are computed.
     * <br>The {@link CCD_STRIP} <b>must</b> correspond to the TBI strip.
     * @param windowSampleBiases The provided sample biases. Typically these are obtained by calling {@link #getWindowSampleBiases(AstroObservation, CCD_STRIP)} or {@link #getWindowSampleBiases(PhotoObservation, CCD_STRIP)}
     * @return an array of doubles where each value represents the clean sample value for the corresponding sample
     * of the input window <b>in electrons</b>
     * @throws GaiaException when {@code obs} is <b>not</b> recorded with <code>TBI == ccdStrip</code>
     */
    public double[] getWindowSamplesWithoutBias(AstroObservation obs, CCD_STRIP ccdStrip, double[] windowSampleBiases) throws GaiaException;
    
    /**
     * Returns the clean sample values for the samples of a given {@link PhotoObservation}, i.e. one for each soft sample, after subtracting the provided bias values.
     * @param obs The {@link PhotoObservation}
     * @param ccdStrip The {@link CCD_STRIP} for which the soft samples are computed.
     * <br>The {@link CCD_STRIP} <b>must</b> correspond to the TBI strip.
     * @param windowSampleBiases The provided sample biases. Typically these are obtained by calling {@link #getWindowSampleBiases(AstroObservation, CCD_STRIP)} or {@link #getWindowSampleBiases(PhotoObservation, CCD_STRIP)}
     * @return Returns an array of doubles where each value represents the clean sample value for the corresponding sample
     * of the input window <b>in electrons</b>
     * @throws GaiaException when {@code obs} is <b>not</b> recorded with <code>TBI == ccdStrip</code>
     */
    public double[] getWindowSamplesWithoutBias(PhotoObservation obs, CCD_STRIP ccdStrip, double[] windowSampleBiases) throws GaiaException;

    /**
     * Returns the measured total detection noise
     * @param device the {@link Device}
     * @param obmt the OBMT in absolute nanoseconds (as opposed to relative nanoseconds)
     * @return the total detection noise as measured by the bias prescan model
     */
    double getWindowTotalDetectionNoise(Device device, long obmt);

}
