package gaia.cu5.caltools.cti.manager;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.biasnonuniformity.util.ReadoutSequenceUtils;
import gaia.cu5.caltools.cti.handler.DeviceSerialCdmParametersHandler;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.cti.pixel.CtiPixel;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This implementation of the interface is responsible for keeping the serial
 * register content updated, and for applying traps by interfacing to the
 * <i>SerialCdmParameterLibrary</i>.
 *
 */
public class SerialCdmParameterLibraryManagerImpl extends BaseSerialCdmParameterLibraryManager {

    /** Bias manager */
    protected final BiasManager biasManager;

    /** Array containing the handler for each pixel */
    protected final CtiPixel[] ctiPixels;

    /**
     * Output charge signal of every read step within the readout sequence.
     */
    protected double[] readStepOutput;

    /**
     * Number of species of traps, extracted from the
     * {@code SerialCdmParameterLibrary}.
     */
    protected final int numTrapSpecies;

    /**
     * Boolean array set to <code>true</code> for pixels which have the same
     * trap parameters as the previous pixel. Used to optimize the CDM
     * computations.
     */
    protected boolean[] pixelTrapsSameAsPrevious;

    /**
     * Constructor.
     * 
     * @param startObmt
     *            OBMT of manager beginning
     * @param endObmt
     *            OBMT of manager end
     * @param cdmLibraryHandler
     *            handler for the SerialCdmParameterLibrary object
     * @param biasManager
     *            instance of the BiasManager
     * @param device
     *            for which this <i>SerialCdmParameterLibraryManager</i> applies
     */
    public SerialCdmParameterLibraryManagerImpl(long startObmt, long endObmt,
            SerialCdmParameterLibraryHandler cdmLibraryHandler,
            BiasManager biasManager, Device device) {
        super(startObmt, endObmt, device);
        DeviceSerialCdmParametersHandler cdmParamsHandler = cdmLibraryHandler
                .getSerialCdmParameterHandlerForDevice(device);

        this.biasManager = biasManager;

        // Get the number of species contained in this SerialCdmParameterLibrary
        this.numTrapSpecies = cdmLibraryHandler
                .getSerialCdmParameterHandlerForDevice(device)
                .getDeviceSerialCdmParameters().getCdmParameters().length;

        // Leveraging the property of having a piecewise CDM to avoid
        // redundant computations when consecutive pixels are included (recall
        // that the transferred charge of many pixels will be zero, so these
        // can also fall into this case)
        Set<Short> pixelTrapsChangedFromPrevious = new HashSet<>();
        for (int i = 0; i < this.numTrapSpecies; i++) {
            Cdm03Parameters params = cdmLibraryHandler
                    .getSerialCdmParameterHandlerForDevice(device)
                    .getDeviceSerialCdmParameters().getCdmParameters()[i];
            // A start position means that at least one species changes its parameters at that
            // column. Only pixels between start positions can reuse the previous pixel's result.
            for (short acPos : params.getStartPositions()) {
                pixelTrapsChangedFromPrevious.add(acPos);
            }
        }

        // Create the array of CtiPixel objects
        this.ctiPixels = new CtiPixel[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        this.pixelTrapsSameAsPrevious = new boolean[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        for (short i = 0; i < ctiPixels.length; i++) {
            // Each pixel stores its column index so it can look up its own column-level trap
            // parameters.
            ctiPixels[i] = new CtiPixel(cdmParamsHandler, i);
            // Pixel 0 has no predecessor, so it is never flagged.
            if (i > 0
                    && !pixelTrapsChangedFromPrevious.contains(i)) {
                this.pixelTrapsSameAsPrevious[i] = true;
            }
        }

    }

    @Override
    public double[] lineChargesOut() throws GaiaException {

        // From the line time in TDI counts, get the readout sequence from the
        // BIU biases
        List<Integer> readoutSequence = ReadoutSequenceUtils
                .getReadoutSequence(biasManager, device, lineObmtTdi);

        // Process the actual line
        processLine(readoutSequence);

        return lineChargesOut;
    }

    public double[] getReadStepOutput() {
        return this.readStepOutput;
    }

    protected void processLine(List<Integer> readoutSequence)
            throws GaiaException {

        // Flag those pixels whose input charge is the same as that of the
        // previous pixel, in order to speedup the computation (CDM is NOT
        // computed for these pixels).
        boolean[] inputChargeSameAsPrevious = new boolean[this.lineChargesIn.length];
        for (int i = 0; i < this.lineChargesIn.length; i++) {
            // Transfer charge from line input to the serial register
            this.ctiPixels[i].transferChargeIn(this.lineChargesIn[i]);
            // Exact floating-point equality is used. Only identical input values qualify, which
            // includes the common case of runs of zeros.
            if (i > 0 && this.lineChargesIn[i] == this.lineChargesIn[i - 1]) {
                inputChargeSameAsPrevious[i] = true;
            }
        }

        // Run the actual line. Go through the readoutSequence and run all
        // pixels in time for each position of the serial shift mask
        int readIdx = 0;
        // The readout sequence must have at least one entry, or the array size becomes negative
        // and throws. The last dwell step produces no read.
        this.readStepOutput = new double[readoutSequence.size() - 1];
        int maxPix = this.ctiPixels.length;

        /*
         * Loop over the serial readout sequence.
         */

        for (Integer dwellTimeTmc : readoutSequence) {
            // Reset past_content
            double previousPixelContent = Double.NEGATIVE_INFINITY;
            int i = 0;
            boolean pixelEmpty = false;

            // Loop over pixels.
            while (i < maxPix) {
                pixelEmpty = false;
                // Charge in the pixel is the same as the previous pixel, and
                // pixel contains the same traps as the previous one?
                if (this.ctiPixels[i].getPixelContent() == previousPixelContent
                        && inputChargeSameAsPrevious[i] && pixelTrapsSameAsPrevious[i]) {
                    // Reuse depends on pixel i-1 having already been updated in this same pass,
                    // which is why the loop runs upward.
                    pixelEmpty = setCurrentStateFromPrevious(i);
                } else {
                    // If not, do CDM using this pixel as an intermediate
                    previousPixelContent = this.ctiPixels[i].getPixelContent();
                    pixelEmpty = this.ctiPixels[i].damagePacket(dwellTimeTmc);
                    if (i > 0) {
                        // Once a pixel has been computed independently, the next pass must not
                        // treat the pixel before it as a copy. Clearing its flag forces CDM there
                        // later.
                        inputChargeSameAsPrevious[i - 1] = false;
                    }
                }

                // Drop the last pixel from further processing once it is empty
                if (pixelEmpty && i == (maxPix - 1)) {
                    maxPix--;
                }

                i++;
            }

            // Every dwell step except the last clocks the register by one pixel and reads out one
            // value.
            if (readIdx < readoutSequence.size() - 1) {
                // Get charges from the final pixel
                double readNodeOutput = clockSerial();
                // Only the first 1980 reads are kept in lineChargesOut. All reads are kept in
                // readStepOutput.
                if (readIdx <= 1979) {
                    this.lineChargesOut[readIdx] = readNodeOutput;
                }

                this.readStepOutput[readIdx] = readNodeOutput;
                readIdx++;
            }

        }
    }

    /**
     * Copy the charge and trap state of the previous pixel into the pixel at
     * index {@code idx} of the serial register.
     * 
     * @param idx
     *            pixel index
     * 
     * @return the empty-traps flag of the pixel after copying
     */
    private boolean setCurrentStateFromPrevious(int idx) {

        this.ctiPixels[idx].setPixelContent
                (this.ctiPixels[idx - 1].getPixelContent());
        for (int i = 0; i < this.numTrapSpecies; i++) {
            this.ctiPixels[idx].setNumFilledTraps(i,
                    this.ctiPixels[idx - 1].getNumFilledTraps()[i]);
            this.ctiPixels[idx].setNumVacantTraps(i,
                    this.ctiPixels[idx - 1].getNumVacantTraps()[i]);
        }
        this.ctiPixels[idx].setFlagEmptyTraps(this.ctiPixels[idx - 1]
                .getFlagEmptyTraps());
        return this.ctiPixels[idx].getFlagEmptyTraps();
    }

    /**
     * Method to transfer the contents of the pixels one by one going from the
     * serial register node to the amplifier node.
     * 
     * @return charge corresponding to the pixel contents transferred to the
     *         Final register (i.e., going to the amplifiers)
     */
    protected double clockSerial() {
        // Pixel 0 is the one next to the read node. Every other pixel shifts down by one, and the
        // last pixel receives nothing new in this step.
        double readNodeOutput = this.ctiPixels[0].transferChargeOut();
        for (int i = 1; i < this.ctiPixels.length; i++) {
            this.ctiPixels[i - 1]
                    .transferChargeIn(this.ctiPixels[i].transferChargeOut());
        }
        return readNodeOutput;
    }

    @Override
    public void reset(long startingObmtTdi) {
        for (CtiPixel ctiPixel : this.ctiPixels) {
            ctiPixel.reset();
        }
        // Same one-period offset as in the constructor: the next clockParallel brings lineObmtTdi
        // to startingObmtTdi.
        this.lineObmtTdi = startingObmtTdi - 1;
    }
}
