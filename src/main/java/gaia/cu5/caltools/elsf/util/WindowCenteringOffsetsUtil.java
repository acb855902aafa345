package gaia.cu5.caltools.elsf.util;

import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.WindowCenteringOffsets;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for loading and retrieving the auto-centering offsets internally parameterized through the empirical LSF.
 *
 */
public class WindowCenteringOffsetsUtil {

    protected static final Logger LOGGER = LoggerFactory.getLogger(WindowCenteringOffsetsUtil.class);

    /**
     * This is a relative path: it is tried in the working directory first, and then as a classpath
     * resource.
     */
    public static final String WCOS_FILE = "data/elsf/gaia.cu5.caltools.elsf.dm.WindowCenteringOffsets/WindowCenteringOffsets_1080_14000_138.gbin";

    private static String slash = " / ";

    private static final Map<Device, WindowCenteringOffsets> WCO_MAP_FOV1 = new EnumMap<>(Device.class);
    private static final Map<Device, WindowCenteringOffsets> WCO_MAP_FOV2 = new EnumMap<>(Device.class);

    public static final Comparator<WindowCenteringOffsets> WCO_COMPARATOR;
    static {

        // load the data
        List<WindowCenteringOffsets> wcos = new LinkedList<>();

        File dataFile = new File(WCOS_FILE);
        // A file in the working directory takes precedence over the copy bundled in the jar.
        if (dataFile.exists()) {
            try {
                wcos.addAll(IOUtil.readGbin(dataFile, WindowCenteringOffsets.class));
            } catch (GaiaException e) {
                // Any failure to load throws from the static initializer, which makes the whole
                // class unusable.
                throw new GaiaRuntimeException("Unable to load WindowCenteringOffsets from workspace: " + e);
            }
        } else {
            // classpath resource names always use '/' as separator
            try (InputStream is = WindowCenteringOffsetsUtil.class.getResourceAsStream("/" + WCOS_FILE)) {
                GbinReader<WindowCenteringOffsets> reader = GbinFactory.getGbinReader(is);
                reader.readAllToList(wcos);
            } catch (IOException | GaiaException e) {
                throw new GaiaRuntimeException("Unable to load WindowCenteringOffsets from jar: " + e);
            }
        }

        // then initialize the maps
        init(wcos);

        // Offsets are ordered by FOV, then row, then strip. Time is not compared, so two offsets
        // for the same device compare as equal.
        WCO_COMPARATOR = new Comparator<WindowCenteringOffsets>() {

            @Override
            public int compare(WindowCenteringOffsets o1, WindowCenteringOffsets o2) {

                int comp = 0;

                if (o1.getFov() != o2.getFov()) {
                    comp = o1.getFov().compareTo(o2.getFov());
                } else if (o1.getCcdRow() != o2.getCcdRow()) {
                    comp = o1.getCcdRow().compareTo(o2.getCcdRow());
                } else if (o1.getCcdStrip() != o2.getCcdStrip()) {
                    comp = o1.getCcdStrip().compareTo(o2.getCcdStrip());
                }

                return comp;
            }
        };
    }

    /**
     * Private constructor for utility class, not to be instantiated.
     */
    private WindowCenteringOffsetsUtil() {
        // Private constructor of utility class
    }

    /**
     * Initialize the window centering offsets maps
     *
     * @param wcos
     *            the {@link WindowCenteringOffsets} to store, per FOV and device
     */
    @SuppressWarnings("incomplete-switch")
    public static void init(final List<WindowCenteringOffsets> wcos) {

        // Calling init replaces every previously loaded entry for both FOVs.
        WCO_MAP_FOV1.clear();
        WCO_MAP_FOV2.clear();

        for (WindowCenteringOffsets wco : wcos) {

            final Device device = Device.of(wco.getCcdRow(), wco.getCcdStrip());

            // FOVs other than FOV1 and FOV2 are silently ignored.
            switch (wco.getFov()) {

                case FOV1:
                    if (WCO_MAP_FOV1.containsKey(device)) {
                        LOGGER.warn(
                                "Found multiple WindowCenteringOffsets for FOV1" + slash + wco.getCcdRow()
                                        + slash + wco.getCcdStrip().getLeftName());
                    }
                    // When a device appears more than once, the last entry wins; the warning only
                    // records that a duplicate was found.
                    WCO_MAP_FOV1.put(device, wco);
                    break;

                case FOV2:
                    if (WCO_MAP_FOV2.containsKey(device)) {
                        LOGGER.warn(
                                "Found multiple WindowCenteringOffsets for FOV2" + slash + wco.getCcdRow()
                                        + slash + wco.getCcdStrip().getLeftName());
                    }
                    WCO_MAP_FOV2.put(device, wco);
                    break;
            }
        }
    }

    /**
     * Returns the AL centering offset in use at the time the OBMT falls at, for the given FOV/ROW/STRIP.
     * <p>
     * <B>NB</B>: The method returns zero in case no value is found for the given triplet, and logs an ERROR.
     *
     * @param fov
     *            the searched FOV
     * @param row
     *            the searched ROW
     * @param strip
     *            the searched STRIP (either AF or SM)
     * @param obmtNs
     *            time at which to fetch the centering offset
     *
     * @return the centering offset, to be added to the observed AL position. The returned offset is the latest one
     *         at or before the requested obmt. If the obmt precedes all records, the earliest offset is returned.
     *         In case no object can be found for the given FOV/ROW/STRIP triplet, return zero.
     */
    public static final double getAlCenteringOffset(final FOV fov, final CCD_ROW row, final CCD_STRIP strip,
            final long obmtNs) {

        if (!fov.isMotion()) {
            throw new GaiaRuntimeException("Not a motion FOV!");
        }

        if (!(strip.isAf() || strip.isSm())) {
            throw new GaiaRuntimeException(
                    "Requested strip " + strip.getLeftName() + " but only SM and AF supported!");
        }

        // An SM strip is valid only for its matching telescope: SM2 is rejected for the preceding
        // FOV and SM1 for the following FOV.
        if ((fov.isPrecedingTelescope() && strip.isSm2()) || (fov.isFollowingTelescope() && strip.isSm1())) {
            throw new GaiaRuntimeException("Requested " + fov + " for " + strip.getLeftName() + "!");
        }

        if (row == CCD_ROW.ROW4 && strip == CCD_STRIP.AF9_WFS) {
            throw new GaiaRuntimeException("Requested non-existent ROW4 AF9 device!");
        }

        Device device = Device.of(row, strip);

        WindowCenteringOffsets wco = null;
        if (fov == FOV.FOV1) {
            wco = WCO_MAP_FOV1.get(device);
        } else {
            wco = WCO_MAP_FOV2.get(device);
        }

        if (wco == null) {
            LOGGER.error(
                    "No WindowCenteringOffsets available for " + fov + slash + row + slash + strip + "! Returning 0.0");
            return 0.0;
        }

        NavigableMap<Long, Double> centeringOffsetsByTime = wco.getAlCenteringOffsetsByTime();
        // floorKey returns the latest entry at or before obmtNs.
        Long floorKey = centeringOffsetsByTime.floorKey(obmtNs);

        // A time earlier than every record falls back to the first record. An empty map would make
        // firstKey throw NoSuchElementException.
        if (floorKey == null) {
            LOGGER.warn("Requested centering offset for " + fov + slash + row + slash + strip + " at " + obmtNs
                    + " but earliest record is " + centeringOffsetsByTime.firstKey() + "; returning that value instead.");
            floorKey = centeringOffsetsByTime.firstKey();
        }

        return centeringOffsetsByTime.get(floorKey);
    }

    /**
     * Returns the AC centering offset in use at the time obmt falls at, for the given FOV/ROW/STRIP.
     * <p>
     * <B>NB</B>: The method returns zero in case no value is found for the given triplet, and logs an ERROR.
     *
     * @param fov
     *            the searched FOV
     * @param row
     *            the searched ROW
     * @param strip
     *            the searched STRIP (either AF or SM)
     * @param obmtNs
     *            time at which to fetch the centering offset
     *
     * @return the centering offset, to be added to the observed AC position. The returned offset is the latest one
     *         at or before the requested obmt. If the obmt precedes all records, the earliest offset is returned.
     *         In case no object can be found for the given FOV/ROW/STRIP triplet, return zero.
     */
    public static final double getAcCenteringOffset(final FOV fov, final CCD_ROW row, final CCD_STRIP strip,
            final long obmtNs) {

        if (!fov.isMotion()) {
            throw new GaiaRuntimeException("Not a motion FOV!");
        }

        if (!(strip.isAf() || strip.isSm())) {
            throw new GaiaRuntimeException(
                    "Requested strip " + strip.getLeftName() + " but only SM and AF supported!");
        }

        if ((fov.isPrecedingTelescope() && strip.isSm2()) || (fov.isFollowingTelescope() && strip.isSm1())) {
            throw new GaiaRuntimeException("Requested " + fov + " for " + strip.getLeftName() + "!");
        }

        if (row == CCD_ROW.ROW4 && strip == CCD_STRIP.AF9_WFS) {
            throw new GaiaRuntimeException("Requested non-existent ROW4 AF9 device!");
        }

        Device device = Device.of(row, strip);

        WindowCenteringOffsets wco = null;
        if (fov == FOV.FOV1) {
            wco = WCO_MAP_FOV1.get(device);
        } else {
            wco = WCO_MAP_FOV2.get(device);
        }

        if (wco == null) {
            LOGGER.error(
                    "No WindowCenteringOffsets available for " + fov + slash + row + slash + strip + "! Returning 0.0");
            return 0.0;
        }

        NavigableMap<Long, Double> acCenteringOffsetsByTime = wco.getAcCenteringOffsetsByTime();
        // The lookup is the same as in the AL method, but reads the AC time series.
        Long floorKey = acCenteringOffsetsByTime.floorKey(obmtNs);

        if (floorKey == null) {
            LOGGER.warn("Requested centering offset for " + fov + slash + row + slash + strip + " at " + obmtNs
                    + " but earliest record is " + acCenteringOffsetsByTime.firstKey() + "; returning that value instead.");
            floorKey = acCenteringOffsetsByTime.firstKey();
        }

        return acCenteringOffsetsByTime.get(floorKey);
    }

}
