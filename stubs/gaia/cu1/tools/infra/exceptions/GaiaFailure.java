/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.infra.exceptions;

public class GaiaFailure extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public GaiaFailure(String p0) {
        super(p0);
    }
    public GaiaFailure(String p0, Throwable p1) {
        super(p0, p1);
    }
}
