/*
 * Drives a sample-mask manager that turns astrometric and photometric observations into
 * observation windows and then into per-window masks. Managers are built in two ways. One uses a
 * validity-time config of health and saturation libraries plus a bias manager, through the
 * factory. The other uses a health-library manager plus a bias manager directly, for the
 * photometric tests. Observations with non-nominal gates are given their gate info record, looked
 * up by transit id, while the rest use the one-argument window creation. Before masks are
 * requested, each window gets a background of 1 per strip sample. setUp must run first to load the
 * default CDB and the DM utils.
 */
package gaia.cu5.caltools.ccd.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idt.interm.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.dm.CcdValidityTimeConfig;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.dm.WINDOW_MASK;
import gaia.cu5.caltools.ccd.factory.CcdFactory;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.SampleMaskManager;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleMaskManagerTest extends CalibrationToolsTestCase {

	protected static final Logger logger = LoggerFactory.getLogger( SampleMaskManagerTest.class.getCanonicalName() );

	private final String healthGbinPath = "data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin";
	/**
	 * Saturation libraries are read only by the factory-built managers; the XP manager uses health
	 * libraries alone.
	 */
	private final String satGbinPath = "data/sat/CcdSaturationLibrary_4599864069405540357.gbin";

	/**
	 * Assigned in setUp; used to test for multiple AF gates.
	 */
	private static AstroObservationDmUtils AODMUTILS;
	private static PhotoObservationDmUtils PODMUTILS;

	@BeforeClass
	public static void setUp() throws GaiaException {
		CalibrationToolsTestCase.setUpTheDefaultCdb();
		AODMUTILS = DmUtilsFactory.getInstance().getAstroObservationDmUtils();
		PODMUTILS = DmUtilsFactory.getInstance().getPhotoObservationDmUtils();
	}

	@Test
	public void getValidityTimeManagerTest() throws GaiaException {
		logger.info( "Get a SampleMaskManager using library validity times..." );
		// Passes when building the manager throws nothing.
		getManager();
	}

	private SampleMaskManager getManager() throws GaiaException {
		List<CcdHealthLibrary> ccdHealthLibs = IOUtil.readGbin( new File( healthGbinPath ), CcdHealthLibrary.class );
		List<CcdSaturationLibrary> ccdSatLibs = IOUtil.readGbin( new File( satGbinPath ), CcdSaturationLibrary.class );
		// Both first-look library lists are converted to IDU form before the config is built.
		CcdValidityTimeConfig config = new CcdValidityTimeConfig( FLDmUtil.convertFLToIDUHealthLibs( ccdHealthLibs ),
				FLDmUtil.convertFLToIDUSatLibs( ccdSatLibs ) );

		// Bias manager
		List<BiasRecordDt> biasRecDts = IOUtil.readGbins( new File( "data/test/CCD/BIAS" ), BiasRecordDt.class );
		// One bias manager is built from every bias record found in the directory.
		BiasManager biasManager = BiasFactory.getNewBiasManager( biasRecDts );

		return CcdFactory.getNewSampleMaskManager( config, biasManager );
	}

	/**
	 * No saturation libraries are used here; the health manager gets a count equal to the number
	 * of libraries read.
	 */
	private SampleMaskManager getManagerForXP() throws GaiaException {
		List<CcdHealthLibrary> ccdHealthLibs = IOUtil.readGbin( new File( healthGbinPath ), CcdHealthLibrary.class );

		// Bias manager
		List<BiasRecordDt> biasRecDts = IOUtil.readGbins( new File( "data/test/CCD/BIAS" ), BiasRecordDt.class );
		BiasManager biasManager = BiasFactory.getNewBiasManager( biasRecDts );

		return new SampleMaskManager( new CcdHealthLibManager( FLDmUtil.convertFLToIDUHealthLibs( ccdHealthLibs ),
				ccdHealthLibs.size() ), biasManager );
	}

	/**
	 * Builds the manager from the same inputs and with the same calls as getManager.
	 */
	private SampleMaskManager getManagerWithFullBelowBiasMasking() throws GaiaException {
		List<CcdHealthLibrary> ccdHealthLibs = IOUtil.readGbin( new File( healthGbinPath ), CcdHealthLibrary.class );
		List<CcdSaturationLibrary> ccdSatLibs = IOUtil.readGbin( new File( satGbinPath ), CcdSaturationLibrary.class );
		CcdValidityTimeConfig config = new CcdValidityTimeConfig( FLDmUtil.convertFLToIDUHealthLibs( ccdHealthLibs ),
				FLDmUtil.convertFLToIDUSatLibs( ccdSatLibs ) );

		// Bias manager
		List<BiasRecordDt> biasRecDts = IOUtil.readGbins( new File( "data/test/CCD/BIAS" ), BiasRecordDt.class );
		BiasManager biasManager = BiasFactory.getNewBiasManager( biasRecDts );

		return CcdFactory.getNewSampleMaskManager( config, biasManager );
	}

	@Test
	public void testAOProcessing() throws GaiaException {

		// read Aos
		List<AstroObservation> aos = IOUtil.readGbins( new File( "data/test/CCD/AO" ), AstroObservation.class );

		// read GIAstro
		List<GateInfoAstro> gias = IOUtil.readGbins( new File( "data/test/CCD/GATEINFOASTRO" ), GateInfoAstro.class );
		Map<Long, GateInfoAstro> giaMap = new TreeMap<Long, GateInfoAstro>();
		for( GateInfoAstro gateInfoAstro : gias ) {
			giaMap.put( gateInfoAstro.getTransitId(), gateInfoAstro );
		}

		// create samplemaskmanager
		SampleMaskManager maskManager = getManager();

		// Both results are discarded; these calls only check that the sub-managers can be fetched.
		maskManager.getChManager();
		maskManager.getCsManager();
		List<ObservationWindow> obsWins = null;
		for( AstroObservation ao : aos ) {
			// Reset for each observation, so a caught exception leaves null instead of the
			// previous observation's windows.
			obsWins = null;

			// True when any element of the returned per-strip boolean array is true.
			boolean nonNominalGate = ArrayUtils.contains( AODMUTILS.hasAfMultipleGateArray( ao ), true );
			if( nonNominalGate ) {
				try {
					// The gate info argument is null when no record has this transit id.
					obsWins = maskManager.createObservationWindows( ao, giaMap.get( ao.getTransitId() ) );
				} catch( GaiaException e ) {
					// Any other GaiaException is caught without being rethrown; obsWins then stays
					// null and the check below skips this observation.
					if( e.getMessage().contains( "gate array from GateInfoAstro has unexpected length" ) )
						continue;
				}
			} else {
				obsWins = maskManager.createObservationWindows( ao );
			}

			// Null only when window creation threw and the exception was caught.
			if( obsWins != null ) {
				for( ObservationWindow obsWin : obsWins ) {
					// Masks are first requested before the background and the source-mask flag are
					// set.
					maskManager.getObservationMasks( obsWin );

					// set background to 1
					int[] stripSamples = ObsUtil.getStripSamples( ao, obsWin.getCcdStrip() );
					// One value of 1.0 per strip sample, so a strip with 12 samples gets an array
					// of 12 ones.
					obsWin.setSampleBackground( ArrayUtil.fillArray( stripSamples.length, 1. ) );
					obsWin.setPrepareSourceMask( true );

					// Reference samples from AF2 go to strips numbered after AF2, and to AF1 only
					// when the G class is 0 or 1; AF1 with G class 2 gets none.
					if( obsWin.getCcdStrip().getCcdStripNumber() > CCD_STRIP.AF2.getCcdStripNumber()
							|| ( obsWin.getCcdStrip().isAf1() && ao.getGClass() < 2 ) ) {
						obsWin.setRefSamples( AstroObservationUtils.getSamples( ao, CCD_STRIP.AF2 ) );
					}

					// Second mask request, after the background, the source-mask flag and any
					// reference samples are set; the source mask is fetched but not checked.
					ObservationMasks observationMasks = maskManager.getObservationMasks( obsWin );
					observationMasks.getSourceMask();
				}
			}

		}

	}

	@Test
	public void testAOProcessingWithFullBelowBiasMasking() throws GaiaException {

		// read Aos
		List<AstroObservation> aos = IOUtil.readGbins( new File( "data/test/CCD/AO" ), AstroObservation.class );

		// read GIAstro
		List<GateInfoAstro> gias = IOUtil.readGbins( new File( "data/test/CCD/GATEINFOASTRO" ), GateInfoAstro.class );
		Map<Long, GateInfoAstro> giaMap = new TreeMap<Long, GateInfoAstro>();
		for( GateInfoAstro gateInfoAstro : gias ) {
			giaMap.put( gateInfoAstro.getTransitId(), gateInfoAstro );
		}

		// create samplemaskmanager
		SampleMaskManager maskManager = getManagerWithFullBelowBiasMasking();

		List<ObservationWindow> obsWins = new ArrayList<ObservationWindow>();
		for( AstroObservation ao : aos ) {
			// Reset to an empty list, so if a caught exception leaves it unassigned, the loop
			// below does nothing for this observation.
			obsWins = new ArrayList<ObservationWindow>();

			boolean nonNominalGate = ArrayUtils.contains( AODMUTILS.hasAfMultipleGateArray( ao ), true );
			if( nonNominalGate ) {
				// first create a small window
				try {
					obsWins = maskManager.createObservationWindows( ao, giaMap.get( ao.getTransitId() ) );
				} catch( GaiaException e ) {
					// Other GaiaExceptions are also caught here; the list then stays empty.
					if( e.getMessage().contains( "gate array from GateInfoAstro has unexpected length" ) )
						continue;
				}
			} else {
				// first create a small window
				obsWins = maskManager.createObservationWindows( ao );
			}

			for( ObservationWindow obsWin : obsWins ) {
				// set background to 1
				int[] stripSamples = ObsUtil.getStripSamples( ao, obsWin.getCcdStrip() );
				obsWin.setSampleBackground( ArrayUtil.fillArray( stripSamples.length, 1. ) );

				maskManager.getObservationMasks( obsWin );
			}
		}

	}

	@Test
	public void testPOProcessing() throws GaiaException {

		// read Pos
		List<PhotoObservation> pos = IOUtil.readGbins( new File( "data/test/CCD/PO" ), PhotoObservation.class );

		// read GIPhoto
		List<GateInfoPhoto> gips = IOUtil.readGbins( new File( "data/test/CCD/GATEINFOPHOTO" ), GateInfoPhoto.class );
		Map<Long, GateInfoPhoto> gipMap = new TreeMap<Long, GateInfoPhoto>();
		for( GateInfoPhoto gateInfoPhoto : gips ) {
			gipMap.put( gateInfoPhoto.getTransitId(), gateInfoPhoto );
		}

		// create samplemaskmanager
		SampleMaskManager maskManager = getManagerForXP();

		List<ObservationWindow> obsWins = null;
		for( PhotoObservation po : pos ) {
			obsWins = null;

			// Treated as non-nominal when either the BP or the RP strip has a complex gate.
			boolean nonNominalGate = PODMUTILS.hasBpComplexGate( po ) || PODMUTILS.hasRpComplexGate( po );
			if( nonNominalGate ) {
				// first create a small window
				obsWins = maskManager.createObservationWindows( po, gipMap.get( po.getTransitId() ) );
			} else {
				// first create a small window
				obsWins = maskManager.createObservationWindows( po );
			}

			for( ObservationWindow obsWin : obsWins ) {
				// set background to 1
				int[] stripSamples = obsWin.getStripSamples();
				// The background length comes from the window's own strip samples, not from the
				// observation.
				obsWin.setSampleBackground( ArrayUtil.fillArray( stripSamples.length, 1. ) );

				maskManager.getObservationMasks( obsWin );
			}
		}

	}

	/**
	 * Only non-nominal observations are processed, each with null gate info; nominal ones are
	 * skipped.
	 */
	@Test
	public void testPOMissingGateInfoProcessing() throws GaiaException {

		// read Pos
		List<PhotoObservation> pos = IOUtil.readGbins( new File( "data/test/CCD/PO" ), PhotoObservation.class );

		// create samplemaskmanager
		SampleMaskManager maskManager = getManagerForXP();

		List<ObservationWindow> obsWins = null;
		for( PhotoObservation po : pos ) {
			obsWins = null;

			boolean nonNominalGate = PODMUTILS.hasBpComplexGate( po ) || PODMUTILS.hasRpComplexGate( po );
			if( nonNominalGate ) {
				// first create a small window
				obsWins = maskManager.createObservationWindows( po, null );
				for( ObservationWindow obsWin : obsWins ) {
					maskManager.getObservationMasks( obsWin );
				}
			}
		}

	}

	/**
	 * Passes when a manager built from health libraries and bias records alone can be constructed.
	 */
	@Test
	public void testSampleMaskCHConstruction() throws GaiaException {
		List<CcdHealthLibrary> ccdHealthLibs = IOUtil.readGbin( new File( healthGbinPath ), CcdHealthLibrary.class );

		List<BiasRecordDt> biasRecDts = IOUtil.readGbins( new File( "data/test/CCD/BIAS" ), BiasRecordDt.class );
		BiasManager biasManager = BiasFactory.getNewBiasManager( biasRecDts );

		new SampleMaskManager( new CcdHealthLibManager( FLDmUtil.convertFLToIDUHealthLibs( ccdHealthLibs ),
				ccdHealthLibs.size() ), biasManager );
	}

	@Test
	public void testWindowMasksEnum() {
		// Logs each WINDOW_MASK constant in declaration order.
		for( WINDOW_MASK mask : WINDOW_MASK.values() ) {
			logger.info( "WINDOW_MASK --> " + mask );
		}
	}

}
