package gaia.cu5.caltools.scene.dmimpl;

import gaia.cu1.mdb.cu3.idu.dmimpl.SceneImpl;
import gaia.cu5.caltools.scene.dm.Scene;

import java.io.Serializable;

/**
 * {@link SceneImplCalTools} is the implementation of the {@link Scene} interface.
 * 
 */
public class SceneImplCalTools extends SceneImpl implements Scene, Serializable {

    /**
     * DM version
     */
    public final static String dmVersion = "SB-22.1.6-RC-r170";

    /** version class of the DM */
    public final static Class<?> dmVersionClass = SceneImpl.dmVersionClass;

    /** Given serial version */
    private static final long serialVersionUID = 5991385779494329119L;

    /**
     * Array containing all of the colour parameters of the sources that make up the scene.
     */
    protected float[] colourParams;

    /**
     * Constructor
     * 
     * setting all the object data members.
     * 
     * @param iScene
     *            The idu scene impl object
     * @param colourParams
     *            An array of float values corresponding to the colours of the scene.
     */
    public SceneImplCalTools(gaia.cu1.mdb.cu3.idu.dm.Scene iScene, float[] colourParams) {
        super(iScene);
        setSourceColourParams(colourParams);
    }

    @Override
    public float[] getSourceColourParams() {
        // The internal array itself is returned, so callers can change the stored colour
        // parameters through it.
        return this.colourParams;
    }

    @Override
    public void setSourceColourParams(float[] colourParams) {
        // A copy is stored, so later changes to the caller's array do not reach this scene. A null
        // array throws a NullPointerException, which also covers the constructor.
        this.colourParams = colourParams.clone();
    }

}
