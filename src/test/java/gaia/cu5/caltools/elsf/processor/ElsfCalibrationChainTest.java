/*
 * Runs the OPTCOR1D optical-correction chain for one calibration unit on synthetic transits and
 * checks each stage against the amplitudes the transits were made with. Lazily built static caches
 * link the stages in order: calibrators feed the partial processor, its per-segment partial
 * solutions feed running processors forwards and backwards, those feed the merger, and the merged
 * solutions feed library assembly. Each accessor builds what it needs on first call, so the tests
 * can run in any order and share one set of results. A single breakpoint event at T_RESET splits
 * the span T0..T1 into two segments. stackedSolution redoes the weighted least-squares combination
 * independently with Jama so processor output can be compared with it.
 */
package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.ElsfDataObmtEventImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibraryWithErrors;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfCalibratorJob;
import gaia.cu5.caltools.elsf.dm.ElsfLibraryAssemblyJob;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.elsf.dm.ElsfValidationJob;
import gaia.cu5.caltools.elsf.dm.OptCorMergerProcessorJob;
import gaia.cu5.caltools.elsf.dm.OptCorPartialProcessorJob;
import gaia.cu5.caltools.elsf.dm.OptCorRunningProcessorJob;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.elsf.val.dm.ELSFCalibratorValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.ElsfValidationResult;
import gaia.cu5.caltools.elsf.val.dm.PartialSolutionValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatistics;
import gaia.cu5.caltools.elsf.val.util.ElsfValidationUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Test;

import Jama.Matrix;

/**
 * The LSF calibration chain on transits whose LSF is known (see {@link ElsfChainData}): calibrators, partial
 * solutions, running solutions forwards and backwards, their merge, the libraries and their
 * validation.
 */
public class ElsfCalibrationChainTest extends CalibrationToolsTestCase {

    /**
     * Set only inside calibrators(), so any code reading calJob must call calibrators() first, as
     * validation does.
     */
    private static ElsfCalibratorJob calJob;
    private static Map<CalibrationUnit, List<ELSFCalibrator>> calibrators;
    private static List<OpticalCorrectionsHHPartial> partials;
    /** Running solutions forwards (0, 1) and backwards (2, 3) of the two segments, and the merged ones (4, 5). */
    private static OpticalCorrectionsHH[] running;
    private static ElsfLibraryAssemblyProcessor assembly;

    /**
     * Builds the calibrators once from the job for transit seed 1 and caches them for all tests;
     * later calls return the same map even if the job would give different results.
     */
    static Map<CalibrationUnit, List<ELSFCalibrator>> calibrators() throws GaiaException {
        if (calibrators == null) {
            calJob = ElsfChainData.job(1L);
            calibrators = new ElsfCalibratorProcessor(calJob).getCalibrators(CalibrationName.OPTCOR1D);
        }
        return calibrators;
    }

    /**
     * The one event sits at T_RESET with equal start and end times; partialSolutionsPerSegment
     * expects it to split the partial fit into two segments meeting there.
     */
    static List<ElsfDataObmtEvent> resetEvents() {
        ElsfDataObmtEventImpl reset = new ElsfDataObmtEventImpl();
        reset.setDescription("#BREAKPOINT");
        reset.setStartTime(ElsfChainData.T_RESET);
        reset.setEndTime(ElsfChainData.T_RESET);
        reset.setFov((byte) -128);
        reset.setCcdRow((byte) -128);
        reset.setCcdStrip((byte) -128);
        reset.setCcdGate((byte) -128);
        reset.setWinClass((byte) -128);
        return Collections.<ElsfDataObmtEvent> singletonList(reset);
    }

    /**
     * Fits partial solutions over the whole span T0..T1 with the unit's mean LSF and basis
     * components at time 0. The reset event makes it return two solutions: index 0 before the
     * reset and index 1 after, which runningJob and running() index by segment.
     */
    static List<OpticalCorrectionsHHPartial> partials() throws GaiaException {
        if (partials == null) {
            OptCorPartialProcessorJob job = new OptCorPartialProcessorJob();
            job.setStartObmtNs(ElsfChainData.T0);
            job.setEndObmtNs(ElsfChainData.T1);
            job.setCalUnit(ElsfChainData.UNIT);
            job.setCalibrationName(CalibrationName.OPTCOR1D);
            job.setCalibrators(new ArrayList<>(calibrators().get(ElsfChainData.UNIT)));
            job.setMeanLsfs(Collections.singletonList(ElsfChainData.meanLsf(ElsfChainData.UNIT, 0L)));
            job.setBasisComponentSets(Collections.singletonList(ElsfChainData.basisComponentSet(ElsfChainData.UNIT, 0L)));
            job.setElsfDataObmtEvents(resetEvents());
            OptCorPartialProcessor p = new OptCorPartialProcessor(job);
            p.run();
            partials = p.getPartialSolutions();
        }
        return partials;
    }

    /** A segment's running job: the previous running solution, the segment's partial solution, no events. */
    static OptCorRunningProcessorJob runningJob(int segment, OpticalCorrectionsHH previous, boolean forwards)
        throws GaiaException {
        // Segment 0 spans T0..T_RESET and segment 1 spans T_RESET..T1; any other segment value
        // fails in partials().get.
        OptCorRunningProcessorJob job = new OptCorRunningProcessorJob();
        job.setStartObmtNs(segment == 0 ? ElsfChainData.T0 : ElsfChainData.T_RESET);
        job.setEndObmtNs(segment == 0 ? ElsfChainData.T_RESET : ElsfChainData.T1);
        job.setCalUnit(ElsfChainData.UNIT);
        job.setCalibrationName(CalibrationName.OPTCOR1D);
        job.setIsForwards(forwards);
        // With previous null the tests expect the running solution to equal the segment's partial
        // solution exactly.
        job.setRunningSolution(previous);
        job.setPartialSolutions(Collections.singletonList(partials().get(segment)));
        // No events here, so the running processor sees no breakpoint inside the segment.
        job.setElsfDataObmtEvents(Collections.<ElsfDataObmtEvent> emptyList());
        return job;
    }

    static OpticalCorrectionsHH runningSolution(int segment, OpticalCorrectionsHH previous, boolean forwards)
        throws GaiaException {
        OptCorRunningProcessor p = new OptCorRunningProcessor(runningJob(segment, previous, forwards));
        p.run();
        // Each job covers one segment and must yield exactly one running solution.
        Assert.assertEquals(1, p.getRunningSolutions().size());
        return p.getRunningSolutions().get(0);
    }

    /**
     * Merges the forwards and backwards running solutions of one segment over the same span that
     * runningJob uses for that segment.
     */
    static OpticalCorrectionsHH merged(int segment, OpticalCorrectionsHH forwards, OpticalCorrectionsHH backwards)
        throws GaiaException {
        OptCorMergerProcessorJob job = new OptCorMergerProcessorJob();
        job.setStartObmtNs(segment == 0 ? ElsfChainData.T0 : ElsfChainData.T_RESET);
        job.setEndObmtNs(segment == 0 ? ElsfChainData.T_RESET : ElsfChainData.T1);
        job.setCalUnit(ElsfChainData.UNIT);
        job.setCalibrationName(CalibrationName.OPTCOR1D);
        job.setRunningSolutionForwards(forwards);
        job.setRunningSolutionBackwards(backwards);
        OptCorMergerProcessor p = new OptCorMergerProcessor(job);
        p.run();
        Assert.assertEquals(1, p.getMergedSolutions().size());
        return p.getMergedSolutions().iterator().next();
    }

    /**
     * Order matters: r[1] continues from r[0], and backwards starts at segment 1 with no previous
     * solution (r[3]) before going on to segment 0 (r[2]). The merges then pair each segment's
     * forwards and backwards solutions: r[4] from r[0] and r[2], r[5] from r[1] and r[3].
     */
    static OpticalCorrectionsHH[] running() throws GaiaException {
        if (running == null) {
            OpticalCorrectionsHH[] r = new OpticalCorrectionsHH[6];
            r[0] = runningSolution(0, null, true);
            r[1] = runningSolution(1, r[0], true);
            r[3] = runningSolution(1, null, false);
            r[2] = runningSolution(0, r[3], false);
            r[4] = merged(0, r[0], r[2]);
            r[5] = merged(1, r[1], r[3]);
            running = r;
        }
        return running;
    }

    /**
     * Assembles libraries from the two merged solutions, with mean LSFs and basis component sets
     * for the unit and for a copy of it set to window class 2. librariesAndH01Corrections
     * therefore expects two solutions per library, one for each window class.
     */
    static ElsfLibraryAssemblyProcessor assembly() throws GaiaException {
        if (assembly == null) {
            CalibrationUnit wc2 = new CalibrationUnit(ElsfChainData.UNIT);
            wc2.setSelWinClass((byte) 2);
            ElsfLibraryAssemblyJob job = new ElsfLibraryAssemblyJob();
            job.setOptCors(Arrays.asList(OptCorUtil.getIduOpticalCorrections(running()[4]),
                OptCorUtil.getIduOpticalCorrections(running()[5])));
            job.setMeanLsfs(Arrays.asList(ElsfChainData.meanLsf(ElsfChainData.UNIT, 0L), ElsfChainData.meanLsf(wc2, 0L)));
            job.setBasisComponentSets(Arrays.asList(ElsfChainData.basisComponentSet(ElsfChainData.UNIT, 0L),
                ElsfChainData.basisComponentSet(wc2, 0L)));
            assembly = new ElsfLibraryAssemblyProcessor(job);
            assembly.run();
        }
        return assembly;
    }

    /** Spline coefficients of all components of a solution, in parameter order. */
    static double[] coefficients(OpticalCorrections optCor) {
        // Takes only row 0 of each amplitude's spline coefficients, in the order
        // getComponentAmplitudeSolutions returns them; the tests compare four values against the
        // first four outputs of stackedSolution.
        List<Double> c = new ArrayList<>();
        for (ComponentAmplitudeSolution cas : optCor.getComponentAmplitudeSolutions()) {
            for (double v : cas.getSplineCoeffs()[0]) {
                c.add(v);
            }
        }
        return c.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Least-squares solution and chi-square of Householder solutions stacked with weights: each R, z1 and squared
     * residual scaled by its weight (the merger's weighted clone).
     */
    static double[] stackedSolution(HouseholderSolution[] sols, double[] weights) {
        // All solutions must share the first one's parameter count, and weights must have one
        // entry per solution.
        int nPar = sols[0].getNPar();
        // Each solution adds an nPar-row block: solution k fills rows k*nPar to k*nPar+nPar-1.
        double[][] a = new double[sols.length * nPar][nPar];
        double[][] b = new double[sols.length * nPar][1];
        double chi2 = 0;
        for (int k = 0; k < sols.length; k++) {
            double w = weights[k];
            double[] lhs = sols[k].getLhsInfoArray();
            for (int j = 0; j < nPar; j++) {
                for (int i = 0; i <= j; i++) {
                    // R is upper triangular and packed by column, so element (i, j) with i <= j
                    // sits at j(j+1)/2 + i; for example (1, 3) is at 3*4/2 + 1 = 7. Entries below
                    // the diagonal stay zero.
                    a[k * nPar + i][j] = w * lhs[j * (j + 1) / 2 + i];
                }
            }
            for (int i = 0; i < nPar; i++) {
                b[k * nPar + i][0] = w * sols[k].getRhsInfoArray()[i];
            }
            // The weight multiplies R, z1 and the squared residual directly, the way the merger's
            // weighted clone does, so the result matches the processor's output rather than a
            // sqrt-weighted fit.
            chi2 += w * sols[k].getSqResidual();
        }
        // The stacked matrix has more rows than columns, so Jama's solve returns the least-squares
        // solution.
        Matrix x = new Matrix(a).solve(new Matrix(b));
        Matrix res = new Matrix(a).times(x).minus(new Matrix(b));
        double[] out = Arrays.copyOf(x.getColumnPackedCopy(), nPar + 1);
        // For a single column, Jama's norm2 (the largest singular value) equals the Euclidean
        // length, so this adds the squared residual of the stacked system to the carried-over
        // chi-square. The output has nPar coefficients followed by chi-square at index nPar.
        out[nPar] = chi2 + res.norm2() * res.norm2();
        return out;
    }

    /** Amplitudes {a1, a2} of a solution at a wave number (window and source AC positions do not matter). */
    static double[] amplitudes(OpticalCorrections optCor, double nu) {
        // The AC position fields are set to fixed values because the amplitudes depend only on the
        // wave number.
        ElsfObservationKeyImpl key = new ElsfObservationKeyImpl();
        key.setWaveNumber(nu);
        key.setWinAcPos((short) 1000);
        key.setSrcAcLoc(0.0);
        return OptCorUtil.getBasisComponentAmplitudes(optCor, key);
    }

    /** A calibrator per transit and AF unit, holding the true LSF of its transit within its errors. */
    @Test
    public void calibratorsFromTransits() throws GaiaException {
        // One entry per AF unit, each holding one calibrator per transit.
        Map<CalibrationUnit, List<ELSFCalibrator>> cals = calibrators();
        Assert.assertEquals(ElsfChainData.afUnits().size(), cals.size());
        for (List<ELSFCalibrator> c : cals.values()) {
            Assert.assertEquals(ElsfChainData.N_TRANSITS, c.size());
        }
        List<ELSFCalibrator> unitCals = cals.get(ElsfChainData.UNIT);

        Map<Long, ElsfSource> sources = new HashMap<>();
        calJob.getSourceInfo().forEach(s -> sources.put(s.getTransitId(), s));
        // AP background of 1 e-/pixel/s on 12 pixels over the ungated integration
        double bkg = 12 * CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
        double chi2 = 0;
        int n = 0;
        for (ELSFCalibrator cal : unitCals) {
            ElsfSource src = sources.get(cal.getTransitId());
            // The source's AL locations are indexed from strip number 3, so subtracting 3 picks
            // this strip's location.
            int idx = ElsfChainData.STRIP.getCcdStripNumber() - 3;
            Assert.assertEquals(src.getAlLocation()[idx], cal.getAlLocation(), 0);
            Assert.assertEquals(src.getWaveNum(), cal.getWaveNumber(), 0);
            // Expected background is 12 pixels times the ungated integration time in seconds at 1
            // e-/pixel/s, within 0.01.
            Assert.assertEquals(bkg, cal.getMedBkg(), 0.01);
            Assert.assertEquals(1.0, cal.getRenormalisationFactor(), 0.02);
            Assert.assertEquals(cal.getAlLocation(), cal.getEmpiricalAlLocation(), 0.2);
            // Rebuilds the window for the transit with window class 1 so the true LSF is sampled
            // on the same grid as the calibrator.
            SwsInfo sws = SwsUtil.getSwsInfoWithWinClass(cal.getTransitId(), cal.getCcdStrip(), (byte) 1, true);
            double[] truth = ElsfChainData.trueLsf(sws, cal.getAlLocation(), cal.getWaveNumber());
            for (int s = 0; s < truth.length; s++) {
                Assert.assertTrue(cal.getSampleMask()[s]);
                // Each residual is measured against the true LSF scaled by the calibrator's
                // renormalisation and divided by its error; if the errors are right, chi2 / n
                // comes out near 1.
                double r = (cal.getSamples()[s] - truth[s] * cal.getRenormalisationFactor()) / cal.getSampleErrors()[s];
                chi2 += r * r;
                n++;
            }
        }
        Assert.assertEquals(1.0, chi2 / n, 0.15);
    }

    /** A partial solution each side of the reset, holding the amplitudes the transits were made with. */
    @Test
    public void partialSolutionsPerSegment() throws GaiaException {
        // Two partial solutions are expected because of the reset event; the first must end
        // exactly where the second starts.
        List<OpticalCorrectionsHHPartial> ps = partials();
        Assert.assertEquals(2, ps.size());
        Assert.assertEquals(ElsfChainData.T0, ps.get(0).getStartTime());
        Assert.assertEquals(ElsfChainData.T_RESET, ps.get(0).getEndTime());
        Assert.assertEquals(ElsfChainData.T_RESET, ps.get(1).getStartTime());
        for (OpticalCorrectionsHHPartial p : ps) {
            Assert.assertEquals(SolutionStatus.FITTED, p.getStatus());
            // Each segment holds half the transits with 18 samples each, and the degrees of
            // freedom subtract the four fitted parameters.
            Assert.assertEquals(ElsfChainData.N_TRANSITS / 2 * 18, p.getNumDataPoints());
            Assert.assertEquals(p.getNumDataPoints() - 4, p.getDof());
            Assert.assertEquals(1.0, p.getChisq() / p.getDof(), 0.15);
            assertTrueAmplitudes(p, 0.005);
        }
    }

    /**
     * Forwards, the first running solution is the first partial one and the second adds the second partial
     * solution to the first, weighted by its age (half a revolution, exp(-0.1 / day)); backwards the other way.
     */
    @Test
    public void runningSolutionsForwardsAndBackwards() throws GaiaException {
        OpticalCorrectionsHH[] r = running();
        OpticalCorrectionsHHPartial p0 = partials().get(0);
        OpticalCorrectionsHHPartial p1 = partials().get(1);
        Assert.assertArrayEquals(coefficients(p0), coefficients(r[0]), 0);
        Assert.assertArrayEquals(coefficients(p1), coefficients(r[3]), 0);

        // Half a revolution of a quarter day is 0.125 day, so w = exp(-0.0125), about 0.9876. The
        // older partial gets w and the newer one gets weight 1.
        double w = Math.exp(-0.1 * 0.5 * 0.25);
        // Forwards, the older segment 0 is down-weighted; the backwards stack below reverses the
        // roles.
        double[] fwd = stackedSolution(new HouseholderSolution[] { p0.getHouseholderInfo(), p1.getHouseholderInfo() },
            new double[] { w, 1 });
        Assert.assertArrayEquals(Arrays.copyOf(fwd, 4), coefficients(r[1]), 1e-9);
        // Chi-square is checked to a relative tolerance of 1e-6 because it is a sum of large
        // terms.
        Assert.assertEquals(fwd[4], r[1].getChisq(), 1e-6 * fwd[4]);
        double[] bwd = stackedSolution(new HouseholderSolution[] { p1.getHouseholderInfo(), p0.getHouseholderInfo() },
            new double[] { w, 1 });
        Assert.assertArrayEquals(Arrays.copyOf(bwd, 4), coefficients(r[2]), 1e-9);

        // The combined forwards solution counts the data of both partials and its data range
        // starts where p0's does; the backwards one ends where p1's does.
        Assert.assertEquals(p0.getNumDataPoints() + p1.getNumDataPoints(), r[1].getNumDataPoints());
        Assert.assertEquals(p0.getDataTimeRange().getStartTime(), r[1].getDataTimeRange().getStartTime());
        Assert.assertEquals(p1.getDataTimeRange().getEndTime(), r[2].getDataTimeRange().getEndTime());
        // Only the four running solutions are checked here; the merged ones, r[4] and r[5], are
        // checked in mergedSolutions.
        for (OpticalCorrectionsHH s : Arrays.copyOf(r, 4)) {
            Assert.assertEquals(SolutionStatus.FITTED, s.getStatus());
            Assert.assertEquals(0, s.getAutoRecordStatus());
            assertTrueAmplitudes(s, 0.005);
        }
    }

    /** The merge of the forwards and backwards solutions of a segment is their unweighted least-squares sum. */
    @Test
    public void mergedSolutions() throws GaiaException {
        OpticalCorrectionsHH[] r = running();
        for (int seg = 0; seg < 2; seg++) {
            // Unlike the running solutions, both inputs get weight 1.
            OpticalCorrectionsHH m = r[4 + seg];
            double[] sum = stackedSolution(new HouseholderSolution[] { r[seg].getHouseholderInfo(),
                r[2 + seg].getHouseholderInfo() }, new double[] { 1, 1 });
            Assert.assertArrayEquals(Arrays.copyOf(sum, 4), coefficients(m), 1e-9);
            Assert.assertEquals(sum[4], m.getChisq(), 1e-6 * sum[4]);
            Assert.assertEquals(r[seg].getNumDataPoints() + r[2 + seg].getNumDataPoints(), m.getNumDataPoints());
            // Degrees of freedom are the Householder observation count minus the four parameters.
            Assert.assertEquals(m.getHouseholderInfo().getNObs() - 4, m.getDof());
            Assert.assertEquals(seg == 0 ? ElsfChainData.T0 : ElsfChainData.T_RESET, m.getStartTime());
            Assert.assertEquals(SolutionStatus.FITTED, m.getStatus());
            Assert.assertEquals(0, m.getAutoRecordStatus());
            assertTrueAmplitudes(m, 0.005);
        }
    }

    /**
     * A library per segment holding the merged solution for the unit and, copied, for window class 2; not
     * every unit of the focal plane is there, so the libraries are not FITTED. The H01 corrections are the slope of
     * the shift amplitude with the wave number.
     */
    @Test
    public void librariesAndH01Corrections() throws GaiaException {
        ElsfLibraryAssemblyProcessor p = assembly();
        List<EmpiricalLsfLibraryWithErrors> libs = new ArrayList<>(p.getIduElsfLibWithErrors());
        // The processor's order is not relied on; sorting by start time puts segment 0 first.
        libs.sort((l1, l2) -> Long.compare(l1.getStartTime(), l2.getStartTime()));
        Assert.assertEquals(2, libs.size());
        Assert.assertEquals(ElsfChainData.T0, libs.get(0).getStartTime());
        // The first library ends one nanosecond before the reset so it does not overlap the
        // second.
        Assert.assertEquals(ElsfChainData.T_RESET - 1, libs.get(0).getEndTime());
        Assert.assertEquals(ElsfChainData.T_RESET, libs.get(1).getStartTime());
        Assert.assertEquals(ElsfChainData.T1, libs.get(1).getEndTime());
        for (int seg = 0; seg < 2; seg++) {
            EmpiricalLsfLibraryWithErrors lib = libs.get(seg);
            Assert.assertEquals(SolutionStatus.FAILED, lib.getStatus());
            Assert.assertEquals(2, lib.getLsfSolutions().length);
            for (EmpiricalLsfSolution sol : lib.getLsfSolutions()) {
                CalibrationUnit unit = CalibrationUnitUtil.getCalibrationUnit(sol);
                Assert.assertEquals(ElsfChainData.STRIP, unit.getSelCcdStrip());
                Assert.assertEquals(unit.getSelWinClass(), sol.getMeanLsf().getWinClass());
                // Both window-class solutions carry exactly the merged coefficients of their
                // segment, so the window class 2 copy is not refitted.
                Assert.assertArrayEquals(coefficients(running()[4 + seg]), coefficients(sol.getOptCor()), 0);
                // Libraries with errors keep the spline coefficient errors, while the plain
                // libraries checked below have none.
                Assert.assertNotNull(sol.getOptCor().getComponentAmplitudeSolutions()[0].getSplineCoeffErrors());
            }
        }
        for (EmpiricalLsfLibrary lib : p.getIduElsfLibs()) {
            for (EmpiricalLsfSolution sol : lib.getLsfSolutions()) {
                Assert.assertNull(sol.getOptCor().getComponentAmplitudeSolutions()[0].getSplineCoeffErrors());
            }
        }
        // One snapshot and H01 correction per solution: the shift amplitude only.
        Assert.assertEquals(4, p.getOptCorLibSnapshot().size());
        // Snapshots hold only the first (shift) amplitude of the two components.
        Assert.assertEquals(1, p.getOptCorLibSnapshot().get(0).getComponentAmplitudeSolutions().length);
        // Two libraries times two solutions give four H01 corrections, each compared with the
        // slope of the shift amplitude.
        Assert.assertEquals(4, p.getH01Corrections().size());
        for (H01Correction h01 : p.getH01Corrections()) {
            Assert.assertEquals(1966, h01.getH01Correction().length);
            for (double v : h01.getH01Correction()) {
                Assert.assertEquals(ElsfChainData.A1_SLOPE, v, 15);
            }
        }
    }

    /**
     * The calibrated library models the calibrators to within their noise (the starting library, the mean LSF
     * alone, does not); its AL shift at the default wave number is minus the shift amplitude there. The statistics
     * of the calibrators, partial and running solutions describe them.
     */
    @Test
    public void validation() throws GaiaException {
        // Called first so calJob is set before its starting libraries are read.
        calibrators();
        // The starting library models the calibrators with the mean LSF alone; the assertion below
        // needs its chi-square per sample to exceed 5.
        double chi2Start = validationResult(calJob.getElsfLibs()).getChiSquared();
        ElsfValidationResult res = validationResult(assembly().getIduElsfLibWithErrors());
        int n = ElsfChainData.N_TRANSITS * 18;
        Assert.assertEquals(n, res.getN());
        Assert.assertEquals(1.0, res.getChiSquared() / n, 0.15);
        Assert.assertTrue(chi2Start / n > 5);
        // The AL shift at the default effective wave number is expected to be minus the shift
        // amplitude there, within 0.005.
        Assert.assertEquals(-ElsfChainData.a1(BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT), res.getAlShift(), 0.005);
        Assert.assertEquals(1.0, res.getEef(), 0.01);
        // The library with errors carries the covariance of the amplitudes.
        Assert.assertTrue(res.getRefCovSqrtTrace() > 0);
        Assert.assertTrue(res.getRefSnPerSampleCore().length > 0);
        Assert.assertEquals(0, res.getReconstructionErrorPercentiles()[1], 0.002);

        List<ELSFCalibrator> cals = calibrators().get(ElsfChainData.UNIT);
        ELSFCalibratorValidationStatistics calStats = ElsfValidationUtil.getElsfCalValStats(ElsfChainData.UNIT, cals,
            ElsfChainData.T0, ElsfChainData.T1);
        Assert.assertTrue(calStats.getOk());
        Assert.assertEquals(ElsfChainData.N_TRANSITS, calStats.getNumCals());
        Assert.assertEquals(1.0, calStats.getNormalisationMoments()[1], 0.02);
        Assert.assertEquals(0.0, calStats.getPredEmpAlLocMoments()[1], 0.1);

        PartialSolutionValidationStatistics pStats = ElsfValidationUtil.getPartialSolutionValidationStatistics(partials()
            .get(0));
        Assert.assertTrue(pStats.getOk());
        Assert.assertFalse(pStats.getIsIdentity());
        Assert.assertEquals(partials().get(0).getDof(), pStats.getDof());

        // r0 was started with no previous solution and r1 continued from it, so only r0 should
        // report a reset.
        RunningSolutionValidationStatistics r0 = ElsfValidationUtil.getRunningSolutionValidationStatistics(running()[0]);
        RunningSolutionValidationStatistics r1 = ElsfValidationUtil.getRunningSolutionValidationStatistics(running()[1]);
        Assert.assertTrue(r0.getReset());
        Assert.assertFalse(r1.getReset());
        Assert.assertTrue(r1.getOk());
        // r1 combines both segments, so its amplitudes at wave number 0.0014 must still follow a1
        // and the constant A2.
        Assert.assertEquals(ElsfChainData.a1(0.0014), r1.getBasisComponentAmplitudes()[0], 0.005);
        Assert.assertEquals(ElsfChainData.A2, r1.getBasisComponentAmplitudes()[1], 0.005);
    }

    /**
     * Generic so it accepts both the job's starting libraries and the assembled libraries with
     * errors. The range T0..T_RESET-1 picks the first segment's library, and the calibrators come
     * from the shared cache.
     */
    static <T extends EmpiricalLsfLibrary> ElsfValidationResult validationResult(List<T> libs) throws GaiaException {
        ElsfValidationJob job = new ElsfValidationJob();
        job.setObmtRange(new LongRange(ElsfChainData.T0, ElsfChainData.T_RESET - 1));
        job.setElsfCalibrators(calibrators());
        job.setElsfLibs(libs);
        return new ElsfValidationProcessor(job).getElsfValidationResult(ElsfChainData.UNIT);
    }

    /** The solution gives the amplitudes the transits were made with, to within tol. */
    static void assertTrueAmplitudes(OpticalCorrections optCor, double tol) {
        // Checks three wave numbers: the first amplitude must follow a1(nu) and the second must
        // stay at the constant A2.
        for (double nu : new double[] { 0.0013, 0.0015, 0.0017 }) {
            double[] a = amplitudes(optCor, nu);
            Assert.assertEquals(ElsfChainData.a1(nu), a[0], tol);
            Assert.assertEquals(ElsfChainData.A2, a[1], tol);
        }
    }
}
