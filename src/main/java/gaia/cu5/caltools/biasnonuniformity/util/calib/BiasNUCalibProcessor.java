/*
 * Turns accumulated bias non-uniformity readout measurements into Calibrator objects and groups
 * them into CalibratorBatch objects per device. Measurements are looked up and samples appended
 * through delegating methods on a BiasNUCalibratorAccumulator. reconstructReadoutHistory then
 * walks every strip and AL-binning key, rejects sequences whose measurements overlap in AC, runs a
 * ReadoutReconstructor on the rest and makes one Calibrator per non-prescan measurement. Finished
 * calibrators go to a BiasNUCalibratorBatchesAccumulator. Both accumulators live as long as the
 * processor and are emptied only by the two clear methods.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calibrator builder class responsible for building the {@link Calibrator}s
 * Delegates functionality to the {@link BiasNUCalibratorAccumulator} and the
 * {@link BiasNUCalibratorBatchesAccumulator}.
 */

public class BiasNUCalibProcessor {

    private final Logger logger = LoggerFactory.getLogger(BiasNUCalibProcessor.class);

    /**
     * Holds measurements keyed by strip and AL binning, then sequence id, then a short key, and
     * supplies the ReadoutReconstructor for a row, strip and AL binning.
     */
    private final BiasNUCalibratorAccumulator calibAcc = new BiasNUCalibratorAccumulator();

    /**
     * Receives the batches built by reconstructReadoutHistory; they build up across calls until
     * clearCalibratorBatches is called.
     */
    private final BiasNUCalibratorBatchesAccumulator calibBatchesAccumulator = new BiasNUCalibratorBatchesAccumulator();

    private static final String LOG_READOUT_RECONSTRUCTION = "Readout Reconstruction for %s and pattern %s";

    private static final String LOG_NO_READOUT_RECONSTRUCTION = "Cannot do Readout Reconstruction "
        + "for %s and pattern %s without observations. Skipping...";

    /**
     * Rebuilds the readout history from the source readouts of each observation.
     * 
     * @param voPatternName
     * @param ccdRow
     * @param bManager
     */
    public void reconstructReadoutHistory(
            String voPatternName,
            CCD_ROW ccdRow,
            BiasPrescanManager bManager) {

        // If the accumulator holds no keys, the loop below does nothing and only the skip message
        // is logged.
        logReadoutReconstructionStart(voPatternName, ccdRow);

        Map<StripAlBinKey, Map<Integer, Map<Short, ReadoutMeasurement>>> calibrators =
            calibAcc.getCalibrators();

        for (
            Map.Entry<StripAlBinKey, Map<Integer, Map<Short, ReadoutMeasurement>>> entry : calibrators
                .entrySet()) {

            // extract (invariant) info for current strip
            StripAlBinKey stripAlBinKey = entry.getKey();
            CCD_STRIP ccdStrip = stripAlBinKey.getCcdStrip();
            byte binAl = stripAlBinKey.getAlBinning();
            Map<Integer, Map<Short, ReadoutMeasurement>> measurementsBySeqAc = entry
                .getValue();

            // Both collections gather results from all good sequences of one strip key, so one
            // batch covers the whole key; the TreeSet keeps timestamps sorted and drops
            // duplicates.
            List<Calibrator> calibs = new ArrayList<Calibrator>();
            TreeSet<Long> timeStamps = new TreeSet<Long>();

            // Overwritten by each good sequence, so the batch gets the AC binning of the last good
            // sequence iterated; it stays 0 only when no sequence passed, in which case no batch
            // is appended.
            byte binAc = 0;

            Set<Integer> seqIds = measurementsBySeqAc.keySet();
            TreeSet<Integer> failedSequences = new TreeSet<Integer>();


            if (logger.isDebugEnabled()) {
                logger.debug("Starting Readout Reconstruction for Vo Pattern Name " + voPatternName
                    + " of " + ccdStrip + " with BinAl: " + binAl + " Seq size: " + seqIds.size()
                    + "Sequences: "
                    + seqIds);
            }

            for (Integer sequenceId : seqIds) {

                List<ReadoutMeasurement> listOfReadoutMeasurements =
                    calibAcc
                        .getReadoutMeasurements(
                            stripAlBinKey,
                            sequenceId);

                // Is this readout ok?
                boolean badReadout = false;
                // The two arrays are read by the same index, so they are taken to be parallel to
                // the measurement list.
                byte[] measurementsBinAc =
                    BiasNonUniformityUtils.getBinAcFromMeasurements(listOfReadoutMeasurements);
                short[] measurementsAcPos = BiasNonUniformityUtils
                    .getAcPosFromMeasurements(listOfReadoutMeasurements);

                // A measurement covers AC from its start to start plus AC binning; with start 10
                // and binning 4 the next position is 14, so a following start of 12 overlaps and
                // marks the sequence bad, while a start of 14 or 16 is accepted. The last
                // measurement has no successor and is not checked.
                for (int i = 0; i < measurementsBinAc.length; i++) {
                    // A short plus a byte gives an int, hence the cast back to short.
                    short nextAcPos = (short) (measurementsAcPos[i] + measurementsBinAc[i]);

                    if (i < (measurementsAcPos.length) - 1) {
                        if (nextAcPos > measurementsAcPos[i + 1]) {
                            badReadout = true;
                            break;
                        }
                    }
                }

                if (badReadout) {

                    // A failed sequence yields no calibrators or timestamps; the failures are
                    // reported together after the loop.
                    failedSequences.add(sequenceId);

                    // The measurement dump is written at warn level but only when debug logging is
                    // enabled.
                    if (logger.isDebugEnabled()) {
                        logger.warn("-----Bad Consolidated Readout------");
                        for (ReadoutMeasurement m : listOfReadoutMeasurements) {
                            logger.warn(String
                                .format("AcPos: %4d BinAc: %4d Signal %4f",
                                    m.getSampleAcStart(),
                                    m.getSampleAcBinning(),
                                    m.getSignal()));
                        }
                    }

                } else {

                    if (logger.isTraceEnabled()) {
                        String debugMessage =
                            "Reconstructing Readout History for %s for Vo Pattern Name %s | sequence id : %d";
                        logger.trace(String.format(debugMessage, ccdStrip,
                            voPatternName, sequenceId));
                    }

                    binAc = BiasNonUniformityUtils.getBinAc(listOfReadoutMeasurements);
                    // The reconstructor is fetched for each good sequence and computed on the full
                    // list, prescan included; getNewCalibrator then takes index i into that same
                    // list, so the list order must not change between the two steps.
                    ReadoutReconstructor readoutRec = getReadoutRec(ccdRow, ccdStrip, binAl);
                    readoutRec.calculate(listOfReadoutMeasurements);

                    for (int i = 0; i < listOfReadoutMeasurements.size(); i++) {
                        ReadoutMeasurement measurement = listOfReadoutMeasurements.get(i);
                        // Prescan measurements feed the reconstruction but give neither a
                        // Calibrator nor a timestamp; each other measurement adds its first AL
                        // time.
                        if (!measurement.getType().equals(Command.CommandType.PRESCAN)) {
                            // set last timestamp accordingly
                            timeStamps.add(measurement.getAlTimes().get(0));
                            // create a Calibrator from the ConsolidatedReadout
                            calibs.add(BiasNonUniformityUtils
                                .getNewCalibrator(sequenceId,
                                    readoutRec,
                                    i,
                                    measurement));
                        }
                    }
                }
            }

            // One warning per strip key, listing the rejected sequence ids in ascending order.
            if (!failedSequences.isEmpty()) {

                String warnMessage =
                    "Could not Reconstruct the Readout History for %s BinAl: %d Sequence Ids:%s "
                        + " because it has other than expected vos inc. prescan or the readout looks wrong and therefore will be ignored and "
                        + "not used in the calibration! ";

                logger.warn(String.format(warnMessage, ccdStrip, binAl, failedSequences));
            }

            // should always have a timestamp a priori to process
            if (!timeStamps.isEmpty()) {
                // create CalibratiorBatch for storage
                Device device = Device.of(ccdRow, ccdStrip);

                // Reached only when at least one good sequence held a non-prescan measurement,
                // since only those add timestamps.
                calibBatchesAccumulator.appendCalibratorBatches(
                    device,
                    calibs,
                    timeStamps,
                    bManager,
                    binAl,
                    binAc);
            }
            calibs.clear();
        }
    }


    /**
     * The same lookup the reconstruction loop uses, exposed for callers.
     */
    public ReadoutReconstructor getReadoutRec(CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte binAl) {
        return calibAcc.getReadoutRec(ccdRow, ccdStrip, binAl);
    }


    /**
     * Clear any stored calibrator batches
     */
    public void clearCalibratorBatches() {
        calibBatchesAccumulator.clearCalibratorBatches();
    }


    /**
     * Clears the map containing the {@link ReadoutMeasurement}s.
     */
    public void clearReadoutMeasurementsMap() {
        calibAcc.clearReadoutMeasurementsMap();
    }


    /**
     * Returns the batches from every reconstructReadoutHistory call since the last
     * clearCalibratorBatches.
     */
    public Collection<CalibratorBatch> getCalibratorBatches() {
        return calibBatchesAccumulator.getCalibratorBatches();
    }


    /**
     * Gets a {@link ReadoutMeasurement} from an inner map that contains all relevant
     * {@link ReadoutMeasurement}s.
     * 
     * @param ccdStrip
     * @param binAl
     * @param binAc
     * @param seqId
     * @param finalAcPos
     */
    public ReadoutMeasurement getReadoutMeasurement(
            CCD_STRIP ccdStrip,
            byte binAl,
            byte binAc,
            Integer seqId,
            short finalAcPos) {

        // Delegates the lookup by strip, both binnings, sequence id and AC position to the
        // calibrator accumulator.
        return calibAcc.getSourceReadoutMeasurement(ccdStrip, binAl, binAc, seqId, finalAcPos);
    }


    /**
     * Aggregates the sample into the measurement using the alIndex and acIndex.
     * 
     * @param alIndex
     * @param acIndex
     * @param sampleFreeOfBias
     * @param measurement
     */
    public void appendSampleToReadoutMeasurement(
            long transitId,
            int refTime,
            Long tObs,
            int alIndex,
            int acIndex,
            double sampleFreeOfBias,
            ReadoutMeasurement measurement) {

        // Samples appended here take part in the next reconstructReadoutHistory call, which reads
        // the measurements held by the same accumulator.
        calibAcc.appendSampleToReadoutMeasurement(
            transitId,
            refTime,
            tObs,
            alIndex,
            acIndex,
            sampleFreeOfBias,
            measurement);

    }


    private void logReadoutReconstructionStart(String voPattern, CCD_ROW ccdRow) {
        // The message depends only on whether any strip key is held, not on whether its sequences
        // will pass the overlap check.
        if (!calibAcc.getCalibrators().isEmpty()) {
            logger.info(String.format(LOG_READOUT_RECONSTRUCTION, ccdRow, voPattern));
        } else {
            logger.info(String.format(LOG_NO_READOUT_RECONSTRUCTION, ccdRow, voPattern));
        }
    }

}
