package gaia.cu5.caltools.ipd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * Data object used to store information required to perform IPD.
 */
public class IpdInfo extends DumbGaiaRoot {

    /**
     * Serialized form; changing fields changes what old serialized instances can be read into.
     */
    private static final long serialVersionUID = 1L;

    /** Version identifier */
    public static final String dmVersion = "CalToolsInternal";

    /** Transit identifier */
    private long transitId;

    /** CCD strip */
    private CCD_STRIP ccdStrip;

    /** G magnitude */
    private short gMag;

    /** SP1 classifier. Values are interpreted by implementer of DetVer generation */ 
    private byte sp1Class;
    
    /** Model parameters at input and at the end of each Newton iteration */
    private List<double[]> paramsByIter = new ArrayList<double[]>();

    /** Errors on model parameters at end of each Newton iteration */
    private List<double[]> paramErrsByIter = new ArrayList<double[]>();

    /** Deviance at input and at the end of each Newton iteration */
    private final List<Double> devianceByIter = new ArrayList<Double>();

    /** Degrees of freedom (the number of data points used for fitting or testing model). */
    private short dof;

    /** Goodness of fit */
    private double gof;

    /** Status of IPD for this transit */
    private IpdStatus ipdStatus;

    /**
     * Adds a new set of parameters for the current iteration
     * @param params array of parameters
     * @param paramErrs array of errors for each parameter
     * @param deviance deviance for current iteration
     */
    public void addIteration(double[] params, double[] paramErrs, double deviance) {
        // The arrays are stored by reference, so a caller that reuses one buffer would overwrite
        // earlier iterations.
        this.paramsByIter.add(params);
        this.paramErrsByIter.add(paramErrs);
        this.devianceByIter.add(deviance);
    }

    /**
     * Return goodness of fit statistic
     * @return goodness of fit statistic
     */
    public double getGof() {
        return this.gof;
    }

    /**
     * Set the goodness of fit statistic
     * @param gof goodness of fit statistic
     */
    public void setGof(double gof) {
        this.gof = gof;
    }

    /**
     * Return the IPD status
     * @return IPD status
     */
    public IpdStatus getIpdStatus() {
        return this.ipdStatus;
    }

    /**
     * Set the IPD status
     * @param ipdStatus the IPD status
     */
    public void setIpdStatus(IpdStatus ipdStatus) {
        this.ipdStatus = ipdStatus;
    }

    /**
     * Return transit ID
     * @return transit ID
     */
    public long getTransitId() {
        return transitId;
    }

    /**
     * Set the transit ID
     * @param transitId transit ID
     */
    public void setTransitId(long transitId) {
        this.transitId = transitId;
    }

    /**
     * Return the CCD strip
     * @return CCD strip
     */
    public CCD_STRIP getCcdStrip() {
        return this.ccdStrip;
    }

    /**
     * Set the CCD strip
     * @param ccdStrip CCD strip
     */
    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    /**
     * @return G magnitude
     */
    public short getgMag() {
        return this.gMag;
    }

    /**
     * @param gMag The G magnitude to set
     */
    public void setgMag(short gMag) {
        this.gMag = gMag;
    }

    /**
     * @return the SP1 classification
     */
    public byte getSp1Class() {
        return this.sp1Class;
    }

    /**
     * @param sp1Class the SP1 classification
     */
    public void setSp1Class(byte sp1Class) {
        this.sp1Class = sp1Class;
    }

    /**
     * Returns model parameters at input and at the end of each Newton iteration 
     * @return model parameters at input and at the end of each Newton iteration
     */
    public List<double[]> getParamsByIter() {
        return paramsByIter;
    }

    /**
     * Sets model parameters at input and at the end of each Newton iteration
     * @param paramsByIter model parameters at input and at the end of each Newton iteration
     */
    public void setParamsByIter(List<double[]> paramsByIter) {
        // Replacing one list alone can break the alignment by iteration with the other lists.
        this.paramsByIter = paramsByIter;
    }

    /**
     * Returns errors on model parameters at end of each Newton iteration
     * @return errors on model parameters at end of each Newton iteration
     */
    public List<double[]> getParamErrsByIter() {
        return paramErrsByIter;
    }

    /**
     * Sets errors on model parameters at end of each Newton iteration
     * @param paramErrsByIter errors on model parameters at end of each Newton iteration
     */
    public void setParamErrsByIter(List<double[]> paramErrsByIter) {
        this.paramErrsByIter = paramErrsByIter;
    }

    /**
     * Returns degrees of freedom
     * @return degrees of freedom.
     */
    public short getDof() {
        return dof;
    }

    /**
     * Sets degrees of freedom
     * @param dof degrees of freedom.
     */
    public void setDof(short dof) {
        this.dof = dof;
    }

    /**
     * Returns Deviance at input and at the end of each Newton iteration
     * @return the devianceByIter
     */
    public List<Double> getDevianceByIter() {
        // The live list is returned, and callers can change it directly.
        return devianceByIter;
    }
}
