/*
 * Checks that the signal-level-correction fit recovers a known charge redistribution. The
 * calibrators helper makes 60 noiseless 1D calibrators from the library's mean LSF: each sample
 * receives a transfer(PARAMS[k], signal) share from its neighbour at each AL lag and hands the
 * same function of its own signal away. SlcProcessor turns them into SLC calibrators and fits an
 * SlcModel with the same lags. The test then checks the recovered parameters, the degrees of
 * freedom and a chi-square of 0, and copies the parameters into SignalLevelCorrections and back.
 */
package gaia.cu5.caltools.elsf.slc.processor;

import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.sws.CustomSwsInfo;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dmimpl.ELSFCalibratorImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.processor.ElsfChainData;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;
import gaia.cu5.caltools.elsf.slc.dm.SlcCalibrator;
import gaia.cu5.caltools.elsf.slc.model.Neighbour;
import gaia.cu5.caltools.elsf.slc.model.SlcModel;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Signal-level corrections calibrated on 1D calibrators whose samples hold the mean LSF of the library plus a
 * known charge redistribution between AL neighbours.
 */
public class SlcCalibrationTest extends CalibrationToolsTestCase {

    private static final CalibrationUnit UNIT = ElsfChainData.UNIT;
    /** Signal range [e-] of the redistribution model. */
    private static final double[] RANGE = { 0, 30000 };
    /** AL lags and the true parameters (coefficients of the Legendre polynomials P1, P2 of the signal). */
    private static final int[][] LAGS = { { -1, 0 }, { 1, 0 } };
    /**
     * Row k of PARAMS belongs to row k of LAGS.
     */
    private static final double[][] PARAMS = { { 20, -5 }, { 50, 10 } };

    /** Charge [e-] a sample of signal n hands to one neighbour: p0 P1(x) + p1 P2(x), x the signal mapped on [-1, 1]. */
    private static double transfer(double[] p, double n) {
        // Maps the signal linearly onto [-1, 1]; for PARAMS[0] = {20, -5}, n = 15000 gives x = 0
        // and -5 * (-1/2) = 2.5 e-, and n = 30000 gives x = 1 and 20 - 5 = 15 e-.
        double x = -1 + 2 * (n - RANGE[0]) / (RANGE[1] - RANGE[0]);
        return p[0] * x + p[1] * (3 * x * x - 1) / 2;
    }

    private static List<ELSFCalibrator> calibrators(SwsInfo sws) {
        // Fixed seed, so the same 60 locations and fluxes come out on every run.
        Random rng = new Random(3L);
        // Two extra AL samples, so model[s + 1] lines up with observed sample s and model[s + 1 -
        // lag] still exists for lags -1 and +1 at both window edges.
        CustomSwsInfo enlarged = new CustomSwsInfo(sws, (short) (sws.getAlSamples() + 2), (short) 1);
        List<ELSFCalibrator> cals = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            double loc = rng.nextDouble() - 0.5;
            float flux = (float) (5000 + 15000 * rng.nextDouble());
            // Source electrons in the window: flux times the ungated integration time.
            double srcE = flux * CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
            float bkg = 50f;
            double[] model = ElsfChainData.lsf(enlarged, loc, new double[] { 1, 0, 0 });
            double[] samples = new double[sws.getAlSamples()];
            double[] errors = new double[samples.length];
            for (int s = 0; s < samples.length; s++) {
                double n = bkg + srcE * model[s + 1];
                double delta = 0;
                for (int k = 0; k < LAGS.length; k++) {
                    // The sample gains what its neighbour at s - lag hands over and loses what its
                    // own signal n hands over, so charge moves between samples without the model
                    // being rescaled.
                    delta += transfer(PARAMS[k], bkg + srcE * model[s + 1 - LAGS[k][0]]) - transfer(PARAMS[k], n);
                }
                // Removing the background and dividing by srcE puts the sample back on the
                // normalised scale of the LSF; the Poisson error uses the signal before
                // redistribution.
                samples[s] = (n + delta - bkg) / srcE;
                errors[s] = Math.sqrt(n) / srcE;
            }
            ELSFCalibratorImpl cal = new ELSFCalibratorImpl();
            cal.setTransitId(i);
            // Calibrators are one second apart in OBMT nanoseconds.
            cal.setAf1Obmt(ElsfChainData.T0 + i * 1_000_000_000L);
            cal.setStripObmt(cal.getAf1Obmt());
            cal.setCcdStrip(UNIT.getSelCcdStrip());
            cal.setCcdGate(UNIT.getSelGate());
            cal.setWinClass(UNIT.getSelWinClass());
            cal.setSamples(samples);
            cal.setSampleErrors(errors);
            boolean[] mask = new boolean[samples.length];
            Arrays.fill(mask, true);
            cal.setSampleMask(mask);
            cal.setAlLocation(loc);
            cal.setFlux(flux);
            cal.setRenormalisationFactor(1.0);
            cal.setMedBkg(bkg);
            cal.setWaveNumber(0.0014f);
            cal.setWinAcPosition((short) 1000);
            cal.setAlRate((float) ELSFUtil.TDI1_PER_SECOND);
            cals.add(cal);
        }
        return cals;
    }

    /** The fit of the selected samples gives back the redistribution the calibrators were made with. */
    @Test
    public void redistributionFromCalibrators() throws GaiaException {
        SwsInfo sws = GaiaFactory.getSwsDataManager().getSwsInfo(ElsfChainData.T0, UNIT.getSelFov(),
            UNIT.getSelCcdRow(), UNIT.getSelCcdStrip(), UNIT.getSelWinClass(), true);
        // The same lags as the truth, one signal range and no further dimensions.
        SlcModel model = new SlcModel(LAGS, new double[][] { RANGE }, new DimensionName[0], new boolean[0][], false);
        List<SlcCalibrator> slcCals = SlcProcessor.createSlcCalibrators(UNIT, model, calibrators(sws), sws,
            ElsfFactory.getNewElsfManager(Collections.singletonList(ElsfChainData.startLibrary())));
        // More than 100 SLC calibrators from 60 calibrators, so each calibrator yields more than
        // one; each must hold at least 1000 e- and a model of 3 values.
        Assert.assertTrue(slcCals.size() > 100);
        for (SlcCalibrator c : slcCals) {
            Assert.assertTrue(c.getObs() >= 1000);
            Assert.assertEquals(3, c.getModel().length);
        }

        SlcProcessor.calibrateSlcModel(model, slcCals);
        int k = 0;
        for (Neighbour n : model.getNeighbours()) {
            // Neighbours come out in the order of LAGS, so k indexes both the lag and its true
            // parameters.
            Assert.assertEquals(LAGS[k][0], n.getAlLag());
            Assert.assertArrayEquals(PARAMS[k++], n.getParams(), 1e-4);
        }
        Assert.assertEquals(slcCals.size(), model.getNumDataPoints());
        // 4 fitted parameters, 2 per lag, are subtracted; a chi-square of 0 follows from noiseless
        // data.
        Assert.assertEquals(slcCals.size() - 4, model.getDof());
        Assert.assertEquals(0, model.getChiSq(), 1e-6);

        SignalLevelCorrections slc = new SignalLevelCorrections();
        model.setChargeRedistributionModelParams(slc);
        Assert.assertEquals(SolutionStatus.FITTED, slc.getStatus());
        // Index 1 of the per-neighbour parameters holds lag +1, which is also the last neighbour
        // of an SlcModel rebuilt from the corrections.
        Assert.assertArrayEquals(PARAMS[1], slc.getPerNeighbourChargeRedistributionParameters()[1], 1e-4);
        Assert.assertArrayEquals(PARAMS[1], new SlcModel(slc).getNeighbours().last().getParams(), 1e-4);
    }
}
