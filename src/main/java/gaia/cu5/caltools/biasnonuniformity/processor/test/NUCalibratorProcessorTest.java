/*
 * Reads one calibrator job from a test gbin file, builds an NUCalibratorProcessor from it and
 * checks that each device in the processor's calibrator map holds at least one calibrator.
 * Properties and the default CDB are set up once, before any test in the class runs.
 */
package gaia.cu5.caltools.biasnonuniformity.processor.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibrator;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibratorJob;
import gaia.cu5.caltools.biasnonuniformity.processor.NUCalibratorProcessor;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that all devices have calibrators to process
 * 
 */
public class NUCalibratorProcessorTest extends CalibrationToolsTestCase {

  /**
   * The logger;
   */
  protected static final Logger LOGGER = LoggerFactory.getLogger(NUCalibratorProcessorTest.class);

  /**
   * Load the needed properties
   */
  @BeforeClass
  public static void init() {
    PropertyLoader.load("conf/calibrationtools.properties");
    PropertyLoader.load();
    // Called after both property loads, and once per class because init is annotated with
    // @BeforeClass.
    CalibrationToolsTestCase.setUpTheDefaultCdb();
  }

  @Test
  public void runTests() throws GaiaException {
    String testDataFilePath = "data/test/PEMNU/Calibration/NUCalibratorJob_ROW1_23328000000000000_23330159999999999.gbin";
    // Only the first job in the file is used, and get(0) throws IndexOutOfBoundsException if the
    // file holds no jobs.
    NUCalibratorJob job = IOUtil.readGbin(new File(testDataFilePath), NUCalibratorJob.class).get(0);
    NUCalibratorProcessor processor = new NUCalibratorProcessor(job);

    Map<Device, List<NUCalibrator>> calibratorsByDevice = processor.getCalibrators();
    // Only devices that appear as keys of the returned map are checked.
    for (Map.Entry<Device, List<NUCalibrator>> entry : calibratorsByDevice.entrySet()) {
      Device dev = entry.getKey();
      List<NUCalibrator> calibrators = entry.getValue();
      LOGGER.info(dev.getCcdRow() + " " + dev.getCcdStrip() + " has " + calibrators.size() + " calibrators");
      // The message names the row and strip, and the first device with an empty list ends the
      // test.
      Assert.assertTrue("No calibrators found for " + dev.getCcdRow() + " " + dev.getCcdStrip(), calibrators.size() > 0);
    }
  }
}
