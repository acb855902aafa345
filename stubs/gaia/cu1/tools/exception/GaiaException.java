/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.exception;

public class GaiaException extends Exception {
    private static final long serialVersionUID = 1L;
    public GaiaException(String p0) {
        super(p0);
    }
    public GaiaException(String p0, Throwable p1) {
        super(p0, p1);
    }
    public GaiaException(Throwable p0) {
        super(p0);
    }
}
