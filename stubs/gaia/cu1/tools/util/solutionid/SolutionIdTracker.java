/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util.solutionid;

public interface SolutionIdTracker {
    /** The solution id that new data-model instances take. */
    void setDefaultSolutionId(long defaultSolutionId);
}
