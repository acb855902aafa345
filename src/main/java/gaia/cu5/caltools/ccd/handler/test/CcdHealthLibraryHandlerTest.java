/*
 * Exercises CcdHealthLibraryHandler against a health library read from a GBIN test file. Every
 * test builds its own handler through getDefaultHandler, which calls getDefaultHealthLib to read
 * the file and wrap its first entry. The three lookup tests query row 1, gate 12 at AC column 500
 * for strips SM1, AF1 and AF2, and pass as long as nothing is thrown. The missing-key tests query
 * row 4, strip AF9_WFS and pass only if the handler throws GaiaException.
 */
package gaia.cu5.caltools.ccd.handler.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.handler.CcdHealthLibraryHandler;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the CcdHealthLibraryHandler class.
 */
public class CcdHealthLibraryHandlerTest extends CalibrationToolsTestCase {

	/** Logger field							 */
    protected static final Logger logger = LoggerFactory.getLogger(CcdHealthLibraryHandlerTest.class.getCanonicalName());


    /**
     * Return values are discarded, so this only checks that the dark signal lookup and its error
     * lookup succeed for each strip. The error lookup takes just row and strip, not the gate or
     * the AC column.
     */
    @Test 
	public void getDarkSignalTest() throws GaiaException{
		CcdHealthLibraryHandler handler = getDefaultHandler();
		CCD_ROW row = CCD_ROW.ROW1;
		CCD_GATE gate = CCD_GATE.GATE12;
		int acColumn = 500;
		
		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.SM1, gate);
		handler.getDarkSignal(key, acColumn);
		handler.getDarkSignalErrByGateAndAC(row, CCD_STRIP.SM1);

		key = new CcdLibSolutionKey(row, CCD_STRIP.AF1, gate);
		    
		handler.getDarkSignal(key, acColumn);
		handler.getDarkSignalErrByGateAndAC(row, CCD_STRIP.AF1);

		key = new CcdLibSolutionKey(row, CCD_STRIP.AF2, gate);
		handler.getDarkSignal(key, acColumn);
		handler.getDarkSignalErrByGateAndAC(row, CCD_STRIP.AF2);
	}
	
	@Test 
	public void getCRNUTest() throws GaiaException{
		CcdHealthLibraryHandler handler = getDefaultHandler();

		CCD_ROW row = CCD_ROW.ROW1;
		CCD_GATE gate = CCD_GATE.GATE12;
		
		int acColumn = 500;
		
		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.SM1, gate);
		// The CRNU value is logged rather than asserted, so any returned double passes.
		double crnu = handler.getCRNU(key, acColumn);
		logger.info(key + " AC: " + acColumn + " CRNU: " + crnu);

		key = new CcdLibSolutionKey(row, CCD_STRIP.AF1, gate);
		crnu = handler.getCRNU(key, acColumn);
		logger.info(key + " AC: " + acColumn + " CRNU: " + crnu);

		key = new CcdLibSolutionKey(row, CCD_STRIP.AF2, gate);
		crnu = handler.getCRNU(key, acColumn);
		logger.info(key + " AC: " + acColumn + " CRNU: " + crnu);
	}
	
	@Test 
	public void getDeadColTest() throws GaiaException{
		CcdHealthLibraryHandler handler = getDefaultHandler();

		CCD_ROW row = CCD_ROW.ROW1;
		CCD_GATE gate = CCD_GATE.GATE12;
		
		int acColumn = 500;
		
		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.SM1, gate);
		// Both the single-column check at column 500 and the full dead-column list must resolve
		// for each key, but neither result is checked.
		handler.isDeadColumn(key, acColumn);
		handler.getDeadColumns(key);
		
		key = new CcdLibSolutionKey(row, CCD_STRIP.AF1, gate);
		handler.isDeadColumn(key, acColumn);
		handler.getDeadColumns(key);
		
		key = new CcdLibSolutionKey(row, CCD_STRIP.AF2, gate);
		handler.isDeadColumn(key, acColumn);
		handler.getDeadColumns(key);
		
	}
	
	@Test
	public void getLibTest() throws GaiaException{
		// Passes if the handler hands back its library without throwing.
		getDefaultHandler().getLib();
	}
	
	/**
	 * JUnit passes this test only when a GaiaException escapes; a normal return or any other
	 * exception fails it.
	 */
	@Test(expected=GaiaException.class)
	public void deadColMissingKeyAcTest() throws GaiaException{
		CCD_ROW row = CCD_ROW.ROW4;
 		CCD_GATE gate = CCD_GATE.NOGATE;
 		int acColumn = 500;
 		
 		// Row 4, strip AF9_WFS with NOGATE is the key shared by all missing-key tests in this
 		// class.
 		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.AF9_WFS, gate);
 		getDefaultHandler().isDeadColumn(key, acColumn);
	}
	
	@Test(expected=GaiaException.class)
	public void deadColMissingKeyTest() throws GaiaException{
		CCD_ROW row = CCD_ROW.ROW4;
 		CCD_GATE gate = CCD_GATE.NOGATE;
 		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.AF9_WFS, gate);
 		getDefaultHandler().getDeadColumns(key);
	}
	
	@Test(expected=GaiaException.class)
	public void darkSignalMissingKeyTest() throws GaiaException{
		CCD_ROW row = CCD_ROW.ROW4;
 		CCD_GATE gate = CCD_GATE.NOGATE;
 		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.AF9_WFS, gate);
 		getDefaultHandler().getDarkSignal(key);
	}
	
	@Test(expected=GaiaException.class)
	public void darkSignalByAcMissingKeyTest() throws GaiaException{
		CCD_ROW row = CCD_ROW.ROW4;
 		CCD_GATE gate = CCD_GATE.NOGATE;
 		int acColumn = 500;
 		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.AF9_WFS, gate);
 		getDefaultHandler().getDarkSignal(key, acColumn);
	}
	
	@Test(expected=GaiaException.class)
	public void darkSignalErrMissingKeyTest() throws GaiaException{
		CCD_ROW row = CCD_ROW.ROW4;
		// Unlike the other missing-key tests, this lookup takes row and strip directly, so no gate
		// or key object is built.
		getDefaultHandler().getDarkSignalErrByGateAndAC(row, CCD_STRIP.AF9_WFS);
	}
	
	@Test(expected=GaiaException.class)
	public void crnuMissingKeyTest() throws GaiaException{
		CCD_ROW row = CCD_ROW.ROW4;
 		CCD_GATE gate = CCD_GATE.NOGATE;
 		int acColumn = 500;
 		CcdLibSolutionKey key = new CcdLibSolutionKey(row, CCD_STRIP.AF9_WFS, gate);
 		getDefaultHandler().getCRNU(key, acColumn);
	}
	
	
	
	/**
	 * Load from resources a default CcdHealthLibrary instance in GBIN format
	 * 
	 * @return a default (latest) CcdHealthLibrary instance
	 * @throws GaiaException
	 * 				For any problem during loading the object from the GBIN file.
	 */
	public static CcdHealthLibrary getDefaultHealthLib() throws GaiaException{
		 // This is a relative path resolved against the JVM working directory, so the tests must
		 // run from the directory that contains data/test.
		 String healthGbinPath = "data/test/CCD/DEFAULT_CAL/mdbcu3flccdhealthlibrary_IDT_1_4595597964289769472.gbin";

		List<CcdHealthLibrary> ccdHealthLibs = 
			(List<CcdHealthLibrary>)IOUtil.readGbin(new File(healthGbinPath), 
					CcdHealthLibrary.class);
		
		// Only the first library read from the file is used, and any further entries are ignored.
		return (CcdHealthLibrary)ccdHealthLibs.get(0);
	}
	
	
	public 	CcdHealthLibraryHandler getDefaultHandler() throws GaiaException{
		// A new handler is built on each call, and the GBIN file is read again through
		// getDefaultHealthLib.
		return new CcdHealthLibraryHandler(getDefaultHealthLib());
	}
}
