/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface Cdm03Parameters extends GaiaRoot {
    double getCaptureCrossSection();
    double getCaptureCrossSectionError();
    double getReleaseTimescale();
    double getReleaseTimescaleError();
    short[] getStartPositions();
    double[] getTrapDensity();
    double[] getTrapDensityError();
    void setCaptureCrossSection(double p0);
    void setCaptureCrossSectionError(double p0);
    void setReleaseTimescale(double p0);
    void setReleaseTimescaleError(double p0);
    void setStartPositions(short[] p0);
    void setTrapDensity(double[] p0);
    void setTrapDensityError(double[] p0);
}
