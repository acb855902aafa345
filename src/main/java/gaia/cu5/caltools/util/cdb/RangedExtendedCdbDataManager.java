package gaia.cu5.caltools.util.cdb;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TMagToPrioMngtAttr;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.AfMagToCcdGate;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dm.GModeDependantParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the nominal gates for a given OBMT and CCD row within an OBMT range.
 */
public class RangedExtendedCdbDataManager {

	/**
	 * Logger.
	 */
	protected Logger logger = LoggerFactory.getLogger(RangedExtendedCdbDataManager.class);

	/**
	 * CDB data manager.
	 */
	private final CdbDataManager cdbManager;

	/**
	 * Time line maps by gate key containing the nominal gates.
	 */
	private Map<NominalGateKey, FastTimeLine<Set<CCD_GATE>>> nominalGatesTimelines;
	/**
	 * Parameter times at or after this OBMT that precede the first CDB entry are dropped in
	 * computeMaps; only earlier times are redirected to the first available entry.
	 */
	private final long earliestSupportedObmt = TimeUtil.getApproxObmtNsFromRev(194.0);

	/**
	 * Constructor.
	 * @param startObmt the start OBMT of the range to consider
	 * @param endObmt the end OBMT of the range to consider
	 */
	public RangedExtendedCdbDataManager(long startObmt, long endObmt) throws GaiaException {

		// The CDB manager must be set before computeMaps runs, since the maps are built from it in
		// the constructor.
		this.cdbManager = GaiaFactory.getCdbDataManager();
		this.computeMaps(startObmt, endObmt);

	}

	/**
	 * Compute nominal gates parameters maps.
	 * @param startObmt
	 * @param endObmt
	 * @throws GaiaException 
	 */
	private void computeMaps(long startObmt, long endObmt) throws GaiaException {

		// Rebuilt from scratch each time; keys from every CCD row share this one map, and
		// NominalGateKey carries the row so they stay apart.
		this.nominalGatesTimelines = new HashMap<NominalGateKey, FastTimeLine<Set<CCD_GATE>>>();

		for (CCD_ROW ccdRow : CCD_ROW.values()) {

			this.logger.info("Computing nominal gate maps for " + ccdRow);
			// 1. Find all relevant changes
			Set<Long> obmtUpdates = new TreeSet<Long>();
			// The range start is always a breakpoint, so a query at startObmt finds an entry even
			// when no parameter changes exactly there.
			obmtUpdates.add(startObmt);

			NavigableMap<Long, AfMagToCcdGate> afMagTimeline = new TreeMap<Long, AfMagToCcdGate>();
			NavigableMap<Long, GModeDependantParam> gmodeTimeLine = new TreeMap<Long, GModeDependantParam>();
	
			ArrayList<AfMagToCcdGate> afMagToCcdGates = cdbManager.getVpuParameter(AfMagToCcdGate.class, ccdRow, startObmt, endObmt);
			ArrayList<GModeDependantParam> gModeDependantParams = cdbManager.getVpuParameter(GModeDependantParam.class, ccdRow, startObmt, endObmt);
			
			for (AfMagToCcdGate afMagToCcdGate : afMagToCcdGates) {
				obmtUpdates.add(afMagToCcdGate.getTimeStart());
				afMagTimeline.put(afMagToCcdGate.getTimeStart(), afMagToCcdGate);
			}

			for (GModeDependantParam gModeDependantParam : gModeDependantParams) {
				obmtUpdates.add(gModeDependantParam.getTimeStart());
				gmodeTimeLine.put(gModeDependantParam.getTimeStart(), gModeDependantParam);
			}

			// firstKey throws NoSuchElementException if the CDB returns no entries of either kind
			// for this row within the range.
			long firstAfMagTime = afMagTimeline.firstKey();
			long firstGModeTime = gmodeTimeLine.firstKey();

			if (this.logger.isDebugEnabled()) {
				this.logger.debug("Relevant VPU parameters for " + ccdRow + " were updated at OBMT: " + obmtUpdates);
				this.logTimeLines(afMagTimeline, gmodeTimeLine);
			}

			// These timelines are queried at each breakpoint; query is expected to return the
			// entry in force at the given time.
			FastTimeLine<AfMagToCcdGate> afmTimeLine = new FastTimeLine<AfMagToCcdGate>(afMagTimeline);
			FastTimeLine<GModeDependantParam> gmTimeLine = new FastTimeLine<GModeDependantParam>(gmodeTimeLine);

			AfMagToCcdGate prevAfMagToCcdGate = null;
			GModeDependantParam prevGModeDependantParam = null;
			// Carried across iterations so unchanged parameters reuse the previous gate map
			// instead of recomputing 2 x 1024 x 9 lookups.
			Map<NominalGateKey, Set<CCD_GATE>> prevRowNomGateMap = null;
				
			Map<NominalGateKey, SortedMap<Long, Set<CCD_GATE>>> gateMapByKey = new HashMap<NominalGateKey, SortedMap<Long, Set<CCD_GATE>>>();
				 
			for (Long obmt : obmtUpdates) {
				/*
				 * [GT-2589] Edge case in which the OBMT is before the earliest available update of the relevant parameters.
				 * OBMTs from the earliest supported OBMT onwards are skipped; earlier ones use the time at which
				 * both parameters are first available.
				 */				
				long obmtForCdb = obmt;
				// A breakpoint earlier than either parameter's first entry has nothing in force to
				// query.
				if ((obmt < firstAfMagTime || obmt < firstGModeTime)) {
					// Such breakpoints at or after the supported OBMT are skipped, so no timeline
					// entry is written for them.
					if (obmt >= earliestSupportedObmt) {
						continue;
					}
					// Earlier breakpoints borrow the configuration from the later of the two
					// first-entry times, which is the first time both are defined.
					obmtForCdb = Math.max(firstAfMagTime, firstGModeTime);
					this.logger.warn("The earliest available " + ccdRow + " AfMagToCcdGate [" + firstAfMagTime + " ns] or GModeDependantParam ["
							+ firstGModeTime
							+ " ns] is after the specified start time [" + obmt
							+ " ns]; using " + obmtForCdb
							+ " ns for this configuration [GT-2589]");
				}

				/* 
				 * Get all of the parameters at this time stamp 
				 */
				AfMagToCcdGate afMagToCcdGate = afmTimeLine.query(obmtForCdb);
				GModeDependantParam gModeDependantParam = gmTimeLine.query(obmtForCdb);

				Map<NominalGateKey, Set<CCD_GATE>> rowNomGateMap = prevRowNomGateMap;
				// On the first processed breakpoint both previous values are null, so the map is
				// always computed once before being reused.
				if (this.extractGateParams(prevAfMagToCcdGate, afMagToCcdGate, prevGModeDependantParam, gModeDependantParam)) {
					// Compute the nominal gates map
					rowNomGateMap = this.extractNominalGateMap(ccdRow, afMagToCcdGate, gModeDependantParam);
				} 
				
				prevAfMagToCcdGate = afMagToCcdGate;
				prevGModeDependantParam = gModeDependantParam;
				// After a skipped breakpoint the previous values keep their last state, so change
				// detection compares against the last processed time.
				prevRowNomGateMap = rowNomGateMap;
				
				// Place all of the entries in the local map by key
				for (Map.Entry<NominalGateKey, Set<CCD_GATE>> entry : rowNomGateMap.entrySet()) {

					NominalGateKey nominalGateKey = entry.getKey();
					
					Set<CCD_GATE> gates = entry.getValue();
					
					SortedMap<Long, Set<CCD_GATE>> tl = gateMapByKey.get(nominalGateKey);
					if (tl == null) {
						tl = new TreeMap<Long, Set<CCD_GATE>>();
						gateMapByKey.put(nominalGateKey, tl);
					}
			
					// The entry is stored under the real breakpoint, not obmtForCdb, so queries at
					// early OBMTs still land in this entry.
					tl.put(obmt, gates);
				}
			}
			
			// Place all of the timelines for this row under the class key

			for (Map.Entry<NominalGateKey, SortedMap<Long, Set<CCD_GATE>>> entry : gateMapByKey.entrySet()) {
				// Each key gets its own timeline; a key first produced at a later breakpoint has
				// no entry before that time.
				this.nominalGatesTimelines.put(entry.getKey(), new FastTimeLine<Set<CCD_GATE>>(entry.getValue()));
			}

		}
	}

	/** 
	 * Logs the entries of the two time lines.
	 * 
	 * @param afMagTimeline
	 * @param gmodeTimeline
	 */
	private void logTimeLines(NavigableMap<Long, AfMagToCcdGate> afMagTimeline, NavigableMap<Long, GModeDependantParam> gmodeTimeline) {

		this.logger.debug(" AF_MAG_TO_CCD_GATE TIMELINE");
		for (Map.Entry<Long, AfMagToCcdGate> entry : afMagTimeline.entrySet()) {
			this.logger.debug("\tOBMT: " + entry.getKey() + " SolutionId: " + entry.getValue().getSolutionId() + " TimeStart: "
					+ entry.getValue().getTimeStart());
		}

		// This header is logged at info level while the entries below it stay at debug.
		this.logger.info(" G_MODE_DEPENDANT_PARAM TIMELINE");
		for (Map.Entry<Long, GModeDependantParam> entry : gmodeTimeline.entrySet()) {
			this.logger.debug("\tOBMT: " + entry.getKey() + " SolutionId: " + entry.getValue().getSolutionId() + " TimeStart: "
					+ entry.getValue().getTimeStart());
		}
	}

	/**
	 * Extract the nominal gates for the AF and SM strips of a CCD row from the
	 * <code>AfMagToCcdGate</code> and <code>GModeDependantParam</code> CDB
	 * entries.
	 * 
	 * @param ccdRow
	 * @param afMagToCcdGateT
	 * @param gmodeDependantParamT
	 * @return the nominal gates by key
	 * @throws GaiaException
	 */
	private Map<NominalGateKey, Set<CCD_GATE>> extractNominalGateMap(CCD_ROW ccdRow, AfMagToCcdGate afMagToCcdGateT,
			GModeDependantParam gmodeDependantParamT) throws GaiaException {

		short[][][] afMagToCcdGate = afMagToCcdGateT.getAfMagToCcdGate();

		TModeDependantParam[] tModeDependantParam = gmodeDependantParamT.getGModeDependantParam();
		// Only the first mode entry of the GModeDependantParam array is read.
		int modeIdx = 0;

		if (tModeDependantParam[modeIdx].getMagToPrioMngtAttr() == null) {
			throw new GaiaException("The CdbDataManager reports that the Operational "
					+ "TMagToPrioMngtAttr[][] is null: Check the GModeDependantParam with solutionId "
					+ gmodeDependantParamT.getSolutionId() + "!");
		} else {
			TMagToPrioMngtAttr[][] magToPrioMngtAttr = tModeDependantParam[modeIdx].getMagToPrioMngtAttr();
			
			Map<NominalGateKey, Set<CCD_GATE>> nomGateMap = new HashMap<NominalGateKey, Set<CCD_GATE>>();
			
			// For each AF strip and FOV
			for (int fovIdx = 0; fovIdx < 2; fovIdx++) {
				
				// Both loop bounds are fixed: two FOVs and 1024 G magnitude bins, which the
				// attribute array must cover.
				for (int gmagIdx = 0; gmagIdx < 1024; gmagIdx++) {
				
					// Get the SP1 class based on the G magnitude
					byte sp1Class = magToPrioMngtAttr[fovIdx][gmagIdx].getSp1Class();
					
					// Nine AF strips, numbered consecutively from AF1.
					for (int afStripIdx = 0; afStripIdx < 9; afStripIdx++) {
					
					    // Strip numbers are derived by offset from AF1, so AF strips must be
					    // numbered consecutively in CCD_STRIP.
					    CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(CCD_STRIP.AF1.getCcdStripNumber() + afStripIdx);

						byte winClass = ELSFUtil.convertSp1ClassToWinClass(sp1Class, ccdStrip);
						
						// Retrieve the key for the gate set
						NominalGateKey key = new NominalGateKey();
						key.setCcdRow(ccdRow);
						key.setCcdStrip(ccdStrip);
						key.setFoV(FOV.getFov(fovIdx));
						key.setWinClass(winClass);
						
						// Retrieve the gate set for this key
						Set<CCD_GATE> nominalGates = nomGateMap.get(key);
						// Several magnitude bins map to the same window class, so their gates are
						// merged into one set per key.
						if (nominalGates == null) {
							nominalGates = (EnumSet.noneOf(CCD_GATE.class));
							nomGateMap.put(key, nominalGates);
						}
						
						short[][] stripMagToGate = afMagToCcdGate[afStripIdx];
						
						// Every inner array of this strip contributes its gate at this magnitude
						// bin.
						for (short[] element : stripMagToGate) {
						
							short gateNumber = element[gmagIdx];
							
							CCD_GATE ccdGate = CCD_GATE.getCcdGate(gateNumber);
							// EnumSet add already ignores duplicates, so this check does not
							// change the result.
							if (!nominalGates.contains(ccdGate)) {
								nominalGates.add(ccdGate);
							}
						}
					}					
				}
			}
			
			// Add sky mapper permanent gates
			for (int fovIdx = 0; fovIdx < 2; fovIdx++) {
				// Sky mapper keys are written for window classes 0 and 1 only, each with the
				// single permanent gate.
				for (byte smWinClass = 0; smWinClass < 2; smWinClass++) {
					// FOV index 0 uses SM1 and index 1 uses SM2.
					CCD_STRIP smStrip = fovIdx == 0 ? CCD_STRIP.SM1 : CCD_STRIP.SM2;
					
					NominalGateKey key = new NominalGateKey();
					key.setCcdRow(ccdRow);
					key.setCcdStrip(smStrip);
					key.setFoV(FOV.getFov(fovIdx));
					key.setWinClass(smWinClass);
					
					// The permanent gate is looked up at the parameter's own start time, not at
					// the breakpoint being processed.
					CCD_GATE smGate = cdbManager.getPermanentGate(ccdRow, smStrip, gmodeDependantParamT.getTimeStart());
					
					Set<CCD_GATE> smGates = EnumSet.noneOf(CCD_GATE.class);
					smGates.add(smGate);
					
					// Put replaces any earlier entry, so the sky mapper gate set holds exactly one
					// gate.
					nomGateMap.put(key, smGates);
				}
			}
			
			return nomGateMap;
		}
	}

	/**
	 * Get a set of the nominal gates for the specified {@link NominalGateKey} at the specified
	 * AF1 OBMT.
	 * 
	 * @param gateKey
	 * @param obmt
	 * @return
	 * @throws GaiaException 
	 */
	public Set<CCD_GATE> getNominalGates(NominalGateKey gateKey, long obmt) throws GaiaException {
	
		// Keys are compared by value, so a caller-built NominalGateKey must match on row, strip,
		// FOV and window class.
		FastTimeLine<Set<CCD_GATE>> timeLine = this.nominalGatesTimelines.get(gateKey);
		
		if (timeLine == null) {
			throw new GaiaException("No nominal gate timeline available for " + gateKey);
		}
		
		// Querying before the first breakpoint of this key depends on FastTimeLine behaviour for
		// out-of-range times.
		Set<CCD_GATE> nominalGates = timeLine.query(obmt);
		
		// An empty set means no gate was recorded for this key, so it is reported instead of
		// returned.
		if (nominalGates.isEmpty()) {
			throw new GaiaException("Nominal gates entry is empty for " + gateKey + " at OBMT " + obmt + " ns.");
		}
		
		return nominalGates;
	}
	
	/**
	 * Helper method to compare the gate related content of two GModeDependantParam objects.
	 * 
	 * @param obj1 GModeDependantParam object 1
	 * @param obj2 GModeDependantParam object 2
	 * @return <code>true</code> if the two objects are the same, <code>false</code> if they are different
	 */
	private boolean compareGModeDependantParam(GModeDependantParam obj1, GModeDependantParam obj2){
		
		// Matches extractNominalGateMap, which also reads only mode 0.
		int modeIdx = 0;
		
		TMagToPrioMngtAttr[][] magToPrioMngtAttr1 = obj1.getGModeDependantParam()[modeIdx].getMagToPrioMngtAttr();
		TMagToPrioMngtAttr[][] magToPrioMngtAttr2 = obj2.getGModeDependantParam()[modeIdx].getMagToPrioMngtAttr();
		
		// The pem config index is the strip ordinal plus one, so the array must hold one entry
		// ahead of the strip entries.
		short sm1GateCode1 = obj1.getGModeDependantParam()[modeIdx].getFpaPemConfig()[CCD_STRIP.SM1.ordinal() + 1].getGate();
		short sm1GateCode2 = obj2.getGModeDependantParam()[modeIdx].getFpaPemConfig()[CCD_STRIP.SM1.ordinal() + 1].getGate();
				
		if(sm1GateCode1 != sm1GateCode2){
			return false;
		}
		
		short sm2GateCode1 = obj1.getGModeDependantParam()[modeIdx].getFpaPemConfig()[CCD_STRIP.SM2.ordinal() + 1].getGate();
		
		short sm2GateCode2 = obj2.getGModeDependantParam()[modeIdx].getFpaPemConfig()[CCD_STRIP.SM2.ordinal() + 1].getGate();
		
		if(sm2GateCode1 != sm2GateCode2){
			return false;
		}
		
		// Only SP1 classes and the two SM gates are compared; other fields may differ and still
		// count as unchanged.
		for (int fovIdx = 0; fovIdx < magToPrioMngtAttr1.length; fovIdx++) {
			for (int gmagIdx = 0; gmagIdx < magToPrioMngtAttr1[fovIdx].length; gmagIdx++) {
				byte sp1Class1 = magToPrioMngtAttr1[fovIdx][gmagIdx].getSp1Class();
				
				byte sp1Class2 = magToPrioMngtAttr2[fovIdx][gmagIdx].getSp1Class();
				
				if(sp1Class1 != sp1Class2){
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Helper method to compare two AfMagToCcdGate objects for equality.
	 * 
	 * @param obj1 AfMagToCcdGate object 1
	 * @param obj2 AfMagToCcdGate object 2
	 * @return <code>true</code> if the two objects are the same, <code>false</code> if they are different
	 */
	private boolean compareAfMagToCcdGate(AfMagToCcdGate obj1, AfMagToCcdGate obj2){
		
		short[][][] afMagToCcdGate1 = obj1.getAfMagToCcdGate();
		
		short[][][] afMagToCcdGate2 = obj2.getAfMagToCcdGate();

		// deepEquals compares every nested short element, so any single gate change across strips
		// and bins counts as a change.
		return Arrays.deepEquals (afMagToCcdGate1, afMagToCcdGate2);
	}
	
	/**
	 * Returns whether the gate related parameters changed since the previous ones
	 * (always <code>true</code> when there are no previous parameters).
	 */
	private boolean extractGateParams(AfMagToCcdGate prevAfMagToCcdGate, AfMagToCcdGate afMagToCcdGate,
			GModeDependantParam prevGModeDependantParam, GModeDependantParam gModeDependantParam) {
	
		boolean gateParamChange = false;
		
		// With no previous values there is nothing to compare, so the caller must recompute.
		if (prevAfMagToCcdGate == null || prevGModeDependantParam == null) {
			gateParamChange = true;
		} else {
			
			boolean afMagChanged = !this.compareAfMagToCcdGate(prevAfMagToCcdGate, afMagToCcdGate);
			boolean gModeChanged = !this.compareGModeDependantParam(prevGModeDependantParam, gModeDependantParam);
			
			gateParamChange = afMagChanged || gModeChanged;
		}
		
		return gateParamChange;
	}
}
