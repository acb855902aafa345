/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dmimpl;

import gaia.cu1.mdb.cu3.idu.dm.Scene;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;
import gaia.cu1.tools.satellite.scene.SceneWrsEventPredictor;

/** A catalogue source of a scene, with its field-angle track (what the crossing predictions need). */
public class SceneImpl extends GaiaRootImpl implements Scene, SceneWrsEventPredictor.Track {
    /** The class that carries the data-model version of this type. */
    public static final Class<?> dmVersionClass = SceneImpl.class;
    /** Copy constructor. */
    public SceneImpl(Scene scene) {
        this.fov = scene.getFov();
        this.gFlux = scene.getGFlux();
        this.sourceId = scene.getSourceId();
        setSolutionId(scene.getSolutionId());
        if (scene instanceof SceneWrsEventPredictor.Track) {
            SceneWrsEventPredictor.Track track = (SceneWrsEventPredictor.Track) scene;
            setTrack(track.getTrackObmt(), track.getTrackEta(), track.getTrackZeta());
        }
    }
    private byte fov;
    private float gFlux;
    private long sourceId;
    private long[] trackObmt;
    private double[] trackEta;
    private double[] trackZeta;
    public byte getFov() {
        return fov;
    }
    public float getGFlux() {
        return gFlux;
    }
    public long getSourceId() {
        return sourceId;
    }
    public long[] getTrackObmt() {
        return trackObmt;
    }
    public double[] getTrackEta() {
        return trackEta;
    }
    public double[] getTrackZeta() {
        return trackZeta;
    }
    /** Field angles eta, zeta [rad] of the source in its telescope at the given OBMTs [ns]. */
    public void setTrack(long[] obmt, double[] eta, double[] zeta) {
        this.trackObmt = obmt == null ? null : obmt.clone();
        this.trackEta = eta == null ? null : eta.clone();
        this.trackZeta = zeta == null ? null : zeta.clone();
    }
}
