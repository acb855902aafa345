/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.algebra;

import gaia.cu1.tools.exception.GaiaException;

public class GaiaInvalidArraySizeException extends GaiaException {
    private static final long serialVersionUID = 1L;
    public GaiaInvalidArraySizeException(String message) {
        super(message);
    }
}
