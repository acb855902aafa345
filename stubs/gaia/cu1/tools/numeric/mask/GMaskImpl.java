/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.mask;

public class GMaskImpl implements GMask, java.io.Serializable {
    public GMaskImpl(int p0) {
        // TODO
    }
    public GMaskImpl(GMask p0) {
        // TODO
    }
    private int[] validElementsIds;
    private GMask mask;
    public int dimensionality() {
        throw new UnsupportedOperationException("not yet");
    }
    public int[] getValidElementsIds() {
        return validElementsIds;
    }
    public int getValidId(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isMasked(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public void maskElement(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public void resetMask() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setMask(GMask p0) {
        this.mask = p0;
    }
    public int valid() {
        throw new UnsupportedOperationException("not yet");
    }
}
