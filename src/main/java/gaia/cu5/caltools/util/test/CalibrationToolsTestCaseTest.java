/*
 * Checks the temporary-file helpers inherited from CalibrationToolsTestCase. One test creates ten
 * files under nested relative names with createNewTempFile and then looks each one up again with
 * getTempFile, requiring it to exist. The other test fails if TEMP_PATH exists when it runs.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class CalibrationToolsTestCaseTest extends CalibrationToolsTestCase {

    private static final String FORMAT_STRING = "%d";
    private static final int NUM_OF_TMP_FILES = 10;  
    /**
     * The "%d" placeholder is replaced with String.replace, not String.format, so for i = 3 the
     * name becomes abc/def/Test3.txt with the platform separator.
     */
    private static final String TEST_FILE = "abc" + File.separator + "def" + File.separator +"Test" + FORMAT_STRING + ".txt";

    @Test
    public void testTempFiles() throws IOException {

        for (int i = 0; i < NUM_OF_TMP_FILES; i++) {
            
            File f = createNewTempFile(TEST_FILE.replace(FORMAT_STRING, String.valueOf(i)));
            // createNewFile returns false when the file is already there, so a leftover or
            // repeated name fails the test here.
            if (!f.createNewFile()) {
                Assert.fail("failed to create file");
            }            
        }
        
        for (int i = 0; i < NUM_OF_TMP_FILES; i++) {
            
            File f = getTempFile(TEST_FILE.replace(FORMAT_STRING, String.valueOf(i)));
            if (f == null || !f.exists()) {
                Assert.fail("File does not exist!");
            }
        }
    }

    @Test
    public void testDirectory() {

        if (CalibrationToolsTestCase.TEMP_PATH.exists()) {
            Assert.fail();
        }
    }
}
