/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.exception.GaiaException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Readers and writers of .gbin files. The stand-in's format: a gzip stream holding a Java
 * serialization stream of the header {@link #MAGIC}, the number of objects (int) and the objects.
 */
public class GbinFactory implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    static final String MAGIC = "gbin-standin-1";

    public static <T extends gaia.cu1.tools.dm.GaiaRoot> GbinReader<T> getGbinReader(File file) throws GaiaException {
        if (file == null) {
            throw new GaiaException("No gbin file given");
        }
        if (!file.isFile()) {
            throw new GaiaException("Gbin file not found: " + file.getAbsolutePath());
        }
        try {
            return new GbinStreamReader<>(new BufferedInputStream(new FileInputStream(file)), file.getPath());
        } catch (IOException e) {
            throw new GaiaException("Cannot open gbin file " + file.getAbsolutePath(), e);
        }
    }

    public static <T extends gaia.cu1.tools.dm.GaiaRoot> GbinReader<T> getGbinReader(InputStream in) throws GaiaException {
        if (in == null) {
            throw new GaiaException("No gbin stream given");
        }
        return new GbinStreamReader<>(in, "stream");
    }

    public static GbinWriter getGbinWriter() {
        return new GbinFileWriter();
    }
}
