/*
 * Tests a bias non-uniformity handler for the AF and XP strips, using observations, AF/XP object
 * logs, AC shifts and device parameters read from gbin files under data/test/PEMNU. The two
 * offset-recovery tests set up a CDB, load the data, and collect the TDI lines covered by
 * unsuitable windows. They then hand everything to testBiasNuHandlerOffsetRecovery, which builds
 * one handler per strip from the factory and queries it TDI line by TDI line. It checks the offset
 * at every hardware AC pixel of each suitable transmitted window. Two further tests check the
 * handler's behaviour outside and inside the object-log TDI range, and testInputData only logs
 * consistency facts about the inputs.
 */
package gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservationVo;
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
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;
import gaia.cu5.caltools.util.sort.ObservationComparatorByTransit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the CDB setup helpers that each test calls before building a handler.
 */
public class BiasNuAfXpHandlerTest extends CalibrationToolsTestCase {

    /**
     * Relative path, so all data files are resolved against the JVM working directory.
     */
    private static final String ROOT_PATH = "data" + File.separator + "test" + File.separator + "PEMNU";

    private static final String ROOT_CAL_PATH = ROOT_PATH + File.separator + "Calibration";

    private static final String ROOT_VAL_PATH = ROOT_PATH + File.separator + "VAL";

    /**
     * Holds DeviceParam03 records for every strip and row; getTheDeviceParams picks one per strip
     * from the full list.
     */
    private static final File DEVICE_PARAMS_FILE = new File(ROOT_CAL_PATH + File.separator + "DeviceParam03Model.gbin");

    private static final Logger LOGGER = LoggerFactory.getLogger(BiasNuAfXpHandlerTest.class);

    private static final File OBJECT_LOG_TEST_FILE = new File(ROOT_VAL_PATH + File.separator + "ObjectLogAFXP.gbin");

    private static final File ASTRO_OBS_FILE = new File(ROOT_VAL_PATH + File.separator + "AstroObservations_1716.gbin");

    private static final File PHOTO_OBS_FILE = new File(ROOT_VAL_PATH + File.separator + "PhotoObservations_1716.gbin");

    private static final File AC_SHIFTS = new File(ROOT_VAL_PATH + File.separator + "AcShifts.gbin");

    /**
     * Directory passed to setUpTheCustomCdb by the two offset-recovery tests; the coverage tests
     * use the default CDB instead.
     */
    private static final String CDB = ROOT_VAL_PATH + File.separator + "cdb";

    /**
     * The Vo records read from this file and the next are appended to the plain observation lists,
     * which compiles only because AstroObservationVo and PhotoObservationVo are subtypes of
     * AstroObservation and PhotoObservation.
     */
    private static final File ASTRO_OBS_VO_FILE = new File(ROOT_VAL_PATH + File.separator + "AstroObservationVos_12.gbin");

    private static final File PHOTO_OBS_VO_FILE = new File(ROOT_VAL_PATH + File.separator + "PhotoObservationVos_12.gbin");

    /**
     * Shared failure text for the loaders; the PhotoObservationVo loader throws with a different
     * message.
     */
    private static final String COULD_NOT_LOAD_TEST_DATA = "Could not load test data!";

    private static final String MIN_AF1_ACQ_TDI = " MinAf1AcqTdi: ";

    private static final String MAX_AF1_ACQ_TDI = " MaxAf1AcqTdi: ";


    /**
     * Covers strips AF1 to AF9_WFS on row 2.
     */
    @Test
    public void testBiasNuHandlerOffsetRecoveryAF() throws GaiaException, InterruptedException {

        CalibrationToolsTestCase.setUpTheCustomCdb(CDB);
        CCD_ROW ccdRowToTest = CCD_ROW.ROW2;
        CCD_STRIP[] stripsToProcess =
                new CCD_STRIP[] { CCD_STRIP.AF1, CCD_STRIP.AF2, CCD_STRIP.AF3, CCD_STRIP.AF4, CCD_STRIP.AF5, CCD_STRIP.AF6,
                                  CCD_STRIP.AF7, CCD_STRIP.AF8, CCD_STRIP.AF9_WFS };
        // Returned as an ArrayList so the addAll at the end can append the Vo records.
        List<AstroObservation> aos = getTheAstroObservations();
        Collection<ObjectLogAFXP> objLogs = getTheObjectLogsAfXp();
        // Computed before the Vo records are appended, so TDI lines under unsuitable Vo windows
        // are not in the ignore set. The Vo observations are still filtered by isBoSuitable inside
        // the main loop.
        Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromBOs(aos, stripsToProcess);
        Collection<AcShifts> acShifts = getTheAcShifts();
        List<DeviceParam03> deviceParams = getDeviceParams();
        aos.addAll(getTheAstroObservationVos());
        testBiasNuHandlerOffsetRecovery(aos, objLogs, deviceParams, tdiLinesToIgnore, acShifts, stripsToProcess, ccdRowToTest);
    }

    /**
     * XP counterpart of the AF test, covering only BP and RP on row 2 with PhotoObservations and
     * their Vo records.
     */
    @Test
    public void testBiasNuHandlerOffsetRecoveryXP() throws GaiaException, InterruptedException {

        CalibrationToolsTestCase.setUpTheCustomCdb(CDB);
        CCD_ROW ccdRowToTest = CCD_ROW.ROW2;
        CCD_STRIP[] stripsToProcess = new CCD_STRIP[] { CCD_STRIP.BP, CCD_STRIP.RP };
        List<PhotoObservation> pos = getThePhotoObservations();
        Collection<ObjectLogAFXP> objLogs = getTheObjectLogsAfXp();

        Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromBOs(pos, stripsToProcess);
        Collection<AcShifts> acShifts = getTheAcShifts();
        List<DeviceParam03> deviceParams = getDeviceParams();
        pos.addAll(getThePhotoObservationVos());
        testBiasNuHandlerOffsetRecovery(pos, objLogs, deviceParams, tdiLinesToIgnore, acShifts, stripsToProcess, ccdRowToTest);
    }

    /**
     * For each strip it builds a fresh handler from that strip's device parameters, object logs
     * and AC shifts, then walks every suitable observation sample by sample. A TDI line counts as
     * served once the handler returns its offset map. The test fails only when a present map entry
     * holds a null offset or an offset equal to Double.MIN_VALUE. Timing per strip is logged at
     * the end.
     */
    public void testBiasNuHandlerOffsetRecovery(List<? extends BasicObservation> basicObs, Collection<ObjectLogAFXP> objLogs,
                                                List<DeviceParam03> deviceParams, Set<Long> tdiLinesToIgnore,
                                                Collection<AcShifts> acShifts, CCD_STRIP[] stripsToProcess,
                                                CCD_ROW ccdRowToProcess) throws GaiaException {
        // Sorts the caller's list in place, so offsets are requested in transit order and the
        // caller sees the reordered list afterwards.
        Collections.sort(basicObs, new ObservationComparatorByTransit());

        LOGGER.info("Starting to process ");

        for (CCD_STRIP ccdStrip : stripsToProcess) {
            // Reset for each strip so the timing log reports a per-strip count.
            long tdiLinesCount = 0;
            long start = System.currentTimeMillis();
            LOGGER.info("Processing: " + ccdStrip);

            // Null when no DeviceParam03 matches this strip and row; the null is passed straight
            // to the factory.
            DeviceParam03 deviceParam = getTheDeviceParams(deviceParams, ccdStrip, ccdRowToProcess);
            BiasNuHandler<DeviceParam03> handler =
                    BiasNonUniformityFactory.getNewBiasNuSmAfXpHandler(deviceParam, objLogs, acShifts, false);

            for (BasicObservation bo : basicObs) {
                // Rejected observations are skipped for this strip only; the same observation may
                // still be processed on another strip.
                if (!isBoSuitable(bo, ccdStrip)) {
                    continue;
                }
                SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(bo, ccdStrip);

                long[] alTransmittedWindow = BasicObservationUtils.getWindowAlCoords(bo, ccdStrip, SamplingStrategy.TRANSMITTED,
                                                                                     swsInfo);
                int numSamplesAc = swsInfo.getAcSamples();

                int numOfSamples;
                // On AF2 to AF9 the AL sample count depends on whether the window is wide, so the
                // two-argument overload is used there.
                if (ccdStrip.isAf29()) {
                    numOfSamples = swsInfo.getAlSamples(BasicObservationUtils.hasWideWindow(bo, ccdStrip));
                } else {
                    numOfSamples = swsInfo.getAlSamples();
                }
                // One row of AC coordinates per AL sample, indexed by alIndex below.
                short[][] transmittedWindowAcShape = BasicObservationUtils.getTransmittedWindowAcShape(bo, ccdStrip, swsInfo);

                for (int alIndex = 0; alIndex < numOfSamples; alIndex++) {

                    // Example: with the window starting at TDI 1000 and an AL hardware sample size
                    // of 2, alIndex 3 gives alTdi 1000 + 3*2 = 1006.
                    long alTdi = alTransmittedWindow[0] + (alIndex * swsInfo.getAlHwSampleSize());
                    // The ignore set pools lines from all processed strips, so a line under an
                    // unsuitable window on any strip is also skipped here.
                    if (tdiLinesToIgnore.contains(alTdi)) {
                        continue;
                    }

                    // Only acCoords[0] is used below, as the AC start of the window for this AL
                    // sample.
                    short[] acCoords = transmittedWindowAcShape[alIndex];

                    // Keyed by AC pixel position; the first element of each value array is the
                    // offset checked below.
                    Map<Short, Double[]> offsets =
                            handler.getBiasNuOffSetMapForTdiLine(BasicObservationUtils.getDevice(bo, ccdStrip, swsInfo), alTdi);

                    // Counted whether or not any AC position of this line is later found in the
                    // map.
                    tdiLinesCount++;

                    int acSoftSampleSizeInHwSamples = swsInfo.getAcSwSampleSize();
                    int acNumPixsPerHwSample = swsInfo.getAcHwSampleSize();

                    // Outer loop over software samples, inner loop over the hardware samples that
                    // make up each software sample.
                    for (int acSoftIndex = 0; acSoftIndex < numSamplesAc; acSoftIndex++) {

                        for (int acHwIndex = 0; acHwIndex < swsInfo.getAcSwSampleSize(); acHwIndex++) {

                            // AC pixel offset of this hardware sample from the start of the window
                            int hwPixelsFromSoftwareSample = ((acSoftIndex * acSoftSampleSizeInHwSamples * acNumPixsPerHwSample)
                                    + (acHwIndex * acNumPixsPerHwSample));
                            // Example: acCoords[0] 500, 2 hardware samples per software sample, 2
                            // pixels per hardware sample; acSoftIndex 1 and acHwIndex 1 give 1*2*2
                            // + 1*2 = 6, so acPos is 506.
                            short acPos = (short) (acCoords[0] + hwPixelsFromSoftwareSample);
                            // A position missing from the map is only logged and skipped; it does
                            // not fail the test.
                            if (offsets.get(acPos) == null) {
                                LOGGER.info("Skipping TDI line " + alTdi + " AC " + acPos);
                                continue;
                            }
                            Double offset = offsets.get(acPos)[0];
                            // A present entry with a null offset is treated as a failure. The
                            // lines below dump the map, the window geometry and the handler's
                            // commands for this TDI line before failing.
                            if (offset == null) {
                                LOGGER.info("Offsets: " + offsets);
                                LOGGER.info("Requested AcPos: " + acPos);
                                LOGGER.info("AcCoords : " + ArrayUtils.toString(acCoords));
                                LOGGER.info("Af1 AcCoord: " + TransitIdParser.getAf1AcCoord(bo.getTransitId()));
                                LOGGER.info("isWide: " + BasicObservationUtils.hasWideWindow(bo, ccdStrip));
                                LOGGER.info("Shapes: " + Arrays.toString(BasicObservationUtils.getShapes(bo, ccdStrip)));

                                // The Device is rebuilt from the row and strip under test here,
                                // not taken from the observation as in the offset lookup above.
                                List<Command> commandsForTdiLine = handler.getCommandsForTdiLine(Device.of(ccdRowToProcess,
                                                                                                          ccdStrip),
                                                                                                 alTdi);
                                for (Command c : commandsForTdiLine) {
                                    LOGGER.info("Command: Transit: " + c.getTransiId() + " | " + c);
                                }
                                LOGGER.info("Observation Transit: " + bo.getTransitId());
                                Assert.fail("Bad AcPosition! ");
                            }
                            // Double.MIN_VALUE is the smallest positive double. Double.compare
                            // returns 0 only for an exactly equal value, so any offset other than
                            // that value passes.
                            Assert.assertTrue(Double.compare(Double.MIN_VALUE, offset) != 0);
                        }
                    }
                }
            }
            long end = System.currentTimeMillis();
            long timeTaken = end - start;
            // Double division, so zero served lines give NaN or Infinity in the log instead of an
            // exception.
            double timeTakenPerLine = (double) timeTaken / tdiLinesCount;
            // Reports the size of the whole input list, including observations skipped as
            // unsuitable for this strip.
            LOGGER.info("Processed " + basicObs.size());
            LOGGER.info("Time taken to serve " + tdiLinesCount + " tdi lines (strips " + ccdStrip + ") was " + timeTaken
                    + " ms ( average of " + timeTakenPerLine + " ms per tdi line)");
        }
    }

    /**
     * Passes only if the handler throws CalibrationToolsInvalidDataException for a TDI line
     * outside the object-log coverage. The device argument is null.
     */
    @Test(expected = CalibrationToolsInvalidDataException.class)
    public void testOutsideCoverage() throws GaiaException {
        setUpTheDefaultCdb();

        CCD_STRIP ccdStrip = CCD_STRIP.AF1;

        Collection<ObjectLogAFXP> objLogs = getTheObjectLogsAfXp();
        Collection<AcShifts> acShifts = getTheAcShifts();

        List<DeviceParam03> deviceParams = getDeviceParams();
        DeviceParam03 deviceParam = getTheDeviceParams(deviceParams, ccdStrip, CCD_ROW.ROW2);
        BiasNuHandler<DeviceParam03> handler =
                BiasNonUniformityFactory.getNewBiasNuSmAfXpHandler(deviceParam, objLogs, acShifts, false);

        // TDI line 0 lies outside the object log coverage
        handler.getBiasNuOffSetMapForTdiLine(null, 0);

    }

    /**
     * Requests every TDI line from the object-log range minimum up to but excluding the maximum.
     * It passes if none of these calls throws; the returned maps are not checked.
     */
    @Test
    public void testNoCoverageWithinRange() throws GaiaException {
        setUpTheDefaultCdb();

        CCD_STRIP ccdStrip = CCD_STRIP.AF1;

        Collection<ObjectLogAFXP> objLogs = getTheObjectLogsAfXp();
        Collection<AcShifts> acShifts = getTheAcShifts();

        List<DeviceParam03> deviceParams = getDeviceParams();
        DeviceParam03 deviceParam = getTheDeviceParams(deviceParams, ccdStrip, CCD_ROW.ROW2);
        BiasNuHandler<DeviceParam03> handler =
                BiasNonUniformityFactory.getNewBiasNuSmAfXpHandler(deviceParam, objLogs, acShifts, false);
        // Range is computed for AF1 only, matching the strip the handler was built for.
        Range<Long> objectLogsRange = ObjectLogAFXPUtils.getObjectLogsRange(objLogs, ccdStrip);

        for (long tdiLine = objectLogsRange.getMinimum(); tdiLine < objectLogsRange.getMaximum(); tdiLine++) {
            handler.getBiasNuOffSetMapForTdiLine(null, tdiLine);
        }

    }

    /**
     * For each observation and each strip where isBoSuitable rejects it, adds every TDI line of
     * its transmitted window, both ends inclusive. Example: window AL coords [100, 103] add 100,
     * 101, 102 and 103. Lines from all strips go into one set.
     */
    protected Set<Long> getTdiLinesToIgnoreFromBOs(List<? extends BasicObservation> basicObs, CCD_STRIP[] stripsToCheck)
            throws GaiaException {
        Set<Long> tdiLinesToIgnore = new HashSet<>();
        for (BasicObservation ao : basicObs) {
            for (CCD_STRIP ccdStrip : stripsToCheck) {
                if (!isBoSuitable(ao, ccdStrip)) {
                    // Uses the overload without SwsInfo, unlike the main loop.
                    long[] windowAlCoord = BasicObservationUtils.getWindowAlCoords(ao, ccdStrip, SamplingStrategy.TRANSMITTED);

                    for (long i = windowAlCoord[0]; i <= windowAlCoord[1]; i++) {
                        tdiLinesToIgnore.add(i);
                    }
                }
            }
        }

        return tdiLinesToIgnore;
    }

    /**
     * Dispatches on runtime type, so Vo subtypes use the same checks as their parent types; any
     * other observation type counts as suitable.
     */
    private boolean isBoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {
        boolean isSuitable = true;
        if (bo instanceof AstroObservation) {
            return isAoSuitable(bo, ccdStrip);
        }
        if (bo instanceof PhotoObservation) {
            return isPoSuitable(bo, ccdStrip);
        }
        return isSuitable;
    }

    /**
     * Rejects windows at the CCD edge, missing windows and windows with missing samples. The first
     * matching check decides, and later checks are not evaluated.
     */
    private boolean isPoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {
        boolean isGood = true;
        if (PhotoObservationUtils.isWindowAtCcdEdge((PhotoObservation) bo, ccdStrip)) {
            isGood = false;
        } else if (PhotoObservationUtils.isMissingWindow((PhotoObservation) bo, ccdStrip)) {
            isGood = false;
        } else if (PhotoObservationUtils.hasMissingSamples((PhotoObservation) bo, ccdStrip)) {
            isGood = false;
        }
        return isGood;
    }

    /**
     * Applies the same rejections as for photo observations, plus two more. On SM strips it keeps
     * only the SM strip of the observation's field of view, taken from its transit id. It also
     * rejects any window that is not regular.
     */
    private boolean isAoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {
        boolean isSuitable = true;

        if ((ccdStrip.isSm()) && (CCD_STRIP.getSmStrip(TransitIdParser.getFovEnum(bo.getTransitId())) != ccdStrip)) {
            isSuitable = false;
        } else if (AstroObservationUtils.isWindowAtCcdEdge((AstroObservation) bo, ccdStrip)) {
            isSuitable = false;
        } else if (AstroObservationUtils.isMissingWindow((AstroObservation) bo, ccdStrip)) {
            isSuitable = false;
        } else if (AstroObservationUtils.hasMissingSamples((AstroObservation) bo, ccdStrip)) {
            isSuitable = false;
        } else if (!BasicObservationUtils.hasRegularWindow(bo, ccdStrip)) {
            isSuitable = false;
        }
        return isSuitable;
    }

    /**
     * Linear search that returns the first record whose strip and row numbers both match. Returns
     * null if the list is null or nothing matches.
     */
    private DeviceParam03 getTheDeviceParams(List<DeviceParam03> deviceParams, CCD_STRIP ccdStrip, CCD_ROW ccdRow) {
        if (deviceParams != null) {
            for (DeviceParam03 dParam : deviceParams) {
                if ((dParam.getCcdStrip() == ccdStrip.getCcdStripNumber())
                        && (dParam.getCcdRow() == ccdRow.getCcdRowNumber())) {
                    return dParam;
                }
            }
        }
        return null;
    }

    /**
     * On a GaiaException the trace is printed and the test goes on. The result is null if the
     * reader could not be created, otherwise the list created before the failure.
     */
    private List<DeviceParam03> getDeviceParams() {
        List<DeviceParam03> deviceParams = null;
        try {
            GbinReader<DeviceParam03> devParamsReader = GbinFactory.getGbinReader(DEVICE_PARAMS_FILE);
            deviceParams = new ArrayList<DeviceParam03>();
            devParamsReader.readAllToList(deviceParams);
            devParamsReader.close();
            LOGGER.info("Device Params size: " + deviceParams.size());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
        return deviceParams;
    }

    /**
     * Read failures fail the test through Assert.fail instead of returning null. The list is
     * sorted by transit, and its first and last entries give the AF1 TDI range that is logged.
     */
    private List<AstroObservation> getTheAstroObservations() {
        List<AstroObservation> astroObs = null;
        try {
            GbinReader<AstroObservation> astroReader = GbinFactory.getGbinReader(ASTRO_OBS_FILE);
            astroObs = new ArrayList<AstroObservation>();
            astroReader.readAllToList(astroObs);
            astroReader.close();
        } catch (GaiaException e) {
            Assert.fail(COULD_NOT_LOAD_TEST_DATA);
        }
        if (astroObs != null) {
            Collections.sort(astroObs, new ObservationComparatorByTransit());
            // OBMT in nanoseconds divided by Params.TDI_TO_NANOSEC gives a TDI line count; an
            // empty file makes get(0) throw IndexOutOfBoundsException.
            long af1minTdi = TransitIdParser.getAf1Obmt(astroObs.get(0)) / Params.TDI_TO_NANOSEC;
            long af1maxTdi = TransitIdParser.getAf1Obmt(astroObs.get(astroObs.size() - 1)) / Params.TDI_TO_NANOSEC;
            LOGGER.info("AstroObservations size: " + astroObs.size() + MIN_AF1_ACQ_TDI + af1minTdi + MAX_AF1_ACQ_TDI
                    + af1maxTdi);
            return astroObs;
        }
        throw new CalibrationToolsInvalidDataException(COULD_NOT_LOAD_TEST_DATA);
    }

    /**
     * Same pattern as the astro loader, applied to PhotoObservations.
     */
    private List<PhotoObservation> getThePhotoObservations() {
        List<PhotoObservation> photoObs = null;
        try {
            GbinReader<PhotoObservation> reader = GbinFactory.getGbinReader(PHOTO_OBS_FILE);
            photoObs = new ArrayList<>();
            reader.readAllToList(photoObs);
            reader.close();
        } catch (GaiaException e) {
            Assert.fail(COULD_NOT_LOAD_TEST_DATA);
        }
        if (photoObs != null) {
            Collections.sort(photoObs, new ObservationComparatorByTransit());
            long af1minTdi = TransitIdParser.getAf1Obmt(photoObs.get(0)) / Params.TDI_TO_NANOSEC;
            long af1maxTdi = TransitIdParser.getAf1Obmt(photoObs.get(photoObs.size() - 1)) / Params.TDI_TO_NANOSEC;
            LOGGER.info("PhotoObservations size: " + photoObs.size() + MIN_AF1_ACQ_TDI + af1minTdi + MAX_AF1_ACQ_TDI
                    + af1maxTdi);
            return photoObs;
        }
        throw new CalibrationToolsInvalidDataException(COULD_NOT_LOAD_TEST_DATA);
    }

    /**
     * Unlike the observation loaders, a failure here only prints the trace, so callers may receive
     * null.
     */
    private List<ObjectLogAFXP> getTheObjectLogsAfXp() {
        List<ObjectLogAFXP> objLogs = null;

        try {
            GbinReader<ObjectLogAFXP> objLogReader = GbinFactory.getGbinReader(OBJECT_LOG_TEST_FILE);
            objLogs = new ArrayList<ObjectLogAFXP>();
            objLogReader.readAllToList(objLogs);
            objLogReader.close();
            LOGGER.info("ObjectLogs size: " + objLogs.size());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
        return objLogs;
    }

    /**
     * Same lenient error handling as the object-log loader; null reaches the factory if the reader
     * cannot be created.
     */
    private List<AcShifts> getTheAcShifts() {
        List<AcShifts> shifts = null;

        try {
            GbinReader<AcShifts> acShiftsReader = GbinFactory.getGbinReader(AC_SHIFTS);
            shifts = new ArrayList<AcShifts>();
            acShiftsReader.readAllToList(shifts);
            acShiftsReader.close();
            LOGGER.info("Ac Shifts size: " + shifts.size());
        } catch (GaiaException e) {
            e.printStackTrace();
        }
        return shifts;
    }

    /**
     * Has no assertions. It logs transit ids that appear twice within either input, then the
     * transits present in only one of them.
     */
    @Test
    public void testInputData() {
        List<AstroObservation> astroObservations = getTheAstroObservations();
        List<ObjectLogAFXP> objectLogsAfXp = getTheObjectLogsAfXp();

        Set<Long> aoTransits = new HashSet<>();
        for (AstroObservation ao : astroObservations) {
            // Set.add returns false for an id already present, which marks a duplicate.
            if (!aoTransits.add(ao.getTransitId())) {
                LOGGER.error("Duplicate AstroObservation transit!! " + ao.getTransitId());
            }
        }

        Set<Long> objectLogTransits = new HashSet<>();
        for (ObjectLogAFXP objLog : objectLogsAfXp) {
            if (!objectLogTransits.add(objLog.getTransitId())) {
                LOGGER.error("Duplicate ObjectLogAFXP transit!! " + objLog.getTransitId());
            }
        }

        // The disjunction holds transit ids found in exactly one of the two sets, meaning
        // observations without an object log or object logs without an observation.
        Collection<?> disjunction = CollectionUtils.disjunction(aoTransits, objectLogTransits);
        LOGGER.info("Disjunction Size: " + disjunction.size() + " Contents: " + disjunction);
    }

    /**
     * Vo counterpart of getTheAstroObservations, with the same failure handling and AF1 TDI range
     * logging.
     */
    private List<AstroObservationVo> getTheAstroObservationVos() {
        List<AstroObservationVo> astroObs = null;
        try {
            GbinReader<AstroObservationVo> astroReader = GbinFactory.getGbinReader(ASTRO_OBS_VO_FILE);
            astroObs = new ArrayList<AstroObservationVo>();
            astroReader.readAllToList(astroObs);
            astroReader.close();
        } catch (GaiaException e) {
            Assert.fail(COULD_NOT_LOAD_TEST_DATA);
        }
        if (astroObs != null) {
            Collections.sort(astroObs, new ObservationComparatorByTransit());
            long af1minTdi = TransitIdParser.getAf1Obmt(astroObs.get(0)) / Params.TDI_TO_NANOSEC;
            long af1maxTdi = TransitIdParser.getAf1Obmt(astroObs.get(astroObs.size() - 1)) / Params.TDI_TO_NANOSEC;
            LOGGER.info(
                    "AstroObservationVos size: " + astroObs.size() + MIN_AF1_ACQ_TDI + af1minTdi + MAX_AF1_ACQ_TDI + af1maxTdi);
            return astroObs;
        }
        throw new CalibrationToolsInvalidDataException(COULD_NOT_LOAD_TEST_DATA);
    }

    /**
     * Vo counterpart of getThePhotoObservations, read from the Vo file.
     */
    private List<PhotoObservationVo> getThePhotoObservationVos() {
        List<PhotoObservationVo> photoObs = null;
        try {
            GbinReader<PhotoObservationVo> reader = GbinFactory.getGbinReader(PHOTO_OBS_VO_FILE);
            photoObs = new ArrayList<>();
            reader.readAllToList(photoObs);
            reader.close();
        } catch (GaiaException e) {
            Assert.fail(COULD_NOT_LOAD_TEST_DATA);
        }
        if (photoObs != null) {
            Collections.sort(photoObs, new ObservationComparatorByTransit());
            long af1minTdi = TransitIdParser.getAf1Obmt(photoObs.get(0)) / Params.TDI_TO_NANOSEC;
            long af1maxTdi = TransitIdParser.getAf1Obmt(photoObs.get(photoObs.size() - 1)) / Params.TDI_TO_NANOSEC;
            LOGGER.info(
                    "PhotoObservationVos size: " + photoObs.size() + MIN_AF1_ACQ_TDI + af1minTdi + MAX_AF1_ACQ_TDI + af1maxTdi);
            return photoObs;
        }
        throw new CalibrationToolsInvalidDataException("Could not load data!");
    }

}
