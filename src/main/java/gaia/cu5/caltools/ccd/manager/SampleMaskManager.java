package gaia.cu5.caltools.ccd.manager;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.processor.SampleMaskProcessor;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Manager handling the creation of the masks for a given observation.
 */
public class SampleMaskManager {

	/**
	 * Logger
	 */
	protected static final Logger logger = LoggerFactory.getLogger(SampleMaskManager.class.getCanonicalName());

	/**
	 * BiasManager
	 */
	private final BiasManager biasManager;

	/**
	 * SampleMaskProcessor
	 */
	private final SampleMaskProcessor sampleMaskProcessor;

	/**
	 * AstroObservationDmUtils
	 */
	private static AstroObservationDmUtils AODMUTILS = DmUtilsFactory.getInstance().getAstroObservationDmUtils();

	/**
	 * PhotoObservationDmUtils
	 */
	private static PhotoObservationDmUtils PODMUTILS = DmUtilsFactory.getInstance().getPhotoObservationDmUtils();

	/**
	 * Health library manager.
	 */
	private final CcdHealthLibManager chManager;

	/**
	 * Saturation library manager.
	 */
	private CcdSaturationLibManager csManager;

	/**
	 * Constructor.
	 * 
	 * @param ccdManager
	 *            The CCD manager
	 * @param biasManager
	 *            The bias manager
	 */
	public SampleMaskManager(final CcdManager ccdManager, final BiasManager biasManager) {
		this.biasManager = biasManager;
		this.sampleMaskProcessor = new SampleMaskProcessor(ccdManager);
		this.chManager = ccdManager.getHealthLibManager();
		// Both the health and saturation managers come from the CCD manager.
		this.csManager = ccdManager.getSatLibManager();
	}

	/**
	 * Constructor.
	 * 
	 * @param chManager
	 *            The health library manager
	 * @param biasManager
	 *            The bias manager
	 */
	public SampleMaskManager(final CcdHealthLibManager chManager, final BiasManager biasManager) {
		this.biasManager = biasManager;
		this.sampleMaskProcessor = new SampleMaskProcessor(chManager);
		// This constructor never sets csManager, so getCsManager returns null for managers built
		// this way.
		this.chManager = chManager;
	}

	/**
	 * Create the observation windows of an {@link AstroObservation}. There is one {@link ObservationWindow} per observed
	 * CCD strip.
	 * <p>
	 * It will fail if the {@link AstroObservation} has an AF CCD strip with non-nominal gates, and so requires
	 * additional gate information via a supplied {@link GateInfoAstro}. In this case,
	 * {@link SampleMaskManager#createObservationWindows(AstroObservation, GateInfoAstro)} must be used instead.
	 * 
	 * @param ao
	 *            The {@link AstroObservation}.
	 * @return The observation windows
	 * @throws GaiaException
	 *             If the {@link AstroObservation} has an AF CCD strip with non-nominal gates, and so requires additional
	 *             gate information via a supplied {@link GateInfoAstro}
	 */
	public List<ObservationWindow> createObservationWindows(final AstroObservation ao) throws GaiaException {
		final List<ObservationWindow> obsWindows = new ArrayList<>();
		// Only AF strips are checked for non-nominal gates. The AF index passed is the strip index
		// minus one, so it is zero-based. The first offending strip throws, and no partial list is
		// returned.
		for (final CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
			// Check that the CCD strip doesn't have complex gates
			if (ccdStrip.isAf()
					&& AODMUTILS.hasAfNonNominalGate(ao, ObsUtil.getStripIndex(ccdStrip) - 1)) {
				throw new GaiaException("Cannot create ObservationWindow for AstroObservation with transitId " + ao.getTransitId()
				+ ". This has a non-nominal gate for " + ccdStrip
				+ " so its GateInfoAstro must be supplied. Consider using the createObservationWindows(AstroObservation ao, GateInfoAstro gateInfo) method.");
			}
			// A null gate info is passed on purpose. The check above guarantees that no AF strip
			// here has a non-nominal gate.
			obsWindows.add(createObservationWindow(ao, ccdStrip, null));
		}
		return obsWindows;
	}

	/**
	 * Create the observation windows of an {@link AstroObservation}. There is one {@link ObservationWindow} per observed
	 * CCD strip.
	 * <p>
	 * Use this method for an {@link AstroObservation} with an AF CCD strip with non-nominal gates.
	 * 
	 * @param ao
	 *            The {@link AstroObservation}.
	 * @param gateInfo
	 *            The {@link GateInfoAstro} or null if only dealing with nominal gates
	 * @return The observation windows
	 * @throws GaiaException
	 *             If an exception occurred when creating the observation windows
	 */
	public List<ObservationWindow> createObservationWindows(final AstroObservation ao, final GateInfoAstro gateInfo) throws GaiaException {
		final List<ObservationWindow> obsWindows = new ArrayList<>();
		for (final CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips(ao)) {
			// Every observed strip is built, including AF strips with non-nominal gates. Those get
			// complex gates only when gateInfo is not null.
			obsWindows.add(createObservationWindow(ao, ccdStrip, gateInfo));
		}
		return obsWindows;
	}

	/**
	 * Create the observation window for a given strip in the {@link AstroObservation}.
	 * 
	 * @param ao
	 *            The {@link AstroObservation}.
	 * @param ccdStrip
	 *            The CCD strip.
	 * @param gateInfo
	 *            The {@link GateInfoAstro} or null if only dealing with nominal gates
	 * @return The observation window
	 * @throws GaiaException
	 *             If an exception occurred when creating the observation window
	 */
	public ObservationWindow createObservationWindow(final AstroObservation ao, final CCD_STRIP ccdStrip, final GateInfoAstro gateInfo)
			throws GaiaException {
		// Get SW details and sample information for this window
		final SwsInfo swsInfo = SwsUtil.getSwsInfo(ao, ccdStrip);
		// The sample starts (left) and lengths (right) are computed once here. They are passed on
		// so the five-argument overload can reuse them.
		final Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao, ccdStrip,
				swsInfo);
		return createObservationWindow(ao, ccdStrip, gateInfo, sampleInfo, swsInfo);
	}

	/**
	 * Create the observation window for a given strip in the {@link AstroObservation}.
	 * 
	 * @param ao
	 *            The {@link AstroObservation}.
	 * @param ccdStrip
	 *            The CCD strip.
	 * @param gateInfo
	 *            The {@link GateInfoAstro} or null if only dealing with nominal gates
	 * @param sampleInfo
	 *            The sample information for this CCD strip
	 * @param swsInfo
	 *            The SW information for this CCD strip
	 * @return The observation window
	 * @throws GaiaException
	 *             If an exception occurred when creating the observation window
	 */
	public ObservationWindow createObservationWindow(final AstroObservation ao, final CCD_STRIP ccdStrip, final GateInfoAstro gateInfo,
			final Pair<short[], byte[]> sampleInfo, final SwsInfo swsInfo) throws GaiaException {
		final long transitId = ao.getTransitId();
		// Get the CCD gate; gate release and non-nominal gate flags only apply to AF observations
		CCD_GATE gate = null;
		boolean hasFirstLineGateRelease = false;
		boolean hasAfNonNominalGate = false;
		if (ccdStrip.isSm()) {
			gate = CCD_GATE.getCcdGate(AODMUTILS.getSmPermanentGate(ao));
		} else {
			// The AF index is zero-based relative to AF1, so AF1 gives 0 and AF2 gives 1. For SM
			// strips, only the permanent gate is read and both gate flags stay false.
			final int afIndex = ccdStrip.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();
			gate = CCD_GATE.getCcdGate(AODMUTILS.getAfCentralSampleGateNumber(ao, afIndex));
			// Get gate release
			hasFirstLineGateRelease = AODMUTILS.hasAfGateRelease(ao, afIndex);
			hasAfNonNominalGate = AODMUTILS.hasAfNonNominalGate(ao, afIndex);
		}
		// Create the actual ObservationWindow object
		final ObservationWindow obsWin = new ObservationWindow();
		obsWin.setAf1Obmt(TransitIdParser.getAf1Obmt(transitId, ao.getResRefTime()));
		obsWin.setCcdGate(gate);
		obsWin.setCcdRow(TransitIdParser.getCcdRowEnum(transitId));
		obsWin.setCcdStrip(ccdStrip);
		obsWin.setNumSwSamplesAC((byte) swsInfo.getAcSamples());
		obsWin.setNumSwSamplesAL((byte) swsInfo.getAlSamples());
		obsWin.setSp1Class(ao.getGClass());
		obsWin.setStripSamples(AstroObservationUtils.getSamples(ao, ccdStrip));
		obsWin.setTransitId(transitId);
		obsWin.setHasFirstLineGateRelease(hasFirstLineGateRelease);
		// The CI flag uses the strip index without the minus-one offset used for the AF gate
		// checks.
		obsWin.setHasCIWithinWindow(AODMUTILS.hasCiInsideWindow(ao,
		                                                        ObsUtil.getStripIndex(ccdStrip)));
		// The stored flag is the negation of hasRegularWindow, so it is true for irregular
		// windows.
		obsWin.setHasIrregularWindow(!BasicObservationUtils.hasRegularWindow(ao, ccdStrip,
		                                                                     swsInfo));
		obsWin.setAlSampleSize(swsInfo.getAlSampleSize());
		obsWin.setAcSampleSize(swsInfo.getAcSampleSize());
		// Get the sample bias
		obsWin.setSampleBias(biasManager.getWindowSampleBiases(ao, ccdStrip));
		// Scale the total detection noise of the device by the sample size of this window
		final Device dev = Device.of(obsWin.getCcdRow(), ccdStrip);
		// Noise scales with the square root of the number of pixels binned into one sample. For
		// example, a device noise of 5 with AL and AC SW sample sizes of 2 and 2 gives 5 * sqrt(4)
		// = 10, which is then multiplied by the prescan gain. The device and AF1 OBMT must already
		// be set on the window, because both are read back from it here.
		final double ronElectron = biasManager.getWindowTotalDetectionNoise(dev, obsWin.getAf1Obmt())
				* Math.sqrt(swsInfo.getAlSwSampleSize() * swsInfo.getAcSwSampleSize());
		// Apply the bias prescan gain
		final double gain = biasManager.getEncapsulatedBiasPrescanManager().getBiasPrescanGain(dev, obsWin.getAf1Obmt());
		obsWin.setReadOutNoise(ronElectron * gain);
		// Add the sample start/lengths
		obsWin.setSampleAcStarts(sampleInfo.getLeft());
		obsWin.setSampleAcLengths(sampleInfo.getRight());
		// If this CCD strip has a non-nominal gate then get and set the info
		if (hasAfNonNominalGate) {
			// With a non-nominal gate but no gate info, the window is returned with hasComplexGate
			// left unset and only the central-sample gate. A warning is logged instead of
			// throwing. This differs from the one-argument createObservationWindows, which refuses
			// such observations up front.
			if (gateInfo == null) {
				logger.warn("AstroObservation with transitId " + transitId
				        + " has a complex gate but null gateInfo supplied, treating as nominal window");
				return obsWin;
			}
			// The complex gates are set only when gate info is present. Otherwise the earlier
			// return leaves the window treated as nominal.
			obsWin.setHasComplexGate(true);
			obsWin.setComplexCcdGates(AstroObservationUtils.getGates(ao, ccdStrip, swsInfo, gateInfo));
		}
		return obsWin;
	}

	/**
	 * Returns the observation mask of the {@link ObservationWindow}
	 * 
	 * @param obsWin
	 *            The {@link ObservationWindow}
	 * @return The observation mask of the {@link ObservationWindow}
	 * @throws GaiaException
	 *             If an exception occurred when getting the window mask
	 */
	public ObservationMasks getObservationMasks(final ObservationWindow obsWin) throws GaiaException {
		// The masks are built by the processor, which uses the health manager supplied at
		// construction.
		return sampleMaskProcessor.prepareObservationMasks(obsWin);
	}

	/**
	 * Create the observation windows of a {@link PhotoObservation}. There is one {@link ObservationWindow} per observed
	 * CCD strip.
	 * <p>
	 * It will fail if the {@link PhotoObservation} has a CCD strip with non-nominal gates, and so requires
	 * additional gate information via a supplied {@link GateInfoPhoto}. In this case,
	 * {@link SampleMaskManager#createObservationWindows(PhotoObservation, GateInfoPhoto)} must be used instead.
	 * 
	 * @param po
	 *            The {@link PhotoObservation}.
	 * @return The observation windows
	 * @throws GaiaException
	 *             If the {@link PhotoObservation} has a CCD strip with non-nominal gates, and so requires additional
	 *             gate information via a supplied {@link GateInfoPhoto}
	 */
	public List<ObservationWindow> createObservationWindows(final PhotoObservation po) throws GaiaException {
		final List<ObservationWindow> obsWindows = new ArrayList<>();
		// BP is handled before RP, so the list order is BP then RP whenever both are present. If
		// both strips are missing, the list is empty. A complex BP gate throws before RP is looked
		// at.
		if (!PODMUTILS.isBpDataMissing(po)) {
			if (PODMUTILS.hasBpComplexGate(po)) {
				throw new GaiaException("Cannot create ObservationWindow for PhotoObservation with transitId "
								+ po.getTransitId()
								+ ". This has a non-nominal gate for BP so its GateInfoPhoto must be supplied. Consider using the createObservationWindows(PhotoObservation po, GateInfoPhoto gateInfo) method.");

			}
			obsWindows.add(createObservationWindow(po, CCD_STRIP.BP, null));
		}
		if (!PODMUTILS.isRpDataMissing(po)) {
			// A complex RP gate throws even when a BP window was already built, and that BP window
			// is discarded.
			if (PODMUTILS.hasRpComplexGate(po)) {
				throw new GaiaException("Cannot create ObservationWindow for PhotoObservation with transitId "
								+ po.getTransitId()
								+ ". This has a non-nominal gate for RP so its GateInfoPhoto must be supplied. Consider using the createObservationWindows(PhotoObservation po, GateInfoPhoto gateInfo) method.");
			}
			obsWindows.add(createObservationWindow(po, CCD_STRIP.RP, null));
		}
		return obsWindows;
	}

	/**
	 * Create the observation windows of a {@link PhotoObservation}. There is one {@link ObservationWindow} per observed
	 * CCD strip.
	 * <p>
	 * Use this method for a {@link PhotoObservation} with a CCD strip with non-nominal gates.
	 * 
	 * @param po
	 *            The {@link PhotoObservation}.
	 * @param gateInfo
	 *            The {@link GateInfoPhoto} or null if only dealing with nominal gates
	 * @return The observation windows
	 * @throws GaiaException
	 *             If an exception occurred when creating the observation windows
	 */
	public List<ObservationWindow> createObservationWindows(final PhotoObservation po, final GateInfoPhoto gateInfo) throws GaiaException {
		final List<ObservationWindow> obsWindows = new ArrayList<>();
		// Strips with missing data are skipped, so the result may hold zero, one or two windows.
		// gateInfo may be null.
		if (!PODMUTILS.isBpDataMissing(po)) {
			obsWindows.add(createObservationWindow(po, CCD_STRIP.BP, gateInfo));
		}
		if (!PODMUTILS.isRpDataMissing(po)) {
			obsWindows.add(createObservationWindow(po, CCD_STRIP.RP, gateInfo));
		}
		return obsWindows;
	}

	/**
	 * Create the observation window for a given strip in the {@link PhotoObservation}.
	 * 
	 * @param po
	 *            The {@link PhotoObservation}.
	 * @param ccdStrip
	 *            The CCD strip.
	 * @param gateInfo
	 *            The {@link GateInfoPhoto} or null if only dealing with nominal gates
	 * @return The observation window
	 * @throws GaiaException
	 *             If an exception occurred when creating the observation window
	 */
	public ObservationWindow createObservationWindow(final PhotoObservation po, final CCD_STRIP ccdStrip, final GateInfoPhoto gateInfo)
			throws GaiaException {
		// Get SW details and sample information for this window
		final SwsInfo swsInfo = ccdStrip.isBp() ? PODMUTILS.getBpSwsInfo(po) : PODMUTILS.getRpSwsInfo(po);
		final Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(po, ccdStrip,
				swsInfo);
		return createObservationWindow(po, ccdStrip, gateInfo, sampleInfo, swsInfo);
	}

	/**
	 * Create the observation window for a given strip in the {@link PhotoObservation}.
	 * 
	 * @param po
	 *            The {@link PhotoObservation}.
	 * @param ccdStrip
	 *            The CCD strip.
	 * @param gateInfo
	 *            The {@link GateInfoPhoto} or null if only dealing with nominal gates
	 * @param sampleInfo
	 *            The sample information for this CCD strip
	 * @param swsInfo
	 *            The SW information for this CCD strip
	 * @return The observation window
	 * @throws GaiaException
	 *             If an exception occurred when creating the observation window
	 */
	public ObservationWindow createObservationWindow(final PhotoObservation po, final CCD_STRIP ccdStrip, final GateInfoPhoto gateInfo,
			final Pair<short[], byte[]> sampleInfo, final SwsInfo swsInfo) throws GaiaException {
		// set some common field
		final long transitId = po.getTransitId();
		// get the correct data for the strip under investigation
		final boolean isRp = ccdStrip.isRp();
		int[] stripSamples = null;
		boolean hasCiInside = false;
		boolean hasFirstLineGateRelease = false;
		// Only RP and BP are distinguished, so every non-RP strip reads the BP samples and flags.
		if (isRp) {
			stripSamples = po.getRpSamples();
			hasCiInside = PODMUTILS.hasRpCiInside(po);
			hasFirstLineGateRelease = PODMUTILS.hasRpGateRelease(po);
		} else {
			stripSamples = po.getBpSamples();
			hasCiInside = PODMUTILS.hasBpCiInside(po);
			hasFirstLineGateRelease = PODMUTILS.hasBpGateRelease(po);
		}
		// Check whether there is a complex gate, i.e. at least one gate differing from the first one
		boolean hasComplexGate = false;
		CCD_GATE[] gates = PhotoObservationUtils.getGates(po, ccdStrip, gateInfo);
		// Reading gates[0] assumes getGates returns at least one gate; an empty array would throw
		// here. The first gate becomes the window's nominal gate. The loop flags a complex gate as
		// soon as any later gate differs from it. For example, {G, G, H} is complex, while {G, G,
		// G} is not.
		CCD_GATE firstGate = gates[0];
		for (int i = 1; i < gates.length; i++) {
			if (gates[i] != firstGate) {
				hasComplexGate = true;
				break;
			}
		}

		// Create the actual ObservationWindow object
		final ObservationWindow obsWin = new ObservationWindow();
		obsWin.setAf1Obmt(TransitIdParser.getAf1Obmt(transitId, po.getResRefTime()));
		// The first gate is stored as the window gate even when the gates differ. The full array
		// is attached only when they differ.
		obsWin.setCcdGate(firstGate);
		obsWin.setCcdRow(TransitIdParser.getCcdRowEnum(transitId));
		obsWin.setCcdStrip(ccdStrip);
		obsWin.setNumSwSamplesAC((byte) swsInfo.getAcSamples());
		obsWin.setNumSwSamplesAL((byte) swsInfo.getAlSamples());
		obsWin.setSp1Class(po.getGClass());
		obsWin.setStripSamples(stripSamples);
		obsWin.setTransitId(transitId);
		obsWin.setHasFirstLineGateRelease(hasFirstLineGateRelease);
		obsWin.setHasCIWithinWindow(hasCiInside);
		obsWin.setHasIrregularWindow(!BasicObservationUtils.hasRegularWindow(po, ccdStrip,
		                                                                     swsInfo));
		obsWin.setAlSampleSize(swsInfo.getAlSampleSize());
		obsWin.setAcSampleSize(swsInfo.getAcSampleSize());
		// Get the sample bias
		obsWin.setSampleBias(biasManager.getWindowSampleBiases(po, ccdStrip));
		// Scale the total detection noise of the device by the sample size of this window
		final Device dev = Device.of(obsWin.getCcdRow(), ccdStrip);
		// The noise scales by sqrt(AL SW sample size * AC SW sample size), as for astro windows.
		// For example, sizes 1 and 4 double the device noise. The row and OBMT are read back from
		// the window, so they must be set before this line.
		final double ronElectron = biasManager.getWindowTotalDetectionNoise(dev, obsWin.getAf1Obmt())
				* Math.sqrt(swsInfo.getAlSwSampleSize() * swsInfo.getAcSwSampleSize());
		// Apply the bias prescan gain
		final double gain = biasManager.getEncapsulatedBiasPrescanManager().getBiasPrescanGain(dev, obsWin.getAf1Obmt());
		obsWin.setReadOutNoise(ronElectron * gain);
		// Add the sample start/lengths
		obsWin.setSampleAcStarts(sampleInfo.getLeft());
		obsWin.setSampleAcLengths(sampleInfo.getRight());
		// If this CCD strip has a non-nominal gate then get and set the info
		if (hasComplexGate) {
			obsWin.setHasComplexGate(true);
			obsWin.setComplexCcdGates(gates);
		}
		return obsWin;
	}

	/**
	 * @return the health library manager
	 */
	public CcdHealthLibManager getChManager() {
		return chManager;
	}

	/**
	 * @return the saturation library manager
	 */
	public CcdSaturationLibManager getCsManager() {
		// This may be null when the manager was built from a CcdHealthLibManager.
		return csManager;
	}

}
