/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservationVo;

public class PhotoObservationVoImpl extends PhotoObservationImpl implements PhotoObservationVo {
    private static final long serialVersionUID = 1L;
}
