/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.calibration.data;

import gaia.cu1.mdb.cdb.fpa.dm.PemMode;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import java.util.ArrayList;

public interface CdbDataManager {
    long getAlPhasingOffset(CCD_ROW p0, CCD_STRIP p1, long p2);
    long getAlgoPhasingAcShift(CCD_ROW p0, CCD_STRIP p1, long p2);
    double getFpaGain(CCD_ROW p0, CCD_STRIP p1, long p2) throws GaiaException;
    double getFpaGainRvs(CCD_ROW p0, CCD_STRIP p1, PemMode p2, long p3);
    CCD_GATE getPermanentGate(CCD_ROW p0, CCD_STRIP p1, long p2);
    String getVoPatternName(VoDefinition p0);
    <T extends gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter> T getVpuParameter(Class<T> p0, CCD_ROW p1, long p2) throws GaiaException;
    <T extends gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter> ArrayList<T> getVpuParameter(Class<T> p0, CCD_ROW p1, long p2, long p3) throws GaiaException;
    <T extends gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter> T getVpuParameter(Class<T> p0, CCD_ROW p1, long p2, boolean p3) throws GaiaException;
}
