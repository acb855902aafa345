/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaDataAccessException extends GaiaException {
    private static final long serialVersionUID = 1L;
    public GaiaDataAccessException(String message) {
        super(message);
    }
}
