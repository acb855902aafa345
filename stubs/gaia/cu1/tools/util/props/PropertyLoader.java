/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util.props;

import gaia.cu1.tools.exception.GaiaRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Global settings. The store is the JVM's System properties, so a key set with -D or
 * System.setProperty is seen, and setProperty is seen by System.getProperty as well. A file (or the
 * classpath resource of that name) is loaded key by key; with override off, keys already defined
 * keep their value.
 */
public class PropertyLoader implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Classpath resource of default settings, loaded by load() when present. */
    static final String DEFAULTS_RESOURCE = "gaia/cu1/tools/util/props/defaults.properties";

    private PropertyLoader() {
    }

    /** Loads the defaults resource if there is one, without overriding keys already defined. */
    public static void load() {
        try (InputStream in = PropertyLoader.class.getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                apply(p, false);
            }
        } catch (IOException e) {
            throw new GaiaRuntimeException("Cannot read " + DEFAULTS_RESOURCE, e);
        }
    }

    /** Loads a settings file without overriding keys already defined. */
    public static void load(String path) {
        load(path, false);
    }

    /**
     * Loads a settings file, or the classpath resource of that name if no such file exists.
     * @throws GaiaRuntimeException if neither exists or it cannot be read
     */
    public static void load(String path, boolean override) {
        if (path == null) {
            throw new GaiaRuntimeException("No properties file given");
        }
        Properties p = new Properties();
        File file = new File(path);
        try {
            if (file.isFile()) {
                try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    p.load(r);
                }
            } else {
                try (InputStream in = PropertyLoader.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) {
                        throw new GaiaRuntimeException("Properties file not found: " + file.getAbsolutePath());
                    }
                    p.load(in);
                }
            }
        } catch (IOException e) {
            throw new GaiaRuntimeException("Cannot read properties file " + path, e);
        }
        apply(p, override);
    }

    private static synchronized void apply(Properties p, boolean override) {
        for (String key : p.stringPropertyNames()) {
            if (override || System.getProperty(key) == null) {
                System.setProperty(key, p.getProperty(key).trim());
            }
        }
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** @return the value, or null if the key is not defined */
    public static String getProperty(String key) {
        return key == null ? null : System.getProperty(key);
    }

    public static boolean isDefined(String key) {
        return getProperty(key) != null;
    }

    /** @throws GaiaRuntimeException if the key is not defined */
    public static String getPropertyAsString(String key) {
        String value = getProperty(key);
        if (value == null) {
            throw new GaiaRuntimeException("Property " + key + " is not defined");
        }
        return value;
    }

    /** Values are "true" or "false", case ignored. */
    public static boolean getPropertyAsBoolean(String key) {
        String value = getPropertyAsString(key).trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new GaiaRuntimeException("Property " + key + " is not a boolean: " + value);
    }

    public static double getPropertyAsDouble(String key) {
        String value = getPropertyAsString(key).trim();
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new GaiaRuntimeException("Property " + key + " is not a number: " + value, e);
        }
    }

    public static int getPropertyAsInt(String key) {
        return (int) parseInteger(key, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static long getPropertyAsLong(String key) {
        return parseInteger(key, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public static short getPropertyAsShort(String key) {
        return (short) parseInteger(key, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    private static long parseInteger(String key, long min, long max) {
        String value = getPropertyAsString(key).trim();
        long v;
        try {
            v = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new GaiaRuntimeException("Property " + key + " is not an integer: " + value, e);
        }
        if (v < min || v > max) {
            throw new GaiaRuntimeException("Property " + key + " is out of range: " + value);
        }
        return v;
    }

    /**
     * Comma-separated values, each trimmed; an empty value gives an empty array.
     * @throws GaiaRuntimeException if the key is not defined
     */
    public static String[] getArray(String key) {
        String value = getPropertyAsString(key).trim();
        List<String> items = new ArrayList<>();
        if (!value.isEmpty()) {
            for (String s : value.split(",", -1)) {
                items.add(s.trim());
            }
            // a trailing comma ends the list, it does not add an empty item
            if (items.get(items.size() - 1).isEmpty()) {
                items.remove(items.size() - 1);
            }
        }
        return items.toArray(new String[0]);
    }
}
