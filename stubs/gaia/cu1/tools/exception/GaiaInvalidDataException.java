/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaInvalidDataException extends GaiaException {
    private static final long serialVersionUID = 1L;
    public GaiaInvalidDataException(String message) {
        super(message);
    }
    public GaiaInvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
