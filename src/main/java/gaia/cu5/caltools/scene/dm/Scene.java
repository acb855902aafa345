package gaia.cu5.caltools.scene.dm;

/**
 * A Scene is an aggregate of sources organized as a set of clumps. The scene consists of
 * the signal sources that are considered to contribute to the point spread function (PSF)
 * in the mini-frame.
 * 
 */
public interface Scene extends gaia.cu1.mdb.cu3.idu.dm.Scene {

    /**
     * Get the array of source colour parameters.
     */
    public float[] getSourceColourParams();

    /**
     * Set the array of source colour parameters.
     * 
     * @param colourParams
     *            An array of colour indices.
     */
    public void setSourceColourParams(float[] colourParams);

}
