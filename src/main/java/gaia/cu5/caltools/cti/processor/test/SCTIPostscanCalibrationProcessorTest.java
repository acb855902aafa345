/*
 * Runs the serial CTI postscan processor over the data set under data/test and expects the
 * resulting library to be qualified BAD.
 */
package gaia.cu5.caltools.cti.processor.test;

import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;

import org.junit.Test;

public class SCTIPostscanCalibrationProcessorTest extends SCTIPostscanCalibrationProcessorTestBase {

    @Test
    public void testProcessor() throws GaiaException {

        process("data/test/SerialCTI/" + PATH_STR, ODCQualificationStatus.BAD);
    }
}
