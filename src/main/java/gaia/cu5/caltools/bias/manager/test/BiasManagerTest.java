/*
 * Exercises BiasManager and the BiasFactory entry points against recorded gbin test data. setUp
 * loads bias records, AC shifts, object logs, bias non-uniformity libraries and astro and photo
 * observations once into static fields, then builds two shared managers that most tests query. The
 * access tests loop over each observation and CCD strip, build a Device from the transit's CCD row
 * and the strip, and call each query method; they pass when nothing throws. The remaining tests
 * construct managers with null or partial inputs and pass only if
 * CalibrationToolsInvalidDataException is raised.
 */
package gaia.cu5.caltools.bias.manager.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test class of BiasManager
 *
 */
public final class BiasManagerTest extends CalibrationToolsTestCase {
	/**
	 * Inputs are read once in setUp and shared by every test, which only read them.
	 */
	private static List<BiasRecordDt> biasRecList;
	private static List<AcShifts> acShifts;
	private static List<ObjectLogAFXP> objectLogs;
	private static BiasNUCalibrationLibrary[] biasNuLibs;
	private static long[] biasNuApplicTimes;
	/**
	 * Shared across test methods, so any state it keeps between calls carries from one test into
	 * the next.
	 */
	private static BiasManager biasManager;
	/**
	 * Built with BiasMitigationType.PRESCAN so the AO access test also drives the prescan-only
	 * path on the same windows.
	 */
	private static BiasManager prescanOnlyBiasManager;

	private static List<AstroObservation> aos;
	private static List<PhotoObservation> pos;
	
	@BeforeClass
	public static void setUp() throws GaiaException {

		// Done first, ahead of any reading or manager construction in this class.
		setUpTheDefaultCdb();
		
		// Set before either shared manager is built, so both are created with this property in
		// effect.
		PropertyLoader.setProperty("gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory.singleRowMode", "true");
		
		biasRecList = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/bias.02048.00000-02058.00000.R5.gbin"), BiasRecordDt.class);
		acShifts = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/as.02055.00000-02055.10800.R5.gbin"), AcShifts.class);
		objectLogs = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/ol.02055.03427-02055.09067.R5.gbin"), ObjectLogAFXP.class);
		
		final List<BiasNUCalibrationLibrary> biasNuList = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/nul.00300.00000-99999.00000.gbin"), BiasNUCalibrationLibrary.class);
		// Copies the list into two parallel arrays: entry i of biasNuApplicTimes is the OBMT start
		// time of biasNuLibs[i]; three libraries give two arrays of length 3.
		biasNuLibs = new BiasNUCalibrationLibrary[biasNuList.size()];
		biasNuApplicTimes = new long[biasNuLibs.length];
		for (int i = 0; i < biasNuLibs.length; i++) {
			biasNuLibs[i] = biasNuList.get(i);
			biasNuApplicTimes[i] = biasNuLibs[i].getObmtStartTime();
		}
		
		aos = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/ao.02055.03449-02055.03451.R5.gbin"), AstroObservation.class);
		pos = IOUtil.readGbin(new File("data/test/PEMNU/BiasManagerTest/po.02055.03449-02055.03451.R5.gbin"), PhotoObservation.class);
		
		
		// The two factory overloads take their arguments in different orders: this one starts with
		// the NU libraries and their times and ends with a boolean, the next ends with an explicit
		// mitigation type.
		biasManager = BiasFactory.getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecList, objectLogs, acShifts, true);
		prescanOnlyBiasManager = BiasFactory.getNewBiasManager(biasRecList, acShifts, objectLogs, biasNuLibs, biasNuApplicTimes, BiasMitigationType.PRESCAN);
		
	}


	/**
	 * Builds one manager per mitigation type through the factory, then again from the parts
	 * wrapped in biasManager; only the shared manager's mitigation type is asserted.
	 */
	@Test
	public void testBiasManagerConstructor() throws GaiaException {
		
		// Prescan only
		BiasFactory.getNewBiasManager(biasRecList, acShifts, objectLogs, biasNuLibs, biasNuApplicTimes, BiasMitigationType.PRESCAN);
		
		// Prescan + partial correction
		BiasFactory.getNewBiasManager(biasRecList, acShifts, objectLogs, biasNuLibs, biasNuApplicTimes, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY);
		
		// Prescan + fully corrected mode
		BiasFactory.getNewBiasManager(biasRecList, acShifts, objectLogs, biasNuLibs, biasNuApplicTimes, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);
		
		
		// Set from another prescan
		BiasPrescanManager prescanManager = biasManager.getEncapsulatedBiasPrescanManager();
		BiasNuManager<DeviceParam03> nuManager = biasManager.getEncapsulatedBiasNuManager();
		// The same encapsulated prescan and NU managers go to all three constructors, so each type
		// is built with both parts present.
		new BiasManager(prescanManager, nuManager, BiasMitigationType.PRESCAN);	
		new BiasManager(prescanManager, nuManager, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY);	
		new BiasManager(prescanManager, nuManager, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);	
				
		Assert.assertNotNull(biasManager.getBiasMitigationType());
		
		// Code coverage
		new BiasFactory();
	}
	
	
	@Test
	public void testBiasManagerErrorWarning() throws GaiaException {
		
		BiasManager biasManager = BiasFactory.getNewBiasManager(biasRecList, acShifts, objectLogs, biasNuLibs, biasNuApplicTimes, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);
		// Uses the fixed AF2 strip with the first AO instead of the strips ObsUtil reports; aos
		// must be non-empty, and the test passes if no exception escapes.
		biasManager.getWindowSampleBiasesAndError(aos.get(0), CCD_STRIP.AF2);
		
	}
	
	
	@Test
	public void testBiasManagerAccessAo() throws GaiaException {
	
		for (AstroObservation ao : aos) {
			long af1Obmt = TransitIdParser.getAf1Obmt(ao);
			
			CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
			
			for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
				Device dev = Device.of(ccdRow, ccdStrip);		
				
				biasManager.getBiasStatus(dev, af1Obmt);			
				// This overload gets af1Obmt divided by Params.TDI_TO_NANOSEC, with the remainder
				// dropped by long division, while getBiasStatus and getWindowTotalDetectionNoise
				// get it unscaled.
				biasManager.getBiasMitigationType(dev, af1Obmt / Params.TDI_TO_NANOSEC);
				biasManager.getBiasMitigationTypeForLastProcessedWindow();
				biasManager.getBiasMitigationType();		
				// These biases are fed back into the three-argument getWindowSamplesWithoutBias,
				// so both overloads run on the same window.
				double[] windowSampleBiases = biasManager.getWindowSampleBiases(ao, ccdStrip);
				biasManager.getWindowSampleBiasesAndError(ao, ccdStrip);
				biasManager.getWindowSamplesWithoutBias(ao, ccdStrip);
				biasManager.getWindowSamplesWithoutBias(ao, ccdStrip, windowSampleBiases);			
				biasManager.getWindowTotalDetectionNoise(dev, af1Obmt);
				biasManager.getProcessWindowInPartialPemNuMode();
				
				// Check prescan only manager
				prescanOnlyBiasManager.getBiasMitigationType(dev, af1Obmt / Params.TDI_TO_NANOSEC);
				// Only the bias and mitigation queries are repeated for the prescan-only manager.
				prescanOnlyBiasManager.getWindowSampleBiases(ao, ccdStrip);				
				prescanOnlyBiasManager.getWindowSampleBiasesAndError(ao, ccdStrip);		
				prescanOnlyBiasManager.getProcessWindowInPartialPemNuMode();
			}			
		}
		
	}
	
	@Test
	public void testBiasManagerAccessAoFallback() throws GaiaException {
		
		// Drop the object logs of one transit so the manager has to fall back
		List<ObjectLogAFXP> revisedObjLogs = new ArrayList<ObjectLogAFXP>();
		// Keeps every log except those with the one transit ID below; objectLogs itself is left as
		// it is.
		for (ObjectLogAFXP objLog : objectLogs) {
			if(objLog.getTransitId() != 28410528054006364L) {
				revisedObjLogs.add(objLog);
			}
		}
		
		// Built like biasManager except for the reduced object log list, so the loop below runs
		// the same queries with that transit's logs absent.
		BiasManager fallbackBiasManager = BiasFactory.getNewBiasManager(biasNuLibs, biasNuApplicTimes, biasRecList, revisedObjLogs, acShifts, true);
		
		for (AstroObservation ao : aos) {
			long af1Obmt = TransitIdParser.getAf1Obmt(ao);
			
			CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ao.getTransitId());
			
			for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
				Device dev = Device.of(ccdRow, ccdStrip);		
				
				fallbackBiasManager.getBiasStatus(dev, af1Obmt);			
				fallbackBiasManager.getBiasMitigationType(dev, af1Obmt / Params.TDI_TO_NANOSEC);
				fallbackBiasManager.getBiasMitigationTypeForLastProcessedWindow();
				fallbackBiasManager.getBiasMitigationType();		
				double[] windowSampleBiases = fallbackBiasManager.getWindowSampleBiases(ao, ccdStrip);
				fallbackBiasManager.getWindowSampleBiasesAndError(ao, ccdStrip);
				fallbackBiasManager.getWindowSamplesWithoutBias(ao, ccdStrip);
				fallbackBiasManager.getWindowSamplesWithoutBias(ao, ccdStrip, windowSampleBiases);			
				fallbackBiasManager.getWindowTotalDetectionNoise(dev, af1Obmt);
				fallbackBiasManager.getProcessWindowInPartialPemNuMode();
			}			
		}
		
	}
	
	
	
	@Test
	public void testBiasManagerAccessPo() throws GaiaException {
	
		for (PhotoObservation po : pos) {
			long af1Obmt = TransitIdParser.getAf1Obmt(po);
			
			CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(po.getTransitId());
			
			// Photo observations are queried only on BP and RP, fixed here rather than taken from
			// ObsUtil, and without the noise or partial-mode calls.
			CCD_STRIP[] ccdStrips = {CCD_STRIP.BP, CCD_STRIP.RP};
			for (CCD_STRIP ccdStrip : ccdStrips) {
				Device dev = Device.of(ccdRow, ccdStrip);		
				
				biasManager.getBiasStatus(dev, af1Obmt);			
				biasManager.getBiasMitigationType(dev, af1Obmt / Params.TDI_TO_NANOSEC);
				biasManager.getBiasMitigationTypeForLastProcessedWindow();
				biasManager.getBiasMitigationType();		
				double[] windowSampleBiases = biasManager.getWindowSampleBiases(po, ccdStrip);
				biasManager.getWindowSampleBiasesAndError(po, ccdStrip);
				biasManager.getWindowSamplesWithoutBias(po, ccdStrip);
				biasManager.getWindowSamplesWithoutBias(po, ccdStrip, windowSampleBiases);			
			}			
		}
		
	}
	
		
	@Test(expected = CalibrationToolsInvalidDataException.class)
	public void testBiasManagerNullType() throws GaiaException {		
		// Every argument is null, the mitigation type included.
		BiasFactory.getNewBiasManager(null, null, null, null, null, null);		
	}
	
	@Test(expected = CalibrationToolsInvalidDataException.class)
	public void testBiasManagerInvalidData() throws GaiaException {
		// Valid encapsulated managers but a null mitigation type.
		new BiasManager(biasManager.getEncapsulatedBiasPrescanManager(), biasManager.getEncapsulatedBiasNuManager(), null);
	}
	
	@Test(expected = CalibrationToolsInvalidDataException.class)
	public void testBiasManagerBothNull() throws GaiaException {
		new BiasManager(null, null, BiasMitigationType.PRESCAN);
	}
	
	@Test(expected = CalibrationToolsInvalidDataException.class)
	public void testBiasManagerPrescanNull() throws GaiaException {
		// Only the prescan manager is missing; the NU manager comes from biasManager.
		new BiasManager(null, biasManager.getEncapsulatedBiasNuManager(), BiasMitigationType.PRESCAN);
	}
	
	
	@Test(expected = CalibrationToolsInvalidDataException.class)
	public void testBiasManagerNUNull() throws GaiaException {
		// Prescan manager present and NU manager null, with a type that includes full
		// non-uniformity correction.
		new BiasManager(biasManager.getEncapsulatedBiasPrescanManager(), null, BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);
	}
	
}
