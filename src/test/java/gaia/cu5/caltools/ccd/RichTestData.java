package gaia.cu5.caltools.ccd;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;

/**
 * RICH calibrators for the CCD tests: ungated windows of virtual objects (FOV4, whose windows do not
 * move over the CCD), as the dark-signal, CI and charge-release fits take them.
 */
public final class RichTestData {

    private RichTestData() {
    }

    /** Transit id of a virtual object with the given AF1 OBMT [ns], CCD row and AF1 AC coordinate. */
    public static long voTransitId(long af1ObmtNs, CCD_ROW row, int af1Ac) {
        // Integer division by 50 truncates: OBMTs of 1000049 ns and 1000000 ns give the same id.
        return TransitIdParser.generateTransitId(af1ObmtNs / 50, (byte) 3, row.getCcdRowNumber(), (short) af1Ac);
    }

    /** Ungated calibrator; samples AL-major [ADU], one per AL line for a 1D window. */
    public static RICHCalibrator calibrator(long transitId, CCD_STRIP strip, int acStart, int alSize,
        int firstLineNum, float[] samplesAdu) {
        RICHCalibrator cal = new RICHCalibrator();
        cal.setTransitId(transitId);
        cal.setCcdStrip(strip);
        cal.setWinAcStart((short) acStart);
        // The AL size is narrowed to a byte, and the AC start and first line to shorts; larger
        // values wrap.
        cal.setAlSize((byte) alSize);
        cal.setFirstLineNum((short) firstLineNum);
        cal.setDebiasedSamplesAdu(samplesAdu);
        // Every calibrator made here is ungated.
        cal.setCentralLineGate(CCD_GATE.NOGATE);
        return cal;
    }
}
