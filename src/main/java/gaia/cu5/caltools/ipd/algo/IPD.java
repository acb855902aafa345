package gaia.cu5.caltools.ipd.algo;

import Jama.Matrix;

import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.ipd.dm.IpdInfo;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.model.processor.WindowModellerIPD;
import gaia.cu5.caltools.util.ArrayCloneUtils;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.SwsUtil;

import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for performing Image Parameter Determination for gaia.cu5.caltools.gsl.iface.ipd.instances.
 *
 */
public abstract class IPD implements Algorithm {

    /** A logger */
    protected Logger logger = LoggerFactory.getLogger(IPD.class.getCanonicalName());

    /** Boolean indicating whether this is a set of 1D or 2D SWSs */
    protected boolean is1D;

    /** Array with the data values to be fitted */
    protected double[] dataValues;

    /** Read-out noise */
    protected double readOutNoise;

    /** Array with model values */
    protected double[] modelValues;

    /** First derivatives of the model, along the rows the parameters and along the columns the samples */
    protected double[][] modelFirstDerivatives;

    /** Current estimates of the parameters */
    protected double[] oldParamEstimates;

    /** Array with parameters estimates for current iteration */
    protected double[] newParamEstimates;

    /** Array with background values */
    protected double[] background;

    /** Samples in AL */
    protected int alSize;

    /** Samples in AC */
    protected int acSize;

    /** Binning in AL */
    protected int alBinning;

    /** Binning in AC */
    protected int acBinning;

    /** Number of free parameters */
    protected int nParam;

    /** Number of iterations spent */
    protected int iterationCounter;

    /** Uncertainties of the parameters resulting from the last fit */
    protected double[] newParamErrors;

    /** Latest value of the Image Profile Determination fit as a CHI^2 statistic */
    protected double ipdChi2Proxy;

    /**
     * Latest value of the Image Profile Determination fit measured as a deviance statistic (Note: also known as the
     * Log-likelihood Ratio (MacCullagh & Nelder)
     */
    protected double ipdDeviance;

    /** Covariance matrix resulting from the last fit */
    protected RealMatrix ipdCovariance;

    /** Number of degrees of freedom in the last fit */
    protected int ipdDoF;

    /** Maximum number of iterations */
    protected int maxIter;

    /** Required fractional uncertainty on each parameter */
    protected double fracError;

    /** Tolerances on the parameters */
    protected double[] absoluteTolerances;

    /** Mask array with bad/reject values */
    protected boolean[] ipdMask;

    /** Status of fit */
    protected IpdStatus ipdStatus;

    /** {@link WindowModellerIPD} allowing to evaluate model */
    protected WindowModellerIPD winModeller;

    /** Input SWS info */
    protected SwsInfo swsInfo;

    /**
     * An option to determine whether a background is fitted in each AC line. If set to false, a single background value
     * will be fitted for the whole mean SWS.
     */
    protected boolean fitLocalBackground;

    /** Flag indicating whether a sub-window of the total SWS should be used */
    protected boolean subWindowUsed;

    /** Offset of the sub-window in the total sampling window. Only used if subWindowUsed = true */
    protected int subWindowALOffset;

    /** Length of the sub-window in the total sampling window. Only used if subWindowUsed = true */
    protected int subWindowALLength;

    /**
     * Chi2 needs to pre-multiply resids by the model covariance matrix with the read-out noise covariance added, so we
     * need an option to request easier version.
     */
    protected boolean includeCalibrationErrors;

    /** Flag indicating whether IPD will record iteration data or not. */
    protected boolean recordIpdInfo;

    /** IPD info that will be provided to the CU5 IPD task to be persisted. */
    protected IpdInfo ipdInfo;

    /**
     * When setting this to true, more memory space is claimed but an {@link IpdInfo} object is produced containing all
     * status information collected during the IPD procedure.
     * 
     * @param recordIpdInfo
     */
    public void setRecordIpdInfo(boolean recordIpdInfo) {
        this.recordIpdInfo = recordIpdInfo;
    }

    /**
     * Chi2 needs to pre-multiply resids by the model covariance matrix with the read-out noise covariance added, so we
     * need an option to request easier version.
     * 
     * @param includeCalibrationErrors
     */
    public void setIncludeCalibrationErrors(boolean includeCalibrationErrors) {
        this.includeCalibrationErrors = includeCalibrationErrors;
    }

    /**
     * Sets the read-out noise. This is not a fitted parameter and it must be explicitly set by the user if this is
     * different from whatever the default value is.
     * 
     * @param readOutNoise The read-out noise (in e-).
     */
    public void setReadOutNoise(double readOutNoise) {
        this.readOutNoise = readOutNoise;
    }

    /**
     * Sets the model parameters to their initial values.
     * 
     * @param initParamEstimates The initial values for the model parameters.
     */
    public void setInitialParamEstimates(double[] initParamEstimates) {
        this.oldParamEstimates = initParamEstimates;
    }

    /**
     * Sets the background
     * 
     * @param background
     */
    public void setBackground(double[] background) {
        this.background = background;
    }

    /* ===================================================== */
    /* Getters for the fitted params, fit function and stats */
    /* ===================================================== */

    /**
     * Returns the uncertainties of the model parameters.
     * 
     * @return errors A data array.
     */
    public double[] getNewParamErrors() {
        return this.newParamErrors;
    }

    /**
     * Returns the latest set of parmeter estimates.
     * 
     * @return A data array
     */
    public double[] getNewParamEstimates() {
        return this.newParamEstimates;
    }

    /**
     * Latest value of the Image Profile Determination fit as a CHI^2 statistic. If {@link #includeCalibrationErrors} is
     * set, the model covariance matrix containing both the read-out noise and calibration uncertainties is used and
     * resids have their uncertainties included.
     * 
     */
    public double getIpdChi2Proxy() {
        // Without calibration errors this returns the value stored by the fit; with them it is
        // recomputed from the current model on every call.
        if (includeCalibrationErrors) {
            // Get overall samples covariance matrix (including calibration uncertainties)
            if ((newParamEstimates != null) && (modelValues != null)) {
                // Without a sub-window the covariance spans the full AL extent of the window,
                // starting at offset 0.
                int alOffset = subWindowUsed ? subWindowALOffset : 0;
                int numAlSamplesSubWindow = subWindowUsed ? subWindowALLength : swsInfo.getAlSamples();
                // This matrix is indexed by unmasked and masked samples alike; masked rows and
                // columns are skipped below.
                double[][] plsfCovariance = winModeller.getModelCovariance(swsInfo, alOffset, numAlSamplesSubWindow);

                // Now construct the full matrix covariance matrix of uncertainties to use
                int nSamples = 0;
                // Counting unmasked samples sizes the compact matrices so that masked samples take
                // no rows or columns.
                for (int sampleIndex = 0; sampleIndex < dataValues.length; sampleIndex++) {
                    if (!ipdMask[sampleIndex]) {
                        ++nSamples;
                    }
                }

                // When every sample is masked the system would be empty, so the stored chi-square
                // is returned instead.
                if (nSamples == 0) {
                    return ipdChi2Proxy;
                }

                double residArray[][] = new double[nSamples][1];
                double covarArray[][] = new double[nSamples][nSamples];

                int idx = 0;
                for (int sampleIndex = 0; sampleIndex < dataValues.length; sampleIndex++) {
                    if (!ipdMask[sampleIndex]) {
                        residArray[idx][0] = modelValues[sampleIndex] - dataValues[sampleIndex];

                        // Add in read-out noise uncertainties too
                        covarArray[idx][idx] += readOutNoise * readOutNoise;

                        // Add in Poisson noise uncertainties too
                        covarArray[idx][idx] += modelValues[sampleIndex];

                        // Now add in the density function-only terms
                        int idx2 = 0;
                        // idx2 advances only on unmasked samples, keeping the compact columns
                        // aligned with the compact rows.
                        for (int sampleIndex2 = 0; sampleIndex2 < dataValues.length; sampleIndex2++) {
                            if (!ipdMask[sampleIndex2]) {
                                covarArray[idx][idx2] += plsfCovariance[sampleIndex][sampleIndex2];
                                ++idx2;
                            }
                        }

                        ++idx;
                    }
                }

                // Get Chi2 using compact covariance
                Matrix resid = new Matrix(residArray);
                Matrix covar = new Matrix(covarArray);
                // This computes r^T C^-1 r by solving C x = r, with no explicit inverse; solve
                // throws if the matrix is singular.
                Matrix chiSq = resid.transpose().times(covar.solve(resid));

                return chiSq.get(0, 0);
            } else {
                // IPD failed or not done yet
                return Double.NaN;
            }
        } else {
            return ipdChi2Proxy;
        }
    }

    /**
     * Latest value of the Image Profile Determination fit as a deviance statistic
     */
    public double getIpdDeviance() {
        return ipdDeviance;
    }

    /**
     * Returns the covariance matrix.
     * 
     * @return cov A double valued data matrix.
     */
    public RealMatrix getIpdCovariance() {
        return ipdCovariance;
    }

    /**
     * Returns the number of degrees of freedom at termination.
     * 
     * @return dof
     */
    public int getIpdDoF() {
        return ipdDoF;
    }

    /* =============================== */
    /* Setters for the fit termination */
    /* =============================== */

    /**
     * Sets the maximum number of iterations before the algorithm terminates.
     * 
     * @param maxIter Maximum number of iterations.
     */
    public void setMaxIter(int maxIter) {
        this.maxIter = maxIter;
    }

    /**
     * Sets the required fractional uncertainty on each parameter as a termination criterion.
     * 
     * @param fracError Fractional uncertainty.
     */
    public void setFracError(double fracError) {
        this.fracError = fracError;
    }

    /**
     * Sets the required absolute uncertainty on each parameter as a termination criterion.
     * 
     * @param absoluteTolerances Tolerances on each parameter if starting from the initial estimate.
     */
    public void setAbsoluteTolerances(double[] absoluteTolerances) {
        this.absoluteTolerances = absoluteTolerances;
    }

    /**
     * Sets the mask with the bad or rejected values
     */
    public void setIpdMask(boolean[] ipdMask) {
        // The mask is copied both on set and on get, so callers cannot change the fit's mask
        // through a shared array.
        this.ipdMask = ArrayCloneUtils.clonePrimitiveArray(ipdMask);
    }

    /**
     * Returns a copy of the mask with the bad or rejected values
     */
    public boolean[] getIpdMask() {
        return ArrayCloneUtils.clonePrimitiveArray(ipdMask);
    }

    /* ======================= */
    /* Parameters for the data */
    /* ======================= */

    /**
     * Set the data values
     */
    public void setDataValues(double[] dataValues) {
        this.dataValues = dataValues;
    }

    /**
     * Sets the SWS information to be used in the fit.
     */
    public void setSwsInfo(final SwsInfo swsInfo) {
        this.swsInfo = swsInfo;

        // Extract useful quantities from the SWS ID
        this.alSize = swsInfo.getAlSamples();
        this.acSize = swsInfo.getAcSamples();
        this.alBinning = swsInfo.getAlSampleSize();
        // The AC binning comes from SwsUtil, not straight from the SWS info.
        this.acBinning = SwsUtil.getActualAcSampleSize(swsInfo);
        this.is1D = swsInfo.is1D();
    }

    /**
     * Sets whether multiple background levels in the AC direction should be fitted, or just a single background level
     * for the whole window.
     * 
     * @param fitLocalBackground If true, a level for each AC line. If false, fit a single level only.
     */
    public void setFitLocalBackground(final boolean fitLocalBackground) {
        this.fitLocalBackground = fitLocalBackground;
    }

    /**
     * Returns the status of the Instance Parameter Determination
     * 
     * @return A {@link IpdStatus}
     */
    public IpdStatus getIpdStatus() {
        return this.ipdStatus;
    }

    /**
     * Returns the number of iterations completed during the image parameter determination.
     * 
     * @return the iterationCount
     */
    public int getIterationCount() {
        return this.iterationCounter;
    }

    /**
     * Returns the normalised model residuals, i.e. (mod - obs)/sqrt(var).
     * 
     * @return
     */
    public double[] getModelResiduals() {
        // Every entry starts as NaN, so masked samples and the no-model case both report NaN.
        double[] resid = ArrayUtil.fillArray(dataValues.length, Double.NaN);
        if (modelValues == null) {
            logger.warn("Null model in getModelResiduals(): IPD has likely either failed or not been performed yet.");
            return resid;
        }

        for (int sampleIndex = 0; sampleIndex < resid.length; sampleIndex++) {
            if (!ipdMask[sampleIndex]) {
                // Sigma combines Poisson and read-out noise; e.g. model 100 and noise 4 give
                // sqrt(116), about 10.77.
                double sigma = Math.sqrt(modelValues[sampleIndex] + readOutNoise * readOutNoise);
                double diff = modelValues[sampleIndex] - dataValues[sampleIndex];
                resid[sampleIndex] = diff / sigma;
            } else {
                resid[sampleIndex] = Double.NaN;
            }
        }

        return resid;
    }

    /**
     * Returns the model for the SWS. This will be an array of {@link Double#NaN} values if the IPD has not been
     * performed.
     * 
     * @return
     */
    public double[] getModel() {
        // This array is sized from dataValues, so dataValues must already be set even when no
        // model exists yet.
        double[] model = ArrayUtil.fillArray(dataValues.length, Double.NaN);

        if (modelValues == null) {
            logger.warn("Null model in getModel(): IPD has likely either failed or not been performed yet.");
            return model;
        }

        for (int sampleIndex = 0; sampleIndex < model.length; sampleIndex++) {
            if (!ipdMask[sampleIndex]) {
                model[sampleIndex] = modelValues[sampleIndex];
            } else {
                model[sampleIndex] = Double.NaN;
            }

        }

        return model;
    }

    /**
     * @param subWindowALOffset
     */
    public void setSubWindowALOffset(final int subWindowALOffset) {
        this.subWindowALOffset = subWindowALOffset;
    }

    /**
     * @param subWindowALLength
     */
    public void setSubWindowALLength(final int subWindowALLength) {
        this.subWindowALLength = subWindowALLength;
    }

    /**
     * @param winModeller The {@link WindowModellerIPD} to use to evaluate the model
     */
    public void setWinModeller(WindowModellerIPD winModeller) {
        this.winModeller = winModeller;
    }

    /**
     * If this was set earlier to true by calling {@link #setRecordIpdInfo(boolean)}, then this will return the IPD
     * info.
     * 
     * @return the ipdInfo
     */
    public IpdInfo getIpdInfo() {
        // The goodness of fit is taken from the stored chi-square field, not recomputed with
        // calibration errors.
        if (recordIpdInfo) {
            ipdInfo.setGof(ipdChi2Proxy);
            ipdInfo.setIpdStatus(ipdStatus);
        }

        // This may be null if recording was never enabled before the fit ran.
        return ipdInfo;
    }
}
