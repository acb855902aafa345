package gaia.cu5.caltools.elsf.dmimpl.test;

import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsHHBackwards;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that converting an OpticalCorrectionsHH to the backwards form keeps every field value
 * unchanged.
 */
public class OpticalCorrectionsHHBackwardsImplTest extends CalibrationToolsTestCase {

    /**
     * Relative path, resolved against the working directory of the test run.
     */
    private static final String OPTCORHH_DIR = "data/elsf/gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/";

    /**
     * A single fixed gbin file; only the records in it are exercised.
     */
    private static final File OPTCORHH_GBIN = 
	new File(OPTCORHH_DIR + "OpticalCorrectionsHH_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar.gbin");
    
    
    
    /*
     * Test that an OpticalCorrectionsHH and OpticalCorrectionsHHBackwards can be created and the two 
     * compared
     */
    @Test
    public void testCreation() throws GaiaException{
        
        // An empty file leaves this list empty, and the test then passes without asserting
        // anything.
        List<OpticalCorrectionsHH> optCorHhs = new LinkedList<OpticalCorrectionsHH>();
        
        //read HH ELSF from gbin file
        optCorHhs.addAll(IOUtil.<OpticalCorrectionsHH>readGbin(OPTCORHH_GBIN, OpticalCorrectionsHH.class));
        
        
        //Do the comparisons...
        ObjectFactory<OpticalCorrectionsHHBackwards> fac = new ObjectFactory<OpticalCorrectionsHHBackwards>(OpticalCorrectionsHHBackwards.class);
       
        //convert each HH ELSF to its backwards implementation, then compare
	for (OpticalCorrectionsHH optCorHh:  optCorHhs){

	    // reflectionEquals below compares fields by reflection, so the converted object must carry
	    // the same values in every field.
	    OpticalCorrectionsHHBackwards optCorHhB = fac.convert(optCorHh);
            
            //cast each back to its abstract class for comparison
	    OpticalCorrectionsHH optCorHhCast = (OpticalCorrectionsHH) optCorHhB;

            //...assert they are all equal...
            Assert.assertTrue(EqualsBuilder.reflectionEquals(optCorHhCast, optCorHh));
	}	  
	    
    }
    
}
