package gaia.cu5.caltools.ccd.algo;

import gaia.cu5.caltools.ccd.dm.Sample;
import gaia.cu5.caltools.ccd.dm.Source;
import gaia.cu5.caltools.ccd.util.LocalBkgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Source detection by watershed segmentation of a window of samples [e-], laid out AL-major
 * (index = AL index * AC samples + AC index); AC samples is 1 for 1D windows.
 * <p>
 * The signal of a sample is its level less its background, its noise sigma comes from the caller
 * (see the getSources variants). Samples whose signal exceeds the detection threshold (sigmas) are
 * flooded from the brightest down: a sample with no labelled neighbour (8-connected) starts a new
 * basin at its peak, otherwise it joins the basin of its brightest neighbour. When a sample touches
 * several basins it is their saddle: a fainter basin stays a source of its own only if its peak rises
 * above the saddle by more than the connectivity threshold (sigmas of the difference, each sample's
 * sigma adding the shot noise of its signal in electrons to the given noise) and the flux it holds above
 * the saddle reaches the faint-source flux threshold; otherwise it is merged into the brightest basin
 * there. Sources whose flux stays below the faint-source threshold are dropped.
 * Non-finite samples (masked) belong to no source.
 * <p>
 * Each source gets its samples (raw levels), flux (sum of signals), peak flux (largest signal), flux
 * ratio (peak signal over the mean signal of the peak's neighbours in the window, that mean floored at
 * its noise), and, unless only cosmic/stellar classification is asked for, the eigenvalues {largest,
 * smallest} [pixel^2] and orientation [rad, 0 = AL, pi/2 = AC] of its signal-weighted second moments;
 * it is then classified by {@link SourceClassification}, and wing/diffraction peaks next to brighter
 * sources are discarded. The list is returned brightest first.
 */
public class SourceDetectorWatershedSegmentation extends SourceDetectorBase {

    /** Sources holding less flux [e-] are not kept apart from a neighbour, nor kept on their own. */
    private double faintSourceFluxThresholdE = 100.0;

    /** A sample is part of a source when its signal exceeds this many sigmas. */
    private double sourceDetectionThresholdSigmas = 3.0;

    /** A peak must rise this many sigmas above the saddle to a brighter basin to be a source of its own. */
    private double connectivityThresholdSigmas = 4.0;

    public void setFaintSourceFluxThresholdE(final double faintSourceFluxThresholdE) {
        this.faintSourceFluxThresholdE = faintSourceFluxThresholdE;
    }

    public void setSourceDetectionThresholdSigmas(final double sourceDetectionThresholdSigmas) {
        this.sourceDetectionThresholdSigmas = sourceDetectionThresholdSigmas;
    }

    public void setConnectivityThresholdSigmas(final double connectivityThresholdSigmas) {
        this.connectivityThresholdSigmas = connectivityThresholdSigmas;
    }

    /**
     * The background is the same for every sample; the noise sigma of a sample is
     * sqrt(background + error^2) [e-], the shot noise of the background plus its error.
     *
     * @param bkgAndError {background, error} [e-]
     */
    @Override
    public List<Source> getSources(final double[] samples, final int alLength, final int acLength,
        final int alPixPerSample, final int acPixPerSample, final double[] bkgAndError, final boolean cosmicStellarOnly) {
        final double[] bkg = new double[samples.length];
        // One background value for every sample.
        Arrays.fill(bkg, bkgAndError[0]);
        return segment(samples, alLength, acLength, alPixPerSample, acPixPerSample, bkg,
            shotAndReadNoise(bkg, bkgAndError[1]), cosmicStellarOnly);
    }

    /**
     * The noise sigma of a sample is sqrt(background + RON^2) [e-]. A null background is estimated from
     * the faintest samples ({@link LocalBkgUtils}).
     */
    @Override
    public List<Source> getSources(final double[] samples, final int alLength, final int acLength,
        final int alPixPerSample, final int acPixPerSample, final double[] bkgPerSample, final double readOutNoise,
        final boolean cosmicStellarOnly) {
        final double[] bkg;
        if (bkgPerSample == null) {
            bkg = new double[samples.length];
            // Index 0 of the estimate is the background; the same value goes to every sample.
            Arrays.fill(bkg, LocalBkgUtils.estimateBackgroundAndError(samples)[0]);
        } else {
            bkg = bkgPerSample;
        }
        return segment(samples, alLength, acLength, alPixPerSample, acPixPerSample, bkg,
            shotAndReadNoise(bkg, readOutNoise), cosmicStellarOnly);
    }

    /**
     * Detection with the background and noise sigma of every sample given [e-].
     */
    public List<Source> getSourcesUserErrors(final double[] samples, final int alLength, final int acLength,
        final int alPixPerSample, final int acPixPerSample, final double[] bkgPerSample, final double[] errPerSample,
        final boolean cosmicStellarOnly) {
        return segment(samples, alLength, acLength, alPixPerSample, acPixPerSample, bkgPerSample, errPerSample,
            cosmicStellarOnly);
    }

    private static double[] shotAndReadNoise(final double[] bkg, final double readNoise) {
        final double[] err = new double[bkg.length];
        for (int i = 0; i < err.length; i++) {
            // A negative background counts as 0, so the sigma never drops below the read noise:
            // background 9, noise 4 gives 5.
            err[i] = Math.sqrt(Math.max(bkg[i], 0.0) + readNoise * readNoise);
        }
        return err;
    }

    private List<Source> segment(final double[] samples, final int alLength, final int acLength,
        final int alPixPerSample, final int acPixPerSample, final double[] bkg, final double[] err,
        final boolean cosmicStellarOnly) {

        // Only the first alLength * acLength samples are used.
        final int n = alLength * acLength;

        final double[] signal = new double[n];
        final List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            signal[i] = samples[i] - bkg[i];
            // Non-finite signals or sigmas are never candidates, so those samples keep label -1
            // and join no source.
            if (Double.isFinite(signal[i]) && Double.isFinite(err[i])
                && signal[i] > sourceDetectionThresholdSigmas * err[i]) {
                candidates.add(i);
            }
        }
        // Brightest first; equal signals in index order.
        candidates.sort((a, b) -> {
            final int cmp = Double.compare(signal[b], signal[a]);
            return cmp != 0 ? cmp : Integer.compare(a, b);
        });

        // Basins: union-find over the peak samples that started them.
        final int[] label = new int[n];
        Arrays.fill(label, -1);
        // parent, basinFlux and basinCount are meaningful only at the peak index that started a
        // basin.
        final int[] parent = new int[n];
        final double[] basinFlux = new double[n];
        final int[] basinCount = new int[n];

        for (int i : candidates) {
            final int al = i / acLength;
            final int ac = i % acLength;
            int brightestNeighbour = -1;
            final List<Integer> roots = new ArrayList<>();
            for (int nb : neighbours(al, ac, alLength, acLength)) {
                if (label[nb] < 0) {
                    continue;
                }
                if (brightestNeighbour < 0 || signal[nb] > signal[brightestNeighbour]) {
                    brightestNeighbour = nb;
                }
                final int root = find(parent, label[nb]);
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }

            if (roots.isEmpty()) {
                // A sample with no labelled neighbour is a new peak and its own root.
                parent[i] = i;
                label[i] = i;
                basinFlux[i] = signal[i];
                basinCount[i] = 1;
                continue;
            }

            // The sample is a saddle between the basins it touches: fainter basins that are not
            // significant above it are merged into the brightest one.
            int main = roots.get(0);
            for (int root : roots) {
                if (signal[root] > signal[main]) {
                    main = root;
                }
            }
            for (int root : roots) {
                if (root == main) {
                    continue;
                }
                // Example: peak 200, saddle 50, both sigmas 5: sigma of the difference is
                // sqrt(25+200+25+50), about 17.3, so 150 clears 4 * 17.3.
                final double prominence = signal[root] - signal[i];
                final double prominenceSigma = Math.sqrt(err[root] * err[root] + Math.max(signal[root], 0.0)
                    + err[i] * err[i] + Math.max(signal[i], 0.0));
                if (prominence <= connectivityThresholdSigmas * prominenceSigma
                    || basinFlux[root] - basinCount[root] * signal[i] < faintSourceFluxThresholdE) {
                    // The merged root now points to main, which takes over its flux and sample
                    // count.
                    parent[root] = main;
                    basinFlux[main] += basinFlux[root];
                    basinCount[main] += basinCount[root];
                }
            }
            // Basins kept apart stay separate; the saddle itself joins the basin of its brightest
            // neighbour.
            final int root = find(parent, label[brightestNeighbour]);
            label[i] = root;
            basinFlux[root] += signal[i];
            basinCount[root]++;
        }

        // Collect the samples of each basin in order of their peaks.
        final Map<Integer, Source> sourcesByRoot = new LinkedHashMap<>();
        // Candidates are brightest first, so sources are met in peak order and each source's
        // samples are brightest first.
        for (int i : candidates) {
            final int root = find(parent, label[i]);
            // A basin below the faint-source threshold is dropped with all its samples.
            if (basinFlux[root] < faintSourceFluxThresholdE) {
                continue;
            }
            Source source = sourcesByRoot.get(root);
            if (source == null) {
                source = new Source(alPixPerSample, acPixPerSample, alLength, acLength);
                sourcesByRoot.put(root, source);
            }
            source.getSamples().add(new Sample(i / acLength, i % acLength, samples[i]));
        }

        final List<Source> sources = new ArrayList<>(sourcesByRoot.values());
        for (Source source : sources) {
            describe(source, signal, err, alLength, acLength, alPixPerSample, acPixPerSample, cosmicStellarOnly);
            source.setType(SourceClassification.classifySource(source));
        }
        SourceClassification.discardDiffractionPeakSources(sources);
        Collections.sort(sources);
        return sources;
    }

    /**
     * Sets the flux, peak flux, flux ratio and (unless only cosmic/stellar classification is wanted)
     * the shape of a source.
     */
    private static void describe(final Source source, final double[] signal, final double[] err, final int alLength,
        final int acLength, final int alPixPerSample, final int acPixPerSample, final boolean cosmicStellarOnly) {

        double flux = 0.0;
        // Every source holds at least one sample, so a peak is always found.
        int peak = -1;
        for (Sample sample : source.getSamples()) {
            final int idx = sample.getAl() * acLength + sample.getAc();
            flux += signal[idx];
            if (peak < 0 || signal[idx] > signal[peak]) {
                peak = idx;
            }
        }
        source.setFlux(flux);
        source.setPeakFlux(signal[peak]);

        // Peak over the mean signal of its neighbours; that mean is floored at its own noise so that a
        // peak on bare background gives a large, finite ratio.
        double sum = 0.0;
        double var = 0.0;
        int count = 0;
        for (int nb : neighbours(peak / acLength, peak % acLength, alLength, acLength)) {
            if (Double.isFinite(signal[nb]) && Double.isFinite(err[nb])) {
                sum += signal[nb];
                var += err[nb] * err[nb];
                count++;
            }
        }
        if (count > 0) {
            final double mean = sum / count;
            // Noise of the neighbours' mean: 8 neighbours of sigma 5 give sqrt(200) / 8, about
            // 1.77.
            final double meanNoise = Math.sqrt(var) / count;
            final double floor = Math.max(mean, meanNoise);
            // The floor is 0 or less only when the mean is 0 or negative and the neighbours' noise
            // is 0.
            source.setFluxRatio(floor > 0.0 ? signal[peak] / floor : Double.POSITIVE_INFINITY);
        } else {
            source.setFluxRatio(Double.POSITIVE_INFINITY);
        }

        // 1D sources get no moments or orientation.
        if (cosmicStellarOnly || source.getIs1D()) {
            return;
        }
        // Signal-weighted second moments of the sample centres [pixel].
        double w = 0.0;
        double mx = 0.0;
        double my = 0.0;
        for (Sample sample : source.getSamples()) {
            // Negative signals weigh 0 in the moments.
            final double s = Math.max(signal[sample.getAl() * acLength + sample.getAc()], 0.0);
            w += s;
            // Sample centres in pixels: AL index 2 at 4 pixels per sample lies at 10 pixels.
            mx += s * (sample.getAl() + 0.5) * alPixPerSample;
            my += s * (sample.getAc() + 0.5) * acPixPerSample;
        }
        mx /= w;
        my /= w;
        double sxx = 0.0;
        double syy = 0.0;
        double sxy = 0.0;
        for (Sample sample : source.getSamples()) {
            final double s = Math.max(signal[sample.getAl() * acLength + sample.getAc()], 0.0);
            final double dx = (sample.getAl() + 0.5) * alPixPerSample - mx;
            final double dy = (sample.getAc() + 0.5) * acPixPerSample - my;
            sxx += s * dx * dx;
            syy += s * dy * dy;
            sxy += s * dx * dy;
        }
        sxx /= w;
        syy /= w;
        sxy /= w;
        final double mean = 0.5 * (sxx + syy);
        // Eigenvalues of the 2x2 moment matrix: sxx 3, syy 1, sxy 0 give {3, 1}.
        final double diff = Math.sqrt(0.25 * (sxx - syy) * (sxx - syy) + sxy * sxy);
        source.setEigenvalues(new double[] { mean + diff, mean - diff });
        // Angle of the major axis from AL, folded into [0, pi/2].
        source.setOrientation(Math.abs(0.5 * Math.atan2(2.0 * sxy, sxx - syy)));
    }

    /** In-window neighbours (8-connected) of a sample. */
    private static int[] neighbours(final int al, final int ac, final int alLength, final int acLength) {
        final int[] result = new int[8];
        int k = 0;
        for (int dAl = -1; dAl <= 1; dAl++) {
            for (int dAc = -1; dAc <= 1; dAc++) {
                final int nAl = al + dAl;
                final int nAc = ac + dAc;
                // Excludes the sample itself and anything off the window: a corner has 3
                // neighbours, an edge 5.
                if ((dAl != 0 || dAc != 0) && nAl >= 0 && nAl < alLength && nAc >= 0 && nAc < acLength) {
                    result[k++] = nAl * acLength + nAc;
                }
            }
        }
        return Arrays.copyOf(result, k);
    }

    private static int find(final int[] parent, final int basin) {
        int root = basin;
        // Ends because every root points to itself; merged roots point to the root they were
        // merged into.
        while (parent[root] != root) {
            root = parent[root];
        }
        int b = basin;
        // Path compression: every basin on the way is pointed straight at the root, shortening
        // later lookups.
        while (parent[b] != root) {
            final int next = parent[b];
            parent[b] = root;
            b = next;
        }
        return root;
    }
}
