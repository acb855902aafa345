package gaia.cu5.caltools.ipd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.model.processor.MultiSrcWindowDerivsModellerIPD;

import java.util.List;
import java.util.Map;

import org.apache.commons.math4.legacy.linear.RealMatrix;

/**
 * Result of one IPD fit for a transit: the fitted detections, the background per strip, fit
 * statistics, the final status, and the parameter values, errors and covariance that the model
 * design turns into flux ratios.
 */
public class TransitDetectionSolution {

    private List<TransitDetection>                            detections;
    /**
     * One row per strip, each holding {bkg, error}.
     */
    private double[][]                                        bkgAndErrPerStrip;

    private int                                               dof;
    private double                                            gof;
    private IpdStatus                                         transitIpdStatus;

    private Map<CCD_STRIP, MultiSrcWindowDerivsModellerIPD>   winModellerByStrip;

    private ModelDesign                                       model;
    private RealMatrix                                        covariance;
    private double[]                                          paramValues;
    private double[]                                          paramErrors;


    /**
     * @return the best fit transit detections.
     */
    public List<TransitDetection> getDetections() {
        // Returns the held list itself, so getSourceIndex sees any changes the caller makes to it.
        return detections;
    }


    /**
     * @param detections
     *            transit detections to set
     */
    public void setDetections(List<TransitDetection> detections) {
        this.detections = detections;
    }


    /**
     * @return best fit background level of each strip given as {bkg,error} per strip
     */
    public double[][] getBkgAndErrPerStrip() {
        return bkgAndErrPerStrip;
    }


    /**
     * @param bkgAndErrPerStrip
     *            the best fit background level of each strip given as {bkg,error} per strip
     */
    public void setBkgAndErrPerStrip(double[][] bkgAndErrPerStrip) {
        this.bkgAndErrPerStrip = bkgAndErrPerStrip;
    }


    /**
     * @return degrees of freedom
     */
    public int getDof() {
        return dof;
    }


    /**
     * @param dof
     *            the degrees of freedom to set
     */
    public void setDof(int dof) {
        this.dof = dof;
    }


    /**
     * @return chi square (goodness of fit)
     */
    public double getGof() {
        return gof;
    }


    /**
     * @param gof
     *            the chi square (goodness of fit) to set
     */
    public void setGof(double gof) {
        this.gof = gof;
    }


    /**
     * @return the finalised IPD status for this transit.
     */
    public IpdStatus getTransitIpdStatus() {
        return transitIpdStatus;
    }


    /**
     * @param transitIpdStatus
     *            the IPD status of this transit to set.
     */
    public void setTransitIpdStatus(IpdStatus transitIpdStatus) {
        this.transitIpdStatus = transitIpdStatus;
    }


    /**
     * @return the window modeller by strip
     */
    public Map<CCD_STRIP, MultiSrcWindowDerivsModellerIPD> getWinModellerByStrip() {
        return winModellerByStrip;
    }


    /**
     * @param winModellerByStrip
     *            the window modeller by strip to set
     */
    public void setWinModellerByStrip(Map<CCD_STRIP, MultiSrcWindowDerivsModellerIPD> winModellerByStrip) {
        this.winModellerByStrip = winModellerByStrip;
    }


    /**
     * @return the covariance matrix of the fit parameters.
     */
    public RealMatrix getCovariance() {
        return covariance;
    }


    /**
     * @param covariance
     *            the covariance to set
     */
    public void setCovariance(RealMatrix covariance) {
        this.covariance = covariance;
    }


    /**
     * @return fit parameters.
     */
    public double[] getParamValues() {
        return paramValues;
    }


    /**
     * @param paramValues
     *            the parameter values to set
     */
    public void setParamValues(double[] paramValues) {
        this.paramValues = paramValues;
    }


    /**
     * @return fit uncertainties for the final fit parameters.
     */
    public double[] getParamErrors() {
        return paramErrors;
    }


    /**
     * @param paramErrors
     *            the parameter errors to set
     */
    public void setParamErrors(double[] paramErrors) {
        this.paramErrors = paramErrors;
    }


    /**
     * @return the model design of the IPD modelling.
     */
    public ModelDesign getModel() {
        return model;
    }


    /**
     * @param model
     *            the model design of the IPD modelling to set
     */
    public void setModel(ModelDesign model) {
        this.model = model;
    }


    /**
     * @param detection
     *            the detection to get the index of.
     * @return the index of the corresponding detection, or -1 if it is not
     *         part of this solution.
     */
    public int getSourceIndex(TransitDetection detection) {
        // Matches by reference (==), not equals: a copy made with the TransitDetection copy
        // constructor is not found and gives -1. Detections must be set first.
        for (int srcIdx = 0; srcIdx < this.detections.size(); srcIdx++) {
            if (this.detections.get(srcIdx) == detection) {
                return srcIdx;
            }
        }
        return -1;
    }


    /**
     * Get the flux ratio information for all sources relative to the input detection.
     * 
     * @param primaryDetection
     *            the detection for which we get the flux ratios for all
     *            sources including the primary detection itself.
     * @return the flux ratio information for all sources, as computed by the
     *         model design.
     */
    public double[][] getFluxRatioInfo(TransitDetection primaryDetection) {
        // The index from getSourceIndex, including -1 for a detection not in this solution, is
        // passed on unchanged together with the stored fit results.
        return this.model.getFluxRatioInfo(this.getSourceIndex(primaryDetection), this.paramValues, this.paramErrors, this.covariance);
    }

}
