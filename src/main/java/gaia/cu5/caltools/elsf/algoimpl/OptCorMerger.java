package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMerger;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMergerImpl;
import gaia.cu5.caltools.elsf.algo.OptCorAlgo;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.elsf.util.SplineUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optical corrections merger (for optical corrections obtained from partial fit)
 * 
 */
public class OptCorMerger extends OptCorAlgo {
    protected Logger logger = LoggerFactory.getLogger(OptCorMerger.class);

    /**
     * Partial solutions to be merged
     */
    private List<OpticalCorrectionsHH> inputSolutions;

    /**
     * Output merged solution, to be created and stored in this class and recorded in DataModel and database externally
     * after externally calling method invoke()
     */
    protected OpticalCorrectionsHH mergedSolution;

    /**
     * Simple Set function, to be invoked externally before this algorithm's external invocation, to init data
     * 
     * @param inputSolutions
     *            The list of input solutions to be merged
     */
    public void setInputSolutions(List<OpticalCorrectionsHH> inputSolutions) {
        this.inputSolutions = inputSolutions;
    }

    /**
     * Simple Get function, to be invoked externally after this algorithm's external invocation, to retrieve output
     * merged solution
     * 
     * @return Output solution for merging
     */
    public OpticalCorrectionsHH getOutputMergedSolution() {
        return mergedSolution;
    }

    /**
     * Merge each component coefficient found in all the partial solutions, and set this class field property:
     * mergedSolution
     * 
     * @throws GaiaException
     */
    @Override
    public void invoke() throws GaiaException {

        // Set up splines information, based on first partial solution only:
        OpticalCorrectionsHH templateSolution = inputSolutions.get(0);
        // Only the first partial solution is used to set up the spline layout; the loop below
        // rejects any input whose mean LSF, basis set or spline configuration differs from it. An
        // empty input list fails here with an index error.
        ComponentAmplitudeSolution[] componentAmpSols = templateSolution.getComponentAmplitudeSolutions();
        extractSplineInfo(componentAmpSols);

        // String to signal deviated solutions:
        String calUnitStr = String.format("%s %s %s %s WC%d", calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit
                .getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());
        // Used only in exception messages, so that a rejected merge names its calibration unit and
        // time span.
        String timeRange = String.format("%.3f -> %.3f [rev]", TimeUtil.getObmtRev(startObmtNs), 
        		TimeUtil.getObmtRev(endObmtNs));

        // Create & configure algorithm for merging:
        HouseholderMerger hMerger = new HouseholderMergerImpl(0, nPar);

        // Some accumulators:
        long numDataPoints = 0;
        // The sentinels stay in place only when the loop runs no iteration, which the get(0) above
        // already rules out.
        long minAf1Obmt = Long.MAX_VALUE;
        long maxAf1Obmt = Long.MIN_VALUE;

        // Configure algorithm:
        for (OpticalCorrectionsHH inputSolution : inputSolutions) {
            
        	// Partial solutions built on different mean LSFs or basis sets cannot be combined, so
        	// any mismatch aborts the whole merge before anything is solved.
        	if (inputSolution.getMeanLsfId() != templateSolution.getMeanLsfId()) {
                String msg = String.format("%s %s: MeanLsfs have different IDs: %d / %d ", calUnitStr, timeRange,
                        inputSolution.getMeanLsfId(), templateSolution.getMeanLsfId());
                throw new GaiaException(msg);
            }
            
        	if (inputSolution.getBasisComponentSetId() != templateSolution.getBasisComponentSetId()) {
                String msg = String.format("%s %s: BasisComponentSets have different IDs: %d / %d ", calUnitStr,
                        timeRange, inputSolution.getBasisComponentSetId(), templateSolution.getBasisComponentSetId());
                throw new GaiaException(msg);
            }
            
        	if (!SplineUtil.checkSolutionCompatibility(inputSolution, templateSolution)) {
                String msg = String.format("%s %s: solutions have different configurations", calUnitStr, timeRange);
                throw new GaiaException(msg);
            }
            
        	// The template itself is also in the list and is compared with itself, so it is added
        	// exactly once like every other input.
        	hMerger.addSolutions(new HouseholderSolution[] { inputSolution.getHouseholderInfo() });
            
        	// Counts are summed as long; a partial solution with zero points still adds its
        	// Householder information.
        	numDataPoints += inputSolution.getNumDataPoints();
            
            // The merged data time range spans the earliest start and latest end over all inputs,
            // e.g. [10,20] and [15,30] give [10,30].
            minAf1Obmt = Math.min(inputSolution.getDataTimeRange().getStartTime(), minAf1Obmt);
            maxAf1Obmt = Math.max(inputSolution.getDataTimeRange().getEndTime(), maxAf1Obmt);
        }

        // Launch merging algorithm:
        hMerger.solve();

        // Retrieve & compile results:
        double[] fittedSplineCoeffs = hMerger.getParameters();

        // Create Householder solution and repackage final results:
        HouseholderSolution hhSol = hMerger.exportSolution();

        // The covariance root comes from the exported solution, so the errors match the
        // Householder information stored with the result below.
        ComponentAmplitudeSolution[] componentAmplitudeSolutions = extractSolutions(fittedSplineCoeffs, ELSFUtil
                .getSqrtCov(hhSol), hMerger.getStd());
        // Identity fields such as the mean LSF and basis set IDs are copied from the template; the
        // fit results are overwritten below.
        mergedSolution = OptCorUtil.getBaseOpticalCorrectionsHH(templateSolution);

        // Write resulting, merged solution:
        mergedSolution.setChisq(hMerger.getChi2());
        mergedSolution.setComponentAmplitudeSolutions(componentAmplitudeSolutions);
        mergedSolution.setDataTimeRange(new BasicObmtIntervalImpl(minAf1Obmt, maxAf1Obmt));
        // The merger is cast to HouseholderLeastSquares here; a HouseholderMerger of any other
        // type throws ClassCastException.
        mergedSolution.setDof(((HouseholderLeastSquares) hMerger).getNumOfDegOfFreedom());
        mergedSolution.setEndTime(endObmtNs);
        mergedSolution.setHouseholderInfo(hhSol);
        mergedSolution.setNumDataPoints(numDataPoints);
        mergedSolution.setStartTime(startObmtNs);

        // Classify solution so it can be automatically recorded/kept formed higher level:
        if (mergedSolution.getNumDataPoints() == 0) {
            // The checks run in this order: zero points gives DEFAULT even if the degrees of
            // freedom are negative; negative degrees of freedom (more parameters than
            // observations) gives PARTIAL_FIT.
            mergedSolution.setStatus(SolutionStatus.DEFAULT);
        } else if (mergedSolution.getDof() < 0) {
            mergedSolution.setStatus(SolutionStatus.PARTIAL_FIT);
        } else {
            mergedSolution.setStatus(SolutionStatus.FITTED);
        }
    }
}
