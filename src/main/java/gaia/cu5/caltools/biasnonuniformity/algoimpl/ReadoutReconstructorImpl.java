package gaia.cu5.caltools.biasnonuniformity.algoimpl;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.dm.Command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconstructs the timing information of each readout of a transit's measurements: the start and end time of each
 * sample, the number of flushes preceding it, glitch freezes interrupting the flushes and braking samples.
 */
public class ReadoutReconstructorImpl extends ReadoutReconstructor {

    private static final String CR = "\n";
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadoutReconstructorImpl.class);

    /** Class constructor. */
    public ReadoutReconstructorImpl(final INSTRUMENT instrument, final CCD_STRIP ccdStrip, final boolean modeFlag,
            final boolean applyBrakes) {
        super(instrument, ccdStrip, modeFlag, applyBrakes);
    }

    /** Class constructor. */
    public ReadoutReconstructorImpl(final INSTRUMENT instrument, final CCD_STRIP ccdStrip, final boolean modeFlag) {
        super(instrument, ccdStrip, modeFlag);
    }

    /**
     * Step by step construction of the timing parameters of each readout. Reads the AC Start to calculate the number of
     * flushes between two measurements.
     */
    @Override
    public void calculate(final List<? extends Command> measurements) {
        initArrays(measurements);
        int measurementsSize = measurements.size();
        initArraysForFirstIteration(measurements);

        int totalNumBrakings = 0;
        if (allocateBrakingSamples) {
            totalNumBrakings = getTotalNumberOfBrakings(measurementsSize);
        }

        // Glitch counter: which glitch am I after?
        int g = 1;
        // index n-1
        Command previousReadoutMeasurement = measurements.get(0);

        for (int n = 1; n < measurementsSize; n++) {
            // index n
            Command currentReadoutMeasurement = measurements.get(n);

            int numFlushes;
            int tStart;

            if (this.ccdStrip == CCD_STRIP.SM1 || this.ccdStrip == CCD_STRIP.SM2) {
                numFlushes = 0;
                tStart = computeTStartForSM(currentReadoutMeasurement.getSampleAcStart());
                // SM strips have no flushes; the next glitch index is derived directly from the
                // start time.
                g = BiasNonUniformityUtils.lastGlitch(tStart) + 1;
                // sample starting right after a freeze
                if (Constants.T_GLITCH[g - 1] + tFreeze - tGuard + 1 == tStart) {
                    // Bit 2 marks a freeze; for SM it is set only when the sample starts exactly
                    // when the freeze ends.
                    flags[n] |= 2;
                }
            } else {
                // Gaps in AC start beyond the previous sample's binning are counted as flushed
                // pixels.
                numFlushes = currentReadoutMeasurement.getSampleAcStart() - previousReadoutMeasurement.getSampleAcStart()
                        - previousReadoutMeasurement.getSampleAcBinning();

                // the sample starts after the end of the previous one plus two cycles per flush
                tStart = timings[1][n - 1] + 1 + numFlushes * 2;

                // Outside AF1, braking is placed only while the total budget from
                // getTotalNumberOfBrakings lasts, and never before the third readout.
                if (!ccdStrip.isAf1()) {
                    if ((numFlushes > 0) && (totalNumBrakings > 0) && (n > 1)) {
                        // braking samples replace part of the flushes
                        flags[n] |= 4;
                        numBrakings[n] = numBs;
                        numFlushes -= numBs * binACBs;
                        // Braking time replaces the flush time it took over, two units per flushed
                        // pixel.
                        tStart += tBrake - numBs * binACBs * 2;
                        totalNumBrakings--;
                    }
                } else {
                    // one or two braking samples, depending on the number of flushes
                    if ((numFlushes >= numBs) && (n > 1)) {
                        byte availableBrakes = 1;
                        // AF1 takes two braking samples when enough flushes exist for both, else
                        // one.
                        if (numFlushes >= 2 * binACBs) {
                            availableBrakes = 2;
                        }
                        flags[n] |= 4;
                        numBrakings[n] = availableBrakes;
                        numFlushes -= availableBrakes * binACBs;
                        tStart += tBrake - availableBrakes * binACBs * 2;
                    }
                }

                // a glitch occurred before this sample
                if (tStart >= Constants.T_GLITCH[g] - tGuard + 1) {
                    if (!BiasNonUniformityUtils.isBrakeFlagSet(flags[n])) {
                        flags[n] |= 2;
                    } else {
                        // with braking samples, flag a freeze only if the glitch came before the braking started
                        int brakingSampleStartTime = tStart - tBrake;
                        // If the glitch falls inside the braking, the braking already follows the
                        // freeze and no freeze flag is set.
                        if (brakingSampleStartTime < Constants.T_GLITCH[g] - tGuard + 1) {
                            flags[n] |= 2;
                        }
                    }

                    // number of flushes done before the freeze interrupted them
                    this.freezeInterrupts[n] = (short) Math.min(numFlushes, Math.max(0, (Constants.T_GLITCH[g] - tGuard - timings[1][n - 1]) / 2));

                    // Add most recent interrupt to tStart
                    tStart += tFreeze;
                    // Take into account most recent glitch
                    g++;

                    // a second glitch may have occurred as well
                    if (tStart >= Constants.T_GLITCH[g] - tGuard + 1) {
                        // For a second glitch, the earlier freeze is included in the elapsed time
                        // and the interrupt count is overwritten.
                        this.freezeInterrupts[n] = (short) Math.min(numFlushes,
                                Math.max(0, (Constants.T_GLITCH[g] - tGuard - (timings[1][n - 1] + tFreeze)) / 2));
                        tStart += tFreeze;
                        g++;
                    }
                }

                if (numFlushes > 0) {
                    flags[n] |= 1;
                }
            }
            // Can turn negative when braking takes more than the flushes available; this is logged
            // as a warning after the loop.
            this.numFlushes[n] = (short) numFlushes;
            timings[0][n] = tStart;
            timings[1][n] = tStart + tSample + (currentReadoutMeasurement.getSampleAcBinning() - 1) * 2 - 1;

            previousReadoutMeasurement = currentReadoutMeasurement;
        }

        boolean readoutIsWrong = false;
        for (short nFlush : this.numFlushes) {
            if (nFlush < 0) {
                readoutIsWrong = true;
                break;
            }
        }

        if (readoutIsWrong) {
            LOGGER.warn(getlogOutput(measurements, measurementsSize));
        } else {
            // avoid building string if it isn't likely used!
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(getlogOutput(measurements, measurementsSize));
            }
        }
    }

    /**
     * Get the start time of an SM sample
     *
     * @param sampleAcStart
     * @return start time
     */
    public int computeTStartForSM(short sampleAcStart) {
        // include the freezes of the glitches before the sample
        int glitchNumber = BiasNonUniformityUtils.lastSmGlitch(sampleAcStart);
        int totalFreezeTime = glitchNumber * tFreeze;
        // Start is 1897 plus all previous freezes plus half a sample period, tSample + 2, per AC
        // start unit.
        return 1897 + totalFreezeTime + sampleAcStart * (tSample + 2) / 2;
    }

    /**
     * Convenience function to get the log string without any conditionals
     *
     * @param measurements
     * @param measurementsSize
     */
    @Override
    public String getlogOutput(final List<? extends Command> measurements, int measurementsSize) {

        StringBuilder stringBuilder = new StringBuilder();

        long tdiLine = 0;

        // Needs at least three measurements; a shorter list throws here.
        if (measurements.get(2) instanceof ReadoutMeasurement) {
            tdiLine = ((ReadoutMeasurement) measurements.get(2)).getAlTimes().get(0);
        }

        stringBuilder.append("Sequence readout reconstruction for " + this.ccdStrip + " | tdi line " + tdiLine
                + " (NB: assumes TDI1 gate activation in flags!):" + CR);
        stringBuilder.append(CR);

        stringBuilder.append("acColumn  binningAc     signal     tStart       tEnd     nFlush     freezeInterupt      flags   nBraking   stripAlRange     transits");
        stringBuilder.append(CR);

        stringBuilder.append("    [AC]                 [LSB]      [Tmc]      [Tmc]                                                       OBMT[TDI]      OBMT[NS]      ");

        NavigableSet<Long> allTransits = new TreeSet<>();
        for (int i = 0; i < measurementsSize; i++) {

            Command currentMeasurement = measurements.get(i);

            double signal = 0;
            List<Long> transits = new ArrayList<>();
            Range<Long> stripAlRange = Range.is(0L);
            Range<Long> af1AlRange = Range.is(0L);
            if (currentMeasurement instanceof ReadoutMeasurement) {
                ReadoutMeasurement rm = (ReadoutMeasurement) currentMeasurement;
                signal = rm.getSignal();
                transits = rm.getTransitIds();
                allTransits.addAll(transits);
                if (!rm.getAlTimes().isEmpty()) {
                    stripAlRange = Range.between(Collections.min(rm.getAlTimes()), Collections.max(rm.getAlTimes()));
                }
                if (!rm.getTransitIds().isEmpty()) {
                    af1AlRange = Range.between(
                            TransitIdParser.getAf1Obmt(Collections.min(rm.getTransitIds()), 0L),
                            TransitIdParser.getAf1Obmt(Collections.max(rm.getTransitIds()), 0L));
                }
            }

            stringBuilder.append(CR);

            stringBuilder.append(String.format("%8d%11d%11.2f%11d%11d%11d%15d%11d%11d%11s%11s%11d%11s",
                    currentMeasurement.getSampleAcStart(),
                    measurements.get(i).getSampleAcBinning(),
                    signal,
                    timings[0][i],
                    timings[1][i],
                    numFlushes[i],
                    freezeInterrupts[i],
                    flags[i] | 8,
                    numBrakings[i],
                    stripAlRange,
                    af1AlRange,
                    transits.size(),
                    transits.toString()));
        }

        // A transit id of 0 is dropped from the summary.
        allTransits.remove(0L);

        if (!allTransits.isEmpty()) {
            stringBuilder.append(CR);
            stringBuilder.append("Min/Max Transits: " + allTransits.first() + " : " + allTransits.last());
            stringBuilder.append(CR);
            stringBuilder.append("Unique Transits Count: " + allTransits.size());
        }

        stringBuilder.append(CR);
        stringBuilder.append("--------------------------------------------------------------------------------------------");
        return stringBuilder.toString();
    }

    /**
     * Calculate total number of braking samples.
     *
     * @param measurementsSize
     * @return total number of braking samples
     */
    private int getTotalNumberOfBrakings(int measurementsSize) {
        int totalNumBrakings = 0;
        if (this.ccdStrip.isAf()) {
            totalNumBrakings = measurementsSize;
        }
        // XP strips get braking samples only for sequences under 73 readouts, to make up the
        // difference.
        if (this.ccdStrip.isXp() && measurementsSize < 73) {
            totalNumBrakings = 73 - measurementsSize;
        }
        return totalNumBrakings;
    }

    /**
     * Initialize arrays for all of the measurements.
     *
     * @param measurements
     * @return number of measurements
     */
    private int initArrays(List<? extends Command> measurements) {
        int measurementsSize = measurements.size();
        this.flags = new byte[measurementsSize]; // init to default (0) state.
        this.freezeInterrupts = new short[measurementsSize];
        this.numBrakings = new byte[measurementsSize];
        this.numFlushes = new short[measurementsSize];
        this.timings = new int[2][measurementsSize];
        return measurementsSize;
    }

    /**
     * Handle case for first sample in the first iteration
     *
     * @param measurements
     */
    private void initArraysForFirstIteration(List<? extends Command> measurements) {
        if (this.ccdStrip == CCD_STRIP.SM1 || this.ccdStrip == CCD_STRIP.SM2) {
            timings[0][0] = 1897;
        } else {
            // first sample follows one flush
            flags[0] |= 1;
            this.numFlushes[0] = 1;
            // The first non-SM sample follows one flush, starting after two time units per AC
            // start column.
            timings[0][0] = 1896 + measurements.get(0).getSampleAcStart() * 2 + 1;
        }
        timings[1][0] = timings[0][0] + tSample + (measurements.get(0).getSampleAcBinning() - 1) * 2 - 1;
    }
}
