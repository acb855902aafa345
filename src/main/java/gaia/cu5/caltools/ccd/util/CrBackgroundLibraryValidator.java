package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.crb.util.recordutils.CrBackgroundRecordUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator for uploaded CR library instances, which delivers a list of alarms if not validated.
 * 
 */
public class CrBackgroundLibraryValidator {

    protected Logger logger = LoggerFactory.getLogger(CrBackgroundLibraryValidator.class.getCanonicalName());

    private final List<String> alarms = new ArrayList<>();

    /**
     * CrBackgroundLibraryValidator constructor, checks the supplied {@link CrBackgroundLibrary}.
     * 
     * @param lib the {@link CrBackgroundLibrary} to validate
     * @param skipXpChecks whether to skip checks on XP devices
     * @throws GaiaException thrown on null input library
     */
    public CrBackgroundLibraryValidator(CrBackgroundLibrary lib, boolean skipXpChecks) throws GaiaException {
        if(lib == null) {
            throw new GaiaException("Null library supplied");
        }

        // Check obmt start time
        long earliestObmtNs = TimeUtil.getApproxObmtNsFromRev(300.0);
        if(lib.getObmtStartTime() < earliestObmtNs) {
            addAlarm("Library start OBMT of " + lib.getObmtStartTime() + " ns is earlier than " + earliestObmtNs);
        }

        // Library is ok, now check records per device
        CrBackgroundRecordDt[] deviceParams = lib.getCrBackgroundRecords();

        // Check record array nullity
        if(deviceParams == null) {
            addAlarm("Device parameters field is null");
            return;
        }

        // Group params by DEVICE
        Map<Device, CrBackgroundRecordDt> paramsByDevice = mapDeviceParams(deviceParams);

        for(Device dev : LibraryUtil.getSmAfXpDevices()) {

            // Skip XP checks if desired
            if(skipXpChecks && dev.getCcdStrip().isXp()) {
                logger.info("Skipping checks for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // No checking is to be done for SM
            if(dev.getCcdStrip().isSm()) {
                continue;
            }

            CrBackgroundRecordDt deviceSol = paramsByDevice.get(dev);

            if(deviceSol == null) {
                addAlarm("No CrBackgroundRecordDt found for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // Check if we're dealing with the older type (just a Lut), or the newer type (huge Lut with params) and
            // handle accordingly
            if(CrBackgroundRecordUtils.hasInjectionScaling(deviceSol)) {

                // Check the CR injection LUTs
                checkLut(deviceSol, dev, 1);
                checkLut(deviceSol, dev, 2);

                // If no damage parameter is set - check the count array too
                if(!CrBackgroundRecordUtils.hasDamageParameter(deviceSol)) {
                    // The count LUT is required only when no damage parameter is set alongside the
                    // injection scaling.
                    checkLut(deviceSol, dev, 3);
                }

            } else {

                // Check the damage parameters for this device
                float damageParam = deviceSol.getDamageParam();
                // A damage parameter of zero is accepted, but its error must be strictly positive.
                if(!dev.getCcdStrip().isSm() && (!Float.isFinite(damageParam) || damageParam < 0)) {
                    addAlarm(
                            "Invalid damage parameter = " + damageParam + " for " + dev.getCcdRow() + " " + dev
                                    .getCcdStrip().getLeftName());
                }

                float damageParamErr = deviceSol.getDamageParamErr();
                if(!dev.getCcdStrip().isSm() && (!Float.isFinite(damageParamErr) || damageParamErr <= 0)) {
                    addAlarm(
                            "Invalid damage parameter error = " + damageParamErr + " for " + dev.getCcdRow() + " "
                                    + dev.getCcdStrip().getLeftName());
                }

            }

        }

        logger.info("Library with start OBMT " + lib.getObmtStartTime() + " ns (" + TimeUtil
                .getObmtRev(lib.getObmtStartTime()) + " rev) has autoStatus = " + getAutoStatus() + " libStatus = "
                + lib.getLibraryStatus() + " Number of alarms = " + alarms.size());
    }

    /**
     * Check whether a LUT possesses the correct number of elements (differ
     * between AF and BP/RP) and furthermore that all values are finite and positive.
     * 
     * @param rec a {@link CrBackgroundRecordDt} corresponding to a {@link Device}
     * @param dev the device of interest
     * @param lutIdentifier the identifier of the LUT (1=VALUE, 2=ERROR, 3=COUNT)
     */
    private void checkLut(CrBackgroundRecordDt rec, Device dev, int lutIdentifier) {

        // Use this string representation of the device for alarm strings
        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();
        String devStr = ccdRow + " " + ccdStrip;

        // Initialise the correct LUT depending on the number supplied
        String lutStr = null;
        float[] lut = null;

        // An identifier other than 1, 2 or 3 leaves the LUT null, so it falls through to the null
        // alarm with the label "null".
        switch(lutIdentifier) {
            case 1:
            lutStr = "Value";
            lut = rec.getChargeReleaseLut();
            break;

            case 2:
            lutStr = "Error";
            lut = rec.getChargeReleaseLutErrs();
            break;

            case 3:
            lutStr = "Count";

            // Counts are held as ints, so check nullity and transform the array int->float
            int[] chargeReleaseLutCounts = rec.getChargeReleaseLutCounts();
            if(chargeReleaseLutCounts == null) {
                addAlarm(lutStr + " LUT is null for " + devStr);
                return;
            }

            // The counts are converted to floats so one finite-and-positive loop can serve all
            // three LUTs. Any zero count raises an alarm.
            lut = ArrayUtil.intToFloatArray(rec.getChargeReleaseLutCounts());
            break;
        }

        // Check nullity of initialised array
        if(lut == null) {
            addAlarm(lutStr + " LUT is null for " + devStr);
            return;
        }

        // Bomb out early for SM
        if(ccdStrip.isSm()) {
            return;
        }

        // Expected LUT length differs between AF and BP/RP
        int expArrLength = ccdStrip.isAf() ? 1996 : 4996;
        if(lut.length != expArrLength) {
            addAlarm(
                    "Expected " + lutStr + " LUT length of " + expArrLength + " for " + devStr + " but found " + lut
                            .length);
            return;
        }

        // Unlike the CI check, every element from index 0 is checked, and the first bad element
        // stops the scan with a single alarm.
        for(int lineIdx = 0; lineIdx < lut.length; lineIdx++) {

            // Check element positivity
            double value = lut[lineIdx];

            // Finite value?
            if(!Double.isFinite(value)) {
                addAlarm(lutStr + " for " + devStr + " has non-finite value = " + value + " at element " + lineIdx);
                return;
            }

            // Positive value?
            if(value <= 0) {
                addAlarm(
                        lutStr + " for " + devStr + " has non-positive value = " + value + " at element " + lineIdx);
                return;
            }

        }

    }

    /**
     * Get the automatic validation status of the library.
     * 
     * @return the auto-validation status
     */
    public ODCQualificationStatus getAutoStatus() {
        return (alarms.size() == 0) ? ODCQualificationStatus.GOOD : ODCQualificationStatus.BAD;
    }

    /**
     * Get the list of alarm strings that were generated during the library checking process.
     * 
     * @return the list of alarm strings
     */
    public List<String> getAlarms() {
        // The mutable internal list is returned, so callers must not change it if they rely on
        // getAutoStatus.
        return alarms;
    }

    /**
     * Register an alarm in the alarm list.
     * 
     * @param alarmDesc the alarm string to be registered
     */
    private void addAlarm(String alarmDesc) {
        logger.warn("ALARM: " + alarmDesc);
        alarms.add(alarmDesc);
    }

    /**
     * Given an array of {@link CrBackgroundRecordDt}, create a mapping of {@link Device} to it's 
     * corresponding {@link CrBackgroundRecordDt}. The map is ordered by device (ROW, STRIP order).
     * 
     * @param deviceParams array of supplied {@link CrBackgroundRecordDt}
     * @return Map of {@link Device} to corresponding {@link CrBackgroundRecordDt}
     */
    public static Map<Device, CrBackgroundRecordDt> mapDeviceParams(CrBackgroundRecordDt[] deviceParams) {
        Map<Device, CrBackgroundRecordDt> map = new EnumMap<>(Device.class);
        for(CrBackgroundRecordDt deviceParam : deviceParams) {
            // Null entries are dropped, so a device whose only record is null is reported as
            // missing.
            if(deviceParam != null) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                // If two records share a device, the later one silently replaces the earlier one.
                map.put(Device.of(ccdRow, ccdStrip), deviceParam);
            }
        }
        return map;
    }

}
