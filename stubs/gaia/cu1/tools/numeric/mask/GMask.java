/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.mask;

public interface GMask {
    int dimensionality();
    int[] getValidElementsIds();
    int getValidId(int k);
    boolean isMasked(int i);
    void maskElement(int i);
    void resetMask();
    void setMask(GMask mask);
    int valid();
}
