/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TCiParam;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Charge-injection parameters of one strip: injected lines and the guaranteed minimum and maximum period [TDI]. */
public class TCiParamImpl extends GaiaRootImpl implements TCiParam {
    private static final long serialVersionUID = 1L;
    private short duration;
    private long minPeriod;
    private long maxPeriod;
    public short getDuration() {
        return duration;
    }
    public void setDuration(short duration) {
        this.duration = duration;
    }
    public long getMinPeriod() {
        return minPeriod;
    }
    public void setMinPeriod(long minPeriod) {
        this.minPeriod = minPeriod;
    }
    public long getMaxPeriod() {
        return maxPeriod;
    }
    public void setMaxPeriod(long maxPeriod) {
        this.maxPeriod = maxPeriod;
    }
}
