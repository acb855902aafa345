/*
 * Builds a RICHCalibratorJob from six gbin inputs read from one dump directory, then runs
 * RICHCalibratorProcessor on it and checks the result per device. The bias non-uniformity
 * libraries are read in FL form, the first one's OBMT start time is replaced, and the list is
 * converted to IDU form before it goes on the job. init loads the properties and the default CDB
 * once for the class, before runTests builds anything. For each device the test asserts at least
 * one calibrator, logs how many are CI calibrators, and runs RICHUtil.checkObsOnCi on every
 * calibrator.
 */
package gaia.cu5.caltools.ccd.processor.test;

import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.dm.RICHCalibratorJob;
import gaia.cu5.caltools.ccd.processor.RICHCalibratorProcessor;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RICH calibrator processor test class.
 */
public class RICHCalibratorProcessorTest extends CalibrationToolsTestCase {
	
	/** Logger */
	protected static final Logger LOGGER = LoggerFactory.getLogger(RICHCalibratorProcessorTest.class);
	
	/** Initialise data */
	@BeforeClass
	public static void init() {
		// Both property loads and the CDB setup happen once in @BeforeClass, so every test method
		// sees the same configuration.
		PropertyLoader.load("conf/calibrationtools.properties");
		PropertyLoader.load();
		setUpTheDefaultCdb();
	}
	
	/** Run the tests of RICHCalibratorProcessor */
	@Test
	public void runTests() throws GaiaException {
		
		String testDataDirPath = "data/test/CCD/RICH/RICHCalibratorJobDump_64800000000000000_64800059999999999";		
		RICHCalibratorJob job = new RICHCalibratorJob();
		File f1 = new File(testDataDirPath + File.separator + "AcShifts.gbin"); 
		job.setAcShifts(IOUtil.readGbin(f1, AcShifts.class));
		
		File f2 = new File(testDataDirPath + File.separator + "AstroObservation.gbin"); 
		job.setAos(IOUtil.readGbin(f2, AstroObservation.class));
		
		// the bias NU libraries are read in FL form and converted to their IDU form
		job.setBiasMitigationType(BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);
		File f3 = new File(testDataDirPath + File.separator + "BiasNUCalibrationLibrary.gbin"); 
		List<BiasNUCalibrationLibrary> nuLibs = 
		    IOUtil.readGbin(f3, BiasNUCalibrationLibrary.class);
		// The first library's OBMT start time is overwritten with the approximate OBMT of
		// revolution 1000 before conversion; get(0) assumes the file holds at least one library.
		nuLibs.get(0).setObmtStartTime(TimeUtil.getApproxObmtNsFromRev(1000));
		job.setBiasNuLibs(FLDmUtil.convertFLToIDUNuLibs(nuLibs));

		File f4 = new File(testDataDirPath + File.separator + "BiasRecordDt.gbin"); 
		job.setBiasRecs(IOUtil.readGbin(f4, BiasRecordDt.class));
		
		File f5 = new File(testDataDirPath + File.separator + "ObjectLogAFXP.gbin"); 
		job.setObjLogs(IOUtil.readGbin(f5, ObjectLogAFXP.class));
		
		File f6 = new File(testDataDirPath + File.separator + "PhotoObservation.gbin"); 
		job.setPos(IOUtil.readGbin(f6, PhotoObservation.class));
		
		// The processor gets the fully populated job, and getCalibrators returns the calibrators
		// grouped by Device.
		RICHCalibratorProcessor processor = new RICHCalibratorProcessor(job);
		Map<Device, List<RICHCalibrator>> calibratorsLists = processor.getCalibrators();
		for (Map.Entry<Device, List<RICHCalibrator>> entry : calibratorsLists.entrySet()) {
		  Device dev = entry.getKey();
		  List<RICHCalibrator> calibrators = entry.getValue();
		  LOGGER.info(dev.getCcdRow() + " " + dev.getCcdStrip() + " has " + calibrators.size() + " calibrators");
			// A device that maps to an empty list fails the whole test with a message naming its
			// row and strip.
			Assert.assertTrue("No calibrators found for " + dev.getCcdRow() + " " + dev.getCcdStrip(), calibrators.size() > 0);
			// The CI subset is only counted and logged, not asserted, so a device with zero CI
			// calibrators still passes.
			List<RICHCalibrator> ciCalibrators = RICHUtil.selectCICalibrators(calibrators);
			LOGGER.info(dev.getCcdRow() + " " + dev.getCcdStrip() + " has " + ciCalibrators.size() + " CI calibrators");
			// The check runs over all calibrators of the device, not only over the CI subset
			// selected above.
			for (RICHCalibrator richCalibrator : calibrators) 
				RICHUtil.checkObsOnCi(richCalibrator);
		}
	}
}
