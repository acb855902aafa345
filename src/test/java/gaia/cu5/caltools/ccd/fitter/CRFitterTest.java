package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.RichTestData;
import gaia.cu5.caltools.ccd.dm.ChargeReleaseTemplate;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.ChargeReleaseTemplateServer;
import gaia.cu5.caltools.ccd.util.CrBackgroundLibraryValidator;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.ObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * The damage parameter of each device, fitted from the charge released into the lines that
 * follow an injection, with the device's charge-release template.
 */
public class CRFitterTest extends CalibrationToolsTestCase {

    private static final long START = TimeUtil.getApproxObmtNsFromRev(3000);
    /**
     * This damage parameter is put into every release, and the fits must recover it within 0.05.
     */
    private static final double M = 0.8;

    /**
     * Samples [ADU] of a window whose first line is the given line of the CI period: sky, the 4
     * injected lines, and the release of damage M of the template on the other lines, per AC sample of
     * hwAcBin columns (a 1D sample sums 12 columns).
     */
    private static float[] samples(ChargeReleaseTemplate crt, int period, int acStart, int alSize, int firstLine,
        int acSamples, int hwAcBin, Random rng) {
        float[] samples = new float[alSize * acSamples];
        for (int i = 0; i < samples.length; i++) {
            int line = (firstLine + i / acSamples - 1) % period + 1;
            int col = acStart + (i % acSamples) * hwAcBin;
            double k = 0;
            // A 1D window (one AC sample) sums the template's k over its 12 columns, acStart to
            // acStart+11. A 2D sample takes the k of its first column only.
            for (int c = col; c < (acSamples == 1 ? acStart + 12 : col + 1); c++) {
                k += crt.getKByAc()[c];
            }
            double adu = 30 + 0.5 * rng.nextGaussian();
            // Injected lines are a flat 5000 ADU. Every other line gets a release scaled by M and
            // by the template's reference curve at that line number.
            adu += line <= 4 ? 5000 : k * M * crt.getRefCurveByLineNum()[line];
            samples[i] = (float) adu;
        }
        return samples;
    }

    /** AF windows, their first line number taken from the window's TDI start and the nominal CI phasing. */
    private static List<RICHCalibrator> afWindows(CCD_STRIP strip, int acSamples, int hwAcBin, int count, Random rng)
        throws GaiaException {
        ChargeReleaseTemplate crt = ChargeReleaseTemplateServer.getChargeReleaseTemplate(Device.of(CCD_ROW.ROW1, strip));
        List<RICHCalibrator> cals = new ArrayList<>();
        for (int n = 1; n <= count; n++) {
            // AC starts run 140, 180, up to 1700 for 40 windows. They are 40 columns apart, so the
            // 12-column windows never overlap.
            int acStart = 100 + 40 * n;
            long obmt = START + n * 60000000000L;
            long start = windowStartTdi(obmt, strip, acStart);
            // Shift the transit so that its window starts on line 1990 of the 2000-line period.
            obmt += ((1989 - start % 2000 + 2000) % 2000) * TimeUtil.TDI_TO_NANOSEC + TimeUtil.TDI_TO_NANOSEC / 2;
            long transitId = RichTestData.voTransitId(obmt, CCD_ROW.ROW1, acStart);
            // The shift above makes the TDI start 1989 mod 2000; a TDI start of 500, for example,
            // moves by 1489 TDI. The first line is read back from the shifted start, plus 1, as
            // lines count from 1.
            int firstLine = (int) (windowStartTdi(obmt, strip, acStart) % 2000) + 1;
            cals.add(RichTestData.calibrator(transitId, strip, acStart, 18, firstLine,
                samples(crt, 2000, acStart, 18, firstLine, acSamples, hwAcBin, rng)));
        }
        return cals;
    }

    private static long windowStartTdi(long obmt, CCD_STRIP strip, int acStart) throws GaiaException {
        long transitId = RichTestData.voTransitId(obmt, CCD_ROW.ROW1, acStart);
        // The first element is taken as the window's TDI start.
        return ObservationUtils.getWindowAlcoords(strip, SamplingStrategy.TRANSMITTED, transitId, 0L, (byte) 0, true,
            (byte) 3, SwsUtil.getSwsInfo(transitId, strip, (byte) 3, true))[0];
    }

    /** Windows of the given shape starting on the given line of the CI period. */
    private static List<RICHCalibrator> windows(CCD_STRIP strip, int period, int alSize, int firstLine, int acSamples,
        int hwAcBin, int count, Random rng) {
        ChargeReleaseTemplate crt = ChargeReleaseTemplateServer.getChargeReleaseTemplate(Device.of(CCD_ROW.ROW1, strip));
        List<RICHCalibrator> cals = new ArrayList<>();
        for (int n = 1; n <= count; n++) {
            int acStart = 100 + 40 * n;
            // Unlike afWindows, there is no shift to the CI phasing: firstLine is only a claim and
            // is not tied to the TDI start.
            long transitId = RichTestData.voTransitId(START + n * 60000000000L, CCD_ROW.ROW1, acStart);
            cals.add(RichTestData.calibrator(transitId, strip, acStart, alSize, firstLine,
                samples(crt, period, acStart, alSize, firstLine, acSamples, hwAcBin, rng)));
        }
        return cals;
    }

    @Test
    public void testDamageParameterFitted() throws GaiaException {
        Random rng = new Random(11L);
        CRFitter fitter = new CRFitter(START);
        // 2D AF1 windows, marginalised over AC, and 1D AF5 windows must start where the CI phasing
        // puts them; 1D BP windows; too few AF6 windows to fit.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF1, afWindows(CCD_STRIP.AF1, 6, 2, 40, rng));
        // AF1 has 6 samples of 2 columns and AF5 one 12-column sample. Both come from afWindows,
        // so both sit on the CI phasing.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF5, afWindows(CCD_STRIP.AF5, 1, 1, 40, rng));
        // BP takes 60 lines from 4970 of a 5000-line period, so 31 lines precede the injection and
        // 25 released lines follow it.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.BP, windows(CCD_STRIP.BP, 5000, 60, 4970, 1, 1, 40, rng));
        // Only 5 windows: too few, like the 9 of the phasing test, while 40 are enough.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF6, windows(CCD_STRIP.AF6, 2000, 18, 1990, 6, 1, 5, rng));
        CrBackgroundLibrary lib = fitter.getIDUCrBackgroundLib();

        Map<Device, CrBackgroundRecordDt> byDev = CrBackgroundLibraryValidator.mapDeviceParams(lib.getCrBackgroundRecords());
        for (Device dev : new Device[] { Device.ROW1_AF1, Device.ROW1_AF5, Device.ROW1_BP }) {
            CrBackgroundRecordDt rec = byDev.get(dev);
            Assert.assertEquals(dev.toString(), M, rec.getDamageParam(), 0.05);
            Assert.assertTrue(rec.getDamageParamErr() > 0 && rec.getDamageParamErr() < 0.05);
            // Each record carries the solution id of the template it was fitted with.
            Assert.assertEquals(ChargeReleaseTemplateServer.getChargeReleaseTemplate(dev).getSolutionId(), rec.getSolutionId());
        }
        // An unfitted device still gets a record, with a NaN damage parameter.
        Assert.assertTrue(Float.isNaN(byDev.get(Device.ROW1_AF6).getDamageParam()));

        // The other rows are missing and AF6 has no fit: the library is not good, but nothing is
        // wrong with the fitted devices.
        Assert.assertEquals(ODCQualificationStatus.BAD, lib.getAutoQualificationStatus());
        boolean af6Alarm = false;
        for (String alarm : new CrBackgroundLibraryValidator(lib, false).getAlarms()) {
            Assert.assertFalse(alarm, alarm.contains("ROW1 AF1") || alarm.contains("ROW1 AF5") || alarm.contains("ROW1 BP"));
            af6Alarm |= alarm.contains("ROW1 AF6");
        }
        Assert.assertTrue(af6Alarm);
    }

    @Test
    public void testAfWindowOffTheCiPhasingIsLeftOut() throws GaiaException {
        List<RICHCalibrator> cals = afWindows(CCD_STRIP.AF5, 1, 1, 12, new Random(5L));
        // Three of twelve windows claim a first line one off their TDI start: they are left out, and the nine
        // left are fewer than a fit needs.
        for (int i = 0; i < 3; i++) {
            // One line off the TDI start is enough for a window to be dropped.
            cals.get(i).setFirstLineNum((short) (cals.get(i).getFirstLineNum() + 1));
        }
        CRFitter fitter = new CRFitter(START);
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF5, cals);
        Assert.assertTrue(Float.isNaN(CrBackgroundLibraryValidator.mapDeviceParams(
            fitter.getIDUCrBackgroundLib().getCrBackgroundRecords()).get(Device.ROW1_AF5).getDamageParam()));
    }

    @Test
    public void testAf1TwoDWindowsOffTheCiPhasingAreLeftOut() throws GaiaException {
        // 2D AF1 windows all starting on line 1990, whatever their TDI start says.
        CRFitter fitter = new CRFitter(START);
        // These go through windows(), not afWindows(). 40 windows are enough for BP, yet 2D AF1
        // windows off the phasing must all be dropped, leaving NaN.
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF1, windows(CCD_STRIP.AF1, 2000, 18, 1990, 6, 2, 40, new Random(11L)));
        Assert.assertTrue(Float.isNaN(CrBackgroundLibraryValidator.mapDeviceParams(
            fitter.getIDUCrBackgroundLib().getCrBackgroundRecords()).get(Device.ROW1_AF1).getDamageParam()));
    }
}
