/*
 * Makes a group of sources in one window look like a single source with one set of fit parameters.
 * The primary source takes the AL/AC location and flux as given, and each other source gets the
 * primary value plus a fixed relative offset, or times a fixed flux ratio. Setters fan these
 * values out by source index to the wrapped multi-source modeller. Model, variance, update and
 * background calls go straight to it, while derivatives and covariance are summed over the
 * sources.
 */
package gaia.cu5.caltools.model.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;

import java.util.Arrays;

/**
 *
 * Helper class for IPD window modeller with "system sources". It wraps a
 * {@link MultiSrcWindowDerivsModellerIPD} whose secondary sources are located and scaled
 * relative to the primary source.
 *
 */
public class WindowModellerIPDSystem implements WindowModellerIPD {

    private final MultiSrcWindowDerivsModellerIPD winModeller;
    /**
     * Element k of each relative array applies to source k+1, since source 0 is the primary, so
     * each array needs at least numSources-1 entries.
     */
    private final float[] relAlLocs;
    private final float[] relAcLocs;
    private final float[] relFluxes;
    private final int numSources;
    /**
     * Row stride in the wrapped derivative matrix: parameter p of source s is in row
     * s*paramPerSource + p, and the background is not included.
     */
    private final int paramPerSource;
    private final boolean fitLocalBackground;
    /**
     * Per-source parameters plus one background row, e.g. 2D with local background fitting gives
     * 3+1=4 rows.
     */
    private int numParam;
    private final int numSamples;
    private final boolean is1D;

    public WindowModellerIPDSystem(MultiSrcWindowDerivsModellerIPD winModeller,
            float[] relAlLocs, float[] relAcLocs, float[] relFluxes) {

        this.winModeller = winModeller;
        this.relAlLocs = relAlLocs;
        this.relAcLocs = relAcLocs;
        this.relFluxes = relFluxes;

        numSources = this.winModeller.getSrcWinModellers().length;
        final SwsInfo swsInfo = this.winModeller.getSwsInfo();
        numSamples = swsInfo.getTotalSamples();
        is1D = swsInfo.is1D();

        paramPerSource = this.winModeller.getParamPerSource();
        fitLocalBackground = this.winModeller.isFitLocalBackground();

        numParam = paramPerSource;
        if (fitLocalBackground) {
            numParam++;
        }
    }

    @Override
    public void setSubWindow(int subWindowALOffset, int subWindowALLength) {

        // Every source gets the same sub-window, so all per-source models cover the same AL range.
        for (WindowModellerIPDSingle srcWinModeller : winModeller.getSrcWinModellers()) {
            srcWinModeller.setSubWindow(subWindowALOffset, subWindowALLength);
        }
    }

    /**
     * AC offsets apply as in setALLocation, e.g. acLoc 10.0 with relAcLocs[0]=1.5 puts source 1 at
     * 11.5.
     */
    @Override
    public void setACLocation(double acLoc) {

        // Primary source
        winModeller.setACLocation(0, acLoc);

        // Other sources
        for (int srcIdx = 1; srcIdx < numSources; ++srcIdx) {
            // Offset relative to the primary source
            winModeller.setACLocation(srcIdx, acLoc + relAcLocs[srcIdx - 1]);
        }

    }

    @Override
    public void setALLocation(double alLoc) throws GaiaException {

        // Primary source
        winModeller.setALLocation(0, alLoc);

        // Other sources
        for (int srcIdx = 1; srcIdx < numSources; ++srcIdx) {
            // Offset relative to the primary source
            winModeller.setALLocation(srcIdx, alLoc + relAlLocs[srcIdx - 1]);

        }

    }

    /**
     * Flux is scaled rather than offset, e.g. 1000 electrons with relFluxes[0]=0.2 gives source 1
     * 200 electrons.
     */
    @Override
    public void setSrcElectrons(double srcElectrons) {

        // Primary source
        winModeller.setSrcElectrons(0, srcElectrons);

        // Other sources
        for (int srcIdx = 1; srcIdx < numSources; ++srcIdx) {
            // Scaled by the flux relative to the primary source
            winModeller.setSrcElectrons(srcIdx, srcElectrons * relFluxes[srcIdx - 1]);
        }
    }

    @Override
    public String[] getParameterNames() {
        // The first source modeller's names share the layout of the combined parameters, including
        // the background name when it is fitted.
        return winModeller.getSrcWinModellers()[0].getParameterNames();
    }

    @Override
    public double[][] getSampleModelDerivatives() {
        final double[][] multiSrcDerivs = winModeller.getSampleModelDerivatives();

        // Sum over all the sources, applying the appropriate flux ratio
        // to the flux derivative

        final double[][] sampleModelDerivs = new double[numParam][numSamples];
        // Each source's location moves one-to-one with the primary's, so its location derivatives
        // add unscaled. Its flux is relFlux times the primary flux, so the chain rule scales its
        // flux derivative by relFlux.
        for (int srcIdx = 0; srcIdx < numSources; ++srcIdx) {
            final double relFlux = srcIdx == 0 ? 1 : relFluxes[srcIdx - 1];
            for (int sampleIdx = 0; sampleIdx < numSamples; ++sampleIdx) {

                // AL location
                final double srcAlLocDeriv = multiSrcDerivs[srcIdx * paramPerSource][sampleIdx];
                // Non-finite values, such as the NaN set for masked samples, are skipped so that
                // one source's mask does not blank the sum; a sample masked for every source ends
                // up 0.
                if (Double.isFinite(srcAlLocDeriv)) {
                    sampleModelDerivs[0][sampleIdx] += srcAlLocDeriv;
                }
                if (is1D) {
                    // source flux: 1D
                    final double srcCountsDeriv = relFlux
                            * multiSrcDerivs[srcIdx * paramPerSource + 1][sampleIdx];
                    if (Double.isFinite(srcCountsDeriv)) {
                        sampleModelDerivs[1][sampleIdx] += srcCountsDeriv;
                    }
                } else {
                    // AC location: 2D
                    final double srcAcLocDeriv = multiSrcDerivs[srcIdx * paramPerSource + 1][sampleIdx];
                    if (Double.isFinite(srcAcLocDeriv)) {
                        sampleModelDerivs[1][sampleIdx] += srcAcLocDeriv;
                    }

                    // Source flux: 2D
                    final double srcCountsDeriv = relFlux
                            * multiSrcDerivs[srcIdx * paramPerSource + 2][sampleIdx];
                    if (Double.isFinite(srcCountsDeriv)) {
                        sampleModelDerivs[2][sampleIdx] += srcCountsDeriv;
                    }

                }
            }
        }
        // A shared additive background has derivative 1 at every sample, so the wrapped modeller's
        // background rows are never read.
        if (fitLocalBackground) {
            Arrays.fill(sampleModelDerivs[numParam - 1], 1);
        }
        return sampleModelDerivs;
    }

    @Override
    public double[] getSampleModel() {
        return winModeller.getSampleModel();
    }

    @Override
    public double[] getSampleModelVariance() {
        return winModeller.getSampleModelVariance();
    }

    @Override
    public void update(boolean withVariance, boolean includeCalibrationErrors) {
        winModeller.update(withVariance, includeCalibrationErrors);
    }

    @Override
    public void setBackground(double[] background, boolean[] mask) {
        winModeller.setBackground(background, mask);
    }

    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset,
            int numAlSamplesSubWindow) {
        // The size comes from the swsInfo argument, not from the stored sample count.
        final int numSamples = swsInfo.getTotalSamples();
        final double[][] modelCovariance = new double[numSamples][numSamples];

        for (WindowModellerIPDSingle srcWinModeller : winModeller.getSrcWinModellers()) {
            final double[][] srcModelCovariance = srcWinModeller.getModelCovariance(swsInfo,
                    alOffset, numAlSamplesSubWindow);
            for (int i = 0; i < numSamples; ++i) {
                for (int j = 0; j < numSamples; ++j) {
                    // NaN entries from masked samples are left out, and all other entries are
                    // added element by element across the sources.
                    if (!Double.isNaN(srcModelCovariance[i][j])) {
                        modelCovariance[i][j] += srcModelCovariance[i][j];
                    }
                }
            }
        }

        return modelCovariance;
    }

    public MultiSrcWindowDerivsModellerIPD getWinModeller() {
        return winModeller;
    }
}
