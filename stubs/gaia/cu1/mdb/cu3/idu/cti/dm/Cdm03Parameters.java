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
    void setCaptureCrossSection(double captureCrossSection);
    void setCaptureCrossSectionError(double captureCrossSectionError);
    void setReleaseTimescale(double releaseTimescale);
    void setReleaseTimescaleError(double releaseTimescaleError);
    void setStartPositions(short[] startPositions);
    void setTrapDensity(double[] trapDensity);
    void setTrapDensityError(double[] trapDensityError);
}
