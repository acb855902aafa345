/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class CalibratorImpl extends GaiaRootImpl implements Calibrator {
    private static final long serialVersionUID = 1L;
    private short acColumn;
    private byte binningAc;
    private byte flags;
    private short freezeInterrupt;
    private byte nBraking;
    private short nFlush;
    private short nSamples;
    private int sequenceId;
    private float signal;
    private int tEnd;
    private int tStart;
    private long timeStamp;
    public short getAcColumn() {
        return acColumn;
    }
    public byte getBinningAc() {
        return binningAc;
    }
    public byte getFlags() {
        return flags;
    }
    public short getFreezeInterrupt() {
        return freezeInterrupt;
    }
    public byte getNBraking() {
        return nBraking;
    }
    public short getNFlush() {
        return nFlush;
    }
    public short getNSamples() {
        return nSamples;
    }
    public int getSequenceId() {
        return sequenceId;
    }
    public float getSignal() {
        return signal;
    }
    public int getTEnd() {
        return tEnd;
    }
    public int getTStart() {
        return tStart;
    }
    public long getTimeStamp() {
        return timeStamp;
    }
    public void setAcColumn(short acColumn) {
        this.acColumn = acColumn;
    }
    public void setBinningAc(byte binningAc) {
        this.binningAc = binningAc;
    }
    public void setFlags(byte flags) {
        this.flags = flags;
    }
    public void setFreezeInterrupt(short freezeInterrupt) {
        this.freezeInterrupt = freezeInterrupt;
    }
    public void setNBraking(byte nBraking) {
        this.nBraking = nBraking;
    }
    public void setNFlush(short nFlush) {
        this.nFlush = nFlush;
    }
    public void setNSamples(short nSamples) {
        this.nSamples = nSamples;
    }
    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }
    public void setSignal(float signal) {
        this.signal = signal;
    }
    public void setTEnd(int tEnd) {
        this.tEnd = tEnd;
    }
    public void setTStart(int tStart) {
        this.tStart = tStart;
    }
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
