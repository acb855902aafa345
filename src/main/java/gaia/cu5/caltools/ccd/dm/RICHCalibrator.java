/*
 * Holds one group of debiased window samples together with where they sit: the transit, CCD strip,
 * AC start of the window, AL size, first line number and the gates in effect. It extends
 * DumbGaiaRoot and implements BasicObservation; the transit-id accessors are the two overridden
 * methods. Arrays are stored and returned by reference, without copying.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * <p>
 * This class contains the result of the RICH algorithm for a group of samples.
 * <p>
 * Typical argument: a single observation
 */
public class RICHCalibrator extends DumbGaiaRoot implements BasicObservation {

    private static final long serialVersionUID = 1L;
    /**
     * Public constant label for this type's data-model version. Nothing in this class reads it.
     */
    public final static String dmVersion = "CalToolsInternal";
    
    private long transitId;
    private CCD_STRIP ccdStrip;
    private short winAcStart;
    /**
     * The byte type caps the AL size at 127.
     */
    private byte alSize;
    private short firstLineNum;
    /**
     * Held by reference, so a caller's later edits to the array are visible through the getter.
     */
    private float[] debiasedSamplesAdu;
    /**
     * Kept separately from ccdGates. Nothing here ties the central-line gate to any entry of that
     * array.
     */
    private CCD_GATE centralLineGate;
    private CCD_GATE[] ccdGates;

    @Override
    public long getTransitId() {
        return transitId;
    }

    @Override
    public void setTransitId(final long transitId) {
        this.transitId = transitId;
    }

    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    public void setCcdStrip(final CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    public short getWinAcStart() {
        return winAcStart;
    }

    public void setWinAcStart(final short winAcStart) {
        this.winAcStart = winAcStart;
    }

    public byte getAlSize() {
        return alSize;
    }

    public void setAlSize(final byte alSize) {
        this.alSize = alSize;
    }

    public short getFirstLineNum() {
        return firstLineNum;
    }

    public void setFirstLineNum(final short lineNo) {
        this.firstLineNum = lineNo;
    }

    public float[] getDebiasedSamplesAdu() {
        return debiasedSamplesAdu;
    }

    public void setDebiasedSamplesAdu(final float[] debiasedSamplesAdu) {
        this.debiasedSamplesAdu = debiasedSamplesAdu;
    }

    public CCD_GATE[] getCcdGates() {
        return ccdGates;
    }

    public void setCcdGates(final CCD_GATE[] ccdGates) {
        this.ccdGates = ccdGates;
    }

    public CCD_GATE getCentralLineGate() {
        return centralLineGate;
    }

    public void setCentralLineGate(final CCD_GATE centralLineGate) {
        this.centralLineGate = centralLineGate;
    }
}
