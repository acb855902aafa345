/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util.solutionid;

public class SolutionIdGeneratorNoDay implements SolutionIdGenerator, java.io.Serializable {
    public SolutionIdGeneratorNoDay() {
        // TODO
    }
    public String getSwVersion(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
