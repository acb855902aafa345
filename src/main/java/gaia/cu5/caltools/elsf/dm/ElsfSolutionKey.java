package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Solution-level keys used in the empirical LSF work.
 */
public interface ElsfSolutionKey {

    /**
     * Set the CCD Row of this observation.
     *
     * @param ccdRow the CCD row.
     */
    public void setCcdRow(CCD_ROW ccdRow);

    /**
     * Get the CCD Row of this observation.
     *
     * @return the CCD row.
     */
    public CCD_ROW getCcdRow();

    /**
     * Set the CCD Strip of this observation.
     *
     * @param ccdStrip the CCD strip.
     */
    public void setCcdStrip(CCD_STRIP ccdStrip);

    /**
     * Get the CCD Strip of this observation.
     *
     * @return the CCD strip.
     */
    public CCD_STRIP getCcdStrip();

    /**
     * Set the solution key Field of View of this observation.
     * Field of View is one of the available field of views.
     * 
     * @param solutionKeyFoV the solution key Field of View.
     */
    public void setSolutionKeyFoV(FOV solutionKeyFoV);

    /**
     * Get the solution key Field of View of this observation.
     * Field of View is one of the available field of views.
     *
     * @return the solution key Field of View.
     */
    public FOV getSolutionKeyFoV();

    /**
     * Set the window class for this observation.
     *
     * @param winClass WinClass as byte.
     */
    public void setWinClass(byte winClass);

    /**
     * Get the window class for this observation.
     *
     * @return winClass WinClass as byte.
     */
    public byte getWinClass();

    /**
     * Set the CCD gate for this observation.
     *
     * @param ccdGate the CCD gate.
     */
    public void setCcdGate(CCD_GATE ccdGate);

    /**
     * Get the CCD Gate for this observation.
     *
     * @return the CCD gate.
     */
    public CCD_GATE getCcdGate();

}
