/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaInvalidDataException extends GaiaException {
    private static final long serialVersionUID = 1L;
    public GaiaInvalidDataException(String p0) {
        super(p0);
    }
    public GaiaInvalidDataException(String p0, Throwable p1) {
        super(p0, p1);
    }
}
