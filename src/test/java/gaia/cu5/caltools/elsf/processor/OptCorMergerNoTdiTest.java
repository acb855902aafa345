package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.OptCorMergerProcessorJob;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.numeric.interpolation.Trispline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dmimpl.OpticalCorrectionsHHImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

import Jama.Matrix;

/**
 * For SM window class 0: with the merged solution comes one without the TDI-line dependence (window class 3),
 * the refit of the data with only the TDI-line coefficient kept (the first of the two of a linear spline).
 * <p>
 * The forwards and backwards solutions are fits of two sets of synthetic samples: each row holds two component
 * sample values u1, u2 times the spline basis in (wave number, window AC position, TDI line), the observation
 * u1 A1 + u2 A2 + noise, with amplitudes A1 = 0.05 + 0.1 nu', A2 = -0.02 + 0.03 nu' (nu' the normalised wave
 * number) that do not depend on the TDI line.
 */
public class OptCorMergerNoTdiTest extends CalibrationToolsTestCase {

    /**
     * The merger adds the solution without TDI-line dependence only for SM window class 0, hence
     * this unit.
     */
    private static final CalibrationUnit SM = new CalibrationUnit(FOV.FOV1, CCD_ROW.ROW5, CCD_STRIP.SM1, CCD_GATE.GATE12,
        (byte) 0);
    /**
     * Linear in wave number, constant in window AC position, linear in TDI line: 2 x 1 x 2 = 4
     * basis values per component, 8 parameters in all.
     */
    private static final byte[] ORDERS = { 1, 0, 1 };
    /**
     * Both the noise added to the observations and the weight of every observation in the fits, so
     * the refit below weights as the Householder fits do.
     */
    private static final double SIGMA = 0.001;
    private static final int N = 300;

    /**
     * The spline has no nodes in any dimension, so the basis size follows from ORDERS alone;
     * solution() assumes 4 values per component.
     */
    private static Trispline spline() {
        return new Trispline(new double[0], new double[0], new double[0], ORDERS[0], ORDERS[1], ORDERS[2]);
    }

    /** Design row of a sample: u1 and u2 times the 4 basis values at normalised (nu, ac, tdi). */
    private static double[] row(double u1, double u2, double nu, double ac, double tdi) {
        Trispline t = spline();
        // The basis index has the TDI line varying fastest, which the choice of columns 0, 2, 4, 6
        // in the test relies on.
        t.setTrisplineCoeffs(nu, ac, tdi, 0, 0, 0);
        double[] b = t.getTrisplineCoeffsArray();
        // Component 1 takes columns 0 to 3 and component 2 columns 4 to 7, the split solution()
        // uses.
        double[] row = new double[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            row[i] = u1 * b[i];
            row[b.length + i] = u2 * b[i];
        }
        return row;
    }

    /** Rows and observations of a set of samples (data[i] = {row..., obs}). */
    private static List<double[]> samples(long seed) {
        Random rng = new Random(seed);
        List<double[]> data = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            // All three coordinates are drawn already normalised, in [0, 1).
            double nu = rng.nextDouble();
            double u1 = rng.nextGaussian();
            double u2 = rng.nextGaussian();
            double[] r = row(u1, u2, nu, rng.nextDouble(), rng.nextDouble());
            // The amplitudes depend on nu only. For example, nu = 0.5 gives A1 = 0.1 and A2 =
            // -0.005, whatever the AC position and TDI line.
            double obs = u1 * (0.05 + 0.1 * nu) + u2 * (-0.02 + 0.03 * nu) + SIGMA * rng.nextGaussian();
            double[] d = new double[r.length + 1];
            System.arraycopy(r, 0, d, 0, r.length);
            d[r.length] = obs;
            data.add(d);
        }
        return data;
    }

    private static OpticalCorrectionsHH solution(List<double[]> data, long start, long end) {
        // The last element of each data row is the observation, so nPar = 8.
        int nPar = data.get(0).length - 1;
        HouseholderLeastSquares hls = new HouseholderLeastSquares(data.size(), nPar);
        for (double[] d : data) {
            hls.inputObs(Arrays.copyOf(d, nPar), d[nPar], SIGMA);
        }
        hls.solve();
        double[] x = new double[nPar];
        // The second array receives the parameter errors, which are not used.
        hls.getSolution(x, new double[nPar]);
        // One range per dimension, in coefficient order: wave number, window AC position, then the
        // TDI-line limits of gate 12.
        double[][] ranges = { { 0.00124, 0.00172 }, { 14, 1980 },
            { ELSFUtil.getMinTdiLine(CCD_GATE.GATE12), ELSFUtil.getMaxTdiLine(CCD_GATE.GATE12) } };
        ComponentAmplitudeSolution[] cas = new ComponentAmplitudeSolution[2];
        for (int c = 0; c < 2; c++) {
            cas[c] = new ComponentAmplitudeSolutionImpl();
            cas[c].setComponentId((short) (c + 1));
            cas[c].setDimensionNames(DimensionName.getDimensionNames(CalibrationName.OPTCOR2D.dimensionNames));
            cas[c].setDimensionRanges(ranges);
            cas[c].setMultiSplineDimension((byte) 3);
            cas[c].setSplineNodes(new double[3][0]);
            // Each component gets its own copy, so nothing done to one can reach ORDERS or the
            // other component.
            cas[c].setSplineOrders(ORDERS.clone());
            // Component c takes x[4c] to x[4c + 3]; component 2, for example, gets x[4..7].
            cas[c].setSplineCoeffs(new double[][] { Arrays.copyOfRange(x, 4 * c, 4 * c + 4) });
        }
        OpticalCorrectionsHH s = new OpticalCorrectionsHHImpl();
        s.setFov(SM.getSelFov().getIndex());
        s.setCcdRow(SM.getSelCcdRow().getCcdRowNumber());
        s.setCcdStrip(SM.getSelCcdStrip().getCcdStripNumber());
        s.setGate(SM.getSelGate().getGateNumber());
        s.setWinClass(SM.getSelWinClass());
        s.setMeanLsfId(1L);
        s.setBasisComponentSetId(2L);
        s.setComponentAmplitudeSolutions(cas);
        s.setHouseholderInfo(hls.exportSolution());
        s.setChisq(hls.getChi2());
        s.setDof(hls.getNumOfDegOfFreedom());
        s.setNumDataPoints(data.size());
        s.setStartTime(start);
        s.setEndTime(end);
        s.setDataTimeRange(new BasicObmtIntervalImpl(start, end));
        s.setStatus(SolutionStatus.FITTED);
        return s;
    }

    /** Weighted least squares of all samples on the kept columns only. */
    private static double[] refit(List<double[]> data, int[] cols) {
        // Dividing rows and observations by SIGMA gives the same weighting as the Householder
        // fits; with one SIGMA for all samples, the solution equals the unweighted one.
        double[][] a = new double[data.size()][cols.length];
        double[][] b = new double[data.size()][1];
        for (int i = 0; i < data.size(); i++) {
            double[] d = data.get(i);
            for (int j = 0; j < cols.length; j++) {
                a[i][j] = d[cols[j]] / SIGMA;
            }
            b[i][0] = d[d.length - 1] / SIGMA;
        }
        // For a non-square matrix, Jama solves in the least-squares sense; the result has one
        // value per kept column.
        return new Matrix(a).solve(new Matrix(b)).getColumnPackedCopy();
    }

    @Test
    public void smWindowClass0GivesASolutionWithoutTdiLineDependence() throws GaiaException {
        long t0 = ElsfChainData.T0;
        long t1 = ElsfChainData.T1;
        // Different seeds give two independent sample sets over the same time range.
        List<double[]> fwd = samples(5L);
        List<double[]> bwd = samples(6L);
        OptCorMergerProcessorJob job = new OptCorMergerProcessorJob();
        job.setStartObmtNs(t0);
        job.setEndObmtNs(t1);
        job.setCalUnit(SM);
        job.setCalibrationName(CalibrationName.OPTCOR2D);
        job.setRunningSolutionForwards(solution(fwd, t0, t1));
        job.setRunningSolutionBackwards(solution(bwd, t0, t1));
        OptCorMergerProcessor p = new OptCorMergerProcessor(job);
        p.run();

        // The test relies on the order of the result: the merged solution first, then the one of
        // window class 3.
        Assert.assertEquals(2, p.getMergedSolutions().size());
        Iterator<OpticalCorrectionsHH> it = p.getMergedSolutions().iterator();
        OpticalCorrectionsHH merged = it.next();
        OpticalCorrectionsHH noTdi = it.next();
        Assert.assertEquals(0, merged.getWinClass());
        Assert.assertEquals(0, merged.getAutoRecordStatus());
        // The merged solution counts the samples of both runs: 2 x 300 = 600.
        Assert.assertEquals(2 * N, merged.getNumDataPoints());
        Assert.assertEquals(3, noTdi.getWinClass());
        Assert.assertEquals(2 * N, noTdi.getNumDataPoints());

        // The TDI-line coefficient kept is the first of each (nu, TDI line) pair: parameters 0, 2, 4 and 6.
        List<double[]> all = new ArrayList<>(fwd);
        all.addAll(bwd);
        // Of the refit [p0, p2, p4, p6], component 1 takes the first two values and component 2
        // the last two.
        double[] expected = refit(all, new int[] { 0, 2, 4, 6 });
        for (int c = 0; c < 2; c++) {
            ComponentAmplitudeSolution cas = noTdi.getComponentAmplitudeSolutions()[c];
            // With the TDI-line order at 0 and no nodes, each component keeps 2 coefficients
            // instead of 4.
            Assert.assertEquals(0, cas.getSplineOrders()[2]);
            Assert.assertEquals(0, cas.getSplineNodes()[2].length);
            Assert.assertArrayEquals(Arrays.copyOfRange(expected, 2 * c, 2 * c + 2), cas.getSplineCoeffs()[0],
                1e-8);
        }
    }
}
