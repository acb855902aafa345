/*
 * Tests a health-library manager built from one gbin file of first-look health libraries by asking
 * it for the window dark signal of observations. For astrometric observations it asks for every
 * observed strip, and for photometric observations only the BP and RP strips that hold data. Gate
 * info records are indexed by transit id so that each observation is passed its own record. setUp
 * must run first, because it loads the default CDB and the photo DM utils that testPOProcessing
 * needs. A test passes when no exception escapes.
 */
package gaia.cu5.caltools.ccd.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcdHealthLibManagerTest extends CalibrationToolsTestCase {

	protected static final Logger logger = LoggerFactory.getLogger( CcdHealthLibManagerTest.class.getCanonicalName() );

	/**
	 * Health library file that getManager reads for both tests.
	 */
	private static final String healthGbinPath = "data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin";

	/**
	 * Assigned once in setUp; testPOProcessing uses it to tell whether BP or RP data are missing.
	 */
	private static PhotoObservationDmUtils PODMUTILS;

	@BeforeClass
	public static void setUp() throws GaiaException{
		// Loads the default CDB before any manager or DM utils are created.
		CalibrationToolsTestCase.setUpTheDefaultCdb();
		PODMUTILS = DmUtilsFactory.getInstance().getPhotoObservationDmUtils();
	}
	


	/**
	 * Creates an instance of {@link CcdHealthLibManager}, using the default health
	 * library
	 * 
	 * @return the health library manager
	 * @throws GaiaException
	 */
	public static CcdHealthLibManager getManager() throws GaiaException {

		List<CcdHealthLibrary> ccdHealthLibs = IOUtil.readGbin( new File( healthGbinPath ), CcdHealthLibrary.class );

		// The first-look libraries are converted to IDU form, and the count passed is the number
		// of libraries read from the file.
		return new CcdHealthLibManager( FLDmUtil.convertFLToIDUHealthLibs( ccdHealthLibs ), ccdHealthLibs.size() );

	}


	@Test
	public void testAOProcessing() throws GaiaException {

		// read Aos
		List<AstroObservation> aos = IOUtil.readGbins( new File( "data/test/CCD/AO" ), AstroObservation.class );

		// read GIAstro
		List<GateInfoAstro> gias = IOUtil.readGbins( new File( "data/test/CCD/GATEINFOASTRO" ), GateInfoAstro.class );
		// Keyed by transit id, so a later record with the same id replaces an earlier one.
		Map<Long, GateInfoAstro> giaMap = new TreeMap<Long, GateInfoAstro>();
		for( GateInfoAstro gateInfoAstro : gias ) {
			giaMap.put( gateInfoAstro.getTransitId(), gateInfoAstro );
		}

		// create health library manager
		CcdHealthLibManager libManager = getManager();

		for( AstroObservation ao : aos ) {
			// Null when no gate info record has this transit id.
			GateInfoAstro gia = giaMap.get( ao.getTransitId() );
			// Only the strips this observation actually observed are passed to the manager.
			for( CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips( ao ) ) {
				try {
					// get window dark signal
					libManager.getWindowDarkSignal( ao, ccdStrip, gia );
				} catch( GaiaException e ) {
					// Only the unexpected gate array length error is skipped, so the loop
					// carries on with the next strip; any other GaiaException from the handler
					// is rethrown.
					if( e.getMessage().contains( "gate array from GateInfoAstro has unexpected length" ) )
						continue;
					// Rethrowing fails the test.
					throw e;
				}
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

		// create health library manager
		CcdHealthLibManager libManager = getManager();

		for( PhotoObservation po : pos ) {
			// get gip
			GateInfoPhoto gip = gipMap.get( po.getTransitId() );

			// A strip with missing data is skipped, so the manager is only asked about strips that
			// hold samples; BP and RP are checked separately.
			if( !PODMUTILS.isBpDataMissing( po ) ) {
				// get window dark signal
				libManager.getWindowDarkSignal( po, CCD_STRIP.BP, gip );
			}
			if( !PODMUTILS.isRpDataMissing( po ) ) {
				// get window dark signal
				libManager.getWindowDarkSignal( po, CCD_STRIP.RP, gip );
			}
		}

	}

}
