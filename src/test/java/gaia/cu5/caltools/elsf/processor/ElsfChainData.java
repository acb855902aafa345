/*
 * Builds synthetic input for the ELSF calibration tests: a Gaussian mean LSF and its first two
 * derivatives fitted onto the LL088 spline basis, a starting library built from them, the
 * calibration libraries the calibrator needs, and transits whose AF samples follow a chromatic
 * true LSF plus background, bias and noise. components() feeds meanLsf, basisComponentSet and lsf;
 * trueLsf goes through lsf for each AF window inside job. job builds its bias and background
 * managers from biasRecords and apRecords and then stores those same record lists in the job, so
 * the bias and background added to the samples match the records the job carries. Nothing here
 * holds mutable state; each builder returns fresh objects on every call.
 */
package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdPerformanceImpl;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdSaturationImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponent1DImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponentSetImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.EmpiricalLsfSolutionImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.MeanLsfImpl;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CrBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.CrBackgroundRecordDtImpl;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdSaturationLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CiAcProfileLibraryImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.CrBackgroundLibraryImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.EmpiricalLsfLibraryImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordDefaultUtils;
import gaia.cu5.caltools.crb.util.recordutils.CiProfileRecordDefaultUtils;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfCalibratorJob;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.math.LongRange;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;

import Jama.Matrix;

/**
 * Input of the LSF calibration chain: transits of 1D (G class 2) stars on ROW5 of FOV1 whose AF windows hold a
 * known LSF, with the calibration libraries the calibrator builder needs (prescan bias, AP background, CI and CR
 * records, CCD health and saturation) and a starting ELSF library that holds only the mean LSF.
 * <p>
 * The true LSF of a transit is mean + a1 d + a2 w, with d the derivative of the mean (a shift by -a1 pixels) and w
 * its second derivative (a broadening); a1 = A1_REF + A1_SLOPE (nu - NU_REF) grows with the wave number nu [nm^-1],
 * a2 = A2 is constant.
 */
public final class ElsfChainData {

    /**
     * These fix where every transit lies; UNIT is built on the single AF device STRIP, yet each
     * transit still has windows on every AF strip of ROW.
     */
    static final CCD_ROW ROW = CCD_ROW.ROW5;
    static final FOV FOV_ = FOV.FOV1;
    static final CCD_STRIP STRIP = CCD_STRIP.AF5;
    /** The calibration unit the chain follows. */
    public static final CalibrationUnit UNIT = new CalibrationUnit(FOV_, ROW, STRIP, CCD_GATE.NOGATE, (byte) 1);

    /**
     * T0 to T1 spans one revolution; job spreads the transits over it, and the calibration records
     * are valid over the same range.
     */
    public static final long T0 = TimeUtil.getApproxObmtNsFromRev(2055.0);
    static final long T1 = TimeUtil.getApproxObmtNsFromRev(2056.0);
    /** Commanded ELSF reset: the partial solutions are split here. */
    static final long T_RESET = TimeUtil.getApproxObmtNsFromRev(2055.5);
    /**
     * Number of transits job(seed) makes.
     */
    static final int N_TRANSITS = 48;

    /**
     * Worked example of a1: at nu = NU_REF it is 0.04; at nu = 0.00126, the lowest wave number job
     * draws, 0.04 + 300 * (-0.00022) = -0.026; near the top, 0.0017, it is 0.106.
     */
    static final double NU_REF = 0.00148;
    static final double A1_REF = 0.04;
    static final double A1_SLOPE = 300.0;
    static final double A2 = 0.1;

    /** Prescan bias [ADU] of a hardware sample, FPA gain [ADU/e-], read-out noise [e-]. */
    static final double BIAS = 1000.0;
    /**
     * Turns electrons into ADU in job: sample = bias + GAIN * electrons.
     */
    static final float GAIN = 0.25641f;
    static final double RON = 4.0;
    /** AP background rate [e-/pixel/s] and source flux [e-/s]. */
    static final double BKG_RATE = 1.0;
    /**
     * Used both to scale the true LSF into electrons and as the flux stored on each source.
     */
    static final float FLUX = 20000f;

    /** LSF model: spline region +-BETA pixels, tails from ALPHA (zero amplitude), knots every H pixels. */
    private static final double ALPHA = 6.0;
    private static final double BETA = 10.0;
    private static final double H = 0.5;
    /**
     * Matches 2 BETA / H + 1 = 2 * 10 / 0.5 + 1 = 41, the length of the amplitude vector given to
     * the core.
     */
    private static final int N_SPLINES = 41;
    /** Sigma [pixels] of the Gaussian mean LSF. */
    private static final double SIGMA = 1.2;

    /**
     * Solution ids carried by the mean LSF and the basis component set of every unit in the
     * starting library.
     */
    static final long MEAN_LSF_ID = 11L;
    static final long BCS_ID = 12L;

    /**
     * Holds only static builders and constants.
     */
    private ElsfChainData() {
    }

    static double a1(double nu) {
        return A1_REF + A1_SLOPE * (nu - NU_REF);
    }

    // ------------------------------------------------------------------------------------------
    // LSF model

    /** Mean LSF, its derivative and its second derivative, as LL088 components (ids 0, 1, 2). */
    static BasisComponent1DImpl[] components() {
        // This core has all-zero amplitudes and is used only to get the value of each basis spline
        // at a given x.
        Ll088SubsetCore core = new Ll088SubsetCore();
        core.setBasisCoefficients(ALPHA, BETA, H, new double[1][N_SPLINES], new double[1], new double[1]);
        core.setLocation(0);
        // 801 points on [-BETA, BETA], spaced 0.025 px: i = 0 gives -10, i = 400 gives 0, i = 800
        // gives 10.
        int nx = 801;
        double[][] a = new double[nx][];
        double[][] f = new double[nx][3];
        for (int i = 0; i < nx; i++) {
            double x = -BETA + 2 * BETA * i / (nx - 1);
            // Row 0 of the returned array is taken as the values of the 41 basis splines at x, one
            // design-matrix row.
            a[i] = core.getAllBiquarticSplineValuesAndFirstDerivs(x, false)[0];
            double g = Math.exp(-0.5 * x * x / (SIGMA * SIGMA)) / (Math.sqrt(2 * Math.PI) * SIGMA);
            f[i][0] = g;
            // The exact first and second derivatives of the Gaussian g; weighting the first by a1
            // shifts the profile, weighting the second broadens it.
            f[i][1] = -x / (SIGMA * SIGMA) * g;
            f[i][2] = (x * x / (SIGMA * SIGMA) - 1) / (SIGMA * SIGMA) * g;
        }
        // The 801 x 41 system is overdetermined, so Jama solves it in the least-squares sense; the
        // 41 x 3 result is transposed so each row holds the amplitudes of one component.
        double[][] amps = new Matrix(a).solve(new Matrix(f)).transpose().getArray();
        BasisComponent1DImpl[] comps = new BasisComponent1DImpl[3];
        // All three components share ALPHA, BETA and H; their ids 0, 1, 2 match the order of the
        // weights given to lsf.
        for (int c = 0; c < 3; c++) {
            comps[c] = new BasisComponent1DImpl();
            comps[c].setAlpha(ALPHA);
            comps[c].setBeta(BETA);
            comps[c].setBiquarticSplineKnotSpacing(H);
            comps[c].setBiquarticSplineAmplitudes(amps[c]);
            comps[c].setComponentId((short) c);
        }
        return comps;
    }

    /** True pixel-summed LSF of the samples of a window, with the source at alLocation. */
    static double[] trueLsf(SwsInfo sws, double alLocation, double nu) {
        // Weight 1 on the mean plus the wave-number-dependent shift a1(nu) and the constant
        // broadening A2.
        return lsf(sws, alLocation, new double[] { 1, a1(nu), A2 });
    }

    /** Pixel-summed LSF (mean plus weighted derivatives) of the samples of a window. */
    public static double[] lsf(SwsInfo sws, double alLocation, double[] weights) {
        Ll088SubsetCore core = new Ll088SubsetCore();
        // The components are fitted again on each call, so each window evaluation repeats the
        // 801-point solve.
        core.setBasisCoefficients(components());
        core.setBasisWeights(weights);
        core.setLocation(alLocation);
        double[] locs = ElsfSwsUtil.getSampleLocs(sws, false, 0, sws.getAlSamples());
        int pix = sws.getAlSampleSize();
        double[] lsf = new double[locs.length];
        for (int s = 0; s < locs.length; s++) {
            for (int p = 0; p < pix; p++) {
                // A sample of pix pixels is the sum of the model at its pixel centres, offset from
                // the sample location by -0.5 pix + 0.5 + p: for pix = 2 the offsets are -0.5 and
                // +0.5, for pix = 1 it is just the sample location.
                lsf[s] += core.computeValue(locs[s] - 0.5 * pix + 0.5 + p);
            }
        }
        return lsf;
    }

    static MeanLsf meanLsf(CalibrationUnit unit, long start) {
        MeanLsfImpl m = new MeanLsfImpl();
        setIds(m, unit);
        m.setStartTime(start);
        m.setSolutionId(MEAN_LSF_ID);
        // The mean LSF is component 0 only, so the two derivatives go in the basis set; weights on
        // those two play the role of a1 and A2 in trueLsf.
        m.setBasisComponent(components()[0]);
        return m;
    }

    static BasisComponentSet basisComponentSet(CalibrationUnit unit, long start) {
        BasisComponentSetImpl b = new BasisComponentSetImpl();
        BasisComponent1DImpl[] c = components();
        // The basis set holds the first and second derivative components, in that order.
        b.setBasisComponents(new BasisComponent[] { c[1], c[2] });
        b.setCcdGate(unit.getSelGate().getGateNumber());
        b.setCcdRow(unit.getSelCcdRow().getCcdRowNumber());
        b.setCcdStrip(unit.getSelCcdStrip().getCcdStripNumber());
        b.setFov(unit.getSelFov().getIndex());
        b.setWinClass(unit.getSelWinClass());
        b.setStartTime(start);
        b.setSolutionId(BCS_ID);
        return b;
    }

    private static void setIds(MeanLsfImpl m, CalibrationUnit unit) {
        m.setCcdGate(unit.getSelGate().getGateNumber());
        m.setCcdRow(unit.getSelCcdRow().getCcdRowNumber());
        m.setCcdStrip(unit.getSelCcdStrip().getCcdStripNumber());
        m.setFov(unit.getSelFov().getIndex());
        m.setWinClass(unit.getSelWinClass());
    }

    /** The AF units of ROW5 FOV1 that the 1D transits fall on. */
    static List<CalibrationUnit> afUnits() {
        // One unit per AF strip of ROW, with gate NOGATE and window class 1, the same key as UNIT.
        List<CalibrationUnit> units = new ArrayList<>();
        for (CCD_STRIP strip : ROW.getAfStrips()) {
            units.add(new CalibrationUnit(FOV_, ROW, strip, CCD_GATE.NOGATE, (byte) 1));
        }
        return units;
    }

    /** Starting library: the mean LSF and basis components of every AF unit, no optical corrections. */
    public static EmpiricalLsfLibrary startLibrary() {
        List<EmpiricalLsfSolution> sols = new ArrayList<>();
        for (CalibrationUnit unit : afUnits()) {
            // Each solution gets its mean LSF and basis set with start time 0.
            EmpiricalLsfSolutionImpl sol = new EmpiricalLsfSolutionImpl();
            sol.setFov(unit.getSelFov().getIndex());
            sol.setCcdRow(unit.getSelCcdRow().getCcdRowNumber());
            sol.setCcdStrip(unit.getSelCcdStrip().getCcdStripNumber());
            sol.setGate(unit.getSelGate().getGateNumber());
            sol.setWinClass(unit.getSelWinClass());
            sol.setMeanLsf(meanLsf(unit, 0L));
            sol.setBasisComponentSet(basisComponentSet(unit, 0L));
            sol.setStatus(SolutionStatus.FITTED);
            sols.add(sol);
        }
        EmpiricalLsfLibraryImpl lib = new EmpiricalLsfLibraryImpl();
        lib.setLsfSolutions(sols.toArray(new EmpiricalLsfSolution[0]));
        lib.setStartTime(0L);
        // Validity from 0 to Long.MAX_VALUE, so the library applies at any transit time.
        lib.setEndTime(Long.MAX_VALUE);
        lib.setStatus(SolutionStatus.FITTED);
        return lib;
    }

    // ------------------------------------------------------------------------------------------
    // Calibration libraries

    private static List<CCD_STRIP> strips() {
        // The SM strip of FOV_ followed by the AF strips of ROW; bias, AP background, health and
        // saturation cover these, while CI and CR records cover AF only.
        List<CCD_STRIP> strips = new ArrayList<>();
        strips.add(CCD_ROW.getSmStrip(FOV_));
        strips.addAll(Arrays.asList(ROW.getAfStrips()));
        return strips;
    }

    static List<BiasRecordDt> biasRecords() {
        List<BiasRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : strips()) {
            // Constant prescan bias over T0 to T1 for every strip, with fit RMS forced to 1.
            BiasRecordDt r = TestInputs.constantPrescan(ROW, strip, T0, T1, BIAS, GAIN, RON);
            r.setFitRms(1.0f);
            recs.add(r);
        }
        return recs;
    }

    static List<ApBackgroundRecordDt> apRecords() throws GaiaException {
        List<ApBackgroundRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : strips()) {
            // Flat AP background of BKG_RATE per strip over T0 to T1, flagged MOCK_DEFAULT.
            ApBackgroundRecordDt rec = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordStrip(
                Pair.of(ROW, strip), Range.between(T0, T1), BKG_RATE, ApBackgroundRecordStatus.MOCK_DEFAULT,
                ApBackgroundRecordDt.class);
            recs.add(rec);
        }
        return recs;
    }

    static CiAcProfileLibrary ciLibrary() {
        List<CiProfileRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : ROW.getAfStrips()) {
            // One nominal CI profile per AF strip over T0 to T1, marked MEASURED.
            recs.add(CiProfileRecordDefaultUtils.getNominalCiProfileRecord(Pair.of(ROW, strip), Range.between(T0, T1),
                Pair.of((short) 4, 2000), CiProfileRecordStatus.MEASURED, 0.0));
        }
        CiAcProfileLibrary lib = new CiAcProfileLibraryImpl();
        lib.setCiProfileRecords(recs.toArray(new CiProfileRecordDt[0]));
        lib.setObmtStartTime(T0);
        return lib;
    }

    /** Measured charge release of zero on every AF device. */
    static CrBackgroundLibrary crLibrary() {
        List<CrBackgroundRecordDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : ROW.getAfStrips()) {
            CrBackgroundRecordDtImpl r = new CrBackgroundRecordDtImpl();
            r.setCcdRow(ROW.getCcdRowNumber());
            r.setCcdStrip(strip.getCcdStripNumber());
            // Java zero-fills these arrays, which gives the zero charge release and zero error.
            r.setChargeReleaseLut(new float[2000]);
            r.setChargeReleaseLutErrs(new float[2000]);
            r.setStatus(CrBackgroundRecordStatus.MEASURED);
            r.setStartTime(T0);
            r.setEndTime(T1);
            recs.add(r);
        }
        CrBackgroundLibraryImpl lib = new CrBackgroundLibraryImpl();
        lib.setCrBackgroundRecords(recs.toArray(new CrBackgroundRecordDt[0]));
        lib.setObmtStartTime(T0);
        return lib;
    }

    /** No dark signal, no dead columns. */
    static CcdHealthLibrary healthLibrary() {
        List<CcdHealthDt> recs = new ArrayList<>();
        for (CCD_STRIP strip : strips()) {
            // SM and AF1 records get 990 entries, the other AF strips 1980.
            int n = strip.isSm() || strip.isAf1() ? 990 : 1980;
            // SM gets only a GATE12 record, the gate transit sets at index 0; the AF strips get
            // only NOGATE.
            for (CCD_GATE gate : strip.isSm() ? new CCD_GATE[] { CCD_GATE.GATE12 } : new CCD_GATE[] { CCD_GATE.NOGATE }) {
                CcdHealthDt rec = new CcdHealthDtImpl();
                rec.setCcdRow(ROW.getCcdRowNumber());
                rec.setCcdStrip(strip.getCcdStripNumber());
                rec.setGate(gate.getGateNumber());
                rec.setDarkSignal(new double[n]);
                rec.setDarkSignalErr(new double[n]);
                rec.setDeadLut(new boolean[n]);
                recs.add(rec);
            }
        }
        CcdHealthLibrary lib = new CcdHealthLibraryImpl();
        lib.setObmtStartTime(T0);
        lib.setCcdHealthRecords(recs.toArray(new CcdHealthDt[0]));
        return lib;
    }

    /** Non-linearity and saturation far above the samples. */
    static CcdSaturationLibrary saturationLibrary() {
        List<CcdPerformance> perfs = new ArrayList<>();
        List<CcdSaturation> sats = new ArrayList<>();
        for (CCD_STRIP strip : strips()) {
            CcdSaturation sat = new CcdSaturationImpl();
            sat.setCcdRow(ROW.getCcdRowNumber());
            sat.setCcdStrip(strip.getCcdStripNumber());
            // ADC saturation is set to 65535 for every strip.
            sat.setAdcSat(65535);
            sats.add(sat);
            int n = strip.isSm() || strip.isAf1() ? 990 : 1980;
            // Records for window classes 0 and 1 on SM and 0 to 2 on AF, each for every gate.
            for (byte wc = 0; wc < (strip.isSm() ? 2 : 3); wc++) {
                for (CCD_GATE gate : CCD_GATE.values()) {
                    CcdPerformance perf = new CcdPerformanceImpl();
                    perf.setCcdRow(ROW.getCcdRowNumber());
                    perf.setCcdStrip(strip.getCcdStripNumber());
                    perf.setGClass(wc);
                    perf.setGate(gate.getGateNumber());
                    // SM linearity arrays have n entries and AF ones 2n; every value is 1.
                    float[] lin = new float[strip.isSm() ? n : 2 * n];
                    Arrays.fill(lin, 1f);
                    int[] nl = new int[n];
                    // Non-linearity threshold 40000 and saturation 60000 on every entry.
                    Arrays.fill(nl, 40000);
                    int[] s = new int[n];
                    Arrays.fill(s, 60000);
                    perf.setLinearity(lin);
                    perf.setNonLinearity(nl);
                    perf.setSaturation(s);
                    perfs.add(perf);
                }
            }
        }
        CcdSaturationLibrary lib = new CcdSaturationLibraryImpl();
        lib.setObmtStartTime(T0);
        lib.setCcdPerformanceRecords(perfs.toArray(new CcdPerformance[0]));
        lib.setCcdSaturationRecords(sats.toArray(new CcdSaturation[0]));
        return lib;
    }

    // ------------------------------------------------------------------------------------------
    // Transits

    /** Transits with their sources; the true LSF, background, bias and noise make up the samples. */
    static ElsfCalibratorJob job(long seed) throws GaiaException {
        return job(seed, N_TRANSITS);
    }

    /** As {@link #job(long)} with n transits evenly spread over T0 - T1. */
    static ElsfCalibratorJob job(long seed, int n) throws GaiaException {
        // A fixed seed repeats the same transits, wave numbers, offsets and noise.
        Random rng = new Random(seed);
        List<BiasRecordDt> biasRecs = biasRecords();
        List<ApBackgroundRecordDt> apRecs = apRecords();
        // These managers give the bias and background added to the samples; the job later stores
        // the same record lists.
        BiasManager bm = BiasFactory.getNewBiasManager(biasRecs);
        BackgroundManager bkg = CrbFactory.getNewBackgroundManager(apRecs, new CrBackgroundLibrary[] { crLibrary() },
            new CiAcProfileLibrary[] { ciLibrary() });

        List<AstroObservation> aos = new ArrayList<>();
        List<ElsfSource> sources = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each transit sits at the middle of one of n equal slices: for n = 48 and i = 0, T0 +
            // (T1 - T0) / 96.
            long af1Obmt = T0 + (long) ((i + 0.5) * (T1 - T0) / n);
            // Wave number uniform in [0.00126, 0.0017), so a1 runs from about -0.026 to 0.106.
            double nu = 0.00126 + 0.00044 * rng.nextDouble();
            // AF1 AC coordinate uniform in 100 to 1899.
            AstroObservationImpl ao = transit(af1Obmt, (short) (100 + rng.nextInt(1800)));
            ElsfSource src = source(ao.getTransitId(), nu, rng);
            // SM carries no source signal, only 60 samples fixed at 4 * BIAS = 4000 ADU.
            int[] sm = new int[60];
            Arrays.fill(sm, (int) (4 * BIAS));
            List<Integer> af = new ArrayList<>();
            for (CCD_STRIP strip : ROW.getAfStrips()) {
                // Same strip-to-slot mapping that the rejection test uses to change one location
                // on STRIP.
                int idx = strip.getCcdStripNumber() - 3;
                SwsInfo sws = BasicObservationUtils.getSwsInfo(ao, strip);
                double[] lsf = trueLsf(sws, src.getAlLocation()[idx], nu);
                double[] bias = bm.getWindowSampleBiases(ao, strip);
                double[] back = bkg.getBackground(ao, strip, null);
                // Electrons the source puts in the window during the NOGATE integration time;
                // lsf[s] gives the share of each sample.
                double e = FLUX * CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
                for (int s = 0; s < lsf.length; s++) {
                    double electrons = e * lsf[s] + back[s];
                    // Gaussian noise with variance equal to the signal plus RON squared: 1000 e-
                    // gives a sigma of sqrt(1016), about 31.9 e-.
                    electrons += rng.nextGaussian() * Math.sqrt(electrons + RON * RON);
                    // With a bias of 1000 ADU, 1000 e- becomes round(1000 + 256.41) = 1256 ADU;
                    // the samples of all AF strips are appended in getAfStrips order into one flat
                    // list.
                    af.add((int) Math.round(bias[s] + GAIN * electrons));
                }
            }
            ao.setSmSamples(sm);
            ao.setAfSamples(af.stream().mapToInt(Integer::intValue).toArray());
            aos.add(ao);
            sources.add(src);
        }

        ElsfCalibratorJob job = new ElsfCalibratorJob();
        // The job range equals the validity range of the bias, background, CI and CR records.
        job.setObmtRange(new LongRange(T0, T1));
        job.setAos(aos);
        job.setSourceInfo(sources);
        job.setBiasRecs(biasRecs);
        job.setBiasMitigationType(BiasMitigationType.PRESCAN);
        job.setBkgRecs(apRecs);
        // New CR and CI libraries with the same content as those given to the background manager.
        job.setCrBkgLibs(Collections.singletonList(crLibrary()));
        job.setCiAcLibs(Collections.singletonList(ciLibrary()));
        // The health list is a modifiable ArrayList, while the other library lists are singleton
        // lists that cannot be changed.
        job.setHealthLibs(new ArrayList<>(Collections.singletonList(healthLibrary())));
        job.setSatLibs(Collections.singletonList(saturationLibrary()));
        // The starting library has no optical corrections, only mean LSFs and basis sets.
        job.setElsfLibs(Collections.singletonList(startLibrary()));
        return job;
    }

    /** A G class 2 transit (1D AF windows of class 1, narrow on AF1, wide on AF2-AF9) at NOGATE, 500 lines after a CI. */
    static AstroObservationImpl transit(long af1Obmt, short af1Ac) {
        // Time in units of 50 ns feeds both the transit id and the reference time.
        long obmt50 = af1Obmt / 50;
        AstroObservationImpl ao = new AstroObservationImpl();
        ao.setTransitId(TransitIdParser.generateTransitId(obmt50, FOV_.getIndex(), ROW.getCcdRowNumber(), af1Ac));
        // Only the lowest 6 bits of obmt50 are kept, a value from 0 to 63.
        ao.setResRefTime((short) (obmt50 & 63));
        ao.setCcdRow(ROW.getCcdRowNumber());
        ao.setGClass((byte) 2);
        ao.setAcWinCoord(new byte[10]);
        byte[] gates = new byte[10];
        // Only index 0, the SM window, gets GATE12; the AF entries stay 0.
        gates[0] = CCD_GATE.GATE12.getGateNumber();
        ao.setGates(gates);
        byte[] flags = new byte[10];
        // Indices 2 to 9 are flagged wide, while indices 0 and 1 stay unflagged.
        Arrays.fill(flags, 2, 10, (byte) AstroObservationDmUtils.ACQ_WIDE_WINDOW);
        ao.setCcdAcqFlags(flags);
        short[] dist = new short[10];
        // Every CCD is 500 lines after a CI; the rejection test replaces these with
        // Short.MIN_VALUE to remove the known injection.
        Arrays.fill(dist, (short) 500);
        ao.setDistToLastCi(dist);
        return ao;
    }

    /** The source of a transit: small random AL offsets from the window centres, AL rate at the TDI rate. */
    static ElsfSource source(long transitId, double nu, Random rng) {
        double[] al = new double[10];
        double[] ac = new double[10];
        for (int k = 0; k < 10; k++) {
            // AL offsets are uniform in [-0.5, 0.5) px and AC offsets in [-2, 2) px, drawn per CCD
            // from the shared generator, so they depend on draw order.
            al[k] = rng.nextDouble() - 0.5;
            ac[k] = 4 * rng.nextDouble() - 2;
        }
        double[] alRate = new double[10];
        // Every CCD moves at the TDI rate along scan; the AC rate is left zero.
        Arrays.fill(alRate, ELSFUtil.TDI1_PER_SECOND);
        double[] err = new double[10];
        // Error of 0.01 on every AL and AC location.
        Arrays.fill(err, 0.01);
        ElsfSource src = new ElsfSource();
        src.setTransitId(transitId);
        src.setAlLocation(al);
        src.setAcLocation(ac);
        src.setAlLocationErr(err);
        src.setAcLocationErr(err);
        src.setAlRate(alRate);
        src.setAcRate(new double[10]);
        src.setFlux(FLUX);
        src.setFluxErr(0f);
        src.setGMag(14.5f);
        // Stored as a float, and a1 in job uses the double nu, so the two may differ in the last
        // digits.
        src.setWaveNum((float) nu);
        src.setWaveNumErr(1e-5f);
        // The source id equals the transit id, giving each transit its own source.
        src.setSourceId(transitId);
        return src;
    }
}
