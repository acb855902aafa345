package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.RichTestData;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.CiAcProfileLibraryValidator;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * The charge-injection profile per AC column and injected line, fitted from windows that
 * see the injection.
 */
public class CIFitterTest extends CalibrationToolsTestCase {

    private static final long START = TimeUtil.getApproxObmtNsFromRev(3000);

    /** Injected charge [e- per pixel] of the 4 injected lines, rising slowly along AC. */
    private static double injection(int line, int ac) {
        return new double[] { 1500, 1800, 1700, 1600 }[line - 1] * (1 + 0.2 * ac / 1980.0);
    }

    /**
     * Windows of AL lines 1990-2000 then 1-7 of the 2000-line CI period (so 10 lines before the
     * injection, then the 4 injected lines), 12 AC pixels wide, at the given AC starts.
     */
    private static List<RICHCalibrator> ciWindows(CCD_STRIP strip, int transits, int acFrom, int acTo, double gain) {
        // A fixed seed keeps the noise, and so the 1% tolerances below, reproducible.
        Random rng = new Random(7L);
        int alSize = 18;
        List<RICHCalibrator> cals = new ArrayList<>();
        int n = 0;
        for (int t = 0; t < transits; t++) {
            // AC starts step by the window width of 12, so windows tile AC 14 to 1981 without
            // overlap. AC 1000 is the third column of the window at 998.
            for (int acStart = acFrom; acStart <= acTo; acStart += 12) {
                long transitId = RichTestData.voTransitId(START + (++n) * 1000000000L, CCD_ROW.ROW1, acStart);
                float[] samples = new float[alSize * 12];
                for (int i = 0; i < samples.length; i++) {
                    int line = (1990 + i / 12 - 1) % 2000 + 1;
                    double adu = 20 + 1.7 * rng.nextGaussian();
                    if (line <= 4) {
                        // The profile is built in e- and sent in ADU, so the fitter must divide by
                        // the same CDB gain to give back injection().
                        adu += injection(line, acStart + i % 12) * gain;
                    }
                    samples[i] = (float) adu;
                }
                cals.add(RichTestData.calibrator(transitId, strip, acStart, alSize, 1990, samples));
            }
        }
        return cals;
    }

    @Test
    public void testInjectionProfileFitted() throws GaiaException {
        double gain = GaiaFactory.getCdbDataManager().getFpaGain(CCD_ROW.ROW1, CCD_STRIP.AF5, START);
        CIFitter fitter = new CIFitter(START);
        // With no windows, SM1 must still get a record at offset 0, flagged NO_CI_DEFAULT.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.SM1, Collections.<RICHCalibrator> emptyList());
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF5, ciWindows(CCD_STRIP.AF5, 2, 14, 1979, gain));
        // One transit gives 10 measures per column and line, fewer than a median needs.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF6, ciWindows(CCD_STRIP.AF6, 1, 1000, 1000, gain));
        CiAcProfileLibrary lib = fitter.getIDUCiAcLib();

        Map<Device, Map<Integer, CiProfileRecordDt>> byDev = CiAcProfileLibraryValidator.mapDeviceParams(lib.getCiProfileRecords());
        Assert.assertEquals(CiProfileRecordStatus.NO_CI_DEFAULT, byDev.get(Device.ROW1_SM1).get(0).getStatus());
        Map<Integer, CiProfileRecordDt> af5 = byDev.get(Device.ROW1_AF5);
        Assert.assertEquals(4, af5.size());
        for (int line = 1; line <= 4; line++) {
            // Line offsets -3..0 for the injected lines 1..4; LUT entry ac-1 is AC column ac [e- per pixel].
            CiProfileRecordDt rec = af5.get(line - 4);
            Assert.assertEquals(CiProfileRecordStatus.MEASURED, rec.getStatus());
            for (int ac : new int[] { 14, 1000, 1979 }) {
                Assert.assertEquals(injection(line, ac), rec.getCiProfileLut()[ac - 1], 0.01 * injection(line, ac));
                Assert.assertEquals(20, rec.getCiProfileLutCounts()[ac - 1]);
            }
        }
        CiProfileRecordDt af6 = byDev.get(Device.ROW1_AF6).get(0);
        // Too few measures leave the entry at zero count and zero value, not NaN.
        Assert.assertEquals(0, af6.getCiProfileLutCounts()[1000 - 1]);
        Assert.assertEquals(0.0f, af6.getCiProfileLut()[1000 - 1], 0.0f);

        // Rows 2-7 and the other devices are missing, and AF6 has no measure: the library is not
        // good, but nothing is wrong with SM1 and AF5.
        Assert.assertEquals(ODCQualificationStatus.BAD, lib.getAutoQualificationStatus());
        List<String> alarms = new CiAcProfileLibraryValidator(lib, false).getAlarms();
        boolean af6Alarm = false;
        for (String alarm : alarms) {
            // Alarms are matched on their text, so device names such as "ROW1 AF5" must keep this
            // form.
            Assert.assertFalse(alarm, alarm.contains("ROW1 SM1") || alarm.contains("ROW1 AF5"));
            af6Alarm |= alarm.contains("ROW1 AF6");
        }
        Assert.assertTrue(af6Alarm);
    }
}
