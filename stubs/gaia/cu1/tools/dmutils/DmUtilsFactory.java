/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils;

import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtilsImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtilsImpl;
import gaia.cu1.tools.dmutils.raw.GateInfoPhotoDmUtils;
import gaia.cu1.tools.dmutils.raw.GateInfoPhotoDmUtilsImpl;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtilsImpl;

/** Hands out the (stateless, shared) decoders of the data-model records. */
public final class DmUtilsFactory {
    private static final DmUtilsFactory INSTANCE = new DmUtilsFactory();
    private final AstroElementaryDmUtils astroElementaryDmUtils = new AstroElementaryDmUtilsImpl();
    private final AstroObservationDmUtils astroObservationDmUtils = new AstroObservationDmUtilsImpl();
    private final GateInfoPhotoDmUtils gateInfoPhotoDmUtils = new GateInfoPhotoDmUtilsImpl();
    private final PhotoObservationDmUtils photoObservationDmUtils = new PhotoObservationDmUtilsImpl();
    private DmUtilsFactory() {
    }
    public static DmUtilsFactory getInstance() {
        return INSTANCE;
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
