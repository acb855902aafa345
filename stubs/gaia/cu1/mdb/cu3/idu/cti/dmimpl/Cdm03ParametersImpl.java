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
    public void setCaptureCrossSection(double p0) {
        this.captureCrossSection = p0;
    }
    public void setCaptureCrossSectionError(double p0) {
        this.captureCrossSectionError = p0;
    }
    public void setReleaseTimescale(double p0) {
        this.releaseTimescale = p0;
    }
    public void setReleaseTimescaleError(double p0) {
        this.releaseTimescaleError = p0;
    }
    public void setStartPositions(short[] p0) {
        this.startPositions = p0;
    }
    public void setTrapDensity(double[] p0) {
        this.trapDensity = p0;
    }
    public void setTrapDensityError(double[] p0) {
        this.trapDensityError = p0;
    }
}
