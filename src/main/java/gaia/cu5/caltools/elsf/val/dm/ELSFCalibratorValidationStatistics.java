/*
 * Holds the calibrator validation statistics for one calibration unit over one OBMT interval. The
 * constructor passes the interval bounds to the inherited setters and copies the unit's fov, row,
 * strip, gate and window class from the selected values of the given CalibrationUnit. It keeps
 * every statistics array as the same reference it was given. After construction only solutionId
 * can change, through its setter, and the getters simply return the fields.
 */
package gaia.cu5.caltools.elsf.val.dm;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;

/*
 * This class contains the summary of Calibrator Validation for the ELSF using AL, AC image data. Each instance of
 * ELSFCalibratorValidationStatistics refers to a specific solution_id. The basic information specifying each instance of
 * ELSFCalibratorValidationStatistics are: fov, ccd_row, ccd_strip, ccd_gate, win_class, obmt interval. The statistics
 * held are the moments of the normalisation and of the predicted and empirical AL/AC locations, the median AL/AC
 * location errors and the AL/AC sums and counts by time.
 */
public class ELSFCalibratorValidationStatistics extends BasicObmtIntervalImpl {
	private static final long serialVersionUID = 8166785760130922732L;
	
	public static final String dmVersion = "CalToolsInternal";

	/**
	 * solutionId is the only non-final field and is not a constructor parameter, so it reads 0
	 * until setSolutionId is called.
	 */
	private long solutionId;

	/**
	 * These key fields hold the values read from the CalibrationUnit at construction, so a later
	 * change to that unit's selection does not reach this object.
	 */
	public final FOV 				fov;
	public final CCD_ROW 			ccdRow;
	public final CCD_STRIP 			ccdStrip;
	public final CCD_GATE 			ccdGate;
	
	public final byte 				winClass;
	public final boolean 			ok;
	
	public final long 				numCals;

	/**
	 * The moment arrays have no length or layout enforced here, so the code that fills them and
	 * the code that reads them must agree on what each index holds.
	 */
	public final double[] 			normalisationMoments;
	public final double[] 			predAlLocMoments;
	public final double[] 			predAcLocMoments;
	public final double[] 			empAlLocMoments;
	public final double[] 			empAcLocMoments;
	public final double[] 			predEmpAlLocMoments;
	public final double[] 			predEmpAcLocMoments;
	
	/**
	 * The AL and AC by-time data each come as a sum array paired with a count array, and nothing
	 * here checks that each pair has matching lengths.
	 */
	public final double[] 			dAlSumByTime;
	public final int[] 				dAlNByTime;
	public final double[] 			dAcSumByTime;
	public final int[] 				dAcNByTime;
	
	public final double 			alLocErrorMed;
	public final double 			acLocErrorMed;

	public ELSFCalibratorValidationStatistics(
	      long ombtStart, 
	      long obmtEnd, 
	      CalibrationUnit calUnit, 
	      boolean ok, 
	      
	      long numCals, 
	      double[] normalisationMoments,
	      double[] predAlLocMoments,
	      double[] predAcLocMoments,
	      double[] empAlLocMoments,
	      double[] empAcLocMoments,
	      double[] predEmpAlLocMoments,	      
	      double[] predEmpAcLocMoments,

	      double alLocErrorMed,
	      double acLocErrorMed,
	      
	      double[] dAlSumByTime,
	      int[] dAlNByTime,
	      double[] dAcSumByTime,
	      int[] dAcNByTime
	      ){
		
		// The bounds go to the inherited interval setters as given, and no check is made here that
		// start precedes end.
		setStartTime(ombtStart);
		setEndTime(obmtEnd);

		// calUnit must be non-null; otherwise a NullPointerException is thrown here, before any
		// statistics field is assigned.
		this.fov = calUnit.getSelFov();
		this.ccdRow = calUnit.getSelCcdRow();
		this.ccdStrip = calUnit.getSelCcdStrip();
		this.ccdGate = calUnit.getSelGate();
		this.winClass = calUnit.getSelWinClass();
		this.ok = ok;
			
		this.numCals = numCals;
		// Each array is stored by reference, so changes the caller makes to it after construction
		// show through the getters.
		this.normalisationMoments = normalisationMoments;
		this.predAlLocMoments = predAlLocMoments;
		this.predAcLocMoments = predAcLocMoments;
		this.empAlLocMoments = empAlLocMoments;
		this.empAcLocMoments = empAcLocMoments;
		this.predEmpAlLocMoments = predEmpAlLocMoments;
		this.predEmpAcLocMoments = predEmpAcLocMoments;

		this.alLocErrorMed = alLocErrorMed;
		this.acLocErrorMed = acLocErrorMed;

		this.dAlSumByTime = dAlSumByTime;
		this.dAlNByTime = dAlNByTime;
		this.dAcSumByTime = dAcSumByTime;
		this.dAcNByTime = dAcNByTime;		
	}

	public void setSolutionId(long solutionId) {
		this.solutionId = solutionId;
	}

	public long getSolutionId() {
		return solutionId;
	}

	public FOV getFov() {
		return fov; 
	}
	
	public CCD_ROW getCcdRow() {
		return ccdRow; 
	}
	
	public CCD_STRIP getCcdStrip() {
		return ccdStrip; 
	}
	
	public CCD_GATE getCcdGate() {
		return ccdGate; 
	}
	
	public byte getWinClass() {
		return winClass; 
	}
	
	public boolean getOk() {
		return ok; 
	}
	
	public long getNumCals() {
		return numCals; 
	}
	
	/**
	 * This returns the stored array itself, so writing to it changes this object's statistics even
	 * though the field is final.
	 */
	public double[] getNormalisationMoments() {
		return normalisationMoments; 
	}
	
	public double[] getPredAlLocMoments(){
		return predAlLocMoments; 
	}
	
	public double[] getPredAcLocMoments() {
		return predAcLocMoments; 
	}
	
	public double[] getEmpAlLocMoments() {
		return empAlLocMoments; 
	}
	
	public double[] getEmpAcLocMoments() {
		return empAcLocMoments; 
	}
	
	public double[] getPredEmpAlLocMoments() {
		return predEmpAlLocMoments; 
	}
	
	public double[] getPredEmpAcLocMoments() {
		return predEmpAcLocMoments; 
	}
	
	/**
	 * The by-time arrays are handed out the same way, so a reader that changes the sums or counts
	 * alters what later readers see.
	 */
	public double[] getdAlSumByTime() {
		return dAlSumByTime; 
	}

	public int[] getdAlNByTime() {
		return dAlNByTime; 
	}

	public double[] getdAcSumByTime() {
		return dAcSumByTime; 
	}

	public int[] getdAcNByTime() {
		return dAcNByTime; 
	}
}
