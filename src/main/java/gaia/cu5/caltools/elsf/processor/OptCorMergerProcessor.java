package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.algoimpl.OptCorMerger;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.OptCorMergerProcessorJob;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the ELSF merge, and associated tasks for each calibration unit
 * 
 */
public class OptCorMergerProcessor {

    private final Logger logger;

    private final OptCorMergerProcessorJob job;

    private final Collection<OpticalCorrectionsHH> mergedSolutions;

    private final LsfPsfConfig lsfPsfConfig;

    /**
     * Constructor.
     * 
     * @param job
     *            OptCorMergerProcessorJob
     */
    public OptCorMergerProcessor(OptCorMergerProcessorJob job) {
        this.logger = LoggerFactory.getLogger(OptCorMergerProcessor.class);
        this.job = job;
        this.lsfPsfConfig = new LsfPsfConfig(job.getCalibrationName(), job.getCalUnit());
        this.mergedSolutions = new LinkedList<OpticalCorrectionsHH>();
    }

    /**
     * Executes the merging algo for this calibration unit, performing merging and qualification. For SM window class 0
     * a variant of the merged solution without the TDI line dependence is also computed.
     * 
     * @throws GaiaException
     *             on algo failure
     */
    public void run() throws GaiaException {
        final CalibrationUnit calUnit = job.getCalUnit();

        // Unit label used only in log messages.
        final String calUnitStr = String.format("%s %s %s %s WC%d", //
                calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip().getLeftName(),
                calUnit.getSelGate(), calUnit.getSelWinClass());
        logger.info("Executing " + OptCorMergerProcessor.class.getSimpleName() + " for " + calUnitStr + " over "
                + TimeUtil.getObmtRev(job.getStartObmtNs()) + " -> " + TimeUtil.getObmtRev(job.getEndObmtNs())
                + " [rev]");

        // Run algo to merge the forwards and backwards running solutions
        List<OpticalCorrectionsHH> solutionsToMerge = new LinkedList<OpticalCorrectionsHH>();
        solutionsToMerge.add(job.getRunningSolutionForwards());
        solutionsToMerge.add(job.getRunningSolutionBackwards());

        final OptCorMerger optCorMerger = new OptCorMerger();
        optCorMerger.setStartTime(job.getStartObmtNs());
        optCorMerger.setEndTime(job.getEndObmtNs());
        optCorMerger.setCalibrationUnit(calUnit);
        optCorMerger.setCalibrationName(job.getCalibrationName());
        optCorMerger.setInputSolutions(solutionsToMerge);
        optCorMerger.invoke();
        OpticalCorrectionsHH mergedSolution = optCorMerger.getOutputMergedSolution();

        // Placeholder that is always replaced by one of the two qualification branches below.
        byte autoRecordStatus = Byte.MIN_VALUE;

        // Run automated quality rules to flag up problems with the merged solution
        if (job.getCalibrationName().is2D()) {
            autoRecordStatus = LsfPsfUtil.computePsfAutoQualificationStatusBasic(mergedSolution, lsfPsfConfig);
        } else {
            autoRecordStatus = LsfPsfUtil.computeLsfAutoQualificationStatusBasic(mergedSolution, lsfPsfConfig);
        }

        // The status is set before the copy below is derived, so the window class 3 variant starts
        // from a solution that already has a status.
        mergedSolution.setAutoRecordStatus(autoRecordStatus);

        // Store merged solution
        mergedSolutions.add(mergedSolution);

        // For SM window class 0, also store a solution with the TDI line dependence eliminated, as window class 3
        if (calUnit.getSelCcdStrip().isSm() && calUnit.getSelWinClass() == 0) {
            OpticalCorrectionsHH mergedSolutionNoTdi = OptCorUtil.eliminateDependence(mergedSolution,
                    DimensionName.TDILINE);
            mergedSolutionNoTdi.setWinClass((byte) 3);
            mergedSolutions.add(mergedSolutionNoTdi);
        }

    }

    /**
     * Get the set of {@link OpticalCorrectionsHH} solutions output from the merge algo
     * 
     * @return Collection<OpticalCorrectionsHH>
     */
    public Collection<OpticalCorrectionsHH> getMergedSolutions() {
        // Returns the live list: repeated run calls append more solutions, and callers can change
        // the contents.
        return mergedSolutions;
    }

}
