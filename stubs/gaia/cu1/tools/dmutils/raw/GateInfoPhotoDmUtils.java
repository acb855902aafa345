/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;

public interface GateInfoPhotoDmUtils {
    byte[] getBpGateSampleMask(GateInfoPhoto p0);
    byte[] getRpGateSampleMask(GateInfoPhoto p0);
}
