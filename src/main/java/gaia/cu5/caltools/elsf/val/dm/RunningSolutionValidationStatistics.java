/*
 * Defines a running-solution validation record as a set of get/set pairs on top of the inherited
 * OBMT interval. It covers the solution id, the calibration-unit keys, the ok, reset and identity
 * flags, the fit quality, an auto-record status, the basis component amplitudes with their
 * component ids, and the mean LSF and basis component set solution ids. Unlike the statistics
 * classes, every key here can be set after creation. The Backwards, Forwards and Merged interfaces
 * extend it without adding members.
 */
package gaia.cu5.caltools.elsf.val.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

/*
 * This interface does not prevent storage of inconsistent settings.
 * Each instance of a RunningSolutionValidationStatistics refers to a specific solution_id.
 * The basic information specifying each instance of RunningSolutionValidationStatistics are:
 * fov, ccd_row, ccd_strip, ccd_gate, win_class obmt interval
 */
public interface RunningSolutionValidationStatistics extends BasicObmtInterval {		 

    public  long getSolutionId();
    public  void setSolutionId(long solutionId);
    
	public  FOV getFov();
	public  void setFov(FOV fov);
	
	public  CCD_ROW getCcdRow();
	public  void setCcdRow(CCD_ROW ccdRow);

    public  CCD_STRIP getCcdStrip();
    public  void setCcdStrip(CCD_STRIP ccdStrip);
	
	public  CCD_GATE getCcdGate();
	public  void setCcdGate(CCD_GATE ccdGate);
	
	public  byte getWinClass();
	public  void setWinClass(byte winClass);
	
	public  boolean getOk();
	public  void setOk(boolean ok);
	
    public  boolean getReset();
    public  void setReset(boolean reset);		
	
	public  boolean getIsIdentity();
	public  void setIsIdentity(boolean isIdentity);
	
	public  double getGof();
	public  void setGof(double gof);	
	
	public  long getDof();		
	public  void setDof(long dof);
	
    public  byte getAutoRecordStatus();
    public  void setAutoRecordStatus(byte autoRecordStatus);

	/**
	 * The amplitudes and the component ids are separate arrays, and the interface does not tie
	 * their lengths or order to each other.
	 */
	public  double[] getBasisComponentAmplitudes();
    public  void setBasisComponentAmplitudes(double[] basisComponentAmplitudes);

    public  short[] getComponentIds(); 
    public  void setComponentIds(short[] componentIds);

    public  long getMeanLsfSolutionId();
    public  void setMeanLsfSolutionId(long meanLsfSolutionId);
   
    public  long getBasisComponentSetSolutionId();
    public  void setBasisComponentSetSolutionId(long basisComponentSetSolutionId);
	
}
