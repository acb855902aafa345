/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal.file;

import gaia.cu1.tools.dal.Store;

/** The file-system store; its directory is the property gaia.cu1.tools.dal.file.FileStore.location. */
public class FileStore implements Store, java.io.Serializable {
    private static final long serialVersionUID = 1L;
}
