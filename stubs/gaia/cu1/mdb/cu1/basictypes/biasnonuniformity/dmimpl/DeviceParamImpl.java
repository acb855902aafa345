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
    public void setCommonBaseline(CommonBaselineParam02[] commonBaseline) {
        this.commonBaseline = commonBaseline;
    }
    public void setFlushes(FlushParam02[] flushes) {
        this.flushes = flushes;
    }
    public void setGlitches(GlitchParam02[] glitches) {
        this.glitches = glitches;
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
    public void setAcMax(float acMax) {
        this.acMax = acMax;
    }
    public void setAcMin(float acMin) {
        this.acMin = acMin;
    }
    public void setAlMax(long alMax) {
        this.alMax = alMax;
    }
    public void setAlMin(long alMin) {
        this.alMin = alMin;
    }
    public void setBinningAc(byte binningAc) {
        this.binningAc = binningAc;
    }
    public void setBinningAl(byte binningAl) {
        this.binningAl = binningAl;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void setGain(float gain) {
        this.gain = gain;
    }
    public void setIsMeasured(boolean isMeasured) {
        this.isMeasured = isMeasured;
    }
    public void setIsNormalised(boolean isNormalised) {
        this.isNormalised = isNormalised;
    }
    public void setOrigin(String origin) {
        this.origin = origin;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
