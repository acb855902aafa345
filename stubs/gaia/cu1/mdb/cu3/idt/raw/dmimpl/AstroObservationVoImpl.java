/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo;

public class AstroObservationVoImpl extends AstroObservationImpl implements AstroObservationVo {
    private static final long serialVersionUID = 1L;
}
