package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.algoimpl.OptCorRunning;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.OptCorRunningProcessorJob;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.infra.dataevents.manager.ElsfDataObmtEventManager;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for computing running solutions using an optimized implementation of Householder.
 */
public class OptCorRunningProcessor {

    private final Logger logger = LoggerFactory.getLogger(OptCorRunningProcessor.class);

    private static final String ARROW = " -> ";
    private static final String OVER = " over ";

    private final OptCorRunningProcessorJob job;
    private final LsfPsfConfig lsfPsfConfig;
    private final SortedMap<LongRange, OpticalCorrectionsHH> runningSolutions;

    /**
     * Initialise an OptCorRunningProcessor instance for computing running solutions.
     * 
     * @param job
     *            Job parameters
     */
    public OptCorRunningProcessor(OptCorRunningProcessorJob job) {
	this.job = job;
	this.lsfPsfConfig = new LsfPsfConfig(job.getCalibrationName(), job.getCalUnit());
	// Keys are ordered by segment start, so getRunningSolutions returns solutions in time order
	// even when they are computed backwards.
	this.runningSolutions = new TreeMap<>((r1, r2) -> Long.compare(r1.getMinimumLong(), r2.getMinimumLong()));
    }

    private LongRange[] getCalibrationSegments(ElsfDataObmtEventManager elsfDataEventManager) {
	CalibrationUnit calUnit = job.getCalUnit();

	// Calculating all segments in the range :
	long[] elsfResetPoints = elsfDataEventManager.getBreakpointsInRange(job.getStartObmtNs(), job.getEndObmtNs(),
		calUnit);
	if (elsfResetPoints.length > 0) {
	    logger.warn("Detected commanded ELSF resets at " + Arrays.toString(elsfResetPoints));
	}

	TreeSet<Long> boundariesSet = new TreeSet<>();
	boundariesSet.add(job.getStartObmtNs());
	boundariesSet.add(job.getEndObmtNs());
	for (long elsfResetPoint : elsfResetPoints) {
	    boundariesSet.add(elsfResetPoint);
	}
	Long[] boundariesArr = boundariesSet.toArray(new Long[] {});

	LongRange ranges[] = new LongRange[boundariesArr.length - 1];
	for (int j = 0; j < ranges.length; j++) {
	    ranges[j] = new LongRange(boundariesArr[j], boundariesArr[j + 1]);

	    logger.info("Task time range (" + (j + 1) + "/" + ranges.length + "): "
		    + TimeUtil.getObmtRev(boundariesArr[j]) + ARROW + TimeUtil.getObmtRev(boundariesArr[j + 1]));
	}
	return ranges;
    }

    /**
     * Check whether the running solution is not to be taken into account in the computations:
     * 
     * @param elsfDataEventManager
     *            CCD wise ELSF reset event manager.
     * @return True if the running solution must be discarded.
     */
    private boolean discardRunningSolution(ElsfDataObmtEventManager elsfDataEventManager) {
	// The search is widened by 1 ns on both sides, so a reset exactly on the leading edge, or 1 ns
	// before it, is found. Going forwards, only the earliest reset is tested against the start.
	// Going backwards, only the latest reset is tested against the end.
	CalibrationUnit calUnit = job.getCalUnit();
	// Discard the running solution if an ELSF reset falls on (or just outside) the starting edge of the range
	boolean discardRunningSolution = false;
	long[] elsfResetPointsMargin = elsfDataEventManager.getBreakpointsInRange(job.getStartObmtNs() - 1L,
		job.getEndObmtNs() + 1L, calUnit);
	if (elsfResetPointsMargin.length > 0) {
	    if (job.getIsForwards()) {
		if (elsfResetPointsMargin[0] == job.getStartObmtNs()
			|| elsfResetPointsMargin[0] == job.getStartObmtNs() - 1L) {
		    discardRunningSolution = true;
		    logger.warn(
			    "Discarding the forwards-in-time running solution due to fringe case ELSF reset at "
				    + elsfResetPointsMargin[0]);
		}
	    } else {
		if (elsfResetPointsMargin[elsfResetPointsMargin.length - 1] == job.getEndObmtNs()
			|| elsfResetPointsMargin[elsfResetPointsMargin.length - 1] == job.getEndObmtNs() + 1L) {
		    discardRunningSolution = true;
		    logger.warn(
			    "Discarding the backwards-in-time running solution due to fringe case ELSF reset at "
				    + elsfResetPointsMargin[elsfResetPointsMargin.length - 1]);
		}
	    }
	}
	return discardRunningSolution;
    }

    /**
     * Run running solutions computation process.
     * 
     * @throws GaiaException
     *             If there is an unrecoverable error during processing.
     */
    public void run() throws GaiaException {
	CalibrationUnit calUnit = job.getCalUnit();

	String calUnitStr = String.format("%s %s %s %s WC%d", calUnit.getSelFov(), calUnit.getSelCcdRow(),
		calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());
	logger.info("Executing " + OptCorRunningProcessor.class.getSimpleName() + " for " + calUnitStr + OVER
		+ TimeUtil.getObmtRev(job.getStartObmtNs()) + ARROW + TimeUtil.getObmtRev(job.getEndObmtNs()) + " [rev]");

	// Get ELSF events manager
	ElsfDataObmtEventManager elsfDataEventManager = new ElsfDataObmtEventManager(job.getElsfDataObmtEvents());

	// Split time ranges on ELSF resets.
	LongRange[] ranges = getCalibrationSegments(elsfDataEventManager);

	// Associate a partial solution to its time range :
	Map<LongRange, OpticalCorrectionsHHPartial> optCorHHPartials = new HashMap<>();
	// A partial solution is matched to a segment only if it lies entirely inside that segment. If
	// several partials match, the last one in the job list is kept. A partial that spans a reset
	// matches no segment.
	for (LongRange range : ranges) {
	    for (OpticalCorrectionsHHPartial optCorHhPartial : job.getPartialSolutions()) {
		if (optCorHhPartial.getStartTime() >= range.getMinimumLong()
			&& optCorHhPartial.getEndTime() <= range.getMaximumLong()) {
		    optCorHHPartials.put(range, optCorHhPartial);
		}
	    }
	}

	// Discard the first running solution if an ELSF reset falls on the starting edge of the range
	boolean discardRunningSolution = discardRunningSolution(elsfDataEventManager);

	// Only the first segment processed can receive the input running solution; every later segment
	// gets null. As a result, each segment after a reset starts fresh from its own partial
	// solution instead of carrying the previous solution forward.
	for (int j = 0; j < ranges.length; j++) {
	    OpticalCorrectionsHH runningSolution = null;
	    // Pass the start running solution to the first optimised running solution:
	    if (j == 0 && !discardRunningSolution) {
		runningSolution = job.getRunningSolution();
	    }

	    // SegmentIdx is the position of a segment in the ranges array.
	    // All segments are in the proper temporal order when working forwards in time.
	    int segmentIdx = -1;
	    if (job.getIsForwards()) {
		segmentIdx = j;
	    } else {
		// Going backwards, j = 0 handles the last segment. For example, with 3 segments the order
		// is 2, 1, 0.
		segmentIdx = ranges.length - 1 - j;
	    }

	    LongRange range = ranges[segmentIdx];
	    OpticalCorrectionsHHPartial optCorHhPartial = optCorHHPartials.get(range);
	    // The HashMap lookup works here because the key was stored using this same range instance
	    // from the array.
	    runningSolutions.put(range, computeRunningSolution(optCorHhPartial, runningSolution, range));
	}
    }

    private OpticalCorrectionsHH computeRunningSolution(OpticalCorrectionsHHPartial partialSolution,
	    OpticalCorrectionsHH inputRunningSolution, LongRange range) throws GaiaException {

	CalibrationUnit calUnit = job.getCalUnit();

	// Every segment must have a matching partial solution. A gap makes the whole run fail.
	if (partialSolution == null) {
	    throw new GaiaException("\tNo input partial ELSF solution for " + calUnit.toString() + OVER
		    + TimeUtil.getObmtRev(range.getMinimumLong()) + ARROW + TimeUtil.getObmtRev(range.getMaximumLong()));
	}

	OpticalCorrectionsHH outputRunningSolution = null;
	// With no incoming running solution, the partial solution is converted directly and no decay
	// weighting is applied.
	if (inputRunningSolution == null) {
	    // Start running solution
	    outputRunningSolution = OptCorUtil.convertPartialToRunning(partialSolution);

	    if (job.getPartialSolutions() != null) {
		logger.info("\tResetting the ELSF running solution for " + calUnit.toString());
	    }
	} else {
	    // Perform an optimised run:
	    OptCorRunning optCorRunning = new OptCorRunning();

	    optCorRunning.setStartTime(range.getMinimumLong());
	    optCorRunning.setEndTime(range.getMaximumLong());
	    optCorRunning.setCalibrationUnit(calUnit);
	    optCorRunning.setCalibrationName(job.getCalibrationName());
	    optCorRunning.setDecayFunctionAmplitude(lsfPsfConfig.getDecayFunctionAmplitude());
	    optCorRunning.setDecayFunctionExponent(lsfPsfConfig.getDecayFunctionExponent());
	    optCorRunning.setPartialSolution(partialSolution);
	    optCorRunning.setInputRunningSolution(inputRunningSolution);

	    optCorRunning.invoke();

	    outputRunningSolution = optCorRunning.getOutputRunningSolution();
	}

	// The reduced chi-square is chisq / dof. When dof is 0 the result is Infinity or NaN rather
	// than an exception.
	logger.debug(String.format("\tRunning Dof: %d RedChiSq: %.5f", outputRunningSolution.getDof(),
		outputRunningSolution.getChisq() / outputRunningSolution.getDof()));

	// Initially automatically qualify the computed solution
	byte autoRecordStatus = -128;
	if (job.getCalibrationName().is2D()) {
	    autoRecordStatus = LsfPsfUtil.computePsfAutoQualificationStatusBasic(outputRunningSolution, lsfPsfConfig);
	} else {
	    autoRecordStatus = LsfPsfUtil.computeLsfAutoQualificationStatusBasic(outputRunningSolution, lsfPsfConfig);
	}
	outputRunningSolution.setAutoRecordStatus(autoRecordStatus);

	return outputRunningSolution;
    }

    /**
     * Get the list of successfully computed running solutions.
     */
    public List<OpticalCorrectionsHH> getRunningSolutions() {
	List<OpticalCorrectionsHH> optCorsHh = new LinkedList<>();
	runningSolutions.forEach((k, v) -> optCorsHh.add(v));
	return optCorsHh;
    }
}
