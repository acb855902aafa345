/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;

/** Decodes the gates of a {@link GateInfoPhoto}: one gate number per AL line from two packed lines a byte. */
public interface GateInfoPhotoDmUtils {
    byte[] getBpGateSampleMask(GateInfoPhoto gateInfo);
    byte[] getRpGateSampleMask(GateInfoPhoto gateInfo);
}
