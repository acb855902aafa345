package gaia.cu5.caltools.util;

import gaia.cu1.mdb.cu3.fl.dm.GsConfigParam;
import gaia.cu1.tools.dal.Store;
import gaia.cu1.tools.dal.file.FileStore;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for JUnit tests. Property changes made by the static helpers are global and outlive a
 * single test, while temp files are tracked per instance and removed after each test.
 */
public class CalibrationToolsTestCase {

    /**
     * Path to default cdb.
     */
    private static final String CDB_GBIN_LOCATION = "data" + File.separator + "cdb(default)";

    /**
     * LOGGER for class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CalibrationToolsTestCase.class);

    /**
     * HashMap between a virtual file name and corresponding temp file
     */
    private final HashMap<String, File> mapOfTempFiles = new HashMap<>();

    /**
     * Path of the folder to store temporary fles
     */
    public static final File TEMP_PATH = new File(
            "tmp" + File.separator);

    /**
     * Re-loads calibration tools specific properties.
     * 
     * This can be used in Junit tests where properties need to be re-loaded.
     * 
     * @throws GaiaConfigurationException
     */
    @BeforeClass
    public static void setUpClass() throws GaiaConfigurationException {
        LOGGER.info("Re-loading all properties...");

        // Loads the base properties first, then overlays the calibration tools file with the
        // override flag set, so its keys win over any base value.
        PropertyLoader.load();
        PropertyLoader.load("conf/calibrationtools.properties", true);
    }

    /**
     * Sets up the CDB to read from a default location using GbinDataProvider
     */
    public static void setUpTheDefaultCdb() {

        LOGGER.info("Setting up the default CDB... (using gbin at " + CDB_GBIN_LOCATION + ")  ");
        // Both the provider class and its store location must be set, otherwise the CDB is read
        // through whatever provider was configured before.
        PropertyLoader.setProperty("gaia.cu1.tools.data.GenericDataProvider",
                "gaia.cu1.tools.data.GBinStoreDataProvider");
        PropertyLoader.setProperty("gaia.cu1.tools.data.GBinStoreDataProvider.storeLocation",
                CDB_GBIN_LOCATION);
    }

    /**
     * Sets up the CDB to read from a custom location using GbinDataProvider
     */
    public static void setUpTheCustomCdb(String cdbFolderPath) {

        LOGGER.info("Setting up the custom CDB... (using gbin at " + cdbFolderPath + ") ");
        // The same two properties as the default setup; only the store location differs.
        PropertyLoader.setProperty("gaia.cu1.tools.data.GenericDataProvider",
                "gaia.cu1.tools.data.GBinStoreDataProvider");
        PropertyLoader.setProperty("gaia.cu1.tools.data.GBinStoreDataProvider.storeLocation",
                cdbFolderPath);
    }
    

    /**
     * Sets the location of the filestore.
     *
     * @param location
     * @throws GaiaException
     */
    public static void setupStore( String location ) throws GaiaException {
        Store store = GaiaFactory.getStore();
        // The location is set only when the factory's store is a FileStore; for any other store
        // type this call does nothing.
        if ( store instanceof FileStore ) {
            PropertyLoader.setProperty( "gaia.cu1.tools.dal.file.FileStore.location", location );
        }
    }

    /**
     * Set the default solution ID.
     * 
     * @param solutionId
     * @throws GaiaException
     */
    public static void setDefaultSolutionId( long solutionId ) throws GaiaException {
        GaiaFactory.getSolutionIdTracker().setDefaultSolutionId( solutionId );
    }

    /**
     * Create a new temp file.
     *
     * @param fName
     * @return
     */
    public File createNewTempFile( String fName ) {

        if ( !TEMP_PATH.exists() ) {
            if ( !TEMP_PATH.mkdir() ) {
                LOGGER.error( "Could not create temp directory in " + TEMP_PATH.getAbsolutePath() );
            }
        }

        //get the real name of the temp file
        String tmpName = fName;
        // Only the last path segment is kept, so "a/b/c.gbin" and "x/c.gbin" both map to
        // TEMP_PATH/c.gbin and share one real file.
        if ( fName.lastIndexOf( File.separator ) != -1 ) {
            tmpName = fName.substring( fName.lastIndexOf( File.separator ) + 1 );
        }

        String fileName = TEMP_PATH + File.separator + tmpName;
        File f = new File( fileName );
        LOGGER.info( "Created file with 'virtual' filename " + fName
                + " , Temp file 'real' location: " + f.getAbsolutePath() );
        // Registered for deletion at JVM exit as well, in case the cleanup after the test is
        // skipped or fails.
        f.deleteOnExit();

        // In case of duplicate entries in the HashMap, make sure that this is updated and delete first the duplicate file 

        if ( mapOfTempFiles.containsKey( fName ) ) {
            File fDublicate = mapOfTempFiles.get( fName );
            if ( !fDublicate.delete() ) {
                LOGGER.error( "Could not delete duplicate file " + fDublicate.getAbsolutePath() );
            }
            mapOfTempFiles.remove( fName );

        }
        mapOfTempFiles.put( fName, f );
        return f;
    }

    /**
     *  Get the "files" from a virtual name, to get the real name use getAbsolutePath
     *
     * @param fName
     * @return temp file
     */
    public File getTempFile( String fName ) {
        return mapOfTempFiles.get( fName );
    }

    /**
     * Cleanup the temp folder including the files that are created through this Object.
     */
    @After
    public void cleanup() {

        // The folder is removed only if this instance created temp files. The folder delete fails
        // while it still holds files, for example those made by another instance.
        if ( !mapOfTempFiles.isEmpty() ) {
            for ( Map.Entry<String, File> entry : mapOfTempFiles.entrySet() ) {
                File f = entry.getValue();
                // delete file only if it exists
                if ( f.exists() ) {
                    LOGGER.info( "removing tmp file.. with virtual filename: " + entry.getKey()
                            + " Temp file real location: " + f.getAbsolutePath() );
                    if ( !f.delete() ) {
                        LOGGER.error( "Could not delete tmp file " + f.getAbsolutePath() );
                    }
                }
            }

            //remove the dir
            LOGGER.info( "removing tmp folder.." + TEMP_PATH.getAbsolutePath() );
            if ( !TEMP_PATH.delete() ) {
                LOGGER.error( "Could not delete tmp foler " + TEMP_PATH.getAbsolutePath() );
                LOGGER.info( "No need to worry. File will be deleted when the virtual machine exits!" );
            }
            LOGGER.info( "Temp files succesfully deleted!" );
        }
    }

    /**
     * Compare arrays with tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     * @param tolerance
     */
    protected void assertArrayEquals( double[] referenceArray, double[] actualArray,
            double tolerance ) {
        // Lengths are compared first so the loop never indexes past the end of the reference
        // array.
        Assert.assertEquals( referenceArray.length, actualArray.length );
        for ( int i = 0; i < actualArray.length; i++ ) {
            Assert.assertEquals( referenceArray[i], actualArray[i], tolerance );
        }
    }

    /**
     * Compare arrays (integers) with tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     * @param tolerance
     */
    protected void assertArrayEquals( int[] referenceArray, int[] actualArray,
            int tolerance ) {
        Assert.assertEquals( referenceArray.length, actualArray.length );
        for ( int i = 0; i < actualArray.length; i++ ) {
            Assert.assertEquals( referenceArray[i], actualArray[i], tolerance );
        }
    }
    
    /**
     * Compare arrays (integers), without tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     */
    protected void assertArrayEquals( int[] referenceArray, int[] actualArray) {
        Assert.assertEquals( referenceArray.length, actualArray.length );
        for ( int i = 0; i < actualArray.length; i++ ) {
            Assert.assertEquals( referenceArray[i], actualArray[i]);
        }
    }

    /**
     * Compare arrays (shorts), without tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     */
    protected void assertArrayEquals( short[] referenceArray, short[] actualArray) {
        Assert.assertEquals( referenceArray.length, actualArray.length );
        for ( int i = 0; i < actualArray.length; i++ ) {
            Assert.assertEquals( referenceArray[i], actualArray[i]);
        }
    }
    
    /**
     * Compare arrays (bytes), without tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     */
    protected void assertArrayEquals( byte[] referenceArray, byte[] actualArray) {
        Assert.assertEquals( referenceArray.length, actualArray.length );
        for ( int i = 0; i < actualArray.length; i++ ) {
            Assert.assertEquals( referenceArray[i], actualArray[i]);
        }
    }
    
    /**
     * Compare 2D arrays with tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     * @param tolerance
     */
    protected void assertArrayEquals( double[][] referenceArray, double[][] actualArray,
            double tolerance ) {
        Assert.assertEquals( referenceArray.length, actualArray.length );

        for ( int i = 0; i < actualArray.length; i++ ) {
            // Each row goes through the 1D comparison, so the row lengths must match too.
            assertArrayEquals( referenceArray[i], actualArray[i], tolerance );
        }
    }

    /**
     * Compare 2D arrays (integers) with tolerance.
     * 
     * @param referenceArray
     * @param actualArray
     * @param tolerance
     */
    protected void assertArrayEquals( int[][] referenceArray, int[][] actualArray,
            int tolerance ) {
        Assert.assertEquals( referenceArray.length, actualArray.length );

        for ( int i = 0; i < actualArray.length; i++ ) {
            assertArrayEquals( referenceArray[i], actualArray[i], tolerance );
        }
    }

    /**
     * This method applies an OBMT offset to the OBMT part of an origTransitId and returns the
     * updated/offset transitId.
     * 
     * @param origTransitId the original transitId
     * @param obmtOffset the amount of OBMT offset that will be applied to the OBMT
     * @return the updated transitId (with the offset also added)
     * @throws GaiaInvalidDataException
     */
    public static long applyObmtOffsetToTransitId( long origTransitId, long obmtOffset )
            throws GaiaInvalidDataException {
        byte ccdRow = TransitIdParser.getCcdRow( origTransitId );
        byte fovId = TransitIdParser.getFovId( origTransitId );
        short af1AcCoord = TransitIdParser.getAf1AcCoord( origTransitId );

        // The AF1 OBMT is decoded with a zero offset argument, so obmtOffset is applied only in
        // the addition below.
        long origAf1Obmt = TransitIdParser.getAf1Obmt( origTransitId, 0 );

        long updatedAf1Obmt = origAf1Obmt + obmtOffset;
        // The transit id stores OBMT in units of 50, so the sum is truncated by integer division:
        // for example 1049 becomes 20.
        long updatedAf1Obmt50 = updatedAf1Obmt / (long) 50;

        long updatedTransitId = TransitIdParser.generateTransitId( updatedAf1Obmt50, fovId,
                ccdRow, af1AcCoord );
        return updatedTransitId;
    }

    /**
     * Merges parameters from several files into params; a later file overwrites earlier values for
     * the same name. A file that cannot be read is logged and skipped, not thrown.
     */
    protected static void loadFlCaps( Map<String, String> params, File ... capFiles ) {
        for ( File capFile : capFiles ) {
            List<GsConfigParam> caps = new LinkedList<>();
            try {
                caps.addAll( IOUtil.readGbin( capFile, GsConfigParam.class ) );
            } catch ( GaiaException e ) {
                LOGGER.error( String.format( "Unable to load FL CAPs from %s", capFile.getName() ) );
                continue;
            }
            for ( GsConfigParam cap : caps ) {
                params.put( cap.getName(), cap.getValue() );
            }
        }
    }
}
