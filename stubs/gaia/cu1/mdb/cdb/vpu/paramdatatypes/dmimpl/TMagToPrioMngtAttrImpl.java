/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TMagToPrioMngtAttr;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Attributes of one on-board magnitude code: the SP1 (G) class. */
public class TMagToPrioMngtAttrImpl extends GaiaRootImpl implements TMagToPrioMngtAttr {
    private static final long serialVersionUID = 1L;
    private byte sp1Class;
    public byte getSp1Class() {
        return sp1Class;
    }
    public void setSp1Class(byte sp1Class) {
        this.sp1Class = sp1Class;
    }
}
