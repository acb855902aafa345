/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dataevents.dm;

import gaia.cu1.mdb.cu3.id.dm.DataObmtEvent;

public interface ElsfDataObmtEvent extends DataObmtEvent {
}
