/*
 * Reads validation data for bias non-uniformity offset recovery from gbin files: astro or photo
 * observations, AFXP object logs, AC shifts and device parameters. It builds a manager through
 * BiasNonUniformityFactory and then walks every transmitted sample of each suitable window. For
 * each sample it requires that an offset exists for the sample's AC position and that the sample
 * plus that offset stays above zero. Each recovery test follows the same order: install the custom
 * CDB, load the data, collect the TDI lines to ignore, then call the shared checking method.
 * Whether a window counts as suitable depends on whether the observation is astrometric or
 * photometric.
 */
package gaia.cu5.caltools.biasnonuniformity.manager.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.asd.handler.AcShiftsHandler;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.handler.objectlog.astroPhoto.test.BiasNuAfXpHandlerTest;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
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
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiasNuManagerTest extends CalibrationToolsTestCase {

  /**
   * Relative path, resolved against the working directory, so the data/test/PEMNU tree must be
   * reachable from where the tests run.
   */
  private static final String ROOT_PATH = "data" + File.separator + "test" + File.separator
      + "PEMNU";
  private static final String ROOT_CAL_PATH = ROOT_PATH + File.separator + "Calibration";
  private static final String ROOT_VAL_PATH = ROOT_PATH + File.separator + "VAL";

  private static final File DEVICE_PARAMS_FILE = new File(ROOT_CAL_PATH + File.separator
      + "DeviceParam03Model.gbin");

  private static final Logger LOGGER = LoggerFactory
      .getLogger(BiasNuAfXpHandlerTest.class);
  private static final File OBJECT_LOG_TEST_FILE = new File(ROOT_VAL_PATH + File.separator
      + "ObjectLogAFXP.gbin");
  private static final File ASTRO_OBS_FILE = new File(ROOT_VAL_PATH + File.separator
      + "AstroObservations_1716.gbin");
  private static final File PHOTO_OBS_FILE = new File(ROOT_VAL_PATH + File.separator
      + "PhotoObservations_1716.gbin");
  private static final File AC_SHIFTS = new File(ROOT_VAL_PATH + File.separator
      + "AcShifts.gbin");

  /**
   * Custom CDB directory handed to setUpTheCustomCdb at the start of each recovery test.
   */
  public final static String CDB = ROOT_VAL_PATH + File.separator + "cdb";
  private static final String MAX_AF1_ACQ_TDI = " MaxAf1AcqTdi: ";
  private static final String MIN_AF1_ACQ_TDI = " MinAf1AcqTdi: ";
  private static final String COULD_NOT_LOAD_TEST_DATA = "Could not load test data!";

  @Test
  public void testBiasNuHandlerOffsetRecoverySMAF()
      throws GaiaException, InterruptedException {

    // Installs the validation CDB before any observation is loaded or the manager is built.
    CalibrationToolsTestCase.setUpTheCustomCdb(CDB);

    // Running SM and AF offset recovery for ROW2
    final CCD_ROW ccdRowToTest = CCD_ROW.ROW2;
    // Nominal SM strips come first, then the AF strips of ROW2. isAoSuitable later accepts only
    // the SM strip that matches an observation's FOV, so for each observation only one SM strip is
    // checked.
    final CCD_STRIP[] stripsToProcess = (CCD_STRIP[]) ArrayUtils
        .addAll(CCD_ROW.getNominalSmStrips(), ccdRowToTest.getAfStrips());

    List<AstroObservation> aos = getTheAstroObservations();
    Collection<ObjectLogAFXP> objLogs = getTheObjectLogsAfXp();
    // Built from all observations before checking starts. A TDI line covered by an unsuitable
    // window in any listed strip is skipped for every observation, not only for the one that owns
    // that window.
    Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromBOs(aos, stripsToProcess);
    Collection<AcShifts> acShifts = getTheAcShifts();

    List<DeviceParam03> deviceParams = getDeviceParams();

    testBiasNuHandlerOffsetRecovery(aos, objLogs, deviceParams, tdiLinesToIgnore,
        acShifts, stripsToProcess, ccdRowToTest);
  }

  /**
   * Runs the same check as the SM/AF test, but on photo observations and the XP strips of ROW2.
   */
  @Ignore
  @Test
  public void testBiasNuHandlerOffsetRecoveryXP()
      throws GaiaException, InterruptedException {

    CalibrationToolsTestCase.setUpTheCustomCdb(CDB);

    // Running XP offset recovery for ROW2
    final CCD_ROW ccdRowToTest = CCD_ROW.ROW2;
    final CCD_STRIP[] stripsToProcess = ccdRowToTest.getXpStrips();

    List<PhotoObservation> pos = getThePhotoObservations();
    Collection<ObjectLogAFXP> objLogs = getTheObjectLogsAfXp();
    Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromBOs(pos, stripsToProcess);
    Collection<AcShifts> acShifts = getTheAcShifts();

    List<DeviceParam03> deviceParams = getDeviceParams();

    testBiasNuHandlerOffsetRecovery(pos, objLogs, deviceParams, tdiLinesToIgnore,
        acShifts, stripsToProcess, ccdRowToTest);
  }

  /**
   * Shared check used by both recovery tests. It sorts basicObs in place, so the caller must pass
   * a mutable list. It stops at the first AC position whose offset is null, or at the first sample
   * whose corrected value is not positive, by calling Assert.fail. deviceParams must be non-null
   * because it is converted to an array.
   */
  public void testBiasNuHandlerOffsetRecovery(
      List<? extends gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation> basicObs,
      Collection<ObjectLogAFXP> objLogs, List<DeviceParam03> deviceParams,
      Set<Long> tdiLinesToIgnore, Collection<AcShifts> acShifts,
      CCD_STRIP[] stripsToProcess, CCD_ROW ccdRowToProcess) throws GaiaException {
    // Create the NU Lib with device parameters for the test
    BiasNUCalibrationLibrary nuLib = new BiasNUCalibrationLibraryImpl();
    // The single library gets an OBMT start time of 0 and is the only entry in the list given to
    // the factory.
    nuLib.setObmtStartTime(0L);
    nuLib.setDeviceParameters(deviceParams.toArray(new DeviceParam03[] {}));

    List<BiasNUCalibrationLibrary> nuLibs = new ArrayList<>();
    nuLibs.add(nuLib);

    // Do the set up, create the manager
    BiasNuManager<DeviceParam03> biasNuManager = BiasNonUniformityFactory
        .getNewBiasNuManager(nuLibs, objLogs, acShifts, false);
    // A separate handler over the same AC shifts. Its shift value is used only in the diagnostic
    // log when an offset is missing.
    AcShiftsHandler acShiftsHandler = new AcShiftsHandler(acShifts);

    // Puts the observations in transit order before the manager is queried.
    Collections.sort(basicObs, new ObservationComparatorByTransit());

    // Now Do the test
    LOGGER.info("Starting to process ");
    long tdiLinesCount = 0;
    final long start = System.currentTimeMillis();

    for (gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation bo : basicObs) {
      for (final CCD_STRIP ccdStrip : stripsToProcess) {
        if (isBoSuitable(bo, ccdStrip)) {
          // Integer division truncates the AF1 acquisition OBMT to whole TDI periods. The lookup
          // below multiplies it back to nanoseconds, so the time it passes is rounded down to a
          // TDI boundary.
          long af1AcqTdi = BasicObservationUtils.getAf1AcqObmt(bo)
              / Params.TDI_TO_NANOSEC;

          FOV fov = TransitIdParser.getFovEnum(bo.getTransitId());
          short acShiftsOffset = acShiftsHandler.getAcShift(fov, ccdRowToProcess,
          ccdStrip, af1AcqTdi * TimeUtil.TDI_TO_NANOSEC);

          SwsInfo swsInfo = BasicObservationUtils.getSwsInfo(bo, ccdStrip);

          long[] alTransmittedWindow =
              BasicObservationUtils.getWindowAlCoords(bo, ccdStrip,
                  SamplingStrategy.TRANSMITTED, swsInfo);
          int[] stripSamples = BasicObservationUtils.getSamples(bo, ccdStrip);

          int numSamplesAc = swsInfo.getAcSamples();
          int numOfSamples;
          // For strips where isAf29 holds, the AL sample count depends on whether the window is
          // wide. Other strips use the fixed count from the SWS info.
          if (ccdStrip.isAf29()) {
            numOfSamples = swsInfo.getAlSamples(BasicObservationUtils.hasWideWindow(bo, ccdStrip));
          } else {
            numOfSamples = swsInfo.getAlSamples();
          }

          short[][] transmittedWindowAcShape =
              BasicObservationUtils.getTransmittedWindowAcShape(bo, ccdStrip, swsInfo);

          // Each AL sample begins at the window's first transmitted TDI plus whole hardware sample
          // sizes. For example, with a start of 1000 and an AL hardware sample size of 2, alIndex
          // 3 gives alTdi 1006.
          for (int alIndex = 0; alIndex < numOfSamples; alIndex++) {
            long alTdi = alTransmittedWindow[0] + (alIndex * swsInfo.getAlHwSampleSize());

            // Only the first TDI line of each AL sample is tested against the ignore set.
            if (!tdiLinesToIgnore.contains(alTdi)) {
              short[] acCoords = transmittedWindowAcShape[alIndex];

              // The returned map is keyed by AC position, and only element 0 of each value array
              // is checked below.
              Map<Short, Double[]> offsets =
                  biasNuManager.getBiasNuOffSetMapForTdiLine(
                      BasicObservationUtils.getDevice(bo, ccdStrip, swsInfo), alTdi);
              // Counts only lines actually queried. This count is the denominator of the timing
              // figure at the end.
              tdiLinesCount += 1;

              for (int acIndex = 0; acIndex < numSamplesAc; acIndex++) {
                // AC position is the window's first AC coordinate plus whole hardware sample
                // sizes, cast to short. For example, 100 plus acIndex 2 times a size of 12 gives
                // 124.
                short acPos =
                    (short) (acCoords[0] + (acIndex * swsInfo.getAcHwSampleSize()));
                // Samples are stored AL-major, one row of numSamplesAc per AL sample. With 12 AC
                // samples, alIndex 1 and acIndex 3 read element 15.
                int sample = stripSamples[acIndex + (alIndex * numSamplesAc)];

                // An AC position absent from the map is only logged. Only a present key with a
                // null first value fails the test.
                if (offsets.get(acPos) == null) {
                  LOGGER.info("Skipping null AC position: " + acPos);

                } else {

                  // When the first value is null, the AC-shift, window-shape and transit details
                  // are logged before failing, to help trace why that position received no offset.
                  Double offset = offsets.get(acPos)[0];
                  if (offset == null) {
                    LOGGER.info("Offsets: " + offsets);
                    LOGGER.info("Requested AcPos: " + acPos);
                    LOGGER.info("AcShifts: " + acShiftsOffset);
                    LOGGER.info("AcCoords : " + ArrayUtils.toString(acCoords));
                    LOGGER.info("Af1 AcCoord: "
                        + TransitIdParser.getAf1AcCoord(bo.getTransitId()));
                    LOGGER.info(
                        "isWide: " + BasicObservationUtils.hasWideWindow(bo, ccdStrip));
                    LOGGER.info("Shapes: " + Arrays
                        .toString(BasicObservationUtils.getShapes(bo, ccdStrip)));
                    // Lists the manager's commands for this TDI line on the device formed by the
                    // tested row and the current strip, each logged with its transit id.
                    List<Command> commandsForTdiLine =
                        biasNuManager.getCommandsForTdiLine(Device.of(ccdRowToProcess, ccdStrip), alTdi);
                    for (Command c : commandsForTdiLine) {
                       LOGGER.info("Command: Transit: " + c.getTransiId() + " | " + c);
                    }
                    LOGGER.info("Observation Transit: " + bo.getTransitId());
                    Assert.fail("Bad AcPosition! ");

                  } else if ((sample + offset) <= 0) {
                    LOGGER.info("Sample: " + sample);
                    LOGGER.info("Offset: " + offset);
                    Assert.fail("Bad offset! ");
                  }
                }
              }
            }
          }
        }
      }
    }

    final long end = System.currentTimeMillis();
    final long timeTaken = end - start;
    // If no line was queried, this divides by zero in floating point and logs NaN or Infinity
    // instead of throwing. The per-strip average then divides again by the number of strips.
    final double timeTakenPerLine = ((double) timeTaken) / tdiLinesCount;
    LOGGER.info("Processed " + basicObs.size());
    LOGGER.info("Time taken to serve " + tdiLinesCount + " tdi lines (strips "
        + Arrays.toString(stripsToProcess) + ") was " + timeTaken
        + " ms ( average of " + (timeTakenPerLine / stripsToProcess.length)
        + " ms per tdi line per strip)");
  }

  /**
   * Logs duplicate transit ids within the astro observations and within the object logs, and logs
   * the symmetric difference of the two transit sets. It makes no assertions, so it never fails on
   * mismatched data.
   */
  @Test
  public void testInputData() {
    List<AstroObservation> astroObservations = getTheAstroObservations();
    List<ObjectLogAFXP> objectLogsAfXp = getTheObjectLogsAfXp();

    Set<Long> aoTransits = new HashSet<>();
    for (AstroObservation ao : astroObservations) {
      if (!aoTransits.add(ao.getTransitId()))
        LOGGER.error("Duplicate AstroObservation transit!! " + ao.getTransitId());
    }

    Set<Long> objectLogTransits = new HashSet<>();
    for (ObjectLogAFXP objLog : objectLogsAfXp) {
      if (!objectLogTransits.add(objLog.getTransitId()))
        LOGGER.error("Duplicate ObjectLogAFXP transit!! " + objLog.getTransitId());
    }

    // The disjunction holds the transits present in exactly one of the two sets.
    Collection<?> disjunction = CollectionUtils.disjunction(aoTransits, objectLogTransits);
    LOGGER.info(
        "Disjunction Size: " + disjunction.size() + " Contents: " + disjunction);
  }

  /**
   * For every unsuitable observation and strip pair, adds each TDI line of the transmitted window,
   * inclusive at both ends. A window spanning 500 to 511 adds 12 lines. The set absorbs lines
   * shared by overlapping windows.
   */
  protected Set<Long> getTdiLinesToIgnoreFromBOs(
      List<? extends BasicObservation> basicObs, CCD_STRIP[] stripsToCheck)
      throws GaiaException {
    Set<Long> tdiLinesToIgnore = new HashSet<>();
    for (BasicObservation ao : basicObs) {
      for (final CCD_STRIP ccdStrip : stripsToCheck) {
        if (!isBoSuitable(ao, ccdStrip)) {
          long[] windowAlCoord = BasicObservationUtils.getWindowAlCoords(ao, ccdStrip,
              SamplingStrategy.TRANSMITTED);
          for (long i = windowAlCoord[0]; i <= windowAlCoord[1]; i++) {
            tdiLinesToIgnore.add(i);
          }
        }
      }
    }

    return tdiLinesToIgnore;
  }

  /**
   * Chooses the suitability rule by runtime type. Observations that are neither astro nor photo
   * are always treated as suitable.
   */
  private boolean isBoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {
    boolean isSuitable = true;

    if (bo instanceof AstroObservation) {
      return isAoSuitable(bo, ccdStrip);

    } else if (bo instanceof PhotoObservation) {
      return isPoSuitable(bo, ccdStrip);
    }
    return true;
  }

  /**
   * Util method to decide if a PhotoObservation is suitable to check for bias NU offsets
   *
   * @param bo
   * @param ccdStrip
   */
  private boolean isPoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {

    boolean isSuitable = true;
    if (PhotoObservationUtils.isWindowAtCcdEdge((PhotoObservation) bo, ccdStrip)) {
      isSuitable = false;

    } else if (PhotoObservationUtils.isMissingWindow((PhotoObservation) bo, ccdStrip)) {
      isSuitable = false;

    } else if (PhotoObservationUtils.hasMissingSamples((PhotoObservation) bo, ccdStrip)) {
      isSuitable = false;
    }
    return isSuitable;
  }

  /**
   * Util method to decide if an AstroObservation is suitable to check for bias NU offsets
   *
   * @param bo
   * @param ccdStrip
   */
  private boolean isAoSuitable(BasicObservation bo, CCD_STRIP ccdStrip) {

    // An SM strip counts only if it is the SM strip of the FOV encoded in the transit id. Edge,
    // missing-window and missing-sample checks are reached only when that test passes.
    boolean isGood = true;
    if (ccdStrip.isSm() && CCD_STRIP.getSmStrip(TransitIdParser.getFovEnum(bo.getTransitId())) != ccdStrip) {
      // This SM strip was not used in this observation, so it is missing!
      isGood = false;

    } else if (AstroObservationUtils.isWindowAtCcdEdge((AstroObservation) bo, ccdStrip)) {
      isGood = false;

    } else if (AstroObservationUtils.isMissingWindow((AstroObservation) bo, ccdStrip)) {
      isGood = false;

    } else if (AstroObservationUtils.hasMissingSamples((AstroObservation) bo, ccdStrip)) {
      isGood = false;
    }

    return isGood;
  }

  /**
   * Loads the device parameters from the test file
   */
  private List<DeviceParam03> getDeviceParams() {
    // Returns null when reading fails, after printing the stack trace. The reader is closed only
    // on the success path.
    List<DeviceParam03> deviceParams = null;

    try {
      GbinReader<DeviceParam03> devParamsReader =
          GbinFactory.getGbinReader(DEVICE_PARAMS_FILE);
      deviceParams = new ArrayList<>();
      devParamsReader.readAllToList(deviceParams);
      devParamsReader.close();

      LOGGER.info("Device Params size: " + deviceParams.size());

    } catch (GaiaException e) {
      e.printStackTrace();
    }
    return deviceParams;
  }

  private List<AstroObservation> getTheAstroObservations() {
    List<AstroObservation> astroObs = null;
    try {
      GbinReader<AstroObservation> astroReader =
          GbinFactory.getGbinReader(ASTRO_OBS_FILE);
      astroObs = new ArrayList<>();
      astroReader.readAllToList(astroObs);
      astroReader.close();

    } catch (GaiaException e) {
      // Assert.fail throws, so a read failure ends the test here.
      Assert.fail(COULD_NOT_LOAD_TEST_DATA);
    }

    if (astroObs != null) {
      // After sorting by transit, the first and last elements give the AF1 TDI range that is
      // logged. get(0) requires the file to hold at least one observation.
      Collections.sort(astroObs, new ObservationComparatorByTransit());
      // The AF1 OBMT is derived from the transit id and truncated to whole TDI periods.
      long af1minTdi = TransitIdParser.getAf1Obmt(astroObs.get(0)) / Params.TDI_TO_NANOSEC;
      long af1maxTdi = TransitIdParser.getAf1Obmt(astroObs.get(astroObs.size() - 1)) / Params.TDI_TO_NANOSEC;

      LOGGER.info("AstroObservations size: " + astroObs.size() + MIN_AF1_ACQ_TDI
          + af1minTdi + MAX_AF1_ACQ_TDI + af1maxTdi);
      return astroObs;
    }

    throw new CalibrationToolsInvalidDataException(COULD_NOT_LOAD_TEST_DATA);
  }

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
      // Mirrors the astro loader: sorted by transit, with the first and last AF1 times logged in
      // TDI units.
      Collections.sort(photoObs, new ObservationComparatorByTransit());
      long af1minTdi = TransitIdParser.getAf1Obmt(photoObs.get(0)) / Params.TDI_TO_NANOSEC;
      long af1maxTdi =
          TransitIdParser.getAf1Obmt(photoObs.get(photoObs.size() - 1)) / Params.TDI_TO_NANOSEC;

      LOGGER.info("PhotoObservations size: " + photoObs.size() + MIN_AF1_ACQ_TDI + af1minTdi
          + MAX_AF1_ACQ_TDI + af1maxTdi);
      return photoObs;
    }

    throw new CalibrationToolsInvalidDataException(COULD_NOT_LOAD_TEST_DATA);
  }

  /**
   * Public and static so other tests can load the same object logs. It returns null on a read
   * failure instead of failing the test.
   */
  public static List<ObjectLogAFXP> getTheObjectLogsAfXp() {
    List<ObjectLogAFXP> objLogs = null;
    try {
      GbinReader<ObjectLogAFXP> objLogReader =
          GbinFactory.getGbinReader(OBJECT_LOG_TEST_FILE);
      objLogs = new ArrayList<>();
      objLogReader.readAllToList(objLogs);
      objLogReader.close();

      LOGGER.info("ObjectLogs size: " + objLogs.size());

    } catch (GaiaException e) {
      e.printStackTrace();
    }

    return objLogs;
  }

  /**
   * Loads every AcShifts record into one list. Like the object-log loader, it prints the stack
   * trace and returns null if reading fails.
   */
  public static List<AcShifts> getTheAcShifts() {
    List<AcShifts> shifts = null;
    try {
      GbinReader<AcShifts> reader = GbinFactory.getGbinReader(AC_SHIFTS);
      shifts = new ArrayList<>();
      reader.readAllToList(shifts);
      reader.close();

      LOGGER.info("Ac Shifts size: " + shifts.size());

    } catch (GaiaException e) {
      e.printStackTrace();
    }

    return shifts;
  }

}
