/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dm;

public interface GaiaRoot {
    long getSolutionId();
    void setSolutionId(long solutionId);
}
