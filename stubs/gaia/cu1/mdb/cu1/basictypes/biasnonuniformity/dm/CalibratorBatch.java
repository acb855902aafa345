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
    void setBinningAc(byte p0);
    void setBinningAl(byte p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setGain(float p0);
    void setNuCalibrators(Calibrator[] p0);
    void setTEnd(long p0);
    void setTStart(long p0);
}
