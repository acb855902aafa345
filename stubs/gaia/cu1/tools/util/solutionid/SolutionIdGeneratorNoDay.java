/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util.solutionid;

import gaia.cu1.tools.exception.GaiaRuntimeException;

/**
 * Solution ids without a day field, read as decimal digits: MMM mm pp nnnnnnnnnnnn, i.e.
 * id = major * 10^16 + minor * 10^14 + patch * 10^12 + running number (below 10^12).
 * The software version is "major.minor", or "major.minor.patch" when the patch is not 0.
 */
public class SolutionIdGeneratorNoDay implements SolutionIdGenerator, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    static final long PATCH_UNIT = 1_000_000_000_000L;
    static final long MINOR_UNIT = 100 * PATCH_UNIT;
    static final long MAJOR_UNIT = 100 * MINOR_UNIT;

    public SolutionIdGeneratorNoDay() {
    }

    @Override
    public String getSwVersion(long solutionId) {
        if (solutionId < 0) {
            throw new GaiaRuntimeException("Negative solution id " + solutionId);
        }
        long major = solutionId / MAJOR_UNIT;
        long minor = solutionId % MAJOR_UNIT / MINOR_UNIT;
        long patch = solutionId % MINOR_UNIT / PATCH_UNIT;
        return patch == 0 ? major + "." + minor : major + "." + minor + "." + patch;
    }
}
