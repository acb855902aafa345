/*
 * Exercises SceneManager and the Scene data model against fixed gbin input files. Before each
 * test, setUp loads properties and prepares the default calibration database. It then reads an
 * ELSF library, AP background records, the health, saturation, charge-injection and charge-release
 * libraries, and the scenes; the last four libraries are converted from FL to IDU types by
 * FLDmUtil. Tests build a SceneManager over one ten-second OBMT window and check that a missing
 * ELSF, health or saturation input makes the constructor throw GaiaRuntimeException. Other tests
 * request TDI-line scenes, and those without an expected exception pass simply by not throwing.
 */
package gaia.cu5.caltools.scene.manager.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.scene.dm.Scene;
import gaia.cu5.caltools.scene.dmimpl.SceneImplCalTools;
import gaia.cu5.caltools.scene.manager.SceneManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneManagerTest extends CalibrationToolsTestCase {

	protected static Logger logger = LoggerFactory.getLogger(SceneManagerTest.class.getCanonicalName());
	/**
	 * Paths are relative to the working directory; the scene file's name carries the same start
	 * and end OBMT values the tests use.
	 */
	private final static File elsfLibPath = new File("data/elsf/gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary/elsf_ELSF-4.2.01740.00000-99999.00000.gbin");
	private final static File healthGbinPath = new File("data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin");
	private final static File satGbinPath = new File("data/sat/CcdSaturationLibrary_4599864069405540357.gbin");
	/**
	 * A directory rather than a single file, so it is read with readGbins instead of readGbin.
	 */
	private final static File apbGbinDirPath = new File("data/elsf/gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt/CALIPD-4.2");
	private final static File ciGbinPath = new File("data/test/CI/CiAcProfileLibrary_37583117268395401_37673593760987991_1.gbin");
	private final static File crGbinPath = new File("data/test/ChargeRelease/CrBackgroundLibrary_31481805168395351_40793173168411350_1.gbin");
	private final static File scnGbinPath = new File("data/test/gaia.cu5.caltools.scene.dm.Scene/Scene_37594800000000000_37594810000000000_364.gbin");
	/**
	 * Static, yet reassigned by setUp before every test, so each test works on freshly read lists.
	 */
	private static List<EmpiricalLsfLibrary> elsfLibs;		
	private static List<CcdHealthLibrary> ccdHealthLibs;
	private static List<CcdSaturationLibrary> ccdSatLibs;
	private static List<ApBackgroundRecordDt> apBkgLibs;		
	private static List<CiAcProfileLibrary> ciLibs;		
	private static List<CrBackgroundLibrary> crBkgLibs;
	private static List<Scene> scenes;
	
	/**
	 * Runs before each test, so the files are reread every time; the properties are set before
	 * setUpTheDefaultCdb and the reads so they are already in place when those run.
	 */
	@Before
	public void setUp() throws GaiaException {
		
		PropertyLoader.load();
		PropertyLoader.setProperty("gaia.cu1.mdb.cu3.idu.dm.Scene.etaZeta159TimeOffsets", "0s 18s 36s");
		System.setProperty("gaia.cu1.tools.satellite.calibration.astro.AstroCalDataServer.dmCalibrationClass", "gaia.cu1.mdb.cu3.agis.dm.AstroCalibration");
		System.setProperty("gaia.cu1.tools.satellite.calibration.astro.AstroCalDataServer", "gaia.cu1.tools.satellite.calibration.astro.impl.CombinedGenericAstroCalDataServer");
		setUpTheDefaultCdb();
		
		elsfLibs = IOUtil.readGbin(elsfLibPath, EmpiricalLsfLibrary.class);
		// Health, saturation, CI and CR libraries are read as FL types and converted to the IDU
		// types that the SceneManager constructor takes.
		ccdHealthLibs = FLDmUtil.convertFLToIDUHealthLibs(
				IOUtil.readGbin(healthGbinPath, gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary.class));
		ccdSatLibs = FLDmUtil.convertFLToIDUSatLibs(
				IOUtil.readGbin(satGbinPath, gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary.class));
		apBkgLibs = IOUtil.readGbins(apbGbinDirPath, ApBackgroundRecordDt.class);		
		ciLibs = FLDmUtil.convertFLToIDUInjLibs(
				IOUtil.readGbin(ciGbinPath, gaia.cu1.mdb.cu3.fl.dm.CiAcProfileLibrary.class));
		crBkgLibs = FLDmUtil.convertFLToIDUCrLibs(IOUtil.readGbin(crGbinPath, gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary.class));
		scenes = IOUtil.readGbin(scnGbinPath, gaia.cu5.caltools.scene.dm.Scene.class);		
	
	}	
	
	
	@Test
	public void testSceneDataModel() {
		
		// Only the first scene read from the file is used; an empty scene file would make get(0)
		// throw.
		Scene scn = scenes.get(0);
		
		// Wraps the scene in SceneImplCalTools with a one-element float array; the test passes if
		// construction and getSourceColourParams do not throw.
		Scene scn2 = new SceneImplCalTools(scn, new float[]{1.43e-3F});
		scn2.getSourceColourParams();
	}
	
	
	@Test
	public void testSceneManagerConstructor() {
		
		// The window spans 10,000,000,000 ns, i.e. ten seconds of OBMT, the same range as in the
		// scene file's name.
		long startObmtNs = 37594800000000000L;
		long endObmtNs = 37594810000000000L;
		
		new SceneManager(startObmtNs, endObmtNs, scenes, elsfLibs, apBkgLibs, crBkgLibs, ciLibs, 
			ccdHealthLibs, ccdSatLibs);
		
	}

	
	/**
	 * This test and the two below pass only if the constructor throws GaiaRuntimeException for one
	 * missing input: null ELSF libraries, an empty health list or an empty saturation list.
	 */
	@Test(expected=GaiaRuntimeException.class)
	public void testSceneManagerConstructorNoElsf() {
		
		long startObmtNs = 37594800000000000L;
		long endObmtNs = 37594810000000000L;
		
		new SceneManager(startObmtNs, endObmtNs, scenes, null, apBkgLibs, crBkgLibs, ciLibs, 
			ccdHealthLibs, ccdSatLibs);
	}

	
	@Test(expected=GaiaRuntimeException.class)
	public void testSceneManagerConstructorNoCcdHealthLibs() {
		
		long startObmtNs = 37594800000000000L;
		long endObmtNs = 37594810000000000L;
		
		new SceneManager(startObmtNs, endObmtNs, scenes, elsfLibs, apBkgLibs, crBkgLibs, ciLibs, 
			new LinkedList<>(), ccdSatLibs);
	}

	
	@Test(expected=GaiaRuntimeException.class)
	public void testSceneManagerConstructorNoCcdSatLibs() {
		
		long startObmtNs = 37594800000000000L;
		long endObmtNs = 37594810000000000L;
		
		new SceneManager(startObmtNs, endObmtNs, scenes, elsfLibs, apBkgLibs, crBkgLibs, ciLibs, 
			ccdHealthLibs, new LinkedList<>());
	}
	
	

	@Test
	public void testSceneReconstruction() throws GaiaException {
		long startObmtNs = 37594800000000000L;
		long endObmtNs = 37594810000000000L;
		
		
		SceneManager sceneManager = new SceneManager(startObmtNs, endObmtNs, scenes, elsfLibs, 
				apBkgLibs, crBkgLibs, ciLibs, ccdHealthLibs, ccdSatLibs);

		CCD_ROW row = CCD_ROW.ROW1;
		CCD_STRIP strip = CCD_STRIP.AF1;
		// Integer division converts the start OBMT from nanoseconds to TDI-line units, truncating,
		// and one is added to give the first requested line.
		long obmtFirstLineTdi1 = startObmtNs / TimeUtil.TDI_TO_NANOSEC + 1;
		int numLines = 7200;
		// One gate entry per requested line, and all 7200 entries are set to NOGATE.
		CCD_GATE[] gates = new CCD_GATE[numLines];
		for (int i=0; i<numLines; i++) {
			gates[i] = CCD_GATE.NOGATE;
		}
		// Results are discarded; the test only checks that both scene requests complete without an
		// exception.
		sceneManager.getTdiLineScene(row, strip, obmtFirstLineTdi1, numLines, gates);
		
		
		// The second request repeats the same row, strip, first line, line count and gates, adding
		// one source id.
		long srcIdToExclude = 5215654700530325376L;
		sceneManager.getTdiLineSceneExcludingSource(
				row, strip, obmtFirstLineTdi1, numLines, gates, srcIdToExclude);
			
	}
}
