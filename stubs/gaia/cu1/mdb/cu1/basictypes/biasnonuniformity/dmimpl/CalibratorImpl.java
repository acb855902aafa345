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
    public void setAcColumn(short p0) {
        this.acColumn = p0;
    }
    public void setBinningAc(byte p0) {
        this.binningAc = p0;
    }
    public void setFlags(byte p0) {
        this.flags = p0;
    }
    public void setFreezeInterrupt(short p0) {
        this.freezeInterrupt = p0;
    }
    public void setNBraking(byte p0) {
        this.nBraking = p0;
    }
    public void setNFlush(short p0) {
        this.nFlush = p0;
    }
    public void setNSamples(short p0) {
        this.nSamples = p0;
    }
    public void setSequenceId(int p0) {
        this.sequenceId = p0;
    }
    public void setSignal(float p0) {
        this.signal = p0;
    }
    public void setTEnd(int p0) {
        this.tEnd = p0;
    }
    public void setTStart(int p0) {
        this.tStart = p0;
    }
    public void setTimeStamp(long p0) {
        this.timeStamp = p0;
    }
}
