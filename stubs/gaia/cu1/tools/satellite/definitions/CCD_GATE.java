/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

import gaia.cu1.params.BasicParam;

/**
 * TDI gates of a CCD. The gate number is the index (NOGATE = 0, GATEn = n); the gate length is the number of
 * light-sensitive TDI lines that integrate when the gate is active (the nominal Gaia gate scheme: 2^n lines for
 * gates 1 to 11, 2900 for gate 12, and with no gate all light-sensitive lines of the 4500 of a CCD).
 */
public enum CCD_GATE {
    NOGATE(4500 - BasicParam.Satellite.CCD_TDILINE_BLOCKED.length),
    GATE1(2), GATE2(4), GATE3(8), GATE4(16), GATE5(32), GATE6(64), GATE7(128), GATE8(256), GATE9(512),
    GATE10(1024), GATE11(2048), GATE12(2900);

    private final int gateLength;

    CCD_GATE(int gateLength) {
        this.gateLength = gateLength;
    }

    /** Gate from a gate command code; the on-board command carries the gate number. */
    public static CCD_GATE get(int gateCommand) {
        return getCcdGate(gateCommand);
    }

    /** Gate from its number 0..12. */
    public static CCD_GATE getCcdGate(int gateNumber) {
        if (gateNumber < 0 || gateNumber >= values().length) {
            throw new IllegalArgumentException("No CCD gate number " + gateNumber);
        }
        return values()[gateNumber];
    }

    /**
     * Fiducial TDI line: the middle of the integrating lines, counted from the serial register with the blocked
     * lines next to the register first.
     */
    public double getFiducialLine() {
        return BasicParam.Satellite.CCD_TDILINE_BLOCKED.length + 0.5 * gateLength;
    }

    /** Time [ns] a charge packet takes from the fiducial line to the serial register. */
    public double getFiducialLineAsNanoSecs() {
        return getFiducialLine() * BasicParam.Satellite.CCD_TDIPERIOD * 1e6;
    }

    public int getGateLength() {
        return gateLength;
    }

    public byte getGateNumber() {
        return (byte) ordinal();
    }

    /** Integration time [s]: gate length times the TDI period. */
    public double getIntegrationTimeAsSecs() {
        return gateLength * BasicParam.Satellite.CCD_TDIPERIOD * 1e-3;
    }
}
