package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * Relative AL/AC locations of a transit's AF2-AF9 windows with respect to AF5, from the shipped table and from
 * the focal-plane geometry.
 */
public class RelativeLocationPredictorTest extends CalibrationToolsTestCase {

    /** AF2-AF9 lie one CCD pitch (4935 TDI, the CDB's AL phasing) apart, AF1 one pitch before AF2. */
    private static final double PITCH_TDI = 4935;

    /** A FOV1 row-3 transit at AF1 AC 1000, all windows wide, AF2-AF9 windows moved AC by 0, 1, ... 7 pix. */
    private static AstroObservationImpl transit() {
        long af1Obmt = TimeUtil.getApproxObmtNsFromRev(1000);
        AstroObservationImpl ao = new AstroObservationImpl();
        // Built from the same AF1 time, row 3 and AC 1000 that the predictor calls below use.
        ao.setTransitId(TransitIdParser.generateTransitId(af1Obmt / 50, (byte) 0, (byte) 3, (short) 1000));
        // The low 6 bits of the same time value, so the value is in 0-63.
        ao.setResRefTime((short) ((af1Obmt / 50) & 0x3f));
        ao.setCcdRow((byte) 3);
        ao.setGClass((byte) 1);
        byte[] acWin = new byte[10];
        byte[] acq = new byte[10];
        for (int i = 0; i < 10; i++) {
            // Indices 2-9 are AF2-AF9 and get 0-7. AF5 (index 5) moved 3 pix, so strip AF2+k is k
            // - 3 pix from AF5.
            acWin[i] = (byte) (i < 2 ? 0 : i - 2);
            acq[i] = (byte) AstroObservationDmUtils.ACQ_WIDE_WINDOW;
        }
        ao.setAcWinCoord(acWin);
        ao.setCcdAcqFlags(acq);
        return ao;
    }

    @Test
    public void relativeLocationsFollowTheStripPitchAndTheAcMotion() throws GaiaException {
        AstroObservationImpl ao = transit();
        RelativeLocationPredictor predictor = new RelativeLocationPredictor();
        // AF5 is one pitch from AF1 to AF2, then three more to AF5: 4 pitches.
        Assert.assertEquals(4 * PITCH_TDI, predictor.getRelTime(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF5, 1000), 1e-3);
        Assert.assertEquals(1000, predictor.getMuZero(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF5, 1000), 1e-6);

        // windows placed on the nominal transit: the source is at the same place in every window
        double[] al = predictor.getAf29RelativeALLocations(ao, CCD_STRIP.AF5);
        // the source drifts AC by acRate over the time between strips; the windows moved k - 3 pix from AF5's
        double acRate = 0.05;
        double[] ac = predictor.getAf29RelativeACLocations(ao, CCD_STRIP.AF5, acRate);
        // One TDI period in seconds, so that pitch * tdiSec is the time between strips.
        double tdiSec = TimeUtil.TDI_TO_NANOSEC * 1e-9;
        for (int k = 0; k < 8; k++) {
            Assert.assertEquals(0.0, al[k], 1e-3);
            // AF2+k is k - 3 strips from AF5. For AF9 (k = 7) the drift is 0.05 * 4 * 4935 *
            // tdiSec pix, less the 4 pix the window moved.
            Assert.assertEquals(acRate * (k - 3) * PITCH_TDI * tdiSec - (k - 3), ac[k], 1e-3);
        }

        // the geometry gives the same strip times, and the SM of FOV1 two pitches before AF1
        GaiaCoordinateCentral gcc = GaiaCoordinateCentral.get();
        long af1Obmt = TransitIdParser.getAf1Obmt(ao);
        double[][] timesAndMus = RelativeLocationPredictorGCC.getRelObsTimesAndMus(af1Obmt, FOV.FOV1, CCD_ROW.ROW3,
            CCD_GATE.NOGATE, 1000, (byte) 1, gcc);
        double[][] smAf = RelativeLocationPredictorGCC.getSMAFRelObsTimesAndMus(af1Obmt, FOV.FOV1, CCD_ROW.ROW3,
            CCD_GATE.NOGATE, 1000, (byte) 1, gcc);
        Assert.assertEquals(-2 * PITCH_TDI, smAf[0][0], 1e-3);
        // Row 0 holds times and row 1 AC positions. Column 1 is AF1, the time origin.
        Assert.assertEquals(0, smAf[0][1], 1e-3);
        for (int k = 0; k < 8; k++) {
            Assert.assertEquals((k + 1) * PITCH_TDI, timesAndMus[0][k], 1e-3);
            Assert.assertEquals(0, timesAndMus[1][k], 1e-6);
            // AF2-AF9 start at column 2 of the SM/AF table, after SM and AF1.
            Assert.assertEquals(timesAndMus[0][k], smAf[0][k + 2], 1e-6);
        }
        double[] alGcc = RelativeLocationPredictorGCC.getAf29RelativeALLocations(ao, CCD_STRIP.AF5,
            SwsUtil.getSwsInfo(ao, CCD_STRIP.AF5), timesAndMus[0]);
        // Table and geometry must give the same AL locations.
        Assert.assertArrayEquals(al, alGcc, 1e-3);
        // the reference must be one of AF2-AF9
        try {
            // AF1 is outside AF2-AF9 and must be refused, not extrapolated.
            RelativeLocationPredictorGCC.getAf29RelativeALLocations(ao, CCD_STRIP.AF1,
                SwsUtil.getSwsInfo(ao, CCD_STRIP.AF1), timesAndMus[0]);
            Assert.fail("AF1 accepted as reference");
        } catch (GaiaException e) {
            Assert.assertTrue(e.getMessage().contains("AF2-9"));
        }
    }
}
