package gaia.cu5.caltools.util;

import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IO related utility functions.
 * <p>
 */
public abstract class IOUtil {

    /** Logger */
    protected static final Logger logger = LoggerFactory.getLogger( IOUtil.class );

    /**
     * Read a gbin file.
     *
     * @param <T>
     * @param file gbin file
     * @param objectClass expected class
     * @return list of objects
     * @throws GaiaException
     *
     */
    public static <T extends GaiaRoot> List<T> readGbin( File file, Class<T> objectClass )
            throws GaiaException {

        List<T> objs = new ArrayList<>();

        // read the gbin objects
        GbinReader<T> reader = GbinFactory.getGbinReader( file );
        // The reader is not closed when readAllToList throws.
        reader.readAllToList( objs );
        reader.close();
        return objs;
    }

    /**
     * Reader multiple gbin files 
     * 
     * @param <T>
     * @param files files
     * @param classOfObjects 
     * @return list of objects
     * @throws GaiaException
     */
    public static <T extends GaiaRoot> List<T> readGbins( File[] files, Class<T> classOfObjects )
            throws GaiaException {
        List<T> objects = new ArrayList<>();
        // Fails on the first unreadable file and discards the objects already read.
        for ( File file : files ) {
            objects.addAll( readGbin( file, classOfObjects ) );
        }
        return objects;
    }

    /**
     * Read all gbin files in a directory tree.
     *
     * @param <T>
     * @param dir directory of gbin file
     * @param objectClass expected class
     * @return list of objects
     * @throws GaiaException
     *
     */
    public static <T extends GaiaRoot> List<T> readGbins( File dir, Class<T> objectClass )
            throws GaiaException {

        // get all files in the directory tree with 'gbin' extension
        // recurse through all subdirectories
        Collection<File> files = FileUtils.listFiles( dir, new String[] { "gbin" }, true );

        // read the gbin objects
        List<T> objs = new ArrayList<>();
        int numFiles = files.size();

        logger.info( "Found " + numFiles + " files" );

        int fileIdx = 1;
        for ( File file : files ) {
            objs.addAll( readGbin( file, objectClass ) );
            logger.info( "Read " + fileIdx + " of " + numFiles );
            fileIdx += 1;
        }

        return objs;
    }

    /**
     * Write to gbin.
     *
     * @param <T>
     * @param file output file
     * @param objects list of objects
     * @param append true for append, false for overwite
     * @throws GaiaException
     *
     */
    public static <T extends GaiaRoot> void writeGbin( File file, List<T> objects, boolean append )
            throws GaiaException {
        GbinFactory.getGbinWriter().writeToFile( file, objects, append );
    }

    /**
     * Write to gbin.
     *
     * @param <T>
     * @param file output file
     * @param object object to serialize
     * @param append true for append, false for overwite
     *
     * @throws GaiaException
     */
    public static <T extends GaiaRoot> void writeGbin( File file, T object, boolean append )
            throws GaiaException {
        // Wraps the single object so both overloads share one writer path.
        List<T> objects = new ArrayList<>();
        objects.add( object );
        writeGbin( file, objects, append );
    }
}
