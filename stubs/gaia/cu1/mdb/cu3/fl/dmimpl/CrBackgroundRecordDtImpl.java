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
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setDamageParam(float damageParam) {
        this.damageParam = damageParam;
    }
    public void setDamageParamErr(float damageParamErr) {
        this.damageParamErr = damageParamErr;
    }
    public void setReleaseResponseGradient(float releaseResponseGradient) {
        this.releaseResponseGradient = releaseResponseGradient;
    }
    public void setChargeReleaseLut(float[] chargeReleaseLut) {
        this.chargeReleaseLut = chargeReleaseLut;
    }
    public void setChargeReleaseLutErrs(float[] chargeReleaseLutErrs) {
        this.chargeReleaseLutErrs = chargeReleaseLutErrs;
    }
    public void setNominalInjectionLevel(float nominalInjectionLevel) {
        this.nominalInjectionLevel = nominalInjectionLevel;
    }
    public void setStatus(CrBackgroundRecordStatus status) {
        this.status = status;
    }
}
