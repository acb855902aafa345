package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math4.legacy.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Checks for a CcdHealthLibrary to see if there is any info that is remotely suspicious.
 * <ul>
 * <li>CcdHealth
 * <ul>
 * <li>check median, MAD and 95th percentile of the dark signal</li>
 * </ul>
 * </li>
 * <li>dead column and dark signal LUTs
 * <ul>
 * <li>check for existence
 * <li>check for number of samples
 * <li>check bounds on values
 * </ul></li>
 * </ul>
 *
 * Any anomalies are flagged with an alarm, collected in a list.
 *
 */
public class CcdHealthLibraryValidator {

    protected Logger logger = LoggerFactory.getLogger(CcdHealthLibraryValidator.class.getCanonicalName());

    /**
     * An empty list is what makes getAutoStatus() report GOOD; every alarm is added through
     * addAlarm().
     */
    private final List<String> alarms = new ArrayList<>();

    /**
     * The validator checks for a {@link CcdHealthLibrary} to see if there is any info that is remotely suspicious.
     * Any anomalies are flagged with an alarm, collected in a list.
     *
     * @param lib          a CCD health library to be validated
     * @param skipXpChecks if true, the checks for XP devices are skipped
     * @throws GaiaException if the library is null
     */
    public CcdHealthLibraryValidator(CcdHealthLibrary lib, boolean skipXpChecks) throws GaiaException {

        // Only a null library makes the constructor throw; every problem in its content is
        // recorded as an alarm, and validation carries on where it can.
        if (lib == null) {
            throw new GaiaException("Null library supplied");
        }

        // check for absurdities in time range
        long earliestObmtNs = TimeUtil.getApproxObmtNsFromRev(300.0);
        // An early start time is only an alarm: the record checks below still run.
        if (lib.getObmtStartTime() < earliestObmtNs) {
            addAlarm("Library start OBMT of " + lib.getObmtStartTime() + " ns is earlier than " + earliestObmtNs);
        }

        CcdHealthDt[] deviceParams = lib.getCcdHealthRecords();

        // Without records no device can be checked, so validation stops here. The status is
        // already BAD, and the summary log line is not written.
        if (deviceParams == null) {
            addAlarm("Device parameters field is null");
            return;
        }

        // group the disparate device params by Device
        Map<Device, Map<CCD_GATE, CcdHealthDt>> paramsByDevice = mapDeviceParams(deviceParams);

        // check that expected set of devices are present
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {

            // Skipped XP devices raise no alarm, even when their records are absent.
            if (skipXpChecks && dev.getCcdStrip().isXp()) {
                logger.info("Skipping checks for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            Map<CCD_GATE, CcdHealthDt> deviceSols = paramsByDevice.get(dev);

            // A missing device gives one alarm instead of one per gate.
            if (deviceSols == null) {
                addAlarm("No CcdHealthDts found for " + dev.getCcdRow() + " " + dev.getCcdStrip());
                continue;
            }

            // loop over expected gates for the device
            CCD_GATE[] ccdGates = CcdSaturationLibraryValidator.AF_GATES;
            // The gate lists are shared with CcdSaturationLibraryValidator, so editing them
            // changes what both validators expect. Any strip that is neither SM nor XP is checked
            // against the AF gates.
            if (dev.getCcdStrip().isSm()) {
                ccdGates = CcdSaturationLibraryValidator.SM_GATES;
            } else if (dev.getCcdStrip().isXp()) {
                ccdGates = CcdSaturationLibraryValidator.XP_GATES;
            }

            for (CCD_GATE ccdGate : ccdGates) {

                // get record that corresponds to this device and gate
                CcdHealthDt deviceParam = deviceSols.get(ccdGate);

                // Only the listed gates are looked up; records for other gates are never checked.
                if (deviceParam == null) {
                    addAlarm("No device parameters exist for " + dev.getCcdRow() + " " + dev.getCcdStrip() + " " + ccdGate);
                } else {
                    // check the LUTs for more detailed errors
                    checkDeadLut(deviceParam, dev, ccdGate);
                    checkDarkSignalLut(deviceParam, dev, ccdGate);
                }
            }

        } // end loop over devices

        logger.info("Library with start OBMT " + lib.getObmtStartTime() + " ns ("
                    + TimeUtil.getObmtRev(lib.getObmtStartTime()) + " rev)" + " has autoStatus = " + getAutoStatus() + " libStatus = "
                    + lib.getLibraryStatus() + " Number of alarms = " + alarms.size());

    }

    private void checkDarkSignalLut(CcdHealthDt deviceParam, Device dev, CCD_GATE ccdGate) {

        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();
        String devStr = ccdRow + " " + ccdStrip + " " + ccdGate;

        double[] darkSignalLut = deviceParam.getDarkSignal();

        if (darkSignalLut == null) {
            addAlarm("Dark signal LUT is null for " + devStr);
            return;
        }

        // expect 1980 samples for AF gates, 990 for SM and AF1
        int expArrLength = 1980;
        if (ccdStrip.isSm() || ccdStrip.isAf1()) {
            expArrLength = 990;
        }

        if (darkSignalLut.length != expArrLength) {
            addAlarm("Expected dark signal LUT length of " + expArrLength + " for " + devStr + " but found " + darkSignalLut.length);
            return;
        }

        // The loop stops at the first bad element, so a LUT gives at most one such alarm. The
        // statistics below are reached only when every value is finite and within [0, 65535].
        for (int acIdx = 0; acIdx < darkSignalLut.length; acIdx++) {

            double darkSignal = darkSignalLut[acIdx];

            if (!Double.isFinite(darkSignal)) {
                addAlarm("Dark signal for " + devStr + " has non-finite value = " + darkSignal + " at element " + acIdx);
                return;
            }

            if (darkSignal < 0.0) {
                addAlarm("Dark signal for " + devStr + " has negative value = " + darkSignal + " at element " + acIdx);
                return;
            }

            if (darkSignal > 65535.0) {
                addAlarm("Dark signal for " + devStr + " has excessive value = " + darkSignal + " at element " + acIdx);
                return;
            }

        } // end loop over the LUT

        // skip the leading samples (14, or 7 for SM and AF1) before computing the statistics
        int firstLightIdx = 14;
        if (ccdStrip.isSm() || ccdStrip.isAf1()) {
            firstLightIdx = 7;
        }

        // Both layouts drop the same fraction of samples: 14 of 1980 for AF leaves 1966 values,
        // and 7 of 990 for SM and AF1 leaves 983.
        double[] vals = new double[expArrLength - firstLightIdx];
        System.arraycopy(darkSignalLut, firstLightIdx, vals, 0, vals.length);

        // perc5 is only logged; no limit is applied to it.
        double perc5 = StatUtils.percentile(vals, 5.0);
        double perc50 = StatUtils.percentile(vals, 50.0);
        double perc95 = StatUtils.percentile(vals, 95.0);
        double mad = CtSimpleStatistics.getMAD(vals, perc50);

        logger.debug(devStr + " Med = " + perc50 + " MAD = " + mad + " perc5 = " + perc5 + " perc95 = " + perc95);

        double medLowerLimit = 0.0, medUpperLimit = 1.5;
        // The test uses literal bounds, and the limit variables only feed the message, so change
        // both together. The lower bound is exclusive and the upper inclusive: a median of exactly
        // 0.0 alarms, and 1.5 passes.
        if (perc50 <= 0.0 || perc50 > 1.5) {
            addAlarm("Median dark signal for " + devStr + " value = " + perc50 + " is out-of-range [" + medLowerLimit + " : "
                     + medUpperLimit + "]");
        }

        double madLowerLimit = 0.0, madUpperLimit = 1.0;
        // Only the upper bound is tested, so a MAD of 0.0, as from a constant LUT, passes.
        if (mad > 1.0) {
            addAlarm("Median dark signal absolute deviation for " + devStr + " value = " + mad + " is out-of-range [" + madLowerLimit
                     + " : " + madUpperLimit + "]");
        }

        double perc95LowerLimit = 0.0, perc95UpperLimit = 2.0;
        // Same rule as the median: 0.0 alarms, and 2.0 passes.
        if (perc95 <= 0.0 || perc95 > 2.0) {
            addAlarm("Perc95 dark signal for " + devStr + " value = " + perc95 + " is out-of-range [" + perc95LowerLimit + " : "
                     + perc95UpperLimit + "]");
        }

    }

    private void checkDeadLut(CcdHealthDt deviceParam, Device dev, CCD_GATE ccdGate) {

        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();
        String devStr = ccdRow + " " + ccdStrip + " " + ccdGate;

        boolean[] deadLut = deviceParam.getDeadLut();

        if (deadLut == null) {
            addAlarm("Dead column LUT is null for " + devStr);
            return;
        }

        // expect 1980 samples for AF gates, 990 for SM and AF1
        int expArrLength = 1980;
        if (ccdStrip.isSm() || ccdStrip.isAf1()) {
            expArrLength = 990;
        }

        if (deadLut.length != expArrLength) {
            addAlarm("Expected dead column LUT length of " + expArrLength + " for " + devStr + " but found " + deadLut.length);
            return;
        }

        // dead column only a boolean, so no more checks

    }

    /**
     * @return {@link ODCQualificationStatus#GOOD} only if there are no Alarms in the{@link #alarms} list
     */
    public ODCQualificationStatus getAutoStatus() {

        return alarms.size() == 0 ? ODCQualificationStatus.GOOD : ODCQualificationStatus.BAD;
    }

    /**
     * This is the live list, not a copy, so changes made through it also change getAutoStatus().
     */
    public List<String> getAlarms() {
        return alarms;
    }

    private void addAlarm(String alarmDesc) {
        logger.warn("ALARM: " + alarmDesc);
        alarms.add(alarmDesc);
    }

    /**
     * @param deviceParams library of {@link CcdHealthDt} with one entry per device*gate.
     *
     * @return A nested Map keyed by {@link Device} and {@link CCD_GATE}, both in ascending order
     */
    public static Map<Device, Map<CCD_GATE, CcdHealthDt>> mapDeviceParams(CcdHealthDt[] deviceParams) {

        // EnumMap iterates in Device declaration order and TreeMap in CCD_GATE natural order; this
        // is the ascending order the return value promises.
        Map<Device, Map<CCD_GATE, CcdHealthDt>> map = new EnumMap<>(Device.class);

        for (CcdHealthDt deviceParam : deviceParams) {
            // Null entries are skipped without an alarm.
            if (deviceParam != null) {
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(deviceParam.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(deviceParam.getCcdStrip());
                CCD_GATE ccdGate = CCD_GATE.getCcdGate(deviceParam.getGate());
                Device dev = Device.of(ccdRow, ccdStrip);

                Map<CCD_GATE, CcdHealthDt> deviceSols = map.get(dev);
                if (deviceSols == null) {
                    deviceSols = new TreeMap<CCD_GATE, CcdHealthDt>();
                    map.put(dev, deviceSols);
                }

                // A second record for the same device and gate replaces the first without any
                // alarm.
                deviceSols.put(ccdGate, deviceParam);
            }
        }

        return map;
    }
}
