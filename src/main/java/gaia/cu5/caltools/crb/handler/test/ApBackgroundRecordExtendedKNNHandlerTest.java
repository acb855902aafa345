/*
 * Smoke-tests the extended KNN background handler against one record read from a test file. It
 * takes the device and time span from that record and builds window sampling info for the device.
 * It then sweeps a grid of AC window positions and times, calling every query method at each
 * point. Return values are not inspected, so the test passes as long as no call throws.
 */
package gaia.cu5.caltools.crb.handler.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordExtendedKNNHandler;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApBackgroundRecordExtendedKNNHandlerTest extends CalibrationToolsTestCase {

    protected static Logger logger = LoggerFactory.getLogger(ApBackgroundRecordExtendedKNNHandlerTest.class.getCanonicalName());

    private static final File APB_FILE = new File(
        "data/test/APB/KNN/apb.04511.00000-04511.01800.R6.S09.gbin");

    /**
     * Runs once for the class, before the test method, so the default CDB is loaded before the
     * handler and SwsUtil are first used.
     */
    @BeforeClass
    public static void setUp() {
        CalibrationToolsTestCase.setUpTheDefaultCdb();
    }

    @Test
    public void test() throws GaiaException {
        // Only the first record of the file is used; the row, strip, start time and end time below
        // all come from it.
        ApBackgroundRecordDt rec = (ApBackgroundRecordDt) IOUtil
            .readGbin(ApBackgroundRecordExtendedKNNHandlerTest.APB_FILE, ApBackgroundRecordDt.class).get(0);
        ApBackgroundRecordExtendedKNNHandler handler = new ApBackgroundRecordExtendedKNNHandler(rec);

        // serve a single Device
        CCD_ROW row = CCD_ROW.getCcdRow(rec.getCcdRow());
        CCD_STRIP strip = CCD_STRIP.getCcdStrip(rec.getCcdStrip());
        long obmtStartNs = rec.getStartTime();
        long obmtEndNs = rec.getEndTime();
        // Splits the record span into 1000 steps; the time loop starts half a step in, so it
        // samples step midpoints, about 1000 times per AC position.
        long dtNs = (obmtEndNs - obmtStartNs) / 1000;

        short dAc = 200;
        Device device = Device.of(row, strip);

        SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtStartNs, device.getCcdRow(), device.getCcdStrip(), (byte) 2,
            true, FOV.FOV1);
        // One gate entry per AL sample, all NOGATE, so the gated model is exercised with no gate
        // active.
        CCD_GATE[] ccdGates = new CCD_GATE[swsInfo.getAlSamples()];
        Arrays.fill(ccdGates, CCD_GATE.NOGATE);

        // With a 200-pixel step the positions are 114, 314, ..., 1914, ten in all; the next value,
        // 2114, fails the bound.
        for (short windowAcPos = 114; windowAcPos < 1979; windowAcPos += dAc) {

            short[] sampleAcStarts = new short[swsInfo.getTotalSamples()];
            byte[] sampleAcLengths = new byte[swsInfo.getTotalSamples()];

            for (int i = 0; i < sampleAcLengths.length; i++) {
                // Every sample spans 12 pixels starting 6 before the window position, so for 114
                // it covers 108 to 119 around the window.
                sampleAcStarts[i] = (short) (windowAcPos - 6);
                sampleAcLengths[i] = 12;
            }

            Pair<short[], byte[]> sampleInfo = Pair.of(sampleAcStarts, sampleAcLengths);

            for (long af1Obmt = obmtStartNs + dtNs / 2; af1Obmt < obmtEndNs; af1Obmt += dtNs) {
                // Every call below gets the same device, time and position, and every result is
                // discarded.
                handler.calcModelAstroBkg(device, af1Obmt, windowAcPos, swsInfo, ccdGates);
                handler.calcModelAstroBkgRate(device, af1Obmt, windowAcPos, swsInfo);
                handler.calcModelAstroBkgRate(device, af1Obmt, windowAcPos, swsInfo, sampleInfo);
                handler.calcModelAstroBkgRateAndError(device, af1Obmt, windowAcPos, swsInfo);
                handler.calcModelAstroBkgRateAndError(device, af1Obmt, windowAcPos, swsInfo, sampleInfo);
                handler.calcPixelAstroBkgRate(device, af1Obmt, windowAcPos);
                handler.calcPixelAstroBkgRateAndError(device, af1Obmt, windowAcPos);
                handler.getApStatus(device, af1Obmt);
                handler.getInstantaneousAstroBackgroundRate(device, af1Obmt, windowAcPos);
                handler.getInstantaneousAstroBackgroundRateAndError(device, af1Obmt, windowAcPos);
                handler.getRecord();
                handler.getRecordQuality();

            }
        }
    }
}
