package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.EmpiricalLsfSolutionImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibraryWithErrors;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.EmpiricalLsfLibraryImpl;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl.EmpiricalLsfLibraryWithErrorsImpl;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfLibraryAssemblyJob;
import gaia.cu5.caltools.elsf.dm.OpticalCorrectionsLibSnapshot;
import gaia.cu5.caltools.elsf.util.BasisComponentSetUtil;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;
import gaia.cu5.caltools.elsf.util.MeanLsfUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calibration processor which assembles an ELSF library from optical corrections.
 */
public class ElsfLibraryAssemblyProcessor {

  /** Logger for program trace */
  protected Logger logger;

  /** Error message if we could not find optical corrections */
  private static final String NO_OPTCOR_FOR = "No OpticalCorrections for %s";

  /** Warning message if the optical corrections have a failed status */
  private static final String FAILED_OPTCOR_FOR = "Failed OpticalCorrections for %s";
  /** Notification message about a type of patching that has been performed */
  private static final String PATCHING_OPTCOR_FROM = "Patching OPTCOR from %s to %s";

  /**
   * Creates processor using output of the source DPC.
   * @param job used to assemble output
   */
  public ElsfLibraryAssemblyProcessor(ElsfLibraryAssemblyJob job) {
    this.logger = LoggerFactory.getLogger(ElsfLibraryAssemblyProcessor.class.getCanonicalName());

    final String propBase = "gaia.cu5.caltools.elsf.processor.ElsfLibraryAssemblyProcessor";
    // Both properties are read once here. Changing them later has no effect on this instance.
    this.copySmWc0Wc1 = PropertyLoader.getPropertyAsBoolean(propBase + ".copySmWc0Wc1");
    this.copyAfWc1Wc2 = PropertyLoader.getPropertyAsBoolean(propBase + ".copyAfWc1Wc2");

    // The input lists are kept by reference and only read. They are scanned by
    // getElsfLibTimeRanges, mapAfSmOpticalCorrections and the lookups in getElsfSolFromOptCor.
    this.meanLsfsIn = job.getMeanLsfs();
    this.basisComponentSetsIn = job.getBasisComponentSets();
    this.optCorsIn = job.getOptCors();
    
    this.elsfLibWesOut = new HashMap<Long, EmpiricalLsfLibraryWithErrors>();
    this.h01Corrections = new LinkedList<H01Correction>();
    this.optCorsLs = new LinkedList<OpticalCorrectionsLibSnapshot>();
  }

  /** Copy SM window class 3 solutions to window class 1? */
  private final boolean copySmWc0Wc1;

  /** Copy AF window class 1 solutions to window class 2? */
  private final boolean copyAfWc1Wc2;

  /** Mean LSF objects input */
  private final List<MeanLsf> meanLsfsIn;

  /** BasisComponentSet objects input */
  private final List<BasisComponentSet> basisComponentSetsIn;

  /** Optical corrections input */
  final private List<OpticalCorrections> optCorsIn;

  /**
   * Output empirical LSF libraries with errors keyed on start time
   */
  private final Map<Long, EmpiricalLsfLibraryWithErrors> elsfLibWesOut;

  /** Output list of {@code H01Correction} objects */
  final private List<H01Correction> h01Corrections;

  /** Output list of {@code OpticalCorrectionLibSnapshot} objects */
  final private List<OpticalCorrectionsLibSnapshot> optCorsLs;

  public void run() {
    // Define expected CUs
    Set<CalibrationUnit> expectedCalUnits = new HashSet<CalibrationUnit>();
    expectedCalUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR1D));
    expectedCalUnits.addAll(ELSFUtil.getFixedCalibrationUnits(CalibrationName.OPTCOR2D));

    // Map OpticalCorrections objects by start time and calibration unit
    Map<CalibrationUnit, NavigableMap<Long, OpticalCorrections>> optCorByAfCalUnitTime = new HashMap<CalibrationUnit, NavigableMap<Long, OpticalCorrections>>();
    Map<CalibrationUnit, NavigableMap<Long, OpticalCorrections>> optCorBySmCalUnitTime = new HashMap<CalibrationUnit, NavigableMap<Long, OpticalCorrections>>();
    mapAfSmOpticalCorrections(optCorByAfCalUnitTime, optCorBySmCalUnitTime);

    // Create the list of start and end times for the EmpiricalLsfLibrary objects.
    // A new ELSF Library object is created for each unique start/end time.
    SortedSet<LongRange> elsfLibTimeRanges = getElsfLibTimeRanges();
    logger.info("Time ranges for " + elsfLibTimeRanges.size() + " output EmpiricalLsfLibrary(s):");
    for (LongRange lr : elsfLibTimeRanges) {
      long minNs = lr.getMinimumLong();
      long maxNs = lr.getMaximumLong();
      double minRev = TimeUtil.getObmtRev(minNs);
      double maxRev = TimeUtil.getObmtRev(maxNs);
      logger.info(String.format("%d -> %d [ns] (%.3f -> %.3f [rev])", minNs, maxNs, minRev, maxRev));
    }

    // For each time range
    Set<gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections> optCors = new TreeSet<gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections>(
        OptCorUtil.COMPARATOR);
    for (LongRange elsfLibTimeRange : elsfLibTimeRanges) {
      long elsfLibStartTime = elsfLibTimeRange.getMinimumLong();

      // Create the map of output EmpiricalLsfSolution objects for this library
      Map<CalibrationUnit, EmpiricalLsfSolution> outputSolutionMap = new HashMap<CalibrationUnit, EmpiricalLsfSolution>();

      // Select the AF solutions for this library
      processAf(optCorByAfCalUnitTime, elsfLibStartTime, outputSolutionMap);

      // Select the SM solutions for this library
      processSm(optCorBySmCalUnitTime, elsfLibStartTime, outputSolutionMap);

      // Create the new EmpiricalLsfLibraryWithErrors object
      EmpiricalLsfSolution elsfSols[] = outputSolutionMap.values().toArray(new EmpiricalLsfSolution[0]);
      logger.info("Number of solutions in new library: " + elsfSols.length);
      EmpiricalLsfLibraryWithErrors elsfLibWe = new EmpiricalLsfLibraryWithErrorsImpl();
      elsfLibWe.setLsfSolutions(elsfSols);
      elsfLibWe.setStartTime(elsfLibTimeRange.getMinimumLong());
      elsfLibWe.setEndTime(elsfLibTimeRange.getMaximumLong());
      // The status starts as FAILED and is raised to FITTED only when the automatic record status
      // is exactly 0.
      elsfLibWe.setStatus(SolutionStatus.FAILED);

      // The expected units are the fixed OPTCOR1D and OPTCOR2D units, not the units present in the
      // input. This lets absent units count against the library.
      byte autoRecordStatus = LsfPsfUtil.computeAutoRecordStatus((EmpiricalLsfLibrary) elsfLibWe, expectedCalUnits,
          logger);
      if (autoRecordStatus == 0) {
        elsfLibWe.setStatus(SolutionStatus.FITTED);
      }
      // The map is keyed on start time. Ranges that differ only in end time would overwrite one
      // another, although getElsfLibTimeRanges gives a unique start per range.
      elsfLibWesOut.put(elsfLibStartTime, elsfLibWe);

      // Update list of optical corrections used by the libraries
      for (EmpiricalLsfSolution elsfSol : elsfSols) {
        // Patched WC2 and WC1 solutions add their copied corrections here as well.
        optCors.add(elsfSol.getOptCor());
      }

      logger.info(String.format("Automatic status of new EmpiricalLsfLibrary [%d] : %d", elsfLibStartTime,
          autoRecordStatus));
    }

    // Master list of OpticalCorrections snapshots
    for (gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCor : optCors) {
      optCorsLs.add(OptCorUtil.getOpticalCorrectionsLibSnapshot(OptCorUtil.extractH0Function(optCor)));
    }

    // Extract H01 corrections into IDU equivalent objects
    for (OpticalCorrections optCor : optCorsLs) {
      // H01 corrections are taken from the snapshots, not from the raw corrections, so they follow
      // the H0 extraction applied in the previous loop.
      h01Corrections.addAll(OptCorUtil.getH01Correction(optCor));
    }
  }

  /**
   * Group the original OpticalCorrections objects by start time and calibration
   * unit. For the AF, group each calibration unit into a sorted map, keyed by
   * start time. This will be used later to select the correct OpticalCorrections
   * objects for a time range.
   * @param optCorByAfCalUnitTime TreeMap<Long, OpticalCorrections> keyed by
   *          start time for AF.
   * @param optCorBySmCalUnitTime TreeMap<Long, OpticalCorrections> keyed by
   *          start time for SM.
   */
  private void mapAfSmOpticalCorrections(
      Map<CalibrationUnit, NavigableMap<Long, OpticalCorrections>> optCorByAfCalUnitTime,
      Map<CalibrationUnit, NavigableMap<Long, OpticalCorrections>> optCorBySmCalUnitTime) {
    for (OpticalCorrections optCor : optCorsIn) {
      final CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
      // Put into the map so they can be sorted by start time
      if (calUnit.getSelCcdStrip().isAf()) {
        if (!optCorByAfCalUnitTime.containsKey(calUnit)) {
          optCorByAfCalUnitTime.put(calUnit, new TreeMap<Long, OpticalCorrections>());
        }
        // A later input with the same unit and start time replaces the earlier one.
        optCorByAfCalUnitTime.get(calUnit).put(optCor.getStartTime(), optCor);
      } else {
        if (!optCorBySmCalUnitTime.containsKey(calUnit)) {
          optCorBySmCalUnitTime.put(calUnit, new TreeMap<Long, OpticalCorrections>());
        }
        optCorBySmCalUnitTime.get(calUnit).put(optCor.getStartTime(), optCor);
      }
    }
  }

  /**
   * Get the set of time ranges for the output EmpiricalLsfLibrary objects.
   * A new ELSF Library object is created for each unique start/end time. The
   * ranges are sorted by start time.
   */
  private SortedSet<LongRange> getElsfLibTimeRanges() {
    // Find out how many times we have to create a new output ELSF library and
    // the range of times for which it is valid
    SortedSet<Long> startTimesSet = new TreeSet<Long>();
    SortedSet<Long> endTimesSet = new TreeSet<Long>();
    for (OpticalCorrections optCor : optCorsIn) {
      startTimesSet.add(optCor.getStartTime());
      endTimesSet.add(optCor.getEndTime());
    }
    // Each input OpticalCorrections with the same start time must be
    // valid for the same span of time.
    if (startTimesSet.size() != endTimesSet.size()) {
      throw new GaiaRuntimeException("Unexpected configuration of OpticalCorrections start/end times: "
          + startTimesSet.toString() + " / " + endTimesSet.toString());
    }
    SortedSet<LongRange> elsfLibTimeRanges = new TreeSet<LongRange>(new Comparator<LongRange>() {
      @Override
      public int compare(LongRange o1, LongRange o2) {
        int diff = Long.compare(o1.getMinimumLong(), o2.getMinimumLong());
        if (diff == 0) {
          diff = Long.compare(o1.getMaximumLong(), o2.getMaximumLong());
        }
        return diff;
      }
    });
    long startTimes[] = new long[startTimesSet.size()];
    int i = 0;
    for (Long startTime : startTimesSet) {
      startTimes[i++] = startTime;
    }
    i = 0;
    long endTimes[] = new long[endTimesSet.size()];
    for (Long endTime : endTimesSet) {
      endTimes[i++] = endTime;
    }
    // If the end time is equal to the start time of the next range, then make
    // sure that LongRange does not see them as one range.
    for (i = 1; i < startTimesSet.size(); i++) {
      // Two distinct sets of the same size are paired by rank: the i-th smallest start goes with
      // the i-th smallest end. This holds only if the ranges do not overlap and each start has one
      // end.
      if (startTimes[i] == endTimes[i - 1]) {
        // LongRange is inclusive at both ends, so a shared boundary would fall in two libraries.
        // Example: ranges 100->200 and 200->300 become 100->199 and 200->300.
        endTimes[i - 1] = endTimes[i - 1] - 1;
      }
    }
    for (i = 0; i < startTimesSet.size(); i++) {
      elsfLibTimeRanges.add(new LongRange(startTimes[i], endTimes[i]));
    }
    return elsfLibTimeRanges;
  }

  /**
   * Process the AF solutions for an output EmpiricalLsfLibrary. Also, include
   * WC2 solutions copied from WC1 if that option is enabled.
   * @param optCorByAfCalUnitTime {@code OpticalCorrections} keyed by start time
   * @param elsfLibStartTime beginning of the output library
   * @param outputSolutionMap to write solutions to
   */
  private void processAf(Map<CalibrationUnit, NavigableMap<Long, OpticalCorrections>> optCorByAfCalUnitTime,
      long elsfLibStartTime, Map<CalibrationUnit, EmpiricalLsfSolution> outputSolutionMap) {

    for (CalibrationUnit calUnit : optCorByAfCalUnitTime.keySet()) {
      // Skip AF WC2 when it is copied from WC1
      if (copyAfWc1Wc2 && (calUnit.getSelWinClass() == 2)) {
        continue;
      }

      NavigableMap<Long, OpticalCorrections> optCorByTime = optCorByAfCalUnitTime.get(calUnit);

      // Take the OpticalCorrections with the highest start time that is equal
      // or less than the time range of interest.
      Map.Entry<Long, OpticalCorrections> optCorEntry = optCorByTime.floorEntry(elsfLibStartTime);
      OpticalCorrections optCor = optCorEntry == null ? null : optCorEntry.getValue();

      if (optCor == null) {
        String errMsg = String.format(NO_OPTCOR_FOR, calUnit.toString());
        logger.error(errMsg);
        // A missing unit is logged and skipped, so the library is built without it.
        // computeAutoRecordStatus in run() then sees the unit as absent.
        continue;
      } else if (optCor.getAutoRecordStatus() != 0) {
        String errMsg = String.format(FAILED_OPTCOR_FOR, calUnit.toString());
        logger.warn(errMsg);
      }

      // Add an entry to the output ELSF library for this calibration unit
      outputSolutionMap.put(calUnit, getElsfSolFromOptCor(optCor));

      // Create an additional WC2 entry from an existing WC1 entry
      if (copyAfWc1Wc2 && (calUnit.getSelWinClass() == 1)) {
        // The copy constructor keeps the source unit's other selections, so only the window class
        // differs from the WC1 key.
        CalibrationUnit calUnitAfWc2 = new CalibrationUnit(calUnit);
        calUnitAfWc2.setSelWinClass((byte) 2);
        logger.info(String.format(PATCHING_OPTCOR_FROM, calUnit.toString(), calUnitAfWc2.toString()));
        EmpiricalLsfSolution patchedSol = createSolutionForAltCalUnit(optCor, calUnitAfWc2);
        outputSolutionMap.put(calUnitAfWc2, patchedSol);
      }
    }
  }

  /**
   * Process the SM solutions for an output EmpiricalLsfLibrary. Also, include
   * the WC1 solutions copied from WC3 if that option is enabled.
   * @param optCorBySmCalUnitTime {@code OpticalCorrections} keyed by start time
   * @param elsfLibStartTime beginning of the output library
   * @param outputSolutionMap to write solutions to
   */
  private void processSm(Map<CalibrationUnit, NavigableMap<Long, OpticalCorrections>> optCorBySmCalUnitTime,
      long elsfLibStartTime, Map<CalibrationUnit, EmpiricalLsfSolution> outputSolutionMap) {

    for (CalibrationUnit calUnit : optCorBySmCalUnitTime.keySet()) {
      // Skip SM WC1 when it is copied from WC3
      if (copySmWc0Wc1 && (calUnit.getSelWinClass() == 1)) {
        continue;
      }

      NavigableMap<Long, OpticalCorrections> optCorByTime = optCorBySmCalUnitTime.get(calUnit);

      // Take the OpticalCorrections with the highest start time that is equal
      // or less than the time range of interest.
      Map.Entry<Long, OpticalCorrections> optCorEntry = optCorByTime.floorEntry(elsfLibStartTime);
      OpticalCorrections optCor = optCorEntry == null ? null : optCorEntry.getValue();

      if (optCor == null) {
        String errMsg = String.format(NO_OPTCOR_FOR, calUnit.toString());
        logger.error(errMsg);
        continue;
      } else if (optCor.getAutoRecordStatus() != 0) {
        String errMsg = String.format(FAILED_OPTCOR_FOR, calUnit.toString());
        logger.warn(errMsg);
      }

      // Only window classes 0 and 1 are put under their own unit. WC2 and WC3 are never output
      // under their own key. WC3 feeds only the WC1 copy, and only when copySmWc0Wc1 is set.
      if (calUnit.getSelWinClass() < 2) {
        // Add an entry to the output ELSF library for this calibration unit
        outputSolutionMap.put(calUnit, getElsfSolFromOptCor(optCor));
      } else if (copySmWc0Wc1 && (calUnit.getSelWinClass() == 3)) {
        // Create an additional WC1 entry from an existing WC3 entry
        CalibrationUnit calUnitSmWc1 = new CalibrationUnit(calUnit);
        calUnitSmWc1.setSelWinClass((byte) 1);
        logger.info(String.format(PATCHING_OPTCOR_FROM, calUnit.toString(), calUnitSmWc1.toString()));
        EmpiricalLsfSolution patchedSol = createSolutionForAltCalUnit(optCor, calUnitSmWc1);
        outputSolutionMap.put(calUnitSmWc1, patchedSol);
      }
    }
  }

  /**
   * Get list of EmpiricalLsfLibraryWithErrors objects produced by
   * the processor.
   */
  public List<EmpiricalLsfLibraryWithErrors> getIduElsfLibWithErrors() {
    // The order follows the HashMap, not time. The list is a fresh copy, but the library objects
    // are shared with the processor.
    return new LinkedList<EmpiricalLsfLibraryWithErrors>(elsfLibWesOut.values());
  }

  /**
   * Get list of EmpiricalLsfLibrary objects copied from the
   * EmpiricalLsfLibraryWithErrors objects produced by the processor.
   */
  public List<EmpiricalLsfLibrary> getIduElsfLibs() {

    List<EmpiricalLsfLibrary> elsfLibs = new LinkedList<EmpiricalLsfLibrary>();
    for (EmpiricalLsfLibraryWithErrors elsfLibWe : elsfLibWesOut.values()) {
      EmpiricalLsfLibrary elsfLib = new EmpiricalLsfLibraryImpl();
      EmpiricalLsfSolution elsfSols[] = elsfLibWe.getLsfSolutions();
      EmpiricalLsfSolution elsfSolsNullErrors[] = new EmpiricalLsfSolution[elsfSols.length];
      // Copy the solutions with deep copies of the optical corrections
      for (int i = 0; i < elsfSols.length; i++) {
        EmpiricalLsfSolution toCopy = elsfSols[i];
        elsfSolsNullErrors[i] = new EmpiricalLsfSolutionImpl();
        elsfSolsNullErrors[i].setBasisComponentSet(toCopy.getBasisComponentSet());
        elsfSolsNullErrors[i].setCcdRow(toCopy.getCcdRow());
        elsfSolsNullErrors[i].setCcdStrip(toCopy.getCcdStrip());
        elsfSolsNullErrors[i].setFov(toCopy.getFov());
        elsfSolsNullErrors[i].setGate(toCopy.getGate());
        elsfSolsNullErrors[i].setMeanLsf(toCopy.getMeanLsf());
        elsfSolsNullErrors[i].setStatus(toCopy.getStatus());
        elsfSolsNullErrors[i].setWinClass(toCopy.getWinClass());
        // Only the corrections are deep-copied, with true passed to deepCopy. The mean LSF and
        // basis component set stay shared with the library that has errors. The electronic
        // correction is not carried over.
        elsfSolsNullErrors[i].setOptCor(OptCorUtil.deepCopy(toCopy.getOptCor(), true));
      }
      elsfLib.setLsfSolutions(elsfSolsNullErrors);
      elsfLib.setStartTime(elsfLibWe.getStartTime());
      elsfLib.setEndTime(elsfLibWe.getEndTime());
      elsfLib.setStatus(elsfLibWe.getStatus());
      elsfLibs.add(elsfLib);
    }
    return elsfLibs;
  }

  /**
   * Get list of H01Correction objects produced by the processor.
   * @return list of H01Correction objects produced by the processor.
   */
  public List<H01Correction> getH01Corrections() {
    // This returns the internal list itself, so callers modifying it change the processor's
    // output. It is empty until run() is called.
    return h01Corrections;
  }

  /**
   * Get list of OpticalCorrectionsLibSnapshot objects produced by the processor.
   * @return list of OpticalCorrectionsLibSnapshot objects produced by the processor.
   */
  public List<OpticalCorrectionsLibSnapshot> getOptCorLibSnapshot() {
    // This returns the internal list, not a copy. It is empty until run() is called.
    return optCorsLs;
  }

  /**
   * Get <code>EmpiricalLsfSolution</code> equivalent to the provided
   * <code>OpticalCorrections</code>.
   */
  private EmpiricalLsfSolution getElsfSolFromOptCor(OpticalCorrections optCor) {
    EmpiricalLsfSolution sol = new EmpiricalLsfSolutionImpl();
    sol.setCcdRow(optCor.getCcdRow());
    sol.setCcdStrip(optCor.getCcdStrip());
    sol.setFov(optCor.getFov());
    sol.setGate(optCor.getGate());
    // Every solution is marked FITTED, whatever the auto status of its corrections.
    sol.setStatus(SolutionStatus.FITTED);
    sol.setWinClass(optCor.getWinClass());

    // Get the matching mean LSF and BasisComponentSet for the calibration unit
    // at the start time of the optical corrections.
    final CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(optCor);
    // The lookup uses the start time of the corrections, not the library start. A reused older
    // entry therefore brings the LSF and basis set valid at its own start.
    MeanLsf meanLsf = MeanLsfUtil.findMeanLsfForCalUnitObmt(meanLsfsIn, calUnit, optCor.getStartTime());
    BasisComponentSet basisComponentSet =
        BasisComponentSetUtil.findBasisComponentSetForCalUnitObmt(basisComponentSetsIn, calUnit,
            optCor.getStartTime());
    sol.setMeanLsf(meanLsf);
    sol.setBasisComponentSet(basisComponentSet);

    sol.setOptCor(optCor);
    // No electronic correction is attached. Solutions built here carry only optical corrections.
    sol.setElectCor(null);

    return sol;
  }

  /**
   * Get <code>EmpiricalLsfSolution</code> for an alternative
   * <code>CalibrationUnit</code> that shares the same optical corrections.
   */
  private EmpiricalLsfSolution createSolutionForAltCalUnit(OpticalCorrections optCor, CalibrationUnit calUnit) {
    // The corrections are deep-copied before their identity fields are changed. Editing the
    // original would also alter the WC1 or WC3 solution that already refers to it.
    OpticalCorrections copiedOptCor = OptCorUtil.getIduOpticalCorrections(OptCorUtil.deepCopy(optCor, false));
    copiedOptCor.setFov(calUnit.getSelFov().getIndex());
    copiedOptCor.setCcdRow(calUnit.getSelCcdRow().getCcdRowNumber());
    copiedOptCor.setCcdStrip(calUnit.getSelCcdStrip().getCcdStripNumber());
    copiedOptCor.setGate(calUnit.getSelGate().getGateNumber());
    copiedOptCor.setWinClass(calUnit.getSelWinClass());
    // The mean LSF and basis set are looked up again using the new unit built from the rewritten
    // fields, not the source unit.
    return getElsfSolFromOptCor(copiedOptCor);
  }

}
