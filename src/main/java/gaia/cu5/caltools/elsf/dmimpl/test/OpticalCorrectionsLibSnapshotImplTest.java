package gaia.cu5.caltools.elsf.dmimpl.test;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsLibSnapshot;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that each optical corrections library read from the directory converts to a snapshot with
 * every field value intact.
 */
public class OpticalCorrectionsLibSnapshotImplTest extends CalibrationToolsTestCase {

    /**
     * Relative directory path; all gbin files in it are read together.
     */
    private static final String OPTCOR_DIR = "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/07446-07447-AllSmAf";
    
    /*
     * Test that an OpticalCorrections and OpticalCorrectionsLibSnapshot can be created and the two 
     * compared
     */
    @Test
    public void testCreation() throws GaiaException{
        
        // If the directory holds no records the loop is skipped and the test passes vacuously.
        List<OpticalCorrections> optCors = new LinkedList<OpticalCorrections>();
        
        //read optical corrections library from gbin files
        optCors.addAll(IOUtil.<OpticalCorrections>readGbins(new File(OPTCOR_DIR), OpticalCorrections.class));
            
        
        //Do the comparisons...
        ObjectFactory<OpticalCorrectionsLibSnapshot> fac = new ObjectFactory<OpticalCorrectionsLibSnapshot>(OpticalCorrectionsLibSnapshot.class);
       	
        //convert each optical corrections library to its snapshot
        //then compare
	for (OpticalCorrections optCor:  optCors){

	    // A field the snapshot conversion fails to copy shows up as a reflectionEquals failure
	    // below.
	    OpticalCorrectionsLibSnapshot optCorSnapshot = fac.convert(optCor);

            //cast each back the its abstract class for comparison
	    OpticalCorrections optCorCast = (OpticalCorrections) optCorSnapshot; 

            //...assert they are all equal...
            Assert.assertTrue(EqualsBuilder.reflectionEquals(optCorCast, optCor));
	}	  
	    
    }
    
}
