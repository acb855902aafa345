/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface ChargeInjection extends GaiaRoot {
    byte getCcdRow();
    byte getCcdStrip();
    long[] getCiTimes();
}
