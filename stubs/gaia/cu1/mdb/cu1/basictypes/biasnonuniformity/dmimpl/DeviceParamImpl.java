/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/**
 * Common part of the device parameters: the device, its ranges and the model-02 common-baseline, flush and glitch
 * parameters that versions 02 and 03 both hold (abstract: DeviceParam itself has no implementation to make).
 */
public abstract class DeviceParamImpl extends GaiaRootImpl implements DeviceParam {
    private static final long serialVersionUID = 1L;
    private CommonBaselineParam02[] commonBaseline;
    private FlushParam02[] flushes;
    private GlitchParam02[] glitches;
    private float acMax;
    private float acMin;
    private long alMax;
    private long alMin;
    private byte binningAc;
    private byte binningAl;
    private byte ccdRow;
    private byte ccdStrip;
    private long creationDate;
    private long endTime;
    private float gain;
    private boolean isMeasured;
    private boolean isNormalised;
    private String origin;
    private long startTime;
    public CommonBaselineParam02[] getCommonBaseline() {
        return commonBaseline;
    }
    public FlushParam02[] getFlushes() {
        return flushes;
    }
    public GlitchParam02[] getGlitches() {
        return glitches;
    }
    public void setCommonBaseline(CommonBaselineParam02[] p0) {
        this.commonBaseline = p0;
    }
    public void setFlushes(FlushParam02[] p0) {
        this.flushes = p0;
    }
    public void setGlitches(GlitchParam02[] p0) {
        this.glitches = p0;
    }
    public float getAcMax() {
        return acMax;
    }
    public float getAcMin() {
        return acMin;
    }
    public long getAlMax() {
        return alMax;
    }
    public long getAlMin() {
        return alMin;
    }
    public byte getBinningAc() {
        return binningAc;
    }
    public byte getBinningAl() {
        return binningAl;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public long getCreationDate() {
        return creationDate;
    }
    public long getEndTime() {
        return endTime;
    }
    public float getGain() {
        return gain;
    }
    public boolean getIsMeasured() {
        return isMeasured;
    }
    public boolean getIsNormalised() {
        return isNormalised;
    }
    public String getOrigin() {
        return origin;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setAcMax(float p0) {
        this.acMax = p0;
    }
    public void setAcMin(float p0) {
        this.acMin = p0;
    }
    public void setAlMax(long p0) {
        this.alMax = p0;
    }
    public void setAlMin(long p0) {
        this.alMin = p0;
    }
    public void setBinningAc(byte p0) {
        this.binningAc = p0;
    }
    public void setBinningAl(byte p0) {
        this.binningAl = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setCreationDate(long p0) {
        this.creationDate = p0;
    }
    public void setEndTime(long p0) {
        this.endTime = p0;
    }
    public void setGain(float p0) {
        this.gain = p0;
    }
    public void setIsMeasured(boolean p0) {
        this.isMeasured = p0;
    }
    public void setIsNormalised(boolean p0) {
        this.isNormalised = p0;
    }
    public void setOrigin(String p0) {
        this.origin = p0;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
}
