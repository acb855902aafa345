package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.dm.CcdValidityTimeConfig;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.factory.CcdFactory;
import gaia.cu5.caltools.ccd.manager.CcdHealthLibManager;
import gaia.cu5.caltools.ccd.manager.SampleMaskManager;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.manager.BackgroundManager;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordUtils;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.config.LsfPsfUtilConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfCalibratorJob;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.elsf.dmimpl.ELSFCalibratorImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.elsf.util.CentroidUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.elsf.util.SelectionUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.cdb.RangedSwsManager;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructs a collection of {@link ELSFCalibrator} objects based on the input data included by its
 * relevant {@link ElsfCalibratorJob} object.
 *
 */
public class ElsfCalibratorProcessor {

	/**
	 * Class logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(ElsfCalibratorProcessor.class);
	
	/**
	 * CU5 BiasManager object
	 */
	private BiasManager biasManager;

	/**
	 * CU5 CcdHealthLibManager object
	 */
	private final CcdHealthLibManager chManager;

	/**
	 * CU5 BackgroundManager object
	 */
	private BackgroundManager bkgManager;

	/**
	 * CU5 SampleMaskManager object
	 */
	private SampleMaskManager sampleMaskManager;

	/**
	 * CU5 ElsfManager object
	 */
	private final ElsfManager elsfManager;

	/**
	 * Ranged SWS manager object
	 */
	private final RangedSwsManager swsManager;
	
	/**
	 * Central place to store configurable entries used in this calibrator 
	 */
	private final LsfPsfUtilConfig lsfPsfUtilConfig;

	/**
	 * Map with {@link ElsfSource}s that are included by the inset objects, keyed by their relevant transit Ids
	 */
	private final Map<Long, ElsfSource> sourceInfoByTransitId;

	/**
	 * List of {@link AstroObservation}s included in the inset {@link ElsfCalibratorJob}
	 */
	private final List<AstroObservation> aos;
	
	/**
	 * The invoking {@link ElsfCalibratorJob} object
	 */
	private final ElsfCalibratorJob job;

	/**
	 * Constructor
	 * 
	 * @param job {@link ElsfCalibratorJob} that contains input data for the processor
	 * @throws GaiaException 
	 */
	public ElsfCalibratorProcessor(ElsfCalibratorJob job) throws GaiaException {
		this.job = job;

		// A copy so later changes to the job's list do not alter the observations processed here.
		this.aos = new LinkedList<>(job.getAos());
		sourceInfoByTransitId = new TreeMap<>();
		job.getSourceInfo().forEach((source) -> {
			// A later source with the same transit ID replaces the earlier one.
			sourceInfoByTransitId.put(source.getTransitId(), source);
		});

		this.lsfPsfUtilConfig = new LsfPsfUtilConfig();
		
		// The bias manager must exist before the sample mask manager, which is built from it.
		prepareBiasManager();

		chManager = new CcdHealthLibManager(job.getHealthLibs(), job.getHealthLibs().size());
		
		prepareBackgroundManager();

		prepareSampleMaskManager();

		elsfManager = ElsfFactory.getNewElsfManager(job.getElsfLibs());

		swsManager = new RangedSwsManager(job.getObmtRange().getMinimumLong(), job.getObmtRange().getMaximumLong());
	}

	/**
	 * Prepare the bias manager for subsequent use 
	 * 
	 * @throws GaiaException
	 */
	private void prepareBiasManager() throws GaiaException {
		
		List<BiasRecordDt> biasRecs = job.getBiasRecs();
		List<BiasNUCalibrationLibrary> biasNuLibs = job.getBiasNuLibs();
		List<ObjectLogAFXP> objLogs = job.getObjLogs();
		List<AcShifts> acShifts = job.getAcShifts();

		// Set the Bias NU libraries
		BiasNUCalibrationLibrary[] biasNuLibsArr = null;
		long[] biasNuApplicTimes = null;
		// With no Bias NU libraries, both arrays stay null and are passed as such to the factory.
		if (biasNuLibs != null) {
			biasNuLibsArr = new BiasNUCalibrationLibrary[biasNuLibs.size()];
			biasNuApplicTimes = new long[biasNuLibs.size()];

			for (int i = 0; i < biasNuApplicTimes.length; i++) {
				biasNuLibsArr[i] = biasNuLibs.get(i);
				// Each library's OBMT start time is kept at the same index as the library.
				biasNuApplicTimes[i] = biasNuLibs.get(i).getObmtStartTime();
			}
		}

		// Set the BiasManager
		biasManager = BiasFactory.getNewBiasManager(biasRecs, acShifts, objLogs,
				biasNuLibsArr, biasNuApplicTimes,
				job.getBiasMitigationType());
	}

	/**
	 * Prepare the background manager for subsequent use 
	 * 
	 */
	private void prepareBackgroundManager() {

		// Duplicates are dropped before the background manager sees the records.
		List<ApBackgroundRecordDt> bkgRecs = ApBackgroundRecordUtils.removeDuplicates(job.getBkgRecs());

		CrBackgroundLibrary[] crArr = job.getCrBkgLibs().toArray(new CrBackgroundLibrary[] {});
		CiAcProfileLibrary[] ciArr = job.getCiAcLibs().toArray(new CiAcProfileLibrary[] {});

		bkgManager = CrbFactory.getNewBackgroundManager(bkgRecs, crArr, ciArr);
	}

	/**
	 * Prepare the sample mask manager for subsequent use 
	 */
	private void prepareSampleMaskManager() throws GaiaInvalidDataException {
		List<CcdHealthLibrary> healthLibs = job.getHealthLibs();
		List<CcdSaturationLibrary> satLibs = job.getSatLibs();

		CcdValidityTimeConfig config = new CcdValidityTimeConfig(healthLibs, satLibs);

		sampleMaskManager = CcdFactory.getNewSampleMaskManager(config, biasManager);
	}

	/**
	 * Constructs a collection of calibrators for the provided calibration name 
	 * 
	 * @param calName Calibration name used to qualify objects as eligible for calibration
	 * @return A map with {@link ELSFCalibrator}s keyed by their associated {@link CalibrationUnit}
	 */
	public Map<CalibrationUnit, List<ELSFCalibrator>> getCalibrators(CalibrationName calName) {

		Map<CalibrationUnit, List<AstroObservation>> eligibleAosByCalUnit = getEligibleObservationsByCalUnit(calName);
		return createCalibrators(eligibleAosByCalUnit);
	}
	
	/**
	 * Creates a computation map of eligible observations per calibration unit
	 * @param calName Calibration name used to qualify objects as eligible for calibration
	 * @return Map of eligible {@link AstroObservation}s keyed by their associated {@link CalibrationUnit}
	 */
	private Map<CalibrationUnit, List<AstroObservation>> getEligibleObservationsByCalUnit(CalibrationName calName) {
		
		Map<CalibrationUnit, List<AstroObservation>> eligibleAosByCalUnit = 
				new HashMap<CalibrationUnit, List<AstroObservation>>();
		
		for (AstroObservation ao : aos) {
			// The source may be absent for a transit ID; the source check then finds it not eligible.
			ElsfSource elsfSource = sourceInfoByTransitId.get(ao.getTransitId());
			for (CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {

				if (!SelectionUtil.assessSourceStripLevelEligibility(calName, elsfSource, ccdStrip) ||
						!SelectionUtil.assessObservationStripEligibility(calName, ao, ccdStrip)) {
					continue;
				}				
				
				CalibrationUnit calUnit = ObsUtil.getCalUnit(ao, ccdStrip);
				if (!eligibleAosByCalUnit.containsKey(calUnit)) {
					eligibleAosByCalUnit.put(calUnit, new ArrayList<AstroObservation>());
				}
				// One observation can be added to several units, once per eligible observed strip.
				eligibleAosByCalUnit.get(calUnit).add(ao);
			}
		}
		
		return eligibleAosByCalUnit;
	}
	
	/**
	 * Creates a collection of {@link ELSFCalibrator} for supplied collection of 
	 * eligible observations per calibration unit
	 * 
	 * @param observations Map of eligible {@link AstroObservation}s keyed by their associated {@link CalibrationUnit}
	 * @return Map of {@link ELSFCalibrator} keyed by their associated {@link CalibrationUnit}
	 */
	private Map<CalibrationUnit, List<ELSFCalibrator>> createCalibrators(Map<CalibrationUnit, 
			List<AstroObservation>> observations) {
		
		Map<CalibrationUnit, List<ELSFCalibrator>> calMap = new HashMap<CalibrationUnit, List<ELSFCalibrator>>();
		for (Map.Entry<CalibrationUnit, List<AstroObservation>> entry : observations.entrySet()) {
			
			// for each provided calibration unit
			CalibrationUnit calUnit = entry.getKey();
			LOGGER.debug("Processing " + calUnit);
			List<ELSFCalibrator> calibrators = new ArrayList<ELSFCalibrator>();
			for (AstroObservation ao : entry.getValue()) {
				try {
					// calculate the calibrator
					ELSFCalibrator calibrator = getCalibrator(ao, calUnit, sourceInfoByTransitId.get(ao.getTransitId()));
					
					// Check the bias mitigation type of the last processed calibrator
					if (calUnit.getSelCcdStrip().isAf29() && 
							biasManager.getBiasMitigationTypeForLastProcessedWindow() != job.getBiasMitigationType()) {
						continue;
					}

					// Check if the window has a reliable background
					BackgroundStatus[] bkgStatusByTdiLine = bkgManager.getBackgroundStatus(ao, calUnit.getSelCcdStrip());
					// Any TDI line whose background is not FITTED rejects the whole window.
					boolean isReliableBkg = true;
					for (BackgroundStatus bkgStatus : bkgStatusByTdiLine) {
						if (bkgStatus != BackgroundStatus.FITTED) {
							isReliableBkg = false;
							break;
						}
					}
					// Skip window and proceed to the next
					if (!isReliableBkg) {
						continue;
					}

					// check if the calibrator passes the necessary cuts
					if (!CalibratorUtil.validateCalibrator(calibrator)) {
						continue;
					}
					
					calibrators.add(calibrator);
				} catch (GaiaException | CalibrationToolsInvalidDataException e) {
					LOGGER.warn("Unable to prepare ELSFCalibrator from transitId " 
							+ ao.getTransitId() + " for " + calUnit, e);
				}
			}	
			// A unit is stored even when all its observations were rejected, giving an empty list.
			calMap.put(calUnit, calibrators);
			LOGGER.debug("\tAdded " + calibrators.size() + " calibrators");
		}
		
		return calMap;
	}
	
	/**
	 * Constructs a {@link ELSFCalibrator} object from the provided data
	 * 
	 * @param ao Input {@link AstroObservation}
	 * @param calUnit Specific {@link CalibrationUnit} 
	 * @param elsfSource ELSFSource object that includes solution specific information
	 * @return An {@link ELSFCalibrator} object reflecting the input data
	 */
	private ELSFCalibrator getCalibrator(AstroObservation ao, CalibrationUnit calUnit, 
			ElsfSource elsfSource) throws GaiaException {
		long transitId = ao.getTransitId();
		long af1Obmt = TransitIdParser.getAf1Obmt(ao);
		CCD_STRIP ccdStrip = calUnit.getSelCcdStrip();
		int stripIndex = ObsUtil.getStripIndex(ccdStrip);
		CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
		CCD_GATE ccdGate = calUnit.getSelGate();
		Device device = Device.of(ccdRow, ccdStrip);
		double gain = biasManager.getEncapsulatedBiasPrescanManager().getBiasPrescanGain(device, af1Obmt);
		double readNoise = biasManager.getWindowTotalDetectionNoise(device, af1Obmt);
		SwsInfo swsInfo = swsManager.getSwsInfo(ao, ccdStrip);
		
		// The minimum AL window coordinate
		long winAlCoord = 0;
		if (ccdStrip.isSm()) {
			winAlCoord = AstroObservationUtils.getGTDmUtils().getSmAlWinCoordObmt(ao);
		} else {
			// AF windows are indexed from zero for AF1, hence the strip index minus one.
			winAlCoord = AstroObservationUtils.getGTDmUtils().
					getAfAlWinCoordObmt(ao, stripIndex - 1);
		}

		// Calculate AL center coordinate at fiducial line time
		long centerAlObmtAtFiducial = Math.round(swsInfo.getAlCoordCenter(winAlCoord) - 
				ccdGate.getFiducialLineAsNanoSecs());

		// Calculate integration time in seconds
		double integrationTimeSecs = ccdGate.getIntegrationTimeAsSecs();
		
		// Convert the flux and flux error to number of electrons/window
		double flux = elsfSource.getFlux();
		double fluxErr = elsfSource.getFluxErr();
		
		double e = flux * integrationTimeSecs;
		// Variance of the expected electrons, from the flux error scaled by the same integration
		// time as the flux.
		double sig2_e = (fluxErr * integrationTimeSecs) * (fluxErr * integrationTimeSecs);
		
		double[] biases = biasManager.getWindowSampleBiases(ao, ccdStrip);
		
		// Get background and dark signal info
		double[][] backgroundAndErrors = bkgManager.getBackgroundAndError(ao, ccdStrip, null);
		double[] darkSignal = chManager.getWindowDarkSignal(ao, ccdStrip, null);
		
		// Convert samples in electrons units
		int[] stripSamplesAdu = ObsUtil.getStripSamples(ao, ccdStrip); 
		double[] stripSamplesElectrons = ArrayUtil.scale(ArrayUtil.intToDoubleArray(stripSamplesAdu), (1.0/gain));
		
		// Calculate effective samples in terms of e/window and their error
		double[] effectiveSamples = new double[stripSamplesAdu.length];
		double[] effectiveErrors = new double[stripSamplesAdu.length];
		for (int i = 0; i < effectiveErrors.length; i++) {
			// For each sample
			double obs = stripSamplesElectrons[i];
			double bkg = backgroundAndErrors[0][i];
			double sig2_bkg = bkg + backgroundAndErrors[1][i]*backgroundAndErrors[1][i];
			// Biases, dark signal and read noise are divided or used with gain so every term is in
			// electrons alongside the gain-scaled samples.
			double bias = biases[i]/gain;
			double ds = darkSignal[i]/gain;
			double sig2_ds = ds;		// Assuming Poissonian statistics
			double sig2_ron = readNoise*readNoise; // Purely readout noise

			// 1) e/physical unit
			double src = obs - bkg - bias - ds;
			// Uses the background-subtracted signal as its own variance; a negative src after
			// subtraction lowers the total variance, and if the sum goes negative the square root
			// below yields NaN.
			double sig2_src = src;  	// Assuming Poissonian statistics
			sig2_src += sig2_bkg + sig2_ds + sig2_ron;
			
			// 2) e/window unit
			double nsrc = src/e;
			// First-order propagation of src/e: relative variance of the source counts plus that
			// of the flux term. With src=500, e=1000, sig2_src=600, sig2_e=10000, nsrc=0.5 and
			// sig2_nsrc = 600/1e6 + 0.25*1e4/1e6 = 0.0031.
			double sig2_nsrc = sig2_src/(e*e) + (nsrc*nsrc)*sig2_e/(e*e);
			
			// Cache values for further processing
			effectiveSamples[i] = nsrc;
			effectiveErrors[i] = Math.sqrt(sig2_nsrc);
		}

		// Sample information and summary background
		Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao, ccdStrip, swsInfo);
		// Summary background is sky background plus dark signal in electrons; it feeds both the
		// mask manager through the window and the median background recorded on the calibrator.
		double[] apCrDsBkg = ArrayUtil.addArrays(backgroundAndErrors[0], ArrayUtil.scale(darkSignal, 1.0/gain));

		// Construct observationWindow
		ObservationWindow obsWin = new ObservationWindow();
		obsWin.setAf1Obmt(af1Obmt);
		obsWin.setCcdGate(ccdGate);
		obsWin.setCcdRow(ccdRow);
		obsWin.setCcdStrip(ccdStrip);
		obsWin.setNumSwSamplesAC((byte)swsInfo.getAcSamples());
		obsWin.setNumSwSamplesAL((byte)swsInfo.getAlSamples());
		obsWin.setSp1Class(ao.getGClass());
		obsWin.setStripSamples(stripSamplesAdu);
		obsWin.setTransitId(transitId);
		
		// Window flags
		obsWin.setHasFirstLineGateRelease(false);
		obsWin.setHasCIWithinWindow(false);
		obsWin.setHasIrregularWindow(!BasicObservationUtils.hasRegularWindow(ao, ccdStrip, swsInfo));
		
		obsWin.setAlSampleSize(swsInfo.getAlSampleSize());
		obsWin.setAcSampleSize(swsInfo.getAcSampleSize());
		
		// Cache sample biases and noise information
		obsWin.setSampleBias(biases);
		// The stored read-out noise is multiplied back by gain, so it is in the same units as the
		// ADU strip samples set on the window.
		obsWin.setReadOutNoise(readNoise*gain);
		obsWin.setSampleAcStarts((short[])sampleInfo.getLeft());
		obsWin.setSampleAcLengths((byte[])sampleInfo.getRight());
		obsWin.setSampleBackground(apCrDsBkg);
		
		// Get sample masks 
		ObservationMasks obsMasks = sampleMaskManager.getObservationMasks(obsWin);

		// Get summary mask
		WindowSampleMask[] summaryMask = obsMasks.getSummaryMask();
		// SM windows get the sub-window adjustment for the selected window class so that only the
		// samples of that class stay valid.
		if (ccdStrip.isSm()) {
			IpdUtils.updateSMMaskForSubWindow(summaryMask, calUnit.getSelWinClass());
		}

		// Convert sample mask	
		boolean[] sampleMask = new boolean[summaryMask.length];
		for (int i = 0; i < sampleMask.length; i++) {
			sampleMask[i] = summaryMask[i] == WindowSampleMask.VALID;
		}
	
		ELSFCalibrator calibrator = new ELSFCalibratorImpl();
		calibrator.setAf1Obmt(af1Obmt);
		calibrator.setStripObmt(centerAlObmtAtFiducial);
		calibrator.setAlLocation(elsfSource.getAlLocation()[stripIndex]);
		calibrator.setAcLocation(elsfSource.getAcLocation()[stripIndex]);
		calibrator.setAlLocationErr(elsfSource.getAlLocationErr()[stripIndex]);
		calibrator.setAcLocationErr(elsfSource.getAcLocationErr()[stripIndex]);
		calibrator.setSampleErrors(effectiveErrors);
		calibrator.setSampleMask(sampleMask);
		calibrator.setSamples(effectiveSamples);
		calibrator.setSolutionId(elsfSource.getSolutionId());
		calibrator.setSourceId(elsfSource.getSourceId());
		calibrator.setTransitId(transitId);
		calibrator.setWaveNumber(elsfSource.getWaveNum());
		calibrator.setWaveNumberErr(elsfSource.getWaveNumErr());
		calibrator.setWinAcPosition(BasicObservationUtils.getWindowAcCenter(ao, ccdStrip));
		calibrator.setAcRate((float)elsfSource.getAcRate()[stripIndex]);
		calibrator.setAlRate((float)elsfSource.getAlRate()[stripIndex]);
		calibrator.setWinClass(calUnit.getSelWinClass());
		calibrator.setCcdStrip(calUnit.getSelCcdStrip());
		calibrator.setGMagnitude(elsfSource.getGMag());
		calibrator.setFlux(elsfSource.getFlux());
		calibrator.setFluxErr(elsfSource.getFluxErr());
		calibrator.setDistToLastCi(AstroObservationUtils.getDistToLastCi(ao, ccdStrip));
		calibrator.setCcdGate(ccdGate);
		calibrator.setIsCfs(AstroObservationUtils.isCalibrationFaintStar(ao));
		
		// Record background information
		calibrator.setMedBkg((float) CtSimpleStatistics.getMedian(apCrDsBkg));
		
		// Add empirical AL and AC
		try {
			// The empirical centroid uses an all-valid mask, with only the SM sub-window
			// restriction, so it ignores the health and saturation masks applied to the real
			// samples.
			WindowSampleMask[] mockWinSampleMask = new WindowSampleMask[summaryMask.length];
			Arrays.fill(mockWinSampleMask, WindowSampleMask.VALID);
			if (ccdStrip.isSm()) {
				IpdUtils.updateSMMaskForSubWindow(mockWinSampleMask, calUnit.getSelWinClass());
			}

			// Convert sample mask	
			boolean[] mockMask = new boolean[mockWinSampleMask.length];
			for (int i = 0; i < mockMask.length; i++) {
				mockMask[i] = mockWinSampleMask[i] == WindowSampleMask.VALID;
			}
			
			// Tukey parameters
			double[] tukeyBiweight = CentroidUtil.getTukeyBiweight(calibrator.getSamples(), 
					mockMask, swsInfo);
			calibrator.setEmpiricalAlLocation(tukeyBiweight[0]);
			calibrator.setEmpiricalAcLocation(tukeyBiweight[1]);
			
		} catch (GaiaException err) {
			// Set NaN values
			calibrator.setEmpiricalAlLocation(Double.NaN);
			calibrator.setEmpiricalAcLocation(Double.NaN);
		}

		// Apply corrections so that the observations are scaled to the library model
		return applyCorrections(calibrator, calUnit, swsInfo);
	}
	
	/**
	 * Takes a partially configured (in terms of observed samples and errors) and
	 * applies a correction based on the library LSF/PSF model. An additional 
	 * computation is run to ensure the calibrator is a valid one
	 * 
	 * @param calibrator Partially configured to be calibrator
	 * @param calUnit Specific {@link CalibrationUnit} 
	 * @param swsInfo {@link SwsInfo} object
	 * @return Finalised {@link ELSFCalibrator} object, or null if it is rejected
	 * @throws GaiaException
	 */
	private ELSFCalibrator applyCorrections(ELSFCalibrator calibrator, CalibrationUnit calUnit,
			SwsInfo swsInfo) throws GaiaException {

		double[][] lsfPsfModel = null;

		if (calUnit.is2D()) {
			// For 2D 
			lsfPsfModel = getModelPsf(calUnit, calibrator, swsInfo);
		} else {
			// For 1D 
			lsfPsfModel = getModelLsf(calUnit, calibrator, swsInfo);
		}

		// Apply normalisation correction factor
		double factor = computeNormalisationCorrection(calibrator, lsfPsfModel[0]);
		// A zero observed sum gives an infinite or NaN factor, and a negative factor would flip
		// the profile's sign; both reject the calibrator by returning null instead of scaling.
		if (!Double.isFinite(factor) || factor < 0) {
			return null;
		}
		// Samples and errors are scaled by the same factor so their ratio, and hence each sample's
		// significance, is unchanged.
		calibrator.setSamples(ArrayUtil.scale(calibrator.getSamples(), factor));
		calibrator.setSampleErrors(ArrayUtil.scale(calibrator.getSampleErrors(), factor));
		calibrator.setRenormalisationFactor(factor);

		// Cut samples with mean absolute difference (LSF/PSF model x sources card) greater than a hard threshold
		if (isOutlierWrtLibraryProfile(calibrator, calUnit, lsfPsfModel[0])) {
			return null;
		}

		return calibrator;
	}


	/**
	 * Checks whether the mean absolute difference (LSF/PSF model x sources card) over the valid samples
	 * exceeds a hard threshold
	 * 
	 * @param calibrator Partially configured to be calibrator
	 * @param calUnit Specific {@link CalibrationUnit} 
	 * @param lsfPsfModel LSF/PSF sampling
	 * @return True in case of invalid calibrator or False otherwise
	 */
	private boolean isOutlierWrtLibraryProfile(ELSFCalibrator calibrator, CalibrationUnit calUnit, 
			double[] lsfPsfModel) {

		// Specify hard threshold based on PSF or LSF
		double threshold = Double.MAX_VALUE;
		if (calUnit.is2D()) {
			threshold = getOutlierMeanPsfAbsDiffThreshold(calibrator.getCcdStrip(), calibrator.getWinClass());
		} else {
			threshold = getOutlierMeanLsfAbsDiffThreshold(calibrator.getCcdStrip(), calibrator.getWinClass());
		}

		// Compute the mean absolute difference between LSF/PSF model and sources card
		double absDiff = 0;
		int nSamples = 0;
		for (int sampleIdx = 0; sampleIdx < calibrator.getSamples().length; sampleIdx++) {

			if (!calibrator.getSampleMask()[sampleIdx]) {
				continue;
			}

			absDiff += Math.abs(calibrator.getSamples()[sampleIdx] - lsfPsfModel[sampleIdx]);
			nSamples++;
		}
		// If every sample is masked out, nSamples is 0 and absDiff becomes NaN (or 0/0), and NaN >
		// threshold is false, so such a calibrator is not rejected here.
		absDiff /= nSamples;

		// Apply hard thresholding and return
		return absDiff > threshold;
	}

	/**
	 * Threshold for the 2D PSF outlier rejection
	 * 
	 * @param strip Ccd strip
	 * @param winClass Geometric window class
	 * @return A hard threshold value for the maximum acceptable mean absolute difference 
	 * between LSF/PSF model and sources card
	 */
	private double getOutlierMeanPsfAbsDiffThreshold(CCD_STRIP strip, byte winClass) {

		double threshold = Double.NaN;
		// Only SM window classes 0 and 1 are configured for SM; other SM classes get NaN.
		if (strip.isSm() && winClass == 0) {
			threshold = lsfPsfUtilConfig.getOutlierMeanPsfAbsDiffThresholdSmWc0();
		} else if (strip.isSm() && winClass == 1) {
			threshold = lsfPsfUtilConfig.getOutlierMeanPsfAbsDiffThresholdSmWc1();
		} else if (strip.isAf1()) {
			threshold = lsfPsfUtilConfig.getOutlierMeanPsfAbsDiffThresholdAf1();
		} else if (strip.isAf29()) {
			threshold = lsfPsfUtilConfig.getOutlierMeanPsfAbsDiffThresholdAf29();
		}

		return threshold;
	}

	/**
	 * Threshold for the 1D LSF outlier rejection
	 * 
	 * @param strip Ccd strip
	 * @param winClass Geometric window class
	 * @return A hard threshold value for the maximum acceptable mean absolute difference 
	 * between LSF/PSF model and sources card
	 */
	private double getOutlierMeanLsfAbsDiffThreshold(CCD_STRIP strip, byte winClass) {

		double threshold = Double.NaN;
		// Any AF window class other than 2 uses the Wc1 threshold; non-AF strips get NaN.
		if (strip.isAf() && winClass != 2) {
			threshold = lsfPsfUtilConfig.getOutlierMeanLsfAbsDiffThresholdAfWc1();
		} else if (strip.isAf() && winClass == 2) {
			threshold = lsfPsfUtilConfig.getOutlierMeanLsfAbsDiffThresholdAfWc2();
		} 


		return threshold;
	}

	/**
	 * Prepare 1D LSF model sampling
	 * 
	 * @param calUnit Specific {@link CalibrationUnit} 
	 * @param calibrator Partially configured {@link ELSFCalibrator}
	 * @param swsInfo {@link SwsInfo} object
	 * @return The sampled model
	 * @throws GaiaException
	 */
	private double[][] getModelLsf(CalibrationUnit calUnit, ELSFCalibrator calibrator, 
			SwsInfo swsInfo) throws GaiaException {
		
		long obmt = calibrator.getStripObmt();
		ElsfObservationKey obsKey = CalibratorUtil.getElsfObservationKey(calibrator);
		ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit);
		ELSFSampler alLsf = elsfManager.getAlongScanLSF(solKey, obsKey, obmt);
		
		alLsf.setLocation(calibrator.getAlLocation());

		// Row 0 of the result holds the model samples used for normalisation and the outlier
		// check.
		return alLsf.getModelSamplesAndDerivatives(swsInfo);
	}

	
	/**
	 * Prepare 2D PSF model sampling
	 * 
	 * @param calUnit Specific {@link CalibrationUnit} 
	 * @param calibrator Partially configured {@link ELSFCalibrator}
	 * @param swsInfo {@link SwsInfo} object
	 * @return The sampled model
	 * @throws GaiaException
	 */
	private double[][] getModelPsf(CalibrationUnit calUnit, ELSFCalibrator calibrator, 
			SwsInfo swsInfo) throws GaiaException {

		long obmt = calibrator.getStripObmt();

		ElsfObservationKey obsKey = CalibratorUtil.getElsfObservationKey(calibrator);
		ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit);

		EPSFSampler psf = elsfManager.getPSF(solKey, obsKey, obmt);
		psf.setALLocation(calibrator.getAlLocation());
		psf.setACLocation(calibrator.getAcLocation());

		// Return sample array		
		return psf.getModelSamplesAndDerivatives(swsInfo);
	}

	/**
	 * Computes the normalisation factor to ensure that observed sampling matches library model sampling
	 * 
	 * @param calibrator Partially configured {@link ELSFCalibrator}
	 * @param model Model sampling
	 * @return The normalisation factor
	 */
	private double computeNormalisationCorrection(ELSFCalibrator calibrator, double[] model) {

		double obsSum = 0;
		double modelSum = 0;
		for (int sampleIdx = 0; sampleIdx < calibrator.getSamples().length; sampleIdx++) {

			if (!calibrator.getSampleMask()[sampleIdx]) {
				continue;
			}

			obsSum += calibrator.getSamples()[sampleIdx];
			modelSum += model[sampleIdx];
		}

		// Only unmasked samples enter both sums, so the factor matches the model flux over the
		// valid region. For example, observed valid samples summing to 0.8 against a model sum of
		// 0.96 give a factor of 1.2.
		return modelSum/obsSum;
	}
}
