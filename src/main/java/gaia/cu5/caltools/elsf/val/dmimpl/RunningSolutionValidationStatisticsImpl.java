package gaia.cu5.caltools.elsf.val.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatistics;

/**
 * Implementation of interface {@link RunningSolutionValidationStatistics}.
 * 
 */
public class RunningSolutionValidationStatisticsImpl extends BasicObmtIntervalImpl implements RunningSolutionValidationStatistics
{

    /** Serial UID */
    private static final long serialVersionUID = 7814195164734687890L;

    /** DM version number. */
    public static final String dmVersion = "CalToolsInternal";

    /** the id for this solution validation statistic. */
    private long solutionId;

    /** FOV of the calibration unit. */
    private FOV fov;

    /** CCD_ROW of the calibration unit. */
    private CCD_ROW ccdRow;

    /** CCD_STRIP of the calibration unit. */
    private CCD_STRIP ccdStrip;

    /** CCD_GATE of the calibration unit. */
    private CCD_GATE ccdGate;

    /** WIN_CLASS of the calibration unit. */
    private byte winClass;

    /** Flag indicating whether the component solutions are free of problems. */
    private boolean ok;

    /** Flag indicating whether the solution was reset. */
    private boolean reset;

    /** Flag indicating whether the solution is an identity operation (no data points). */
    private boolean isIdentity;

    /** Goodness of fit (before scaling) of the Householder solution. */
    private double gof;

    /** Degrees of freedom of the Householder solution. */
    private long dof;

    /** How the solution was computed (whether new complete or partial new) optcor-hh field. */
    private byte autoRecordStatus;

    /** The amplitudes of the basis components in the running solution. */
    private double[] componentAmplitudes;

    /** The ids of the basis components contributing to {@link #componentAmplitudes}. */
    private short[] componentIds;

    /** The Id of the mean LSF solution used. */
    private long meanLsfSolutionId;

    /** The Id of the basis component set used. */
    private long bcsSolutionId;

    /**
     * Default constructor.
     * 
     */
    public RunningSolutionValidationStatisticsImpl()
    {
        // empty
    }

    /**
     * Constructor setting all properties.
     * 
     */
    public RunningSolutionValidationStatisticsImpl(
         long ombtStart
       , long obmtEnd
       , CalibrationUnit calUnit
       , boolean ok
       , boolean reset
       , boolean isIdentity
       , double gof
       , long dof
       , byte autoRecordStatus
       , double[] componentAmplitudes
       , short[] componentIds
       , long meanLsfSolutionId
       , long bcsSolutionId
    )
    {
        // The interval bounds are held by the base class, so they go through its setters rather
        // than into fields here.
        setStartTime(ombtStart);
        setEndTime(obmtEnd);
        // The calibration unit is not kept; its five selectors are copied out, so calUnit must not
        // be null, and getCalUnit later rebuilds an equal unit from them.
        this.fov = calUnit.getSelFov();
        this.ccdRow = calUnit.getSelCcdRow();
        this.ccdStrip = calUnit.getSelCcdStrip();
        this.ccdGate = calUnit.getSelGate();
        this.winClass = calUnit.getSelWinClass();
        this.ok = ok;
        this.reset = reset;
        this.isIdentity = isIdentity;
        this.gof = gof;
        this.dof = dof;
        this.autoRecordStatus = autoRecordStatus;
        // The arrays are stored by reference, not copied, so later changes by the caller show
        // through here. Both are null when the solution was judged unhealthy.
        this.componentAmplitudes = componentAmplitudes;
        this.componentIds = componentIds;
        this.meanLsfSolutionId = meanLsfSolutionId;
        this.bcsSolutionId = bcsSolutionId;
    }
    
    /**
     * The solution id is not set by the full constructor and stays 0 until this is called.
     */
    @Override
    public void setSolutionId(long solutionId)
    {
        this.solutionId = solutionId;
    }
    
    @Override
    public long getSolutionId()
    {
        return solutionId;
    }

    @Override
    public FOV getFov()
    {
        return fov;
    }

    @Override
    public void setFov(FOV fov)
    {
        this.fov = fov;
    }

    @Override
    public CCD_ROW getCcdRow()
    {
        return ccdRow;
    }

    @Override
    public void setCcdRow(CCD_ROW ccdRow)
    {
        this.ccdRow = ccdRow;
    }

    @Override
    public CCD_STRIP getCcdStrip()
    {
        return ccdStrip;
    }

    @Override
    public void setCcdStrip(CCD_STRIP ccdStrip)
    {
        this.ccdStrip = ccdStrip;
    }

    @Override
    public CCD_GATE getCcdGate()
    {
        return ccdGate;
    }

    @Override
    public void setCcdGate(CCD_GATE ccdGate)
    {
        this.ccdGate = ccdGate;
    }

    @Override
    public byte getWinClass()
    {
        return winClass;
    }
    @Override
    public void setWinClass(byte winClass)
    {
        this.winClass = winClass;
    }
    @Override
    public boolean getOk()
    {
        return ok;
    }
    @Override
    public void setOk(boolean ok)
    {
        this.ok = ok;
    }
    @Override
    public boolean getReset()
    {
        return reset;
    }
    @Override
    public void setReset(boolean reset)
    {
        this.reset = reset;
    }
    @Override
    public boolean getIsIdentity()
    {
        return isIdentity;
    }
    @Override
    public void setIsIdentity(boolean isIdentity)
    {
        this.isIdentity = isIdentity;
    }
    @Override
    public double getGof()
    {
        return gof;
    }
    @Override
    public void setGof(double gof)
    {
        this.gof = gof;
    }
    @Override
    public long getDof()
    {
        return dof;
    }
    @Override
    public void setDof(long dof)
    {
        this.dof = dof;
    }
    @Override
    public byte getAutoRecordStatus()
    {
        return autoRecordStatus;
    }
    @Override
    public void setAutoRecordStatus(byte autoRecordStatus)
    {
        this.autoRecordStatus = autoRecordStatus;
    }
    /**
     * Returns the stored array itself, so a caller that writes into it changes this object. The
     * result may be null.
     */
    @Override
    public double[] getBasisComponentAmplitudes()
    {
        return componentAmplitudes;
    }
    @Override
    public void setBasisComponentAmplitudes(double[] componentAmplitudes)
    {
        this.componentAmplitudes = componentAmplitudes;
    }
    /**
     * Returns the stored array itself. Entry i is the id of the component whose amplitude is entry
     * i of getBasisComponentAmplitudes.
     */
    @Override
    public short[] getComponentIds()
    {
        return componentIds;
    }
    @Override
    public void setComponentIds(short[] componentIds)
    {
        this.componentIds = componentIds;
    }
    @Override
    public long getMeanLsfSolutionId()
    {
        return meanLsfSolutionId;
    }
    @Override
    public void setMeanLsfSolutionId(long meanLsfId)
    {
        this.meanLsfSolutionId = meanLsfId;
    }
    @Override
    public long getBasisComponentSetSolutionId()
    {
        return bcsSolutionId;
    }
    @Override
    public void setBasisComponentSetSolutionId(long bcsSolutionId)
    {
        this.bcsSolutionId = bcsSolutionId;
    }
}
