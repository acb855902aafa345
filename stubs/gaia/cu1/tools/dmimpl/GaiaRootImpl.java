/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmimpl;

import gaia.cu1.tools.dm.GaiaRoot;

/** Base of the data-model implementations: the solution id. */
public class GaiaRootImpl implements GaiaRoot, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private long solutionId;
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long solutionId) {
        this.solutionId = solutionId;
    }
}
