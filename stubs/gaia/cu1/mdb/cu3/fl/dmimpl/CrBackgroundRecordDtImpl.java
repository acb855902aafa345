/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.RecordDtImpl;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordStatus;

public class CrBackgroundRecordDtImpl extends RecordDtImpl implements CrBackgroundRecordDt {
    private byte ccdRow;
    private byte ccdStrip;
    private float[] chargeReleaseLut;
    private int[] chargeReleaseLutCounts;
    private float[] chargeReleaseLutErrs;
    private float damageParam;
    private float damageParamErr;
    private float nominalInjectionLevel;
    private float releaseResponseGradient;
    private CrBackgroundRecordStatus status;
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public float[] getChargeReleaseLut() {
        return chargeReleaseLut;
    }
    public int[] getChargeReleaseLutCounts() {
        return chargeReleaseLutCounts;
    }
    public float[] getChargeReleaseLutErrs() {
        return chargeReleaseLutErrs;
    }
    public float getDamageParam() {
        return damageParam;
    }
    public float getDamageParamErr() {
        return damageParamErr;
    }
    public float getNominalInjectionLevel() {
        return nominalInjectionLevel;
    }
    public float getReleaseResponseGradient() {
        return releaseResponseGradient;
    }
    public CrBackgroundRecordStatus getStatus() {
        return status;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setDamageParam(float p0) {
        this.damageParam = p0;
    }
    public void setDamageParamErr(float p0) {
        this.damageParamErr = p0;
    }
    public void setReleaseResponseGradient(float p0) {
        this.releaseResponseGradient = p0;
    }
    public void setChargeReleaseLut(float[] p0) {
        this.chargeReleaseLut = p0;
    }
    public void setChargeReleaseLutCounts(int[] p0) {
        this.chargeReleaseLutCounts = p0;
    }
    public void setChargeReleaseLutErrs(float[] p0) {
        this.chargeReleaseLutErrs = p0;
    }
    public void setNominalInjectionLevel(float p0) {
        this.nominalInjectionLevel = p0;
    }
    public void setStatus(CrBackgroundRecordStatus p0) {
        this.status = p0;
    }
}
