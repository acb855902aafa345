/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaConfigurationException extends GaiaException {
    private static final long serialVersionUID = 1L;
    public GaiaConfigurationException(String message) {
        super(message);
    }
    public GaiaConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
