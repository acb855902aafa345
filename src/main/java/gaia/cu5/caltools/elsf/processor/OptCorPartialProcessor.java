/*
 * Computes one partial optical-correction solution for each time segment of a job's OBMT window,
 * for a single calibration unit. run splits the window at ELSF reset breakpoints, removes
 * calibrators that lie outside the window or inside bad-data periods from the job's own list, and
 * then handles each segment in turn. For each segment it collects that segment's calibrators,
 * filters and selects them, and passes them to OptCorPartial together with the mean LSF, the basis
 * components and the normalised spline knots. The solutions are kept ordered by segment start, and
 * the calibrators that were used are accumulated; both are read through the getters after run, and
 * neither is ever cleared.
 */
package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.algoimpl.OptCorPartial;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.config.LsfPsfUtilConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.OptCorPartialProcessorJob;
import gaia.cu5.caltools.elsf.util.BasisComponentSetUtil;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;
import gaia.cu5.caltools.elsf.util.MeanLsfUtil;
import gaia.cu5.caltools.elsf.util.SelectionUtil;
import gaia.cu5.caltools.elsf.util.SplineUtil;
import gaia.cu5.caltools.infra.dataevents.manager.ElsfDataObmtEventManager;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for computing a partial ELSF solution using an optimized implementation of Householder.
 */
public class OptCorPartialProcessor {

    private final Logger logger = LoggerFactory.getLogger(OptCorPartialProcessor.class);

    private static final String ARROW = " -> ";

    private final OptCorPartialProcessorJob job;
    private final LsfPsfConfig lsfPsfConfig;
    private final LsfPsfUtilConfig lsfPsfUtilConfig;
    /**
     * Keys are compared by range start only, so two ranges with the same start would overwrite
     * each other. The segments from getCalibrationSegments always have distinct starts because
     * they come from a sorted, deduplicated set.
     */
    private final SortedMap<LongRange, OpticalCorrectionsHHPartial> partialSolutions;
    /**
     * Grows with every segment that is solved. A calibrator whose strip time equals a segment
     * boundary can appear here twice.
     */
    private final List<ELSFCalibrator> calibratorsUsedInPartialSolutions;

    /**
     * Initialise an OptCorPartialProcessor instance for computing partial solutions.
     * 
     * @param job
     *            Job parameters.
     */
    public OptCorPartialProcessor(OptCorPartialProcessorJob job) {
	this.job = job;
	this.lsfPsfConfig = new LsfPsfConfig(job.getCalibrationName(), job.getCalUnit());
	this.lsfPsfUtilConfig = new LsfPsfUtilConfig();
	this.partialSolutions = new TreeMap<>((r1, r2) -> Long.compare(r1.getMinimumLong(), r2.getMinimumLong()));
	this.calibratorsUsedInPartialSolutions = new LinkedList<>();
    }

    private LongRange[] getCalibrationSegments(ElsfDataObmtEventManager elsfDataEventManager) {
	CalibrationUnit calUnit = job.getCalUnit();

	// Calculating all segments in the range :
	long[] elsfResetPoints = elsfDataEventManager.getBreakpointsInRange(job.getStartObmtNs(), job.getEndObmtNs(),
		calUnit);
	if (elsfResetPoints.length > 0) {
	    logger.warn("Detected commanded ELSF resets at " + Arrays.toString(elsfResetPoints));
	}

	// The TreeSet sorts the boundaries and merges duplicates, so a reset equal to the start, the
	// end or another reset does not produce a zero-length segment.
	TreeSet<Long> boundariesSet = new TreeSet<>();
	boundariesSet.add(job.getStartObmtNs());
	boundariesSet.add(job.getEndObmtNs());
	for (long elsfResetPoint : elsfResetPoints) {
	    boundariesSet.add(elsfResetPoint);
	}
	Long[] boundariesArr = boundariesSet.toArray(new Long[] {});

	// n distinct boundaries give n-1 contiguous segments, and neighbouring segments share an end
	// point. With start 100, end 500 and resets at 200 and 350, the segments are [100,200],
	// [200,350] and [350,500]. When start equals end and there are no resets, the array is empty
	// and run computes nothing.
	LongRange ranges[] = new LongRange[boundariesArr.length - 1];
	for (int j = 0; j < ranges.length; j++) {
	    ranges[j] = new LongRange(boundariesArr[j], boundariesArr[j + 1]);

	    logger.info("Task time range (" + (j + 1) + "/" + ranges.length + "): "
		    + TimeUtil.getObmtRev(boundariesArr[j]) + ARROW + TimeUtil.getObmtRev(boundariesArr[j + 1]));
	}
	return ranges;
    }

    /**
     * Run partial solutions computation process.
     * 
     * @throws GaiaException
     *             If there is an unrecoverable error during processing.
     */
    public void run() throws GaiaException {
	CalibrationUnit calUnit = job.getCalUnit();

	String calUnitStr = String.format("%s %s %s %s WC%d", calUnit.getSelFov(), calUnit.getSelCcdRow(),
		calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());
	logger.info("Executing " + OptCorPartialProcessor.class.getSimpleName() + " for " + calUnitStr + " over "
		+ TimeUtil.getObmtRev(job.getStartObmtNs()) + ARROW + TimeUtil.getObmtRev(job.getEndObmtNs()) + " [rev]");

	// Get ELSF events manager
	ElsfDataObmtEventManager elsfDataEventManager = new ElsfDataObmtEventManager(job.getElsfDataObmtEvents());

	// Get event of ELSF bad data for this calUnit
	List<LongRange> badDataPeriods = elsfDataEventManager.getBadDataPeriodsInRange(job.getStartObmtNs(),
		job.getEndObmtNs(), calUnit);

	// Split time ranges on ELSF resets.
	LongRange[] ranges = getCalibrationSegments(elsfDataEventManager);

	// The window test is inclusive at both ends. Matches are gathered first and removed
	// afterwards, because removing them during the loop would raise a
	// ConcurrentModificationException; the removal changes the job's own calibrator list.
	List<ELSFCalibrator> outOfTimeRangeCals = new LinkedList<>();
	for (ELSFCalibrator cal : job.getCalibrators()) {
	    long stripObmt = cal.getStripObmt();
	    if (stripObmt >= job.getStartObmtNs() && stripObmt <= job.getEndObmtNs()) {
		continue;
	    }
	    outOfTimeRangeCals.add(cal);
	}
	job.getCalibrators().removeAll(outOfTimeRangeCals);
	
	// A calibrator that lies in several overlapping bad-data periods is added more than once, and
	// removeAll still removes it.
	List<ELSFCalibrator> badDataCals = new LinkedList<>();
	for (ELSFCalibrator cal : job.getCalibrators()) {
	    for (LongRange badDataPeriod : badDataPeriods) {
		if (badDataPeriod.containsLong(cal.getStripObmt())) {
		    badDataCals.add(cal);
		}
	    }
	}
	job.getCalibrators().removeAll(badDataCals);

	for (LongRange range : ranges) {
	    List<ELSFCalibrator> subCals = new LinkedList<>();
	    for (ELSFCalibrator cal : job.getCalibrators()) {
		// containsLong is inclusive, so a calibrator exactly at a reset time falls into both
		// neighbouring segments and is used in both solutions.
		if (range.containsLong(cal.getStripObmt())) {
		    subCals.add(cal);
		}
	    }

	    // subCals is filtered in place. A segment left with no calibrators is still passed to
	    // computePartialSolution.
	    filterAndSelectElsfCalibrators(subCals);

	    partialSolutions.put(range, computePartialSolution(subCals, range));
	}
    }

    private void filterAndSelectElsfCalibrators(List<ELSFCalibrator> calibrators) throws GaiaException {
	CalibrationUnit calUnit = job.getCalUnit();
	CalibrationName calName = job.getCalibrationName();

	if (calibrators.size() > 0) {

	    // The window configuration is looked up at the first calibrator's AF1 time and is then
	    // applied to every calibrator in the list.
	    SwsInfo swsInfo = GaiaFactory.getSwsDataManager().getSwsInfo(calibrators.get(0).getAf1Obmt(),
		    calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), calUnit.getSelWinClass());

	    // Discard ELSFCalibrators based on a set of filters:
	    LsfPsfUtil.rejectCfs(calibrators);
	    LsfPsfUtil.rejectCalibratorsOutsideWindow(calibrators, swsInfo);
	    LsfPsfUtil.rejectSaturated(calibrators, calUnit, swsInfo);
	    LsfPsfUtil.rejectLargeLocationErrors(calibrators, lsfPsfUtilConfig);
	    LsfPsfUtil.rejectInconsisentPredictedEstimatedLocations(calibrators, calUnit.is2D(), lsfPsfUtilConfig);
	    LsfPsfUtil.rejectLargeWavenumberError(calibrators, lsfPsfUtilConfig);
	    LsfPsfUtil.rejectOutlyingRenormalisationFactors(calibrators);
	}

	// Keep only the selected ELSFCalibrators:
	if (calibrators.size() > 0) {
	    List<ELSFCalibrator> selectedElsfCals = SelectionUtil.getSelectedElsfCalibrators(calibrators, lsfPsfConfig,
		    calName);
	    calibrators.retainAll(selectedElsfCals);
	}

	logger.info(String.format("Retained %d ELSFCalibrators for %s", calibrators.size(), calUnit));
    }

    private OpticalCorrectionsHHPartial computePartialSolution(List<ELSFCalibrator> calibrators, LongRange range)
	    throws GaiaException {

	logger.info("\tNumber of valid calibrators before outlier rejection: " + calibrators.size());

	CalibrationUnit calUnit = job.getCalUnit();
	CalibrationName calName = job.getCalibrationName();

	// Find the mean obj, the bases and setup splines:
	MeanLsf meanLsf = MeanLsfUtil.findMeanLsfForCalUnitObmt(job.getMeanLsfs(), calUnit, range.getMinimumLong());
	BasisComponentSet bcs = BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(job.getBasisComponentSets(),
		calUnit, range.getMinimumLong());
	short[] enabledComponentIds = lsfPsfConfig.getEnabledBasisComponentsArray();

	int nDim = calName.dimensionNames.length;

	// Layout is [component position][dimension]. knots[cIdx] and orders[cIdx] are indexed by
	// position in enabledComponentIds, not by component id.
	double[][][] multiDimSplineKnotsSet = new double[enabledComponentIds.length][nDim][];
	byte[][] multiDimSplineOrderSet = new byte[enabledComponentIds.length][nDim];
	double[][] dimensionRanges = new double[nDim][2];
	for (int dim = 0; dim < nDim; dim++) {
	    byte[] orders = lsfPsfConfig.getSplineOrderPerBase(dim);
	    double[][] knots = lsfPsfConfig.getSplineKnotsPerBase(dim);
	    double min = lsfPsfConfig.getMin(dim);
	    double max = lsfPsfConfig.getMax(dim);
	    dimensionRanges[dim][0] = min;
	    dimensionRanges[dim][1] = max;
	    // Calculate the spline knots for every component and every dimension:
	    for (int cIdx = 0; cIdx < enabledComponentIds.length; cIdx++) {
		// Knots are normalised against the dimension's configured min and max; the same bounds are
		// also passed to the solver as dimensionRanges.
		multiDimSplineKnotsSet[cIdx][dim] = SplineUtil.getNormalisedKnots(min, max, knots[cIdx]);
		multiDimSplineOrderSet[cIdx][dim] = orders[cIdx];
	    }
	}

	// Perform Optimized Householder:
	OptCorPartial optCorPartial = new OptCorPartial();

	optCorPartial.setStartTime(range.getMinimumLong());
	optCorPartial.setEndTime(range.getMaximumLong());
	optCorPartial.setCalibrationUnit(calUnit);
	optCorPartial.setCalibrationName(calName);
	optCorPartial.setMeanLsf(meanLsf);
	optCorPartial.setBasisComponentSet(bcs);
	optCorPartial.setCalibrators(calibrators);
	optCorPartial.setDimensionRanges(dimensionRanges);
	optCorPartial.setMultiDimSplineKnotsSet(multiDimSplineKnotsSet);
	optCorPartial.setMultiDimSplineOrderSet(multiDimSplineOrderSet);
	optCorPartial.setEnabledComponents(enabledComponentIds);

	// Every setter above must be called before invoke, and the solution can only be read after it.
	optCorPartial.invoke();

	OpticalCorrectionsHHPartial partialSolution = optCorPartial.getPartialSolution();

	// Recorded only after invoke returns, so the calibrators of a segment whose solve throws are
	// not added.
	calibratorsUsedInPartialSolutions.addAll(calibrators);

	// The logged value is the reduced chi-squared, computed as chisq divided by degrees of
	// freedom.
	logger.debug(String.format("\tPartial Dof: %d RedChiSq: %.5f", partialSolution.getDof(),
		partialSolution.getChisq() / partialSolution.getDof()));
	return partialSolution;
    }

    /**
     * Get the list of successfully computed partial solutions.
     */
    public List<OpticalCorrectionsHHPartial> getPartialSolutions() {
	// Values come out in ascending order of segment start because the map is sorted.
	List<OpticalCorrectionsHHPartial> list = new LinkedList<>();
	partialSolutions.forEach((k, v) -> list.add(v));
	return list;
    }

    /**
     * Get the list of calibrators used to compute partial solutions.
     */
    public List<ELSFCalibrator> getCalibratorsUsedInPartialSolution() {
	// Returns the internal list itself, so any changes a caller makes alter the processor's
	// record.
	return calibratorsUsedInPartialSolutions;
    }
}
