package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;
import gaia.cu5.caltools.vpu.processor.BaseObjectLogSmAfXpProcessor;
import gaia.cu5.caltools.vpu.processor.af.ObjectLogAfProcessor;
import gaia.cu5.caltools.vpu.processor.xp.ObjectLogXpProcessor;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to compute the Common Area of TDI lines for a given number of
 * ObjectLogAfXp instances. 
 * 
 * The common area is the maximal set of TDI lines such that:
 * <ul>
 * <li>the set of commands used for the VPU readout is exactly the same for all TDI lines </li>
 * <li>the VPU readout is consecutive, in other words there is readout for all TDI lines of the set</li>
 * </ul> 
 * 
 * See {@link #getAstroCommonArea(CCD_ROW, CCD_STRIP, Collection, Collection)} and
 * {@link #getPhotoCommonArea(CCD_ROW, CCD_STRIP, Collection, Collection)}
 * for more details.
 */
public final class BiasNUCommonAreaProcessor {

	/**
	 * Sequence ids come from sequenceIdCounter, which is shared across calls. Ids stay unique
	 * between strips and calls until resetSequenceCounter is called.
	 */
	private final Logger logger = LoggerFactory.getLogger(BiasNUCommonAreaProcessor.class);
	
	/**
	 * The minimum TDI lines required in every common area sequence
	 * for this sequence to be used within the algorithm and the 
	 * processing of the common area worthy. For example if amongst
	 * all the observation we find a common area sequence of 7 lines we 
	 * discard it, but if we find a common sequence of 10 lines we keep it.
	 */
	private static final Integer MIN_LINES_PER_SEQUENCE = 9;		
	
	/**
	 * The number of TDI lines after which a new common area sequence is started
	 * for SM ObjectLogs, this constant if for the SM>SM Calibrators case.
	 */
	private static final Integer SM_CA_LINES_SIZE = 60;
	
	/** Counter used to assign the ids of the common area sequences **/
	public int sequenceIdCounter;
	
	/**
     * Constant for AF or AL String
     */
    private static final String ASTRO = "Astro";
    
    /**
     * Constant for Photometric or BP String
     */
    private static final String PHOTO = "Photo";
	
	/**
	 * Message to be Logged when a Common Area has been created successfully, see
	 * {@link #getAstroCommonArea(CCD_ROW, CCD_STRIP, Collection, Collection)} and
	 * {@link #getPhotoCommonArea(CCD_ROW, CCD_STRIP, Collection, Collection)}
	 */
	private static final String LOG_CA_END = "Created Common %s Area for %s using %s ObjectLogs for %s. Number of TDI lines possible to use %s";
	
	
	
	/**
	 * 
	 * @param ccdRow
	 * @param ccdStrip
	 * @param objLogs
	 * @param acShifts
	 * @return Map from CCD_STRIP ( key, never <tt>null</tt> ) mapping to a Map < Long, Integer > ( value, always <tt>not null</tt> ) 
	 * of TDI_LINE( always > 0 ) and Common Area Id ( always >= 0 ),   represents the common area sequencek,
	 * a unique sequence which matches a consecutive set of TDI lines, for which the same number of commands
	 * are there. This set, as long as it's consecutive is the maximal set of TDI lines for which the readout of
	 * VPU was the same.
	 * @throws GaiaException 
	 */
	public Map<CCD_STRIP, Map<Long, Integer>> getAstroCommonArea(CCD_ROW ccdRow, CCD_STRIP ccdStrip, Collection<ObjectLogAFXP> objLogs, Collection<AcShifts> acShifts) throws GaiaException {
		Map<CCD_STRIP, Map<Long, Integer>> caMap = new EnumMap<CCD_STRIP, Map<Long, Integer>>(CCD_STRIP.class);
		BaseObjectLogSmAfXpProcessor objLogProcessor = null;
		
		if (ccdStrip.isAf()) {
		    objLogProcessor = new ObjectLogAfProcessor(acShifts, false);
		}			
		appendToCommonAreaMap(objLogs, caMap, objLogProcessor, ccdStrip);

		// appendToCommonAreaMap always puts an entry for ccdStrip, so this get is never null,
		// though the inner map may be empty.
		logger.info(String.format(LOG_CA_END, ASTRO, ccdRow, objLogs.size(), caMap.keySet(), caMap.get(ccdStrip).size())); 
	
		return caMap;
	}
	
	
	/**
     *
     * @param ccdRow
     * @param ccdStrip
     * @param objLogs
     * @param acShifts
     * @return Map from CCD_STRIP ( key, never <tt>null</tt> ) mapping to a Map < Long, Integer > ( value, always <tt>not null</tt> ) 
     * of TDI_LINE( always > 0 ) and Common Area Id ( always >= 0 ),   represents the common area sequence k,
     * a unique sequence which matches a consecutive set of TDI lines, for which the same number of commands
     * are there. This set, as long as it's consecutive is the maximal set of TDI lines for which the readout of
     * VPU was the same.
     * @throws GaiaException 
     **/
    public Map<CCD_STRIP, Map<Long, Integer>> getPhotoCommonArea(CCD_ROW ccdRow, CCD_STRIP ccdStrip, Collection<ObjectLogAFXP> objLogs, Collection<AcShifts> acShifts) throws GaiaException {
        Map<CCD_STRIP, Map<Long, Integer>> caMap = new EnumMap<CCD_STRIP, Map<Long, Integer>>(CCD_STRIP.class);
        ObjectLogXpProcessor objLogProcessor = new ObjectLogXpProcessor(acShifts, false);
        
        appendToCommonAreaMap(objLogs, caMap, objLogProcessor, ccdStrip);

        logger.info(String.format(LOG_CA_END, PHOTO, ccdRow, objLogs.size(), caMap.keySet(), caMap.get(ccdStrip).size())); 
    
        return caMap;
    }				
	
	
	public void resetSequenceCounter() {
		// Every new sequence increments the counter before using it, so the first id after a reset
		// is 10001.
		this.sequenceIdCounter = 10_000;
	}
		
	
	private void appendToCommonAreaMap(Collection<ObjectLogAFXP> objLogs, Map<CCD_STRIP, Map<Long, Integer>> commonArea, BaseObjectLogSmAfXpProcessor objLogProcessor, CCD_STRIP ccdStrip) throws GaiaException{
		Map<Long, Integer> commonAreaOfStrip;
		
		if(!ccdStrip.isSm()){
			/*
			 * Collect the commands of the observation covered by each TDI line 
			 * that corresponds with the ObjectLogs of the task. The getCommands does
			 * the filtering so as the strip of interest is kept.
			 */
			Map<Long, List<Command>> mapOfcommands = objLogProcessor.getCommands(objLogs, ccdStrip);
			commonAreaOfStrip = getCommonAreaOfStrip(ccdStrip, mapOfcommands);			
		}else{
			/*
			 * For SM we do not need to get the commands of each TDI line. For SM
			 * we treat the entire SM window as the common area, split into
			 * sequences of SM_CA_LINES_SIZE lines.
			 */
			
			commonAreaOfStrip = new TreeMap<>();
			// A TreeSet merges TDI lines that overlapping windows share and yields them in
			// ascending order. Contiguous ids therefore cover ascending runs of lines.
			Set<Long> tdiLinesCovered = new TreeSet<>();
			
			for (ObjectLogAFXP objectLog: objLogs) {
				long transitid = objectLog.getTransitId();
				// Only ObjectLogs whose field of view maps to this SM strip contribute lines.
				if (CCD_STRIP.getSmStrip(TransitIdParser.getFovEnum(transitid)) == ccdStrip) {
					long[] alWinCoords = ObjectLogAFXPUtils.getSmWindowCoords(objectLog, ccdStrip).getLeft();
					// Both window bounds are inclusive. For example, coordinates [100, 104] add
					// five lines.
					for (long alWinCood = alWinCoords[0]; alWinCood<=alWinCoords[1]; alWinCood++) {
						tdiLinesCovered.add(alWinCood);
					}					
				}
			}

			// Incrementing first keeps this strip's ids apart from any id handed out earlier.
			sequenceIdCounter++;
			for (long tdiLine : tdiLinesCovered) {
				commonAreaOfStrip.put(tdiLine, sequenceIdCounter);
				// This cuts a new id after every 60 lines. For example, 130 lines get ids n (60
				// lines), n+1 (60) and n+2 (10). An exact multiple of 60 leaves one extra
				// increment with no lines attached.
				if (commonAreaOfStrip.size() % SM_CA_LINES_SIZE == 0) // force new sequence to be generated!
					sequenceIdCounter++;
			}
			
		}
		
		commonArea.put(ccdStrip, commonAreaOfStrip);
	}
	
	
	private Map<Long, Integer> getCommonAreaOfStrip(CCD_STRIP ccdStrip, Map<Long, List<Command>> mapOfcommands){
		/*
		 * Loop over all entries of mapOfcommands and:
		 * Parse the command set for the TDI line, starting from first to last
		 * Compare the commands of the current TDI line with the commands of the previous TDI line
		 * has there been exactly the same VPU readout and the have line been consecutive.
		 * Each different VPU readout, but consecutive, creates a new common area sequence. 
		 * Keep for now also the sequences that don't satisfy the criteria.
		 */
		
		Map<Long, Integer> commonArea = getAllCommonAreas(mapOfcommands);
				
		// get the ids of the common area sequences with at least <code>MIN_LINES_PER_SEQUENCE</code> lines
		Set<Integer> sequencesToKeep = getSequences(commonArea, MIN_LINES_PER_SEQUENCE, ccdStrip);
		
		// remove TDI line if they don't belong to a Common Area sequence which needs to be kept
		removeSequencesNotInSet(commonArea, sequencesToKeep, ccdStrip);
		return commonArea;
	}

	/**
	 * @param mapOfcommands TDI line -> commands of the VPU readout of that line
	 * @return TDI line -> id of the common area sequence the line belongs to
	 */
	private Map<Long, Integer> getAllCommonAreas(Map<Long, List<Command>> mapOfcommands) {
		// A TreeMap keeps TDI lines in ascending order for the later filtering steps.
		Map<Long, Integer> commonArea = new TreeMap<>(); // key = TDI_LINE and value = id common area sequence
		List<Command> previousCommands = null;
		
		// Sequence ids are assigned in the iteration order of mapOfcommands, so a new id starts
		// wherever two successive entries differ in readout.
		for(Entry<Long, List<Command>> entry : mapOfcommands.entrySet()){
			long tdiLine = entry.getKey();			
			List<Command> commands = entry.getValue();
						
			// The first entry has no previous commands, so it always opens a new sequence.
			if(vpuReadoutIsTheSame(previousCommands, commands)){
				commonArea.put(tdiLine, sequenceIdCounter);
			}else{
				sequenceIdCounter++;
				commonArea.put(tdiLine, sequenceIdCounter);
			}
			previousCommands = commands;
		}
		return commonArea;
	}

	
	/**
	 * Remove all the TDI lines which don't belong to a Common Area Sequence which needs to
	 * be kept as indicated by the list <code>sequencesToKeep</code>.
	 * @param commonArea
	 * @param sequencesToKeep
	 * @param ccdStrip 
	 */
	private void removeSequencesNotInSet(Map<Long, Integer> commonArea, Set<Integer> sequencesToKeep, CCD_STRIP ccdStrip) {
		
		// Lines are collected first and removed afterwards. Removing them while iterating the map
		// would throw ConcurrentModificationException.
		Set<Long> tdiLinesToRemove = new HashSet<>(); 
		for(Entry<Long, Integer> entry : commonArea.entrySet()){
			long tdiLine = entry.getKey();
			if(!sequencesToKeep.contains(entry.getValue())){
				tdiLinesToRemove.add(tdiLine);
			}
		}
		
		for(Long tdiLineToRemove : tdiLinesToRemove){
			commonArea.remove(tdiLineToRemove);
		}
	}
	
	
	/**
	 * Validate that the lists of commands correspond to the same VPU readout steps.
	 * THe list of commands <code>readoutOne</code> is the previous readout while
	 * <code>readoutTwo</code> is the readout we want to compare.
	 * Two lists represent the same VPU readout if for each Command in the first readout
	 * there is an equivalent Command in the second readout, given that:
	 * <ul>
	 * <li>both Commands correspond to the same CCD device (row and strip)</li> 
	 * <li>AC start across scan is the same</li>
	 * <li>the binning on across scan is the same</li> 
	 * <li>the precious Command in the <code>readoutOne</code> 
	 * is has occurred for a TDI line earlier than the TDI line of the Command in the <code>readoutTwo</code> list,
	 * that is to say these Commands refer to consecutive TDI lines</li>
	 * </ul>     
	 * 
	 * @param readoutOne the previous commands list. 
	 * @param readoutTwo the current commands list we want to compare with <code>readoutOne</code>. 
	 * @return <code>true</code> if both Commands commands represent the same VPU readout, for consecutive TDI lines.
	 */
	private boolean vpuReadoutIsTheSame(List<Command> readoutOne, List<Command> readoutTwo) {
		// A null on either side counts as a different readout. This starts a new sequence rather
		// than failing.
		if (readoutOne == null || readoutTwo == null) {
			return false;
		}
		
		int readoutOneLength = readoutOne.size();
		int readoutTwoLength = readoutTwo.size();
		
		// Differing command counts mean a different readout. Equal-length lists are then compared
		// position by position, so the command order must match as well.
		if(readoutOneLength != readoutTwoLength){
			return false;
		}
		
		for(int i=0; i < readoutOneLength; i++){
			Command cOne = readoutOne.get(i);
			Command cTwo = readoutTwo.get(i);
			if(!commandsAreEqualAndConsecutive(cOne, cTwo)){
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Two given commands are considered equivalent and consecutive
	 * in a TDI line sense, the command <code>cOne</code> corresponds to a TDI line
	 * that has occurred before the TDI line of command <code>cTwo</code>,
	 * if all these conditions hold:
	 * <ul>
	 * <li>both Commands correspond to the same CCD device (row and strip)</li> 
	 * <li>AC start across scan is the same</li>
	 * <li>the binning on across scan is the same</li> 
	 * <li>the cOne is has occurred for a TDI line 
	 * earlier than the TDI line of the Command in the <code>readoutTwo</code> list,
	 * that is to say these Commands refer to consecutive TDI lines</li>
	 * </ul>
	 * 
	 * @param cOne
	 * @param cTwo
	 * @return <code>true</code> if the two commands meet the criteria above.
	 */
	private boolean commandsAreEqualAndConsecutive(Command cOne, Command cTwo) {
		boolean deviceIsTheSame = cOne.getCcdRow() == cTwo.getCcdRow() && cOne.getCcdStrip() == cTwo.getCcdStrip();
		boolean acStartIsTheSame = cOne.getSampleAcStart() == cTwo.getSampleAcStart();
		boolean acBinningIsTheSame = cOne.getSampleAcBinning() == cTwo.getSampleAcBinning();
		// Consecutive means cTwo starts exactly one macro-sample after cOne. For example, indices
		// 100 and 112 with a macro-sample length of 12 are consecutive, while 100 and 113 are not.
		boolean tdiLinesAreConsecutive = cOne.getCommandTdiIndex() == cTwo.getCommandTdiIndex() - cTwo.getMacroSampleLength();
		if(deviceIsTheSame && acStartIsTheSame && acBinningIsTheSame && tdiLinesAreConsecutive){
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Extract from the given <code>commonArea</code> TDI lines -> sequence id map the 
	 * sequence ids whose total number of TDI lines is >= <code>minCommonAreaLength</code>, so as
	 * these are worthy to be used in the algorithm.
	 * @param commonArea TDI_LINE -> common area id map where each sequence represents a consecutive set of TDI lines with exactly the same VPU readout.
	 * @param minCommonAreaLength the least number of TDI lines that each area needs to have to be kept.
	 * @param ccdStrip the strip whose macro-sample size is used to count the lines
	 * @return the set of common area sequence ids whose lines satisfy the criteria >= <code>minCommonAreaLength</code>. These sequences need to be considered and further processed.
	 */
	private Set<Integer> getSequences(Map<Long, Integer> commonArea, int minCommonAreaLength, CCD_STRIP ccdStrip) {
		
		
		Map<Integer, Integer> sequenceOccurenceMap = new HashMap<>();
		
		int macroSampleSize = macroSampleSizeForStrip(ccdStrip);
		
		for(Entry<Long, Integer> entry : commonArea.entrySet()){
			int seqId = entry.getValue();
			if(sequenceOccurenceMap.containsKey(seqId)){
				// The first line of a sequence counts 1 and each further line adds the strip's
				// macro-sample size. A sequence of k entries therefore scores 1 + (k - 1) * m.
				int numOfOccurences = sequenceOccurenceMap.get(seqId) + macroSampleSize;
				sequenceOccurenceMap.put(seqId, numOfOccurences);
			}else{
				sequenceOccurenceMap.put(seqId, 1);
			}
		}
		
		Set<Integer> worthySequences = new HashSet<>();
		
		for(Entry<Integer, Integer> entry : sequenceOccurenceMap.entrySet()){
			int seqId = entry.getKey();
			int numOfOccurences = entry.getValue();
			// With m = 1 (AF/AL/SM), 9 entries score 9 and are kept, while 8 entries score 8 and
			// are dropped. A larger m lets fewer entries reach the threshold.
			if(numOfOccurences >= minCommonAreaLength){
				worthySequences.add(seqId);
			}
		}
		
		return worthySequences;
	}
	
	/**
	 * @return the macro-sample size of the given CCD strip
	 */
	private int macroSampleSizeForStrip(CCD_STRIP ccdStrip){
		int macroSampleSize;
		// Any strip not listed, including AF, AL and SM, counts each entry as one line.
		switch (ccdStrip) {
			case BP:
				macroSampleSize = BasicParam.Satellite.BP.SWS_MACROSAMPLE;
				break;
			case RP:
				macroSampleSize = BasicParam.Satellite.RP.SWS_MACROSAMPLE;
				break;
			case RVS1:
			case RVS2:
			case RVS3:
				macroSampleSize = BasicParam.Satellite.RVS.SWS_MACROSAMPLE;
				break;
			default:// i.e. for all AF/AL/SM
				macroSampleSize = 1;
		}
		return macroSampleSize;
	}


}
