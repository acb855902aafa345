/*
 * Exercises CramerRaoUtil on model samples taken from a stored ELSF library. Class setup reads the
 * library once and keeps its start time as the single OBMT used for every lookup. It also builds a
 * ranged SWS manager over the library's time span and an ElsfManager over its contents. Each test
 * sets solution and observation keys for row 5, AF4 and FOV2. It samples either the along-scan LSF
 * (1D) or the PSF (2D), scales the samples by the source electron count and adds a flat
 * background. With the CCD read noise from GainTDNUtil, it expects two finite values back for the
 * LEFT type.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.CramerRaoUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.cdb.RangedSwsManager;
import gaia.cu5.caltools.util.cdb.SwsKey;

import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test class for {@link CramerRaoUtil}
 */
public class CramerRaoUtilTest extends CalibrationToolsTestCase{

	/**
	 * Message for the GaiaFailure raised when the read-noise lookup throws.
	 */
	private static final String ERR_TDN = "Exception getting TDN";

	/**
	 * Single library file, read in class setup.
	 */
	private static final File ELSF_LIB_PATH = new File("data/elsf/processor/test/ElsfValidationProcessorTest/EmpiricalLsfLibrary/elsf_ELSF-4.2.04500.00000-99999.00000_.gbin");

	/**
	 * time for getting ELSF and SWS info
	 */
	private static long obmtNs;

	/**
	 * Shared by both tests; supplies the LSF and PSF samplers for a given key pair and time.
	 */
	private static ElsfManager manager;

	/**
	 * Covers only the first library's start-to-end range; obmtNs lies inside it.
	 */
	private static RangedSwsManager swsManager;

	/**
	 * Reads ELSF and SWS info
	 */
	@BeforeClass
	public static void setUp() throws GaiaException{

		// Called through the class because setup is static and runs once before any test.
		CalibrationToolsTestCase.setUpTheDefaultCdb();

		// get(0) below throws if the file yields no library.
		List<EmpiricalLsfLibrary> elsfLibs = IOUtil.readGbin(ELSF_LIB_PATH, EmpiricalLsfLibrary.class);

		//To make sure there is at least one ELSF and SWS
		obmtNs = elsfLibs.get(0).getStartTime();
		swsManager = new RangedSwsManager(elsfLibs.get(0).getStartTime(), elsfLibs.get(0).getEndTime());

		manager = new ElsfManager(elsfLibs);
	}

	/**
	 * 1D case: an along-scan LSF for window class 1 and a G = 18 source.
	 */
	@Test
	public void test1D() throws GaiaException{

		double srcG = 18.0;
		double bkgPerSample = 40; //e/sample
		ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
		solKey.setCcdGate(CCD_GATE.NOGATE);
		solKey.setCcdRow(CCD_ROW.ROW5);
		solKey.setCcdStrip(CCD_STRIP.AF4);
		solKey.setSolutionKeyFoV(FOV.FOV2);
		solKey.setWinClass((byte) 1);

		ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
		obsKey.setWinAcPos((short) 1000);
		obsKey.setAcRate(-0.8);
		obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
		obsKey.setDistToLastCi((short) 500);
		//Assume G18 observation
		obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(srcG)*solKey.getCcdGate().getIntegrationTimeAsSecs());
		obsKey.setWaveNumber(0.00155);
		obsKey.setBackground(bkgPerSample);

		obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(FOV.FOV2, 
				CCD_ROW.ROW5, CCD_STRIP.AF4, obmtNs));

		// Only AF1 uses a narrow window here; for AF4 the flag is true.
		boolean isWide = ! solKey.getCcdStrip().isAf1();
		SwsKey swsKey = new SwsKey(solKey.getCcdRow(), solKey.getCcdStrip(), 
				solKey.getSolutionKeyFoV(), solKey.getWinClass(), isWide);

		SwsInfo swsInfo = swsManager.getSwsInfo(swsKey, obmtNs);

		// The observation key is built but only used for model selection here; the samples are
		// scaled separately below.
		ELSFSampler sampler = manager.getAlongScanLSF(solKey, obsKey, obmtNs);
		double[] samples = sampler.getModelSamples(swsInfo);

		//Multiply by source electrons
		double srcE = GMag.getGFluxWithNominalGpdbZeroPoint(srcG)*CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
		// The same flux × integration product as in the observation key, applied to every model
		// sample.
		samples = ArrayUtil.scale(samples, srcE);

		// Constant background of 40 e per sample, one value per model sample.
		double[] bkg = ArrayUtil.fillArray(samples.length, bkgPerSample);

		double ron = Double.NaN;
		try {
			ron = GainTDNUtil.getCalToolsTDN(solKey.getCcdRow(), solKey.getCcdStrip(), obmtNs);
		} catch(GaiaException ge) {
			// A lookup failure ends the test with an unchecked GaiaFailure rather than carrying a
			// NaN read noise onward.
			throw new GaiaFailure(ERR_TDN, ge);

		}

		// Returns exactly two values, both of which must be finite.
		double[] crlb = CramerRaoUtil.computeSigmaEtaObsAndRelativeCramerRao(
				solKey.getCcdStrip(), swsInfo, CramerRaoUtil.TYPE.LEFT, samples, 
				bkg, ron);

		Assert.assertNotNull(crlb);
		Assert.assertEquals(crlb.length, 2);
		Assert.assertTrue(Double.isFinite(crlb[0]));
		Assert.assertTrue(Double.isFinite(crlb[1]));
	}

	/**
	 * 2D case: the PSF for a brighter G = 12 source, with window class 0 and a wide window.
	 */
	@Test
	public void test2D() throws GaiaException{
		double srcG = 12.0;
		double bkgPerSample = 40; //e/sample
		ElsfSolutionKey solKey = new ElsfSolutionKeyImpl();
		solKey.setCcdGate(CCD_GATE.NOGATE);
		solKey.setCcdRow(CCD_ROW.ROW5);
		solKey.setCcdStrip(CCD_STRIP.AF4);
		solKey.setSolutionKeyFoV(FOV.FOV2);

		//For 2D ELSF, Window Class should be 0
		solKey.setWinClass((byte) 0);

		ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
		obsKey.setWinAcPos((short) 1000);
		obsKey.setAcRate(-0.8);
		obsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
		obsKey.setDistToLastCi((short) 500);
		//Assume G12 observation
		obsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint(srcG)*solKey.getCcdGate().getIntegrationTimeAsSecs());
		obsKey.setWaveNumber(0.00155);
		obsKey.setBackground(bkgPerSample);

		obsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(FOV.FOV2, 
				CCD_ROW.ROW5, CCD_STRIP.AF4, obmtNs));

		//For 2D ELSFs should be wide window
		SwsKey swsKey = new SwsKey(solKey.getCcdRow(), solKey.getCcdStrip(), 
				solKey.getSolutionKeyFoV(), solKey.getWinClass(), true);

		// The SWS key uses window class 0 and wide = true, matching the 2D solution key.
		SwsInfo swsInfo = swsManager.getSwsInfo(swsKey, obmtNs);

		// Uses the PSF sampler instead of the along-scan LSF, but its samples feed the same
		// Cramér-Rao call.
		EPSFSampler sampler = manager.getPSF(solKey, obsKey, obmtNs);
		double[] samples = sampler.getModelSamples(swsInfo);

		//Multiply by source electrons
		double srcE = GMag.getGFluxWithNominalGpdbZeroPoint(srcG)*CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
		samples = ArrayUtil.scale(samples, srcE);

		double[] bkg = ArrayUtil.fillArray(samples.length, bkgPerSample);

		double ron = Double.NaN;
		try {
			ron = GainTDNUtil.getCalToolsTDN(solKey.getCcdRow(), solKey.getCcdStrip(), obmtNs);
		} catch(GaiaException ge) {
			throw new GaiaFailure(ERR_TDN, ge);
		}

		// Same LEFT type and the same two-finite-values check as the 1D case.
		double[] crlb = CramerRaoUtil.computeSigmaEtaObsAndRelativeCramerRao(
				solKey.getCcdStrip(), swsInfo, CramerRaoUtil.TYPE.LEFT,
				samples, bkg, ron);

		Assert.assertNotNull(crlb);
		Assert.assertEquals(crlb.length, 2);
		Assert.assertTrue(Double.isFinite(crlb[0]));
		Assert.assertTrue(Double.isFinite(crlb[1]));
	}

}
