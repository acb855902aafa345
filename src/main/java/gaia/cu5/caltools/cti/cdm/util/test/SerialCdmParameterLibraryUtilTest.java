/*
 * Exercises the serial CDM parameter library factories: two default-library methods and one
 * initial-library method. Each takes a solution id, an automatic qualification status, a library
 * status and an OBMT start time. With UNDEFINED qualification and DEFAULT library status, each
 * factory must return a non-null library. When the qualification status, the library status or
 * both are null, the call must throw NullPointerException. A store is set up once, through the
 * inherited test-case helper, before any test runs.
 */
package gaia.cu5.caltools.cti.cdm.util.test;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterDefaultLibraryUtil;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterInitialLibraryUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialCdmParameterLibraryUtilTest extends CalibrationToolsTestCase {

    private static final Logger LOGGER 
        = LoggerFactory.getLogger(SerialCdmParameterLibraryUtilTest.class);
    
    static final String FAILTEXTSTRING
        = "Test failed as expected exception was not thrown!";
    static final String PASSTEXTSTRING
        = "Test pass: state argument(s) detected as null, exception thrown as a result.";
    
    @BeforeClass
    public static void setUp( ) throws GaiaException
    {
        setupStore("data");
    }
    
    @Test
    public void testDefaultSerialCdm03Library() {
        // The instance is discarded; the factory below is a static call.
        new SerialCdmParameterDefaultLibraryUtil();
        // Solution id 0 and OBMT start time 1 are the fixed inputs in every test of this class;
        // only the two status arguments change between the success cases and the null cases.
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;
        ODCQualificationStatus autoQualificationStatusTest = ODCQualificationStatus.UNDEFINED;
        ODCLibraryStatus libStatusTest = ODCLibraryStatus.DEFAULT;

        // Despite its name, getDefaultDeviceSerialCdm03Parameters returns a whole
        // SerialCdmParameterLibrary, just like getDefaultSerialCdmParameterLibrary in the next
        // test.
        SerialCdmParameterLibrary defaultLibraryTest
            = SerialCdmParameterDefaultLibraryUtil.getDefaultDeviceSerialCdm03Parameters(
                solutionIdTest, 
                autoQualificationStatusTest, 
                libStatusTest, 
                obmtStartTimeTest);

        // Only non-null is checked; the library's content and status fields are not inspected.
        Assert.assertNotNull(defaultLibraryTest);
    }

    @Test
    public void testAllDefaultSerialCdm03Library() {
        
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;
        ODCQualificationStatus autoQualificationStatusTest = ODCQualificationStatus.UNDEFINED;
        ODCLibraryStatus libStatusTest = ODCLibraryStatus.DEFAULT;

        SerialCdmParameterLibrary defaultLibraryTest
        = SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(
            solutionIdTest, 
            autoQualificationStatusTest, 
            libStatusTest, 
            obmtStartTimeTest);
        
        Assert.assertNotNull(defaultLibraryTest);
    }
    
    
    /**
     * Three cases in turn: both statuses null, then only the library status null with
     * qualification GOOD, then only the qualification status null with library status DEFAULT.
     * Each case must throw NullPointerException.
     */
    @Test
    public void testNullDefaultSerialCdm03Library() {
        
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;

        ODCQualificationStatus autoQualificationStatusTest = null;
        ODCLibraryStatus libStatusTest = null;

        try
        {
            SerialCdmParameterDefaultLibraryUtil
                .getDefaultDeviceSerialCdm03Parameters(
                        solutionIdTest, 
                        autoQualificationStatusTest, 
                        libStatusTest, 
                        obmtStartTimeTest);

            // Reached only if no exception was thrown. The AssertionError from Assert.fail is not
            // a NullPointerException, so it escapes the catch and fails the test; any other
            // exception type also escapes and errors the test.
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
        
        try
        {
            SerialCdmParameterDefaultLibraryUtil.getDefaultDeviceSerialCdm03Parameters(
                solutionIdTest, 
                ODCQualificationStatus.GOOD, 
                libStatusTest, 
                obmtStartTimeTest);
            
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
        
        try
        {
            SerialCdmParameterDefaultLibraryUtil.getDefaultDeviceSerialCdm03Parameters(
                solutionIdTest, 
                autoQualificationStatusTest, 
                ODCLibraryStatus.DEFAULT, 
                obmtStartTimeTest);
            
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
    }
    
    /**
     * The same three null combinations, in the same order, applied to
     * getDefaultSerialCdmParameterLibrary.
     */
    @Test
    public void testNullAllDefaultSerialCdm03Library() {
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;

        ODCQualificationStatus autoQualificationStatusTest = null;
        ODCLibraryStatus libStatusTest = null;

        try
        {
            SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(
                    solutionIdTest, 
                    autoQualificationStatusTest, 
                    libStatusTest, 
                    obmtStartTimeTest);

            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
        
        try
        {
            SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(
                solutionIdTest, 
                ODCQualificationStatus.GOOD, 
                libStatusTest, 
                obmtStartTimeTest);
            
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
        
        try
        {
            SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(
                solutionIdTest, 
                autoQualificationStatusTest, 
                ODCLibraryStatus.DEFAULT, 
                obmtStartTimeTest);
            
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
    }
    
    
    /**
     * Builds the initial library with the same inputs as the default-library success tests; only a
     * non-null result is required.
     */
    @Test
    public void testAllInitialSerialCdm03Library() 
            throws GaiaDataAccessException, GaiaException {
        new SerialCdmParameterInitialLibraryUtil();
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;
        ODCQualificationStatus autoQualificationStatusTest = ODCQualificationStatus.UNDEFINED;
        ODCLibraryStatus libStatusTest = ODCLibraryStatus.DEFAULT;

        SerialCdmParameterLibrary initialLibraryTest
            = SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(
                    solutionIdTest, 
                    autoQualificationStatusTest, 
                    libStatusTest, 
                    obmtStartTimeTest);

        Assert.assertNotNull(initialLibraryTest);
    }

    /**
     * Calls the same factory with the same arguments as testAllInitialSerialCdm03Library, but
     * without first constructing the utility class.
     */
    @Test
    public void testInitialSerialCdm03Library() {
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;
        ODCQualificationStatus autoQualificationStatusTest = ODCQualificationStatus.UNDEFINED;
        ODCLibraryStatus libStatusTest = ODCLibraryStatus.DEFAULT;

        SerialCdmParameterLibrary initialLibraryTest 
        = SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(
            solutionIdTest, 
            autoQualificationStatusTest, 
            libStatusTest, 
            obmtStartTimeTest);

        Assert.assertNotNull(initialLibraryTest);
    }
    
    /**
     * Checks only the case where both statuses are null; testNullInitialSerialCdm03Library below
     * also covers each status being null on its own.
     */
    @Test
    public void testNullAllInitialSerialCdm03Library() {
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;

        ODCQualificationStatus autoQualificationStatusTest = null;
        ODCLibraryStatus libStatusTest = null;

        try
        {
            SerialCdmParameterInitialLibraryUtil
                .getAllInitialDeviceSerialCdm03Parameters(
                    solutionIdTest, 
                    autoQualificationStatusTest, 
                    libStatusTest, 
                        obmtStartTimeTest);

            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
    }
    

    /**
     * Both statuses null first, then only the qualification status null, then only the library
     * status null. This is a different order from the default-library null tests, but covers the
     * same three combinations.
     */
    @Test
    public void testNullInitialSerialCdm03Library() {
        long solutionIdTest = 0;
        long obmtStartTimeTest = 1;

        ODCQualificationStatus autoQualificationStatusTest = null;
        ODCLibraryStatus libStatusTest = null;

        try
        {
            SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(
                  solutionIdTest, 
                  autoQualificationStatusTest, 
                  libStatusTest, 
                        obmtStartTimeTest);

            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
        
        try
        {
            SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(
                solutionIdTest, 
                autoQualificationStatusTest, 
                ODCLibraryStatus.DEFAULT, 
                obmtStartTimeTest);
            
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
        
        try
        {
            SerialCdmParameterInitialLibraryUtil.getAllInitialDeviceSerialCdm03Parameters(
                solutionIdTest, 
                ODCQualificationStatus.GOOD, 
                libStatusTest, 
                obmtStartTimeTest);
            
            Assert.fail(FAILTEXTSTRING);
        }
        catch(NullPointerException nullPointer)
        {
            LOGGER.info(PASSTEXTSTRING);
        }
    }
}
