/*
 * Builds a CCD manager through the factory from a validity-time config that pairs health and
 * saturation libraries, then checks that its health and saturation sub-managers select handlers by
 * OBMT. getCcdManager makes three synthetic libraries of each kind with start times 50, 200 and
 * 300 and solution ids 1 to 3. A request before the first start time is expected to throw, and
 * requests after it in unsorted order are expected to succeed. getValidityTimeCcdManagerTest
 * instead reads real libraries from gbin files.
 */
package gaia.cu5.caltools.ccd.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ccd.dm.CcdValidityTimeConfig;
import gaia.cu5.caltools.ccd.factory.CcdFactory;
import gaia.cu5.caltools.ccd.handler.test.CcdHealthLibraryHandlerTest;
import gaia.cu5.caltools.ccd.handler.test.CcdSaturationLibraryHandlerTest;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.CcdManager;
import gaia.cu5.caltools.ccd.manager.CcdSaturationLibManager;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcdManagerTest extends CalibrationToolsTestCase {

	protected static final Logger logger = LoggerFactory.getLogger( CcdManagerTest.class.getCanonicalName() );

	private final String healthGbinPath = "data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin";
	/**
	 * Saturation library file in first-look form, converted before use.
	 */
	private final String satGbinPath = "data/sat/CcdSaturationLibrary_4599864069405540357.gbin";

	@Test
	public void getValidityTimeCcdManagerTest() throws GaiaException {
		logger.info( "Get a CcdManager using library validity times..." );

		List<CcdHealthLibrary> ccdHealthLibs = IOUtil.readGbin( new File( healthGbinPath ), CcdHealthLibrary.class );
		List<gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary> ccdSatLibs = IOUtil.readGbin( new File( satGbinPath ),
				gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary.class );
		// Both the health and the saturation libraries are read as the first-look type and
		// converted to IDU form.
		CcdValidityTimeConfig config = new CcdValidityTimeConfig( FLDmUtil.convertFLToIDUHealthLibs( ccdHealthLibs ),
				FLDmUtil.convertFLToIDUSatLibs( ccdSatLibs ) );
		// The returned manager is discarded; the test checks only that construction and conversion
		// do not throw.
		CcdFactory.getNewCcdManager( config );

		// also get saturation libs
		CcdSaturationLibManager.getDefaultSaturationLibraries();

	}

	/**
	 * Passes only if a GaiaException escapes, because OBMT 10 lies before the earliest start time
	 * of 50.
	 */
	@Test( expected = GaiaException.class )
	public void getHandlerPreStartOBMTTest() throws GaiaException {
		CcdManager ccdManager = getCcdManager();

		CcdHealthLibManager healthLibManager = ccdManager.getHealthLibManager();
		CcdSaturationLibManager satLibManager = ccdManager.getSatLibManager();

		// these pre-start OBMTs will throw the exception
		long obmt = 10;
		// In a passing run this call throws, so the saturation lookup on the next line is not
		// reached.
		healthLibManager.getHandler( 10L );
		satLibManager.getHandler( 10L );

	}

	/**
	 * Libraries are created with ascending solution IDs and ascending validity
	 * start times; handlers are requested for OBMTs in non-sorted order
	 * 
	 * @throws GaiaException
	 */
	@Test
	public void getHandlerOBMTOrderTest() throws GaiaException {
		CcdManager ccdManager = getCcdManager();

		CcdHealthLibManager healthLibManager = ccdManager.getHealthLibManager();
		CcdSaturationLibManager satLibManager = ccdManager.getSatLibManager();

		// these post-start OBMTs will not
		long[] obmts = new long[] { 150, 250, 350, 110, 310 };

		// With start times 50, 200 and 300, OBMTs 110 and 150 fall after the first start, 250
		// after the second, and 310 and 350 after the third, so each request has a library that
		// has already started.
		for( long obmt : obmts ) {
			logger.info( "Checking OBMT " + obmt );
			healthLibManager.getHandler( obmt );
			satLibManager.getHandler( obmt );
		}

	}

	/**
	 * Only the health list is of first-look type and needs conversion; the saturation list is
	 * already of IDU type and is passed unchanged.
	 */
	public static CcdManager getCcdManager() throws GaiaException {
		List<CcdHealthLibrary> healthLibs = getHealthLibs();
		List<CcdSaturationLibrary> satLibs = getSaturationLibs();
		CcdValidityTimeConfig config = new CcdValidityTimeConfig( FLDmUtil.convertFLToIDUHealthLibs( healthLibs ),
				satLibs );
		return CcdFactory.getNewCcdManager( config );
	}

	private static List<CcdHealthLibrary> getHealthLibs() throws GaiaException {
		// Must not exceed the length of startTimes, or the loop indexes past the array.
		int numLibs = 3;
		long[] startTimes = new long[] { 50, 200, 300 };

		List<CcdHealthLibrary> libs = new ArrayList<CcdHealthLibrary>();
		for( int i = 0; i < numLibs; i++ ) {
			// Each library starts as the default library from the handler test and then gets its
			// own start time and id; for example, i = 0 gives start 50 and solution id 1.
			CcdHealthLibrary lib = CcdHealthLibraryHandlerTest.getDefaultHealthLib();
			lib.setObmtStartTime( startTimes[i] );
			lib.setSolutionId( i + 1 );
			libs.add( lib );
		}

		return libs;
	}

	/**
	 * Same pattern as getHealthLibs, but it yields IDU saturation libraries that need no
	 * conversion.
	 */
	private static List<CcdSaturationLibrary> getSaturationLibs() throws GaiaException {
		int numLibs = 3;
		long[] startTimes = new long[] { 50, 200, 300 };

		List<CcdSaturationLibrary> libs = new ArrayList<CcdSaturationLibrary>();
		for( int i = 0; i < numLibs; i++ ) {
			CcdSaturationLibrary lib = CcdSaturationLibraryHandlerTest.getDefaultSaturationLib();
			lib.setObmtStartTime( startTimes[i] );
			lib.setSolutionId( i + 1 );
			libs.add( lib );
		}

		return libs;
	}

}
