/*
 * Builds ten charge-release background libraries and checks that a CrBackgroundManager can be
 * constructed from them without throwing. Each library is read from the same test gbin file and
 * given its own OBMT start time. The list is then converted with FLDmUtil before it is passed to
 * the manager constructor. The test asserts nothing, so it passes whenever no exception is raised.
 */
package gaia.cu5.caltools.crb.manager.test;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ccd.util.FLDmUtil;
import gaia.cu5.caltools.crb.manager.CrBackgroundManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrBackgroundManagerTest extends  CalibrationToolsTestCase {

    /** No. of libs */
    private static final int NUM_OF_LIBS = 10;

    /**
     * Constructor
     */
    public CrBackgroundManagerTest() {
    }

    /**
     * Test
     * 
     * @throws GaiaException
     */
    @Test
    public void test() throws GaiaException {

        // set TM library times
        List<CrBackgroundLibrary> libraries = new ArrayList<CrBackgroundLibrary>();
        long[] librariesApplicTimes = new long[NUM_OF_LIBS];
        // Library i starts at OBMT i * 100, so the ten libraries start at 0, 100, …, 900 in rising
        // order; for example, i = 3 gives 300.
        for (int i = 0; i < NUM_OF_LIBS; i++) {

            // sync library start/applic. times
            long obmtStartTime = i * 100;
            long obmtApplicTime = obmtStartTime + 10L;

            // read default libs
            CrBackgroundLibrary crLib = IOUtil.readGbin(
                new File("data/test/ChargeRelease/CrBackgroundLibrary_31481805168395351_40793173168411350_1.gbin"),
                    CrBackgroundLibrary.class).get(0);

            // set time interval
            crLib.setObmtStartTime(obmtStartTime);

            // add to list
            libraries.add(crLib);
            librariesApplicTimes[i] = obmtApplicTime;
        }

        // build manager
        new CrBackgroundManager(FLDmUtil.convertFLToIDUCrLibs(libraries));
    }
}
