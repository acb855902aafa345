/*
 * Holds the five fields that pick an ELSF solution: CCD row, strip and gate, field of view, and
 * window class, with plain getters and setters plus equals, hashCode and toString over all five. A
 * fresh instance has null object fields and winClass 0, so two fresh keys are equal and hash
 * alike.
 */
package gaia.cu5.caltools.elsf.dmimpl;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;

public class ElsfSolutionKeyImpl implements ElsfSolutionKey {
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    private FOV fov;
    private byte winClass;
    private CCD_GATE ccdGate;

    @Override
    public CCD_GATE getCcdGate() {
        return ccdGate;
    }

    @Override
    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    @Override
    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    @Override
    public FOV getSolutionKeyFoV() {
        return fov;
    }

    @Override
    public byte getWinClass() {
        return winClass;
    }

    @Override
    public void setCcdGate(CCD_GATE ccdGate) {
        this.ccdGate = ccdGate;

    }

    @Override
    public void setCcdRow(CCD_ROW ccdRow) {
        this.ccdRow = ccdRow;

    }

    @Override
    public void setCcdStrip(CCD_STRIP ccd) {
        this.ccdStrip = ccd;

    }

    @Override
    public void setSolutionKeyFoV(FOV fovObj) {
        this.fov = fovObj;

    }

    @Override
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Null fields contribute 0, so a key with unset fields still hashes without a
        // NullPointerException.
        result = prime * result + ((ccdGate == null) ? 0 : ccdGate.hashCode());
        result = prime * result + ((ccdRow == null) ? 0 : ccdRow.hashCode());
        result = prime * result + ((ccdStrip == null) ? 0 : ccdStrip.hashCode());
        result = prime * result + ((fov == null) ? 0 : fov.hashCode());
        result = prime * result + winClass;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ElsfSolutionKeyImpl)) {
            return false;
        }

        ElsfSolutionKeyImpl other = (ElsfSolutionKeyImpl) obj;

        // Object fields are compared by reference with != rather than equals(), so keys match only
        // when they hold the same instances; identical references also give identical hash
        // contributions, keeping hashCode consistent.
        if (ccdGate != other.ccdGate) {
            return false;
        }

        if (ccdRow != other.ccdRow) {
            return false;
        }

        if (ccdStrip != other.ccdStrip) {
            return false;
        }

        if (fov != other.fov) {
            return false;
        }

        if (winClass != other.winClass) {
            return false;
        }

        return true;

    }

    @Override
    public String toString() {

        // Lists every field, nulls printing as "null", which makes unset parts of a key visible in
        // logs.
        return "ElsfSolutionKeyImpl [ccdRow=" + ccdRow + ", ccdStrip=" + ccdStrip + ", fov=" + fov + ", winClass="
                + winClass + ", ccdGate=" + ccdGate + "]";

    }
}
