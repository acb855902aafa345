/*
 * Records the result of validating a partial solution for one calibration unit over one OBMT
 * interval. It stores an ok flag, a goodness of fit with its degrees of freedom, an identity flag,
 * and the solution ids of the mean LSF and the basis component set. The constructor fixes all of
 * these, and only solutionId is left to set afterwards.
 */
package gaia.cu5.caltools.elsf.val.dm;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;

        /*
         * This class does not prevent storage of inconsistent settings.
         * Each instance of a PartialSolutionValidationStatistics refers to a specific solution_id.
         * The basic information specifying each instance of PartialSolutionValidationStatistics are:
         * fov, ccd_row, ccd_strip, ccd_gate, win_class obmt interval
         */
public class PartialSolutionValidationStatistics 
extends BasicObmtIntervalImpl
{
	private static final long serialVersionUID = 6507116985685407429L;
	
	public static final String dmVersion = "CalToolsInternal";
			 	
	/**
	 * solutionId is not passed to the constructor and stays 0 until setSolutionId assigns it.
	 */
	private long solutionId;

	public final FOV 				    fov;
	public final CCD_ROW 			    ccdRow;
	public final CCD_STRIP 	            ccdStrip;
	public final CCD_GATE 			    ccdGate;
	public final byte 				    winClass;
	public final boolean                ok;
	public final double                 gof; 
	public final long                   dof;	
	public final boolean                isIdentity;
	/**
	 * meanLsfSolutionId and bcsSolutionId have no getter here, so they are read through the public
	 * final fields.
	 */
	public final long                   meanLsfSolutionId; 
	public final long                   bcsSolutionId; 
	   
	public PartialSolutionValidationStatistics(
          long ombtStart,
          long obmtEnd, 
          CalibrationUnit calUnit,
          boolean ok,
          double gof,
          long dof, 
          boolean isIdentity, 
          long meanLsfSolutionId, 
          long bcsSolutionId){

	    // start/end time
        setStartTime(ombtStart);
        // The interval bounds go to the inherited setters unchecked, so nothing here requires
        // start to be no later than end.
        setEndTime(obmtEnd);
        
        // The key fields copy the unit's selected values at construction, so calUnit must be
        // non-null and later changes to its selection are not seen here.
        this.fov = calUnit.getSelFov();
        this.ccdRow = calUnit.getSelCcdRow();
        this.ccdStrip = calUnit.getSelCcdStrip();
        this.ccdGate = calUnit.getSelGate();
        this.winClass = calUnit.getSelWinClass();
        this.ok = ok;
        this.gof = gof; 
        this.dof = dof;    
        this.isIdentity = isIdentity;
        this.meanLsfSolutionId = meanLsfSolutionId;
        this.bcsSolutionId = bcsSolutionId;        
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

	public double getGof() {
	    return gof;
	}	
	
	public long getDof() {
	    return dof;
	}	
	
    public boolean getIsIdentity() {
        return isIdentity;
    }   	
}
