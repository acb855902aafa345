/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObsSpecialVo;

public class PhotoObsSpecialVoImpl extends PhotoObservationImpl implements PhotoObsSpecialVo {
    private static final long serialVersionUID = 1L;
}
