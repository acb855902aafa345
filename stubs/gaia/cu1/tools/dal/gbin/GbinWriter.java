/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.exception.GaiaException;
import java.util.List;

public interface GbinWriter {
    /** Writes the objects to the file; with append on, after the objects the file already holds. */
    <T extends gaia.cu1.tools.dm.GaiaRoot> void writeToFile(java.io.File file, List<T> objects, boolean append) throws GaiaException;
}
