package gaia.cu5.caltools.elsf.manager;

import static gaia.cu5.caltools.elsf.ElsfTestLibraries.H;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.amplitude;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.amplitudes;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.component;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.gaussianWeights;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.library;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.nuNorm;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.obsKey;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.shiftDifference;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.slc;
import static gaia.cu5.caltools.elsf.ElsfTestLibraries.solution;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ElectronicCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponent1DImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088Sampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088SlcSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Test;

/**
 * The AL LSF of a 1D window (AF4 window class 1, 18 samples of one pixel) from the library in force.
 * Library 1 (revolutions 1000-2000) holds the mean LSF alone (a Gaussian of sigma 0.8 pixel made of splines);
 * library 2 (from 2000) adds optical corrections: the derivative component (shift difference of the mean) with an
 * amplitude linear in wavenumber, D0 at the blue end to D1 at the red end, and a copy of the mean with constant
 * amplitude C2.
 */
public class ElsfManagerLsfTest extends CalibrationToolsTestCase {

    private static final CalibrationUnit CU =
        new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 1);
    private static final ElsfSolutionKey KEY = CalibrationUnitUtil.getElsfSolutionKey(CU);
    private static final long REV1000 = TimeUtil.getApproxObmtNsFromRev(1000);
    private static final long REV1500 = TimeUtil.getApproxObmtNsFromRev(1500);
    private static final long REV2000 = TimeUtil.getApproxObmtNsFromRev(2000);
    private static final long REV2100 = TimeUtil.getApproxObmtNsFromRev(2100);
    private static final long REV2200 = TimeUtil.getApproxObmtNsFromRev(2200);
    private static final long REV2500 = TimeUtil.getApproxObmtNsFromRev(2500);
    private static final long REV3000 = TimeUtil.getApproxObmtNsFromRev(3000);
    private static final double D0 = 0.2;
    private static final double D1 = -0.4;
    private static final double C2 = 0.05;
    private static final double[] MEAN = amplitudes(gaussianWeights(0.8));
    /**
     * Read when a sampler is built. The test sets it and puts the old value back.
     */
    private static final String CONSTRAINTS = "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

    private static EmpiricalLsfSolution solution1d(boolean withOptCor, ElectronicCorrections electCor) {
        // Ids 1 and 2 must match the ids of the amplitude solutions; the mean is id 0.
        BasisComponent[] comps = { component(1, shiftDifference(MEAN)), component(2, MEAN) };
        double[] srcAcLocRange = { -6, 6 };
        ComponentAmplitudeSolution[] cas = null;
        if (withOptCor) {
            // Dimension 0 is the wavenumber: D0 at 0.00124 and D1 at 0.00172, constant in window
            // AC position and srcAcLoc. Component 2 has constant amplitude C2.
            cas = new ComponentAmplitudeSolution[] { amplitude(1, "srcAcLoc", srcAcLocRange, 0, D0, D1),
                amplitude(2, "srcAcLoc", srcAcLocRange, -1, C2, C2) };
        }
        // Optical corrections start at revolution 2000.
        return solution(CU, component(0, MEAN), comps, cas, REV2000, electCor);
    }

    private static ElsfManager manager() throws GaiaException {
        // Library 1 covers revolutions 1000-2000 without corrections; library 2 covers 2000-3000
        // with them.
        return ElsfFactory.getNewElsfManager(Arrays.asList(library(1, REV1000, REV2000, solution1d(false, null)),
            library(2, REV2000, REV3000, solution1d(true, null))));
    }

    private static SwsInfo sws() throws GaiaException {
        // One window layout, taken at revolution 2000, serves every request.
        return SwsUtil.getSwsInfoWithWinClass(REV2000, CU.getSelCcdRow(), CU.getSelCcdStrip(), CU.getSelWinClass(),
            true, CU.getSelFov());
    }

    private static double[] samples(ELSFSampler sampler, double location) throws GaiaException {
        // The location is state of the sampler, so it must be set before each sampling.
        sampler.setLocation(location);
        return sampler.getModelSamples(sws());
    }

    /** Amplitude of the derivative component at a wavenumber. */
    private static double derivAmplitude(double waveNumber) {
        // For example, 0.0016 gives 0.2 - 0.6 x 0.75 = -0.25.
        return D0 + (D1 - D0) * nuNorm(waveNumber);
    }

    @Test
    public void samplesTheLsfOfTheLibraryInForceWithItsOpticalCorrections() throws GaiaException {
        ElsfManager manager = manager();
        Map<Long, Long> timeLine = new TreeMap<>();
        timeLine.put(REV1000, 1L);
        timeLine.put(REV2000, 2L);
        // Built from a list, the time line maps each library's start to its solution id.
        Assert.assertEquals(timeLine, manager.getTimeLine());

        // library 1: the mean LSF, of unit integral and centred on the location
        double loc = 0.3;
        double nu = 0.0016;
        double[] mean = samples(manager.getAlongScanLSF(KEY, obsKey(nu, 0), REV1500), loc);
        // Moving the location by H gives P(x - H), the part the derivative component adds.
        double[] meanShifted = samples(manager.getAlongScanLSF(KEY, obsKey(nu, 0), REV1500), loc + H);
        Assert.assertEquals(18, mean.length);
        double sum = 0;
        double centroid = 0;
        for (int i = 0; i < mean.length; i++) {
            sum += mean[i];
            // Sample centres sit at i + 0.5 - 9 pixels.
            centroid += (i + 0.5 - 9) * mean[i];
        }
        // (a sum over whole pixels stands for the integral to a few 1e-6)
        Assert.assertEquals(1, sum, 1e-4);
        Assert.assertEquals(loc, centroid, 1e-4);

        // library 2: mean + w1 (mean moved by H - mean) + C2 mean, w1 taken at the observation's wavenumber
        ELSFSampler sampler = manager.getCachedAlongScanLSF(KEY, obsKey(nu, 0), REV2500);
        // The same key, observation and time return the same cached sampler.
        Assert.assertSame(sampler, manager.getCachedAlongScanLSF(KEY, obsKey(nu, 0), REV2500));
        double[] corrected = samples(sampler, loc);
        double w1 = derivAmplitude(nu);
        for (int i = 0; i < mean.length; i++) {
            // Mean + w1 (shifted - mean) + C2 mean. With w1 = -0.25 this is 1.3 x mean - 0.25 x
            // shifted.
            Assert.assertEquals((1 + C2 - w1) * mean[i] + w1 * meanShifted[i], corrected[i], 1e-12);
        }
        // With the constraint off there is no AL shift.
        Assert.assertEquals(0, sampler.getAlShift(), 0);
        Assert.assertFalse(sampler.getObsParamsAreClamped());

        // with optical corrections the mask drops samples more than (18 + 1) / 2 pixels from the LSF centre
        boolean[] expectedMask = new boolean[18];
        // At location 2, sample 0 is centred at -8.5, 10.5 pixels away (beyond 9.5). Sample 17 is
        // only 6.5 away.
        expectedMask[0] = true;
        sampler.setLocation(2);
        Assert.assertArrayEquals(expectedMask, sampler.getModelMask(sws()));

        // no library before the first one
        Assert.assertThrows(GaiaException.class, () -> manager.getAlongScanLSF(KEY, obsKey(nu, 0), REV1000 - 1));

        // keyed by applicability time instead: library 2 applies from revolution 2200 on, the mean LSF before
        Map<Long, EmpiricalLsfLibrary> byApplicability = new TreeMap<>();
        // Keys are applicability times and may follow a library's start, but not precede it.
        byApplicability.put(REV1000, library(1, REV1000, REV2000, solution1d(false, null)));
        byApplicability.put(REV2200, library(2, REV2000, REV3000, solution1d(true, null)));
        ElsfManager applicable = ElsfFactory.getNewElsfManager(byApplicability);
        // At revolution 2100 library 1 still applies, so the LSF is exactly the mean.
        Assert.assertArrayEquals(mean, samples(applicable.getAlongScanLSF(KEY, obsKey(nu, 0), REV2100), loc), 0);
        Assert.assertArrayEquals(corrected, samples(applicable.getAlongScanLSF(KEY, obsKey(nu, 0), REV2500), loc), 0);
    }

    @Test
    public void samplerWithoutCalibrationUnitMasksNoSampleOfTheWindow() throws GaiaException {
        // the calibration unit may be left out (no smear correction): the mask cannot place the valid range then
        ELSFSampler sampler = new ELSFLl088Sampler(new ELSFCalibrationSet(solution1d(true, null)), obsKey(0.0016, 0), null);
        sampler.setLocation(2);
        // Even sample 0, masked with a calibration unit at this location, is kept.
        Assert.assertArrayEquals(new boolean[18], sampler.getModelMask(sws()));
    }

    @Test
    public void calibrationConstraintClampingAndSmearOfTheObservation() throws GaiaException {
        ElsfManager manager = manager();
        double loc = -0.6;
        double nuRef = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT;
        double[] mean = samples(manager.getAlongScanLSF(KEY, obsKey(nuRef, 0), REV1500), loc);
        double[] meanShifted = samples(manager.getAlongScanLSF(KEY, obsKey(nuRef, 0), REV1500), loc + H);

        // constraint on: the derivative amplitude at the default wavenumber is taken out as the AL shift, so a
        // source of that colour gets the mean LSF (scaled by the flux component)
        String setting = PropertyLoader.getPropertyAsString(CONSTRAINTS);
        // Set only around building the sampler: the constraint is taken then, and the sampler
        // keeps it after the old value is restored.
        PropertyLoader.setProperty(CONSTRAINTS, "true");
        ELSFSampler constrained;
        try {
            constrained = manager.getAlongScanLSF(KEY, obsKey(nuRef, 0), REV2500);
        } finally {
            PropertyLoader.setProperty(CONSTRAINTS, setting);
        }
        // The shift is minus the derivative amplitude at the default wavenumber.
        Assert.assertEquals(-derivAmplitude(nuRef), constrained.getAlShift(), 1e-12);
        double[] atRef = samples(constrained, loc);
        for (int i = 0; i < mean.length; i++) {
            // Only the flux component C2 is left on the mean.
            Assert.assertEquals((1 + C2) * mean[i], atRef[i], 1e-12);
        }

        // a wavenumber beyond the calibrated range is clamped to its end
        ELSFSampler clamped = manager.getAlongScanLSF(KEY, obsKey(0.002, 0), REV2500);
        Assert.assertTrue(clamped.getObsParamsAreClamped());
        // 0.002 is clamped to the red end of NU_RANGE, so nuNorm = 1 and w1 = D1 = -0.4.
        Assert.assertEquals(0.00172, clamped.getClampedObsKey().getWaveNumber(), 0);
        double[] red = samples(clamped, loc);
        for (int i = 0; i < mean.length; i++) {
            // That is 1.45 x mean - 0.4 x shifted.
            Assert.assertEquals((1 + C2 - D1) * mean[i] + D1 * meanShifted[i], red[i], 1e-12);
        }

        // an AL rate 0.2 TDI/s below the clock smears the LSF over 0.2 x the integration time: each sample is the
        // mean of the unsmeared one over the LSF locations within half a smear (Simpson's rule, 100 intervals)
        ElsfObservationKey slow = obsKey(nuRef, 0);
        slow.setAlRate(ELSFUtil.TDI1_PER_SECOND - 0.2);
        // About 0.2 x 4.42 = 0.884 pixels.
        double smear = 0.2 * CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        double[] smeared = samples(manager.getAlongScanLSF(KEY, slow, REV1500), loc);
        ELSFSampler unsmeared = manager.getAlongScanLSF(KEY, obsKey(nuRef, 0), REV1500);
        double[] average = new double[mean.length];
        for (int n = 0; n <= 100; n++) {
            // Simpson weights 1, 4, 2, ..., 4, 1 over 300 sum to (2 + 50 x 4 + 49 x 2) / 300 = 1,
            // giving a mean over the smear.
            double weight = (n == 0 || n == 100 ? 1 : 2 + 2 * (n % 2)) / 300.;
            // Locations run from loc - smear / 2 to loc + smear / 2 in 100 steps.
            double[] s = samples(unsmeared, loc - smear / 2 + smear * n / 100);
            for (int i = 0; i < mean.length; i++) {
                average[i] += weight * s[i];
            }
        }
        Assert.assertArrayEquals(average, smeared, 1e-9);
    }

    @Test
    public void smearedLsfPerComponentAddsUpToTheLsfFarInTheTail() {
        // two components with right tails (gamma3 / x^2 beyond beta = 20.25 pixels from the centre); the smeared
        // value of each component, weights included, must add up to the smeared LSF at any position
        BasisComponent1DImpl mean = (BasisComponent1DImpl) component(0, MEAN);
        BasisComponent1DImpl copy = (BasisComponent1DImpl) component(2, MEAN);
        // The position 25.5 is 25.2 pixels from the centre 0.3, beyond beta = 20.25, so only the
        // tails contribute there.
        mean.setTailRight(1e-3);
        copy.setTailRight(2e-3);
        Ll088SubsetCore core = new Ll088SubsetCore();
        core.setBasisCoefficients(mean, copy);
        core.setBasisWeights(new double[] { 1, 0.5 });
        core.setLocation(0.3);
        double[][] perComponent = core.computeValueIncSmearPerBase(25.5, 0.6);
        double lsf = core.computeValueAndFirstDerivativeIncSmear(25.5, 0.6)[0];
        Assert.assertTrue(lsf > 0);
        // The tolerance is relative, since tail values are small.
        Assert.assertEquals(lsf, perComponent[0][0] + perComponent[1][0], 1e-12 * lsf);
    }

    @Test
    public void signalLevelCorrectionsMoveChargeToTheNextSample() throws GaiaException {
        double k = 0.02;
        ElsfManager manager = ElsfFactory.getNewElsfManager(
            Arrays.asList(library(3, REV1000, REV3000, solution1d(false, slc(CU, k)))));
        ELSFSampler sampler = manager.getAlongScanLSF(KEY, obsKey(0.0016, 0), REV1500);
        Assert.assertTrue(sampler instanceof ELSFLl088SlcSampler);
        double loc = 0.4;
        double[] plain = samples(sampler, loc);
        // the sample before each one is the same window with the LSF one pixel further on
        double[] previous = samples(sampler, loc + 1);
        // Enabled only after plain and previous were sampled, so both are uncorrected.
        sampler.setSlcEnabled(true);
        double[] corrected = samples(sampler, loc);
        double sum = 0;
        for (int i = 0; i < plain.length; i++) {
            Assert.assertEquals(plain[i] + k * (previous[i] - plain[i]), corrected[i], 1e-12);
            sum += corrected[i];
        }
        // the charge moves within the window: the flux is kept
        Assert.assertEquals(1, sum, 1e-4);
    }

    @Test
    public void rejectsEmptyTimeLinesAndKeysWithoutASolution() throws GaiaException {
        // A manager needs at least one library.
        Assert.assertThrows(GaiaInvalidDataException.class,
            () -> ElsfFactory.getNewElsfManager(new ArrayList<EmpiricalLsfLibrary>()));
        // a library may not apply before its start
        Map<Long, EmpiricalLsfLibrary> early = new TreeMap<>();
        early.put(REV1000 - 1, library(1, REV1000, REV2000, solution1d(false, null)));
        Assert.assertThrows(GaiaInvalidDataException.class, () -> ElsfFactory.getNewElsfManager(early));
        ElsfManager manager = manager();
        // a gate that is not nominal for window class 1
        ElsfSolutionKey gated = CalibrationUnitUtil.getElsfSolutionKey(
            new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF4, CCD_GATE.GATE7, (byte) 1));
        // GATE7 is not nominal for window class 1, so the key itself is invalid.
        Assert.assertThrows(GaiaInvalidDataException.class,
            () -> manager.getAlongScanLSF(gated, obsKey(0.0016, 0), REV1500));
        // a nominal key the library has no solution for
        ElsfSolutionKey otherRow = CalibrationUnitUtil.getElsfSolutionKey(
            new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW5, CCD_STRIP.AF4, CCD_GATE.NOGATE, (byte) 1));
        Assert.assertThrows(GaiaException.class, () -> manager.getAlongScanLSF(otherRow, obsKey(0.0016, 0), REV1500));
        // a PSF of a 1D unit
        Assert.assertThrows(GaiaException.class, () -> manager.getPSF(KEY, obsKey(0.0016, 0), REV1500));
    }
}
