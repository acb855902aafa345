/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws.impl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.Af29C12AcDelta;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl.Af29C12AcDeltaImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.impl.CdbData;
import gaia.cu1.tools.satellite.calibration.data.impl.CdbData.Record;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsDataManager;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;

/**
 * Window strategies from the 'sws' records of the calibration database file; the AC trims of the AF2-AF9 windows
 * of classes 1 and 2 come from the Af29C12AcDelta version valid at the time.
 */
public class SwsDataManagerImpl implements SwsDataManager {

    public SwsDataManagerImpl() {
    }

    @Override
    public SwsInfo getSwsInfo(long af1Obmt, FOV fov, CCD_ROW row, CCD_STRIP strip, byte windowClass)
        throws GaiaException {
        return getSwsInfo(af1Obmt, fov, row, strip, windowClass, true);
    }

    @Override
    public SwsInfo getSwsInfo(long af1Obmt, FOV fov, CCD_ROW row, CCD_STRIP strip, byte windowClass,
        boolean isWide) throws GaiaException {
        INSTRUMENT inst = strip.getInstrument(row);
        if (inst == null || !(strip.isSm() || inst == INSTRUMENT.AF || strip.isXp())) {
            throw new GaiaException("No window strategy for " + row + " " + strip);
        }
        String strips = strip.isSm() ? "SM" : strip.isAf1() ? "AF1" : strip.isAf() ? "AF29" : "XP";
        boolean twoLayouts = strips.equals("AF29");
        Record used = find(strips, windowClass, twoLayouts ? (isWide ? "wide" : "narrow") : null);
        Record wide = twoLayouts ? find(strips, windowClass, "wide") : used;
        Record narrow = twoLayouts ? find(strips, windowClass, "narrow") : used;

        short[] acDelta = { 0, 0 };
        if (twoLayouts && windowClass > 0) {
            Af29C12AcDelta delta = GaiaFactory.getCdbDataManager().getVpuParameter(Af29C12AcDelta.class, row, af1Obmt,
                false);
            if (delta instanceof Af29C12AcDeltaImpl) {
                acDelta = ((Af29C12AcDeltaImpl) delta).getAcDelta().clone();
            }
        }
        int macro = strip.isXp() ? (strip.isBp() ? BasicParam.Satellite.BP.SWS_MACROSAMPLE
            : BasicParam.Satellite.RP.SWS_MACROSAMPLE) : 1;
        return new SwsInfoImpl(row, strip, windowClass, (int) used.getLong(3), (int) used.getLong(4),
            (int) used.getLong(5), (int) used.getLong(6), (int) used.getLong(7), (int) used.getLong(8),
            (int) used.getLong(9), (int) used.getLong(10), macro, alSamples(wide), alSamples(narrow), acDelta);
    }

    @Override
    public SwsInfo getTransitSwsInfo(long transitId, CCD_STRIP strip, byte windowClass) throws GaiaException {
        return getTransitSwsInfo(transitId, strip, windowClass, true);
    }

    @Override
    public SwsInfo getTransitSwsInfo(long transitId, CCD_STRIP strip, byte windowClass, boolean isWide)
        throws GaiaException {
        return getSwsInfo(TransitIdParser.getAf1Obmt(transitId, 0L), TransitIdParser.getFovEnum(transitId),
            TransitIdParser.getCcdRowEnum(transitId), strip, windowClass, isWide);
    }

    private static int alSamples(Record r) throws GaiaException {
        return (int) (r.getLong(3) / (r.getLong(7) * r.getLong(8)));
    }

    /** The record of a group of strips, window class and layout (any layout when null). */
    private static Record find(String strips, byte windowClass, String layout) throws GaiaException {
        for (Record r : CdbData.get().getRecords("sws")) {
            if (r.get(0).equals(strips) && r.getLong(1) == windowClass && (layout == null || r.get(2).equals(layout))) {
                return r;
            }
        }
        throw new GaiaException("No window strategy for " + strips + " window class " + windowClass
            + (layout == null ? "" : " (" + layout + ")") + " in " + CdbData.get().getPath());
    }
}
