/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils;

import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.dmutils.raw.GateInfoPhotoDmUtils;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;

public class DmUtilsFactory implements java.io.Serializable {
    private AstroElementaryDmUtils astroElementaryDmUtils;
    private AstroObservationDmUtils astroObservationDmUtils;
    private GateInfoPhotoDmUtils gateInfoPhotoDmUtils;
    private PhotoObservationDmUtils photoObservationDmUtils;
    public static DmUtilsFactory getInstance() {
        throw new UnsupportedOperationException("not yet");
    }
    public AstroElementaryDmUtils getAstroElementaryDmUtils() {
        return astroElementaryDmUtils;
    }
    public AstroObservationDmUtils getAstroObservationDmUtils() {
        return astroObservationDmUtils;
    }
    public GateInfoPhotoDmUtils getGateInfoPhotoDmUtils() {
        return gateInfoPhotoDmUtils;
    }
    public PhotoObservationDmUtils getPhotoObservationDmUtils() {
        return photoObservationDmUtils;
    }
}
