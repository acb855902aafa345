/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.mask;

public interface GMask {
    int dimensionality();
    int[] getValidElementsIds();
    int getValidId(int p0);
    boolean isMasked(int p0);
    void maskElement(int p0);
    void resetMask();
    void setMask(GMask p0);
    int valid();
}
