package gaia.cu5.caltools.bias.manager;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.bias.handling.BiasManagerHandling;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.bias.status.BiasStatus;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;
import gaia.cu5.caltools.biasnonuniformity.status.BiasNuModelStatus;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the {@link BiasManagerHandling} interface. Provides methods for bias model computation both for total and absolute biases.
 * <p>
 * The {@link BiasMitigationType} used for a given {@link Device} and time is:
 * <ul>
 * <li>{@link BiasMitigationType#PRESCAN}: the prescan model only; used when no NU model is available for the device and time.</li>
 * <li>{@link BiasMitigationType#PRESCAN_AND_FULL_NON_UNIFORMITY}: the prescan model and the full NU offsets for each TDI line and AC position.</li>
 * <li>{@link BiasMitigationType#PRESCAN_AND_PARTIAL_NON_UNIFORMITY}: the prescan model and the NU common baseline.</li>
 * </ul>
 * <p>
 * If no bias NU manager is provided at construction, the bias estimates will be based solely on the {@link BiasPrescanManager}
 * and only mitigation types not requiring the NU models may be requested.</p>
 *
 * <p>
 * Note: When the full NU offsets are not available for a TDI line and AC position, the common baseline is used
 * instead and the {@link BiasNuManager} is flagged to process the <b>current window</b> in common baseline mode.
 * The flag is reset at the start of the next window.
 * </p>
 */
public final class BiasManager implements BiasManagerHandling {
    private final BiasNuManager<DeviceParam03> biasNuManager;
    private final BiasPrescanManager biasPrescanManager;
    private BiasMitigationType biasMitigationType;
    private final Logger logger = LoggerFactory.getLogger(BiasManager.class);


    /**
     * Constructor
     * @param bPrescanManager {@link BiasPrescanManager} object (mandatory)
     * @param bNuManager  {@link BiasNuManager} object (if available)
     * @param requestedBiasMitigationType the requested {@link BiasMitigationType}
     * <ul>
     * <li>if <b>requestedBiasMitigationType</b> supports the non-uniformity models then the <b>Bias Nu Manager</b> must be provided, as otherwise an exception will be thrown.</li>
     * <li><i>Exception:</i> a <code>requestedBiasMitigationType == BiasMitigationType.PRESCAN</code> does not need a {@link BiasNuManager} object</li>
     * <li>The call of {@link #getBiasMitigationType(Device, long)} will return the mitigation type for a BiasManager object for a given Device at the requested time</li>
     * <li>The call {@link #getBiasMitigationTypeForLastProcessedWindow()} will return the the mitigation type for the BiasManager object for the last requested window
     *     according to the BiasNu models obtained internally for the given window</li>
     * </ul>
     *
     */
    public BiasManager(BiasPrescanManager bPrescanManager, BiasNuManager<DeviceParam03> bNuManager, BiasMitigationType requestedBiasMitigationType) {
        biasPrescanManager = bPrescanManager;
        biasNuManager = bNuManager;
        setBiasMitigationType(requestedBiasMitigationType);
        logger.info("BiasManager is now up and running! BiasMitigationType: " + biasMitigationType);
    }

    private void setBiasMitigationType(BiasMitigationType requestedBiasMitigationType) {
        // A null type is rejected first, because the checks below call methods on it.
        if (requestedBiasMitigationType == null) throw new CalibrationToolsInvalidDataException(
                "Cannot verify mitigation type from the given inputs, one or more of which must be inconsistent with the input mitigation type!");

        if (biasPrescanManager == null && biasNuManager == null) throw new CalibrationToolsInvalidDataException(
                "Cannot construct BiasManager when both BiasPrescanManager and BiasNuManager are null!");

        if (biasPrescanManager == null) throw new CalibrationToolsInvalidDataException(
                "Cannot construct BiasManager which supports PRESCAN when the BiasPrescanManager is null!");

        // PRESCAN alone runs without an NU manager; any type using the NU models needs one.
        if (biasNuManager == null && requestedBiasMitigationType.modeSupportsPemNu()) throw new CalibrationToolsInvalidDataException(
                "Cannot construct BiasManager which supports NON_UNIFORMITY when the BiasNuManager is null!");

        biasMitigationType = requestedBiasMitigationType;
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getBiasStatus(gaia.cu5.caltools.infra.dataset.Device, long) */
    @Override
    public BiasStatus getBiasStatus(Device device, long obmt) {
        return biasPrescanManager.getBiasPrescanStatus(device, obmt);
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getBiasMitigationType(gaia.cu5.caltools.infra.dataset.Device, long) */
    @Override
    public BiasMitigationType getBiasMitigationType(Device device, long obmt) {
        // Only the configured type decides whether the NU models are looked at; if the configured
        // type does not use them, the answer is PRESCAN whatever the models hold.
        if (biasMitigationType.modeSupportsPreScanAndPemNu()) {
            BiasNuModelStatus biasNuModelStatus = biasNuManager.getBiasNuModelStatus(device, obmt);
            // If the full NU model was requested and is available for this device and time, use it
            if (biasMitigationType.modeSupportsFullPemNu() && biasNuModelStatus.supportsBiasNuFull()) {
                return BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY;
            }
            // If partial Nu file model available for this time, use it
            else if (biasNuModelStatus.supportsBiasNuCommonBaselineOnly() || biasNuModelStatus.supportsBiasNuFull()) {
                return BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY;
            }
        }
        // If none of the above applies, only the prescan model is used
        return BiasMitigationType.PRESCAN;
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasManagerHandling#getBiasMitigationType() */
    @Override
    public BiasMitigationType getBiasMitigationType() {
        return biasMitigationType;
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasManagerHandling#getEncapsulatedBiasPrescanManager() */
    @Override
    public BiasPrescanManager getEncapsulatedBiasPrescanManager() {
        return biasPrescanManager;
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasManagerHandling#getEncapsulatedBiasNuManager() */
    @Override
    public BiasNuManager<DeviceParam03> getEncapsulatedBiasNuManager() {
        return biasNuManager;
    }

    private double[][] getWindowSampleBiases(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long[] alWindowCoords, short[][] acWindowCoords, SwsInfo swsInfo,
            boolean errorPropagation) {
        // Reset the common baseline flag before processing a new window
        if (biasNuManager != null) {
            biasNuManager.setProcessWindowInCommonbaselineMode(false);
        }

        Device device = Device.of(ccdRow, ccdStrip);
        // Get the prescan bias for the device at the start of the window.
        double[] biasPrescan = new double[2];
        if (errorPropagation)
            biasPrescan = biasPrescanManager.getInstantaneousBiasWithError(alWindowCoords[0] * Params.TDI_TO_NANOSEC, device);
        else {
            biasPrescan[0] = biasPrescanManager.getInstantaneousBias(alWindowCoords[0] * Params.TDI_TO_NANOSEC, device);
            // Placeholder error value when no error propagation is requested
            biasPrescan[1] = Double.MIN_VALUE;
        }

        // Compute the total number of single-biases for the given TBI in the given window.
        int alWindowLength = (int) (alWindowCoords[1] - alWindowCoords[0] + 1) / swsInfo.getAlSampleSize();
        int acSamples = swsInfo.getAcSamples();
        int biasArrayLength = alWindowLength * acSamples;
        // Initialize array of biases for the given TBI.
        double[][] biases = new double[2][biasArrayLength];
        // Select sampling rate resolution
        int macroSampleSize = swsInfo.getMacroSampleSize();

        // Compute the bias of each soft sample, line by line along the window
        for (int alIndex = 0; alIndex < alWindowLength; alIndex += macroSampleSize) { // Iterate over single samples
            // The soft sample index is turned into an AL position in TDI lines, which is also the
            // time used for the NU model lookup, one lookup per macro sample.
            long alPos = alWindowCoords[0] + alIndex * swsInfo.getAlSampleSize();
            // get the bias mitigation type according to the model validity, see #getBiasMitigationType(Device, long)
            BiasMitigationType biasMitigationTypeForTdiLine = getBiasMitigationType(device, alPos);
            short acCoords[] = acWindowCoords[alIndex];
            // if there are no pixels in trans window on alIndex skip sample
            if (acCoords[0] == Short.MIN_VALUE || acCoords[1] == Short.MIN_VALUE) continue;

            // If the AC window starts at AC <= 14, skip the leading soft samples and move the AC start
            short firstAcIndex = 0;
            // Applies only to windows with more than one AC soft sample whose AC start is at 14 or
            // lower; the leading soft samples that hold no observed pixels are skipped by starting
            // at firstAcIndex.
            if (acSamples > 1 && acCoords[0] <= 14) {
                final int numObsPix = acCoords[1] - acCoords[0] + 1;
                // This an integer division, truncated towards zero
                final int numObsSamples = numObsPix / swsInfo.getAcSampleSize();
                // Example: acSamples 6 and 8 observed pixels with AC sample size 4 give 2 observed
                // samples, so soft indices 0 to 3 are skipped.
                firstAcIndex = (short) (acSamples - numObsSamples);

                // The AC start is moved to 11 pixels before the AC end, but never below 1, so that
                // the kept soft samples line up with the right end of the window.
                acCoords[0] = (short) Math.max(1, acCoords[1] - 11);
            }
            for (short acSoftIndex = firstAcIndex; acSoftIndex < acSamples; acSoftIndex++) {
                double[] totalBiasForSoftSample = getBiasSoftSample(swsInfo, device, biasPrescan, alPos, biasMitigationTypeForTdiLine, acCoords,
                        acSoftIndex, errorPropagation);

                for (int macroIndex = 0; macroIndex < macroSampleSize; macroIndex++) {
                    // Each macro sample spans macroSampleSize AL samples, and all of them get the
                    // same bias. Example: alIndex 4, macroIndex 1, acSamples 3, acSoftIndex 2
                    // gives (5*3)+2 = 17.
                    int arayIndex = (alIndex + macroIndex) * acSamples + acSoftIndex;
                    biases[0][arayIndex] = totalBiasForSoftSample[0];
                    biases[1][arayIndex] = totalBiasForSoftSample[1];
                }
            }
        }
        return biases;
    }


    /**
     * This method processes one software sample and computes the total bias for it
     * according to the bias mitigation type of the TDI line.
     * @param swsInfo {@link SwsInfo}
     * @param device {@link Device} for which to process
     * @param biasPrescan two element array containing the values of the bias and the error
     * @param alPos al line coordinate
     * @param biasMitigationTypeForTdiLine {@link BiasMitigationType}
     * @param acCoords array containing the AC window coordinates for the window to process and the given al line
     * @param acSoftIndex index of the soft sample in the given line
     * @param errorPropagation whether the error will be propagated or not
     * @return double[] containing two elements zero being the bias, one being the bias error
     */
    protected double[] getBiasSoftSample(SwsInfo swsInfo, Device device, double[] biasPrescan, long alPos, BiasMitigationType biasMitigationTypeForTdiLine,
            short[] acCoords, short acSoftIndex, boolean errorPropagation) {
        final int acSoftSampleSizeInHwSamples = swsInfo.getAcSwSampleSize();
        final int acNumPixsPerHwSample = swsInfo.getAcHwSampleSize();
        double totalBiasForSoftSample[] = { 0, Double.MIN_VALUE };
        double[] biasNuCommonBaseline = null;
        // Get common baseline
        if (biasMitigationType.modeSupportsPemNu() && biasMitigationTypeForTdiLine.modeSupportsPartialPemNu()) {
            biasNuCommonBaseline = biasNuManager.getBiasNuCommonBaseline(device, alPos);
        }

        boolean processWindowInCommonbaselineMode = false;
        // A line served by the common baseline puts the window in common baseline mode; a prescan-only line (no NU
        // model for it) does not, as the lines after it would then ask for a common baseline that may not exist
        if (biasMitigationTypeForTdiLine.modeSupportsPartialPemNu()) {
                processWindowInCommonbaselineMode = true;
        }

        // Sum the bias over the hardware samples of the soft sample
        for (int acHwIndex = 0; acHwIndex < acSoftSampleSizeInHwSamples; acHwIndex++) {

            // Switch on BiasMitigationType;
            // If the full model is not available for this TDI/Device/AC position, use the common baseline instead
            switch (biasMitigationTypeForTdiLine) {
            case PRESCAN_AND_FULL_NON_UNIFORMITY:
                // Pixel offset of this hardware sample from the AC window start. Example:
                // acSoftIndex 2, 2 hardware samples per soft sample, 2 pixels per hardware sample,
                // acHwIndex 1 gives 2*2*2 + 1*2 = 10 pixels.
                int hwPixelsFromSoftwareSample = acSoftIndex * acSoftSampleSizeInHwSamples * acNumPixsPerHwSample + acHwIndex * (acNumPixsPerHwSample);
                short acPos = (short) (acCoords[0] + hwPixelsFromSoftwareSample);

                // This can happen if window not full and resolution AC > 1
                if (acPos > acCoords[1]) {
                    continue;
                }

                Double[] biasNuOffset = biasNuManager.getBiasNuOffsetForTdiLineAndAcPos(device, alPos, acPos);

                // An error equal to Double.MIN_VALUE means the NU manager holds no errors for this
                // offset.
                if (errorPropagation && biasNuOffset != null && biasNuOffset[1] == Double.MIN_VALUE)
                    logger.error("Bias NU errors are wanted but were not requested on BiasManager construction [C5CAL-986]");

                // Add the NU offset for the given TDI line and acPos to the total bias, if available
                if (biasNuOffset == null || Arrays.equals(biasNuOffset, new Double[] { -Double.MAX_VALUE, -Double.MAX_VALUE })) {
                    // If there is no model for the given line and AC position, use common baseline values
                    processWindowInCommonbaselineMode = true;
                    biasNuCommonBaseline = biasNuManager.getBiasNuCommonBaseline(device, alPos);
                    switch (biasMitigationTypeForTdiLine) {
                    case PRESCAN_AND_FULL_NON_UNIFORMITY:
                        totalBiasForSoftSample[0] += biasPrescan[0] + biasNuCommonBaseline[0]; // note bias in bias width units
                        if (errorPropagation)
                            totalBiasForSoftSample[1] += getSumOfErrorsInQuadrature(biasPrescan[1], biasNuCommonBaseline[1]);
                        break;
                    default:
                        break;
                    }
                    // This break leaves the outer switch; without it control would fall through
                    // into the PRESCAN case and add the prescan bias a second time.
                    break;
                } else {
                    totalBiasForSoftSample[0] += (biasPrescan[0] + biasNuOffset[0]); // note bias in bias width units
                    if (errorPropagation)
                        totalBiasForSoftSample[1] += getSumOfErrorsInQuadrature(biasPrescan[1], biasNuOffset[1]);
                    // Without this break the full NU case would fall through into PRESCAN and add
                    // the prescan bias twice.
                    break; // We call the full bias, so no need to treat the common baseline
                }

            case PRESCAN:
                totalBiasForSoftSample[0] += biasPrescan[0];
                if (errorPropagation)
                    totalBiasForSoftSample[1] += biasPrescan[1];
                break;
            case PRESCAN_AND_PARTIAL_NON_UNIFORMITY:
                totalBiasForSoftSample[0] += biasPrescan[0] + biasNuCommonBaseline[0]; // note bias in bias width units
                if (errorPropagation)
                    totalBiasForSoftSample[1] += getSumOfErrorsInQuadrature(biasPrescan[1], biasNuCommonBaseline[1]);
                break;
            default:
                // Reached only for a mitigation type that has no case here.
                throw new CalibrationToolsInvalidDataException("Unknown Model Status! " + biasMitigationTypeForTdiLine);
            } // switch on Bias Mitigation type
        } // acHwIndex AC sample size

        if (processWindowInCommonbaselineMode) {
            // The NU manager may be null in prescan only mode, in which case the flag cannot be
            // stored and the last window type stays the configured one.
            if (biasNuManager != null) {
                biasNuManager.setProcessWindowInCommonbaselineMode(true);
            }
            BiasMitigationType fallBackBiasMitigationType = getBiasMitigationTypeForLastProcessedWindow();
            logger.debug("Readout reconstruction failed partially or completely: The current window will be processed with BiasMitigationType of "
                    + fallBackBiasMitigationType + " then the BiasManager will revert to BiasMitigationType of " + biasMitigationType);
        }
        // Scale by the AL software sample size
        totalBiasForSoftSample[0] *= swsInfo.getAlSwSampleSize();
        if (errorPropagation) {
            totalBiasForSoftSample[1] *= swsInfo.getAlSwSampleSize();
        }
        return totalBiasForSoftSample;
    }

    /**
     * Sums in quadrature a set of numbers
     * @param errors values to sum
     * @return resulting sum of errors.
     */
    private double getSumOfErrorsInQuadrature(double... errors) {
        double sum = 0.0;
        double sqrtSum = 0.0;

        for (double error : errors) {
            sum += error * error;
        }
        sqrtSum = Math.sqrt(sum);

        return sqrtSum;
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSampleBiases(gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP) */
    @Override
    public double[] getWindowSampleBiases(AstroObservation ao, CCD_STRIP ccdStrip) throws GaiaException {
        return getWindowBiasInt(ao, ccdStrip, false)[0];
    }
    
    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSampleBiases(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP) */
    @Override
    public double[] getWindowSampleBiases(PhotoObservation po, CCD_STRIP ccdStrip) throws GaiaException {
        return getWindowBiasInt(po, ccdStrip, false)[0];
    }
    
    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSampleBiasesAndError(gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP) */
    @Override
    public double[][] getWindowSampleBiasesAndError(AstroObservation obs, CCD_STRIP ccdStrip) throws GaiaException {
        return getWindowBiasInt(obs, ccdStrip, true);
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSampleBiasesAndError(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP) */
    @Override
    public double[][] getWindowSampleBiasesAndError(PhotoObservation obs, CCD_STRIP ccdStrip) throws GaiaException {
        return getWindowBiasInt(obs, ccdStrip, true);
    }

    
    private double[][] getWindowBiasInt(BasicObservation obs, CCD_STRIP ccdStrip, boolean errorPropagation) throws GaiaException {
       
        // The cast assumes every RP observation passed here is a PhotoObservation; an RP strip
        // with an AstroObservation would throw ClassCastException.
        if (ccdStrip.isRp() && VpuUtils.needsFullRpAcShifts((PhotoObservation) obs)) {
            // Only full NU mode needs the absolute AC shifts, so other modes carry on with the
            // window as transmitted.
            if (biasMitigationType.modeSupportsFullPemNu())
                throw new GaiaException("RP window for TransitId " + obs.getTransitId()
                        + " cannot be reconstructed from the PhotoObservation alone as the absolute AC shift values are required."
                        + " The window returned may be incorrect.");
        }       
        
        CCD_ROW ccdRow = BasicObservationUtils.getCcdRow(obs);
        SamplingStrategy samplingStrategy = SamplingStrategy.TRANSMITTED;
        SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(obs, ccdStrip);
        long[] alWindowCoords = BasicObservationUtils.getWindowAlCoords(obs, ccdStrip, samplingStrategy, swsInfo);

        short[][] acWindowCoords = BasicObservationUtils.getTransmittedWindowAcShape(obs, ccdStrip, swsInfo);
        return getWindowSampleBiases(ccdRow, ccdStrip, alWindowCoords, acWindowCoords, swsInfo, errorPropagation);
    }
    
    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSamplesWithoutBias(gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP) */
    @Override
    public double[]  getWindowSamplesWithoutBias(AstroObservation obs, CCD_STRIP ccdStrip) throws GaiaException {
        return getWindowSamplesWithoutBiasInt(obs, ccdStrip);
    }
    
    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSamplesWithoutBias(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP) */
    @Override
    public double[] getWindowSamplesWithoutBias(PhotoObservation po, CCD_STRIP ccdStrip) throws GaiaException {
        return getWindowSamplesWithoutBiasInt(po, ccdStrip);
    }

    private double[] getWindowSamplesWithoutBiasInt(BasicObservation bo, CCD_STRIP ccdStrip) throws GaiaException {
        double[] windowBias = getWindowBiasInt(bo, ccdStrip, false)[0];
        return getWindowSamplesWithoutBiasInt(bo, ccdStrip, windowBias);
    }
    
    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSamplesWithoutBias(gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP, double[]) */
    @Override
    public double[] getWindowSamplesWithoutBias(AstroObservation ao, CCD_STRIP ccdStrip, double[] sampleBiases) throws GaiaException {
        return getWindowSamplesWithoutBiasInt(ao, ccdStrip, sampleBiases);
    }
    
    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowSamplesWithoutBias(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation, gaia.cu1.tools.satellite.definitions.CCD_STRIP, double[]) */
    @Override
    public double[] getWindowSamplesWithoutBias(PhotoObservation po, CCD_STRIP ccdStrip, double[] sampleBiases) throws GaiaException {
        return getWindowSamplesWithoutBiasInt(po, ccdStrip, sampleBiases);
    }    
    
    /**
     * sampleBiases must have at least as many entries as the observation has samples, in the same
     * order as getWindowSampleBiases returns them.
     */
    public double[] getWindowSamplesWithoutBiasInt(BasicObservation bo, CCD_STRIP ccdStrip, double[] sampleBiases) throws GaiaException {
        int[] samples = BasicObservationUtils.getSamples(bo, ccdStrip);

        // Subtract the bias from each sample
        double[] cleanSamples = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Bias is removed in raw units before the conversion to electrons.
            cleanSamples[i] = (double) samples[i] - sampleBiases[i];
        }
        
        Device device = BasicObservationUtils.getDevice(bo, ccdStrip, BasicObservationUtils.getSwsInfo(bo, ccdStrip));
        long af1Obmt = BasicObservationUtils.getAf1AcqObmt(bo);
        
        double[] electronSamples = getSamplesInElectrons(af1Obmt, cleanSamples, device);
        
        return electronSamples;
    }

    private double[] getSamplesInElectrons(long af1Obmt, double[] samples, Device device) {
        // The gain used for all samples is taken at the AF1 acquisition time of the observation,
        // whatever strip is being processed.
        double gain = getEncapsulatedBiasPrescanManager().getBiasPrescanGain(device, af1Obmt);
        // Dividing by the gain, in units per electron, turns raw units into electrons. Example:
        // gain 4 turns 400 into 100 electrons. A gain of zero gives infinite values.
        double[] electronSamples = ArrayUtil.scale(samples, 1/gain);
        return electronSamples;
    }

    /* (non-Javadoc) @see gaia.cu5.caltools.bias.handling.BiasHandling#getWindowTotalDetectionNoise(gaia.cu5.caltools.infra.dataset.Device, long) */
    @Override
    public double getWindowTotalDetectionNoise(Device device, long obmt) {
        return getEncapsulatedBiasPrescanManager().getBiasPrescanMeasuredTotalDetectionNoise(device, obmt);
    }

    /**
     * @return true when the common baseline was used instead of the full PEM+NU for the last window, false otherwise or without a {@link BiasNuManager}.
     */
    public boolean getProcessWindowInPartialPemNuMode() {
        if (biasNuManager != null) {
            return biasNuManager.getProcessWindowInCommonbaselineMode();
        } else {
            return false;
        }
    }

    /**
     * For each window and device, the {@code BiasMitigationType} may be {@link BiasMitigationType#PRESCAN_AND_FULL_NON_UNIFORMITY}, {@link BiasMitigationType#PRESCAN_AND_PARTIAL_NON_UNIFORMITY}, or {@link BiasMitigationType#PRESCAN}.
     *
     * This method returns {@link BiasMitigationType#PRESCAN_AND_FULL_NON_UNIFORMITY} if this was requested at instantiation and if the internal status
     * of the BiasNuManager was good for the last processed windows;
     * if the last processed window could NOT be reconstructed with the full PEM+NU, the {@link BiasMitigationType#PRESCAN_AND_PARTIAL_NON_UNIFORMITY} will be returned;
     * finally if no {@link BiasNuManager} is present, the configured {@link BiasMitigationType} will be returned.
     *
     * @return the {@link BiasMitigationType} for the last processed window.
     */
    public BiasMitigationType getBiasMitigationTypeForLastProcessedWindow() {
        boolean lastWindowWasInCommonBaselineMode = false;
        if (biasNuManager != null) {
            lastWindowWasInCommonBaselineMode = biasNuManager.getProcessWindowInCommonbaselineMode();
        }
        // With no NU manager the flag is never set, so the configured type is returned.
        if (!lastWindowWasInCommonBaselineMode) {
            return biasMitigationType;
        } else {
            switch (biasMitigationType) {
            // Only the full NU type degrades; the partial and prescan types already match common
            // baseline mode.
            case PRESCAN_AND_FULL_NON_UNIFORMITY:
                return BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY;
            default:
                return biasMitigationType;
            }
        }
    }




}
