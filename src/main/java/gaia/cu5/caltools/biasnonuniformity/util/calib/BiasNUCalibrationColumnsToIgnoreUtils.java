/*
 * Holds a fixed table of AC sample positions, per device, that the bias non-uniformity calibration
 * must skip, and answers two questions about it. The static initializer fills the shared map once,
 * when the class loads, with nine devices, each with its own sorted set of positions. Nothing else
 * in the class writes to the map. testSampleOk checks whether a binned sample starting at a given
 * AC position overlaps any listed position for its device, and getDeviceColumnSetToIgnore returns
 * that device's whole set. A device with no entry in the table has nothing to ignore.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Util class that defines the list of outlier columns that should
 * be ignored in the calibration.
 * The list contains the AC positions of the faulty samples.
 */
public class BiasNUCalibrationColumnsToIgnoreUtils {
    /**
     * Maps each device to its outlier AC positions. The values are TreeSets, so positions stay in
     * ascending order, and the range query in testSampleOk depends on that. Because this is a
     * HashMap keyed on Device, a lookup only finds an entry when the Device passed in equals, by
     * equals and hashCode, one built with Device.of below.
     */
    private static final Map<Device, SortedSet<Short>> DEVICE_SAMPLE_AC_OUTLIER_MAP = new HashMap<>();
    static {
        // Hardcoded outlier samples in each device
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5), new TreeSet<Short>());
        // Each add fetches the set that was just put under an equal key, so a device's put must
        // come before its adds. A get that found no entry would return null and throw here. The
        // first run for ROW1 AF5 is 1365 through 1372 inclusive.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1365);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1366);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1367);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1368);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1369);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1370);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1371);        
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1372);
        // Second run for ROW1 AF5, 1557 through 1565. Two more runs follow, starting at 1735 and
        // 1939.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1557);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1558);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1559);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1560);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1561);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1562);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1563);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1564);        
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1565);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1735);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1736);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1737);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1738);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1739);        
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1740);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1741);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1742);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1743);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1744);        
        // Last run for ROW1 AF5, 1939 through 1946, giving this device 35 positions in total.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1939);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1940);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1941);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1942);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1943);        
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1944);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1945);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF5)).add((short) 1946);
       
        
        // ROW2 AF5 ignores 1736 to 1739, which also fall inside ROW1 AF5's 1735-1744 run. Each
        // device gets its own TreeSet, so changing one device's positions leaves the other
        // unchanged.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF5), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF5)).add((short) 1736);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF5)).add((short) 1737);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF5)).add((short) 1738);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF5)).add((short) 1739);


        // ROW3 AF4 has a single run, 1750 through 1755.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4)).add((short) 1750);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4)).add((short) 1751);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4)).add((short) 1752);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4)).add((short) 1753);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4)).add((short) 1754);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF4)).add((short) 1755);


        // ROW4 AF8 has four separate runs: 192-195, 321-323, 912-916 and 1477-1481. A sample that
        // falls between them passes.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 192);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 193);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 194);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 195);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 321);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 322);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 323);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 912);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 913);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 914);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 915);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 916);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 1477);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 1478);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 1479);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 1480);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW4, CCD_STRIP.AF8)).add((short) 1481);

        // ROW5 AF4 has a single run, 1970 through 1973. ROW3 shares the AF4 strip but keeps its
        // own entry, because the row is part of the key.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW5, CCD_STRIP.AF4), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW5, CCD_STRIP.AF4)).add((short) 1970);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW5, CCD_STRIP.AF4)).add((short) 1971);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW5, CCD_STRIP.AF4)).add((short) 1972);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW5, CCD_STRIP.AF4)).add((short) 1973);

        // ROW6 has three entries, one per strip: BP 579-583, RVS2 1355-1357 and RVS3 60-61. A ROW6
        // device on any other strip finds no entry and always passes.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW6, CCD_STRIP.BP), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.BP)).add((short) 579);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.BP)).add((short) 580);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.BP)).add((short) 581);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.BP)).add((short) 582);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.BP)).add((short) 583);

        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS2), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS2)).add((short) 1355);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS2)).add((short) 1356);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS2)).add((short) 1357);

        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS3), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS3)).add((short) 60);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW6, CCD_STRIP.RVS3)).add((short) 61);

        // ROW7 AF3 ignores 1487-1490 and 1495-1500. Positions 1491 to 1494 are not listed, so a
        // sample that covers only those passes testSampleOk.
        DEVICE_SAMPLE_AC_OUTLIER_MAP.put(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3), new TreeSet<Short>());
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1487);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1488);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1489);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1490);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1495);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1496);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1497);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1498);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1499);
        DEVICE_SAMPLE_AC_OUTLIER_MAP.get(Device.of(CCD_ROW.ROW7, CCD_STRIP.AF3)).add((short) 1500);
    }

    /**
     * Tests if the sample is ok in the given device, based on its starting AC position
     * and AC binning. Returns true if it is ok, false otherwise.
     * @param dev The device of an image, that is a CCD_ROW + CCD_STRIP combination.
     * @param startAcPos The starting AC position of the sample.
     * @param acBinning The AC binning at which the image is taken.
     * @return True if the sample is ok, i.e. the sample doesn't contain anything to ignore in the
     * calibration, false otherwise
     */
    public static boolean testSampleOk(Device dev, short startAcPos, byte acBinning) {
        // Starts as ok and turns false only when an overlap is found, so a device with no map
        // entry always passes.
        boolean isOk = true;
        SortedSet<Short> outlierAcPositions = DEVICE_SAMPLE_AC_OUTLIER_MAP.get(dev);
        if (outlierAcPositions != null) {
            // Exclusive upper bound of the sample's span: a sample at startAcPos with binning b
            // covers startAcPos through startAcPos + b - 1. The sum is narrowed to short, so a
            // total above 32767 wraps to a negative value. subSet then throws
            // IllegalArgumentException because its lower bound exceeds the upper. A negative
            // binning throws the same way, and a zero binning gives an empty range that passes.
            short endAcPos = (short) (startAcPos + acBinning);
            // subSet is half-open: it includes startAcPos and excludes endAcPos. For ROW2 AF5
            // (1736-1739), start 1734 with binning 2 checks [1734, 1736), finds nothing and stays
            // ok. Start 1735 with binning 2 checks [1735, 1737), finds 1736 and fails.
            if (!outlierAcPositions.subSet(startAcPos, endAcPos).isEmpty()) {
                isOk = false;
            }
        }
        return isOk;
    }

    /**
     * Get the outlier samples for the specific device.
     * @param dev The device of an image, that is a CCD_ROW + CCD_STRIP combination.
     * @return The set of columns that the device has to ignore in the calibration.
     */
    public static Set<Short> getDeviceColumnSetToIgnore(Device dev) {
        // Returns the map's own set, not a copy. Anything the caller adds to or removes from it
        // changes what testSampleOk and later callers see for that device.
        if (DEVICE_SAMPLE_AC_OUTLIER_MAP.containsKey(dev)) {
            return DEVICE_SAMPLE_AC_OUTLIER_MAP.get(dev);
        } else {
            // An unknown device gets a new empty set on each call, so changing it has no effect on
            // the table.
            return new TreeSet<Short>();
        }
    }
}
