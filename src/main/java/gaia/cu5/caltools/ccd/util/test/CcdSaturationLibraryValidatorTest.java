/*
 * Checks CcdSaturationLibraryValidator against a saturation library read from a gbin file, both as
 * stored and after targeted corruption. The clean library, with true as the second constructor
 * argument, must give no alarms and GOOD status. Each corrupted case must give BAD, while a null
 * library is rejected by an exception instead of a status. NOMINAL_LIB is read once and shared, so
 * every test that edits a library first reads its own copy from the file and leaves the shared one
 * untouched.
 */
package gaia.cu5.caltools.ccd.util.test;

import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ccd.util.CcdSaturationLibraryValidator;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcdSaturationLibraryValidatorTest extends CalibrationToolsTestCase{

    protected static final Logger logger = LoggerFactory.getLogger(CcdSaturationLibraryValidatorTest.class);

    private static final String SAT_LIB_PATH =
        "data/sat/CcdSaturationLibrary_4599864069405540357.gbin";

    /**
     * Read once in setUp and used unchanged by testValidator and testMissingXPLib as the clean
     * reference, so no test may modify it.
     */
    private static CcdSaturationLibrary NOMINAL_LIB;

    @BeforeClass
    public static void setUp() throws GaiaException {
        NOMINAL_LIB =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
    }

    @Test
    public void testValidator() throws GaiaException {
        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(NOMINAL_LIB, true);
        Assert.assertTrue(validator.getAlarms().isEmpty());
        Assert.assertTrue(validator.getAutoStatus()==ODCQualificationStatus.GOOD);
    }

    @Test(expected = GaiaException.class)
    public void testNullLib() throws GaiaException {
        // A null library fails in the constructor with GaiaException rather than producing a BAD
        // status.
        new CcdSaturationLibraryValidator(null, true);
    }

    @Test
    public void testPreLib() throws GaiaException {
        CcdSaturationLibrary lib =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
        // Setting obmtStartTime to 0 is the only change, and it alone must make the validator rate
        // the library BAD.
        lib.setObmtStartTime(0L);
        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
    }


    @Test
    public void testNullSatRecsLib() throws GaiaException {
        CcdSaturationLibrary lib =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
        lib.setCcdSaturationRecords(null);
        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
    }

    @Test
    public void testNullPerfRecsLib() throws GaiaException {
        CcdSaturationLibrary lib =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
        // Applies two defects together: the first performance record is removed, and the second
        // gets a linearity table of only two zeros.
        lib.getCcdPerformanceRecords()[0] = null;
        lib.getCcdPerformanceRecords()[1].setLinearity(new float[2]);
        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
        
        // Reuses the same already corrupted library, now with the whole performance record array
        // null, and it must still rate BAD.
        lib.setCcdPerformanceRecords(null);
        validator = new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus() == ODCQualificationStatus.BAD);
    }

    @Test
    public void testMissingXPLib() throws GaiaException {
        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(NOMINAL_LIB, false);
        Assert.assertTrue(validator.getAutoStatus()==ODCQualificationStatus.BAD);
    }

    @Test
    public void testOOBADCLib() throws GaiaException {
        CcdSaturationLibrary lib =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
        // The ADC saturation values -1 and 65536 sit just outside 0 to 65535, one below the range
        // and one above it.
        lib.getCcdSaturationRecords()[0].setAdcSat(-1);
        lib.getCcdSaturationRecords()[1].setAdcSat(65536);
        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus()==ODCQualificationStatus.BAD);
    }

    @Test
    public void testBadLUT() throws GaiaException {
        CcdSaturationLibrary lib =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
        // Gives twelve performance records one defect each. For linearity these are a null table,
        // a NaN, -1 and 10; for nonLinearity and then saturation they are a null table, an
        // all-zero ten-element array, -1 and Integer.MAX_VALUE. The file must hold at least twelve
        // performance records for these indices to exist.
        lib.getCcdPerformanceRecords()[0].setLinearity(null);
        lib.getCcdPerformanceRecords()[1].getLinearity()[0] = Float.NaN;
        lib.getCcdPerformanceRecords()[2].getLinearity()[0] = -1;
        lib.getCcdPerformanceRecords()[3].getLinearity()[0] = 10;

        lib.getCcdPerformanceRecords()[4].setNonLinearity(null);
        lib.getCcdPerformanceRecords()[5].setNonLinearity(new int[10]);
        lib.getCcdPerformanceRecords()[6].getNonLinearity()[0] = (int) -1;
        lib.getCcdPerformanceRecords()[7].getNonLinearity()[0] = Integer.MAX_VALUE;

        lib.getCcdPerformanceRecords()[8].setSaturation(null);
        lib.getCcdPerformanceRecords()[9].setSaturation(new int[10]);
        lib.getCcdPerformanceRecords()[10].getSaturation()[0] = (int) -1;
        lib.getCcdPerformanceRecords()[11].getSaturation()[0] = Integer.MAX_VALUE;

        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus()==ODCQualificationStatus.BAD);
    }

    @Test
    public void testBadRecs() throws GaiaException {
        CcdSaturationLibrary lib =
            IOUtil.readGbin(new File(SAT_LIB_PATH), CcdSaturationLibrary.class).get(0);
        // Nulls the first saturation record and gives records 1 and 2 the same row and strip, so
        // two saturation records share one key.
        lib.getCcdSaturationRecords()[0] = null;
        lib.getCcdSaturationRecords()[1].setCcdRow((byte) 1);
        lib.getCcdSaturationRecords()[1].setCcdStrip((byte) 5);
        lib.getCcdSaturationRecords()[2].setCcdRow((byte) 1);
        lib.getCcdSaturationRecords()[2].setCcdStrip((byte) 5);

        // Performance records 1 and 2 likewise get identical row, strip, gate and gClass, which
        // duplicates a key among the performance records as well.
        lib.getCcdPerformanceRecords()[1].setCcdRow((byte) 1);
        lib.getCcdPerformanceRecords()[1].setCcdStrip((byte) 5);
        lib.getCcdPerformanceRecords()[1].setGate((byte) 0);
        lib.getCcdPerformanceRecords()[1].setGClass((byte) 0);

        lib.getCcdPerformanceRecords()[2].setCcdRow((byte) 1);
        lib.getCcdPerformanceRecords()[2].setCcdStrip((byte) 5);
        lib.getCcdPerformanceRecords()[2].setGate((byte) 0);
        lib.getCcdPerformanceRecords()[2].setGClass((byte) 0);

        CcdSaturationLibraryValidator validator =
            new CcdSaturationLibraryValidator(lib, true);
        Assert.assertTrue(validator.getAutoStatus()==ODCQualificationStatus.BAD);
    }

}
