/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public GaiaRuntimeException(String message) {
        super(message);
    }
    public GaiaRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
