/*
 * Runs NUUpdateProcessor over calibrator files for revolutions 1100 to 1103 and asserts that every
 * library it emits is qualified GOOD. It first builds a non-nominal CI filter from CDB CI
 * parameters for all rows. It then loads a reference NU library and clears the AF1 intra-TDI
 * offset LUTs. For each device the processor needs setDevice, then addCalibrators for each file,
 * then fitDevice. Once all devices are fitted, libraries are drained with moreSnapshotsAvailable
 * and getNextLibrary.
 */
package gaia.cu5.caltools.biasnonuniformity.processor.test;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibrator;
import gaia.cu5.caltools.biasnonuniformity.processor.NUUpdateProcessor;
import gaia.cu5.caltools.ccd.util.NonNominalCiParamFilter;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class NUUpdateProcessorTest extends CalibrationToolsTestCase {


  /**
   * Load the needed properties
   */
  @BeforeClass
  public static void init() {
    PropertyLoader.load("conf/calibrationtools.properties");
    PropertyLoader.load();
    CalibrationToolsTestCase.setUpTheDefaultCdb();
  }
  
  @Test
  public void runTests() throws GaiaException {

    // get the CIs
    CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();
    List<CiParam> cis = new ArrayList<>();
    for (CCD_ROW ccdRow : CCD_ROW.values()) {
      // Each row's CI parameters are requested from revolution 300 with Long.MAX_VALUE as the end,
      // leaving the range open-ended.
      cis.addAll(cdbManager.getVpuParameter(CiParam.class, ccdRow, TimeUtil.getApproxObmtNsFromRev(300.0), Long.MAX_VALUE));
    }
    NonNominalCiParamFilter ciFilter = new NonNominalCiParamFilter(cis);

    // get the reference library for unchanged devices
    String refNuLibGbinPath = "data/test/PEMNU/BiasManagerTest/nul.00300.00000-99999.00000.gbin";
    // Only the first library in the file is used.
    BiasNUCalibrationLibrary refNuLib = IOUtil.readGbin(new File(refNuLibGbinPath), BiasNUCalibrationLibrary.class).get(0); 
    
    for (DeviceParam03 devPar : refNuLib.getDeviceParameters()) {
      // Strips are compared by number, so both LUTs are nulled for the AF1 device of every row.
      if (devPar.getCcdStrip() == CCD_STRIP.AF1.getCcdStripNumber()) {
        devPar.getIntraTdiPhaseAnomaly().setOffsetLut(null);
        devPar.getIntraTdiPhaseAnomaly().setOffsetErrorLut(null);
      }
    }
    
    long startObmtNs = TimeUtil.getApproxObmtNsFromRev(1100.0);
    long endObmtNs = TimeUtil.getApproxObmtNsFromRev(1103.0);

    Map<Device, List<File>> calFilesByDev = getFilesByDevice(new File("data/test/PEMNU/NUUpdateProcessorTest/nu_cal"));

    // One processor is reused across all devices, so the per-device call order below must be kept.
    NUUpdateProcessor processor = new NUUpdateProcessor(startObmtNs, endObmtNs, ciFilter, refNuLib);
    
    for (Map.Entry<Device, List<File>> devEntry : calFilesByDev.entrySet()) {
      Device dev = devEntry.getKey();
      List<File> calFiles = devEntry.getValue();
      processor.setDevice(dev);
      for (File file : calFiles) {
        processor.addCalibrators(IOUtil.readGbin(file, NUCalibrator.class));
      }
      
      // Fitting runs only after all of this device's files have been added.
      processor.fitDevice();
    }
    
    // If no snapshot is available the loop body never runs, and the test passes without asserting
    // anything.
    while (processor.moreSnapshotsAvailable()) {
    
      BiasNUCalibrationLibrary lib = processor.getNextLibrary();
      
      Assert.assertTrue("Invalid NU library", lib.getAutoQualificationStatus() == ODCQualificationStatus.GOOD);
      
    }
  }
  
  /**
   * Lists gbin files recursively and takes the strip from the sixth dot-separated field of each
   * name with "S" removed. For example, a sixth field of "S3" gives strip number 3. Each file is
   * added to that strip's device in every row except ROW4 AF9_WFS. A name with fewer than six
   * fields throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
   * NumberFormatException.
   */
  private static Map<Device, List<File>> getFilesByDevice(File gbinDir) {
    Collection<File> files = FileUtils.listFiles(gbinDir, new String[]{"gbin"}, true);
    // An EnumMap iterates in Device declaration order, which fixes the order in which devices are
    // fitted.
    Map<Device, List<File>> mapByDev = new EnumMap<>(Device.class);
    for (File file : files) {
      for (CCD_ROW patchCcdRow : CCD_ROW.values()) {
        String[] split = file.getName().split("\\.");
        String ccdStripStr = split[5].replace("S", "");
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(Integer.parseInt(ccdStripStr));
        Device dev = Device.of(patchCcdRow, ccdStrip);
        // ROW4 with AF9_WFS is the one row and strip pair that gets no files.
        if (patchCcdRow != CCD_ROW.ROW4 || ccdStrip != CCD_STRIP.AF9_WFS) {
          List<File> list = mapByDev.get(dev);
          // A device's list is created the first time a file maps to it.
          if (list == null) {
            list = new ArrayList<File>();
            mapByDev.put(dev, list);
          }
          list.add(file);
        }
      }
    }
    return mapByDev;
  }
}
