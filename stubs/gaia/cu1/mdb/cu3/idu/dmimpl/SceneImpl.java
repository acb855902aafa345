/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.idu.dm.Scene;

public class SceneImpl implements Scene, java.io.Serializable {
    /** The class that carries the data-model version of this type. */
    public static final Class<?> dmVersionClass = SceneImpl.class;
    /** Copy constructor. */
    public SceneImpl(Scene p0) {
        this.fov = p0.getFov();
        this.gFlux = p0.getGFlux();
        this.sourceId = p0.getSourceId();
        this.solutionId = p0.getSolutionId();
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
