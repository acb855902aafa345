/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util.solutionid;

public interface SolutionIdGenerator {
    /** The software version encoded in a solution id. */
    String getSwVersion(long solutionId);
}
