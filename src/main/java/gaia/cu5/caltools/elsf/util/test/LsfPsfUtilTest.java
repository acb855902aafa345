/*
 * JUnit tests that read optical corrections, mean LSFs, basis component sets and ELSF calibrators
 * from gbin test data and pass them to LsfPsfUtil. Before each test, setUp prepares the default
 * CDB and keeps the first OpticalCorrections record from each of the 1D and 2D files. It then
 * picks a matching mean LSF and basis component set for each of those calibration units at one
 * time derived from revolution 1001. Only the descriptor-string test asserts results; the
 * qualification and rejection tests pass as long as the calls do not throw.
 */
package gaia.cu5.caltools.elsf.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.EmpiricalLsfSolutionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.config.LsfPsfUtilConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.util.BasisComponentSetUtil;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;
import gaia.cu5.caltools.elsf.util.MeanLsfUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LsfPsfUtilTest extends CalibrationToolsTestCase {

	/** The logger. */
	protected static final Logger LOGGER = LoggerFactory.getLogger(LsfPsfUtilTest.class.getCanonicalName());

	/* Test data */
	private static final String ELSFCAL_DIR = "data/elsf/gaia.cu5.caltools.elsf.dm.ELSFCalibrator/04400-04401-F1R1Af1Af2G0/";
	private static final String OPTCOR_DIR = "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/";
	private static final File OPT_CORS_1D_GBIN = new File(OPTCOR_DIR + "OpticalCorrections_FOV2_ROW2_AF7_NOGATE_WINCLASS1_FullCovar.gbin");
	private static final File OPT_CORS_2D_GBIN = new File(OPTCOR_DIR + "OpticalCorrections_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar_ExcTdiLineDep.gbin");
	private static final File MEANLSF_1D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_1D_ELSF-4.2.gbin");
	private static final File BASISCOMPONENTSET_1D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_1D_ELSF-4.2.gbin");
	private static final File MEANLSF_2D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf/MeanLsf_2D_ELSF-4.2.gbin");
	private static final File BASISCOMPONENTSET_2D_GBIN = new File("data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet/BasisComponentSet_2D_ELSF-4.2.gbin");

	/**
	 * These fields are filled again by setUp before each test, and the 1D and 2D variants are kept
	 * apart so one check can run on both kinds of calibration unit.
	 */
	private OpticalCorrections optCor1d;
	private OpticalCorrections optCor2d;
	private MeanLsf meanLsf1d;
	private MeanLsf meanLsf2d;
	private BasisComponentSet basisComponentSet1d;
	private BasisComponentSet basisComponentSet2d;

	@Before
	public void setUp() throws GaiaException {
		setUpTheDefaultCdb();

		// Load test data
		optCor1d = IOUtil.readGbin(OPT_CORS_1D_GBIN, OpticalCorrections.class).get(0);
		// get(0) keeps only the first record in each file, and on an empty list it throws
		// IndexOutOfBoundsException.
		optCor2d = IOUtil.readGbin(OPT_CORS_2D_GBIN, OpticalCorrections.class).get(0);
		// Both loaders build calibration units from optCor1d and optCor2d, so they must run after
		// those two fields are set.
		loadMeanLsfs();
		loadBasidComponentSets();
	}

	private void loadMeanLsfs() throws GaiaException {
		// One time, taken from revolution 1001, is used for both selections, and the 1D and 2D
		// records are merged into a single list for the lookup to search.
		long obmtNs = TimeUtil.getApproxObmtNsFromRev(1001);
		List<MeanLsf> meanLsfs = IOUtil.readGbin(MEANLSF_1D_GBIN, MeanLsf.class);
		meanLsfs.addAll(IOUtil.readGbin(MEANLSF_2D_GBIN, MeanLsf.class));
		// Select appropriate mean LSFs
		meanLsf1d = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfs, CalibrationUnitUtil.getCalibrationUnit(optCor1d), obmtNs);
		meanLsf2d = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfs, CalibrationUnitUtil.getCalibrationUnit(optCor2d), obmtNs);
	}

	private void loadBasidComponentSets() throws GaiaException {
		// Follows the same pattern as loadMeanLsfs: one time from revolution 1001 and a merged 1D
		// and 2D list, searched once for each calibration unit.
		long obmtNs = TimeUtil.getApproxObmtNsFromRev(1001);
		List<BasisComponentSet> basisComponentSets = IOUtil.readGbin(BASISCOMPONENTSET_1D_GBIN, BasisComponentSet.class);
		basisComponentSets.addAll(IOUtil.readGbin(BASISCOMPONENTSET_2D_GBIN, BasisComponentSet.class));
		// Select appropriate basis component sets
		basisComponentSet1d = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(basisComponentSets,
				CalibrationUnitUtil.getCalibrationUnit(optCor1d), obmtNs);
		basisComponentSet2d = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(basisComponentSets,
				CalibrationUnitUtil.getCalibrationUnit(optCor2d), obmtNs);
	}

	@Test
	public void testOptCorMethods() throws GaiaException {
		// Runs the same check twice, first on the 1D data with OPTCOR1D and then on the 2D data
		// with OPTCOR2D.
		testOptCorMethods(optCor1d, meanLsf1d, basisComponentSet1d, CalibrationName.OPTCOR1D);
		testOptCorMethods(optCor2d, meanLsf2d, basisComponentSet2d, CalibrationName.OPTCOR2D);
	}

	/**
	 * Builds an LsfPsfConfig from the calibration name and the unit taken from the corrections,
	 * then calls the PSF check for 2D names and the LSF check otherwise. Nothing is asserted, so
	 * the check passes when no exception is thrown.
	 */
	private void testOptCorMethods(OpticalCorrections optCor, MeanLsf meanLsf, BasisComponentSet bcs, CalibrationName calName) throws GaiaException {
		CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
		LsfPsfConfig lsfPsfConfig = new LsfPsfConfig(calName, calUnit);
		if (calName.is2D()) {
			LsfPsfUtil.computePsfAutoQualificationStatusBasic(optCor, lsfPsfConfig);
		} else {
			LsfPsfUtil.computeLsfAutoQualificationStatusBasic(optCor, lsfPsfConfig);
		}
	}

	@Test
	public void testExtractCalUnit() throws GaiaException {
		OpticalCorrections optCor = optCor1d;
		// Copies row, strip, FOV, gate and window class from the 1D corrections, so that both
		// objects should give the same calibration unit.
		EmpiricalLsfSolution sol = new EmpiricalLsfSolutionImpl();
		sol.setCcdRow(optCor.getCcdRow());
		sol.setCcdStrip(optCor.getCcdStrip());
		sol.setFov(optCor.getFov());
		sol.setGate(optCor.getGate());
		sol.setWinClass(optCor.getWinClass());

		// Check consistency of descriptor string for OpticalCorrections and ELSFSolution
		CalibrationUnit calUnitOptCor = CalibrationUnitUtil.getCalibrationUnit(optCor);
		// The expected string lists FOV, row, strip, window class and gate, in that order, using
		// the values found in the 1D test file.
		Assert.assertEquals("FOV2_ROW2_AF7_WinClass1_NOGATE", LsfPsfUtil.getCalUnitDescriptorString(calUnitOptCor));
		CalibrationUnit calUnitElsfSol = CalibrationUnitUtil.getCalibrationUnit(sol);
		// Shows that CalibrationUnitUtil gives equal units whether it starts from
		// OpticalCorrections or from an EmpiricalLsfSolution.
		Assert.assertTrue(calUnitElsfSol.equals(calUnitOptCor));

		// Change the calibration unit's selected CCD strip to AF9
		calUnitOptCor.setSelCcdStrip(CCD_STRIP.AF9_WFS);
		// Only the strip part of the descriptor changes, from AF7 to AF9; calUnitElsfSol is not
		// compared again after the change.
		Assert.assertEquals("FOV2_ROW2_AF9_WinClass1_NOGATE", LsfPsfUtil.getCalUnitDescriptorString(calUnitOptCor));
	}

	@Test
	public void testRejectOutlyingRenormalisationFactors() throws GaiaException {
		// Every calibrator in the directory is sorted into a 1D or 2D list by its calibration
		// unit, so each call below gets one dimension only.
		List<ELSFCalibrator> elsfCals1d = new LinkedList<>();
		List<ELSFCalibrator> elsfCals2d = new LinkedList<>();
		for (ELSFCalibrator elsfCal : IOUtil.readGbins(new File(ELSFCAL_DIR), ELSFCalibrator.class)) {
			if (CalibrationUnitUtil.getCalibrationUnit(elsfCal).is2D()) {
				elsfCals2d.add(elsfCal);
			} else {
				elsfCals1d.add(elsfCal);
			}
		}

		// There is no assertion, so the test passes if neither call throws.
		LsfPsfUtil.rejectOutlyingRenormalisationFactors(elsfCals1d);
		LsfPsfUtil.rejectOutlyingRenormalisationFactors(elsfCals2d);
	}

	@Test
	public void testRejectInconsisentPredictedEstimatedLocations() throws GaiaException {
		// A default-constructed config is shared by both calls below.
		LsfPsfUtilConfig lsfPsfUtilConfig = new LsfPsfUtilConfig();
		List<ELSFCalibrator> elsfCals1d = new LinkedList<>();
		List<ELSFCalibrator> elsfCals2d = new LinkedList<>();
		for(ELSFCalibrator elsfCal : IOUtil.readGbins(new File(ELSFCAL_DIR), ELSFCalibrator.class)) {
			if(CalibrationUnitUtil.getCalibrationUnit(elsfCal).is2D()) {
				elsfCals2d.add(elsfCal);
			} else {
				elsfCals1d.add(elsfCal);
			}
		}

		// The boolean argument is true for the 2D list and false for the 1D list; neither result
		// is asserted.
		LsfPsfUtil.rejectInconsisentPredictedEstimatedLocations(elsfCals2d, true, lsfPsfUtilConfig);
		LsfPsfUtil.rejectInconsisentPredictedEstimatedLocations(elsfCals1d, false, lsfPsfUtilConfig);
	}

}
