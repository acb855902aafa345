/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dmimpl;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class Cdm03ParametersImpl extends GaiaRootImpl implements Cdm03Parameters {
    private double captureCrossSection;
    private double captureCrossSectionError;
    private double releaseTimescale;
    private double releaseTimescaleError;
    private short[] startPositions;
    private double[] trapDensity;
    private double[] trapDensityError;
    public double getCaptureCrossSection() {
        return captureCrossSection;
    }
    public double getCaptureCrossSectionError() {
        return captureCrossSectionError;
    }
    public double getReleaseTimescale() {
        return releaseTimescale;
    }
    public double getReleaseTimescaleError() {
        return releaseTimescaleError;
    }
    public short[] getStartPositions() {
        return startPositions;
    }
    public double[] getTrapDensity() {
        return trapDensity;
    }
    public double[] getTrapDensityError() {
        return trapDensityError;
    }
    public void setCaptureCrossSection(double captureCrossSection) {
        this.captureCrossSection = captureCrossSection;
    }
    public void setCaptureCrossSectionError(double captureCrossSectionError) {
        this.captureCrossSectionError = captureCrossSectionError;
    }
    public void setReleaseTimescale(double releaseTimescale) {
        this.releaseTimescale = releaseTimescale;
    }
    public void setReleaseTimescaleError(double releaseTimescaleError) {
        this.releaseTimescaleError = releaseTimescaleError;
    }
    public void setStartPositions(short[] startPositions) {
        this.startPositions = startPositions;
    }
    public void setTrapDensity(double[] trapDensity) {
        this.trapDensity = trapDensity;
    }
    public void setTrapDensityError(double[] trapDensityError) {
        this.trapDensityError = trapDensityError;
    }
}
