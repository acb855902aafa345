package gaia.cu5.caltools.ipd.dm;

import org.apache.commons.math4.legacy.linear.RealMatrix;

/**
 * This interface provides the various model fitting services required to
 * implement an IPD solver procedure for a particular object design (e.g.
 * individual source vs. double).
 * <p>
 * As yet not clear whether IPD should dynamically reconfigured itself or be
 * setup to handle a particular design (is) depth. If the latter then this
 * should be performed in the DetVer handler that sets up the initialisation,
 * iteration, synthesis, optimisation and fitting services available.
 * 
 */
public interface ModelDesign {
    /**
     * Returns the index in the Jacobian array that
     * corresponds to the reference along-scan location.
     * @param relObjIdx Object index relative to the
     *                  reference object
     * @return the Jacobian index
     */
    public int getRefALLocationIndex(int relObjIdx);
    
    /**
     * Returns the index in the Jacobian array that
     * corresponds to the reference across-scan location.
     * @param relObjIdx Object index relative to the
     *                  reference object
     * @return the Jacobian index
     */
    public int getRefACLocationIndex(int relObjIdx);

    /**
     * Returns the index in the Jacobian array for the
     * background count of a specifc CCD strip.
     * @param ccdStripIdx the absolute index of 
     * the CCD strip for which the backgound 
     * index is needed.
     * @return the index in the Jacobian array
     */
    public int getStripBackgroundIndex(int ccdStripIdx);
    
    /**
     * Returns the index in the Jacobian array for the
     * flux factor of a specifc object.
     * @param catObjIdx the absolute index of the object
     * @return the index in the Jacobian array
     */
    public int getFluxFactorIndex(int catObjIdx);

    /**
     * An array of parameter names
     * for each parameter in the 
     * Jacobian matrix.
     * @return the parameter names
     */
    public String[] getParameterNames();

    /**
     * The total number of parameters in the 
     * Jacobian matrix.
     * @return the number of parameters
     */
    public int getParameterCount();

    /**
     * A text description of the model
     * to be used in e.g. reports
     * @return the model description
     */
    public String getModelDescription();

    /**
     * Initialise the model, setting up internal data.
     * @param samplesAL number of along-scan samples
     * @param samplesAC number of across-scan samples
     * @param backgroundFit whether or not the background
     * should be part of the fitting procedure
     * (i.e. whether it is a parameter in the fit)
     * @param scaleFit whether or not the scale of the
     * LSF should be part of the fitting procedure
     */
    public void initialise(int samplesAL, int samplesAC, boolean backgroundFit, boolean scaleFit);

    /**
     * Update the model and its local derivatives at the sampled AL,AC location.
     * 
     * @param params
     *            the fitting parameters, including transit centre, source flux, sky background and
     *            intrapixel response scale
     * @param sampleLocation
     *            The sampled observation location [AL][AC]
     * @param modelArray
     *            the image model values
     * @param derivArray
     *            the partial derivatives, used in fitting procedure
     * @param stripIdx
     *            index of the gate state
     * @param sample
     *            the value used in the Newton fitting
     */
    public void updateModelAndDerivs(double[] params, double[][] sampleLocation, double[] modelArray, double[][] derivArray, int stripIdx,
            double[] sample);

    /**
     * Fetch the source counts of a specifc source
     * in a specifc strip based on the current model,
     * i.e. the fit estimate of these counts.
     * @param stripIndex the index of the strip 
     * for which the counts are sought
     * @param sourceIndex the index of the source 
     * for which the counts are sought
     * @param modelMatrix the current (i.e. fitted) model
     * @return the source counts
     */
    public double getStripSourceCounts(int stripIndex,
            int sourceIndex,
            double[] modelMatrix);
    
    /**
     * Error on the strip source counts, propagated through the Hessian nitjmatrix and the
     * Jacobian.
     */
    public double getStripSourceCountsError(int stripIndex,
            int soourceIndex,
            double[] modelMatrix,
            RealMatrix nitjmatrix,
            double[] jacobian);
    
    /**
     * Constrains the flux factor at factorIdx in modelMatrix, using epsilon as the tolerance.
     */
    public void constrainFluxParameter(int factorIdx,
            double[] modelMatrix,
            double epsilon);
    
    /**
     * Updates the Jacobian with the initial
     * values for the flux factor parameters.
     * E.g. for a double source with two flux factors
     * first setting {2.0,2.0} and then
     * if var(flux1) < var(flux2) {2.0+0.0001, 1.0} is set
     * else {1.0+0.0001, 2.0} is set.
     * @param objIdx the index of the flux factor
     * to be set.
     * @param modelArray
     *            the estimate of the model counts
     * @param totFluxes
     *            the total fluxes of the scaled flux factors
     */
    public void setInitialFluxParameters(int objIdx,
            double[] modelArray,
            double[] totFluxes);
    
    /**
     * Return an array containg an array of each available flux ratio,
     * for example flux1(i)/flux1(k) for each element i in stripIds; i !=k.
     * {{flux1(i)/flux1(k), factor(i)/factor(k) },...,{flux1(stripIds[lstIdx])/flux1(k), factor(stripIds[lstIdx])/factor(k)) }}.
     * If k does not belong to stripIds, then if k(up) is in stripIds,
     * {{flux1(k(up))/flux1(k), factor(k(up))/factor(k) }}
     * else if stripIds is only one element, then
     * {{ flux1(l)/flux1(k), factor(l)/factor(k)) }}
     * @param objIdx the flux factor pivot index, k.
     * @param modelMatrix the estimate of the model counts
     * @param lastModelMatrix the previous estimate of the model counts
     * @param nitjMatrix  the symmetric estimate of the double
     * decision function Hessian, [njac]x[njac].
     * @return an array of arrays corresponding to each available 
     * ratio of flux1 and factor flux ratios.
     */
    public double[][] getFluxRatioInfo(int objIdx,
            double[] modelMatrix,
            double[] lastModelMatrix,
            RealMatrix nitjMatrix);
}
