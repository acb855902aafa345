/*
 * Exercises CcdSaturationLibraryHandler with a saturation library read from a GBIN test file and
 * converted to the IDU data model. Threshold lookups for row 1, SM1, gate 12 and the ADC
 * saturation level for row 1, AF2 must succeed. Lookups for row 2 RVS1, row 4 BP and row 4 AF9_WFS
 * must throw GaiaException. For the AF9_WFS cases, getMissingKeyHandler builds a handler over a
 * library from which the records with row value 4 and strip value 12 have been removed.
 */
package gaia.cu5.caltools.ccd.handler.test;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.handler.CcdSaturationLibraryHandler;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the CcdSaturationLibraryHandler class.
 */
public class CcdSaturationLibraryHandlerTest extends CalibrationToolsTestCase {


    /** Logger field */
    protected static Logger logger = LoggerFactory
	    .getLogger(CcdSaturationLibraryHandlerTest.class
		    .getCanonicalName());
    
    
    @Test
    public void getNonLinearityThresholdTest() throws GaiaException{
    	CcdSaturationLibraryHandler handler = getDefaultHandler();
    	// The result is not checked, so the test passes if the non-linearity threshold lookup with
    	// byte argument 0x00 throws nothing.
    	handler.getNonLinearityThresByAC(CCD_ROW.ROW1, CCD_STRIP.SM1, CCD_GATE.GATE12, (byte)0x00);
    }
    
    @Test
    public void getSaturationThresholdTest() throws GaiaException{
    	CcdSaturationLibraryHandler handler = getDefaultHandler();
    	handler.getSaturationByAC(CCD_ROW.ROW1, CCD_STRIP.SM1, CCD_GATE.GATE12, (byte)0x00);
    }
    
    @Test(expected=GaiaException.class)
    public void getNonLinearityThresholdMissingTest() throws GaiaException{
    	CcdSaturationLibraryHandler handler = getDefaultHandler();
    	// Passes only if row 2, RVS1 with NOGATE makes the lookup throw GaiaException; the
    	// saturation variant below uses the same key.
    	handler.getNonLinearityThresByAC(CCD_ROW.ROW2, CCD_STRIP.RVS1, CCD_GATE.NOGATE, (byte)0x00);
    }
    
    @Test(expected=GaiaException.class)
    public void getSaturationThresholdMissingTest() throws GaiaException{
    	CcdSaturationLibraryHandler handler = getDefaultHandler();
    	handler.getSaturationByAC(CCD_ROW.ROW2, CCD_STRIP.RVS1, CCD_GATE.NOGATE, (byte)0x00);
    }
    
    @Test
    public void getLibTest() throws GaiaException{
    	getDefaultHandler().getLib();
    }
    
    @Test(expected=GaiaException.class)
    public void nonLinThresMissingKeyTest() throws GaiaException{
    	CCD_ROW row = CCD_ROW.ROW4;
    	Device dev = Device.of(row, CCD_STRIP.AF9_WFS);
    	byte winClass = (byte)0x00;
    	
    	// This variant takes a Device built from row and strip in place of separate row, strip and
    	// gate values.
    	getMissingKeyHandler().getNonLinearityThresByGateAndAC(dev, (byte)0x00);
    }
    
    @Test(expected=GaiaException.class)
    public void satLevelMissingKeyTest() throws GaiaException{
    	CCD_ROW row = CCD_ROW.ROW4;
     	Device dev = Device.of(row, CCD_STRIP.AF9_WFS);
     	byte winClass = (byte)0x00;
     	getMissingKeyHandler().getSaturationThresByGateAndAC(dev, (byte)0x00);
    }
    
    @Test
    public void adcSatLevelTest() throws GaiaException{
    	CcdSaturationLibraryHandler handler = getDefaultHandler();
    	handler.getADCSaturationLevel(CCD_ROW.ROW1, CCD_STRIP.AF2);
    }
    
    @Test(expected=GaiaException.class)
    public void adcSatLevelMissingTest() throws GaiaException{
    	// This builds the same handler getDefaultHandler would. The test passes only if the ADC
    	// level lookup for row 4, BP throws GaiaException.
    	CcdSaturationLibrary lib = getDefaultSaturationLib();
    	CcdSaturationLibraryHandler handler = new CcdSaturationLibraryHandler(lib);
    	handler.getADCSaturationLevel(CCD_ROW.ROW4, CCD_STRIP.BP);
    }
    
    /**
	 * Load from resources a default CcdSaturationLibrary instance in GBIN format
	 * 
	 * @return a default (latest) CcdSaturationLibrary instance
	 * @throws GaiaException
	 * 				For any problem during loading the object from the GBIN file.
	 */
    
    public static CcdSaturationLibrary getDefaultSaturationLib() throws GaiaException{
    	// This is a relative path resolved against the working directory, like the health library
    	// path.
    	String satGbinPath = "data/sat/CcdSaturationLibrary_4599864069405540357.gbin";

		List<gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary> ccdSaturationLibs = 
			IOUtil.readGbin(new File(satGbinPath), 
					gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary.class);
		// The file holds FL-model libraries, and FLDmUtil converts them to the IDU
		// CcdSaturationLibrary type that the handler takes. Only the first converted library is
		// returned.
		return FLDmUtil.convertFLToIDUSatLibs(ccdSaturationLibs).get(0);
    }
    
    public 	CcdSaturationLibraryHandler getDefaultHandler() throws GaiaException{
		return new CcdSaturationLibraryHandler(getDefaultSaturationLib());
	}
    
    private CcdSaturationLibraryHandler getMissingKeyHandler() throws GaiaException{
    	CcdSaturationLibrary lib = getDefaultSaturationLib();
    	CcdPerformance[] origPerfs = lib.getCcdPerformanceRecords();
    	List<CcdPerformance> list = new ArrayList<CcdPerformance>();
    	for(CcdPerformance ccdPerformance : origPerfs){
    		// A record is kept unless its row is 4 and its strip is 12, so a record matching only
    		// one of the two values stays in.
    		if(ccdPerformance.getCcdRow() != 4 || ccdPerformance.getCcdStrip() != 12){
    			list.add(ccdPerformance);
    		}
    	}
    	// Copies the kept records into an array, in their original order, because the library
    	// setter takes an array.
    	CcdPerformance[] newPerfs = new CcdPerformance[list.size()];
    	for(int i = 0; i < newPerfs.length; i++){
    		newPerfs[i] = list.get(i);
    	}
    	// Replaces the records of the library just read, so the handler built below sees none of
    	// the filtered records.
    	lib.setCcdPerformanceRecords(newPerfs);
    	
    	return new CcdSaturationLibraryHandler(lib);
    }
  
}
