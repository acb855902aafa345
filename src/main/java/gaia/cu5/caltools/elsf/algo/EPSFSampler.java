package gaia.cu5.caltools.elsf.algo;

import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;

/**
 * <p>This interface represents an LSF model for a 2D window.
 * The model is assumed to take positions and offsets
 * in pixels and produce a corresponding sampling at a given
 * position within the window.
 * </p>
 * 
 */
public interface EPSFSampler
{
    /**
     * The AL location is in pixels and is kept between calls, so it must be set before sampling.
     */
    void setALLocation (double loc);
    /**
     * Returns the AL location last set.
     */
    double getALLocation ();
    
    /**
     * The AC location is in pixels and is kept between calls, just like the AL location.
     */
    void setACLocation (double loc);
    /**
     * Returns the AC location last set.
     */
    double getACLocation ();
    
    /**
     * Implementations may keep their own copy of the key, so later changes to the caller's object
     * need not reach the sampler.
     */
    void setObsKey (ElsfObservationKey obsKey);
    String getModelName ();
    /**
     * True when the sampler replaced some observation parameters with values inside its calibrated
     * range; the key actually used is then given by getClampedObsKey.
     */
    boolean getObsParamsAreClamped();
    /**
     * Returns the observation key the model is really evaluated with, which can differ from the
     * one passed to setObsKey.
     */
    ElsfObservationKey getClampedObsKey ();
    
    /**
     * <p>Computes Psf profile of a single EPSF component at the
     * position (ac, al).</p><p>
     * The component itself is already assumed to be stored in the class.
     * The d/dal and d/dac must be computed as finite differences with steps of
     *  0.5* pix samp al and ac, respectively.</p>
     * 
     * @param al
     * @param ac
     * @param pixPerSampleAl Pixels-per-sample in AL.
     * @param pixPerSampleAc Pixels-per-sample in AC.
     * @return value, derivative with respect to al, and derivative
     * with respect to ac.
     */
    double[] computeValueAndFirstDerivatives(double al, double ac, int pixPerSampleAl, int pixPerSampleAc);

    /**
     * <p>Computes Psf profiles of a single EPSF component at a set of positions
     * (als, acs).</p><p>
     * The component itself is already assumed to be stored in the class.
     * The d/dal and d/dac must be computed as finite differences with steps of
     *  0.5* pix samp al and ac, respectively.</p>
     * 
     * @param als
     * @param acs
     * @param pixPerSampleAl Pixels-per-sample in AL.
     * @param pixPerSampleAc Pixels-per-sample in AC.
     * @return values and derivatives with respect to al and ac
     */
    double[][] computeValueAndFirstDerivatives(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc);
    
    /**
     * <p>Computes PSF profile of EPSF components at a set of positions
     * (als, acs).</p><p>
     * The component itself is already assumed to be stored in the class.</p>
     * 
     * @param als
     * @param acs
     * @param pixPerSampleAl Pixels-per-sample in AL.
     * @param pixPerSampleAc Pixels-per-sample in AC.
     * @return PSF values
     */
    double[] computeValue(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc);
    
    /**
     * Computes covariance matrix for PSF model
     * 
     * @param als
     * @param acs
     * @param pixPerSampleAl
     * @param pixPerSampleAc
     * @return covariance matrix [als.length][als.length]
     */
    double[][] computeCovariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc);
    
    /**
     * Computes PSF variances from a given parameter covariance matrix for a
     * single EPSF component
     * 
     * @param als
     * @param acs
     * @param pixPerSampleAl
     * @param pixPerSampleAc
     * @return variance vector [als.length]
     */
    double[] computeVariance(double[] als, double[] acs, int pixPerSampleAl, int pixPerSampleAc);

    /**
     * 
     * Sample the EPSF model at the centres of all pixels in the window.
     * <p>
     * Wrapper for the other method in order to ask for all samples, i.e. with zero
     * offset and all window AL samples as subwindow AL samples.
     * </p>
     * 
     * @param swsInfo
     * @return Nalsamples x Nacsamples x 3 array of PSF samples and their derivatives with
     *         respect to AL and AC
     */
    double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo);
    
    /**
     * 
     * Sample the EPSF model at the centres of all pixels in the window.
     * <p>
     * Wrapper for the other method in order to ask for all samples, i.e. with zero
     * offset and all window AL samples as subwindow AL samples.
     * </p>
     * 
     * @param swsInfo
     * @return Nalsamples x Nacsamples PSF samples
     */
    double[] getModelSamples(SwsInfo swsInfo);
    
    /**
     * Sample the EPSF model at the centres of the pixels in a SWS subwindow specified.
     *
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow x Nacsamples x 3 PSF samples and their derivatives
     *          with respect to AL and AC
     */
    double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset,
            int numAlSamplesSubWindow);
    
    /**
     * Sample the EPSF model at the centres of the pixels in a SWS subwindow specified.
     *
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow x Nacsamples PSF samples
     */
    double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * Sample the EPSF variances at the centres of all AL/AC pixels in the whole window.
     * 
     * Wrapper for the other method in order to ask for all samples, i.e. with zero
     * offset and all window AL samples as subwindow AL samples.
     * 
     * @param swsInfo
     * @return Nalsamples*Nacsamples PSF variances
     */
    double[] getModelVariance(SwsInfo swsInfo);
    
    /**
     * Sample the EPSF variances at the centres of al the pixels in the specified subwindow.
     * 
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow*Nacsamples PSF variances
     */
    double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * Computes PSF covariance matrix for given set of parameters
     * 
     * Wrapper for the other method in order to ask for all samples, i.e. with zero
     * offset and all window AL samples as subwindow AL samples.
     * 
     * @param swsInfo
     * @return (Nalsamples*Nacsamples) x (Nalsamples*Nacsamples) PSF covariance matrix
     */
    double[][] getModelCovariance(SwsInfo swsInfo);
    
    /**
     * Computes PSF covariance matrix for given set of parameters
     * 
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return (numAlSamplesSubWindow*Nacsamples) x (numAlSamplesSubWindow*Nacsamples) covariance matrix
     */
    double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * This gives a mask for the model, to indicate which parts of the window should be
     * ignored. For systems where a subsection of the window is fitted, this mask should
     * mask out all the parts of the window that are not being constrained.
     * The centre of the bitmap uses coordinates from 0 for sample centres.
     * 
     * Wrapper for the other method in order to ask for all samples, i.e. with zero
     * offset and all window AL samples as subwindow AL samples.
     *  
     * @param swsInfo
     * @return mask with Nalsamples*Nacsamples values, true(1) indicates an ignored pixel.
     */
    boolean[] getModelMask (SwsInfo swsInfo);
    
    /**
     * This gives a mask for the model, to indicate which parts of the subwindow  should
     * be ignored. For systems where a subsection of the window is fitted, this mask should
     * mask out all the parts of the window that are not being constrained.
     * The centre of the subwindow bitmap uses coordinates for it from 0 for sample centres.
     *  
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return mask with numAlSamplesSubWindow*Nacsamples values, true(1) indicates an ignored pixel.
     */
    boolean[] getModelMask (SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * The shifts to apply to the model locations to align the model with the
     * data. To correct the model location apply:
     * <br/><code>model_location = data_location - shift</code>
     *
     * @return 2-element array with the AL and AC shifts.
     */
    double[] getAlAcShifts();

    /**
     * Implementations without signal level corrections may reject enabling them, so check hasSlc
     * before passing true.
     */
    void setSlcEnabled(final boolean slcEnabled);
    /**
     * Reports whether corrections are switched on; this is always false when hasSlc is false.
     */
    boolean getSlcEnabled();
    /**
     * Tells whether this model can apply signal level corrections at all, independent of whether
     * they are enabled.
     */
    boolean hasSlc();
}
