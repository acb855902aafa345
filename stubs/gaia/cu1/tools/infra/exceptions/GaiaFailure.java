/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.infra.exceptions;

public class GaiaFailure extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public GaiaFailure(String message) {
        super(message);
    }
    public GaiaFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
