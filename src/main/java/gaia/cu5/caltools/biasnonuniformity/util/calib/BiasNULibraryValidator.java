package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.DoubleRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that validates and gives a preliminary quality assessment of the
 * BiasNU library.
 *
 */
public class BiasNULibraryValidator {

    protected Logger logger = LoggerFactory.getLogger(BiasNULibraryValidator.class.getCanonicalName());
    
    private final List<String> alarms = new ArrayList<String>();
    private Map<String, String> parameters;

    private String className;

    private static final String DOT = ".";
    private static final String SPC = " ";
    private static final String CLS = "] for ";
    private static final String BF = " but found ";
    private static final String INF = " is non-finite [";


    /**
     *
     * Constructor performs validation with respect to the supplied thresholds.
     *
     *
     * @param lib
     * @param parameters
     * @throws GaiaException
     */
    public BiasNULibraryValidator(BiasNUCalibrationLibrary lib, Map<String, String> parameters)
                    throws GaiaException {

        // The map is stored before the null check, so a null map still fails with an exception
        // rather than producing alarms.
        this.parameters = parameters;

        this.className = BiasNULibraryValidator.class.getCanonicalName();

        if (parameters == null) {
            throw new GaiaException("Null parameter map supplied");
        }

        if (lib == null) {
            throw new GaiaException("Null library supplied");
        }

        // Check that the library OBMT start time is after this value, which
        // corresponds to rev ~300
        long earliestObmtNs = TimeUtil.getApproxObmtNsFromRev(300.);
        // Only raises an alarm; validation continues, but any alarm makes the library BAD and also
        // skips every NU range check.
        if (lib.getObmtStartTime() < earliestObmtNs) {
            addAlarm("Library start OBMT of " + lib.getObmtStartTime() + " ns is earlier than " + earliestObmtNs);
        }

        DeviceParam03[] deviceParams = lib.getDeviceParameters();

        if (deviceParams == null) {
            addAlarm("Device parameters field is null");
            // Without device parameters nothing per device can be checked; the alarm alone already
            // makes the status BAD.
            return;
        }

        // Create a convenient Map of DeviceParam by Device
        Map<Device, DeviceParam03> paramsByDevice = mapDeviceParams(deviceParams);

        // Each expected SM, AF and XP device is checked, so a device missing from the library
        // raises an alarm instead of passing unnoticed.
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            DeviceParam03 deviceParam = paramsByDevice.get(dev);

            // Alarm and skip if no deviceParam
            if (deviceParam == null) {
                addAlarm("No device parameters exist for " + dev.getCcdRow() + SPC + dev.getCcdStrip());
                continue;
            }

            DeviceParamStatus deviceParamStatus = deviceParam.getStatus();

            // A non-measured status only raises an alarm; the detailed checks still run on
            // whatever values are present.
            if (deviceParamStatus != DeviceParamStatus.MEASURED) {
                addAlarm("Non-measured status [" + deviceParamStatus + "] for " + dev.getCcdRow() + SPC + dev.getCcdStrip());
            }

            checkCommonBaseline(deviceParam, dev.getCcdRow(), dev.getCcdStrip());

            checkGlitches(deviceParam, dev.getCcdRow(), dev.getCcdStrip());

            checkFlushes(deviceParam, dev.getCcdRow(), dev.getCcdStrip());

            checkITPA(deviceParam, dev.getCcdRow(), dev.getCcdStrip());

            // This must run last for each device, because it is skipped once any alarm exists,
            // including alarms from earlier devices.
            checkNURange(deviceParam, dev.getCcdRow(), dev.getCcdStrip());
        }

        logger.info("Library with start OBMT " + lib.getObmtStartTime() + " ns" +
                " (" + TimeUtil.getObmtRev(lib.getObmtStartTime()) + " rev)" +
                " has autoStatus = " + getAutoStatus() +
                " libStatus = " + lib.getLibraryStatus() +
                " Number of alarms = " + alarms.size());
    }


    /**
     * Get the overall library quality derived by this class.
     *
     * @return ODCQualificationStatus of the library
     */
    public ODCQualificationStatus getAutoStatus() {

        // Any single alarm, of whatever kind, makes the whole library BAD.
        return (alarms.size() == 0) ? ODCQualificationStatus.GOOD
                        : ODCQualificationStatus.BAD;
    }


    /**
     * Get the list alarms
     *
     * @return a list of all detected alarms
     */
    public List<String> getAlarms() {

        // Returns the live internal list, so changes made by a caller alter the status reported by
        // getAutoStatus.
        return alarms;
    }
    
    
    /**
     * Get the range of expected NU correction values for a given DeviceParam
     * 
     * @param deviceParam device parameter record
     * 
     * @return the NU correction range
     */
    public DoubleRange getNUCorrectionRange(DeviceParam03 deviceParam) {
        
        // Calculate the common baseline limits
        double[] cbCoeffs = deviceParam.getCommonBaseline()[0].getCoeffs();
        
        // Starts from the extremes so that the first evaluated bin sets both the minimum and the
        // maximum.
        double minCb = Double.MAX_VALUE;
        double maxCb = -Double.MAX_VALUE;
        
        // The common baseline is evaluated at AC bins 1 to 12 inclusive, and its extremes are
        // taken over those bins.
        for (int binAc=1; binAc<=12; binAc++) {
            
            double cb = BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(cbCoeffs, binAc, null)[0];
            if (cb < minCb) {
                minCb = cb;
            }
            if (cb > maxCb) {
                maxCb = cb;
            }
        }

        // Calculate the flush limits (n.b. N/A for SMs and AF1)
        double minFlush = 0.;
        double maxFlush = 0.;
        CCD_STRIP nuStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
        if (!nuStrip.isSm() && !nuStrip.isAf1()) {
        FlushParam02 flush = deviceParam.getFlushes()[0];
        int maxNumFlush = 1979;
        // Flush term is deltaFlush1 times (1 - exp(-3958/tauFlush)); for example, tauFlush 3958
        // gives a factor of about 0.632.
        double expTerm = 1. - Math.exp(-3958./flush.getTauFlush());
        double deltaFlush1 = flush.getDeltaFlush1();
        double flushLimit = deltaFlush1 * expTerm;
        // Zero is included in the range, so a negative flushLimit widens the minimum and a
        // positive one widens the maximum.
        minFlush = Math.min(flushLimit, 0.);
        maxFlush = Math.max(flushLimit, 0.);
        }

        // Calculate the range for the glitches
        double minGlitch = Double.MAX_VALUE;
        double maxGlitch = -Double.MAX_VALUE;
        GlitchParam02[] glitches = deviceParam.getGlitches();
        // If there are no glitches, the glitch contribution is set to zero after the loop.
        for (GlitchParam02 glitch : glitches) {
            double deltaGlitch0 = glitch.getDeltaGlitch0();
            if (deltaGlitch0 < minGlitch) {
                minGlitch = deltaGlitch0;
            }
            if (deltaGlitch0 > maxGlitch) {
                maxGlitch = deltaGlitch0;
            }
        }
        if (glitches.length == 0) {
            minGlitch = 0.;
            maxGlitch = 0.;
        }
        
        // Calculate the range for the ITPA (n.b. N/A for AF1)
        double minItpa = 0.;
        double maxItpa = 0.;
        // AF1 has no ITPA LUT, so its contribution stays at zero.
        if (deviceParam.getCcdStrip() != CCD_STRIP.AF1.getCcdStripNumber()) {
            double[] itpaLut = ArrayUtil.floatToDoubleArray(deviceParam.getIntraTdiPhaseAnomaly().getOffsetLut());
            minItpa = ArrayUtil.minArray(itpaLut);
            maxItpa = ArrayUtil.maxArray(itpaLut);
        }
        
        // Sum the individual effects to give the overall limits for the NU correction
        double minNu = minCb + minFlush + minGlitch + minItpa;
        // Adding the per-effect extremes gives the widest possible NU range, not a range that is
        // actually reached.
        double maxNu = maxCb + maxFlush + maxGlitch + maxItpa;
        
        return new DoubleRange(minNu, maxNu);
    }
    

    /**
     * Checks the CommonBaselineParam02 record(s) for the specified device.
     *
     * @param deviceParam
     * @param ccdRow
     * @param ccdStrip
     *
     * @throws GaiaException
     */
    private void checkCommonBaseline(DeviceParam03 deviceParam, CCD_ROW ccdRow,
                    CCD_STRIP ccdStrip) throws GaiaException {

        String devStr = ccdRow + " " + ccdStrip;

        CommonBaselineParam02[] commonBaseline = deviceParam.getCommonBaseline();

        if (commonBaseline == null) {
            addAlarm("Common baseline is null for " + devStr);
            return;
        }

        // Exactly one record is required, because getNUCorrectionRange reads only index 0.
        if (commonBaseline.length != 1) {
            addAlarm("Expected one common baseline for " + devStr + BF + commonBaseline.length);
            return;
        }

        CommonBaselineParam02 param = commonBaseline[0];

        double[] coeffs = param.getCoeffs();

        if (coeffs == null) {
            addAlarm("Null common baseline coefficients for " + devStr);
            return;
        }

        String baseParamName = className + ".CommonBaseline." + ccdRow + DOT + ccdStrip;

        // SM, AF1 only have an offset term; but there is no AC gradient for SMs
        int offsetCoeffIdx = (ccdStrip.isSm() || ccdStrip.isAf1()) ? 0 : 1;
        validateParameterValue(baseParamName + ".offset", coeffs[offsetCoeffIdx]);

        // Fit quality
        validateFitQuality(param.getFitParams(), baseParamName, "common baseline for " + devStr);

        // AC gradient for AF2-9 and XP
        if (ccdStrip.isAf29() ||  ccdStrip.isXp() ) {
            validateParameterValue(baseParamName + ".gradient", coeffs[0]);
        }
    }

    /**
     * Checks the GlitchParam02 records(s) for the specified device.
     * @param deviceParam
     * @param ccdRow
     * @param ccdStrip
     *
     * @throws GaiaException
     */
    private void checkGlitches(DeviceParam03 deviceParam, CCD_ROW ccdRow,
                    CCD_STRIP ccdStrip) throws GaiaException {

        // Skip AF1 devices
        if (ccdStrip.isAf1()) {
            return;
        }

        String devStr = ccdRow + " " + ccdStrip;

        GlitchParam02[] glitches = deviceParam.getGlitches();

        if (glitches == null) {
            addAlarm("Glitches are null for " + devStr);
            return;
        }

        // SM devices have 8 glitch records and the other devices 4; any other count stops the
        // per-glitch checks.
        int expNumber = ccdStrip.isSm() ? 8 : 4;

        if (glitches.length != expNumber) {
            addAlarm("Expected " + expNumber + " glitches for " + devStr + BF + glitches.length);
            return;
        }

        for (int glitchIdx=0; glitchIdx<glitches.length; glitchIdx++) {

            int glitchNum = glitchIdx + 1;

            GlitchParam02 glitch = glitches[glitchIdx];

            if (glitch == null) {
                addAlarm("Null glitch for " + devStr);
                // Returns at the first null glitch, so later glitches of this device are not
                // checked.
                return;
            }

            String baseParamName = className + ".Glitch" + glitchNum + DOT + ccdRow + DOT + ccdStrip;

            // We don't bother validating glitch values for SMs
            if (!ccdStrip.isSm()) {
                validateParameterValue(baseParamName + ".deltaGlitch0", glitch.getDeltaGlitch0());
                validateParameterValue(baseParamName + ".eBin", glitch.getEBin());

                // Fit quality
                validateFitQuality(glitch.getFitParams(), baseParamName, "glitch" + glitchNum + " for " + devStr);
            }
        }
    }

    /**
     * Checks the flush model parameters for the specified device.
     *
     * @param ccdRow
     * @param ccdStrip
     *
     * @throws GaiaException
     */
    private void checkFlushes(DeviceParam03 deviceParam, CCD_ROW ccdRow,
                    CCD_STRIP ccdStrip) throws GaiaException {

        // No flushes for SMs or AF1
        if (ccdStrip.isSm() || ccdStrip.isAf1()) {
            return;
        }

        String devStr = ccdRow + " " + ccdStrip;

        FlushParam02[] flushes = deviceParam.getFlushes();

        if (flushes == null) {
            addAlarm("Flushes are null for " + devStr);
            return;
        }

        // getNUCorrectionRange reads only flushes[0], so exactly one record is required.
        if (flushes.length != 1) {
            addAlarm("Expected one flush for " + devStr + BF + flushes.length);
            return;
        }

        FlushParam02 flush = flushes[0];

        String baseParamName = className + ".Flush." + ccdRow + DOT + ccdStrip;

        validateParameterValue(baseParamName + ".deltaFlush1", flush.getDeltaFlush1());
        validateParameterValue(baseParamName + ".tauFlush", flush.getTauFlush());

        // Fit quality
        validateFitQuality(flush.getFitParams(), baseParamName, "flush for " + devStr);
    }

    /**
     * Checks the IntraTdiPhaseAnomalyParam record for the specified device.
     *
     * @param deviceParam
     * @param ccdRow
     * @param ccdStrip
     *
     * @throws GaiaException
     */
    private void checkITPA(DeviceParam03 deviceParam, CCD_ROW ccdRow,
                    CCD_STRIP ccdStrip) throws GaiaException {

        String devStr = ccdRow + " " + ccdStrip;

        IntraTdiPhaseAnomalyParam03 itpa = deviceParam.getIntraTdiPhaseAnomaly();

        if (itpa == null) {
            addAlarm("ITPA is null for " + devStr);
            return;
        }

        // For AF1, check that the LUTs are empty
        if (ccdStrip.isAf1()) {
            if (itpa.getOffsetLut() != null || itpa.getOffsetErrorLut() != null) {
                addAlarm("ITPA offset and/or error LUT(s) not null for device " + devStr);
            }
            return;
        }

        float[] offsetLut = itpa.getOffsetLut();
        // An LUT made entirely of zeros, including an empty LUT, raises an alarm.
        boolean nonZeroFound = false;

        if (offsetLut == null) {
            addAlarm("ITPA LUT is null for " + devStr);
            return;
        }

        for (int i=0; i<offsetLut.length; i++) {
            if (!Float.isFinite(offsetLut[i])) {
                addAlarm("ITPA LUT element " + i + INF + offsetLut[i] + CLS + devStr);
            }
            // NaN counts as non-zero here, but the finiteness check above already raises an alarm
            // for it.
            if (offsetLut[i] != 0.) {
                nonZeroFound = true;
            }
        }

        if (!nonZeroFound) {
            addAlarm("ITPA is always zero for " + devStr);
        }


        float[] offsetErrorLut = itpa.getOffsetErrorLut();

        if (offsetErrorLut == null) {
            addAlarm("ITPA Error LUT is null for " + devStr);
            return;
        }

        for (int i=0; i<offsetErrorLut.length; i++) {
            if (!Float.isFinite(offsetErrorLut[i])) {
                addAlarm("ITPA Error LUT element " + i + INF + offsetErrorLut[i] + CLS + devStr);
            }
        }
    }


    /**
     * Checks that the expected NU values for all device types are within limits.
     *
     * @param deviceParam
     * @param ccdRow
     * @param ccdStrip
     * @throws GaiaException
     */
    private void checkNURange(DeviceParam03 deviceParam, CCD_ROW ccdRow,
            CCD_STRIP ccdStrip) throws GaiaException {
        
        // Only perform this check if there are no other alarms
        if (alarms.size() != 0) {
            // Because the alarm list covers every device, an alarm on any earlier device disables
            // this check for all later devices.
            logger.warn("Skipping NU value range check for " + ccdRow + SPC + ccdStrip + " due to earlier alarms");
            return;
        }
        
        DoubleRange nuRange = getNUCorrectionRange(deviceParam);
        
        String baseParamName = className + ".expectedNU." + ccdRow + DOT + ccdStrip;
        
        // The minimum and maximum are checked against the same lowerLimit and upperLimit pair.
        validateParameterValue(baseParamName, nuRange.getMinimumDouble());
        validateParameterValue(baseParamName, nuRange.getMaximumDouble());
    }


    /**
     * Checks the non-linear least squares fit quality for the supplied FitParam
     * record, and optionally writes an alarm.
     *
     * @param fitParams
     * @param baseParamName
     * @param paramDesc
     *
     * @throws GaiaException
     */
    private void validateFitQuality(FitParam fitParams, String baseParamName,
            String paramDesc) throws GaiaException {

        Status status = fitParams.getStatus();
        if (status != Status.SUCCEEDED) {
            addAlarm("Non-SUCCEEDED status [" + status + CLS + paramDesc);
        }

        String paramName = baseParamName + ".chiSquared";
        // Reduced chi-squared is chiSquared/(numObs - numPar); for example, 50/(30 - 5) = 2.0.
        // When numObs equals numPar the result is non-finite and raises an alarm.
        double redChiSq = fitParams.getChiSquared() / (fitParams.getNumObs() - fitParams.getNumPar());
        validateParameterValue(paramName, redChiSq);

        paramName = baseParamName + ".rmsResidual";
        validateParameterValue(paramName, fitParams.getRmsResidual());
    }


    private void addAlarm(String alarmDesc) {
        
        logger.warn("ALARM: " + alarmDesc);
        alarms.add(alarmDesc);
    }


    /**
     * Creates a lookup-friendly Map from the supplied array of DeviceParam03s.
     *
     * @param deviceParams
     *
     * @return Map of DeviceParam03 by Device
     */
    public static Map<Device, DeviceParam03> mapDeviceParams(DeviceParam03[] deviceParams) {

        // EnumMap requires Device to be an enum; if two records map to the same device, the later
        // one replaces the earlier one.
        Map<Device, DeviceParam03> map = new EnumMap<Device, DeviceParam03>(Device.class);

        for (DeviceParam03 deviceParam : deviceParams) {
            // Null entries are skipped, so those devices show up later as missing parameters.
            if (deviceParam != null) {
                CCD_ROW ccdRow =  CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                map.put(Device.of(ccdRow, ccdStrip), deviceParam);
            }
        }

        return map;
    }


    /**
     * Utility method to a check that a supplied value is within the limits
     * read from the parameter map.  If the value is outside these limits, then
     * it adds a validation alarm.
     *
     * @param paramName
     * @param obsValue
     *
     * @throws GaiaException
     */
    private void validateParameterValue(String paramName, double obsValue) throws GaiaException {

        // A non-finite value raises an alarm before the limits are looked up, so its limits are
        // never read.
        if (!Double.isFinite(obsValue)) {
            addAlarm(paramName + " has non-finite value = " + obsValue);
            return;
        }

        double lowerLimit = getParameterValue(paramName + ".lowerLimit");
        double upperLimit = getParameterValue(paramName + ".upperLimit");

        // The limits are inclusive; a value equal to either limit passes.
        if (obsValue < lowerLimit || obsValue > upperLimit) {
            addAlarm(paramName + " value = " + obsValue + " is out-of-range [" + lowerLimit + " : " + upperLimit + "]");
        }
    }


    /**
     * Utility method to retrieve a parameter value.
     *
     * @param paramName
     *
     * @return double value of the parameter
     *
     * @throws GaiaException
     */
    private double getParameterValue(String paramName) throws GaiaException {

        String value = parameters.get(paramName);

        if (value == null) {
            // A missing limit is a configuration error and throws, instead of raising an alarm.
            throw new GaiaException("No value found for parameter " + paramName);
        }

        // A value that is not a number throws NumberFormatException, which is not a GaiaException.
        return Double.parseDouble(value);
    }
}
