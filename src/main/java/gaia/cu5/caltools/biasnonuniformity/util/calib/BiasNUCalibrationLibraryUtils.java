/*
 * Builds bias non-uniformity calibration libraries and the default validation limits used to
 * qualify them. getLibrary copies the device parameters into a new library marked FITTED and sets
 * its start time, back-dating it when the library heads the time line. It then runs
 * BiasNULibraryValidator with a parameter map and stores the resulting auto-qualification status
 * on the library. generateDefaultParameters returns a map of the same String-to-String type, keyed
 * by device and model component, so it can be passed straight to getLibrary.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for cu5.caltools.biasnonuniformity subsystem
 *
 */
public abstract class BiasNUCalibrationLibraryUtils {

    private static final Logger logger = LoggerFactory
            .getLogger(BiasNUCalibrationLibraryUtils.class);

    /**
     * Prepare a new BiasNUCalibrationLibrary
     * 
     * @param libObmtStartNs
     *            The library start OBMT
     * @param deviceParams
     *            The model {@link DeviceParam03}
     * @param isTimeLineHead
     *            Boolean declaring if this is time line head
     * @param parameters
     *            Library validation parameters
     * @return {@link BiasNUCalibrationLibrary}
     * @throws GaiaException
     */
    @SuppressWarnings("javadoc")
    public static BiasNUCalibrationLibrary getLibrary(long libObmtStartNs,
            List<? extends DeviceParam03> deviceParams,
            boolean isTimeLineHead,
            Map<String, String> parameters) throws GaiaException {

        BiasNUCalibrationLibrary newLib = new BiasNUCalibrationLibraryImpl();

        // Passing an empty typed array lets toArray allocate one of the exact list size, keeping
        // list order; a null list throws NullPointerException here.
        newLib.setDeviceParameters(deviceParams.toArray(new DeviceParam03[] {}));

        newLib.setLibraryStatus(ODCLibraryStatus.FITTED);
        if (isTimeLineHead) {
            // A time-line head ignores libObmtStartNs except in the log; its start comes from
            // TimeUtil's approximate OBMT for revolution 300.
            long headTimeNs = TimeUtil.getApproxObmtNsFromRev(300);
            logger.info("Library with startObmtNs = " + libObmtStartNs
                    + " declared as time line head and back-dated to startObmtNs = " + headTimeNs);
            newLib.setObmtStartTime(headTimeNs);

        } else {
            newLib.setObmtStartTime(libObmtStartNs);
        }

        // Perform the qualification
        BiasNULibraryValidator validator = new BiasNULibraryValidator(newLib, parameters);

        // set the qualification status
        newLib.setAutoQualificationStatus(validator.getAutoStatus());

        logger.info("Created a new BiasNUCalibrationLibrary with QualificationStatus: " +
                newLib.getAutoQualificationStatus() + ", LibraryStatus: " +
                newLib.getLibraryStatus() + " Start AF1 OBMT: " + newLib.getObmtStartTime() +
                ", SolutionId: " + newLib.getSolutionId() + ", DeviceParam02 number: " + deviceParams.size() + "!");

        return newLib;
    }

    /**
     * Generates a default map of validator parameter limits.
     * 
     * @return map of parameter names to limit values
     */
    public static Map<String, String> generateDefaultParameters() {
        // Every key is prefixed with the validator's fully qualified class name, then a component,
        // the CCD row and the CCD strip in their string forms.
        String baseName = "gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNULibraryValidator";

        Map<String, String> map = new HashMap<String, String>();
        // Each device returned by LibraryUtil.getSmAfXpDevices gets its own set of keys, so the
        // map size grows with the device count and the strip type.
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            CCD_ROW ccdRow = dev.getCcdRow();
            CCD_STRIP ccdStrip = dev.getCcdStrip();

            String baseParamName = baseName + ".CommonBaseline." + ccdRow + "." + ccdStrip;

            // The pair -Double.MAX_VALUE to Double.MAX_VALUE spans every finite double, leaving
            // offset effectively unbounded; the same pattern repeats for the other open limits
            // below.
            map.put(baseParamName + ".offset.lowerLimit", String.valueOf(-Double.MAX_VALUE));
            map.put(baseParamName + ".offset.upperLimit", String.valueOf(Double.MAX_VALUE));

            map.put(baseParamName + ".chiSquared.lowerLimit", String.valueOf(-Double.MAX_VALUE));
            map.put(baseParamName + ".chiSquared.upperLimit", String.valueOf(Double.MAX_VALUE));

            map.put(baseParamName + ".rmsResidual.lowerLimit", String.valueOf(-Double.MAX_VALUE));
            map.put(baseParamName + ".rmsResidual.upperLimit", String.valueOf(Double.MAX_VALUE));

            // Only strips where isAf29 or isXp is true get a real gradient window, -0.35 to 0.25;
            // the remaining strips have no gradient keys at all.
            if (ccdStrip.isAf29() || ccdStrip.isXp()) {
                map.put(baseParamName + ".gradient.lowerLimit", String.valueOf(-0.35));
                map.put(baseParamName + ".gradient.upperLimit", String.valueOf(0.25));
            }

            if (!ccdStrip.isAf1()) {
                // AF1 strips get no glitch keys, SM strips get eight groups (Glitch1 to Glitch8)
                // and the remaining strips four (Glitch1 to Glitch4), with numbering starting at
                // 1.
                int numGlitches = (ccdStrip.isSm()) ? 8 : 4;

                for (int glitchIdx = 0; glitchIdx < numGlitches; ++glitchIdx) {
                    int glitchNum = glitchIdx + 1;
                    // baseParamName is reused here, which is safe only because the CommonBaseline
                    // keys were already written above.
                    baseParamName = baseName + ".Glitch" + glitchNum + "." + ccdRow + "." + ccdStrip;

                    map.put(baseParamName + ".deltaGlitch0.lowerLimit", String.valueOf(-Double.MAX_VALUE));
                    map.put(baseParamName + ".deltaGlitch0.upperLimit", String.valueOf(Double.MAX_VALUE));

                    map.put(baseParamName + ".chiSquared.lowerLimit", String.valueOf(-Double.MAX_VALUE));
                    map.put(baseParamName + ".chiSquared.upperLimit", String.valueOf(Double.MAX_VALUE));

                    map.put(baseParamName + ".rmsResidual.lowerLimit", String.valueOf(-Double.MAX_VALUE));
                    map.put(baseParamName + ".rmsResidual.upperLimit", String.valueOf(Double.MAX_VALUE));

                    // eBin is the only bounded glitch parameter, with limits from -0.30 to 0.40.
                    map.put(baseParamName + ".eBin.lowerLimit", String.valueOf(-0.30));
                    map.put(baseParamName + ".eBin.upperLimit", String.valueOf(0.40));
                }
            }

            // Flush keys cover every AF strip, AF1 included, and XP strips, but never SM strips.
            if (ccdStrip.isAf() || ccdStrip.isXp()) {

                baseParamName = baseName + ".Flush." + ccdRow + "." + ccdStrip;

                map.put(baseParamName + ".deltaFlush1.lowerLimit", String.valueOf(-Double.MAX_VALUE));
                map.put(baseParamName + ".deltaFlush1.upperLimit", String.valueOf(Double.MAX_VALUE));

                // Unlike the other lower limits, Double.MIN_VALUE is the smallest positive double
                // rather than the most negative one.
                map.put(baseParamName + ".tauFlush.lowerLimit", String.valueOf(Double.MIN_VALUE));
                map.put(baseParamName + ".tauFlush.upperLimit", String.valueOf(Double.MAX_VALUE));

                map.put(baseParamName + ".chiSquared.lowerLimit", String.valueOf(-Double.MAX_VALUE));
                map.put(baseParamName + ".chiSquared.upperLimit", String.valueOf(Double.MAX_VALUE));

                map.put(baseParamName + ".rmsResidual.lowerLimit", String.valueOf(-Double.MAX_VALUE));
                map.put(baseParamName + ".rmsResidual.upperLimit", String.valueOf(Double.MAX_VALUE));
            }

            baseParamName = baseName + ".expectedNU." + ccdRow + "." + ccdStrip;

            // String.valueOf on an int writes "-100" and "100" with no decimal point, unlike the
            // other limits, which are written as doubles.
            map.put(baseParamName + ".lowerLimit", String.valueOf(-100));
            map.put(baseParamName + ".upperLimit", String.valueOf(100));
        }
        // A new HashMap is built on each call, so the caller can change the returned map without
        // affecting later calls.
        return map;
    }
}
