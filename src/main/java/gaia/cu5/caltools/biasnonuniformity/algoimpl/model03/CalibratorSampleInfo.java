package gaia.cu5.caltools.biasnonuniformity.algoimpl.model03;

/**
 * Small package-private class for holding information about a regularly sampled
 * calibrator required by the LUT generation methods.
 * 
 */
class CalibratorSampleInfo {
    /** AC position relative to CBin 1 of the start of the calibrator */
    short acStartPosition;
    /**
     * Index into the LUT of the pixel containing the centre of the PSF of the first
     * glitch (which might be before the first corresponding calibrator sample)
     */
    int lutIndex;
    /**
     * The residual of the first sample at which the averaged residual >= to the
     * calibrator threshold
     */
    double residual;
    /** AC binning of the calibrator */
    byte acBinning;
    /** The selected number samples from the calibrator */
    short numberOfSamples;
    /** Start time of the calibrator */
    int tStart;

    /**
     * Fields are stored as given; none are checked or copied.
     */
    CalibratorSampleInfo(short acStartPosition, int lutIndex, double residual,
        byte acBinning, short numberOfSamples, int tStart) {

        this.acStartPosition = acStartPosition;
        this.lutIndex = lutIndex;
        this.residual = residual;
        this.acBinning = acBinning;
        this.numberOfSamples = numberOfSamples;
        this.tStart = tStart;
    }
}
