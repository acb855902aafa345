/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util.props;

public class PropertyLoader implements java.io.Serializable {
    public static String[] getArray(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static String getProperty(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean getPropertyAsBoolean(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getPropertyAsDouble(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static int getPropertyAsInt(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static long getPropertyAsLong(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static short getPropertyAsShort(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static String getPropertyAsString(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isDefined(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void load() {
        throw new UnsupportedOperationException("not yet");
    }
    public static void load(String p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void load(String p0, boolean p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void setProperty(String p0, String p1) {
        throw new UnsupportedOperationException("not yet");
    }
}
