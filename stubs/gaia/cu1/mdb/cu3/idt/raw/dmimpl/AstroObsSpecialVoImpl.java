/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObsSpecialVo;

public class AstroObsSpecialVoImpl extends AstroObservationImpl implements AstroObsSpecialVo {
    private static final long serialVersionUID = 1L;
}
