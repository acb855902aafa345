package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator for uploaded CI library instances, which delivers a list of alarms if not validated.
 * 
 */
public class CiAcProfileLibraryValidator {

    protected Logger logger = LoggerFactory.getLogger(CiAcProfileLibraryValidator.class.getCanonicalName());

    private final List<String> alarms = new ArrayList<>();

    /**
     * CiAcProfileLibraryValidator constructor, checks the supplied {@link CiAcProfileLibrary}.
     * 
     * @param lib the {@link CiAcProfileLibrary} to validate
     * @param skipXpChecks whether to skip checks on XP devices
     * @throws GaiaException thrown on null input library
     */
    public CiAcProfileLibraryValidator(CiAcProfileLibrary lib, boolean skipXpChecks) throws GaiaException {
        if(lib == null) {
            throw new GaiaException("Null library supplied");
        }

        // Check obmt start time
        long earliestObmtNs = TimeUtil.getApproxObmtNsFromRev(300.0);
        // Libraries starting before about revolution 300 are still checked in full; this only adds
        // an alarm, which makes the auto status BAD.
        if(lib.getObmtStartTime() < earliestObmtNs) {
            addAlarm("Library start OBMT of " + lib.getObmtStartTime() + " ns is earlier than " + earliestObmtNs);
        }

        // Library is ok, now check records per device
        CiProfileRecordDt[] deviceParams = lib.getCiProfileRecords();

        // Check record array nullity
        if(deviceParams == null) {
            addAlarm("Device parameters field is null");
            // With no record array no per-device checks can run, so this single alarm is the only
            // one after any start-time alarm.
            return;
        }

        // Group params by DEVICE - there may be expected to be 4 records per device (one
        // for each virtual line)
        Map<Device, Map<Integer, CiProfileRecordDt>> paramsByDevice = mapDeviceParams(deviceParams);

        for(Device dev : LibraryUtil.getSmAfXpDevices()) {

            // Skip XP checks if desired
            if(skipXpChecks && dev.getCcdStrip().isXp()) {
                logger.info("Skipping checks for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // Devices that the library lists but the expected device list does not include are
            // ignored.
            Map<Integer, CiProfileRecordDt> deviceSols = paramsByDevice.get(dev);

            if(deviceSols == null) {
                addAlarm("No CiProfileRecordDts found for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // SM devices must have exactly one line record and all other devices exactly four; any
            // other count skips the LUT checks for that device.
            int expNumLines = dev.getCcdStrip().isSm() ? 1 : 4;
            if(deviceSols.size() != expNumLines) {
                addAlarm(
                        "Found " + deviceSols.size() + " CI line records" + " but expected " + expNumLines + " for "
                                + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            for(Map.Entry<Integer, CiProfileRecordDt> entry : deviceSols.entrySet()) {
                Integer lineNum = entry.getKey();
                CiProfileRecordDt rec = entry.getValue();

                // Records are only null here if a null was stored as a value; mapDeviceParams
                // already drops null array entries.
                if(rec == null) {
                    addAlarm("No device record exists for " + dev.getCcdRow() + " " + dev.getCcdStrip() + " line "
                            + lineNum);
                    continue;
                }

                // Now check LUT
                checkCILut(rec, dev, lineNum);
            }

        }

        // getAutoStatus is read after all checks, so the logged status matches what callers will
        // see.
        logger.info(
                "Library with start OBMT " + lib.getObmtStartTime() + " ns (" + TimeUtil
                        .getObmtRev(lib.getObmtStartTime()) + " rev) has autoStatus = " + getAutoStatus()
                        + " libStatus = " + lib.getLibraryStatus() + " Number of alarms = " + alarms.size());
    }

    /**
     * Checks the CI profile LUT for the required expected properties.
     * 
     * @param rec the {@link CiProfileRecordDt} to be validated
     * @param dev the {@link Device} to validate LUT for
     * @param lineNum the CI line offset
     */
    private void checkCILut(CiProfileRecordDt rec, Device dev, Integer lineNum) {

        // Use this string representation of the device + line for alarm strings
        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();

        String devStr = ccdRow + " " + ccdStrip + " Line offset = " + lineNum;

        // These are indexed by AC position NOT numElectrons

        float[] lut = rec.getCiProfileLut();

        // Check nullity
        if(lut == null) {
            addAlarm("Value LUT is null for " + devStr);
            return;
        }

        // Always be given a fixed array size of 1979 as indexed by ac position (0-1978)
        int expArrLength = 1979;
        if(lut.length != expArrLength) {
            addAlarm("Expected value LUT length of " + expArrLength + " for " + devStr + " but found " + lut.length);
            return;
        }

        int[] ciProfileLutCounts = rec.getCiProfileLutCounts();
        if(ciProfileLutCounts == null || ciProfileLutCounts.length < lut.length) {
            addAlarm("Counts LUT is null or shorter than value LUT for " + devStr);
            return;
        }

        // AF1: no correction at 13 or 14
        // Others: no corrections at 13 onwards
        // Regardless, it's ok to always start at index 13 and bin by 2 for AF1
        int hwAcBin = ccdStrip.isAf1() ? 2 : 1;
        // AC indices 0 to 12 are never checked; for AF1 only every second index from 13 is checked
        // (13, 15, ..., 1977), while other strips check every index from 13 to 1978 inclusive.
        for(int acIdx = 13; acIdx <= 1978; acIdx += hwAcBin) {

            double value = lut[acIdx];
            // The counts array was checked above to be non-null and at least as long as the
            // value LUT.
            int count = ciProfileLutCounts[acIdx];

            // If an element whose count is zero, alarm
            if(!ccdStrip.isSm() && count == 0) {
                addAlarm("Injection for " + devStr + " has count = " + count + " at element " + acIdx);
            }

            // Finite value?
            if(!Double.isFinite(value)) {
                addAlarm("Injection for " + devStr + " has non-finite value = " + value + " at element " + acIdx);
                // The first non-finite value ends the scan for this line, so later elements of the
                // same LUT are not reported.
                return;
            }
            // Positive value?
            if(!ccdStrip.isSm() && value <= 0) {
                String str = "Injection for " + devStr + " has non-positive value = " + value + " at element " + acIdx;
                // Exactly two device and AC-index pairs are allowed a non-positive value; they are
                // logged at info level and do not affect the auto status.
                boolean exemptionOne = ccdRow == CCD_ROW.ROW1 && ccdStrip == CCD_STRIP.AF8 && acIdx == 1495;
                boolean exemptionTwo = ccdRow == CCD_ROW.ROW4 && ccdStrip == CCD_STRIP.BP && acIdx == 1969;

                if(exemptionOne || exemptionTwo) {
                    logger.info("Exemption: " + str);
                } else {
                    addAlarm(str);
                }
            }

        }

    }

    /**
     * Get the automatic validation status of the library.
     * 
     * @return the auto-validation status
     */
    public ODCQualificationStatus getAutoStatus() {
        // Any single alarm, including one from the start-time check, makes the whole library BAD.
        return (alarms.size() == 0) ? ODCQualificationStatus.GOOD : ODCQualificationStatus.BAD;
    }

    /**
     * Get the list of alarm strings that were generated during the library checking process.
     * 
     * @return the list of alarm strings
     */
    public List<String> getAlarms() {
        // The live internal list is returned, so a caller that changes it also changes the result
        // of getAutoStatus.
        return alarms;
    }

    /**
     * Register an alarm in the alarm list.
     * 
     * @param alarmDesc the alarm string to be registered
     */
    private void addAlarm(String alarmDesc) {
        logger.warn("ALARM: " + alarmDesc);
        // Alarms are kept in the order they were raised: start time first, then devices in the
        // order of the expected device list.
        alarms.add(alarmDesc);
    }

    /**
     * Given an array of {@link CiProfileRecordDt}, create a mapping of {@link Device} to a list of
     * it's corresponding {@link CiProfileRecordDt}s, keyed by line offset. The map is ordered by
     * device (ROW, STRIP order).
     * 
     * @param deviceParams array of supplied {@link CiProfileRecordDt}
     * @return Map of {@link Device} to corresponding list of {@link CiProfileRecordDt}
     */
    public static Map<Device, Map<Integer, CiProfileRecordDt>> mapDeviceParams(CiProfileRecordDt[] deviceParams) {
        // Keying by the Device enum gives iteration in device declaration order.
        Map<Device, Map<Integer, CiProfileRecordDt>> map = new EnumMap<>(Device.class);
        for(CiProfileRecordDt deviceParam : deviceParams) {
            if(deviceParam != null) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                Device dev = Device.of(ccdRow, ccdStrip);

                Map<Integer, CiProfileRecordDt> deviceSols = map.get(dev);

                if(deviceSols == null) {
                    // A TreeMap keeps line offsets in ascending order, so per-line checks and
                    // alarms run from the lowest offset up.
                    deviceSols = new TreeMap<>();
                    map.put(dev, deviceSols);
                }

                // A later record with the same device and line offset replaces the earlier one, so
                // duplicates are hidden from the count check. The offset is cast to int before it
                // is used as a key.
                deviceSols.put((int) deviceParam.getLineOffset(), deviceParam);

            }
        }
        return map;

    }

}
