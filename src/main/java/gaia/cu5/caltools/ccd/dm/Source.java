package gaia.cu5.caltools.ccd.dm;

import gaia.cu5.caltools.ccd.algo.SourceClassification;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is meant to help at source detection by grouping samples that might contain a source
 * that could generate an observed window (an {@link ObservationWindow} or a window in short).
 */
public class Source implements Comparable<Source> {

    /**
     * The {@link Sample}s constituting this source.
     */
    private final List<Sample> samples = new LinkedList<>();

    // Information that is set from the Observation at which the Source is related.
    private int alSampleSize;
    /**
     * Geometry fields stay 0 when the no-argument constructor is used.
     */
    private int acSampleSize;
    private int alWinSize;
    private int acWinSize;

    // Information that is set at source classification.
    private SourceClassification.Type type = SourceClassification.Type.UNKNOWN;
    private double flux;
    private double peakFlux;
    private double fluxRatio;
    /**
     * Stays null until setEigenvalues is called.
     */
    private double[] eigs = null;
    private double orientation;

    public Source() {
    }

    public Source(final int alSampleSize, final int acSampleSize, final int alWinSize, final int acWinSize) {
        this.alSampleSize = alSampleSize;
        this.acSampleSize = acSampleSize;
        this.alWinSize = alWinSize;
        this.acWinSize = acWinSize;
    }

    /**
     * Returns the live list, so callers add samples to this source directly.
     */
    public List<Sample> getSamples() {
        return samples;
    }

    public int getAlSampleSize() {
        return alSampleSize;
    }

    public int getAcSampleSize() {
        return acSampleSize;
    }

    public int getAlWinSize() {
        return alWinSize;
    }

    public int getAcWinSize() {
        return acWinSize;
    }

    /**
     * True when either window dimension is exactly 1; with the no-argument constructor both are 0,
     * so this is false.
     */
    public boolean getIs1D() {
        return alWinSize == 1 || acWinSize == 1;
    }

    public double getFlux() {
        return flux;
    }

    public void setFlux(final double flux) {
        this.flux = flux;
    }

    public double getPeakFlux() {
        return peakFlux;
    }

    public void setPeakFlux(final double peakFlux) {
        this.peakFlux = peakFlux;
    }

    public double getFluxRatio() {
        return fluxRatio;
    }

    public void setFluxRatio(final double fluxRatio) {
        this.fluxRatio = fluxRatio;
    }

    public double[] getEigenvalues() {
        return eigs;
    }

    public void setEigenvalues(final double[] evs) {
        this.eigs = evs;
    }

    public double getOrientation() {
        return orientation;
    }

    public void setOrientation(final double orientation) {
        this.orientation = orientation;
    }

    public SourceClassification.Type getType() {
        return type;
    }

    public void setType(final SourceClassification.Type type) {
        this.type = type;
    }

    /**
     * Orders by descending flux, so sorting puts the brightest source first: flux 5.0 sorts before
     * 2.0. NaN flux compares equal to everything.
     */
    @Override
    public int compareTo(final Source that) {
        if (this.flux < that.flux) {
            return 1;
        } else if (this.flux > that.flux) {
            return -1;
        } else {
            return 0;
        }
    }
}
