/*
 * Checks a serial CDM parameter library once, at construction, and records each problem it finds
 * as a text alarm. The constructor tests the library start OBMT and indexes the device entries by
 * Device through mapDeviceParams. It then runs the trap-species, charge-volume and retrapping
 * checks for each device from LibraryUtil.getSmAfXpDevices. Numeric checks go through
 * validateValue, which picks its range from words in the parameter label. addAlarm both logs each
 * alarm and appends it to the shared list, which getAutoStatus turns into GOOD or BAD once the
 * constructor has returned.
 */
package gaia.cu5.caltools.cti.util;

import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialCdmParameterLibraryValidator {
    /**
     * Instance logger under the canonical class name; addAlarm writes each alarm to it at warn
     * level, and the constructor ends with an info summary unless the device parameters are null.
     */
    protected Logger logger = LoggerFactory.getLogger(SerialCdmParameterLibraryValidator.class.getCanonicalName());

    // alarms
    private final List<String> alarms = new ArrayList<>();

    /**
     * A null library throws GaiaException; every problem found after that is recorded as an alarm
     * rather than thrown.
     */
    public SerialCdmParameterLibraryValidator(SerialCdmParameterLibrary lib) throws GaiaException {
        if (lib == null) {
            throw new GaiaException("Null library supplied");
        }

        // check start obmt after some minimum obmt
        long earliestObmtNs = TimeUtil.getApproxObmtNsFromRev(300.0);
        // The earliest accepted start is TimeUtil's approximate OBMT for revolution 300; an
        // earlier start adds an alarm but checking continues.
        if (lib.getObmtStartTime() < earliestObmtNs) {
            addAlarm("Library start OBMT of " + lib.getObmtStartTime()
                    + " ns is earlier than " + earliestObmtNs);
        }

        // check CDM parameters
        DeviceSerialCdmParameters[] deviceParams = lib.getDeviceParameters();
        // Without device entries nothing else can be checked, so after this alarm the constructor
        // returns before the per-device loop and the summary log, and getAutoStatus then reports
        // BAD.
        if (deviceParams == null) {
            addAlarm("Device parameters field is null");
            return;
        }

        // Indexing by Device lets each expected device be found by lookup whatever the array
        // order; null entries are dropped, and a repeated device keeps its last entry.
        Map<Device, DeviceSerialCdmParameters> paramsByDevice = mapDeviceParams(deviceParams);

        // check entries for the active devices exist
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            DeviceSerialCdmParameters deviceParam = paramsByDevice.get(dev);
            // A missing device gets one alarm and its three checks are skipped; entries for
            // devices outside this list are never examined.
            if (deviceParam == null) {
                addAlarm("No DeviceSerialCdmParameters found for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // The three checks are independent and each appends its own alarms, so one device can
            // add many.
            checkCdmParams(deviceParam.getCdmParameters(), dev);
            checkChargeVolumeCoeffsAndErrors(deviceParam);
            checkRetrappingConfiguration(deviceParam);
        }

        logger.info("Library with start OBMT " + lib.getObmtStartTime() + " ns ("
                + TimeUtil.getObmtRev(lib.getObmtStartTime()) + " rev) has autoStatus = "
                + getAutoStatus() + " libStatus = " + lib.getLibraryStatus() + "" + " Number of alarms = " + alarms.size());
    }

    /**
     * Check retrapping flag (=true)
     *
     * @param deviceParam
     */
    private void checkRetrappingConfiguration(DeviceSerialCdmParameters deviceParam) {
        // Retrapping must be enabled; false adds one alarm naming the row and strip numbers as
        // stored.
        if (!deviceParam.getRetrapping()) {
            addAlarm("Unexpected CDM configuration: retrapping = false for " + deviceParam.getCcdRow() + " "
                    + deviceParam.getCcdStrip());
        }
    }

    /**
     * Check charge volume coefficients and their errors
     *
     * @param deviceParam
     */
    private void checkChargeVolumeCoeffsAndErrors(DeviceSerialCdmParameters deviceParam) {
        // Label built from the stored row and strip numbers; it is embedded in the names passed to
        // validateValue, whose range choice depends on the wording that follows it.
        String devStr = String.format("%s %s", CCD_ROW.getCcdRow(deviceParam.getCcdRow()).toString(),
                                      CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip()).getLeftName());

        if (deviceParam.getChargeVolumeCoeff() == null) {
            addAlarm("CDM charge coefficient array is null for " + devStr);
        }

        if (deviceParam.getChargeVolumeCoeffError() == null) {
            addAlarm("CDM charge coefficient uncertainty array is null for " + devStr);
        }

        // Length and value checks need both arrays, so if either is null only the null alarms
        // above are raised.
        if (deviceParam.getChargeVolumeCoeff() == null || deviceParam.getChargeVolumeCoeffError() == null) {
            return;
        }

        // Exactly one coefficient and one uncertainty are expected; a wrong length adds an alarm,
        // yet element 0 is still validated when present, so a two-element array gets a length
        // alarm plus checks on its first value, while an empty one gets only the length alarm.
        if (deviceParam.getChargeVolumeCoeff().length != 1) {
            addAlarm("Incorrect number of CDM charge coefficients for " + devStr +
                    ": expected 1, got " + deviceParam.getChargeVolumeCoeff().length);
        }

        if (deviceParam.getChargeVolumeCoeffError().length != 1) {
            addAlarm("Incorrect number of CDM charge coefficient uncertainties for " + devStr +
                    ": expected 1, got " + deviceParam.getChargeVolumeCoeffError().length);
        }

        if (deviceParam.getChargeVolumeCoeff().length > 0) {
            // Both labels contain Charge volume coefficient and only the second contains error, so
            // validateValue applies the below-1 limit to the coefficient and the at-most-0.025
            // limit to its error.
            validateValue(devStr + ": Charge volume coefficient", deviceParam.getChargeVolumeCoeff()[0]);
        }
        if (deviceParam.getChargeVolumeCoeffError().length > 0) {
            validateValue(devStr + ": Charge volume coefficient error", deviceParam.getChargeVolumeCoeffError()[0]);
        }
    }

    /**
     * Validate the contents of the CDM parameters
     *
     * @param cdmParameters CDM parameters
     * @param dev           device
     */
    private void checkCdmParams(Cdm03Parameters[] cdmParameters, Device dev) {
        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();
        // Same row and strip label style as in checkChargeVolumeCoeffsAndErrors, but taken from
        // the Device instead of the stored numbers.
        String devStr = ccdRow + " " + ccdStrip.getLeftName();

        if (cdmParameters == null) {
            addAlarm("CDM parameters array is null for " + devStr);
            return;
        }

        int expMaxNumSpecies = 3;
        // Up to three trap species are accepted; more adds one alarm and none are checked. An
        // empty array passes with no alarm, since the loop below never runs.
        if (cdmParameters.length > 3) {
            addAlarm("Expected no more than " + expMaxNumSpecies + " species for " + devStr
                    + " but found " + cdmParameters.length);
            return;
        }

        for (int speciesIdx = 0; speciesIdx < cdmParameters.length; speciesIdx++) {

            Cdm03Parameters cdmParameter = cdmParameters[speciesIdx];

            // These labels pick ranges in validateValue by substring: both capture cross section
            // names, error included, are held to 1e10, and both release time scale names to 1e-6.
            validateValue(devStr + " species " + speciesIdx + " capture cross section", cdmParameter
                    .getCaptureCrossSection());
            validateValue(devStr + " species " + speciesIdx + " capture cross section error",
                          cdmParameter.getCaptureCrossSectionError());

            validateValue(devStr + " species " + speciesIdx + " release time scale", cdmParameter.getReleaseTimescale());
            validateValue(devStr + " species " + speciesIdx + " release time scale error", cdmParameter
                    .getReleaseTimescaleError());

            // get the node positions
            short[] startPositions = cdmParameter.getStartPositions();
            // A problem in one species' arrays returns from the whole method, so later species of
            // the same device are not checked.
            if (startPositions == null) {
                addAlarm("Start positions array is null for " + devStr);
                return;
            }

            // get the number of rows in this serial register trap profile
            int numStartPositions = startPositions.length;

            if (numStartPositions < 1) {
                addAlarm("Start positions array has too few elements [" + numStartPositions + "] for " + devStr);
                return;
            }
            // Each start position pairs with the trap density and density error at the same index,
            // so both arrays must match the start position count; these length checks repeat on
            // every pass but give the same result each time.
            for (int startPosIdx = 0; startPosIdx < numStartPositions; startPosIdx++) {

                double[] trapDensity = cdmParameter.getTrapDensity();
                if (trapDensity == null) {
                    addAlarm("Trap density array is null for " + devStr);
                    return;
                }
                if (trapDensity.length != numStartPositions) {
                    addAlarm("Trap density array has unexpected length [" + trapDensity.length + "] for " + devStr);
                    return;
                }

                double[] trapDensityError = cdmParameter.getTrapDensityError();
                if (trapDensityError == null) {
                    addAlarm("Trap density error array is null for " + devStr);
                    return;
                }
                if (trapDensityError.length != numStartPositions) {
                    addAlarm("Trap density error array has unexpected length [" + trapDensityError.length + "] for "
                            + devStr);
                    return;
                }

                // Start positions outside 0 to 1979 inclusive, such as -1 or 1980, add an alarm,
                // but the densities at that index are still validated.
                short startPos = startPositions[startPosIdx];

                // check start position values
                if (startPos < 0 || startPos > 1979) {
                    addAlarm("Start position element has unexpected value [" + startPos + "] for " + devStr);
                }
                // Both labels contain trap density, so the value and its error must each be
                // finite, positive and at most 10.0.
                validateValue(devStr + " species " + speciesIdx + " trap density[" + startPosIdx + "]",
                              trapDensity[startPosIdx]);
                validateValue(devStr + " species " + speciesIdx + " trap density error[" + startPosIdx + "]",
                              trapDensityError[startPosIdx]);
            }
        }
    }

    /**
     * @return ODCQualificationStatus, depending on whether or not this library has any alarms
     */
    public ODCQualificationStatus getAutoStatus() {
        // return ODC status that is good only if there were no alarms
        return alarms.size() == 0 ? ODCQualificationStatus.GOOD : ODCQualificationStatus.BAD;
    }

    /**
     * @return alarms
     */
    public List<String> getAlarms() {
        // The same list the validator filled; one or more entries make getAutoStatus return BAD.
        return alarms;
    }

    /**
     * Add an alarm
     *
     * @param alarmDesc alarm description
     */
    private void addAlarm(String alarmDesc) {
        // Logging and storing happen together, so the warn log and the alarm list stay in step.
        logger.warn("ALARM: " + alarmDesc);
        alarms.add(alarmDesc);
    }

    /**
     * @param deviceParams device CDM parameters
     * @return the device params indexed by Device
     */

    public static Map<Device, DeviceSerialCdmParameters> mapDeviceParams(
            DeviceSerialCdmParameters[] deviceParams) {

        // EnumMap keyed by Device, so iteration follows Device declaration order.
        Map<Device, DeviceSerialCdmParameters> map = new EnumMap<Device, DeviceSerialCdmParameters>(Device.class);

        for (DeviceSerialCdmParameters deviceParam : deviceParams) {
            // Null array elements are skipped rather than mapped.
            if (deviceParam != null) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                // Row and strip numbers are turned into enums first, and the pair gives the Device
                // key.
                Device dev = Device.of(ccdRow, ccdStrip);
                map.put(dev, deviceParam);
            }
        }

        return map;
    }

    /**
     * Validate a CDM parameter value: must be finite and > 0, and within the range for its kind
     *
     * @param paramName name
     * @param obsValue  value
     */
    private void validateValue(String paramName, double obsValue) {

        // NaN and infinities alarm once and stop here, so no range check runs on them.
        if (!Double.isFinite(obsValue)) {
            addAlarm(paramName + " has non-finite value = " + obsValue);
            return;
        }

        // Zero or negative values alarm and stop; a positive finite value then faces only the
        // range rules that match its label.
        if (obsValue <= 0.0) {
            addAlarm(paramName + " has a <= 0 value of " + obsValue);
            return;
        }

        // Ranges are chosen by substrings of paramName, so the wording of the callers' labels
        // decides the limit; a label that matches none of these phrases gets only the finite and
        // positive checks.
        if (paramName.contains("capture cross section") && (obsValue > 1E10)) {
            addAlarm(paramName + " has an out-of-range value (> 1.0e+10) of "
                    + obsValue);
        }

        if (paramName.contains("release time scale") && (obsValue > 1e-06)) {
            addAlarm(paramName + " has an out-of-range value (> 1.0e-6) of "
                    + obsValue);
        }

        if (paramName.contains("trap density") && (obsValue > 10.0)) {
            addAlarm(paramName + " has an out-of-range value (> 10.0) of "
                    + obsValue);
        }

        if (paramName.contains("Charge volume coefficient")) {
            // Worked case: a coefficient of 0.5 passes and 1.0 alarms; an error of 0.02 passes and
            // 0.03 alarms.
            if (!paramName.contains("error") && (obsValue >= 1.0)) {
                addAlarm(paramName + " has an out-of-range value (>= 1) of "
                        + obsValue);
            }

            if (paramName.contains("error") && (obsValue > 0.025)) {
                addAlarm(paramName + " has an out-of-range value (> 0.025) of "
                        + obsValue);
            }
        }
    }
}
