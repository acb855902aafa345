package gaia.cu5.caltools.elsf.val.dm;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.math.LongRange;

/**
 * The result of a ELSF validation (fov, ccdRow, ccdStrip, ccdGate, winClass) for
 * a given obmt interval.
 */
public class ElsfValidationResult extends BasicObmtIntervalImpl{

	private static final long serialVersionUID = -6012588066881884840L;
	
	public static final String dmVersion = "CalToolsInternal";
	
	private long solutionId;

	// fov, ccd_row, ccd_strip, ccd_gate, winClass define the calibration unit
	private CalibrationUnit calUnit;
	
	private double[] reconstructionErrorPercentiles;
	private double[] reconstructionErrorCorePercentiles;
	private double[] relReconstructionErrorPercentiles;
	private double[] relReconstructionErrorCorePercentiles;
	private double[] sadPercentiles;
	private double[] sadCorePercentiles;
	
	private double[] reconstructionErrorPercentilesCon;
	private double[] reconstructionErrorCorePercentilesCon;
	private double[] relReconstructionErrorPercentilesCon;
	private double[] relReconstructionErrorCorePercentilesCon;
	private double[] sadPercentilesCon;
	private double[] sadCorePercentilesCon;
	
	private double chiSquared;
	private double chiSquaredCon;
	
	private int n;
	
	private double alShift;
	private double acShift;
	private double eef;
	private double refCovSqrtTrace;
	
	private double[] refSnPerSampleCore;

	private List<ElsfCalibratorValidationResult> elsfCalValRes;
	
	/**
	 * Empty constructor.
	 */
	public ElsfValidationResult(){
		// All percentile arrays start as null, and refSnPerSampleCore starts as an empty array.
		// Readers must check for null before using the percentile arrays.
		setReconstructionErrorPercentiles(null);
		setReconstructionErrorCorePercentiles(null);
		setRelReconstructionErrorPercentiles(null);
		setRelReconstructionErrorCorePercentiles(null);
		setSadPercentiles(null);
		setSadCorePercentiles(null);
		// NaN marks a chi-squared, shift or trace value that has not been computed. eef is not set
		// here and so starts at 0.0, not NaN.
		setChiSquared(Double.NaN);
		
		setReconstructionErrorPercentilesCon(null);
		setReconstructionErrorCorePercentilesCon(null);
		setRelReconstructionErrorPercentilesCon(null);
		setRelReconstructionErrorCorePercentilesCon(null);
		setSadPercentilesCon(null);
		setSadCorePercentilesCon(null);
		setChiSquaredCon(Double.NaN);
		
		setAlShift(Double.NaN);
		setAcShift(Double.NaN);
		setRefCovSqrtTrace(Double.NaN);
		
		setRefSnPerSampleCore(new double[0]);
		// Starts as an empty mutable list, so calibrator results can be added to the list returned
		// by getElsfCalibratorValidationResults.
		setElsfCalibratorValidationResults(new LinkedList<ElsfCalibratorValidationResult>());
		// n starts at 0, matching the empty list of calibrator results.
		setN(0);
	}
	
	/**
	 * Constructor.
	 */
	public ElsfValidationResult(CalibrationUnit calUnit, LongRange obmtRange){
		// Runs the defaults first, so fields the caller does not set keep their null or NaN
		// markers.
		this();
		setCalUnit(calUnit);
		// The interval covers both ends of the LongRange, minimum to maximum.
		setStartTime(obmtRange.getMinimumLong());
		setEndTime(obmtRange.getMaximumLong());
	}

	/**
	 * @param solutionId the solutionId to set
	 */
	public void setSolutionId(long solutionId) {
		this.solutionId = solutionId;
	}

	/**
	 * @return the solutionId
	 */
	public long getSolutionId() {
		return solutionId;
	}

	/**
	 * @return the reconstructionErrorPercentiles
	 */
	public double[] getReconstructionErrorPercentiles() {
		return reconstructionErrorPercentiles;
	}

	/**
	 * @param reconstructionErrorPercentiles the reconstructionErrorPercentiles to set
	 */
	public void setReconstructionErrorPercentiles(
			double[] reconstructionErrorPercentiles) {
		this.reconstructionErrorPercentiles = reconstructionErrorPercentiles;
	}

	/**
	 * @return the reconstructionErrorCorePercentiles
	 */
	public double[] getReconstructionErrorCorePercentiles() {
		return reconstructionErrorCorePercentiles;
	}

	/**
	 * @param reconstructionErrorCorePercentiles the reconstructionErrorCorePercentiles to set
	 */
	public void setReconstructionErrorCorePercentiles(
			double[] reconstructionErrorCorePercentiles) {
		this.reconstructionErrorCorePercentiles = reconstructionErrorCorePercentiles;
	}

	/**
	 * @return the relReconstructionErrorPercentiles
	 */
	public double[] getRelReconstructionErrorPercentiles() {
		return relReconstructionErrorPercentiles;
	}

	/**
	 * @param relReconstructionErrorPercentiles the relReconstructionErrorPercentiles to set
	 */
	public void setRelReconstructionErrorPercentiles(
			double[] relReconstructionErrorPercentiles) {
		this.relReconstructionErrorPercentiles = relReconstructionErrorPercentiles;
	}

	/**
	 * @return the relReconstructionErrorCorePercentiles
	 */
	public double[] getRelReconstructionErrorCorePercentiles() {
		return relReconstructionErrorCorePercentiles;
	}

	/**
	 * @param relReconstructionErrorCorePercentiles the relReconstructionErrorCorePercentiles to set
	 */
	public void setRelReconstructionErrorCorePercentiles(
			double[] relReconstructionErrorCorePercentiles) {
		this.relReconstructionErrorCorePercentiles = relReconstructionErrorCorePercentiles;
	}

	/**
	 * @return the sadPercentiles
	 */
	public double[] getSadPercentiles() {
		return sadPercentiles;
	}

	/**
	 * @param sadPercentiles the sadPercentiles to set
	 */
	public void setSadPercentiles(double[] sadPercentiles) {
		this.sadPercentiles = sadPercentiles;
	}

	/**
	 * @return the sadCorePercentiles
	 */
	public double[] getSadCorePercentiles() {
		return sadCorePercentiles;
	}

	/**
	 * @param sadCorePercentiles the sadCorePercentiles to set
	 */
	public void setSadCorePercentiles(double[] sadCorePercentiles) {
		this.sadCorePercentiles = sadCorePercentiles;
	}

	/**
	 * @return the chiSquared
	 */
	public double getChiSquared() {
		return chiSquared;
	}

	/**
	 * @param chiSquared the chiSquared to set
	 */
	public void setChiSquared(double chiSquared) {
		this.chiSquared = chiSquared;
	}

	/**
	 * @return the reconstructionErrorPercentilesCon
	 */
	public double[] getReconstructionErrorPercentilesCon() {
		return reconstructionErrorPercentilesCon;
	}

	/**
	 * @param reconstructionErrorPercentilesCon the reconstructionErrorPercentilesCon to set
	 */
	public void setReconstructionErrorPercentilesCon(
			double[] reconstructionErrorPercentilesCon) {
		this.reconstructionErrorPercentilesCon = reconstructionErrorPercentilesCon;
	}

	/**
	 * @return the reconstructionErrorCorePercentilesCon
	 */
	public double[] getReconstructionErrorCorePercentilesCon() {
		return reconstructionErrorCorePercentilesCon;
	}

	/**
	 * @param reconstructionErrorCorePercentilesCon the reconstructionErrorCorePercentilesCon to set
	 */
	public void setReconstructionErrorCorePercentilesCon(
			double[] reconstructionErrorCorePercentilesCon) {
		this.reconstructionErrorCorePercentilesCon = reconstructionErrorCorePercentilesCon;
	}

	/**
	 * @return the relReconstructionErrorPercentilesCon
	 */
	public double[] getRelReconstructionErrorPercentilesCon() {
		return relReconstructionErrorPercentilesCon;
	}

	/**
	 * @param relReconstructionErrorPercentilesCon the relReconstructionErrorPercentilesCon to set
	 */
	public void setRelReconstructionErrorPercentilesCon(
			double[] relReconstructionErrorPercentilesCon) {
		this.relReconstructionErrorPercentilesCon = relReconstructionErrorPercentilesCon;
	}

	/**
	 * @return the relReconstructionErrorCorePercentilesCon
	 */
	public double[] getRelReconstructionErrorCorePercentilesCon() {
		return relReconstructionErrorCorePercentilesCon;
	}

	/**
	 * @param relReconstructionErrorCorePercentilesCon the relReconstructionErrorCorePercentilesCon to set
	 */
	public void setRelReconstructionErrorCorePercentilesCon(
			double[] relReconstructionErrorCorePercentilesCon) {
		this.relReconstructionErrorCorePercentilesCon = relReconstructionErrorCorePercentilesCon;
	}

	/**
	 * @return the sadPercentilesCon
	 */
	public double[] getSadPercentilesCon() {
		return sadPercentilesCon;
	}

	/**
	 * @param sadPercentilesCon the sadPercentilesCon to set
	 */
	public void setSadPercentilesCon(double[] sadPercentilesCon) {
		this.sadPercentilesCon = sadPercentilesCon;
	}

	/**
	 * @return the sadCorePercentilesCon
	 */
	public double[] getSadCorePercentilesCon() {
		return sadCorePercentilesCon;
	}

	/**
	 * @param sadCorePercentilesCon the sadCorePercentilesCon to set
	 */
	public void setSadCorePercentilesCon(double[] sadCorePercentilesCon) {
		this.sadCorePercentilesCon = sadCorePercentilesCon;
	}

	/**
	 * @return the chiSquaredCon
	 */
	public double getChiSquaredCon() {
		return chiSquaredCon;
	}

	/**
	 * @param chiSquaredCon the chiSquaredCon to set
	 */
	public void setChiSquaredCon(double chiSquaredCon) {
		this.chiSquaredCon = chiSquaredCon;
	}

	/**
	 * @return the n
	 */
	public int getN() {
		return n;
	}

	/**
	 * @param n the n to set
	 */
	public void setN(int n) {
		this.n = n;
	}
    
    /**
     * @return the alShift
     */
    public double getAlShift() {
        return alShift;
    }

    /**
     * @param alShift the alShift to set
     */
    public void setAlShift(double alShift) {
        this.alShift = alShift;
    }

    /**
     * @return the acShift
     */
    public double getAcShift() {
        return acShift;
    }

    /**
     * @param acShift the acShift to set
     */
    public void setAcShift(double acShift) {
        this.acShift = acShift;
    }

    /**
     * @return the eef
     */
    public double getEef() {
        return eef;
    }

    /**
     * @param eef the eef to set
     */
    public void setEef(double eef) {
        this.eef = eef;
    }

    /**
     * @return the refCovSqrtTrace
     */
    public double getRefCovSqrtTrace() {
        return refCovSqrtTrace;
    }

    /**
     * @param refCovSqrtTrace the refCovSqrtTrace to set
     */
    public void setRefCovSqrtTrace(double refCovSqrtTrace) {
        this.refCovSqrtTrace = refCovSqrtTrace;
    }

    /**
     * @return the refSnPerSampleCore
     */
    public double[] getRefSnPerSampleCore() {
        return refSnPerSampleCore;
    }

    /**
     * @param refSnPerSampleCore the refSnPerSampleCore to set
     */
    public void setRefSnPerSampleCore(double[] refSnPerSampleCore) {
        this.refSnPerSampleCore = refSnPerSampleCore;
    }

    /**
     * @param elsfCalValRes the elsfCalValRes to set
     */
    public void setElsfCalibratorValidationResults(List<ElsfCalibratorValidationResult> elsfCalValRes) {
    	this.elsfCalValRes = elsfCalValRes;
    }

	/**
	 * Get all ELSF calibrator validation results for the current ElsfValidationResult.
	 * @return the ELSF calibrator validation results
	 */
	public List<ElsfCalibratorValidationResult> getElsfCalibratorValidationResults() {
		return elsfCalValRes;
	}

	/**
	 * Get the calibration unit that this result refers to. This is a defensive copy
	 * of the calibration unit that was set.
	 * @return the calibration unit
	 */
	public CalibrationUnit getCalUnit() {
		// This returns the stored copy itself. Changes made through it change this result.
		return calUnit;
	}

	/**
	 * Set the calibration unit that this result refers to. A defensive copy is
	 * stored.
	 * @param calUnit the calUnit to set
	 */
	public void setCalUnit(CalibrationUnit calUnit) {
		// A new CalibrationUnit is built from the argument, so later changes to the caller's
		// object do not reach this result.
		this.calUnit = new CalibrationUnit(calUnit);
	}
	
	
}
