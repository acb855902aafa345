/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.exception.GaiaException;
import java.util.Collection;

public interface GbinReader<T> extends AutoCloseable {
    void close() throws GaiaException;

    /** Adds every object of the file, in the order written, to the collection. */
    void readAllToList(Collection<T> out) throws GaiaException;
}
