/*
 * Tests the rules of the partial and running optical-correction solutions (OPTCOR1D) of one
 * calibration unit, built on the fixtures of ElsfChainData and ElsfCalibrationChainTest. The
 * partials helper fills an OptCorPartialProcessorJob over [T0, T1], runs OptCorPartialProcessor
 * and returns its partial solutions, so each partial-solution case differs only in its
 * calibrators, events or configuration. The window-class properties set in the first test are
 * cleared in a finally block so later tests see the defaults. The second test runs
 * OptCorRunningProcessor twice on one job, changing only its partial solutions between the runs.
 */
package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.ElsfDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.OptCorPartialProcessorJob;
import gaia.cu5.caltools.elsf.dm.OptCorRunningProcessorJob;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** Rules of the partial and running solutions: empty input, bad data, configuration levels, resets. */
public class OptCorSolutionRulesTest extends CalibrationToolsTestCase {

    /**
     * Reuses the first of the reset events, cast to its implementation so that its description tag
     * and time range can be overwritten.
     */
    private static ElsfDataObmtEvent event(String tag, long start, long end) {
        ElsfDataObmtEventImpl e = (ElsfDataObmtEventImpl) ElsfCalibrationChainTest.resetEvents().get(0);
        e.setDescription(tag);
        e.setStartTime(start);
        e.setEndTime(end);
        return e;
    }

    private static List<OpticalCorrectionsHHPartial> partials(List<ELSFCalibrator> cals, List<ElsfDataObmtEvent> events)
        throws GaiaException {
        OptCorPartialProcessorJob job = new OptCorPartialProcessorJob();
        job.setStartObmtNs(ElsfChainData.T0);
        job.setEndObmtNs(ElsfChainData.T1);
        job.setCalUnit(ElsfChainData.UNIT);
        job.setCalibrationName(CalibrationName.OPTCOR1D);
        job.setCalibrators(new ArrayList<>(cals));
        job.setMeanLsfs(Collections.singletonList(ElsfChainData.meanLsf(ElsfChainData.UNIT, 0L)));
        job.setBasisComponentSets(Collections.singletonList(ElsfChainData.basisComponentSet(ElsfChainData.UNIT, 0L)));
        job.setElsfDataObmtEvents(events);
        OptCorPartialProcessor p = new OptCorPartialProcessor(job);
        p.run();
        return p.getPartialSolutions();
    }

    /**
     * No calibrators give a solution of no data (DEFAULT); calibrators in a bad-data period are left out; a key of
     * a more specific level (here the window class) takes precedence: only the shift component is fitted.
     */
    @Test
    public void partialSolutionRules() throws GaiaException {
        // Even with no calibrators and no events, one partial solution comes back: status DEFAULT
        // with zero data points.
        List<OpticalCorrectionsHHPartial> none = partials(Collections.<ELSFCalibrator> emptyList(),
            Collections.<ElsfDataObmtEvent> emptyList());
        Assert.assertEquals(1, none.size());
        Assert.assertEquals(SolutionStatus.DEFAULT, none.get(0).getStatus());
        Assert.assertEquals(0, none.get(0).getNumDataPoints());

        List<ELSFCalibrator> cals = ElsfCalibrationChainTest.calibrators().get(ElsfChainData.UNIT);
        List<OpticalCorrectionsHHPartial> bad = partials(cals,
            Collections.singletonList(event("#BAD_DATA", ElsfChainData.T0, ElsfChainData.T_RESET)));
        Assert.assertEquals(1, bad.size());
        // The bad-data period [T0, T_RESET] drops the first half of the transits, leaving
        // N_TRANSITS / 2 of them at 18 data points each; the data range must start after T_RESET.
        Assert.assertEquals(ElsfChainData.N_TRANSITS / 2 * 18, bad.get(0).getNumDataPoints());
        Assert.assertTrue(bad.get(0).getDataTimeRange().getStartTime() > ElsfChainData.T_RESET);

        // Keys under this window-class-1 prefix take precedence; enabling component 1 alone, with
        // spline order 1 in wave number and 0 in the two AC dimensions, the test expects 2
        // Householder parameters.
        String wc1 = "gaia.cu5.caltools.elsf.config.OPTCOR1D.WC1.";
        String[][] keys = { { "enabledBasisComponents", "1" }, { "splineOrderWaveNumber", "1" },
            { "splineOrderWinAcPos", "0" }, { "splineOrderSrcAcLoc", "0" } };
        try {
            for (String[] k : keys) {
                PropertyLoader.setProperty(wc1 + k[0], k[1]);
            }
            OpticalCorrectionsHHPartial shiftOnly = partials(cals, Collections.<ElsfDataObmtEvent> emptyList()).get(0);
            Assert.assertEquals(1, shiftOnly.getComponentAmplitudeSolutions().length);
            Assert.assertEquals(1, shiftOnly.getComponentAmplitudeSolutions()[0].getComponentId());
            Assert.assertEquals(2, shiftOnly.getHouseholderInfo().getNPar());
            // The fitted shift amplitude at wave number 0.0015 must match the true a1 within 0.01.
            Assert.assertEquals(ElsfChainData.a1(0.0015), ElsfCalibrationChainTest.amplitudes(shiftOnly, 0.0015)[0], 0.01);
        } finally {
            // Setting each key back to null runs even when an assertion fails, so the override
            // cannot leak into other tests.
            for (String[] k : keys) {
                PropertyLoader.setProperty(wc1 + k[0], null);
            }
        }
    }

    /**
     * A reset at the start of a forwards run discards the incoming running solution: the result is the partial
     * solution alone. A segment without a partial solution is an error.
     */
    @Test
    public void runningSolutionRules() throws GaiaException {
        // Segment 1 seeded with the first running solution; with the reset events attached, the
        // incoming running solution is discarded, so the result must equal partial 1 exactly
        // (tolerance 0) in coefficients and data count.
        OptCorRunningProcessorJob job = ElsfCalibrationChainTest.runningJob(1, ElsfCalibrationChainTest.running()[0], true);
        job.setElsfDataObmtEvents(ElsfCalibrationChainTest.resetEvents());
        OpticalCorrectionsHHPartial p1 = ElsfCalibrationChainTest.partials().get(1);
        OptCorRunningProcessor p = new OptCorRunningProcessor(job);
        p.run();
        OpticalCorrectionsHH r = p.getRunningSolutions().get(0);
        Assert.assertArrayEquals(ElsfCalibrationChainTest.coefficients(p1), ElsfCalibrationChainTest.coefficients(r), 0);
        Assert.assertEquals(p1.getNumDataPoints(), r.getNumDataPoints());

        // Only partial 0 is left, so segment 1 has no partial solution and the run must throw a
        // GaiaException; the AssertionError of Assert.fail is not caught here.
        job.setPartialSolutions(Collections.singletonList(ElsfCalibrationChainTest.partials().get(0)));
        try {
            new OptCorRunningProcessor(job).run();
            Assert.fail("no partial solution for the segment");
        } catch (GaiaException e) {
            Assert.assertTrue(e.getMessage().contains("No input partial"));
        }
    }
}
