/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogRVS;

public class ObjectLogRVSImpl extends BasicObservationImpl implements ObjectLogRVS {
    private static final long serialVersionUID = 1L;
}
