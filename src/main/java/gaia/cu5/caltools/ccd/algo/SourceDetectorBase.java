package gaia.cu5.caltools.ccd.algo;

import gaia.cu5.caltools.ccd.dm.Source;
import gaia.cu5.caltools.ccd.util.LocalBkgUtils;

import java.util.List;

/**
 * Base class for source detectors.
 */

public abstract class SourceDetectorBase {

    /**
     * Variant taking a precomputed background and its error, so a caller can skip the estimate
     * done by the overload below.
     */
    public abstract List<Source> getSources(final double[] samples, final int alLength,
        final int acLength, final int alPixPerSample, final int acPixPerSample, final double[] bkgAndError,
        boolean cosmicStellarOnly);

    /**
     * Estimates the background and its error from the samples before detecting the sources.
     */
    public List<Source> getSources(final double[] samples, final int alLength,
        final int acLength, final int alPixPerSample, final int acPixPerSample, boolean cosmicStellarOnly) {

        // The background is estimated from the same samples in which sources are then searched
        // for.
        double[] bkgAndError = LocalBkgUtils.estimateBackgroundAndError(samples);

        return getSources(samples, alLength, acLength, alPixPerSample, acPixPerSample, bkgAndError, cosmicStellarOnly);
    }
    
    /**
     * Variant taking the background of every sample and the read-out noise [e-], from which the
     * noise of each sample is worked out.
     */
    public abstract List<Source> getSources(final double[] samples, final int alLength,
            final int acLength, final int alPixPerSample, final int acPixPerSample, final double[] bkgPerSample,
            double readOutNoise, boolean cosmicStellarOnly);

}
