/*
 * Builds one bias manager from recorded RICH calibrator test data and checks ReadoutSequenceUtils
 * against it. init runs once: it reads four gbin files from a single directory, pairs each bias
 * non-uniformity library with an application time, and passes everything to BiasFactory. The tests
 * then ask for readout sequences at fixed strip OBMT-TDI times and check that the dwells in each
 * sequence add up to one period. Requests for BAM, WFS and RVS devices are expected to throw
 * GaiaException.
 */
package gaia.cu5.caltools.biasnonuniformity.util.test;

import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.biasnonuniformity.dm.DeviceReadConstants;
import gaia.cu5.caltools.biasnonuniformity.util.ReadoutSequenceUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadoutSequenceUtilsTest extends CalibrationToolsTestCase {
	
	/**
	 * Logger for this class
	 */
	protected static Logger logger = LoggerFactory.getLogger(ReadoutSequenceUtilsTest.class);

	
	/**
	 * Built once by init and shared by every test; the tests only read from it, so their order
	 * does not matter.
	 */
	private static BiasManager biasManager;
	
	/**
	 * Initialize variables
	 * 
	 * @throws GaiaException
	 *             If there is an exception reading the data file
	 */
	@BeforeClass
	public static void init() throws GaiaException {
		setUpTheDefaultCdb();

		// The property is set before BiasFactory builds the manager below, so the setting is in
		// place when the manager is created.
		PropertyLoader.setProperty(
			"gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory.singleRowMode",
			Boolean.toString(true));

		// All four gbin inputs are read from this one directory, so they come from the same
		// recorded run.
		String testDataDirPath = "data/test/CCD/RICH/RICHCalibratorJobDump_64800000000000000_64800059999999999";

		List<AcShifts> acShifts = IOUtil.readGbin(new File(testDataDirPath + File.separator + "AcShifts.gbin"),
			AcShifts.class);

		BiasMitigationType type = BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY;

		List<BiasNUCalibrationLibrary> biasNuLibs = IOUtil.readGbin(
			new File(testDataDirPath + File.separator + "BiasNUCalibrationLibrary.gbin"),
			BiasNUCalibrationLibrary.class);
		
		List<BiasRecordDt> biasRecs = IOUtil.readGbin(new File(testDataDirPath + File.separator + "BiasRecordDt.gbin"),
			BiasRecordDt.class);
		List<ObjectLogAFXP> objLogs = IOUtil.readGbin(new File(testDataDirPath + File.separator + "ObjectLogAFXP.gbin"),
			ObjectLogAFXP.class);

		// The list is copied into an array with a time array of the same length, so index i of
		// both arrays refers to the same library.
		BiasNUCalibrationLibrary[] biasNuLibsArr = new BiasNUCalibrationLibrary[biasNuLibs.size()];
		long[] biasNuApplicTimes = new long[biasNuLibs.size()];
		for (int i = 0; i < biasNuApplicTimes.length; i++) {
			biasNuLibsArr[i] = biasNuLibs.get(i);
			// Every library gets application time 0.
			biasNuApplicTimes[i] = 0;
		}

		// Both arrays are passed in index order, so each library stays matched with its time.
		biasManager = BiasFactory.getNewBiasManager(biasRecs, acShifts, objLogs, biasNuLibsArr,
			biasNuApplicTimes, type);

	}
	
	@Test
	public void testGetReadoutSequence() throws GaiaException {
		
		int tdi1Period = 19656;
		// Exactly twice tdi1Period: 2 × 19656 = 39312.
		int tdi2Period = 39312;
		
		// OBMT, TDI values from RICH run
		long stripObmtTdi;
		Device dev;
		
		// SM1
		dev = Device.of(CCD_ROW.ROW4, CCD_STRIP.SM1);
		stripObmtTdi = 65930429392L;
		// Each element of the returned list is one dwell, and the loop below adds them up.
		List<Integer> smSeq = ReadoutSequenceUtils.getReadoutSequence(biasManager, dev, stripObmtTdi);
		int sumDwell = 0;
		for (Integer dwell : smSeq) {
			sumDwell += dwell;
		}
		// For SM1 the dwells must add up to the longer period, while for the AF1, AF2 and BP
		// checks below they must add up to the shorter one.
		Assert.assertEquals(tdi2Period, sumDwell);
		
		// AF1
		dev = Device.of(CCD_ROW.ROW4, CCD_STRIP.AF1);
		stripObmtTdi = 65930429392L;
		List<Integer> af1Seq = ReadoutSequenceUtils.getReadoutSequence(biasManager, dev, stripObmtTdi);
		sumDwell = 0;
		for (Integer dwell : af1Seq) {
			sumDwell += dwell;
		}
		Assert.assertEquals(tdi1Period, sumDwell);
		
		// AF2
		dev = Device.of(CCD_ROW.ROW4, CCD_STRIP.AF2);
		// AF2 and BP each use their own strip time. AF1 uses the same time as SM1.
		stripObmtTdi = 65930434333L;
		List<Integer> af2Seq = ReadoutSequenceUtils.getReadoutSequence(biasManager, dev, stripObmtTdi);
		sumDwell = 0;
		for (Integer dwell : af2Seq) {
			sumDwell += dwell;
		}
		Assert.assertEquals(tdi1Period, sumDwell);
		
		// BP
		dev = Device.of(CCD_ROW.ROW4, CCD_STRIP.BP);
		stripObmtTdi = 65930476814L;
		List<Integer> bpSeq = ReadoutSequenceUtils.getReadoutSequence(biasManager, dev, stripObmtTdi);
		sumDwell = 0;
		for (Integer dwell : bpSeq) {
			sumDwell += dwell;
		}
		Assert.assertEquals(tdi1Period, sumDwell);
	}
	
	@Test(expected=GaiaException.class)
	public void testBamAccess() throws GaiaException{
		// A BAM_WFS device on ROW1 must raise GaiaException; the time passed is the smallest
		// possible long.
		ReadoutSequenceUtils.getReadoutSequence(biasManager, Device.of(CCD_ROW.ROW1, CCD_STRIP.BAM_WFS), Long.MIN_VALUE);
	}
	
	@Test(expected=GaiaException.class)
	public void testBamAccessByCommands() throws GaiaException{
		ReadoutSequenceUtils.getReadoutSequence(biasManager, Device.of(CCD_ROW.ROW1, CCD_STRIP.BAM_WFS), Long.MIN_VALUE);
	}
	
	@Test(expected=GaiaException.class)
	public void testWfsAccess() throws GaiaException{
		// The AF9_WFS strip must also be rejected with GaiaException.
		ReadoutSequenceUtils.getReadoutSequence(biasManager, Device.of(CCD_ROW.ROW4, CCD_STRIP.AF9_WFS), Long.MIN_VALUE);
	}
	
	@Test(expected=GaiaException.class)
	public void testRvsAccess() throws GaiaException{
		// The RVS1 strip must also be rejected with GaiaException.
		ReadoutSequenceUtils.getReadoutSequence(biasManager, Device.of(CCD_ROW.ROW4, CCD_STRIP.RVS1), Long.MIN_VALUE);
	}

	@Test
	public void testDeviceReadConstants() throws GaiaException {
		// Just to get test coverage of DeviceReadConstantsClass
		DeviceReadConstants devConstants = new DeviceReadConstants(CCD_ROW.ROW1, CCD_STRIP.AF1);
		// Only the row that was passed to the constructor is checked.
		Assert.assertEquals(CCD_ROW.ROW1, devConstants.getCcdRow());
	}
}
