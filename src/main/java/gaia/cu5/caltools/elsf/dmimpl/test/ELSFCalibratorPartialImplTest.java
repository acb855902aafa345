package gaia.cu5.caltools.elsf.dmimpl.test;

import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ELSFCalibratorPartial;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Test;

/**
 * Round-trip check: every calibrator read from the data directory must convert to the partial form
 * without losing any field value.
 */
public class ELSFCalibratorPartialImplTest extends CalibrationToolsTestCase {

    /**
     * Relative path, so the test must run from a working directory that holds this data tree.
     */
    private static final String ELSFCAL_DIR = "data/elsf/gaia.cu5.caltools.elsf.dm.ELSFCalibrator/04400-04401-F1R1Af1Af2G0/";
    
    
    
    /*
     * Test that an ELSFCalibrator and ELSFCalibratorPartial can be created and 
     * the two  compared
     */
    @Test
    public void testCreation() throws GaiaException{
        
        // If the directory yields no calibrators the loop never runs and the test passes without
        // checking anything.
        List<ELSFCalibrator> elsfCalibrators = new LinkedList<ELSFCalibrator>();
        
        //read calibrators from gbin files
        elsfCalibrators.addAll(IOUtil.<ELSFCalibrator>readGbins(new File(ELSFCAL_DIR), ELSFCalibrator.class));
        
        //Do the comparisons...
        ObjectFactory<ELSFCalibratorPartial> fac = new ObjectFactory<ELSFCalibratorPartial>(ELSFCalibratorPartial.class);
       
        //convert each elsf calibrator to its partial
        //then compare
	for (ELSFCalibrator elsfCal:  elsfCalibrators)
	{
            // The factory builds the partial from the calibrator; reflectionEquals below compares
            // field by field, so any field the conversion drops or alters fails the test.
            ELSFCalibratorPartial elsfCalPartial = fac.convert(elsfCal);
            
            //cast each back the its abstract class for comparison
            ELSFCalibrator elsfCalCast = (ELSFCalibrator) elsfCalPartial;

            //...assert they are all equal...
	    Assert.assertTrue(EqualsBuilder.reflectionEquals(elsfCalCast, elsfCal));
	}	  
	    
    }
    
}
