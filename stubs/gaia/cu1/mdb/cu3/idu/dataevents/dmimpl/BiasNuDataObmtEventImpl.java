/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dataevents.dmimpl;

import gaia.cu1.mdb.cu3.id.dmimpl.DataObmtEventImpl;
import gaia.cu1.mdb.cu3.idu.dataevents.dm.BiasNuDataObmtEvent;

public class BiasNuDataObmtEventImpl extends DataObmtEventImpl implements BiasNuDataObmtEvent {
}
