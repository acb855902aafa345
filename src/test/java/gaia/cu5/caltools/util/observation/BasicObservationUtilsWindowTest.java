package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PhotoObservationImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * Window coordinates and the CCD-edge flag of astrometric and photometric observations made here. AL: an
 * AF window is centred on AF1 TDI + AL phasing of the strip (a narrow AF1 window moved by its centring - 3); an XP
 * window starts 28 lines before AF1 TDI + dynamic AL shift - (XP offset + shift) mod 4 + AL phasing, 60 lines long.
 * AC: 12 pixels around the window AC centre decoded from the coded offset to the AF1 AC coordinate.
 */
public class BasicObservationUtilsWindowTest extends CalibrationToolsTestCase {

    /**
     * All calibrations in this test are read at this one time.
     */
    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(1200.5);

    private static long transitId(int af1Ac) {
        // FOV index 1 and row 3 give the ROW3 FOV2 transits read against ROW3 calibrations below.
        return TransitIdParser.generateTransitId(T0 / 50, (byte) 1, (byte) 3, (short) af1Ac);
    }

    /** A 1D (G class 2) astrometric observation of ROW3 FOV2; AF4 coded AC offset 7, narrow except AF5. */
    private static AstroObservationImpl astro(int af1Ac) {
        AstroObservationImpl ao = new AstroObservationImpl();
        ao.setTransitId(transitId(af1Ac));
        // Low 6 bits of the same 50 ns count used in the transit id.
        ao.setResRefTime((short) ((T0 / 50) & 63));
        ao.setGClass((byte) 2);
        // Moves the narrow AF1 window by 5 - 3 = 2 lines.
        ao.setAf1Centring((byte) 5);
        byte[] acWinCoord = new byte[10];
        acWinCoord[CCD_STRIP.AF4.getSmAfIndex()] = 7;
        ao.setAcWinCoord(acWinCoord);
        byte[] flags = new byte[10];
        flags[CCD_STRIP.AF5.getSmAfIndex()] = AstroObservationDmUtils.ACQ_WIDE_WINDOW;
        ao.setCcdAcqFlags(flags);
        return ao;
    }

    @Test
    public void windowCoordinates() throws GaiaException {
        CdbDataManager cdb = GaiaFactory.getCdbDataManager();
        long af1Tdi = T0 / Params.TDI_TO_NANOSEC;
        AstroObservationImpl ao = astro(1000);

        // AF1, narrow: 18 acquired lines around the AF1 TDI, moved by the centring 5 - 3
        Assert.assertArrayEquals(new long[] { af1Tdi - 9 + 2, af1Tdi + 8 + 2 },
                BasicObservationUtils.getWindowAlCoords(ao, CCD_STRIP.AF1, SamplingStrategy.ACQUIRED));
        // AF4 transmits the 12 middle lines (narrow), AF5 all 18 (wide)
        long af4 = af1Tdi + cdb.getAlPhasingOffset(CCD_ROW.ROW3, CCD_STRIP.AF4, T0);
        // Twelve lines, from -6 to +5 around the centre.
        Assert.assertArrayEquals(new long[] { af4 - 6, af4 + 5 },
                BasicObservationUtils.getWindowAlCoords(ao, CCD_STRIP.AF4, SamplingStrategy.TRANSMITTED));
        long af5 = af1Tdi + cdb.getAlPhasingOffset(CCD_ROW.ROW3, CCD_STRIP.AF5, T0);
        // Eighteen lines, from -9 to +8 around the centre.
        Assert.assertArrayEquals(new long[] { af5 - 9, af5 + 8 },
                BasicObservationUtils.getWindowAlCoords(ao, CCD_STRIP.AF5, SamplingStrategy.TRANSMITTED));

        // AC centre of a 1D AF2-AF9 window: AF1 AC + coded offset - 5
        short centre = 1000 + 7 - 5;
        // With centre 1002 the window runs from 996 to 1007.
        Assert.assertArrayEquals(new short[] { (short) (centre - 6), (short) (centre + 5) },
                BasicObservationUtils.getWindowAcCoords(ao, CCD_STRIP.AF4));
        Assert.assertFalse(AstroObservationUtils.isWindowAtCcdEdge(ao, CCD_STRIP.AF4));
        // 1975 + 2 + 5 > 1979: the window runs over the last light-sensitive column
        Assert.assertTrue(AstroObservationUtils.isWindowAtCcdEdge(astro(1975), CCD_STRIP.AF4));

        // BP of a G class 1 photometric observation, XP offset 3, coded AC 20
        PhotoObservationImpl po = new PhotoObservationImpl();
        po.setTransitId(transitId(600));
        po.setResRefTime((short) ((T0 / 50) & 63));
        po.setGClass((byte) 1);
        po.setXpOffset((byte) 3);
        po.setBpAcWinCoord((short) 20);
        // Dynamic AL shift at FOV index 1 and AF1 AC 600.
        short dyn = cdb.getVpuParameter(DynAlShift.class, CCD_ROW.ROW3, T0, true).getDynAlShift()[1][0][600];
        // E.g. with dyn 5, (3 + 5) % 4 = 0 and the window starts at AF1 TDI + 5 + phasing - 28.
        long bp = af1Tdi + dyn - (3 + dyn) % 4 + cdb.getAlPhasingOffset(CCD_ROW.ROW3, CCD_STRIP.BP, T0) - 28;
        Assert.assertArrayEquals(new long[] { bp, bp + 59 },
                BasicObservationUtils.getWindowAlCoords(po, CCD_STRIP.BP, SamplingStrategy.ACQUIRED));
        // 600 + 20 - 6 + 1 = 615, so the window runs from 609 to 620.
        short bpCentre = 600 + 20 - 6 + 1;
        Assert.assertArrayEquals(new short[] { (short) (bpCentre - 6), (short) (bpCentre + 5) },
                BasicObservationUtils.getWindowAcCoords(po, CCD_STRIP.BP));
    }

    @Test(expected = CalibrationToolsInvalidDataException.class)
    public void astrometricObservationHasNoXpWindow() {
        // RP is an XP strip, and an astrometric observation has only SM and AF windows.
        BasicObservationUtils.getWindowAcCenter(astro(1000), CCD_STRIP.RP);
    }
}
