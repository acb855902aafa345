package gaia.cu5.caltools.ccd.processor.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.ChargeInjection;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.processor.ChargeInjectionProcessor;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Charge injection processor test class.
 */
public class ChargeInjectionProcessorTest extends CalibrationToolsTestCase {
	
  /** Logger */
  protected static final Logger LOGGER = LoggerFactory.getLogger(ChargeInjectionProcessorTest.class);
	
	/** Charge injection list */
	private static List<ChargeInjection> cis;
	
	private static final String TEMP_DIR_PATH = "tmp" + File.separator + "ChargeInjectionProcessorTest";
	  
	/** Initialise data 
	 * @throws GaiaException */
	@BeforeClass
	public static void init() throws GaiaException {
		// The tool properties are loaded before the default ones, and both are loaded before the
		// CDB is set up, because the readers below depend on them.
		PropertyLoader.load("conf/calibrationtools.properties");
		PropertyLoader.load();
		setUpTheDefaultCdb();
		File fIn = new File("data/test/ChargeInjection/ChargeInjection_1100_1106rev.gbin");		
		// Every record in this file is for ROW1, and they are in OBMT order. The other tests rely
		// on both facts.
		cis = IOUtil.readGbin(fIn, ChargeInjection.class);	 	
	}
	
	/** Run the tests of ChargeInjectionProcessor 
	 * @throws GaiaException 
	 * @throws FileNotFoundException */
	@Test
	public void runTests() throws GaiaException, FileNotFoundException {
		
		ChargeInjectionProcessor processor = new ChargeInjectionProcessor();
		// The row must be set before any add, or add throws, as testNullRow shows.
		processor.setCcdRow(CCD_ROW.ROW1);
		for (ChargeInjection ci : cis) 
		  processor.add(ci);
		
		File outFilePath = new File(TEMP_DIR_PATH + File.separator + "CIPhasingTimeLines.asc");
		// Writing to a file under TEMP_DIR_PATH exercises the output path. The test only checks
		// that no exception is thrown, not what the file contains.
		processor.writeOutputFile(outFilePath);
		
		//remove temporary file just created
		outFilePath.delete();
		// The directory is deleted after the file because a non-empty directory cannot be deleted.
		new File(TEMP_DIR_PATH).delete();		
			
	}
	
	@Test(expected = GaiaException.class)
  public void testNullRow() throws GaiaException, FileNotFoundException {
    
    ChargeInjectionProcessor processor = new ChargeInjectionProcessor();
    
    // this should fail as the processor CCD Row is not set at all
    for (ChargeInjection ci : cis) 
      processor.add(ci);
      
  }
	
	@Test(expected = GaiaException.class)
  public void testWrongRow() throws GaiaException, FileNotFoundException {
    
    ChargeInjectionProcessor processor = new ChargeInjectionProcessor();
    // ROW2 does not match the ROW1 records, so the first add is expected to throw GaiaException.
    processor.setCcdRow(CCD_ROW.ROW2);
    
    // this should fail as all charge injections data are for ROW1
    for (ChargeInjection ci : cis) 
      processor.add(ci);      
  }
	
  @Test(expected = GaiaException.class)
  public void testOutOfOBMTOrder() throws GaiaException, FileNotFoundException {
    
    ChargeInjectionProcessor processor = new ChargeInjectionProcessor();
    processor.setCcdRow(CCD_ROW.ROW1);
    
    // try to add records in out of OBMT time order - this should fail
    processor.add(cis.get(1));
    // Record 1 is added before record 0, so OBMT goes backwards and add must throw. This needs at
    // least two records in the data.
    processor.add(cis.get(0));
      
  }
}
