package gaia.cu5.caltools.response.manager;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.SplineSolutionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.numeric.interpolation.MyHouseholderSpline;
import gaia.cu5.caltools.response.dm.ResponseLossLibrary;
import gaia.cu5.caltools.response.dm.ResponseLossRecord;
import gaia.cu5.caltools.response.handler.ResponseLossRecordHandler;

import org.junit.Assert;
import org.junit.Test;

/**
 * Response loss served from a library: time response by AC and OBMT bin with its colour term, NaN bins patched,
 * reference response from a stored spline, and the AC location term by bin.
 */
public class ResponseLossManagerTest {

    /**
     * OBMT bin k covers START + k * BIN up to START + (k + 1) * BIN, in ns.
     */
    private static final long START = 1_000_000_000_000_000L;
    private static final long BIN = 10_000_000_000_000L;
    private static final double REF_WAVE_NUM = 1.6;

    /** Time response of bin (acBin, k): a line in k whose slope depends on the bin and the FOV. */
    private static double t(int fovNum, int acBin, int k) {
        // For example, t(2, 1, 3) = 0.02 + 0.003 * 3 = 0.029.
        return 0.01 * fovNum + (0.002 + 0.001 * acBin) * k;
    }

    private static ResponseLossRecord record(FOV fov, SplineSolution refSpline) {
        // The per-FOV offset makes the two records differ, so a lookup that returned the wrong
        // FOV's record would fail.
        int fovNum = fov.getIndex() + 1;
        // This holds 2 AC bins by 7 OBMT bins.
        float[][] resp = new float[2][7];
        float[][] rms = new float[2][7];
        for (int acBin = 0; acBin < 2; acBin++) {
            for (int k = 0; k < 7; k++) {
                resp[acBin][k] = (float) t(fovNum, acBin, k);
                rms[acBin][k] = 0.001f;
            }
        }
        // a bin never filled by the calibration
        resp[1][3] = Float.NaN;
        ResponseLossRecord rec = new ResponseLossRecord();
        rec.setFov(fov);
        rec.setCcdRow(CCD_ROW.ROW3);
        rec.setCcdStrip(CCD_STRIP.AF4);
        rec.setRefWaveNumber(REF_WAVE_NUM);
        // AC bins are 983 pixels wide, so AC 20 falls in bin 0 and AC 1500 falls in bin 1.
        rec.setAcBinPix((short) 983);
        rec.setObmtStartNs(START);
        rec.setObmtBinNs(BIN);
        rec.setTimeResponse(resp);
        rec.setTimeResponseRms(rms);
        rec.setWaveNumberIntercept(0.05);
        rec.setWaveNumberInterceptErr(0.01);
        rec.setWaveNumberGradient(2.0);
        rec.setWaveNumberGradientErr(0.1);
        // Only slot 500 is filled, and getReferenceResponse(500, ...) reads it.
        SplineSolution[] splines = new SplineSolution[1980];
        splines[500] = refSpline;
        rec.setRefSplines(splines);
        // bins of {start, value, err, count}
        rec.setAcLocCalibration(new double[] { -5, 0.1, 0, 1, 0, 0.2, 0, 1, 5, 0.3, 0, 1 });
        return rec;
    }

    /** Reference response against wave-number offset x: 0.02 + 0.5 x + 2 x^2, fitted as a cubic spline. */
    private static SplineSolution referenceSpline() {
        double[] knots = { 0.0 };
        int order = 3;
        int n = 41;
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            // x runs from -0.3 to 0.3 in steps of 0.015, matching the XMin and XMax set below.
            xs[i] = -0.3 + 0.015 * i;
            ys[i] = 0.02 + 0.5 * xs[i] + 2 * xs[i] * xs[i];
        }
        MyHouseholderSpline fit = new MyHouseholderSpline(n, knots, order);
        fit.setSample(new GVectorNd(xs), new GVectorNd(ys));
        fit.extractSolution();
        SplineSolution sol = new SplineSolutionImpl();
        sol.setKnots(knots);
        sol.setSplineOrder(order);
        sol.setCoefficients(fit.getCoefficients()[0]);
        sol.setSqrtCov(fit.getSqrtCovar());
        sol.setStd(fit.getStd());
        sol.setXMin(-0.3);
        sol.setXMax(0.3);
        return sol;
    }

    @Test
    public void servesPatchedResponseWithColourTermAndReference() throws GaiaException {
        SplineSolution refSpline = referenceSpline();
        ResponseLossLibrary lib = new ResponseLossLibrary();
        lib.setRecords(new ResponseLossRecord[] { record(FOV.FOV1, refSpline), record(FOV.FOV2, refSpline) });
        // true turns on patching of NaN bins; the second test passes false and gets the NaN back.
        ResponseLossManager manager = new ResponseLossManager(lib, true);

        ResponseLossRecordHandler fov2 = manager.getRecordHandler(FOV.FOV2, CCD_ROW.ROW3, CCD_STRIP.AF4);
        // There is no record for ROW4, so the lookup gives null rather than another row's record.
        Assert.assertNull(manager.getRecordHandler(FOV.FOV2, CCD_ROW.ROW4, CCD_STRIP.AF4));

        // AC 1500 lies in bin 1 (14 + 983 = 997 starts it); OBMT bin 3 was NaN and is patched along the line
        long obmt = START + 3 * BIN + BIN / 2;
        double waveNum = REF_WAVE_NUM + 0.1;
        // Because t is linear in k, the patched bin is expected to equal the line's value at k =
        // 3, which is 0.029.
        double t = t(2, 1, 3);
        // Colour term (intercept + gradient * t) * dWaveNum = (0.05 + 0.058) * 0.1 = 0.0108, so
        // the expected value is 0.0398.
        double expected = t + (0.05 + 2.0 * t) * 0.1;
        double[] r = fov2.getResponseLossAndError((short) 1500, obmt, waveNum);
        Assert.assertEquals(expected, r[0], 1e-6);
        // The colour-term variance is dW^2 (sigmaIntercept^2 + t^2 sigmaGradient^2 + gradient^2
        // sigmaT^2); it is added in quadrature to the time rms 0.001.
        double varW = 0.01 * (0.01 * 0.01 + t * t * 0.1 * 0.1 + 4.0 * 0.001 * 0.001);
        Assert.assertEquals(Math.sqrt(0.001 * 0.001 + varW), r[1], 1e-6);
        // same bin on the preceding telescope: its own record; at the reference wave number no colour term
        ResponseLossRecordHandler fov1 = manager.getRecordHandler(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4);
        // t(1, 0, 5) = 0.01 + 0.002 * 5 = 0.02.
        Assert.assertEquals(t(1, 0, 5), fov1.getResponseLoss((short) 20, START + 5 * BIN, REF_WAVE_NUM), 1e-6);

        // reference response from the stored spline, inside and (extrapolated) beyond its fitted range
        double[] ref = fov2.getReferenceResponse(500, REF_WAVE_NUM + 0.1, true);
        // At offset 0.1 the value is 0.02 + 0.5 * 0.1 + 2 * 0.01 = 0.09.
        Assert.assertEquals(0.02 + 0.05 + 0.02, ref[0], 1e-9);
        // The spline fits noise-free data from a curve it represents exactly, so its error is
        // essentially zero.
        Assert.assertTrue(ref[1] >= 0 && ref[1] < 1e-9);
        // Offset 0.4 lies beyond XMax = 0.3: 0.02 + 0.5 * 0.4 + 2 * 0.16 = 0.54.
        Assert.assertEquals(0.02 + 0.2 + 0.32, fov2.getReferenceResponse(500, REF_WAVE_NUM + 0.4, false)[0], 1e-9);
    }

    @Test
    public void acLocationTermIsTakenFromTheBinBelowOrTheFirstBin() throws GaiaException {
        ResponseLossLibrary lib = new ResponseLossLibrary();
        lib.setRecords(new ResponseLossRecord[] { record(FOV.FOV1, null) });
        ResponseLossRecordHandler h = new ResponseLossManager(lib, false).getRecordHandler(FOV.FOV1, CCD_ROW.ROW3,
                CCD_STRIP.AF4);
        // 4.9 is below the start at 5, so the bin starting at 0 applies.
        Assert.assertEquals(0.2, h.getAcLocTerm(4.9), 0);
        // A bin's start is inclusive: exactly 5 takes the third bin.
        Assert.assertEquals(0.3, h.getAcLocTerm(5.0), 0);
        // below every bin start: the first bin
        Assert.assertEquals(0.1, h.getAcLocTerm(-12), 0);
        // without patching, the NaN bin stays NaN
        Assert.assertTrue(Double.isNaN(h.getResponseLoss((short) 1500, START + 3 * BIN, REF_WAVE_NUM)));
    }
}
