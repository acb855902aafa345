/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.tools.dmutils.WindowDecoding;

/** The decoder of {@link GateInfoPhoto} gates (high nibble first, as for GateInfoAstro). */
public class GateInfoPhotoDmUtilsImpl implements GateInfoPhotoDmUtils, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public byte[] getBpGateSampleMask(final GateInfoPhoto gateInfo) {
        return WindowDecoding.unpackGates(gateInfo.getBpGate());
    }

    public byte[] getRpGateSampleMask(final GateInfoPhoto gateInfo) {
        return WindowDecoding.unpackGates(gateInfo.getRpGate());
    }
}
