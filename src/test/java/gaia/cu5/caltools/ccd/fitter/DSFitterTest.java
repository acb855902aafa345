package gaia.cu5.caltools.ccd.fitter;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.RichTestData;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.util.CcdHealthLibraryValidator;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * A CCD health library fitted from the pair differences of dark virtual-object windows.
 */
public class DSFitterTest extends CalibrationToolsTestCase {

    private static final long START = TimeUtil.getApproxObmtNsFromRev(3000);
    private static final long END = TimeUtil.getApproxObmtNsFromRev(3010);
    private static final double NOISE_ADU = 1.7;

    /**
     * Dark windows of ROW1 AF1 (18 lines of 6 samples 2 pixels wide) over the whole CCD, plus windows
     * 6 pixels aside around the hot columns, each seen by the given number of transits; a sky level
     * per window and the given column dark signals [ADU per sample] on top of Gaussian noise.
     */
    private static List<RICHCalibrator> darkWindows(int transits, int[] hotAcs, double[] hotDsAdu) {
        Random rng = new Random(3L);
        List<RICHCalibrator> cals = new ArrayList<>();
        int n = 0;
        for (int t = 0; t < transits; t++) {
            // Windows are 12 columns wide (6 samples of 2). Starts on the 12-column grid from AC
            // 14 tile the CCD, and off-grid starts 6 columns aside are kept only within 24 columns
            // of a hot column. Hot column 500 is seen by the grid window at 494 (sample 3) and the
            // extra one at 500 (sample 0).
            for (int acStart = 14; acStart <= 1979; acStart += 6) {
                boolean nearHot = false;
                for (int hotAc : hotAcs) {
                    nearHot |= Math.abs(acStart - hotAc) < 24;
                }
                if ((acStart - 14) % 12 != 0 && !nearHot) {
                    continue;
                }
                long transitId = RichTestData.voTransitId(START + (++n) * 1000000000L, CCD_ROW.ROW1, acStart);
                // A random sky of 10 to 15 ADU per window, which the pair differences must cancel.
                double sky = 10 + 5 * rng.nextDouble();
                float[] samples = new float[18 * 6];
                for (int i = 0; i < samples.length; i++) {
                    int ac = acStart + 2 * (i % 6);
                    double ds = 0;
                    for (int h = 0; h < hotAcs.length; h++) {
                        // Dark signal lands only on the exact hot column, an even offset from
                        // acStart. Both 500 and 1200 are such offsets.
                        ds += ac == hotAcs[h] ? hotDsAdu[h] : 0;
                    }
                    samples[i] = (float) (sky + ds + NOISE_ADU * rng.nextGaussian());
                }
                cals.add(RichTestData.calibrator(transitId, CCD_STRIP.AF1, acStart, 18, 1000, samples));
            }
        }
        return cals;
    }

    private static CcdHealthDt record(CcdHealthLibrary lib, Device dev, CCD_GATE gate) {
        return CcdHealthLibraryValidator.mapDeviceParams(lib.getCcdHealthRecords()).get(dev).get(gate);
    }

    @Test
    public void testHotColumnsFitted() throws GaiaException {
        DSFitter fitter = new DSFitter(START, END);
        for (Device dev : LibraryUtil.getSmAfXpDevices()) {
            List<RICHCalibrator> cals = dev == Device.ROW1_AF1
                ? darkWindows(3, new int[] { 500, 1200 }, new double[] { 25.0, 5.0 })
                : Collections.<RICHCalibrator> emptyList();
            // Every SM, AF and XP device is fitted, all but ROW1 AF1 with no windows.
            fitter.fitDevice(dev.getCcdRow(), dev.getCcdStrip(), cals);
        }
        CcdHealthLibrary lib = fitter.getIDUCcdHealthLib();

        Assert.assertEquals(ODCLibraryStatus.FITTED, lib.getLibraryStatus());
        Assert.assertEquals(START, lib.getObmtStartTime());
        // The library is GOOD although only ROW1 AF1 had windows, so empty devices do not spoil
        // the qualification.
        Assert.assertEquals(ODCQualificationStatus.GOOD, lib.getAutoQualificationStatus());

        // Nominal dark current over the ungated integration, in ADU with the CDB gain.
        double gain = GaiaFactory.getCdbDataManager().getFpaGain(CCD_ROW.ROW1, CCD_STRIP.AF1, START);
        // Nominal level [ADU] = dark current [e-/s] × integration time [s] × gain [ADU/e-].
        double defaultDs = BasicParam.Satellite.AF.CCD_DARKCURRENT_163K * CCD_GATE.NOGATE.getIntegrationTimeAsSecs() * gain;

        // AF1 tables hold one entry per 2-pixel sample: AC 500 is entry 250.
        double[] ds = record(lib, Device.ROW1_AF1, CCD_GATE.NOGATE).getDarkSignal();
        // 990 = 1980 columns / 2 columns per sample, so AC 1200 is entry 600.
        Assert.assertEquals(990, ds.length);
        Assert.assertEquals(25.0, ds[250], 0.5);
        Assert.assertEquals(5.0, ds[600], 0.5);
        // Neighbours of the hot columns and ordinary columns keep the nominal dark signal.
        Assert.assertEquals(defaultDs, ds[251], 0.0);
        Assert.assertEquals(defaultDs, ds[400], 0.0);
        // Entry 6 is AC 12, left of the first window at AC 14. It is never seen and holds 0 rather
        // than the nominal level.
        Assert.assertEquals(0.0, ds[6], 0.0);
        // A gated record scales the dark signal with the integration time.
        double gate9 = CCD_GATE.GATE9.getIntegrationTimeAsSecs() / CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        // GATE9 is checked only through the ratio of its integration time to that of NOGATE.
        Assert.assertEquals(ds[250] * gate9, record(lib, Device.ROW1_AF1, CCD_GATE.GATE9).getDarkSignal()[250], 1e-9);
        // Devices without calibrators get the nominal dark signal.
        Assert.assertEquals(defaultDs, record(lib, Device.ROW2_BP, CCD_GATE.NOGATE).getDarkSignal()[500], 0.0);
    }

    @Test
    public void testColumnsSeenByFewerThanThreeTransitsAreACoverageGap() throws GaiaException {
        DSFitter fitter = new DSFitter(START, END);
        try {
            // Two transits leave every column seen fewer than three times.
            fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF1, darkWindows(2, new int[0], new double[0]));
            Assert.fail("A coverage gap must be refused while validation is on");
        } catch (GaiaException e) {
            // The exception text must keep the words "coverage gap".
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("coverage gap"));
        }
    }
}
