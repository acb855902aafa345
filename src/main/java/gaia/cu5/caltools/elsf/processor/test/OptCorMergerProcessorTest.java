/*
 * Loads forwards and backwards OpticalCorrectionsHH running solutions from GBIN files, keeps those
 * of two calibration units, buckets them into four one-revolution windows covering revolutions
 * 7446 to 7450, and sorts each bucket by start time. setUp pairs the forwards and backwards
 * solutions of each unit and window by position into OptCorMergerProcessorJob objects, stored in a
 * static map that the test methods read. testProcessor runs one OptCorMergerProcessor per job and,
 * if asked, writes the merged solutions to the merged directory. The job map starts empty, so
 * setUp must run before testProcessor.
 */
package gaia.cu5.caltools.elsf.processor.test;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.ElsfDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.OptCorMergerProcessorJob;
import gaia.cu5.caltools.elsf.processor.OptCorMergerProcessor;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.LongRange;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptCorMergerProcessorTest extends CalibrationToolsTestCase {

	protected static Logger logger = LoggerFactory.getLogger(OptCorMergerProcessorTest.class);
	
	/**
	 * Filled as FOV, CCD row, strip left name, gate and window class, so a window class of 1 ends
	 * the label in "WC1"; used for both log lines and output file names.
	 */
	private static final String CALUNIT_FORMAT = "%s_%s_%s_%s_WC%d";
	
	private static final File OPTCORHH_FORWARDS_DIR = 
		new File("data/elsf/"
				+ "gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/"
				+ "07446-07450-F1R1Sm1Af1Af2/forwards");
	private static final File OPTCORHH_BACKWARDS_DIR = 
		new File("data/elsf/"
				+ "gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/"
				+ "07446-07450-F1R1Sm1Af1Af2/backwards");
	private static final File OPTCORHH_DIR = 
			new File("data/elsf/"
					+ "gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/"
					+ "07446-07450-F1R1Sm1Af1Af2/merged");
	
	/**
	 * Ordered by CAL_UNIT_COMPARATOR and static so the class-level setUp can fill it once and
	 * every test instance can read it; each value list keeps the window order followed by
	 * start-time order from loading.
	 */
	static final Map<CalibrationUnit, List<OptCorMergerProcessorJob>> optCorMergerProcessorJobsByCalUnit = 
		new TreeMap<CalibrationUnit, List<OptCorMergerProcessorJob>>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
	
	@BeforeClass
	public static void setUp() throws GaiaException {
		setUpTheDefaultCdb();
		
		final List<ElsfDataObmtEvent> elsfDataEvents = new LinkedList<ElsfDataObmtEvent>();
		ElsfDataObmtEvent dataEvent = null; 
		dataEvent = new ElsfDataObmtEventImpl();
		dataEvent.setDescription("#BREAKPOINT");
		dataEvent.setStartTime(TimeUtil.getApproxObmtNsFromRev(7447.69912));
		dataEvent.setEndTime(TimeUtil.getApproxObmtNsFromRev(7447.69912));
		dataEvent.setFov((byte) -128);
		dataEvent.setCcdRow((byte) -128);
		dataEvent.setCcdStrip((byte) -128);
		dataEvent.setIsApplicationEvent(false);
		dataEvent.setIsDeterminationEvent(true);
		elsfDataEvents.add(dataEvent);
		
		// Load forwards and backwards optical corrections solutions
		final Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHH>>> fOptCorsByCalUnitTime = 
				loadAndMapRunningSolutions(OPTCORHH_FORWARDS_DIR);
		final Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHH>>> bOptCorsByCalUnitTime = 
				loadAndMapRunningSolutions(OPTCORHH_BACKWARDS_DIR);
		
		// Put all the running solutions in a set of jobs
		for (CalibrationUnit calUnit : fOptCorsByCalUnitTime.keySet()) {
			
			// Set calibration name correctly depending on calibration unit dimension
			CalibrationName calName = CalibrationName.OPTCOR1D;
			// Units reporting is2D get the 2D calibration name; all others keep the 1D default.
			if (calUnit.is2D()) {
				calName = CalibrationName.OPTCOR2D;
			}
			
			final Map<LongRange, List<OpticalCorrectionsHH>> fOptCorsByTime = fOptCorsByCalUnitTime.get(calUnit);
			final List<OptCorMergerProcessorJob> jobs = new LinkedList<OptCorMergerProcessorJob>();
			for (LongRange range : fOptCorsByTime.keySet()) {
				final List<OpticalCorrectionsHH> fOptCors = fOptCorsByCalUnitTime.get(calUnit).get(range);
				// Both maps come from loadAndMapRunningSolutions with the same units and windows,
				// so this lookup finds a list, which is empty when no backwards solution fell in
				// the window.
				final List<OpticalCorrectionsHH> bOptCors = bOptCorsByCalUnitTime.get(calUnit).get(range);
				
				// Create a job from each pair of forwards and backwards solutions at the same index
				for (int idx = 0; idx < fOptCors.size(); idx++) {
					final OpticalCorrectionsHH fOptCor = fOptCors.get(idx);
					// Pairing is by position in the start-sorted lists, so the backwards list must
					// hold at least as many entries as the forwards one.
					final OpticalCorrectionsHH bOptCor = bOptCors.get(idx);
					
					final OptCorMergerProcessorJob job = new OptCorMergerProcessorJob();
					job.setCalUnit(calUnit);
					// The job's time span is taken from the forwards solution alone; the backwards
					// solution's own times are not consulted here.
					job.setEndObmtNs(fOptCor.getEndTime());
					job.setStartObmtNs(fOptCor.getStartTime());
					job.setCalibrationName(calName);
					job.setRunningSolutionBackwards(bOptCor);
					job.setRunningSolutionForwards(fOptCor);
					
					jobs.add(job);
				}
				
			}
			optCorMergerProcessorJobsByCalUnit.put(calUnit, jobs);
		}

	}
	
	/**
	 * Restricts loading to two units on FOV1, row 1, AF2: one ungated with window class 1 and one
	 * on gate 10 with window class 0.
	 */
	private static Set<CalibrationUnit> getCalUnitsToTest() {
		final FOV fov = FOV.FOV1;
		final CCD_ROW row = CCD_ROW.ROW1;
		final CCD_STRIP af2 = CCD_STRIP.AF2;
		final CCD_GATE g10 = CCD_GATE.GATE10;
		final CCD_GATE g0 = CCD_GATE.NOGATE;
		
		final Set<CalibrationUnit> calUnits = new TreeSet<CalibrationUnit>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
		calUnits.add(new CalibrationUnit(fov, row, af2, g0, (byte) 1));
		calUnits.add(new CalibrationUnit(fov, row, af2, g10, (byte) 0));
		return calUnits;
	}
	
	/**
	 * Builds four closed ranges, one per revolution, each ending one nanosecond before the next
	 * begins so that no two ranges share an instant.
	 */
	private static LongRange[] getTimeRangesToTest() {
		// Period from 7446 -> 7450 
		final long[] steps = new long[5];
		steps[0] = TimeUtil.getApproxObmtNsFromRev(7446.);
		steps[1] = TimeUtil.getApproxObmtNsFromRev(7447.);
		steps[2] = TimeUtil.getApproxObmtNsFromRev(7448.);
		steps[3] = TimeUtil.getApproxObmtNsFromRev(7449.);
		steps[4] = TimeUtil.getApproxObmtNsFromRev(7450.);
		final LongRange[] ranges = new LongRange[4]; 
		ranges[0] = new LongRange(steps[0], steps[1] - 1);
		ranges[1] = new LongRange(steps[1], steps[2] - 1);
		ranges[2] = new LongRange(steps[2], steps[3] - 1);
		ranges[3] = new LongRange(steps[3], steps[4] - 1);
		return ranges;
	}
	
	private static Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHH>>> loadAndMapRunningSolutions(File dir) 
		throws GaiaException {
		
		// Get time ranges and calibration units to load
		final LongRange[] ranges = getTimeRangesToTest();
		final Set<CalibrationUnit> calUnits = getCalUnitsToTest();
		
		// Prepare sparse table for easy mapping by calibration unit x time
		final Map<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHH>>> optCorsByCalUnitTime = 
			new TreeMap<CalibrationUnit, Map<LongRange, List<OpticalCorrectionsHH>>>(CalibrationUnitUtil.CAL_UNIT_COMPARATOR);
		for (CalibrationUnit calUnit : calUnits) {
			final Map<LongRange, List<OpticalCorrectionsHH>> optCorsByTime =
				new TreeMap<LongRange, List<OpticalCorrectionsHH>>(new Comparator<LongRange>() {
					@Override
					public int compare(LongRange r1, LongRange r2) {
						return Long.compare(r1.getMinimumLong(), r2.getMinimumLong());
					}
				});
			
			// Each unit gets an empty list for every window up front, so the add below never finds
			// a missing key and setUp sees empty lists instead of nulls.
			for (LongRange range : ranges) {
				optCorsByTime.put(range, new LinkedList<OpticalCorrectionsHH>());
			}
			optCorsByCalUnitTime.put(calUnit, optCorsByTime);
		}

		// Load optical corrections
		final Collection<File> files = FileUtils.listFiles(dir, new String[] { "gbin" }, true);
		for (File file : files) {
			// Read GBIN file
			List<OpticalCorrectionsHH> optCors = IOUtil.readGbin(file, OpticalCorrectionsHH.class);
			
			// Map to the time intervals depending on start and end time
			for (OpticalCorrectionsHH optCor : optCors) {
				// The unit is derived from the solution itself, so one file may feed several
				// units.
				CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
				
				// Filter out the calibration units not in the list
				if (!calUnits.contains(calUnit)) {
					continue;
				}
				
				final LongRange optCorRange = new LongRange(optCor.getStartTime(), optCor.getEndTime());
				LongRange range = null;
				// The first overlapping window wins: a solution spanning revolutions 7446.5 to
				// 7447.2 overlaps ranges[0] and ranges[1] but is placed only in ranges[0].
				for (LongRange r : ranges) {
					if (r.overlapsRange(optCorRange)) {
						range = r;
						break;
					}
				}
				// Solutions lying wholly outside revolutions 7446 to 7450 match no window and are
				// dropped.
				if (range != null) {
					optCorsByCalUnitTime.get(calUnit).get(range).add(optCor);
				}
			}
		}
		
		// Sort optical corrections by increasing start time.
		for (CalibrationUnit calUnit : optCorsByCalUnitTime.keySet()) {
			Map<LongRange, List<OpticalCorrectionsHH>> optCorsByTime = optCorsByCalUnitTime.get(calUnit);
			for (LongRange range : optCorsByTime.keySet()) {
				List<OpticalCorrectionsHH> optCors = optCorsByTime.get(range);
				// The file listing order and the order within each file are not controlled, so
				// this sort is what makes the index pairing in setUp line up forwards and
				// backwards solutions.
				Collections.sort(optCors, new Comparator<OpticalCorrectionsHH>() {
					@Override
					public int compare(OpticalCorrectionsHH o1, OpticalCorrectionsHH o2) {
						return Long.compare(o1.getStartTime(), o2.getStartTime());
					}
				});
			}
		}
		
		// Logging
		for (CalibrationUnit calUnit : optCorsByCalUnitTime.keySet()) {
			String calUnitStr = String.format(CALUNIT_FORMAT, calUnit.getSelFov(), calUnit.getSelCcdRow(), 
					calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());
			Map<LongRange, List<OpticalCorrectionsHH>> optCorsByTime = optCorsByCalUnitTime.get(calUnit);
			for (LongRange range : optCorsByTime.keySet()) {
				// The window end is one nanosecond short of the next revolution, so with one
				// decimal place the log shows it as a whole revolution, for example 7446.0 ->
				// 7447.0.
				double startObmtRev = TimeUtil.getObmtRev(range.getMinimumLong());
				double endObmtRev = TimeUtil.getObmtRev(range.getMaximumLong());
				final int nOptCors = optCorsByTime.get(range).size();
				String info = String.format("Loaded %d OpticalCorrectionsHH for %s over %.1f -> %.1f [rev]", 
						nOptCors, calUnitStr, startObmtRev, endObmtRev);
				logger.info(info);
			}
		}
		return optCorsByCalUnitTime;
	}
	
	@Test
	public void testProcessorNoWrite() throws GaiaException {
		// Exercises the full merge for every job without touching the data directory.
		testProcessor(false);
	}

	/**
	 * Same run as above, but also writes GBIN output.
	 */
	@Ignore
	@Test
	public void testProcessorWrite() throws GaiaException {
		testProcessor(true);
	}

	/**
	 * Jobs are run one unit at a time in comparator order and, within a unit, in the order built
	 * by setUp.
	 */
	public void testProcessor(boolean writeOutputs) throws GaiaException {

		for (CalibrationUnit calUnit : optCorMergerProcessorJobsByCalUnit.keySet()) {
			String calUnitStr = String.format(CALUNIT_FORMAT, calUnit.getSelFov(), calUnit.getSelCcdRow(), 
					calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass());
			
			final List<OptCorMergerProcessorJob> jobs = optCorMergerProcessorJobsByCalUnit.get(calUnit);
			for (OptCorMergerProcessorJob job : jobs) {
				double startObmtRev = TimeUtil.getObmtRev(job.getStartObmtNs());
				double endObmtRev = TimeUtil.getObmtRev(job.getEndObmtNs());
				logger.info(String.format("Executing %s over time range: %.3f -> %.3f [rev]", calUnitStr, startObmtRev, endObmtRev));

				// A new processor per job; run must complete before getMergedSolutions is read.
				final OptCorMergerProcessor processor = new OptCorMergerProcessor(job);
				processor.run();
				final Collection<OpticalCorrectionsHH> mergedSolutions = processor.getMergedSolutions();

				// Write to disk
				if (writeOutputs) {
					// The name uses the job's span in revolutions to three decimals; a job from
					// 7446.2 to 7446.9 gives "elsf_ochh.<unit label>.7446.200-7446.900.gbin".
					final String filename = String.format("elsf_ochh.%s.%.3f-%.3f.gbin", calUnitStr, startObmtRev, endObmtRev);
					final File file = new File(OPTCORHH_DIR, filename);
					logger.info("Writing " + mergedSolutions.size() + " OpticalCorrectionsHH(s) to file " + file.getAbsolutePath());
					// The merged collection is copied into a list because writeGbin is handed a
					// List here.
					IOUtil.writeGbin(file, new LinkedList<OpticalCorrectionsHH>(mergedSolutions), false);
				}
			}
		}

	}
	
}
