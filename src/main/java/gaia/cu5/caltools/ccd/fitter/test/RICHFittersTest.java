/*
 * End-to-end test that fits CCD health, charge injection and charge release libraries from RICH
 * calibrator observations in a local test dataset. init loads properties and, if the data
 * directory exists, indexes the GBIN files of each device by approximate start OBMT. Each fit
 * helper then queries those timelines over a revolution window, keeps only records whose AF1 OBMT
 * falls inside it, and passes them device by device to its fitter. The CH library is fitted first
 * and fed to the CI fit, while the CR fit runs on its own. With no data directory, init returns
 * early and runTests returns without asserting.
 */
package gaia.cu5.caltools.ccd.fitter.test;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.fitter.CIFitter;
import gaia.cu5.caltools.ccd.fitter.CRFitter;
import gaia.cu5.caltools.ccd.fitter.DSFitter;
import gaia.cu5.caltools.ccd.processor.CHUpdateProcessor;
import gaia.cu5.caltools.ccd.util.CrBackgroundLibraryValidator;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RICHFittersTest extends CalibrationToolsTestCase {

  protected static final Logger LOGGER = LoggerFactory.getLogger(RICHFittersTest.class);

  /**
   * Keyed by device, each timeline maps approximate start OBMT to file; these stay null when the
   * test data are absent.
   */
  private static Map<Device, FastTimeLine<File>> obsFileTimeLineByDevice;
  private static Map<Device, FastTimeLine<File>> ciObsFileTimeLineByDevice;
  /**
   * Set by init and read by runTests; false means the timelines were never built.
   */
  private static boolean testDataPresent;

  @BeforeClass
  public static void init() throws GaiaException {

    PropertyLoader.load("conf/calibrationtools.properties");
    PropertyLoader.load();
    PropertyLoader.setProperty("gaia.cu1.tools.util.solutionid.inputdata.InputDataTracker.enabled", "false");

    final String testDataDirPath = "utds" + File.separator + RICHFittersTest.class.getPackage().getName() + "." + RICHFittersTest.class.getSimpleName();

    // A missing directory does not fail the class: init just logs and returns, leaving the
    // timelines null.
    testDataPresent = new File(testDataDirPath).exists();
    if (!testDataPresent) {
      LOGGER.warn("The test data directory " + testDataDirPath + " does not exist - see syncUtds target.");
      return;
    }

    // Points the GBin store data provider at the CDB extract inside the test data directory, so
    // the fitters' data-provider lookups read from it.
    PropertyLoader.setProperty("gaia.cu1.tools.data.GenericDataProvider", "gaia.cu1.tools.data.GBinStoreDataProvider");
    String cdbDirPath = testDataDirPath + File.separator + "CDB_EXTRACT_OPS_03Aug2016";
    PropertyLoader.setProperty("gaia.cu1.tools.data.GBinStoreDataProvider.storeLocation", cdbDirPath);

    LOGGER.info("Mapping observation files by OBMT and device...");
    final String obsPath = testDataDirPath + File.separator + "RICH_OBSERVATIONS";
    obsFileTimeLineByDevice = getFileTimeLineByDevice(new File(obsPath));

    LOGGER.info("Mapping CI observation files by OBMT and device...");
    // A separate directory is indexed for the CI fit, whose window spans revolutions 3000 to 3100
    // instead of 3000 to 3010.
    final String ciObsPath = testDataDirPath + File.separator + "/RICH_OBSERVATIONS_CI_3000_3100";
    ciObsFileTimeLineByDevice = getFileTimeLineByDevice(new File(ciObsPath));
  }

  @Test
  public void runTests() throws GaiaException {

    if (!testDataPresent) {
      // for now just warn
      LOGGER.warn("Test dataset is not present - skipping tests.");
      if (true) {
        return;
      }
    }

    // The CH library is fitted first because fitCILib takes it as input.
    CcdHealthLibrary chLib = fitCHLib();
    Assert.assertTrue("CcdHealthLibrary has bad autoStatus", chLib.getAutoQualificationStatus() == ODCQualificationStatus.GOOD);

    // The returned CI library is not asserted; this step only has to finish without an exception.
    fitCILib(chLib);

    CrBackgroundLibrary crLib = fitCRLib();
    Assert.assertTrue("CrBackgroundLibrary has bad autoStatus", crLib.getAutoQualificationStatus() == ODCQualificationStatus.GOOD);
    // Damage parameter errors are zeroed before validation; the validator object is then
    // discarded, so any check it makes happens in its constructor.
    for (CrBackgroundRecordDt rec : crLib.getCrBackgroundRecords()) {
      rec.setDamageParamErr(0.0f);
    }
    new CrBackgroundLibraryValidator(crLib, false);

  }

  private CcdHealthLibrary fitCHLib() throws GaiaException {
    // Revolutions 3000 to 3010 are converted to approximate OBMT nanoseconds, and the same bounds
    // filter both files and records.
    long jobStart = TimeUtil.getApproxObmtNsFromRev(3000);
    long jobEnd = TimeUtil.getApproxObmtNsFromRev(3010);

    DSFitter fitter = new DSFitter(jobStart, jobEnd);

    for (Device dev : LibraryUtil.getSmAfXpDevices()) {
      // The file query is coarse, so each record is filtered again by its own AF1 OBMT, with both
      // bounds inclusive.
      List<File> obsFiles = obsFileTimeLineByDevice.get(dev).queryRange(jobStart, jobEnd);
      List<RICHCalibrator> observations = new ArrayList<>();
      for (File obsFile : obsFiles) {
        List<RICHCalibrator> recs = IOUtil.readGbin(obsFile, RICHCalibrator.class);
        for (RICHCalibrator rec : recs) {
          long obmt = TransitIdParser.getAf1Obmt(rec.getTransitId(), 0L);
          if (obmt >= jobStart && obmt <= jobEnd) {
            observations.add(rec);
          }
        }
      }
      LOGGER.info("Fitting CH for " + dev.getCcdRow() + " " + dev.getCcdStrip());
      fitter.fitDevice(dev.getCcdRow(), dev.getCcdStrip(), observations);
    }

    // The return value is ignored; only the call itself matters here.
    fitter.getHotColumnData();

    CcdHealthLibrary chLib = fitter.getIDUCcdHealthLib();

    LOGGER.info("Returning CCD health library...");

    // The fitted library passes through the processor's steps in this order, and the test returns
    // the processor's next library rather than the fitter's raw output.
    CHUpdateProcessor chUpdateProcessor = new CHUpdateProcessor();
    chUpdateProcessor.addLibrary(chLib);
    chUpdateProcessor.getHotColumnInfo();
    chUpdateProcessor.processGates();
    chUpdateProcessor.getRichCalMargin();
    chUpdateProcessor.moreSnapshotsAvailable();

    return chUpdateProcessor.getNextLibrary();
  }

  private CiAcProfileLibrary fitCILib(CcdHealthLibrary chLib) throws GaiaException {
    long jobStart = TimeUtil.getApproxObmtNsFromRev(3000);
    long jobEnd = TimeUtil.getApproxObmtNsFromRev(3100);

    List<CcdHealthLibrary> chLibs = new ArrayList<>();
    chLibs.add(chLib);

    CIFitter fitter = new CIFitter(jobStart);

    for (Device dev : LibraryUtil.getSmAfXpDevices()) {
      List<RICHCalibrator> observations = new ArrayList<>();
      // SM devices get an empty observation list, but fitDevice is still called for them, so every
      // device reaches the fitter.
      if (!dev.getCcdStrip().isSm()) {
        List<File> obsFiles = ciObsFileTimeLineByDevice.get(dev).queryRange(jobStart, jobEnd);
        for (File obsFile : obsFiles) {
          List<RICHCalibrator> recs = IOUtil.readGbin(obsFile, RICHCalibrator.class);
          for (RICHCalibrator rec : recs) {
            long obmt = TransitIdParser.getAf1Obmt(rec.getTransitId(), 0L);
            if (obmt >= jobStart && obmt <= jobEnd) {
              observations.add(rec);
            }
          }
        }
      }

      LOGGER.info("Fitting CI for " + dev.getCcdRow() + " " + dev.getCcdStrip());
      fitter.fitDevice(dev.getCcdRow(), dev.getCcdStrip(), observations);
    }

    LOGGER.info("Returning CI library...");

    return fitter.getIDUCiAcLib();
  }

  private CrBackgroundLibrary fitCRLib() throws GaiaException {
    long jobStart = TimeUtil.getApproxObmtNsFromRev(3000);
    long jobEnd = TimeUtil.getApproxObmtNsFromRev(3010);

    // Unlike DSFitter, CRFitter is built from the window start alone; the end bound only filters
    // observations below.
    CRFitter fitter = new CRFitter(jobStart);

    for (Device dev : LibraryUtil.getSmAfXpDevices()) {
      List<File> obsFiles = obsFileTimeLineByDevice.get(dev).queryRange(jobStart, jobEnd);
      List<RICHCalibrator> observations = new ArrayList<>();
      for (File obsFile : obsFiles) {
        List<RICHCalibrator> recs = IOUtil.readGbin(obsFile, RICHCalibrator.class);
        for (RICHCalibrator rec : recs) {
          long obmt = TransitIdParser.getAf1Obmt(rec.getTransitId(), 0L);
          if (obmt >= jobStart && obmt <= jobEnd) {
            observations.add(rec);
          }
        }
      }
      LOGGER.info("Fitting CR for " + dev.getCcdRow() + " " + dev.getCcdStrip());
      fitter.fitDevice(dev.getCcdRow(), dev.getCcdStrip(), observations);
    }

    LOGGER.info("Returning CR library...");
    return fitter.getIDUCrBackgroundLib();
  }

  // TODO perhaps this could also be placed in IOUtils

  /**
   * Get a {@code Map<Device, FastTimeLine<File>>} for the GBIN files in the specified directory {@code gbinDir}. Each gbin file shall contain one and only one {@code Device}, i.e. it is not possible
   * that one gbin file contains both {@code Device.AF2_11_2} and {@code Device.AF2_11_3}, it must contain one or the other. The parsing of the file name into {@code startObmtNs} values is currently
   * crude and relies on the conventions used in SIPTs.
   *
   *
   * @param gbinDir
   * @return the file time line for each device that has at least one file
   * @throws GaiaInvalidDataException
   */
  private static Map<Device, FastTimeLine<File>> getFileTimeLineByDevice(File gbinDir) throws GaiaInvalidDataException {
    // Searches subdirectories recursively and takes only files with the gbin extension.
    Collection<File> files = FileUtils.listFiles(gbinDir, new String[] { "gbin" }, true);

    // sortedMap of startObmtNs -> File, by device
    Map<Device, SortedMap<Long, File>> mapByDev = new EnumMap<>(Device.class);
    // Pre-filling an empty TreeMap for each device lets the file loop call get(dev).put without a
    // null check and keeps each device's files ordered by start OBMT.
    for (Device dev : LibraryUtil.getSmAfXpDevices()) {
      mapByDev.put(dev, new TreeMap<Long, File>());
    }

    for (File file : files) {
      // The name is split on dots: field 1 is the base revolution, field 2 before any '-' is a
      // second count, and fields 4 and 5 hold the row and strip after their R and S prefixes.
      String[] split = file.getName().split("\\.");

      // TODO approxStartRev is hacky as heck
      int startRevBase = Integer.parseInt(split[1]);
      String startSecStr = split[2].split("-")[0];
      int startSec = Integer.parseInt(startSecStr);

      // Seconds become a fraction of a revolution; for example, base 3000 with 10800 seconds gives
      // 3000 + 10800/21600 = 3000.5.
      double startRev = startRevBase + (startSec / 21600.0);

      long startObmtNs = TimeUtil.getApproxObmtNsFromRev(startRev);

      CCD_ROW ccdRow = CCD_ROW.getCcdRow(Integer.parseInt(split[4].replace("R", "")));
      CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer.parseInt(split[5].replace("S", "")));

      Device dev = Device.of(ccdRow, ccdStrip);

      // Two files of one device with the same computed start OBMT collide, and the later file in
      // listing order replaces the earlier one.
      mapByDev.get(dev).put(startObmtNs, file);
    }

    Map<Device, FastTimeLine<File>> ftlsByDev = new EnumMap<>(Device.class);
    for (Device dev : LibraryUtil.getSmAfXpDevices()) {
      // Devices with no files get no timeline, so callers get null from get for them.
      if (!mapByDev.get(dev).isEmpty()) {
        ftlsByDev.put(dev, new FastTimeLine<File>(mapByDev.get(dev)));
      }
    }

    return ftlsByDev;
  }

}
