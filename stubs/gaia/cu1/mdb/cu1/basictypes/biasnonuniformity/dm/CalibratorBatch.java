/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface CalibratorBatch extends GaiaRoot {
    byte getBinningAc();
    byte getBinningAl();
    byte getCcdRow();
    byte getCcdStrip();
    float getGain();
    Calibrator[] getNuCalibrators();
    long getTEnd();
    long getTStart();
    void setBinningAc(byte binningAc);
    void setBinningAl(byte binningAl);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setGain(float gain);
    void setNuCalibrators(Calibrator[] nuCalibrators);
    void setTEnd(long tEnd);
    void setTStart(long tStart);
}
