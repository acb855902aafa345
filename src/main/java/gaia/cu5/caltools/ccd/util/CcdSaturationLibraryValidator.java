package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Checks for a CcdSaturationLibrary to see if there is any info that is remotely suspicious.
 * <ul>
 * <li>CcdSaturation
 * <ul>
 * <li>check ADC saturation level</li>
 * </ul>
 * </li>
 * <li>CcdPerformance
 * <ul>
 * <li>check LUT lengths</li>
 * <li>check LUT bounds on values</li>
 * </ul></li>
 * </ul>
 *
 * Any anomalies are flagged with an alarm, collected in a list.
 *
 */
public class CcdSaturationLibraryValidator {

    protected Logger logger = LoggerFactory.getLogger(CcdSaturationLibraryValidator.class.getCanonicalName());

    /**
     * These arrays are public and mutable, and CcdHealthLibraryValidator reads them too. Their
     * order only sets the order in which alarms are raised.
     */
    public static CCD_GATE[] SM_GATES = { CCD_GATE.GATE12 };

    public static CCD_GATE[] AF_GATES = {
        CCD_GATE.NOGATE,
        CCD_GATE.GATE12,
        CCD_GATE.GATE11,
        CCD_GATE.GATE10,
        CCD_GATE.GATE9,
        CCD_GATE.GATE8,
        CCD_GATE.GATE7,
        CCD_GATE.GATE4
    };

    public static CCD_GATE[] XP_GATES = {
        CCD_GATE.NOGATE,
        CCD_GATE.GATE11,
        CCD_GATE.GATE9,
        CCD_GATE.GATE7,
        CCD_GATE.GATE5
    };

    private final List<String> alarms = new ArrayList<>();

    /**
     * The validator checks for a {@link CcdSaturationLibrary} to see if there is any info that is remotely suspicious.
     * Any anomalies are flagged with an alarm, collected in a list.
     *
     * @param lib          a CCD saturation library to be validated.
     * @param skipXpChecks if true, the checks for XP devices are skipped
     * @throws GaiaException if the library is null
     */
    public CcdSaturationLibraryValidator(CcdSaturationLibrary lib, boolean skipXpChecks) throws GaiaException {

        if (lib == null) {
            throw new GaiaException("Null library supplied");
        }

        // check for absurdities in time range
        long earliestObmtNs = TimeUtil.getApproxObmtNsFromRev(300.0);
        if (lib.getObmtStartTime() < earliestObmtNs) {
            addAlarm("Library start OBMT of " + lib.getObmtStartTime() + " ns is earlier than " + earliestObmtNs);
        }

        CcdSaturation[] ccdSatRecords = lib.getCcdSaturationRecords();

        // Validation stops before the performance records are read, so their problems go
        // unreported while this field is null.
        if (ccdSatRecords == null) {
            addAlarm("CCD ADC saturation parameters field is null");
            return;
        }

        // group the disparate CcdSaturation records by Device
        Map<Device, CcdSaturation> ccdSatRecordsByDevice = mapCcdSatRecords(ccdSatRecords);

        // Grouping the saturation records has already added any duplicate alarms, so those come
        // before the per-device alarms.
        CcdPerformance[] ccdPerfRecords = lib.getCcdPerformanceRecords();

        if (ccdPerfRecords == null) {
            addAlarm("CCD performance parameters field is null");
            return;
        }

        // group the disparate CcdPerformance records by CcdLibSolutionKey and then winClass
        Map<CcdLibSolutionKey, CcdPerformance[]> ccdPerfRecordsByWCAndKey = mapCcdPerfRecords(ccdPerfRecords);

        // check that expected set of devices are present
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            if (skipXpChecks && dev.getCcdStrip().isXp()) {
                logger.info("Skipping checks for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // A missing saturation record does not skip the device: its performance records are
            // still checked.
            CcdSaturation ccdSatRec = ccdSatRecordsByDevice.get(dev);

            if (ccdSatRec == null) {
                addAlarm("No CcdSaturation record found for " + dev.getCcdRow() + " " + dev.getCcdStrip());
            } else {
                // add check on valid bounds on non-trivial entry
                int adcSatAdu = ccdSatRec.getAdcSat();
                // Integer.MAX_VALUE marks a default level and is not range-checked. Any other
                // value must lie in 1..65535.
                if (adcSatAdu == Integer.MAX_VALUE) {
                    logger.info(
                            "Skipping check of default ADC saturation level for " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName());
                } else if (adcSatAdu <= 0 || adcSatAdu > 65535) {
                    addAlarm(
                            "ADC saturation level for " + dev.getCcdRow() + " " + dev.getCcdStrip() + " is outside expected range");
                }
            }

            // loop over winClass for this device
            int numWc = dev.getCcdStrip().isSm() ? 2 : 3;
            // numWc must match the array sizes in mapCcdPerfRecords (2 for SM, 3 otherwise), or
            // ccdPerfByWC[wc] goes out of bounds. Because winClass is the outer loop, a gate with
            // no records at all raises its alarm once per winClass, e.g. three times for an AF
            // gate.
            for (byte wc = 0; wc < numWc; wc++) {

                // loop over the gates for the device
                CCD_GATE[] gates = dev.getCcdStrip().isSm() ? SM_GATES : dev.getCcdStrip().isXp() ? XP_GATES : AF_GATES;
                for (CCD_GATE ccdGate : gates) {

                    CcdLibSolutionKey key = new CcdLibSolutionKey(dev.getCcdRow(), dev.getCcdStrip(), ccdGate);

                    CcdPerformance[] ccdPerfByWC = ccdPerfRecordsByWCAndKey.get(key);

                    if (ccdPerfByWC == null) {
                        addAlarm("No CcdPerformance records found for " + key.getCcdRow() + " " + key.getCcdStrip().getLeftName() + " "
                                + key.getCcdGate());
                    } else {

                        // The array exists, but an individual winClass slot may still be empty.
                        CcdPerformance ccdPerf = ccdPerfByWC[wc];

                        if (ccdPerf == null) {
                            addAlarm("No CcdPerformance records found for " + key.getCcdRow() + " " + key.getCcdStrip().getLeftName() + " "
                                    + key.getCcdGate() + " WC" + wc);
                        } else {

                            // check the LUTs for more detailed errors
                            checkLinearityLut(ccdPerf, key, wc);
                            // Each LUT check runs independently and stops at its own first
                            // problem, so one record gives at most three LUT alarms.
                            checkNonLinearityThresLut(ccdPerf, key, wc);
                            checkSaturationThresLut(ccdPerf, key, wc);

                        }
                    }
                }
            }

        } // end loop over devices

        logger.info("Library solutionId = " + lib.getSolutionId());
        logger.info("Library with start OBMT " + lib.getObmtStartTime() + " ns ("
                + TimeUtil.getObmtRev(lib.getObmtStartTime()) + " rev)" + " has autoStatus = " + getAutoStatus() + " libStatus = "
                + lib.getLibraryStatus() + " Number of alarms = " + alarms.size());

    }

    private void checkLinearityLut(CcdPerformance deviceParam, CcdLibSolutionKey key, byte winClass) {

        CCD_ROW ccdRow = key.getCcdRow();
        CCD_STRIP ccdStrip = key.getCcdStrip();
        CCD_GATE ccdGate = key.getCcdGate();
        String devStr = ccdRow + " " + ccdStrip + " " + ccdGate + " WC" + winClass;

        float[] lut = deviceParam.getLinearity();

        if (lut == null) {
            addAlarm("Linearity LUT is null for " + devStr);
            return;
        }

        // expect 990 samples for SM, 1980 for AF1, and 3960 for AF gates
        int expArrLength = 3960;
        // AF1 and the other AF strips take twice the length of their threshold LUTs (1980 against
        // 990, and 3960 against 1980); SM keeps 990 in both.
        if (ccdStrip.isSm()) {
            expArrLength = 990;
        }
        if (ccdStrip.isAf1()) {
            expArrLength = 1980;
        }

        if (lut.length != expArrLength) {
            addAlarm("Expected linearity LUT length of " + expArrLength + " for " + devStr + " but found " + lut.length);
            return;
        }

        // Both ends are inclusive, so 0.0 and 2.0 are accepted.
        float minLin = 0.0f, maxLin = 1.0f + 1.0f;

        for (int acIdx = 0; acIdx < lut.length; acIdx++) {

            float value = lut[acIdx];

            // Non-finite values are tested first because NaN fails both comparisons below and
            // would otherwise pass.
            if (!Float.isFinite(value)) {
                addAlarm("Linearity for " + devStr + " has non-finite value = " + value + " at element " + acIdx);
                return;
            }

            // the test is limited to checking that linearity is positive and never exceeds 2.0
            if (value < minLin || value > maxLin) {
                addAlarm("Linearity for " + devStr + " has out-of-bounds value = " + value + " at element " + acIdx);
                return;
            }

        } // end loop over the LUT

    }

    private void checkNonLinearityThresLut(CcdPerformance deviceParam, CcdLibSolutionKey key, byte winClass) {

        CCD_ROW ccdRow = key.getCcdRow();
        CCD_STRIP ccdStrip = key.getCcdStrip();
        CCD_GATE ccdGate = key.getCcdGate();
        String devStr = ccdRow + " " + ccdStrip + " " + ccdGate + " WC" + winClass;

        int[] lut = deviceParam.getNonLinearity();

        if (lut == null) {
            addAlarm("Non-linearity threshold LUT is null for " + devStr);
            return;
        }

        // expect 1980 samples for AF gates, 990 for SM/AF1
        int expArrLength = 1980;
        if (ccdStrip.isSm() || ccdStrip.isAf1()) {
            expArrLength = 990;
        }

        if (lut.length != expArrLength) {
            addAlarm("Expected non-linearity threshold LUT length of " + expArrLength + " for " + devStr + " but found " + lut.length);
            return;
        }

        for (int acIdx = 0; acIdx < lut.length; acIdx++) {

            int value = lut[acIdx];

            // after ADC saturation, all pixel values will be 65535, so should be beyond this threshold
            // the ADC output word for WC0 is 16 bits and Int.MAX_VALUE for WC1 and WC2
            // add check on valid bounds on entry
            int upperThres = winClass == 0 ? 65535 : Integer.MAX_VALUE;
            // For WC1 and WC2 the upper test can never fire, since no int exceeds
            // Integer.MAX_VALUE, so only negative values raise an alarm. For example, 70000 raises
            // an alarm for WC0 only.
            if (value < 0 || value > upperThres) {
                addAlarm("Non-linearity threshold for " + devStr + " has out-of-bounds value = " + value + " at element " + acIdx);
                return;
            }

        } // end loop over the LUT

    }

    private void checkSaturationThresLut(CcdPerformance deviceParam, CcdLibSolutionKey key, byte winClass) {

        CCD_ROW ccdRow = key.getCcdRow();
        CCD_STRIP ccdStrip = key.getCcdStrip();
        CCD_GATE ccdGate = key.getCcdGate();
        String devStr = ccdRow + " " + ccdStrip + " " + ccdGate + " WC" + winClass;

        int[] lut = deviceParam.getSaturation();

        if (lut == null) {
            addAlarm("Saturation threshold LUT is null for " + devStr);
            return;
        }

        // expect 1980 samples for AF gates, 990 for SM/AF1
        int expArrLength = 1980;
        if (ccdStrip.isSm() || ccdStrip.isAf1()) {
            expArrLength = 990;
        }

        if (lut.length != expArrLength) {
            addAlarm("Expected saturation threshold LUT length of " + expArrLength + " for " + devStr + " but found " + lut.length);
            return;
        }

        for (int acIdx = 0; acIdx < lut.length; acIdx++) {

            int value = lut[acIdx];

            // see comments in checkNonLinearityThresLut()
            int upperThres = winClass == 0 ? 65535 : Integer.MAX_VALUE;
            // Same bounds as the non-linearity threshold: WC0 must lie within 0..65535, and other
            // winClasses need only be non-negative.
            if (value < 0 || value > upperThres) {
                addAlarm("Saturation threshold for " + devStr + " has out-of-bounds value = " + value + " at element " + acIdx);
                return;
            }

        } // end loop over the LUT

    }

    /**
     * @return {@link ODCQualificationStatus#GOOD} only if there are no Alarms in the {@link #alarms} list
     */
    public ODCQualificationStatus getAutoStatus() {

        return alarms.size() == 0 ? ODCQualificationStatus.GOOD : ODCQualificationStatus.BAD;
    }

    public List<String> getAlarms() {
        // This is the live list, not a copy, so changes made through it also change
        // getAutoStatus().
        return alarms;
    }

    private void addAlarm(String alarmDesc) {
        logger.warn("ALARM: " + alarmDesc);
        alarms.add(alarmDesc);
    }

    private Map<Device, CcdSaturation> mapCcdSatRecords(CcdSaturation[] ccdSatRecords) {

        Map<Device, CcdSaturation> map = new EnumMap<>(Device.class);

        for (CcdSaturation deviceParam : ccdSatRecords) {
            if (deviceParam != null) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                Device dev = Device.of(ccdRow, ccdStrip);

                // A later duplicate replaces the earlier record and is reported. The alarm names
                // the row and strip only.
                CcdSaturation old = map.put(dev, deviceParam);
                if (old != null) {
                    addAlarm("Duplicate CcdSaturation record for " + ccdRow + " " + ccdStrip.getLeftName());
                }

            }
        }

        return map;
    }

    /**
     * @param ccdPerfRecords list of {@link CcdPerformance} records, there is normally one record for each available device*gate*winClass
     *
     * @return A Map from {@link CcdLibSolutionKey} to the records indexed by winClass
     */
    private Map<CcdLibSolutionKey, CcdPerformance[]> mapCcdPerfRecords(CcdPerformance[] ccdPerfRecords) {

        // Only lookups by key are made, so HashMap's undefined order does not affect results. This
        // relies on keys built from the same row, strip and gate being equal.
        Map<CcdLibSolutionKey, CcdPerformance[]> map = new HashMap<>();

        for (CcdPerformance deviceParam : ccdPerfRecords) {
            if (deviceParam != null) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                CCD_GATE ccdGate = CCD_GATE.getCcdGate(deviceParam.getGate());
                // gClass is used directly as the array index, so it must be 0 or 1 for SM and 0 to
                // 2 otherwise. Any other value throws ArrayIndexOutOfBoundsException out of the
                // constructor instead of raising an alarm.
                byte winClass = deviceParam.getGClass();

                CcdLibSolutionKey key = new CcdLibSolutionKey(ccdRow, ccdStrip, ccdGate);

                CcdPerformance[] recsByWC = map.get(key);
                if (recsByWC == null) {

                    // This size must stay in step with numWc in the constructor.
                    int numWc = ccdStrip.isSm() ? 2 : 3;
                    recsByWC = new CcdPerformance[numWc];
                    map.put(key, recsByWC);
                }

                // After the alarm, the later record still replaces the earlier one.
                if (recsByWC[winClass] != null) {
                    addAlarm("Duplicate CcdPerformance record for " + ccdRow + " " + ccdStrip.getLeftName() + " " + ccdGate + " WC" + winClass);
                }

                recsByWC[winClass] = deviceParam;
            }
        }

        return map;
    }
}
