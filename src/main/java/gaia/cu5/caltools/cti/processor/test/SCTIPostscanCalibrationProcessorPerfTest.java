/*
 * Runs the serial CTI postscan processor over the full data set under utds and expects a GOOD
 * qualification; when that directory is absent it logs a warning and skips.
 */
package gaia.cu5.caltools.cti.processor.test;

import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;

import org.junit.Test;

public class SCTIPostscanCalibrationProcessorPerfTest extends SCTIPostscanCalibrationProcessorTestBase {
    
    @Test
    public void testProcessorFull() throws GaiaException {

        if (!testDataPresent) {
            logger.warn("The test data directory " + testDataDirPath + " does not exist - see syncUtds target.");
            return;
        }
        
        process(testDataDirPath, ODCQualificationStatus.GOOD);
    }
}
