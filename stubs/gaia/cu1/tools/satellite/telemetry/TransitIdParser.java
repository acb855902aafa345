/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.FOV;

public class TransitIdParser implements java.io.Serializable {
    public static long generateTransitId(long p0, byte p1, byte p2, short p3) {
        throw new UnsupportedOperationException("not yet");
    }
    public static short getAf1AcCoord(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static long getAf1Obmt(AstroObservation p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static long getAf1Obmt(PhotoObservation p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static long getAf1Obmt(long p0, long p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getAf1Obmt50(AstroObservation p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static byte getCcdRow(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_ROW getCcdRowEnum(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static FOV getFovEnum(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static byte getFovId(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
