/*
 * Builds health, saturation, CI-profile and charge-release libraries with uniform plausible values
 * for every device in LibraryUtil.getSmAfXpDevices(), and checks that each validator rates them
 * GOOD. Then one flaw at a time is put into a fresh library, and the validator must raise exactly
 * one alarm whose text names that flaw. The boolean passed to a validator controls whether XP
 * devices are checked, which the charge-release case shows. A null library is refused when the
 * validator is built.
 */
package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdPerformanceImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdSaturationImpl;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CiProfileRecordDtImpl;
import gaia.cu1.mdb.cu3.fl.dmimpl.CrBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdSaturationLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The CCD health, saturation, CI-profile and charge-release libraries auto-qualified: complete
 * libraries of plausible values are good, and a flaw in one record makes the library bad.
 */
public class CcdLibraryValidatorsTest extends CalibrationToolsTestCase {

    /**
     * All four libraries start at revolution 1000; moving a library's start to revolution 100
     * raises the start-time alarm.
     */
    private static final long START = TimeUtil.getApproxObmtNsFromRev(1000);

    /**
     * SM and AF1 records carry 990 AC entries, the other strips 1980.
     */
    private static boolean binned(CCD_STRIP strip) {
        return strip.isSm() || strip.isAf1();
    }

    /**
     * Health and saturation records use the validator's own gate lists, so every gate it expects
     * for a strip is present.
     */
    private static CCD_GATE[] gates(CCD_STRIP strip) {
        return strip.isSm() ? CcdSaturationLibraryValidator.SM_GATES
            : strip.isXp() ? CcdSaturationLibraryValidator.XP_GATES : CcdSaturationLibraryValidator.AF_GATES;
    }

    private static float[] floats(int n, float value) {
        float[] a = new float[n];
        Arrays.fill(a, value);
        return a;
    }

    private static int[] ints(int n, int value) {
        int[] a = new int[n];
        Arrays.fill(a, value);
        return a;
    }

    /**
     * One health record per device and gate, with a dark signal of 0.4 everywhere, zero errors and
     * no dead columns.
     */
    static CcdHealthLibrary healthLibrary() {
        List<CcdHealthDt> recs = new ArrayList<>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            for (CCD_GATE gate : gates(dev.getCcdStrip())) {
                int n = binned(dev.getCcdStrip()) ? 990 : 1980;
                double[] ds = new double[n];
                Arrays.fill(ds, 0.4);
                CcdHealthDt rec = new CcdHealthDtImpl();
                rec.setCcdRow(dev.getCcdRow().getCcdRowNumber());
                rec.setCcdStrip(dev.getCcdStrip().getCcdStripNumber());
                rec.setGate(gate.getGateNumber());
                rec.setDarkSignal(ds);
                rec.setDarkSignalErr(new double[n]);
                rec.setDeadLut(new boolean[n]);
                recs.add(rec);
            }
        }
        CcdHealthLibrary lib = new CcdHealthLibraryImpl();
        lib.setObmtStartTime(START);
        lib.setCcdHealthRecords(recs.toArray(new CcdHealthDt[0]));
        return lib;
    }

    /**
     * One saturation record per device with an ADC saturation of 65535, and one performance record
     * per window class (2 on SM, 3 elsewhere) and gate.
     */
    static CcdSaturationLibrary saturationLibrary() {
        List<CcdPerformance> perfs = new ArrayList<>();
        List<CcdSaturation> sats = new ArrayList<>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            CCD_STRIP strip = dev.getCcdStrip();
            CcdSaturation sat = new CcdSaturationImpl();
            sat.setCcdRow(dev.getCcdRow().getCcdRowNumber());
            sat.setCcdStrip(strip.getCcdStripNumber());
            sat.setAdcSat(65535);
            sats.add(sat);
            int n = binned(strip) ? 990 : 1980;
            for (byte wc = 0; wc < (strip.isSm() ? 2 : 3); wc++) {
                for (CCD_GATE gate : gates(strip)) {
                    CcdPerformance perf = new CcdPerformanceImpl();
                    perf.setCcdRow(dev.getCcdRow().getCcdRowNumber());
                    perf.setCcdStrip(strip.getCcdStripNumber());
                    perf.setGClass(wc);
                    perf.setGate(gate.getGateNumber());
                    // One linearity entry per AC column and FOV, except on SM which sees one FOV.
                    perf.setLinearity(floats(strip.isSm() ? n : 2 * n, 1.0f));
                    // The non-linearity onset of 40000 lies below the saturation level of 60000.
                    perf.setNonLinearity(ints(n, 40000));
                    perf.setSaturation(ints(n, 60000));
                    perfs.add(perf);
                }
            }
        }
        CcdSaturationLibrary lib = new CcdSaturationLibraryImpl();
        lib.setObmtStartTime(START);
        lib.setCcdPerformanceRecords(perfs.toArray(new CcdPerformance[0]));
        lib.setCcdSaturationRecords(sats.toArray(new CcdSaturation[0]));
        return lib;
    }

    /**
     * One CI record at line offset 0 for SM devices and four, at offsets −3 to 0, for the other
     * devices. Each carries a 1979-entry profile of 1500 with 20 counts per entry.
     */
    private static CiAcProfileLibrary ciLibrary() {
        List<CiProfileRecordDt> recs = new ArrayList<>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            for (int offset = dev.getCcdStrip().isSm() ? 0 : -3; offset <= 0; offset++) {
                CiProfileRecordDt rec = new CiProfileRecordDtImpl();
                rec.setCcdRow(dev.getCcdRow().getCcdRowNumber());
                rec.setCcdStrip(dev.getCcdStrip().getCcdStripNumber());
                rec.setLineOffset((short) offset);
                rec.setCiProfileLut(floats(1979, 1500f));
                rec.setCiProfileLutCounts(ints(1979, 20));
                recs.add(rec);
            }
        }
        CiAcProfileLibrary lib = new CiAcProfileLibraryImpl();
        lib.setObmtStartTime(START);
        lib.setCiProfileRecords(recs.toArray(new CiProfileRecordDt[0]));
        return lib;
    }

    /**
     * Charge-release records exist for non-SM devices only, so record indices follow the device
     * order with SM devices left out.
     */
    private static CrBackgroundLibrary crLibrary() {
        List<CrBackgroundRecordDt> recs = new ArrayList<>();
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            if (!dev.getCcdStrip().isSm()) {
                CrBackgroundRecordDt rec = new CrBackgroundRecordDtImpl();
                rec.setCcdRow(dev.getCcdRow().getCcdRowNumber());
                rec.setCcdStrip(dev.getCcdStrip().getCcdStripNumber());
                rec.setDamageParam(0.8f);
                rec.setDamageParamErr(0.01f);
                recs.add(rec);
            }
        }
        CrBackgroundLibrary lib = new CrBackgroundLibraryImpl();
        lib.setObmtStartTime(START);
        lib.setCrBackgroundRecords(recs.toArray(new CrBackgroundRecordDt[0]));
        return lib;
    }

    @Test
    public void testCompleteLibrariesAreGood() throws GaiaException {
        Assert.assertEquals(ODCQualificationStatus.GOOD, new CcdHealthLibraryValidator(healthLibrary(), false).getAutoStatus());
        Assert.assertEquals(ODCQualificationStatus.GOOD, new CcdSaturationLibraryValidator(saturationLibrary(), false).getAutoStatus());
        Assert.assertEquals(ODCQualificationStatus.GOOD, new CiAcProfileLibraryValidator(ciLibrary(), false).getAutoStatus());
        Assert.assertEquals(ODCQualificationStatus.GOOD, new CrBackgroundLibraryValidator(crLibrary(), false).getAutoStatus());
    }

    /**
     * Fails with the full alarm list if there is not exactly one alarm, and with the alarm text if
     * it lacks the expected phrase.
     */
    private static void assertSingleAlarm(List<String> alarms, String text) {
        Assert.assertEquals(alarms.toString(), 1, alarms.size());
        Assert.assertTrue(alarms.get(0), alarms.get(0).contains(text));
    }

    @Test
    public void testFlawsMakeLibrariesBad() throws GaiaException {
        CcdHealthLibrary health = healthLibrary();
        health.setObmtStartTime(TimeUtil.getApproxObmtNsFromRev(100));
        assertSingleAlarm(new CcdHealthLibraryValidator(health, false).getAlarms(), "is earlier than");
        // Hot columns on more than 5% of the CCD.
        health = healthLibrary();
        // Sets 200 columns of one record to 30. That is more than 5% of its columns, so the
        // 95th-percentile dark signal rises to 30.
        Arrays.fill(health.getCcdHealthRecords()[20].getDarkSignal(), 1500, 1700, 30.0);
        assertSingleAlarm(new CcdHealthLibraryValidator(health, false).getAlarms(), "Perc95 dark signal");

        CcdSaturationLibrary sat = saturationLibrary();
        // A single linearity entry of 2.5 is enough for the alarm, which quotes the value.
        sat.getCcdPerformanceRecords()[7].getLinearity()[100] = 2.5f;
        assertSingleAlarm(new CcdSaturationLibraryValidator(sat, false).getAlarms(), "out-of-bounds value = 2.5");
        sat = saturationLibrary();
        // 70000 is above the 65535 ADC saturation used in the good library.
        sat.getCcdSaturationRecords()[3].setAdcSat(70000);
        assertSingleAlarm(new CcdSaturationLibraryValidator(sat, false).getAlarms(), "ADC saturation level");

        CiAcProfileLibrary ci = ciLibrary();
        // One zero count is reported with its element index, 500.
        ci.getCiProfileRecords()[6].getCiProfileLutCounts()[500] = 0;
        assertSingleAlarm(new CiAcProfileLibraryValidator(ci, false).getAlarms(), "count = 0 at element 500");
        ci = ciLibrary();
        // A missing counts array raises its own alarm rather than failing the count checks.
        ci.getCiProfileRecords()[6].setCiProfileLutCounts(null);
        assertSingleAlarm(new CiAcProfileLibraryValidator(ci, false).getAlarms(), "Counts LUT is null");

        CrBackgroundLibrary cr = crLibrary();
        cr.getCrBackgroundRecords()[9].setDamageParam(Float.NaN);
        assertSingleAlarm(new CrBackgroundLibraryValidator(cr, false).getAlarms(), "Invalid damage parameter");
        // Skipping the XP checks skips XP devices only.
        cr.getCrBackgroundRecords()[9].setDamageParam(0.8f);
        CrBackgroundRecordDt bp = cr.getCrBackgroundRecords()[9 + 1];
        // Confirms that the record after 9 belongs to an XP device, so the flag passed to the
        // validator decides whether it is checked.
        Assert.assertTrue(CCD_STRIP.getCcdStrip(bp.getCcdStrip()).isXp());
        bp.setDamageParamErr(-1f);
        // With XP checks skipped the flawed BP record is ignored and the library is GOOD; with
        // them it is BAD.
        Assert.assertEquals(ODCQualificationStatus.GOOD, new CrBackgroundLibraryValidator(cr, true).getAutoStatus());
        Assert.assertEquals(ODCQualificationStatus.BAD, new CrBackgroundLibraryValidator(cr, false).getAutoStatus());

        try {
            // The null check happens in the constructor, which throws GaiaException.
            new CcdHealthLibraryValidator(null, false);
            Assert.fail("A null library is refused");
        } catch (GaiaException e) {
            // expected
        }
    }
}
