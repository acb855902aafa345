package gaia.cu5.caltools.elsf;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ElectronicCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponent1DImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponent2DImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponentSetImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.EmpiricalLsfSolutionImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.MeanLsfImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.OpticalCorrectionsImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.EmpiricalLsfLibraryImpl;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;
import gaia.cu5.caltools.elsf.util.ELSFUtil;

/**
 * Test input: ELSF libraries built in code. A profile is a sum of the LL088 biquartic B-splines (knot spacing
 * {@link #H}, each centred on its knot, integrating to 2H, with variance 2H^2/3 and fourth central moment 7H^4/6),
 * tails off. A shift-difference component P(x - H) - P(x) is the mean's derivative component: with amplitude w
 * it moves the profile by about w*H.
 */
public final class ElsfTestLibraries {

    /** Spline knot spacing [pixels], number of splines, tail parameters (those of the LL088 core test). */
    public static final double H = 0.375;
    /**
     * With H = 0.375, centres run from -52 H to +52 H, that is -19.5 to +19.5 pixels.
     */
    public static final int N = 105;
    private static final double ALPHA = 5.;
    private static final double BETA = 20.25;

    /** Calibrated wavenumber range [1/nm] and window AC position range of the optical corrections. */
    public static final double[] NU_RANGE = { 0.00124, 0.00172 };
    /**
     * obsKey puts the window at AC position 1000, inside this range.
     */
    private static final double[] WIN_AC_POS_RANGE = { 14, 1979 };

    private ElsfTestLibraries() {
    }

    /** Position [pixels] of the centre of spline l. */
    public static double splineCentre(int l) {
        // Spline 52 is centred on 0 and spline 0 on -19.5.
        return (l - (N - 1) / 2.0) * H;
    }

    /** Spline weights of a Gaussian of the given sigma cut at 4 pixels, summing to 1. */
    public static double[] gaussianWeights(double sigma) {
        double[] w = new double[N];
        double sum = 0;
        for (int l = 0; l < N; l++) {
            double x = splineCentre(l);
            // Only splines within 4 pixels get weight: |l - 52| <= 10, so l runs 42 to 62, 21
            // splines. Because of the cut, the weights are normalised afterwards to sum to 1. A
            // sigma of 0 gives 0/0 at the centre, so every weight becomes NaN.
            w[l] = Math.abs(x) <= 4 ? Math.exp(-0.5 * x * x / (sigma * sigma)) : 0;
            sum += w[l];
        }
        for (int l = 0; l < N; l++) {
            w[l] /= sum;
        }
        return w;
    }

    /** Spline amplitudes of a profile of unit integral with the given spline weights. */
    public static double[] amplitudes(double[] weights) {
        double[] a = new double[N];
        for (int l = 0; l < N; l++) {
            // Each spline integrates to 2H = 0.75, so the integral is the sum of the weights,
            // which is 1 for gaussianWeights.
            a[l] = weights[l] / (2 * H);
        }
        return a;
    }

    /** Amplitudes of P(x - H) - P(x) for the profile P of the given amplitudes. */
    public static double[] shiftDifference(double[] amps) {
        double[] d = new double[N];
        for (int l = 0; l < N; l++) {
            // Spline l-1 moved by H sits on knot l, so P(x - H) has amplitude amps[l-1] there.
            // Nothing moves into knot 0, and amps[N-1] moves out and is dropped; both are 0 for
            // the weights above.
            d[l] = (l > 0 ? amps[l - 1] : 0) - amps[l];
        }
        return d;
    }

    /**
     * Both tails are 0, and alpha and beta are fixed to the LL088 core values.
     */
    public static BasisComponent1D component(int id, double[] amps) {
        BasisComponent1DImpl c = new BasisComponent1DImpl();
        c.setComponentId((short) id);
        c.setAlpha(ALPHA);
        c.setBeta(BETA);
        c.setBiquarticSplineKnotSpacing(H);
        c.setBiquarticSplineAmplitudes(amps);
        c.setTailLeft(0);
        c.setTailRight(0);
        return c;
    }

    /** A 2D component: the compound weights in the samplers' order (0,0),(1,0),(0,1),(1,1) of AL x AC shapelets. */
    public static BasisComponent component2d(BasisComponent1D[] al, BasisComponent1D[] ac, double... weights) {
        BasisComponent2DImpl c = new BasisComponent2DImpl();
        c.setAlBasisComponents(al);
        c.setAcBasisComponents(ac);
        c.setCompoundShapeletsWeights(weights);
        return c;
    }

    /**
     * With optCor null there are no optical corrections and optCorStart is unused. electCor is set
     * as given, even when null.
     */
    public static EmpiricalLsfSolution solution(CalibrationUnit cu, BasisComponent mean, BasisComponent[] comps,
        ComponentAmplitudeSolution[] optCor, long optCorStart, ElectronicCorrections electCor) {
        EmpiricalLsfSolutionImpl sol = new EmpiricalLsfSolutionImpl();
        sol.setFov(cu.getSelFov().getIndex());
        sol.setCcdRow(cu.getSelCcdRow().getCcdRowNumber());
        sol.setCcdStrip(cu.getSelCcdStrip().getCcdStripNumber());
        sol.setGate(cu.getSelGate().getGateNumber());
        sol.setWinClass(cu.getSelWinClass());
        MeanLsfImpl meanLsf = new MeanLsfImpl();
        meanLsf.setBasisComponent(mean);
        sol.setMeanLsf(meanLsf);
        BasisComponentSetImpl set = new BasisComponentSetImpl();
        set.setBasisComponents(comps);
        sol.setBasisComponentSet(set);
        if (optCor != null) {
            OpticalCorrectionsImpl oc = new OpticalCorrectionsImpl();
            oc.setStartTime(optCorStart);
            oc.setComponentAmplitudeSolutions(optCor);
            sol.setOptCor(oc);
        }
        sol.setElectCor(electCor);
        return sol;
    }

    public static EmpiricalLsfLibrary library(long solutionId, long start, long end, EmpiricalLsfSolution... sols) {
        EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
        lib.setSolutionId(solutionId);
        lib.setStartTime(start);
        lib.setEndTime(end);
        lib.setLsfSolutions(sols);
        return lib;
    }

    /**
     * Amplitude of a component over (wavenumber, window AC position, third dimension): linear in the dimension
     * 'linearDim' from 'at0' (normalised coordinate 0) to 'at1' (coordinate 1) as order-1 splines with knots at
     * 1/3 and 2/3, constant in the others; linearDim -1 gives the constant at0.
     */
    public static ComponentAmplitudeSolution amplitude(int componentId, String thirdDim, double[] thirdRange,
        int linearDim, double at0, double at1) {
        ComponentAmplitudeSolutionImpl cas = new ComponentAmplitudeSolutionImpl();
        cas.setComponentId((short) componentId);
        cas.setDimensionNames(new String[] { "waveNumber", "winAcPos", thirdDim });
        cas.setDimensionRanges(new double[][] { NU_RANGE, WIN_AC_POS_RANGE, thirdRange });
        // By default every order is 0 with no knots, leaving a single constant coefficient.
        byte[] orders = new byte[3];
        double[][] knots = { {}, {}, {} };
        double[] coeffs = { at0 };
        if (linearDim >= 0) {
            orders[linearDim] = 1;
            // Order 1 with two inner knots needs 2 + 1 + 1 = 4 coefficients.
            knots[linearDim] = new double[] { 1 / 3., 2 / 3. };
            coeffs = new double[4];
            for (int j = 0; j < 4; j++) {
                // These are the values at 0, 1/3, 2/3 and 1, so the spline is linear. For example,
                // at0 = 0.2 and at1 = -0.4 give 0.2, 0, -0.2, -0.4.
                coeffs[j] = at0 + (at1 - at0) * j / 3.;
            }
        }
        cas.setSplineOrders(orders);
        cas.setSplineNodes(knots);
        cas.setSplineCoeffs(new double[][] { coeffs });
        return cas;
    }

    /**
     * Signal-level corrections with one neighbour one AL sample back: a sample gains k (n_prev - n)
     * electrons, with n and n_prev the electrons in it and in the sample before (k = 2 a1 / signal range).
     */
    public static SignalLevelCorrections slc(CalibrationUnit cu, double k) {
        SignalLevelCorrections slc = new SignalLevelCorrections();
        slc.setFov(cu.getSelFov().getIndex());
        slc.setCcdRow(cu.getSelCcdRow().getCcdRowNumber());
        slc.setCcdStrip(cu.getSelCcdStrip().getCcdStripNumber());
        slc.setGate(cu.getSelGate().getGateNumber());
        slc.setWinClass(cu.getSelWinClass());
        // The parameter is stored as k * range / 2, so that k = 2 a1 / range recovers k. For
        // example, k = 0.03 stores a1 = 3000.
        double range = 2e5;
        slc.setSecDepNames(new String[0]);
        slc.setSecDepOrders(new boolean[0][]);
        slc.setDependentVariableRanges(new double[][] { { 0, range } });
        slc.setIncSaturation(false);
        slc.setChargeRedistributionNeighbourhood(new int[][] { { 1, 0 } });
        slc.setPerNeighbourChargeRedistributionParameters(new double[][] { { k * range / 2, 0 } });
        return slc;
    }

    /** Observation of a G = 15 source (1.6e6 e-), no AL smear; AC rate and wavenumber as given. */
    public static ElsfObservationKey obsKey(double waveNumber, double acRate) {
        ElsfObservationKey key = new ElsfObservationKeyImpl();
        key.setWaveNumber(waveNumber);
        key.setWinAcPos((short) 1000);
        key.setSrcAcLoc(0);
        key.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        key.setAcRate(acRate);
        key.setBackground(10);
        key.setSrcElectrons(1.6e6);
        key.setDistToLastCi((short) 500);
        return key;
    }

    /** Normalised wavenumber. */
    public static double nuNorm(double waveNumber) {
        // For example, 0.0016 gives 0.00036 / 0.00048 = 0.75. Wavenumbers outside NU_RANGE fall
        // outside [0, 1].
        return (waveNumber - NU_RANGE[0]) / (NU_RANGE[1] - NU_RANGE[0]);
    }
}
