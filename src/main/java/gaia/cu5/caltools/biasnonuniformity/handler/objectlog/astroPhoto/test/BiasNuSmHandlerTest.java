/*
 * Checks that the SM bias non-uniformity handler returns an offset for every transmitted sample of
 * suitable astrometric observations, and that adding that offset keeps the sample positive. It
 * reads the observations and device parameters from gbin test data and switches to a custom CDB.
 * It first gathers the TDI lines covered by unsuitable observations. Then, for each SM strip, it
 * builds one handler from that strip's device parameters and walks each suitable observation's
 * window sample by sample, skipping the gathered lines. A second test only logs duplicate transit
 * IDs in the input.
 */
package gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.handler.BiasNuHandler;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;
import gaia.cu5.caltools.util.sort.ObservationComparatorByTransit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiasNuSmHandlerTest extends CalibrationToolsTestCase {
    private static final String ROOT_PATH = "data" + File.separator + "test" + File.separator + "PEMNU";
    private static final String ROOT_CAL_PATH = ROOT_PATH + File.separator + "Calibration";
    private static final String ROOT_VAL_PATH = ROOT_PATH + File.separator + "VAL";

    private static final File DEVICE_PARAMS_FILE = new File(ROOT_CAL_PATH + File.separator + "DeviceParam03Model.gbin");
    private static final Logger LOGGER = LoggerFactory.getLogger(BiasNuAfXpHandlerTest.class);
    private static final File ASTRO_OBS_FILE = new File(ROOT_VAL_PATH + File.separator + "AstroObservations_1716.gbin");
    private static final String CDB = ROOT_VAL_PATH + File.separator + "cdb";

    @Test
    public void testBiasNuHandlerOffsetRecoverySM() throws GaiaException, InterruptedException {

        // The test CDB is configured first, before the observations are read or any handler is
        // created.
        CalibrationToolsTestCase.setUpTheCustomCdb(CDB);

        final CCD_ROW ccdRowToTest = CCD_ROW.ROW2;
        final CCD_STRIP[] stripsToProcess = { CCD_STRIP.SM1, CCD_STRIP.SM2 };

        List<AstroObservation> aos = getTheAstroObservations();
        // The ignore set is built once across both strips, so a TDI line covered by an unsuitable
        // window in either strip is skipped while processing both.
        Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromBOs(aos, stripsToProcess);
        List<DeviceParam03> deviceParams = getDeviceParams();

        testBiasNuHandlerOffsetRecovery(aos, deviceParams, tdiLinesToIgnore, stripsToProcess, ccdRowToTest);
    }

    public void testBiasNuHandlerOffsetRecovery(List<? extends BasicObservation> basicObs,
        List<DeviceParam03> deviceParams, Set<Long> tdiLinesToIgnore, CCD_STRIP[] stripsToProcess, CCD_ROW ccdRowToProcess)
        throws GaiaException {

        // Sorts the caller's list in place by transit; observations from getTheAstroObservations
        // are already in this order.
        Collections.sort(basicObs, new ObservationComparatorByTransit());

        LOGGER.info("Starting to process ");

        for (CCD_STRIP ccdStrip : stripsToProcess) {
            long tdiLinesCount = 0;
            long start = System.currentTimeMillis();
            LOGGER.info("Processing: " + ccdStrip);

            DeviceParam03 deviceParam = getTheDeviceParams(deviceParams, ccdStrip, ccdRowToProcess);
            // One handler serves a whole strip; it is built from the parameters whose strip and
            // row numbers match, or from null if none matched.
            BiasNuHandler<DeviceParam03> handler = BiasNonUniformityFactory.getNewBiasNuSmHandler(deviceParam, false);

            for (BasicObservation bo : basicObs) {

                // In SM, only the strip matching the transit's field of view passes, so each
                // observation is checked in at most one of SM1 and SM2.
                if (!isAoSuitable(bo, ccdStrip))
                    continue;

                SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(bo, ccdStrip);
                final long[] alTransmittedWindow = BasicObservationUtils.getWindowAlCoords(
                    bo,
                    ccdStrip,
                    SamplingStrategy.TRANSMITTED,
                    swsInfo);
                int[] stripSamples = BasicObservationUtils.getSamples(bo, ccdStrip);
                int numSamplesAc = swsInfo.getAcSamples();
                int numOfSamples = swsInfo.getAlSamples();

                short[][] transmittedWindowAcShape = BasicObservationUtils.getTransmittedWindowAcShape(
                    bo,
                    ccdStrip,
                    swsInfo);

                for (int alIndex = 0; alIndex < numOfSamples; alIndex++) {
                    // The AL TDI line of each sample is the window start plus whole hardware
                    // samples, e.g. start 1000, AL sample size 2, alIndex 3 gives 1006.
                    long alTdi = alTransmittedWindow[0] + alIndex * swsInfo.getAlHwSampleSize();

                    // If the Tdi line is supposed to be ignored -- jumps to the
                    // next tdi line
                    if (tdiLinesToIgnore.contains(alTdi))
                        continue;

                    // The transmitted AC shape has one row per AL sample, and element 0 of that
                    // row is that line's first AC coordinate.
                    short[] acCoords = transmittedWindowAcShape[alIndex];

                    Map<Short, Double[]> offsets =
                        handler.getBiasNuOffSetMapForTdiLine(
                            BasicObservationUtils.getDevice(bo, ccdStrip, swsInfo),
                            alTdi);
                    // Only lines for which offsets were actually requested are counted, so skipped
                    // lines do not lower the per-line timing.
                    tdiLinesCount++;

                    for (int acIndex = 0; acIndex < numSamplesAc; acIndex++) {

                        // E.g. acCoords[0] 500, AC hardware sample size 2, acIndex 4 gives
                        // position 508, which must appear as a key of the offset map.
                        short acPos = (short) (acCoords[0] + acIndex * swsInfo.getAcHwSampleSize());
                        // Samples are stored AL-major: with 12 AC samples per line, alIndex 2 and
                        // acIndex 5 read element 29.
                        int sample = stripSamples[(acIndex + alIndex * numSamplesAc)];

                        Double[] offsetEntry = offsets.get(acPos);
                        // A missing map key and a null first element are both treated as a missing
                        // offset.
                        Double offset = offsetEntry == null ? null : offsetEntry[0];

                        // Before failing, logs the offset map, the requested position, the window
                        // geometry and the commands active on this line, to help locate the
                        // mismatch.
                        if (offset == null) {
                            LOGGER.info("Offsets: " + offsets);
                            LOGGER.info("Requested AcPos: " + acPos);
                            LOGGER.info("AcCoords : " + ArrayUtils.toString(acCoords));
                            LOGGER.info("Af1 AcCoord: " + TransitIdParser.getAf1AcCoord(bo.getTransitId()));
                            LOGGER.info("isWide: " + BasicObservationUtils.hasWideWindow(bo, ccdStrip));
                            LOGGER.info("Shapes: " + Arrays.toString(BasicObservationUtils.getShapes(bo, ccdStrip)));
                            // Commands are looked up for the row under test and the current strip,
                            // not for the device derived from the observation.
                            List<Command> commandsForTdiLine = handler.getCommandsForTdiLine(
                                Device.of(ccdRowToProcess, ccdStrip),
                                alTdi);
                            for (Command c : commandsForTdiLine) {
                                LOGGER.info("Command: Transit: " + c.getTransiId() + " | " + c);
                            }

                            LOGGER.info("Observation Transit: " + bo.getTransitId());

                            Assert.fail("Bad AcPosition! " + acPos);
                        } else {
                            // The corrected value must be strictly positive, so a sample of 0 with
                            // an offset of 0 fails.
                            if ((sample + offset) <= 0) {
                                Assert.fail("Bad offset! " + offset);
                            }
                        }
                    }
                }
            }

            long end = System.currentTimeMillis();
            long timeTaken = (end - start);
            // With no lines served this is a floating-point division by zero, giving NaN or
            // infinity rather than an exception.
            double timeTakenPerLine = ((double) timeTaken) / tdiLinesCount;
            LOGGER.info("Processed " + basicObs.size());
            LOGGER.info("Time taken to serve " + tdiLinesCount + " tdi lines (strips " + ccdStrip + ") was " + timeTaken
                + " ms ( average of " + timeTakenPerLine + " ms per tdi line)");
        }
    }

    /**
     * Returns every TDI line from first to last AL coordinate, inclusive, of each transmitted
     * window that is unsuitable for any of the given strips; e.g. a window spanning 100 to 103
     * adds four lines. Duplicates across observations collapse in the set.
     */
    protected Set<Long> getTdiLinesToIgnoreFromBOs(List<AstroObservation> basicObs, CCD_STRIP[] stripsToCheck)
        throws GaiaException {
        Set<Long> tdisToIgnore = new HashSet<>();
        for (BasicObservation ao : basicObs) {

            for (CCD_STRIP ccdStrip : stripsToCheck) {
                if (!isAoSuitable(ao, ccdStrip)) {

                    long[] windowAlCoord = BasicObservationUtils.getWindowAlCoords(
                        ao,
                        ccdStrip,
                        SamplingStrategy.TRANSMITTED);

                    for (long i = windowAlCoord[0]; i <= windowAlCoord[1]; i++) {
                        tdisToIgnore.add(i);
                    }
                }
            }
        }
        return tdisToIgnore;
    }

    /**
     * The checks run in order and the first failing one decides. The SM field-of-view check
     * applies only to SM strips, and every other check casts to AstroObservation, so any other
     * BasicObservation type raises ClassCastException.
     */
    private boolean isAoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {
        boolean isSuitable = true;
        if (ccdStrip.isSm()
            && CCD_STRIP.getSmStrip(TransitIdParser.getFovEnum(bo.getTransitId())) != ccdStrip) {
            isSuitable = false;
        } else if (AstroObservationUtils.isWindowAtCcdEdge((AstroObservation) bo, ccdStrip)) {
            isSuitable = false;
        } else if (AstroObservationUtils.isMissingWindow((AstroObservation) bo, ccdStrip)) {
            isSuitable = false;
        } else if (AstroObservationUtils.hasMissingSamples((AstroObservation) bo, ccdStrip)) {
            isSuitable = false;
        }

        return isSuitable;
    }

    /**
     * Returns the first entry whose strip and row numbers both match, or null if the list is null
     * or nothing matches.
     */
    private DeviceParam03 getTheDeviceParams(List<DeviceParam03> deviceParams, CCD_STRIP ccdStrip, CCD_ROW ccdRow) {

        if (deviceParams != null) {
            for (DeviceParam03 dParam : deviceParams) {
                if (dParam.getCcdStrip() == ccdStrip.getCcdStripNumber()
                    && dParam.getCcdRow() == ccdRow.getCcdRowNumber()) {
                    return dParam;
                }
            }
        }
        return null;
    }

    /**
     * Reads every DeviceParam03 record from the calibration file. On GaiaException the stack trace
     * is printed and the method still returns, yielding null if the reader could not be opened.
     */
    private List<DeviceParam03> getDeviceParams() {

        GbinReader<DeviceParam03> devParamsReader = null;
        List<DeviceParam03> deviceParams = null;
        try {
            devParamsReader = GbinFactory.getGbinReader(DEVICE_PARAMS_FILE);
            deviceParams = new ArrayList<>();
            devParamsReader.readAllToList(deviceParams);
            devParamsReader.close();
            LOGGER.info("Device Params size: " + deviceParams.size());
        } catch (GaiaException e) {
            e.printStackTrace();
        }

        return deviceParams;
    }

    /**
     * Loads all observations, failing the test if reading throws, then sorts them by transit. It
     * logs the first and last AF1 acquisition times converted from nanoseconds to TDI units. An
     * empty file makes get(0) throw IndexOutOfBoundsException.
     */
    private List<AstroObservation> getTheAstroObservations() {

        List<AstroObservation> astroObs = null;
        GbinReader<AstroObservation> astroReader = null;

        try {
            astroReader = GbinFactory.getGbinReader(ASTRO_OBS_FILE);
            astroObs = new ArrayList<>();
            astroReader.readAllToList(astroObs);
            astroReader.close();
        } catch (GaiaException e) {
            Assert.fail("Could not load test data!");
        }

        if (astroObs != null) {
            Collections.sort(astroObs, new ObservationComparatorByTransit());
            long af1minTdi = TransitIdParser.getAf1Obmt(astroObs.get(0)) / Params.TDI_TO_NANOSEC;
            long af1maxTdi = TransitIdParser.getAf1Obmt(astroObs.get(astroObs.size() - 1)) / Params.TDI_TO_NANOSEC;
            LOGGER.info("AstroObservations size: " + astroObs.size() + " MinAf1AcqTdi: " + af1minTdi + " MaxAf1AcqTdi: "
                + af1maxTdi);
        } else {
            throw new CalibrationToolsInvalidDataException("Could not load data!");
        }

        return astroObs;
    }

    /**
     * Reports duplicate transit IDs only through the error log; the test itself never fails on
     * them.
     */
    @Test
    public void testInputData() {

        List<AstroObservation> astroObservations = getTheAstroObservations();

        Set<Long> aoTransits = new HashSet<>();

        for (AstroObservation ao : astroObservations) {
            // Set.add returns false when the ID was already present, which flags a repeat transit.
            if (!aoTransits.add(ao.getTransitId())) {
                LOGGER.error("Duplicate AstroObservation transit!! " + ao.getTransitId());
            }
        }
    }

}
