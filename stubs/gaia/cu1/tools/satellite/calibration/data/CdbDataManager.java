/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.calibration.data;

import gaia.cu1.mdb.cdb.fpa.dm.PemMode;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import java.util.ArrayList;

/**
 * Calibration database access: FPA gains, AL phasing, permanent gates and the versions of the VPU parameters of
 * each CCD row by OBMT [ns]. The implementation is impl.CdbDataManagerImpl.
 */
public interface CdbDataManager {
    /** AL phasing [TDI] of a strip: its TDI count at a transit less the AF1 TDI count. */
    long getAlPhasingOffset(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException;
    /** TDI offset between a VPU sample of the strip and the AC shift it uses. */
    long getAlgoPhasingAcShift(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException;
    /** Video-chain gain [LSB/e-] of a device. */
    double getFpaGain(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException;
    /** Video-chain gain [LSB/e-] of an RVS device in a PEM mode. */
    double getFpaGainRvs(CCD_ROW row, CCD_STRIP strip, PemMode mode, long obmt) throws GaiaException;
    /** The permanently active gate of a device (the shortest if several), NOGATE if none. */
    CCD_GATE getPermanentGate(CCD_ROW row, CCD_STRIP strip, long obmt) throws GaiaException;
    String getVoPatternName(VoDefinition voDefinition) throws GaiaException;
    /** Version of a VPU parameter of the row valid at the OBMT; GaiaException if there is none. */
    <T extends gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter> T getVpuParameter(Class<T> type, CCD_ROW row, long obmt) throws GaiaException;
    /** All versions of a VPU parameter of the row valid at some time within [startObmt, endObmt], in time order. */
    <T extends gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter> ArrayList<T> getVpuParameter(Class<T> type, CCD_ROW row, long startObmt, long endObmt) throws GaiaException;
    /** Version valid at the OBMT; if there is none, GaiaException when mustExist is true, else null. */
    <T extends gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter> T getVpuParameter(Class<T> type, CCD_ROW row, long obmt, boolean mustExist) throws GaiaException;
}
