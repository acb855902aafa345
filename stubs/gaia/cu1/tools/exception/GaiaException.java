/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaException extends Exception {
    private static final long serialVersionUID = 1L;
    public GaiaException(String message) {
        super(message);
    }
    public GaiaException(String message, Throwable cause) {
        super(message, cause);
    }
    public GaiaException(Throwable cause) {
        super(cause);
    }
}
