/*
 * Feeds seven daily CCD health libraries of ROW1 AF5 into one CHUpdateProcessor and checks that
 * only a column hot from a given day onward is reported. AC 500 is made hot from the second day
 * on, and AC 900 is hot on two days only. The test keeps the call order: addLibrary for each day,
 * getHotColumnInfo, localiseHotColumn, addHotColumnData for each gate, processGates, then draining
 * snapshots with moreSnapshotsAvailable and getNextLibrary. Pair data for gate 9 shows the full
 * hot level and pair data for gate 7 shows none, and each snapshot's dark signal is checked
 * against that.
 */
package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.HotColumnCoord;
import gaia.cu5.caltools.ccd.dm.HotColumnData;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.fitter.DSFitter;
import gaia.cu5.caltools.ccd.util.CcdHealthLibraryValidator;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * Hot columns followed over a series of CCD health libraries and written into snapshots, for
 * the gates that show them.
 */
public class CHUpdateProcessorTest extends CalibrationToolsTestCase {

    /**
     * Converts a revolution number to its approximate OBMT in ns, used both for the fitter's time
     * span and for the expected rise and snapshot times.
     */
    private static long rev(double rev) {
        return TimeUtil.getApproxObmtNsFromRev(rev);
    }

    /** The ungated dark signal of ROW1 AF5 in the daily library of the given revolution. */
    private static CcdHealthLibrary dailyLibrary(int rev, List<CcdHealthDt> ungated) throws GaiaException {
        // Each daily library covers one revolution, from rev to rev + 1, and is fitted without
        // RICH calibrators.
        DSFitter fitter = new DSFitter(rev(rev), rev(rev + 1));
        fitter.fitDevice(CCD_ROW.ROW1, CCD_STRIP.AF5, Collections.<RICHCalibrator> emptyList());
        CcdHealthLibrary lib = fitter.getIDUCcdHealthLib();
        for (CcdHealthDt rec : lib.getCcdHealthRecords()) {
            // Only the ungated records are handed back; the test edits their dark-signal arrays
            // after this call and expects the library to carry the edits.
            if (rec.getGate() == CCD_GATE.NOGATE.getGateNumber()) {
                ungated.add(rec);
            }
        }
        return lib;
    }

    /** Pair differences of gated lines across AC 500 and 510, the given fraction of the predicted difference. */
    private static void addPairs(HotColumnData hcd, CCD_GATE gate, double hotDs, double defaultDs, double fraction) {
        // PairData is an inner class, so it has to be created through the HotColumnData instance
        // that will hold it.
        HotColumnData.PairData pair = hcd.new PairData();
        pair.setAcLeft((short) 500);
        pair.setAcRight((short) 510);
        pair.setPredLeftDsAdu(hotDs);
        pair.setPredRightDsAdu(defaultDs);
        List<Float> diffs = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Each of the 20 differences is fraction × (hotDs − defaultDs) plus a sine ripple of
            // at most 0.3 ADU. With fraction 1.0 they scatter around 20 − defaultDs; with fraction
            // 0.0 they scatter around zero.
            diffs.add((float) (fraction * (hotDs - defaultDs) + 0.3 * Math.sin(i)));
        }
        pair.setObservedDiffs(diffs);
        // put replaces any earlier list under this row, strip and gate key, so each call leaves
        // one pair for its gate.
        hcd.getPairDataByKey().put(new CcdLibSolutionKey(CCD_ROW.ROW1, CCD_STRIP.AF5, gate), Arrays.asList(pair));
    }

    /**
     * Looks up the record of ROW1 AF5 under the given gate and returns the dark signal of one AC
     * column.
     */
    private static double ds(CcdHealthLibrary lib, CCD_GATE gate, int ac) {
        return CcdHealthLibraryValidator.mapDeviceParams(lib.getCcdHealthRecords()).get(Device.ROW1_AF5).get(gate)
            .getDarkSignal()[ac];
    }

    @Test
    public void testHotColumnTimeLine() throws GaiaException {
        CHUpdateProcessor processor = new CHUpdateProcessor();
        double defaultDs = Double.NaN;
        for (int day = 0; day < 7; day++) {
            List<CcdHealthDt> ungated = new ArrayList<>();
            CcdHealthLibrary lib = dailyLibrary(1000 + day, ungated);
            double[] ds = ungated.get(0).getDarkSignal();
            // AC 700 is never edited, so it holds the fitter's untouched value; the value of the
            // last day is the one the assertions compare against.
            defaultDs = ds[700];
            // AC 500 turns hot on the second day and stays so; AC 900 is hot on two days only.
            if (day >= 1) {
                // Set after the library is fitted but before addLibrary, so the processor sees the
                // edited value.
                ds[500] = 20.0;
            }
            if (day == 2 || day == 3) {
                ds[900] = 3.0;
            }
            processor.addLibrary(lib);
        }

        List<Pair<HotColumnCoord, Long>> info = processor.getHotColumnInfo();
        Assert.assertEquals(1, info.size());
        HotColumnCoord coord = info.get(0).getLeft();
        Assert.assertEquals(Device.ROW1_AF5, Device.of(coord.getCcdRow(), coord.getCcdStrip()));
        Assert.assertEquals(500, coord.getAc());
        // The rise is dated at the start of the first library showing it, which is day 1,
        // revolution 1001.
        Assert.assertEquals(rev(1001), info.get(0).getRight().longValue());
        // No RICH calibrations to localise it with: the column keeps its rise at the library time.
        processor.localiseHotColumn(info.get(0), Collections.<RICHCalibrator> emptyList());

        // Lines under gate 9 show the hot column in full, lines under gate 7 do not.
        HotColumnData hcd = new HotColumnData();
        // The map must exist before addPairs, which puts into the map returned by
        // getPairDataByKey.
        hcd.setPairDataByKey(new HashMap<CcdLibSolutionKey, List<HotColumnData.PairData>>());
        addPairs(hcd, CCD_GATE.GATE9, 20.0, defaultDs, 1.0);
        HotColumnData hcd7 = new HotColumnData();
        hcd7.setPairDataByKey(new HashMap<CcdLibSolutionKey, List<HotColumnData.PairData>>());
        addPairs(hcd7, CCD_GATE.GATE7, 20.0, defaultDs, 0.0);
        processor.addHotColumnData(hcd);
        processor.addHotColumnData(hcd7);
        processor.processGates();

        // Ratio of the gate 7 integration time to the ungated one, the factor by which an
        // unaffected gated dark signal scales the ungated value.
        double gate7 = CCD_GATE.GATE7.getIntegrationTimeAsSecs() / CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        List<Long> starts = new ArrayList<>();
        while (processor.moreSnapshotsAvailable()) {
            CcdHealthLibrary snapshot = processor.getNextLibrary();
            starts.add(snapshot.getObmtStartTime());
            Assert.assertEquals(ODCQualificationStatus.GOOD, snapshot.getAutoQualificationStatus());
            // Snapshots starting at or after revolution 1001 must carry the hot column.
            boolean hot = snapshot.getObmtStartTime() >= rev(1001);
            Assert.assertEquals(hot ? 20.0 : defaultDs, ds(snapshot, CCD_GATE.NOGATE, 500), 0.0);
            // Under gate 9 the hot column takes the ungated hot value of 20 unscaled; before the
            // rise it takes the default scaled by the gate 9 integration-time ratio.
            Assert.assertEquals(hot ? 20.0 : defaultDs * CCD_GATE.GATE9.getIntegrationTimeAsSecs()
                / CCD_GATE.NOGATE.getIntegrationTimeAsSecs(), ds(snapshot, CCD_GATE.GATE9, 500), 1e-15);
            Assert.assertEquals(defaultDs * gate7, ds(snapshot, CCD_GATE.GATE7, 500), 1e-15);
            // Too short-lived to be a hot column.
            Assert.assertEquals(defaultDs, ds(snapshot, CCD_GATE.NOGATE, 900), 0.0);
        }
        // One snapshot per daily library: seven, the first starting at revolution 1000 and the
        // last at revolution 1006.
        Assert.assertEquals(7, starts.size());
        Assert.assertEquals(rev(1000), starts.get(0).longValue());
        Assert.assertEquals(rev(1006), starts.get(6).longValue());
    }
}
