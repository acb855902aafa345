package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.cosmetics.dmimpl.CcdHealthDtImpl;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.CcdHealthLibraryImpl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.ccd.dm.HotColumnCoord;
import gaia.cu5.caltools.ccd.dm.HotColumnData;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.ccd.fitter.DSFitter;
import gaia.cu5.caltools.ccd.util.CcdHealthLibraryValidator;
import gaia.cu5.caltools.ccd.util.CcdSaturationLibraryValidator;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.hist.DoubleHistogram;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage the updating of the hot column entries in the CcdHealthDt arrays of sequential CCD health libraries.
 */
public class CHUpdateProcessor {

	/** Logger. */
	protected static final Logger LOGGER = LoggerFactory.getLogger(CHUpdateProcessor.class);

	/** Basic dark signal values of device per-sample dark signals under the default gate (GATE1-2 for SM, NOGATE for others) and nominal settings, in ADU. */
	private final Map<Device, Double> defaultDsValByDev = new TreeMap<Device, Double>();

	/** TDNs of devices in ADU. */
	private final Map<Device, Double> tdnAduByDev = new TreeMap<Device, Double>();

	/** Smallest OBMT start time we have processed in the input libraries. */
	private long firstLibObmtNs = Long.MAX_VALUE;

	/** OBMT timeline of hot column states and their respective dark signals, per AC. */
	private final Map<Device, TreeMap<Short, TreeMap<Long, double[]>>> hotColTimeLineByAcAndDev = new TreeMap<Device, TreeMap<Short, TreeMap<Long, double[]>>>();

	/** Hot column region index corresponding to an acCode that is part of a hot column, if present. */
	private final Map<Device, TreeMap<Short, Integer>> regIdxByAcAndDev = new TreeMap<Device, TreeMap<Short, Integer>>();

	/** AC range associated with each region index. */
	private final Map<Device, TreeMap<Integer, short[]>> regAcRangeByIdxAndDev = new TreeMap<Device, TreeMap<Integer, short[]>>();

	/** AC of the peak hot column in each region. */
	private final Map<Device, TreeMap<Integer, Short>> peakHotAcByRegIdxAndDev = new TreeMap<Device, TreeMap<Integer, Short>>();

	/** Shortest active gate, if relevant, for each region. */
	private final Map<Device, TreeMap<Integer, CCD_GATE>> shortestActiveGateByRegIdxAndDev = new TreeMap<Device, TreeMap<Integer, CCD_GATE>>();

	/** Values histogram used to compute integrated absolute deviations. */
	private final DoubleHistogram hist = new DoubleHistogram(-(1<<16)-0.5, (1<<16)+0.5, (1<<17)+1);

	/** Histogram of ratio of observed left-right AC pair differences over expected differences, for each gate and per peak hot column, per device. */
	private TreeMap<Device, TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>>> nHistByGateAndPeakHotAcAndDevice;

	/** Set of OBMT times of snapshots output libraries. */
	private final TreeSet<Long> outputLibStartTimes = new TreeSet<Long>();

	/** Hot column is considered for localisation analysis if the dark signal rises to this level, in ADU. */
	private static final double LOCALISATION_THRES_ADU = 8d;

	/**
	 * Constructor.
	 * 
	 * @throws GaiaException
	 *             If I/O issue.
	 */
	public CHUpdateProcessor() throws GaiaException {
		// Defaults and TDN are computed once per SM/AF/XP device, at a single fixed reference time
		// of revolution 1000, so later libraries are compared against constant per-device values.
		for(Device dev : LibraryUtil.getSmAfXpDevices()) {
			CCD_ROW ccdRow = dev.getCcdRow();
			CCD_STRIP ccdStrip = dev.getCcdStrip();
			double gain = GaiaFactory.getCdbDataManager().getFpaGain(ccdRow, ccdStrip, TimeUtil.getApproxObmtNsFromRev(1000d));
			
			// Stays NaN if the instrument matches none of the cases, and a NaN default then
			// propagates into every output library for that device.
			double defaultDsElectRate = Double.NaN;
			switch(ccdStrip.getInstrument(ccdRow)) {
			case SM1:
			case SM2:
				defaultDsElectRate = BasicParam.Satellite.SM.CCD_DARKCURRENT_163K;
				break;
			case AF:
				defaultDsElectRate = BasicParam.Satellite.AF.CCD_DARKCURRENT_163K;
				break;
			case BP:
				defaultDsElectRate = BasicParam.Satellite.BP.CCD_DARKCURRENT_163K;
				break;
			case RP:
				defaultDsElectRate = BasicParam.Satellite.RP.CCD_DARKCURRENT_163K;
				break;
			}
			
			// SM samples are read under GATE12 and other strips under no gate; this matches the
			// gate whose template dark signal addLibrary compares against.
			double intTimeSec = ccdStrip.isSm()?CCD_GATE.GATE12.getIntegrationTimeAsSecs():CCD_GATE.NOGATE.getIntegrationTimeAsSecs();
			// An SM sample sums 4 pixels, so its default dark signal is four times the per-pixel
			// value; other strips use one pixel per sample.
			int pixPerSample = ccdStrip.isSm()?4:1;
			
			// Electron rate times integration time times pixels per sample gives electrons per
			// sample; multiplying by the gain then gives ADU.
			double defaultDsElect = defaultDsElectRate*intTimeSec*pixPerSample;
			double defaultDsAdu = defaultDsElect*gain;
			
			defaultDsValByDev.put(dev, defaultDsAdu);
			
			double tdnAdu = GainTDNUtil.getCalToolsTDN(ccdRow, ccdStrip, TimeUtil.getApproxObmtNsFromRev(1000d))*gain;
			tdnAduByDev.put(dev, tdnAdu);
		}
	}

	/**
	 * Add an input single-valued library.
	 * 
	 * @param inputLib
	 *            The library.
	 */
	public void addLibrary(CcdHealthLibrary inputLib) {
		long obmtStartNs = inputLib.getObmtStartTime();
		LOGGER.info("Adding library with start OBMT " + obmtStartNs + " ns (" + TimeUtil.getObmtRev(obmtStartNs) + " rev)");
		
		// Every input library start time is kept as an output snapshot time, and localised hot
		// column start times are added to the same set later.
		outputLibStartTimes.add(obmtStartNs);
		
		if(obmtStartNs<firstLibObmtNs) {
			firstLibObmtNs = obmtStartNs;
		}
		
		CcdHealthDt[] recs = inputLib.getCcdHealthRecords();
		
		for(CcdHealthDt rec : recs) {
			CCD_ROW ccdRow = CCD_ROW.getCcdRow(rec.getCcdRow());
			CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(rec.getCcdStrip());
			Device dev = Device.of(ccdRow, ccdStrip);
			
			// SM records are taken only for GATE12, while other strips only use the gate 0
			// (no-gate) record, so one record per device sets each start time in the time line.
			if(rec.getGate()==(ccdStrip.isSm()?CCD_GATE.GATE12.getGateNumber():0)) { // for non-SM we look at the no-gate template dark signal in the library
				Double defaultDs = defaultDsValByDev.get(dev);
				
				// SM and AF1 samples span two AC pixels, so the array index is ac/2. For example,
				// AC 14 maps to index 7 and AC 1979 to index 989.
				int hwAcBin = (ccdStrip.isSm() || ccdStrip.isAf1())?2:1;
				double[] dsByAcSample = rec.getDarkSignal();
				double[] dsErrByAcSample = rec.getDarkSignalErr();

				TreeMap<Short, TreeMap<Long, double[]>> hotColTimeLineByAc = hotColTimeLineByAcAndDev.get(dev);
				
				// Only ACs 14 to 1979 are scanned. With a bin of 2 the visited ACs are 14, 16,
				// ..., 1978, so time line keys are always even for binned strips.
				for(short ac=14 ; ac<=1979 ; ac+=hwAcBin) {
					double dsAdu = dsByAcSample[ac/hwAcBin];
					double dsErrAdu = dsErrByAcSample[ac/hwAcBin];
					
					// A column counts as hot when its value differs exactly from the default, so
					// any rounding difference in a library makes the column look hot.
					boolean isHotColInLib = (Double.compare(dsAdu, defaultDs)!=0);
					// A column already in the time line that returns to the default gets a default
					// entry; this records when it switched off rather than leaving the last hot
					// value standing.
					boolean isHotCol = (hotColTimeLineByAc!=null) && hotColTimeLineByAc.containsKey(ac);

					if(isHotColInLib) {
						if(hotColTimeLineByAc==null) {
							hotColTimeLineByAc = new TreeMap<Short, TreeMap<Long, double[]>>();
							hotColTimeLineByAcAndDev.put(dev, hotColTimeLineByAc);
						}
						
						TreeMap<Long, double[]> hotColTimeLine = hotColTimeLineByAc.get(ac);
						
						if(hotColTimeLine==null) {
							hotColTimeLine = new TreeMap<Long, double[]>();
							hotColTimeLineByAc.put(ac, hotColTimeLine);
						}
						
						hotColTimeLine.put(obmtStartNs, new double[] {dsAdu, dsErrAdu});
					} else if(isHotCol) { // revert that column to default DS value
						hotColTimeLineByAc.get(ac).put(obmtStartNs, new double[] {defaultDs, 0d});
					}
				}
			}
		}
	}
	
	/**
	 * Identify and filter out hot columns, add required new libraries.
	 * 
	 * @return Coordinates of hot columns to localise, and OBMT start time of their default-gate DS rise.
	 */
	public List<Pair<HotColumnCoord, Long>> getHotColumnInfo() {
		// Filtering must run before regions are built, so that columns seen hot fewer than five
		// times do not split or extend regions.
		filterHotColumns();
		
		List<Pair<HotColumnCoord, Long>> list = new ArrayList<Pair<HotColumnCoord, Long>>();

		for(Map.Entry<Device, TreeMap<Short, TreeMap<Long, double[]>>> devEntry : hotColTimeLineByAcAndDev.entrySet()) {
			Device dev = devEntry.getKey();
			TreeMap<Short, TreeMap<Long, double[]>> hotColTimeLineByAc = devEntry.getValue();

			CCD_STRIP ccdStrip = dev.getCcdStrip();
			int hwAcBin = (ccdStrip.isSm() || ccdStrip.isAf1())?2:1;
			
			TreeMap<Short, Integer> regIdxByAc = new TreeMap<Short, Integer>();
			regIdxByAcAndDev.put(dev, regIdxByAc);
			
			TreeMap<Integer, short[]> regAcRangeByIdx = new TreeMap<Integer, short[]>();
			regAcRangeByIdxAndDev.put(dev, regAcRangeByIdx);

			int regIdx = 0;
			short currentRegAcStart = -1;
			short currentRegAcEnd = -1;

			// The keys are sorted, so consecutive hot ACs exactly one bin apart join one region.
			// Any gap starts a new region.
			for(Short hotAc : hotColTimeLineByAc.keySet()) {
				if(currentRegAcStart==-1) {
					currentRegAcStart = hotAc;
					currentRegAcEnd = hotAc;
					continue;
				}
				
				// The right side is computed as an int, so this is a numeric comparison after
				// unboxing rather than a reference comparison of Short objects.
				if(hotAc==(currentRegAcEnd+hwAcBin)) {
					currentRegAcEnd = hotAc;
				} else {
					short[] regAcRange = new short[] {currentRegAcStart, currentRegAcEnd};
					regAcRangeByIdx.put(regIdx, regAcRange);
					
					for(short ac=currentRegAcStart ; ac<=currentRegAcEnd ; ac+=hwAcBin) {
						regIdxByAc.put(ac, regIdx);
					}
					
					++regIdx;  // set start and end to current hot column, we have another one
					currentRegAcStart = hotAc;
					currentRegAcEnd = hotAc;
				}
			}
			
			// add last one
			regAcRangeByIdx.put(regIdx, new short[] {currentRegAcStart, currentRegAcEnd});
			// If a device's map is empty, the start and end stay at -1 and a spurious region
			// {-1,-1} is stored. filterHotColumns removes empty devices, so this is not reached
			// after filtering.
			for(short ac=currentRegAcStart ; ac<=currentRegAcEnd ; ac+=hwAcBin) {
				regIdxByAc.put(ac, regIdx);
			}
			
			TreeMap<Integer, Short> peakHotAcByRegIdx = new TreeMap<Integer, Short>();
			peakHotAcByRegIdxAndDev.put(dev, peakHotAcByRegIdx);

			for(Map.Entry<Integer, short[]> regEntry : regAcRangeByIdx.entrySet()) {
				Integer idx = regEntry.getKey();
				short[] regAcRange = regEntry.getValue();

				short peakHotAc = -1;
				double peakHotAcDs = -Double.MAX_VALUE;
				
				for(short ac=regAcRange[0] ; ac<=regAcRange[1] ; ac+=hwAcBin) {
					TreeMap<Long, double[]> hotColTimeLine = hotColTimeLineByAc.get(ac);

					// we use the median of the DS time line as representative of the current peak
					double[] dsVals = new double[hotColTimeLine.size()];
					
					int tlIdx = 0;
					for(double[] dsInfo : hotColTimeLine.values()) {
						dsVals[tlIdx] = dsInfo[0];
						++tlIdx;
					}
					
					// The median over all snapshots, not the latest value, picks the peak, so one
					// noisy library cannot move the peak to another AC.
					double medDsVal = CtSimpleStatistics.percentile(dsVals, 50d, false);

					if(medDsVal>peakHotAcDs) {
						peakHotAcDs = medDsVal;
						peakHotAc = ac;
					}
				}

				LOGGER.info("RegIdx " + idx + " acRange " + Arrays.toString(regAcRange) + " peakAc = " + peakHotAc + " peakDs = " + peakHotAcDs);
				peakHotAcByRegIdx.put(idx, peakHotAc);
			}
		
			for(Short peakHotAc : peakHotAcByRegIdx.values()) {
				TreeMap<Long, double[]> hotColTimeLine = hotColTimeLineByAc.get(peakHotAc);

				long hotColFirstObmtNs = hotColTimeLine.firstKey();
				double hotColFirstValAdu = hotColTimeLine.firstEntry().getValue()[0]; // first DS in ADU is always for no-gate mode or gate12 for SM
				
				// Only columns that first turned hot after the earliest input library, and at more
				// than 8 ADU, are localised. A column already hot in the first library has no rise
				// to date.
				if((hotColFirstObmtNs>firstLibObmtNs) && (hotColFirstValAdu>LOCALISATION_THRES_ADU)) {
					CCD_GATE ccdGate = dev.getCcdStrip().isSm()?CCD_GATE.GATE12:CCD_GATE.NOGATE;
					HotColumnCoord coord = new HotColumnCoord(dev.getCcdRow(), dev.getCcdStrip(), ccdGate, peakHotAc);
					list.add(Pair.of(coord, hotColFirstObmtNs));

					LOGGER.info("Peak hot column for localisation: " + coord + " at OBMT " + TimeUtil.getObmtRev(hotColFirstObmtNs) + " rev at " + hotColFirstValAdu + " ADU");
				}
			}
		}
		
		// prepare data to feed observed normalised left-right differences into histograms for gate activity analysis
		nHistByGateAndPeakHotAcAndDevice = new TreeMap<Device, TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>>>();
		
		for(Map.Entry<Device, TreeMap<Integer, Short>> devEntry : peakHotAcByRegIdxAndDev.entrySet()) {
			Device dev = devEntry.getKey();
			TreeMap<Integer, Short> peakHotAcByRegIdx = devEntry.getValue();
			
			TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>> nHistByGateAndPeakHotAc = nHistByGateAndPeakHotAcAndDevice.get(dev);
			
			if(nHistByGateAndPeakHotAc==null) {
				nHistByGateAndPeakHotAc = new TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>>();
				nHistByGateAndPeakHotAcAndDevice.put(dev, nHistByGateAndPeakHotAc);
			}
			
			// Only peak ACs get histograms, so addHotColumnData ignores pairs that contain no
			// peak. processGates later assigns gates only to regions that have a peak.
			for(Short peakHotAc : peakHotAcByRegIdx.values()) {
				nHistByGateAndPeakHotAc.put(peakHotAc, new TreeMap<CCD_GATE, DoubleHistogram>());
			}
		}
		
		return list; 
	}

	/**
	 * Localise the particular hot column using available RICH calibration data.
	 * 
	 * @param info
	 *            Hot column to localise and OBMT start time of its default-gate DS rise.
	 * @param cals
	 *            RICH calibrations.
	 */
	public void localiseHotColumn(Pair<HotColumnCoord,Long> info, List<RICHCalibrator> cals) {
		HotColumnCoord coord = info.getLeft();
		Long firstLibNs = info.getRight();

		CCD_ROW ccdRow = coord.getCcdRow();
		CCD_STRIP ccdStrip = coord.getCcdStrip();
		short hotAc = coord.getAc();
		
		Device dev = Device.of(ccdRow, ccdStrip);
		
		// Differences come only from unmasked AC pairs in which one member is the hot AC, tagged
		// with the AF1 line TDI.
		Map<Pair<Short, Short>, List<Number[]>> diffListByPair = getObservedDiffs(cals, hotAc, dev);

		// convert differences into absolute differences for integrated absolute deviation computation
		TreeMap<Long, List<Double>> absDiffByTdi = new TreeMap<Long, List<Double>>();
		
		for(Map.Entry<Pair<Short, Short>, List<Number[]>> entry : diffListByPair.entrySet()) {
			for(Number[] dp : entry.getValue()) {
				Long tdi = dp[0].longValue();
				Double obsDiff = dp[1].doubleValue();
				
				double absDiff = Math.abs(obsDiff);
				
				List<Double> list = absDiffByTdi.get(tdi);
				
				if(list==null) {
					list = new ArrayList<Double>();
					absDiffByTdi.put(tdi, list);
				}
				
				list.add(absDiff);
			}
		}

		double peakMetric = Double.MAX_VALUE;
		long peakTdi = Long.MIN_VALUE;
		
		TreeMap<Long, Double> metricByTdi = new TreeMap<Long, Double>();
		
		// starting from 10th, find the TDI value which minimises the sum of the  2 integrated absolute deviations:  first one to the left, second one to ther right
		int keyIdx = 0;
		// The first 9 TDI keys are skipped so that the left segment always has some data. The
		// split that minimises the summed absolute deviations about each side's median marks the
		// step in the differences.
		for(Long midTdi : absDiffByTdi.keySet()) {
			++keyIdx;
			
			if(keyIdx<10) {
				continue;
			}
			
			NavigableMap<Long, List<Double>> leftMapInc = absDiffByTdi.headMap(midTdi, true);
			Collection<List<Double>> leftVals = leftMapInc.values();
			double leftIntAbsDev = computeIntegratedAbsDev(leftVals);
			
			NavigableMap<Long, List<Double>> rightMapExc = absDiffByTdi.tailMap(midTdi, false);
			Collection<List<Double>> rightVals = rightMapExc.values();
			double rightIntAbsDev = computeIntegratedAbsDev(rightVals);
			
			double metric = leftIntAbsDev+rightIntAbsDev;
			metricByTdi.put(midTdi, metric);
			
			if(metric<peakMetric) {
				peakMetric = metric;
				peakTdi = midTdi;
			}
		}
		
		// first TDI value after peak TDI for metric minimisation is taken as best estimate of switch back on 
		Long hcStartTdiKey = metricByTdi.higherKey(peakTdi);
		if(hcStartTdiKey==null) {
			LOGGER.warn("HC " + ccdRow + " " + ccdStrip.getLeftName() + " AC" + hotAc + " could not be localised from the available calibrations");
			return;
		}
		long hcStartTdi = hcStartTdiKey;
		long hcStartNs = hcStartTdi*TimeUtil.TDI_TO_NANOSEC;
		
		LOGGER.info("HC " + ccdRow + " " + ccdStrip.getLeftName() + " AC" + hotAc + " TDI = " + hcStartTdi + " --> OBMT = " + TimeUtil.getObmtRev(hcStartNs));

		// The refined start becomes an extra output snapshot, so a library is produced exactly at
		// the localised switch-on time.
		outputLibStartTimes.add(hcStartNs);
		
		// modify upcoming input library time lines accordingly
		Integer regIdx = regIdxByAcAndDev.get(dev).get(hotAc);
		short[] regAcRange = regAcRangeByIdxAndDev.get(dev).get(regIdx);
		
		LOGGER.info("Region AC range = " + Arrays.toString(regAcRange));
				
		int hwAcBin = (ccdStrip.isSm() || ccdStrip.isAf1())?2:1;

		TreeMap<Short, TreeMap<Long, double[]>> hotColTimeLineByAc = hotColTimeLineByAcAndDev.get(dev);

		for(short ac=regAcRange[0] ; ac<=regAcRange[1] ; ac+=hwAcBin) {
			TreeMap<Long, double[]> hotColTimeLine = hotColTimeLineByAc.get(ac);

			Map.Entry<Long, double[]> firstEntry = hotColTimeLine.firstEntry();
			Long firstKey = firstEntry.getKey();
			double[] firstValue = firstEntry.getValue();

			LOGGER.info("\tAC " + ac + " firstKeyRev = " + TimeUtil.getObmtRev(firstKey));

			// Only columns whose first entry is the coarse rise time passed in are moved. Columns
			// in the region that turned hot at a different time keep their own first time.
			if(firstKey.compareTo(firstLibNs)==0) {
				hotColTimeLine.remove(firstKey);
				hotColTimeLine.put(hcStartNs, firstValue);

				LOGGER.info("\t\tReplaced with " + TimeUtil.getObmtRev(hcStartNs) + " rev");
			}
		}
	}
	
	/**
	 * Add hot column data input for gate activity assessment.
	 * 
	 * @param hcd
	 *            Data to add.
	 */
	public void addHotColumnData(HotColumnData hcd) {
		for(Map.Entry<CcdLibSolutionKey, List<HotColumnData.PairData>> pairEntry : hcd.getPairDataByKey().entrySet()) {
			CcdLibSolutionKey key = pairEntry.getKey();
			
			Device dev = Device.of(key.getCcdRow(), key.getCcdStrip());
			
			CCD_GATE ccdGate = key.getCcdGate();
			
			TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>> nHistByGateAndPeakHotAc = nHistByGateAndPeakHotAcAndDevice.get(dev);
			
			if(nHistByGateAndPeakHotAc==null) {
				continue;
			}
			
			for(HotColumnData.PairData pairData : pairEntry.getValue()) {
				short acLeft = pairData.getAcLeft();
				short acRight = pairData.getAcRight();
				
				boolean leftIsPeak = nHistByGateAndPeakHotAc.containsKey(acLeft);
				boolean rightIsPeak = nHistByGateAndPeakHotAc.containsKey(acRight);
				
				boolean pairContainsPeakHotAc = leftIsPeak || rightIsPeak;
				
				if(!pairContainsPeakHotAc) {
					continue;
				}
				
				double predLeftDsAdu = pairData.getPredLeftDsAdu();
				double predRightDsAdu = pairData.getPredRightDsAdu();
				
				double predDiff = predLeftDsAdu-predRightDsAdu;
				
				List<Float> observedDiffs = pairData.getObservedDiffs();
				
				// If both members of a pair are peaks, the left one takes the sample.
				short peakAc = leftIsPeak?acLeft:acRight;
				
				TreeMap<CCD_GATE, DoubleHistogram> nHistByGate = nHistByGateAndPeakHotAc.get(peakAc);
				
				if(nHistByGate==null) {
					continue;
				}
				
				DoubleHistogram nHist = nHistByGate.get(ccdGate);
				
				if(nHist==null) {
					nHist = new DoubleHistogram(-10.5, 10.5, 2100);
					nHistByGate.put(ccdGate, nHist);
				}
				
				for(Float obsDiff : observedDiffs) {
					// Each observed difference divided by the predicted difference is about 1 when
					// the gate shows the hot column and about 0 when it hides it. The histogram
					// only spans ±10.5.
					nHist.add(obsDiff/predDiff);
				}
			}
		}
	}

	/**
	 * Compute gate activity for each hot column peak using the previously provided hot column data.
	 */
	public void processGates() {
		for(Map.Entry<Device, TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>>> devEntry : nHistByGateAndPeakHotAcAndDevice.entrySet()) {
			Device dev = devEntry.getKey();
			TreeMap<Short, TreeMap<CCD_GATE, DoubleHistogram>> nHistByGateAndPeakHotAc = devEntry.getValue();
			
			LOGGER.info("Assessing gate activity for " + dev);
			
			TreeMap<Short, Integer> regIdxByAc = regIdxByAcAndDev.get(dev);
			
			TreeMap<Integer, CCD_GATE> shortestActiveGateByRegIdx = new TreeMap<Integer, CCD_GATE>();
			shortestActiveGateByRegIdxAndDev.put(dev, shortestActiveGateByRegIdx);
			
			for(Map.Entry<Short, TreeMap<CCD_GATE, DoubleHistogram>> peakEntry : nHistByGateAndPeakHotAc.entrySet()) {
				Short peakAc = peakEntry.getKey();
				TreeMap<CCD_GATE, DoubleHistogram> nHistByGate = peakEntry.getValue();
				
				LOGGER.info("\tPeak AC = " + peakAc);
				
				Integer regIdx = regIdxByAc.get(peakAc);
				
				Map<CCD_GATE, Boolean> activityByGate = new TreeMap<CCD_GATE, Boolean>();
				for(Map.Entry<CCD_GATE, DoubleHistogram> gateEntry : nHistByGate.entrySet()) {
					CCD_GATE ccdGate = gateEntry.getKey();
					DoubleHistogram nHist = gateEntry.getValue();
					
					double medianN = nHist.getMedian();
					// A median ratio above 0.5 means at least half of the observed differences
					// carry more than half of the predicted hot column signal.
					boolean isActive = medianN>0.5d;
					
					activityByGate.put(ccdGate, isActive);
					
					LOGGER.info("\t\t" + ccdGate + " medN = " + medianN + " isActive = " + isActive);
				}
				
				CCD_GATE shortestActiveGate = dev.getCcdStrip().isSm()?CCD_GATE.GATE12:CCD_GATE.NOGATE;
				// This relies on CCD_GATE.values() order: the first active gate in enum order is
				// taken as the shortest. With no active gate, the default gate is kept.
				for(CCD_GATE ccdGate : CCD_GATE.values()) {
					if(activityByGate.containsKey(ccdGate)) {
						if(activityByGate.get(ccdGate).booleanValue()) {
							shortestActiveGate = ccdGate;
							break;
						}
					}
				}
				
				shortestActiveGateByRegIdx.put(regIdx, shortestActiveGate);
				
				LOGGER.info("\tShortest active gate = " + shortestActiveGate);
			}
		}
	}
	
	/**
	 * Check that more snapshots are available for output.
	 * 
	 * @return More snapshots are available.
	 */
	public boolean moreSnapshotsAvailable() {
		return !outputLibStartTimes.isEmpty();
	}
	
	/**
	 * Generate the next output library, exclude it from the pending list.
	 * 
	 * @return Next output library.
	 * @throws GaiaException
	 *             If I/O issue.
	 */
	public CcdHealthLibrary getNextLibrary() throws GaiaException {
		Long libObmtStartNs = outputLibStartTimes.first();
		
		List<CcdHealthDt> recs = new ArrayList<CcdHealthDt>();
		
		for(Device dev : LibraryUtil.getSmAfXpDevices()) {
			CCD_ROW ccdRow = dev.getCcdRow();
			CCD_STRIP ccdStrip = dev.getCcdStrip();
			
			CCD_GATE[] devGates = CcdSaturationLibraryValidator.AF_GATES;
			
			if(ccdStrip.isSm()) {
				devGates = CcdSaturationLibraryValidator.SM_GATES;
			} else if(ccdStrip.isXp()) {
				devGates = CcdSaturationLibraryValidator.XP_GATES;
			}

			int hwAcBin = (ccdStrip.isSm() || ccdStrip.isAf1())?2:1;
			int arrLength = (ccdStrip.isSm() || ccdStrip.isAf1())?990:1980;

			double[] dsByAc = ArrayUtil.fillArray(arrLength, defaultDsValByDev.get(dev));
			double[] dsErrByAc = ArrayUtil.fillArray(arrLength, 0d);
			
			TreeMap<Short, TreeMap<Long, double[]>> hotColTimeLineByAc = hotColTimeLineByAcAndDev.get(dev);
			
			boolean devHasHotColumns = hotColTimeLineByAc!=null;
			
			TreeMap<Integer, CCD_GATE> shortestActiveGateByRegIdx = shortestActiveGateByRegIdxAndDev.get(dev);
			TreeMap<Short, Integer> regIdxByAc = regIdxByAcAndDev.get(dev);
			
			for(CCD_GATE ccdGate : devGates) {
				double[] darkSignal = new double[arrLength];
				double[] darkSignalErr = new double[arrLength];
				
				// For non-SM strips the no-gate dark signal is scaled by the ratio of integration
				// times. For example, a gate with one tenth of the no-gate integration time gets
				// one tenth of the dark signal. SM values already refer to their own gate.
				double integrationTimeFactor = ccdStrip.isSm()?1d:ccdGate.getIntegrationTimeAsSecs()/CCD_GATE.NOGATE.getIntegrationTimeAsSecs(); // non-SM default integration time is no-gate
				
				for(int ac=14 ; ac<=1979 ; ac+=hwAcBin) {
					// SM and AF1 arrays hold 990 samples, and AC 1979 maps to index 989, so the
					// index stays in range. Samples below AC 14 keep the zero from array
					// allocation.
					darkSignal[ac/hwAcBin] = dsByAc[ac/hwAcBin]*integrationTimeFactor;
					darkSignalErr[ac/hwAcBin] = dsErrByAc[ac/hwAcBin]*integrationTimeFactor;
				}
				
				if(devHasHotColumns) {
					for(Map.Entry<Short, TreeMap<Long, double[]>> hcEntry : hotColTimeLineByAc.entrySet()) {
						Short ac = hcEntry.getKey();
						
						Integer regIdx = regIdxByAc.get(ac);
						
						CCD_GATE shortestActiveGate = shortestActiveGateByRegIdx.get(regIdx);
						
						// Hot column values are only written for gates at least as long as the
						// region's shortest active gate; shorter gates keep the scaled default.
						// This needs processGates to have run, or shortestActiveGateByRegIdx is
						// null.
						if(ccdGate.getGateLength()>=shortestActiveGate.getGateLength()) {
							TreeMap<Long, double[]> hotColTimeLine = hcEntry.getValue();
							Long hcFirstObmtNs = hotColTimeLine.firstKey();
							
							if(libObmtStartNs>=hcFirstObmtNs) {
								// floorEntry picks the latest time line state at or before the
								// snapshot start, so a default entry added on switch-off restores
								// the default value.
								double[] hcDsInfo = hotColTimeLine.floorEntry(libObmtStartNs).getValue();
								double hcDs = hcDsInfo[0];
								double hcDsErr = hcDsInfo[1];
								
								darkSignal[ac/hwAcBin] = hcDs;
								darkSignalErr[ac/hwAcBin] = hcDsErr;
							}
						}
					}
				}
				
				CcdHealthDt rec = new CcdHealthDtImpl();
				rec.setCcdRow(ccdRow.getCcdRowNumber());
				rec.setCcdStrip(ccdStrip.getCcdStripNumber());
				rec.setCrnu(ArrayUtil.fillArray(arrLength, 1d));
				rec.setCrnuErr(ArrayUtil.fillArray(arrLength, 0d));
				rec.setDarkSignal(darkSignal);
				rec.setDarkSignalErr(darkSignalErr);
				rec.setDeadLut(new boolean[arrLength]);
				rec.setGate(ccdGate.getGateNumber());
				
				recs.add(rec);
			}
		}
		
		CcdHealthDt[] allRecsArr = new CcdHealthDt[recs.size()];
		recs.toArray(allRecsArr);
		
		CcdHealthLibrary iduLib = new CcdHealthLibraryImpl();
		iduLib.setCcdHealthRecords(allRecsArr);
		iduLib.setLibraryStatus(ODCLibraryStatus.FITTED);
		iduLib.setObmtStartTime(libObmtStartNs);
		
		// determine automatic assessment
		CcdHealthLibraryValidator validator = new CcdHealthLibraryValidator(iduLib, false);
		iduLib.setAutoQualificationStatus(validator.getAutoStatus());
		
		// The snapshot is removed only after it has been built, so a failure in validation leaves
		// it pending.
		outputLibStartTimes.remove(libObmtStartNs);
		
		return iduLib;
	}
	
	/**
	 * Get the margin to add to snapshot OBMT times for them to span times where we may have RICH calibrations. 
	 * 
	 * @return The margin to add to those OBMT start times to obtain times for RICH calibration retrieval, in ns.
	 */
	public long getRichCalMargin() {
		return TimeUtil.getApproxObmtNsFromRev(10d);
	}

	/**
	 * Filter out hot columns for which there is a different DS in less than 5 libraries for this column.
	 */
	private void filterHotColumns() {
		TreeSet<Device> devsToRemove = new TreeSet<Device>();

		for(Map.Entry<Device, TreeMap<Short, TreeMap<Long, double[]>>> devEntry : hotColTimeLineByAcAndDev.entrySet()) {
			Device dev = devEntry.getKey();
			TreeMap<Short, TreeMap<Long, double[]>> hotColTimeLineByAc = devEntry.getValue();
			
			Double defaultDs = defaultDsValByDev.get(dev);

			TreeSet<Short> acsToRemove = new TreeSet<Short>();
			
			for(Map.Entry<Short, TreeMap<Long, double[]>> acEntry : hotColTimeLineByAc.entrySet()) {
				Short ac = acEntry.getKey();
				TreeMap<Long, double[]> hotColTimeLine = acEntry.getValue();

				int nonDefaultDsCount = 0;
				
				for(double[] dsInfo : hotColTimeLine.values()) {
					if(Double.compare(defaultDs, dsInfo[0])!=0) {
						++nonDefaultDsCount;
					}
				}
				
				// Columns that differ from the default in fewer than five libraries are treated as
				// transient and dropped together with their time lines.
				if(nonDefaultDsCount<5) {
					acsToRemove.add(ac);
					
					LOGGER.info("Filtering " + dev + " AC" + ac);
					
					for(Map.Entry<Long, double[]> badEntry : hotColTimeLine.entrySet()) {
						double[] dsInfo = badEntry.getValue();
						if(Double.compare(defaultDs, dsInfo[0])!=0) {
							LOGGER.info("\tOBMT rev = " + TimeUtil.getObmtRev(badEntry.getKey()) + " DS ADU = " + Arrays.toString(badEntry.getValue()));
						}
					}
				}
			}
			
			for(Short badAc : acsToRemove) {
				hotColTimeLineByAc.remove(badAc);
			}
			
			// Devices left with no hot columns are removed, so later loops never meet an empty
			// per-device map.
			if(hotColTimeLineByAc.isEmpty()) {
				devsToRemove.add(dev);
			}
		}
		
		for(Device badDev : devsToRemove) {
			hotColTimeLineByAcAndDev.remove(badDev);
		}
	}
	
	/**
	 * Computes the integrated absolute difference of values, using the (fast) median.
	 * 
	 * @param vals
	 *            Values to use.
	 * @return Integrated absolute difference.
	 */
	private double computeIntegratedAbsDev(Collection<List<Double>> vals) {
		// One shared histogram is reset on every call, so this method must not be called
		// concurrently. Values outside about ±65536 fall outside the histogram range.
		hist.reset();
		
		for(List<Double> list : vals) {
			for(Double val : list) {
				hist.add(val);
			}
		}
		
		double med = hist.getMedian();
		
		double intAbsDev = 0d;
		
		for(List<Double> list : vals) {
			for(Double val : list) {
				intAbsDev += Math.abs(val-med);
			}
		}
		
		return intAbsDev;
	}
	
	/**
	 * Determine the observed differences for all valid pairs of a RICH calibration list for a given AC value.
	 * 
	 * @param cals
	 *            RICH calibration list.
	 * @param hotAc
	 *            AC value to accept in at least one of the two values of the pair for the difference to be included.
	 * @param dev
	 *            Device concerned.
	 * @return Map of [List of [Long TDI time value of the line of the pair, Double observed difference]] by AC pair.
	 */
	private Map<Pair<Short, Short>, List<Number[]>> getObservedDiffs(List<RICHCalibrator> cals, short hotAc, Device dev) {
		CCD_STRIP ccdStrip = dev.getCcdStrip();
		
		int hwAcBin = (ccdStrip.isSm() || ccdStrip.isAf1())?2:1;
		int hwAlBin = ccdStrip.isSm()?2:1;
		
		Double tdnAdu = tdnAduByDev.get(dev);

		Map<Pair<Short, Short>, List<Number[]>> diffListByPair = new TreeMap<Pair<Short, Short>, List<Number[]>>();
		
		for(RICHCalibrator obs : cals) {
			short acStart = obs.getWinAcStart();
			byte alSize = obs.getAlSize();
			float[] debiasedSamplesAdu = obs.getDebiasedSamplesAdu();
			int acSize = debiasedSamplesAdu.length/alSize;
			long transitId = obs.getTransitId();
			
			long af1ObmtNs = TransitIdParser.getAf1Obmt(transitId, 0L);
			long af1ObmtTdi1 = af1ObmtNs/TimeUtil.TDI_TO_NANOSEC;
			// The window is centred on the AF1 time. For example, alSize 12 on SM with binning 2
			// starts 12 TDI earlier, and each line then advances by hwAlBin TDI.
			long af1WinStartTdi1 = af1ObmtTdi1-alSize*hwAlBin/2;
			// This is the last AC covered by the window. For example, acStart 100 with 6 samples
			// binned by 2 gives AC 111.
			int acEnd = acStart+acSize*hwAcBin-1;

			if(hotAc<acStart || hotAc>acEnd) {
				continue;
			}

			// check the window for eligibility
			FOV fov = TransitIdParser.getFovEnum(transitId);
			
			// Windows from a FOV flagged by isMotion are skipped entirely.
			if(fov.isMotion()) {
				continue;
			}
			
			if(!ccdStrip.isSm()) { // non-SM windows must be ungated
				if(obs.getCentralLineGate()!=CCD_GATE.NOGATE || obs.getCcdGates()!=null) {
					continue;
				}
			}
			
			// Samples flagged true in the mask are excluded from every pair.
			boolean[] winMask = DSFitter.prepareMask(debiasedSamplesAdu, acSize, tdnAdu);

			// OK, let us loop over all valid AC pairs
			for(int alIdx=0 ; alIdx<alSize ; ++alIdx) {
				long af1LineTdi1 = af1WinStartTdi1+alIdx*hwAlBin;
				
				for(int acIdxLeft=0 ; acIdxLeft<acSize-1 ; ++acIdxLeft) {
					short acLeft = (short)(acStart+acIdxLeft*hwAcBin);
					
					// ACs outside 14 to 1979 are skipped, matching the range kept in the
					// libraries.
					if(acLeft<14) {
						continue;
					}
					
					int leftIdx = alIdx*acSize+acIdxLeft;
					
					if(winMask[leftIdx]) {
						continue;
					}
					
					float sampleLeft = debiasedSamplesAdu[leftIdx];
					
					for(int acIdxRight=acIdxLeft+1 ; acIdxRight<acSize ; ++acIdxRight) {
						short acRight = (short)(acStart+acIdxRight*hwAcBin);
						
						if(acRight>1979) {
							continue;
						}
						
						int rightIdx = alIdx*acSize+acIdxRight;
						
						if(winMask[rightIdx]) {
							continue;
						}
						
						float sampleRight = debiasedSamplesAdu[rightIdx];
						
						double diff = sampleLeft-sampleRight;
						
						if(acLeft==hotAc || acRight==hotAc) {
							Pair<Short, Short> pair = Pair.of(acLeft, acRight);
							
							List<Number[]> diffList = diffListByPair.get(pair);
							
							if(diffList==null) {
								diffList = new ArrayList<Number[]>();
								diffListByPair.put(pair, diffList);
							}
							
							diffList.add(new Number[] {Long.valueOf(af1LineTdi1), Double.valueOf(diff)});
						}
					}
				}
			}
		}

		return diffListByPair;
	}
	
}
