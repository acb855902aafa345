/*
 * Tests that a bias NU calibration library is built from a complete set of synthetic measured
 * device parameters and auto-qualified against the default limits. measuredParams makes one
 * parameter set per SM, AF and XP device, and lut supplies their ITPA tables. Each test then keeps
 * these parameters, strips optional parts, or spoils one value or removes one device before
 * calling getLibrary. find picks a device by row and strip, and assertBadWithAlarm checks for a
 * BAD status with matching alarms. The spoiling cases change objects in place, so each case starts
 * from a fresh measuredParams list.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * A NU library is assembled from measured device parameters and auto-qualified by BiasNULibraryValidator
 * against the default limits.
 */
public class BiasNUCalibrationLibraryTest extends CalibrationToolsTestCase {

    /**
     * Constant term of every common baseline in ADU; for SM and AF1 it is the whole baseline.
     */
    private static final double CB_OFFSET = 3.0;

    /**
     * Slope per AC binning step of the linear baselines. Because it is negative, the lowest value
     * falls at the largest binning.
     */
    private static final double CB_GRADIENT = -0.1;

    /**
     * Last entry of each ITPA LUT, so it sets the top of the expected NU range.
     */
    private static final float ITPA_MAX = 0.5f;

    @Test
    public void testLibraryOfMeasuredParametersIsGood() throws GaiaException {
        final long startNs = TimeUtil.getApproxObmtNsFromRev(1000.0);
        final List<DeviceParam03> params = measuredParams();
        // The same limit map is passed to getLibrary and to the validator, so both judge the
        // parameters alike.
        final Map<String, String> limits = BiasNUCalibrationLibraryUtils.generateDefaultParameters();

        // false asks for a library that is not a time-line head, so the start time is kept as
        // given.
        final BiasNUCalibrationLibrary lib = BiasNUCalibrationLibraryUtils.getLibrary(startNs, params, false, limits);
        Assert.assertEquals(ODCLibraryStatus.FITTED, lib.getLibraryStatus());
        Assert.assertEquals(startNs, lib.getObmtStartTime());
        Assert.assertEquals(params.size(), lib.getDeviceParameters().length);
        Assert.assertEquals(ODCQualificationStatus.GOOD, lib.getAutoQualificationStatus());

        // A time-line head is back-dated to revolution 300 and still qualifies.
        final BiasNUCalibrationLibrary head = BiasNUCalibrationLibraryUtils.getLibrary(startNs, params, true, limits);
        // With the head flag the start is back-dated to revolution 300, whatever startNs was
        // passed.
        Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(300.0), head.getObmtStartTime());
        Assert.assertEquals(ODCQualificationStatus.GOOD, head.getAutoQualificationStatus());

        // Expected NU range of an AF2-9 device: common baseline over AC binnings 1-12, plus the ITPA extremes
        // (glitch and flush offsets are zero).
        final BiasNULibraryValidator validator = new BiasNULibraryValidator(lib, limits);
        final DoubleRange range = validator.getNUCorrectionRange(find(params, CCD_ROW.ROW2, CCD_STRIP.AF5));
        // Binnings 1 to 12 span 11 steps: 3.0 + 11 × (-0.1) = 1.9 ADU.
        Assert.assertEquals(CB_OFFSET + 11 * CB_GRADIENT, range.getMinimumDouble(), 1e-12);
        // 3.0 + 0.5 = 3.5 ADU. The looser tolerance allows for the LUT being stored as floats.
        Assert.assertEquals(CB_OFFSET + ITPA_MAX, range.getMaximumDouble(), 1e-6);
    }

    @Test
    public void testLibraryWithoutAf1GlitchesOrSmAf1FlushesIsGood() throws GaiaException {
        final long startNs = TimeUtil.getApproxObmtNsFromRev(1000.0);
        final Map<String, String> limits = BiasNUCalibrationLibraryUtils.generateDefaultParameters();

        // Glitches are not checked for AF1, nor flushes for SM and AF1: such devices may carry none.
        final List<DeviceParam03> params = measuredParams();
        for (DeviceParam03 p : params) {
            final CCD_STRIP strip = CCD_STRIP.getCcdStrip(p.getCcdStrip());
            if (strip.isAf1()) {
                // AF1 gets an empty glitch array, while flushes below are set to null; the library
                // must qualify in both cases.
                p.setGlitches(new GlitchParam02[0]);
            }
            if (strip.isSm() || strip.isAf1()) {
                p.setFlushes(null);
            }
        }
        final BiasNUCalibrationLibrary lib = BiasNUCalibrationLibraryUtils.getLibrary(startNs, params, false, limits);
        Assert.assertEquals(ODCQualificationStatus.GOOD, lib.getAutoQualificationStatus());
        final DoubleRange range = new BiasNULibraryValidator(lib, limits)
            .getNUCorrectionRange(find(params, CCD_ROW.ROW1, CCD_STRIP.AF1));
        // AF1 has a constant baseline and null ITPA LUTs, so its range shrinks to the single value
        // 3.0.
        Assert.assertEquals(CB_OFFSET, range.getMinimumDouble(), 1e-12);
        Assert.assertEquals(CB_OFFSET, range.getMaximumDouble(), 1e-12);
    }

    @Test
    public void testParametersOutOfLimitsMakeTheLibraryBad() throws GaiaException {
        final long startNs = TimeUtil.getApproxObmtNsFromRev(1000.0);
        final Map<String, String> limits = BiasNUCalibrationLibraryUtils.generateDefaultParameters();

        // AC gradient above its upper limit (0.25 ADU per binning step).
        List<DeviceParam03> params = measuredParams();
        // Coefficients are ordered gradient first, so 0.3 exceeds the 0.25 limit while the offset
        // stays valid.
        find(params, CCD_ROW.ROW3, CCD_STRIP.AF6).getCommonBaseline()[0].setCoeffs(new double[] { 0.3, CB_OFFSET });
        assertBadWithAlarm(startNs, params, limits, "CommonBaseline.ROW3.AF6.gradient");

        // A common baseline that takes the NU correction beyond 100 ADU.
        params = measuredParams();
        // A zero gradient with offset 120 puts the baseline itself past 100 ADU.
        find(params, CCD_ROW.ROW5, CCD_STRIP.BP).getCommonBaseline()[0].setCoeffs(new double[] { 0.0, 120.0 });
        assertBadWithAlarm(startNs, params, limits, "expectedNU.ROW5.BP");

        // AF1 must not carry an ITPA LUT.
        params = measuredParams();
        // Any AF-sized table will do here, because AF1 is only checked for having non-null LUTs.
        find(params, CCD_ROW.ROW1, CCD_STRIP.AF1).setIntraTdiPhaseAnomaly(lut(CCD_STRIP.AF2));
        assertBadWithAlarm(startNs, params, limits, "ITPA offset and/or error LUT(s) not null for device ROW1 AF1");

        // A device left out of the library.
        params = measuredParams();
        // find returns the object held in the list, so remove drops exactly that device.
        params.remove(find(params, CCD_ROW.ROW7, CCD_STRIP.SM2));
        assertBadWithAlarm(startNs, params, limits, "No device parameters exist for ROW7 SM2");

        // Limits missing altogether are refused.
        try {
            // Without limits no library is returned; the GaiaException is the expected outcome.
            BiasNUCalibrationLibraryUtils.getLibrary(startNs, measuredParams(), false, null);
            Assert.fail("a library cannot be qualified without limits");
        } catch (GaiaException e) {
            Assert.assertTrue(e.getMessage().contains("Null parameter map"));
        }
    }

    /**
     * Every alarm must contain the given text, so each spoiled case may trigger alarms for its one
     * defect only.
     */
    private static void assertBadWithAlarm(long startNs, List<DeviceParam03> params, Map<String, String> limits,
        String alarm) throws GaiaException {
        final BiasNUCalibrationLibrary lib = BiasNUCalibrationLibraryUtils.getLibrary(startNs, params, false, limits);
        Assert.assertEquals(ODCQualificationStatus.BAD, lib.getAutoQualificationStatus());
        // A new validator is built on the finished library to read back the alarms behind its BAD
        // status.
        final List<String> alarms = new BiasNULibraryValidator(lib, limits).getAlarms();
        Assert.assertFalse(alarms.isEmpty());
        for (String a : alarms) {
            Assert.assertTrue(a, a.contains(alarm));
        }
    }

    /**
     * Measured parameters of every SM, AF and XP device: a common baseline (constant for SM and AF1, linear in the AC
     * binning elsewhere), zero glitch and flush offsets (8 glitches for SM, 4 elsewhere) and an ITPA LUT (none for AF1).
     */
    private static List<DeviceParam03> measuredParams() {
        final List<DeviceParam03> params = new ArrayList<DeviceParam03>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            final CCD_STRIP strip = dev.getCcdStrip();
            // All parameters are valid over the full time range, from 0 to Long.MAX_VALUE.
            final DeviceParam03 p = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(dev.getCcdRow(), strip,
                (byte) (strip.isSm() ? 2 : 1), (byte) 1, Range.between(0L, Long.MAX_VALUE), DeviceParam03.class);
            p.setStatus(DeviceParamStatus.MEASURED);
            if (strip.isSm()) {
                // Arrays.copyOf resizes the default glitch array to 8 entries, cutting it if
                // longer and padding with nulls if shorter.
                p.setGlitches(Arrays.copyOf(p.getGlitches(), 8));
            }
            if (strip.isSm() || strip.isAf1()) {
                // A single coefficient makes the baseline constant, and the SM and AF1 cases rely
                // on this.
                p.getCommonBaseline()[0].setCoeffs(new double[] { CB_OFFSET });
            } else {
                p.getCommonBaseline()[0].setCoeffs(new double[] { CB_GRADIENT, CB_OFFSET });
                // The covariance matrix matches the two coefficients: a diagonal matrix with no
                // cross term.
                p.getCommonBaseline()[0].getFitParams().setCovar(new double[][] { { 1e-4, 0 }, { 0, 1e-3 } });
            }
            // AF1 still gets an ITPA object, but with null offset and error LUTs, which is the
            // form the validator accepts for AF1.
            p.setIntraTdiPhaseAnomaly(strip.isAf1() ? new IntraTdiPhaseAnomalyParam03Impl((byte) 3, null, null)
                : lut(strip));
            params.add(p);
        }
        return params;
    }

    /** An ITPA LUT rising from 0 (no data) to {@link #ITPA_MAX}. */
    private static IntraTdiPhaseAnomalyParam03 lut(CCD_STRIP strip) {
        // Both SM strips use the SM1 LUT size; other strips take their instrument as seen from
        // ROW1.
        final INSTRUMENT instrument = strip.isSm() ? INSTRUMENT.SM1 : strip.getInstrument(CCD_ROW.ROW1);
        final int size = BiasNonUniformityUtils.getMaxItpaLutSize(instrument, false);
        final float[] values = new float[size];
        final float[] errors = new float[size];
        for (int i = 0; i < size; i++) {
            // Multiplying first gives 0 at i = 0 and exactly ITPA_MAX at i = size - 1, rising
            // linearly in between.
            values[i] = ITPA_MAX * i / (size - 1);
            errors[i] = 0.1f;
        }
        return new IntraTdiPhaseAnomalyParam03Impl((byte) 3, values, errors);
    }

    private static DeviceParam03 find(List<DeviceParam03> params, CCD_ROW row, CCD_STRIP strip) {
        for (DeviceParam03 p : params) {
            if (p.getCcdRow() == row.getCcdRowNumber() && p.getCcdStrip() == strip.getCcdStripNumber()) {
                return p;
            }
        }
        // A device missing from the list is a setup error, so find throws instead of returning
        // null.
        throw new IllegalArgumentException(row + " " + strip);
    }
}
