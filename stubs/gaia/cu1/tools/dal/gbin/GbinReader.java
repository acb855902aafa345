/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.exception.GaiaException;
import java.util.Collection;

public interface GbinReader<T> extends AutoCloseable {
    void close() throws GaiaException;
    void readAllToList(Collection<T> p0) throws GaiaException;
}
