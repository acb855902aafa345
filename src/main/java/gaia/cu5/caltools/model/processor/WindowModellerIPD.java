package gaia.cu5.caltools.model.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;

/**
 * Interface for IPD window modellers
 */
public interface WindowModellerIPD extends WindowModeller, WindowDerivsModeller {

    /**
     * Does the actual computation of the model values. Needs to be called after updating any model input like AC, AL, etc.
     *
     * @param withVariance
     *            compute model variance
     * @param includeCalibrationErrors
     *            include calibration errors in the model variance
     */
    public void update(boolean withVariance, boolean includeCalibrationErrors);

    /**
     * Sets the sub window to be modelled and updates the internal state given the sub window.
     *
     * @param startIdx
     *            start index
     * @param endIdx
     *            end index
     */
    public void setSubWindow(int startIdx, int endIdx);

    /**
     * Sets the AC location in the model.
     * @param acLoc
     *            the AC location
     */
    public void setACLocation(double acLoc);

    /**
     * Sets the AL location in the model, this may involve a reload of the sampler/PSF
     * @param alLoc
     *            the AL location
     * @throws GaiaException
     *             on updating the keys in the samples for the given AL location
     */
    public void setALLocation(double alLoc) throws GaiaException;

    /**
     * Sets the source electrons in the model.
     *
     * @param srcElectrons
     *            source electrons in the model
     */
    public void setSrcElectrons(double srcElectrons);

    /**
     * Sets the background in the model.
     *
     * @param background
     *            the background like array
     * @param bkgMask
     *            the mask where the background should not be set (e.g. AC columns)
     */
    public void setBackground(double[] background, boolean[] bkgMask);

    /**
     * Returns the covariance matrix of the model for the given sws image information
     *
     * @param swsInfo
     *            the sws info object
     * @param startSampleIdx
     *            start sample index
     * @param endSampleIdx
     *            end sample index
     *
     * @return the covariance matrix by entry [row][column]
     */
    public double[][] getModelCovariance(SwsInfo swsInfo, int startSampleIdx, int endSampleIdx);
}
