/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.idu.dm.Scene;

public class SceneImpl implements Scene, java.io.Serializable {
    public static final Class<?> dmVersionClass = null;
    public SceneImpl(Scene p0) {
        // TODO
    }
    private byte fov;
    private float gFlux;
    private long sourceId;
    private long solutionId;
    public byte getFov() {
        return fov;
    }
    public float getGFlux() {
        return gFlux;
    }
    public long getSourceId() {
        return sourceId;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
