/*
 * Stands in for the astrometric background manager and answers every background query with zeros,
 * without looking up any record or handler. Each window method sizes its result from the window's
 * total sample count in the SWS information and relies on Java zero-filling new arrays. Each
 * per-pixel method returns a plain zero or a two-element zero array. The status query always
 * reports a fitted background, so callers that check status before using values carry on as if a
 * real model existed.
 */
package gaia.cu5.caltools.crb.manager;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.infra.dataset.Device;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Dummy client for astrometric background calculator. It returns zero backgrounds in all methods.
 *
 */
public class ApBackgroundManagerZero
    extends ApBackgroundManager {

    /**
     * Instantiates a new ap background manager zero.
     */
    public ApBackgroundManagerZero() {
        // Calls the varargs constructor with an empty handler array, so no measured records are
        // registered from handlers.
        super();
    }


    /** {@inheritDoc} */
    @Override
    public double[] calcModelAstroBkg(Device device,
                                      long af1Obmt,
                                      double windowAcPos,
                                      SwsInfo swsInfo,
                                      CCD_GATE[] ccdGates) {
        // The length comes from swsInfo, so a null swsInfo throws a NullPointerException rather
        // than returning an empty array.
        return new double[swsInfo.getTotalSamples()];
    }


    /** {@inheritDoc} */
    @Override
    public double[] calcModelAstroBkgRate(Device device,
                                          long af1Obmt,
                                          double windowAcPos,
                                          SwsInfo swsInfo) {
        return new double[swsInfo.getTotalSamples()];
    }

    /** {@inheritDoc} */
    @Override
    public double[][] calcModelAstroBkgRateAndError(Device device,
                                                    long af1Obmt,
                                                    double windowAcPos,
                                                    SwsInfo swsInfo) {
        // Row 0 holds the rates and row 1 the errors, both all zero; for example, a window of 12
        // samples yields a 2 by 12 array of zeros.
        return new double[2][swsInfo.getTotalSamples()];
    }

    /** {@inheritDoc} */
    @Override
    public double calcPixelAstroBkgRate(Device device,
                                        long af1Obmt,
                                        double acPos) {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public double[] calcPixelAstroBkgRateAndError(Device device,
                                                  long af1Obmt,
                                                  double acPos) {
        // Index 0 is the rate and index 1 the error, both zero.
        return new double[2];
    }

    /** {@inheritDoc} */
    @Override
    public double getInstantaneousAstroBackgroundRate(Device device,
                                                      long af1Obmt,
                                                      double acPos) {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public double[] getInstantaneousAstroBackgroundRateAndError(Device device,
                                                                long af1Obmt,
                                                                double acPos) {
        return new double[2];
    }

    /** {@inheritDoc} */
    @Override
    public BackgroundStatus getApStatus(Device device, long af1Obmt) {
        // Unlike the parent, this never reaches the handler lookup, so it cannot fall back to
        // BAD_VALUE.
        return BackgroundStatus.FITTED;
    }

    /**
     * The SWS buffer is ignored, and the result length follows swsInfo, not the buffer arrays.
     */
    @Override
    public double[] calcModelAstroBkgRate(Device device,
                                          long af1Obmt,
                                          short windowAcPos,
                                          SwsInfo swsInfo,
                                          Pair<short[], byte[]> sampleInfo) {
        return new double[swsInfo.getTotalSamples()];
    }


    @Override
    public double[][] calcModelAstroBkgRateAndError(Device device,
                                                    long af1Obmt,
                                                    short windowAcPos,
                                                    SwsInfo swsInfo,
                                                    Pair<short[], byte[]> sampleInfo) {
        // Same two-row layout as the double-position overload, again sized by swsInfo only.
        return new double[2][swsInfo.getTotalSamples()];
    }

}
