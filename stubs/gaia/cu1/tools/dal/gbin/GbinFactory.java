/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.exception.GaiaException;

public class GbinFactory implements java.io.Serializable {
    public static <T extends gaia.cu1.tools.dm.GaiaRoot> GbinReader<T> getGbinReader(java.io.File p0) throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
    public static <T extends gaia.cu1.tools.dm.GaiaRoot> GbinReader<T> getGbinReader(java.io.InputStream p0) throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
    public static GbinWriter getGbinWriter() {
        throw new UnsupportedOperationException("not yet");
    }
}
