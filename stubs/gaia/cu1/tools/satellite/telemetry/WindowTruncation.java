/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

/**
 * Window-shape code of a macro-sample of an AF/XP window (12 AC pixels): 0x7f (or 0xff) when the sample was
 * transmitted whole; otherwise the AC offset [pixels] of the transmitted slice in the high nibble and its length
 * [pixels] in the low nibble, a length of 0 meaning the sample was erased.
 */
public class WindowTruncation implements java.io.Serializable {

    private static final byte FULL_WIDTH = 12;

    /** {AC offset, AC length} [pixels] of the transmitted part of a sample. */
    public static byte[] decodeTruncatedSample(byte shape) {
        if ((shape & 0x7F) == 0x7F) {
            return new byte[] { 0, FULL_WIDTH };
        }
        return new byte[] { (byte) ((shape >> 4) & 0xF), (byte) (shape & 0xF) };
    }

    public static boolean isErasedSample(byte shape) {
        return (shape & 0x7F) != 0x7F && (shape & 0xF) == 0;
    }
}
