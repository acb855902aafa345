package gaia.cu5.caltools.elsf.algo;

import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;

/**
 * <p>This interface represents an LSF model for a 1D window.
 * The model is assumed to take an LSF location in AL pixels and produce
 * a corresponding LSF sampling at a given position.</p>
 * 
 */
public interface ELSFSampler
{
    /**
     * The location is in AL pixels and is the centre the model is evaluated against;
     * implementations keep it between calls, so set it before sampling.
     */
    void setLocation (double loc);
    /**
     * Returns the location last set; callers compare sample positions against it, not against
     * window sample indices.
     */
    double getLocation ();
    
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
     * <p>Computes LSF profile of a single ELSF component at position
     * al.</p><p>
     * The component itself is already assumed to be stored in the class.
     * The d/dal must be computed as a finite difference with a step corresponding
     * to  0.5* pix samp al.</p>
     * 
     * @param al
     * @param pixPerSampleAl Pixels-per-sample in AL.
     * @return value and derivative with respect to al
     */
    double[] computeValueAndFirstDerivative(double al, int pixPerSampleAl);

    /**
     * <p>Computes LSF profiles of a single ELSF component at a set of positions
     * al.</p><p>
     * The component itself is already assumed to be stored in the class.
     * The d/dal must be computed as a finite difference with a step corresponding
     * to  0.5* pix samp al.</p>
     * 
     * @param als
     * @param pixPerSampleAl Pixels-per-sample in AL.
     * @return values and derivatives with respect to al
     */
    double[][] computeValueAndFirstDerivative(double[] als, int pixPerSampleAl);
    
    /**
     * <p>Computes LSF profiles of a single ELSF component at a set of positions
     * al.</p><p>
     * The component itself is already assumed to be stored in the class.</p>
     * 
     * @param als
     * @param pixPerSampleAl Pixels-per-sample in AL.
     * @return LSF values
     */
    double[] computeValue(double[] als, int pixPerSampleAl);
    
    /**
     * Computes covariance matrix for LSF model
     * 
     * @param als
     * @param pixPerSampleAl
     * @return covariance matrix [als.length][als.length]
     */
    double[][] computeCovariance(double[] als, int pixPerSampleAl);
    
    /**
     * Computes LSF variances from a given parameter covariance matrix for a
     * single ELSF component
     * 
     * @param als
     * @param pixPerSampleAl
     * @return variance vector [als.length]
     */
    double[] computeVariance(double[] als, int pixPerSampleAl);
    
    /**
     * <p>Sample the LSF model at the centres of all AL pixels in the whole window.
     * The d/dal must be computed as a finite difference with a step corresponding
     * to  0.5* pix samp al.</p>
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @return Nalsamples x 2 array of LSF samples and their derivatives
     */
    double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo);
    
    /**
     * <p>Sample the LSF model at the centres of all AL pixels in the whole window.</p>
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @return Nalsamples LSF samples
     */
    double[] getModelSamples(SwsInfo swsInfo);
    
    /**
     * Sample the LSF model at the centres of all AL pixels in a SWS subwindow specified.
     * The d/dal must be computed as a finite difference with a step corresponding
     * to  0.5* pix samp al.
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow x 2 array of LSF samples and their derivatives
     */
    double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset,
            int numAlSamplesSubWindow);
    
    /**
     * Sample the LSF model at the centres of all AL pixels in a SWS subwindow specified.
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow LSF samples
     */
    double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * Sample the LSF variances at the centres of all AL pixels in the whole window.
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @return Nalsamples LSF variances
     */
    double[] getModelVariance(SwsInfo swsInfo);
    
    /**
     * Sample the LSF variances at the centres of all AL pixels in the specified subwindow.
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow LSF variances
     */
    double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * Computes LSF covariance matrix for given set of parameters
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @return Nalsamples x Nalsamples LSF covariance matrix
     */
    double[][] getModelCovariance(SwsInfo swsInfo);
    
    /**
     * Computes LSF covariance matrix for given set of parameters
     * 
     * <p>Non-zero signal level corrections are <b>not</b> applied to the result.</p>
     * 
     * @param swsInfo
     * @param alOffset Offset of provided subwindow at window AL samples
     * @param numAlSamplesSubWindow Number of AL samples for subwindow
     * @return numAlSamplesSubWindow x numAlSamplesSubWindow LSF covariance matrix
     */
    double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    /**
     * This gives a mask for the model, to indicate which parts of the window should be
     * ignored. For systems where a subsection of the window is fitted, this mask should
     * mask out all the parts of the window that are not being constrained.
     * The centre of the bitmap uses coordinates from 0 for sample centres.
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
     * @return mask with Nalsamples*Nacsamples values, true(1) indicates an ignored pixel.
     */
    boolean[] getModelMask (SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow);
    
    
    /**
     * The shift to apply to the model locations to align the model with the
     * data. To correct the model location apply
     * <br/><code>model_location = data_location - shift</code>
     *
     * @return the AL shift
     */
    double getAlShift();

    /**
     * Implementations without signal level corrections may reject enabling them, so check hasSlc
     * before passing true.
     */
    public void setSlcEnabled(final boolean slcEnabled);
    
    /**
     * Reports whether corrections are switched on; this is always false when hasSlc is false.
     */
    public boolean getSlcEnabled();
   
    /**
     * Tells whether this model can apply signal level corrections at all, independent of whether
     * they are enabled.
     */
    boolean hasSlc();
}
