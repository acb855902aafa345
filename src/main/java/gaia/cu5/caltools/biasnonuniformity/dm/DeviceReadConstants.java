package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;

/**
 * The instances of this class contain information on the timing of sensor
 * readout in the specific CcdStrip.
 *
 */
public class DeviceReadConstants {

    protected CCD_ROW ccdRow;
    protected CCD_STRIP ccdStrip;
    protected int tFreeze;
    protected int tSample;
    protected int tHold;
    protected int tGuard;
    protected int numSamplesAvailable;

    /**
     * Instantiate a {@link DeviceReadConstants} Object
     *
     * @param ccdRow
     * @param ccdStrip
     * @throws GaiaException if the strip (or WFS strip in row 4) is not supported
     */
    public DeviceReadConstants(CCD_ROW ccdRow, CCD_STRIP ccdStrip) throws GaiaException {
        // Row and strip are stored before validation, but a rejected strip still throws, so no
        // half-built object escapes.
        this.ccdRow = ccdRow;
        this.ccdStrip = ccdStrip;

        // RVS and BAM strips, and the WFS strip in row 4, have no timing here and are rejected
        // outright.
        if (ccdStrip.isRvs() || ccdStrip.isBam() || (ccdStrip.isWfs() && ccdRow == CCD_ROW.ROW4)) {
            throw new GaiaException(ccdStrip + " is not supported.");

        }
        // The RVS low-resolution variant is never requested, so every lookup below uses the
        // standard timing.
        final boolean isRVSLR = false;
        // The instrument depends on both row and strip and is needed by the freeze and guard
        // lookups.
        final INSTRUMENT inst = ccdStrip.getInstrument(ccdRow);
        tFreeze = Constants.getTFreeze(inst, ccdStrip, isRVSLR);
        tSample = Constants.getTSample0(ccdRow, ccdStrip, isRVSLR);
        tHold = Constants.getTHold(ccdStrip);
        // Upper bound on samples per readout for this strip; callers should not index samples
        // beyond it.
        numSamplesAvailable = Constants.getMaxNumSamples(ccdStrip);
        tGuard = Constants.getTGuard(inst, isRVSLR);

        
    }

    /**
     * Get the tFreeze
     *
     * @return the tFreeze the integer freeze time
     */
    public int getTFreeze() {
        return tFreeze;
    }

    /**
     * @return the time sample
     */
    public int getTSample() {
        return tSample;
    }

    /**
     * @return the tHold
     */
    public int getTHold() {
        return tHold;
    }

    /**
     * @return the tGuard
     */
    public int getTGuard() {
        return tGuard;
    }

    /**
     * @return the numSamplesAvailable the integer maximum number of samples 
     */
    public int getNumSamplesAvailable() {
        return numSamplesAvailable;
    }

    /**
     * @return the ccdRow
     */
    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    /**
     * @return the ccdStrip
     */
    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    
}
