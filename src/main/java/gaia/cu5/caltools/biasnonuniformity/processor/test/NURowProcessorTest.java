/*
 * Runs NURowProcessor twice on one job and then builds a bias NU library from the combined output.
 * The first run has astro observations and no photo observations, and the second has the reverse.
 * Each run gets object logs cut at its own OBMT limit. The device parameters from both runs are
 * concatenated and passed to getLibrary once with the flag false and once with it true. Nothing is
 * asserted, so the test passes when no exception is thrown.
 */
package gaia.cu5.caltools.biasnonuniformity.processor.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObsSpecialVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObsSpecialVo;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.biasnonuniformity.dm.NURowJob;
import gaia.cu5.caltools.biasnonuniformity.processor.NURowProcessor;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCalibrationLibraryUtils;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the workflow of the {@link NURowProcessor}
 * 
 *
 */
public class NURowProcessorTest extends CalibrationToolsTestCase {
  
  /** The logger **/
  protected final Logger logger = LoggerFactory.getLogger(getClass()); 
  
  /**
   * Filled in setUp before each test and filtered by getObjLogSubset, so every run draws its logs
   * from the same full list.
   */
  private List<ObjectLogAFXP> allObjLogs;
  private String testDataDirPath;
  
  @Before
  public void setUp() throws GaiaException {
    CalibrationToolsTestCase.setUpTheDefaultCdb();
    testDataDirPath = "data/test/PEMNU/NURowProcessorTest";
    allObjLogs = IOUtil.readGbin(new File(testDataDirPath + File.separator + "ObjectLogAFXP_ROW1_411683.gbin"), ObjectLogAFXP.class);
  }

  /**
   * Main test of processor
   */
  @Test
  public void testProcessor() throws GaiaException {
    
    // This one job is mutated between the two runs, so the bias records, row and time window set
    // here carry over to the second run.
    NURowJob job = new NURowJob();
      
    // first process only astro observations
    job.setAstroVos(IOUtil.readGbin(new File(testDataDirPath + File.separator + "AstroObsSpecialVo_ROW1_SUBSET_11300.gbin"), AstroObsSpecialVo.class));
    job.setBiasRecs(IOUtil.readGbin(new File(testDataDirPath + File.separator + "BiasRecordDt_ROW1_196.gbin"), BiasRecordDt.class));
    job.setCcdRow(CCD_ROW.ROW1);
    job.setEndObmtNs(TimeUtil.getApproxObmtNsFromRev(2045.0510297664523));
    // The log cutoff at revolution 2044.98 lies inside the job window, which runs from about
    // revolution 2044.966 to 2045.051.
    job.setObjLogs(getObjLogSubset(TimeUtil.getApproxObmtNsFromRev(2044.98)));
    job.setPhotoVos(new ArrayList<PhotoObsSpecialVo>());
    job.setStartObmtNs(TimeUtil.getApproxObmtNsFromRev(2044.9657519885711));
    
    NURowProcessor processor = new NURowProcessor(job);
    processor.run();
    // The result is read only after run() has finished, and this list is held while the job is
    // changed.
    List<DeviceParam03> astroDeviceParams = processor.getDeviceParams();

    // zero out astro, add photoObs
    job.setAstroVos(new ArrayList<AstroObsSpecialVo>());
    job.setPhotoVos(IOUtil.readGbin(new File(testDataDirPath + File.separator + "PhotoObsSpecialVo_ROW1_348930.gbin"), PhotoObsSpecialVo.class));
    // The cutoff of 2045.0 is later than the first run's 2044.98, so this subset holds at least as
    // many logs.
    job.setObjLogs(getObjLogSubset(TimeUtil.getApproxObmtNsFromRev(2045.0)));
    
    // A fresh processor is built on the mutated job, and the first run's output is kept in
    // astroDeviceParams.
    processor = new NURowProcessor(job);
    processor.run();
    List<DeviceParam03> photoDeviceParams = processor.getDeviceParams();
    // Astro parameters come first in the combined list, followed by photo parameters.
    List<DeviceParam03> allDeviceParams = new ArrayList<>();
    allDeviceParams.addAll(astroDeviceParams);
    allDeviceParams.addAll(photoDeviceParams);

    // build the library
    BiasNUCalibrationLibraryUtils.getLibrary(job.getStartObmtNs(), allDeviceParams, 
        false, BiasNUCalibrationLibraryUtils.generateDefaultParameters());
    // Both return values are discarded, so this step only checks that building the library does
    // not throw.
    BiasNUCalibrationLibraryUtils.getLibrary(job.getStartObmtNs(), allDeviceParams, 
        true, BiasNUCalibrationLibraryUtils.generateDefaultParameters());
    
  }

  /**
   * Keeps logs whose AF1 OBMT, derived from the transit id and resRefTime, is strictly below
   * maxObmtNs. A log exactly at maxObmtNs is excluded.
   */
  private List<ObjectLogAFXP> getObjLogSubset(long maxObmtNs) {
    List<ObjectLogAFXP> objLogs = new ArrayList<>();
    for (ObjectLogAFXP objLog : allObjLogs) {
      if (TransitIdParser.getAf1Obmt(objLog.getTransitId(), objLog.getResRefTime()) < maxObmtNs) {
        objLogs.add(objLog);
      }
    }
    return objLogs;
  }
}
