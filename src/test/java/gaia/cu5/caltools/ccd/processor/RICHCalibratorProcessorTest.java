package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PhotoObservationImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.dm.RICHCalibratorJob;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * RICH calibrators (debiased window samples with their line in the CI period) extracted from
 * the astrometric and photometric observations of a job.
 */
public class RICHCalibratorProcessorTest extends CalibrationToolsTestCase {

    /**
     * OBMT nanoseconds at revolution 1005; all transits lie within 2 s after it.
     */
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(1005);
    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    /**
     * Matches the constant prescan level, so debiasing leaves exactly 100 + i in each sample.
     */
    private static final double BIAS = 2000;

    /** Sample i of a window holds bias + 100 + i [ADU]. */
    private static int[] samples(int n) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++) {
            s[i] = (int) BIAS + 100 + i;
        }
        return s;
    }

    /** An ungated FOV1 transit at AF1 AC 600 whose windows lie the given lines after the last injection. */
    private static AstroObservation transit(long obmt, byte gClass, short[] distToLastCi) throws GaiaException {
        // The gClass argument decides selection: 0 is selected below, 2 is not.
        AstroObservationImpl ao = TestInputs.transit(obmt, 0, ROW, 600, gClass);
        ao.setDistToLastCi(distToLastCi);
        // The sample count comes from the window configuration, so the array fits the transit's
        // window.
        ao.setSmSamples(samples(SwsUtil.getSwsInfo(ao, CCD_STRIP.SM1).getTotalSamples()));
        // The AF windows' samples one after the other.
        int[] afSamples = new int[0];
        // Each AF window restarts at 100 + 0, so every strip's debiased samples are expected to be
        // 100, 101, ...
        for (int af = 0; af < 9; af++) {
            int[] window = samples(SwsUtil.getSwsInfo(ao, CCD_STRIP.getAfStrip(af)).getTotalSamples());
            afSamples = Arrays.copyOf(afSamples, afSamples.length + window.length);
            System.arraycopy(window, 0, afSamples, afSamples.length - window.length, window.length);
        }
        ao.setAfSamples(afSamples);
        return ao;
    }

    @Test
    public void testCalibratorsExtracted() throws GaiaException {
        // A constant prescan bias [ADU] for each device.
        List<BiasRecordDt> prescans = new ArrayList<>();
        for (CCD_STRIP strip : CCD_STRIP.values()) {
            if (strip.isSm() || strip.isAf() || strip.isXp()) {
                // Valid 1e12 ns either side of T0, which covers every transit time used here.
                prescans.add(TestInputs.constantPrescan(ROW, strip, T0 - 1_000_000_000_000L, T0 + 1_000_000_000_000L,
                        BIAS, 0.25641f, 6.5));
            }
        }
        // SM at 300 lines, AF1-AF9 at 1000 lines from the last injection, but the distance is unknown on AF6.
        short[] dist = new short[10];
        Arrays.fill(dist, (short) 1000);
        // Index 0 is SM and indices 1 to 9 are AF1 to AF9. AF6 gets Short.MIN_VALUE and so yields
        // no calibrator.
        dist[0] = 300;
        dist[6] = Short.MIN_VALUE;
        List<AstroObservation> aos = new ArrayList<>();
        aos.add(transit(T0, (byte) 0, dist));
        // A faint (1D) transit of no calibration object type is not selected.
        aos.add(transit(T0 + 1_000_000_000L, (byte) 2, dist));

        PhotoObservationImpl po = new PhotoObservationImpl();
        // OBMT in 50 ns units. Its low 6 bits go into resRefTime on the next line.
        long af1Obmt50 = (T0 + 2_000_000_000L) / 50;
        po.setTransitId(TransitIdParser.generateTransitId(af1Obmt50, (byte) 0, ROW.getCcdRowNumber(), (short) 900));
        po.setResRefTime((short) (af1Obmt50 & 63));
        po.setCcdRow(ROW.getCcdRowNumber());
        po.setGClass((byte) 0);
        po.setDistToLastCiBp((short) -2000); // 3000 lines after the injection of a 5000-line period
        // RP: 4998 + 4 injected lines is past the 5000-line period, so the expected first line
        // wraps to 2.
        po.setDistToLastCiRp((short) 4998);
        // 60 AL by 12 samples, matching the XP factor of 12 in the length check.
        po.setBpSamples(samples(60 * 12));
        po.setRpSamples(samples(60 * 12));
        List<PhotoObservation> pos = new ArrayList<>();
        pos.add(po);

        RICHCalibratorJob job = new RICHCalibratorJob();
        job.setBiasRecs(prescans);
        job.setAos(aos);
        job.setPos(pos);
        job.setBiasMitigationType(BiasMitigationType.PRESCAN);
        Map<Device, List<RICHCalibrator>> byDev = new RICHCalibratorProcessor(job).getCalibrators();

        Assert.assertFalse(byDev.containsKey(Device.ROW1_AF6));
        for (Device dev : new Device[] { Device.ROW1_SM1, Device.ROW1_AF1, Device.ROW1_AF5, Device.ROW1_BP, Device.ROW1_RP }) {
            Assert.assertEquals(dev.toString(), 1, byDev.get(dev).size());
            RICHCalibrator cal = byDev.get(dev).get(0);
            CCD_STRIP strip = dev.getCcdStrip();
            Assert.assertEquals(strip, cal.getCcdStrip());
            Assert.assertEquals(CCD_GATE.NOGATE, cal.getCentralLineGate());
            Assert.assertNull(cal.getCcdGates());
            // Line of the CI period of the window's first line: 4 injected lines, then the distance.
            int firstLine = strip.isSm() ? Short.MIN_VALUE : strip == CCD_STRIP.AF5 || strip.isAf1() ? 1004
                : strip.isBp() ? 3004 : 2;
            Assert.assertEquals(dev.toString(), firstLine, cal.getFirstLineNum());
            float[] debiased = cal.getDebiasedSamplesAdu();
            // Binned SM and AF1 windows have 6 samples per AL line; the others have 12.
            Assert.assertEquals(cal.getAlSize() * (strip.isXp() ? 12 : strip.isSm() || strip.isAf1() ? 6 : 12), debiased.length);
            for (int i = 0; i < debiased.length; i++) {
                Assert.assertEquals(100 + i, debiased[i], 1e-3);
            }
        }
        RICHCalibrator af5 = byDev.get(Device.ROW1_AF5).get(0);
        Assert.assertEquals(aos.get(0).getTransitId(), af5.getTransitId());
        // An 18-line AF5 window, starting at AC 600 as given to transit.
        Assert.assertEquals(18, af5.getAlSize());
        Assert.assertEquals(600, af5.getWinAcStart());
    }
}
