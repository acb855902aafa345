/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

import gaia.cu1.tools.exception.GaiaException;

/**
 * Decoding of the on-board SP1 (G) class 0..3 (G below 11.5, 11.5-13, 13-16, above 16) into the window class of
 * each instrument: SM has two (G below / above 13), AF three (2D below 13, 1D 13-16, 1D above 16), BP/RP two
 * (2D below 11.5, 1D above).
 */
public class GClass implements java.io.Serializable {

    private static final byte[][] WINDOW_CLASSES = { { 0, 0, 0 }, { 0, 0, 1 }, { 1, 1, 1 }, { 1, 2, 1 } };

    /** Window classes {SM, AF, XP} of an SP1 class. */
    public static byte[] decodeGClass(byte gClass) throws GaiaException {
        if (gClass < 0 || gClass >= WINDOW_CLASSES.length) {
            throw new GaiaException("Invalid SP1 (G) class: " + gClass);
        }
        return WINDOW_CLASSES[gClass].clone();
    }
}
