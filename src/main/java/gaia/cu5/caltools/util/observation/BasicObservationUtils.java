package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.satellite.telemetry.WindowTruncation;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Generic utility methods for working on BasicObservations. It harmonizes API
 * between {@link AstroObservation}, {@link PhotoObservation} and {@link ObjectLogAFXP}.
 * 
 */
public final class BasicObservationUtils {

	/**
	 * Logger for this class
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(BasicObservationUtils.class);

	private static final String UNSUPPORTED_BASIC_OBSERVATION = "Unsupported Basic Observation! ";

	private static final String CANNOT_BE_PROCESSED = " cannot be processed!!";
	
	private static final String OBSERVATION_TYPE = "Observation type ";
	
	/** Allows dataset specific SW information when available to be retrieved */
	private static AstroObservationDmUtils GTAODMUTIL = AstroObservationUtils
			.getGTDmUtils();

	/**
	 * It returns an {@link SwsInfo} depending on the type of
	 * {@link BasicObservation} and the {@link CCD_STRIP} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static SwsInfo getSwsInfo(final BasicObservation bo, final CCD_STRIP ccdStrip) {

		// The order of the instanceof checks only decides which helper serves a type; a null
		// observation throws NullPointerException from bo.getClass() in the final branch.
		if (bo instanceof AstroObservation) {
			return AstroObservationUtils.getSwsInfo((AstroObservation)bo, ccdStrip);
		} else if (bo instanceof PhotoObservation) {
			return PhotoObservationUtils.getSwsInfo((PhotoObservation)bo, ccdStrip);
		} else if (bo instanceof ObjectLogAFXP) {
			try {
				return ObjectLogAFXPUtils.getSwsInfo((ObjectLogAFXP)bo, ccdStrip);
			} catch (GaiaException e) {
				throw new CalibrationToolsInvalidDataException("Could not get an ObjectLog SwsInfo!", e);
			}
		} else if (bo instanceof AstroElementary) {
			try {
				return SwsUtil.getSwsInfo((AstroElementary) bo, ccdStrip);
			} catch (GaiaException e) {
				throw new CalibrationToolsInvalidDataException("Could not get an AstroElementary SwsInfo!", e);
			}
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}

	/**
	 * It returns the reference time used for resource management according to
	 * the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @return
	 */
	public static int getResRefTime(final BasicObservation bo) {
		// ObjectLogAFXP is supported here but AstroElementary is not, unlike getSwsInfo.
		if (bo instanceof AstroObservation) {
			return ((AstroObservation) bo).getResRefTime();
		} else if (bo instanceof PhotoObservation) {
			return ((PhotoObservation) bo).getResRefTime();
		} else if (bo instanceof ObjectLogAFXP) {
			return ((ObjectLogAFXP) bo).getResRefTime();
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}

	/**
	 * These are the coordinates of the leading TDI of the first sample and the
	 * trailing TDI of the last sample considering the whole window (all the
	 * samples).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param samplingStrategy
	 * @return
	 * @throws GaiaException
	 */
	public static long[] getWindowAlCoords(final BasicObservation bo,
			final CCD_STRIP ccdStrip, final SamplingStrategy samplingStrategy)
			throws GaiaException {

		final SwsInfo swsInfo = getSwsInfo(bo, ccdStrip);

		return getWindowAlCoords(bo, ccdStrip, samplingStrategy, swsInfo);
	}

	/**
	 * These are the coordinates of the leading TDI of the first sample and the
	 * trailing TDI of the last sample considering the whole window (all the
	 * samples).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param samplingStrategy
	 * @param swsInfo
	 * @return
	 * @throws GaiaException
	 */
	public static long[] getWindowAlCoords(final BasicObservation bo,
			final CCD_STRIP ccdStrip, final SamplingStrategy samplingStrategy,
			final SwsInfo swsInfo) throws GaiaException {

		// The transit ID, resource reference time and GClass are read up front, so a type that
		// getResRefTime rejects, such as AstroElementary, fails here even on the SM path.
		final long transitid = bo.getTransitId();
		final long resRefTime = getResRefTime(bo);
		final byte sp1Class = getGClass(bo);

		if (ccdStrip.isSm() && bo instanceof AstroObservation) {

			// For SM astrometric windows the start TDI is taken from the SM window OBMT converted
			// to TDIs, moved back by one AL sample less one TDI, and the end lies alPixels - 1
			// TDIs later, so both ends are inclusive.
			long winStartTdi1 = GTAODMUTIL.getSmAlWinCoordObmt(
					(AstroObservation) bo) / TimeUtil.TDI_TO_NANOSEC - swsInfo.getAlSampleSize() + 1;
			long winEndTdi1 = winStartTdi1 + swsInfo.getAlPixels() - 1;

			return new long[] { winStartTdi1, winEndTdi1 };

		} else {

			final boolean isWideWindow = hasWideWindow(bo, ccdStrip);

			// Only photometric observations carry an XP offset; every other type passes 0.
			final byte offset = bo instanceof PhotoObservation
					? ((PhotoObservation) bo).getXpOffset()
					: 0;

			long[] coords = ObservationUtils.getWindowAlcoords(ccdStrip,
					samplingStrategy, transitid, resRefTime, offset,
					isWideWindow, sp1Class, swsInfo);

			// NOTE: for AF strips, due to the first and last samples being
			// discarded when centre-of-window samples are not acquired,
			// this window location (what AF prescan samples will be
			// acquired in) is biased to lower the acquisition Tdis.
			// Shift the window so that the samples which _will_ be acquired are
			// in the middle of the window. This will prevent prescan samples
			// from falling into the imaging area.
			if (swsInfo.getAlAcquiredPixels() != swsInfo.getAlPixels()
					&& ccdStrip.isAf()) {
				// Non-astrometric observations get a centring of 3, which makes the shift below
				// zero and leaves the window unmoved.
				final int afCentering = bo instanceof AstroObservation
						? AstroObservationUtils.getAfCentering(
								(AstroObservation) bo, ccdStrip) : 3;

				// The shift is the AF centring minus 3, so a centring of 5 moves both ends 2 TDIs
				// later and a centring of 1 moves them 2 TDIs earlier.
				final int afCentringOffset = afCentering - 3;
				coords[0] += afCentringOffset;
				coords[1] += afCentringOffset;
			}

			return coords;
		}
	}

	/**
	 * These are the coordinates of the leading pixel of the first sample and
	 * the trailing pixel of the last sample considering the whole window (all
	 * the samples).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static short[] getWindowAcCoords(final BasicObservation bo,
			final CCD_STRIP ccdStrip) {

		final SwsInfo swsInfo = getSwsInfo(bo, ccdStrip);

		return getWindowAcCoords(bo, ccdStrip, swsInfo);
	}

	/**
	 * These are the coordinates of the leading pixel of the first sample and
	 * the trailing pixel of the last sample considering the whole window (all
	 * the samples).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param swsInfo
	 * @return Array with the start and end AC coordinates (inclusive) of the full window
	 */
	public static short[] getWindowAcCoords(final BasicObservation bo,
			final CCD_STRIP ccdStrip, final SwsInfo swsInfo) {
		
		final int acRef = getWindowAcCenter(bo, ccdStrip);

		final short[] acCoords = ObservationUtils.getWindowAcqAcCoords(swsInfo,
				acRef);

		return acCoords;
	}

	/**
	 * Returns the AC coordinates of the effective start (inclusive) and end
	 * (inclusive) of every AL sample in the window, determining the full-size
	 * window position from the given {@link BasicObservation} for the given
	 * {@link CCD_STRIP}. {@link Short#MIN_VALUE} is set for both the start and
	 * end of the window when a sample has been erased.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param swsInfo
	 * @return Array giving the start and end AC coordinates (both inclusive) for every
	 *         sample's window shape and TDI acquisition. Samples with no
	 *         acquired pixels will have their start and end coordinates both
	 *         set to {@link Short#MIN_VALUE}.
	 */
	public static short[][] getTransmittedWindowAcShape(final BasicObservation bo,
			final CCD_STRIP ccdStrip, final SwsInfo swsInfo) {

		if (ccdStrip.isRp()) {
			try {
				// The cast assumes an RP strip always comes with a PhotoObservation; any other
				// type fails here with a ClassCastException.
				if (VpuUtils.needsFullRpAcShifts((PhotoObservation)bo)) {
					// This is only a warning; the window is still built from the observation
					// alone, and a failure to check is ignored without logging.
					LOGGER.warn("RP window for TransitId " + bo.getTransitId() +
							" cannot be reconstructed from the PhotoObservation alone as the " +
							"absolute AC shift values are required. " +
							"The window returned may be incorrect.");
				}
			} catch (GaiaException e) {
				// Do nothing, all OK
			}
		}
		
		final int numAlSamples = swsInfo.getAlSamples();

		final short[] fullWindowAcCoords = getWindowAcCoords(bo, ccdStrip, swsInfo);
		final short fullWindowAcStart = fullWindowAcCoords[0];
		
		final short[][] windowAcShape = new short[numAlSamples][2];

		// Only irregular windows go through the truncation, AOCS and CCD edge steps below; the
		// order of those steps matters because edge trimming must see the shifted coordinates.
		if (hasRegularWindow(bo, ccdStrip, swsInfo)) {

			// Regular windows: every sample has the same AC extent

			final int firstSampleAcOffset = SwsUtil.getFirstSampleAcOffset(swsInfo);
			final int actualAcPixels = SwsUtil.getActualAcPixels(swsInfo);

			for (int alIdx=0; alIdx<windowAcShape.length; alIdx++) {
				// All samples share one AC extent, so the same start and end are written for every
				// AL sample; for example a full window start of 100, a first sample offset of 2
				// and 12 actual AC pixels give 102 to 113 for each sample.
				windowAcShape[alIdx][0] = (short) (fullWindowAcStart + firstSampleAcOffset);
				windowAcShape[alIdx][1] = (short) (windowAcShape[alIdx][0] + actualAcPixels - 1);
			}
		} else {

			// One macro sample groups several AL samples that share one shape code and one AOCS
			// shift.
			final int macroSampleSize = swsInfo.getMacroSampleSize();
			final short fullWindowAcEnd = fullWindowAcCoords[1];

			final byte[] shapeAf = getShapes(bo, ccdStrip);

			if (shapeAf != null &&
					// Special case for SM strips
					!ccdStrip.isSm() &&
					// Special case for AF1. Note that though AF1 has a shapeAf field, this does not necessarily
					// correspond to truncated window samples. In effect, it lists the expected centre-of-window
					// samples for AF1 (0x7f/-1 means "acquired" and 0 means : "not acquired").
					// However, when AF1 is centre-of-window this array is full of 0s (not-acquired). This can make it
					// look like the window has been truncated completely.
					// So check we are not using AF1 to avoid such dubious results.
					!ccdStrip.isAf1()) {
				
				// This is a truncated (AF or BP) window, so check for erased and truncated samples
				
				final int[] stripSamples = getSamples(bo, ccdStrip);
				
				for (int alIdx=0; alIdx<numAlSamples; alIdx++) {

					// Erased samples, and samples the strip's sample array reports as zero, are
					// marked with Short.MIN_VALUE at both ends, the sentinel every later step
					// checks before it touches a slice.
					if (WindowTruncation.isErasedSample(shapeAf[alIdx / macroSampleSize]) ||
							stripSamples[alIdx] == 0) {

						windowAcShape[alIdx][0] = Short.MIN_VALUE;
						windowAcShape[alIdx][1] = Short.MIN_VALUE;
					} else {

						// Get window start offset and length, and hence index of the end
						// of the window slice as an offset from the start of the full
						// (transmission) window.

						final byte[] sampleShape = WindowTruncation
								.decodeTruncatedSample(shapeAf[alIdx / macroSampleSize]);

						final byte offset = sampleShape[0];
						final byte length = sampleShape[1];

						// Set window shape (AC start and end coordinates)

						windowAcShape[alIdx][0] = (short) (fullWindowAcStart + offset);
						// The end is inclusive, so a decoded offset of 2 and length of 6 on a
						// window starting at AC 100 gives a slice from 102 to 107.
						windowAcShape[alIdx][1] = (short) (windowAcShape[alIdx][0] + length - 1);
					}
				}
			} else {
				
				// Full window so nothing to subtract from full window shape
				
				for (int i = 0; i < numAlSamples; i++) {

					// An untruncated window, including any SM or AF1 window, starts with the full
					// window extent for every sample before the AOCS and edge steps adjust it.
					windowAcShape[i][0] = fullWindowAcStart;
					windowAcShape[i][1] = fullWindowAcEnd;
				}
			}
			
			// Adjust window shapes for AOCS updates

			if (hasAocsUpdate(bo, ccdStrip)) {

				final byte[] aocsUpdateMask = getAocsUpdateMask(bo, ccdStrip);

				for (int alIdx=0; alIdx<numAlSamples; alIdx++) {
					// Sentinel slices are skipped; adding the AOCS shift to Short.MIN_VALUE would
					// turn it into an ordinary coordinate and bring an erased sample back.
					if (windowAcShape[alIdx][0] != Short.MIN_VALUE) {
						
						// The AOCS mask also holds one AC shift per macro sample, indexed the same
						// way as the shapes.
						final byte aocsUpdate = aocsUpdateMask[alIdx / macroSampleSize];

						windowAcShape[alIdx][0] += aocsUpdate;
						windowAcShape[alIdx][1] += aocsUpdate;
					}
				}
			}
			
			// Trim any samples which now fall outside the acquired/imaging
			// area of the CCD.
			// This has to be done after trimming erased/truncated samples and
			// AOCS adjusting.
			
			if (isWindowAtCcdEdge(bo, ccdStrip, swsInfo)) {

				for (int alIdx=0; alIdx<numAlSamples; alIdx++) {

					// Don't need to worry about truncation while trimming
					// window slices, as the truncation has already been
					// applied as part of the above
					
					final short sliceAcStart = windowAcShape[alIdx][0];
					// Both ends are captured before either is overwritten, because the start is
					// clamped first and the end must still be clamped from the value it had
					// before.
					final short sliceAcEnd = windowAcShape[alIdx][1];

					// Ignore any windows which have been fully erased
					
					if (windowAcShape[alIdx][0] != Short.MIN_VALUE) {

						// Completely reject any samples which have started transmission
						// off the edge of the CCD.
						// This means any regular AF samples which would have a prescan
						// on CCD if they had started transmission. 
						
						if (windowAcShape[alIdx][1] < 14 ||
								windowAcShape[alIdx][0] > 1979) {
							
							// Fully off the edge so suppress completely.
							// Note that it is not possible for windows to "move"
							// and become truncated.
							
							windowAcShape[alIdx][0] = Short.MIN_VALUE;
							// A slice ending before AC 14 or starting after AC 1979 has no pixel
							// inside the range kept here, so it is suppressed like an erased
							// sample rather than clamped.
							windowAcShape[alIdx][1] = Short.MIN_VALUE;
						} else {

							// Ensure transmitted samples start at a prescan-pixel at the
							// extreme left of the (AC) CCD.
							// Note: windows can "move" under AOCS adjustments and still not
							// be truncated.
							// Don't adjust any SM samples as these are only generally at the edge
							// if they extend beyond the other source of data (and hence should be
							// truncated fully)
							
							windowAcShape[alIdx][0] = ccdStrip.isSm() ? sliceAcStart :
								(short) Math.max(sliceAcStart, 14);

							// Cut off any AC pixels which extend past the end of the CCD 
							
							windowAcShape[alIdx][1] = (short) Math.min(
								sliceAcEnd, 1979);
						}
					}
				}
			}
		}

		return windowAcShape;
	}

	/**
	 * It returns the CCD AC coordinate to which a window is expected to be
	 * centered according to the type of {@link BasicObservation} given and the
	 * {@link CCD_STRIP} given (necessary for XPs).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static short getWindowAcCenter(BasicObservation bo, CCD_STRIP ccdStrip) {
		
		if (bo instanceof AstroObservation) {
			
			return AstroObservationUtils.getAcWinCoordAstrium((AstroObservation)bo, ccdStrip);
			
		} else if (bo instanceof PhotoObservation) {
			
			return PhotoObservationUtils.getAcWinCoordAstrium((PhotoObservation)bo, ccdStrip);
			
		} else if (bo instanceof AstroElementary) {
			
			return AstroElementaryUtils.getAcWinCoordAstrium((AstroElementary)bo, ccdStrip);
			
		} else {
			throw new CalibrationToolsInvalidDataException(
					bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}

	/**
	 * It returns the AF1 acquisition time according to the type of
	 * {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @return
	 */
	public static long getAf1AcqObmt(final BasicObservation bo) {

		if (bo instanceof AstroObservation) {

			return TransitIdParser.getAf1Obmt((AstroObservation) bo);
		} else if (bo instanceof PhotoObservation) {
			return TransitIdParser.getAf1Obmt((PhotoObservation) bo);
		} else if (bo instanceof ObjectLogAFXP) {
			return ObjectLogAFXPUtils.getAf1Obmt((ObjectLogAFXP) bo);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}

	/**
	 * It returns the sample shapes array for the different window samples
	 * according to the type of {@link BasicObservation} given and the
	 * {@link CCD_STRIP} given (necessary for XPs).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return 0x7f means that the sample is actually transmitted as is, else it
	 *         is erased. For AF29 window, shiftAF is actually bit 3 of
	 *         shape_AF_ samples 0 and 1 of the first parameter but is
	 *         transparent for this implementation.
	 */
	public static byte[] getShapes(BasicObservation bo, CCD_STRIP ccdStrip) {

		if (ccdStrip.isSmOrAf()) {

			if (bo instanceof AstroObservation) {

				// In the SM and AF branch only AF29 astrometric windows return shapes; other SM or
				// AF strips give null, which callers treat as a full window, while a
				// non-astrometric observation on an SM or AF strip falls through to the exception
				// below.
				if (ccdStrip.isAf29()) {
					return ((AstroObservation) bo).getShapeAf();
				} else {
					return null;
				}
			}
		} else if (ccdStrip.isXp()) {

			// The cast assumes XP strips always come with a PhotoObservation.
			return PhotoObservationUtils.getShapes((PhotoObservation) bo, ccdStrip);
		}
		
		throw new CalibrationToolsInvalidDataException(
				OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
	}

	/**
	 * It returns the Samples array for the different window samples according
	 * to the type of {@link BasicObservation} given and the {@link CCD_STRIP}
	 * given (necessary for AF and XPs).
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static int[] getSamples(BasicObservation bo, CCD_STRIP ccdStrip) {

		int[] samples = null;

		if (ccdStrip.isSm() || ccdStrip.isAf()) {
			// The casts assume SM and AF strips come with an AstroObservation and XP strips with a
			// PhotoObservation; a mismatch throws ClassCastException rather than the data
			// exception.
			samples = AstroObservationUtils.getSamples((AstroObservation) bo, ccdStrip);
		} else if (ccdStrip.isXp()) {
			samples = PhotoObservationUtils.getSamples((PhotoObservation) bo, ccdStrip);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
		return samples;
	}

	/**
	 * It returns the CCD_ROW the proposed {@link BasicObservation} comes from.
	 * 
	 * @param bo
	 * @return
	 */
	public static CCD_ROW getCcdRow(final BasicObservation bo) {

		final long transitId = bo.getTransitId();

		final CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);

		return ccdRow;
	}

	/**
	 * It returns the decoded and CCDROW specific GCLASS from gClass according
	 * to the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static byte getDecodedGClass(BasicObservation bo, CCD_STRIP ccdStrip) {

		byte gClass = getGClass(bo);
		
		byte[] decodedGClassArray;
		try {
			// A GClass that cannot be decoded is rethrown as a data exception without the original
			// cause.
			decodedGClassArray = GClass.decodeGClass(gClass);
		} catch (GaiaException e) {
			throw new CalibrationToolsInvalidDataException(
					"Could not get decoded GCLASS from gClass " + gClass);
		}
		
		INSTRUMENT instrument = INSTRUMENT.getInstrument(getCcdRow(bo), ccdStrip);

		byte decodedGClass;
		// The decoded array holds one class per instrument family: index 0 for SM, 1 for AF and 2
		// for BP and RP; any other instrument is rejected.
		switch (instrument) {
		case SM1:
		case SM2:
			decodedGClass = decodedGClassArray[0];
			break;
		case AF:
			decodedGClass = decodedGClassArray[1];
			break;
		case BP:
		case RP:
			decodedGClass = decodedGClassArray[2];
			break;
		default:
			throw new CalibrationToolsInvalidDataException(
					UNSUPPORTED_BASIC_OBSERVATION + bo.getClass());
		}

		return decodedGClass;
	}
	
	/**
	 * It returns the GClass according to the type of {@link BasicObservation}
	 * given.
	 * 
	 * @param bo
	 * @return GClass
	 */
	public static byte getGClass(final BasicObservation bo) {

		if (bo instanceof AstroObservation) {
			return ((AstroObservation) bo).getGClass();
		} else if (bo instanceof PhotoObservation) {
			return ((PhotoObservation) bo).getGClass();
		} else if (bo instanceof ObjectLogAFXP) {
			return ((ObjectLogAFXP) bo).getGClass();
		} else if (bo instanceof AstroElementary) {
			return ((AstroElementary) bo).getGClass();
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}

	/**
	 * It returns {@code true} when the window is a wide window according to
	 * the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static boolean hasWideWindow(BasicObservation bo, CCD_STRIP ccdStrip) {

		boolean hasWideWindow;

		if (bo instanceof AstroObservation) {

			hasWideWindow = AstroObservationUtils.isWideWindow((AstroObservation)bo, ccdStrip);

		} else if (bo instanceof PhotoObservation) {

			// Photometric windows are always treated as wide, with no per-observation check.
			hasWideWindow = true;

		} else if (bo instanceof AstroElementary) {
			
			hasWideWindow = AstroElementaryUtils.isWideWindow((AstroElementary)bo, ccdStrip);

		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}

		return hasWideWindow;
	}

	/**
	 * Indicates that the window is at the edge of the CCD according to the type
	 * of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param swsInfo
	 * @return
	 */
	public static boolean isWindowAtCcdEdge(BasicObservation bo, CCD_STRIP ccdStrip,
			SwsInfo swsInfo) {

		boolean atEdgeWindow;

		if (bo instanceof AstroObservation) {

			atEdgeWindow = AstroObservationUtils.isWindowAtCcdEdge((AstroObservation)bo, ccdStrip,
					swsInfo);

		} else if (bo instanceof PhotoObservation) {

			atEdgeWindow = PhotoObservationUtils.isWindowAtCcdEdge((PhotoObservation)bo, ccdStrip, 
					swsInfo);

		} else if (bo instanceof AstroElementary) {

			atEdgeWindow = AstroElementaryUtils.isWindowAtCcdEdge((AstroElementary)bo, ccdStrip, 
					swsInfo);

		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}

		return atEdgeWindow;
	}

	/**
	 * It creates and returns a {@link Device} object from the {@link CCD_ROW}
	 * information in the {@link BasicObservation} transitId and from the
	 * {@link CCD_STRIP}.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param swsInfo
	 * @return
	 */
	public static Device getDevice(final BasicObservation bo, final CCD_STRIP ccdStrip,
			final SwsInfo swsInfo) {

		final CCD_ROW ccdRow = BasicObservationUtils.getCcdRow(bo);

		return Device.of(ccdRow, ccdStrip);
	}

	/**
	 * It returns the {@link CCD_GATE} information from the
	 * {@link BasicObservation} and the {@link CCD_STRIP}  information.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static CCD_GATE getGate(BasicObservation bo, CCD_STRIP ccdStrip) {

		CCD_GATE ccdGate;

		if (bo instanceof AstroObservation) {

			ccdGate = AstroObservationUtils.getCcdGate((AstroObservation)bo, ccdStrip);

		} else if (bo instanceof PhotoObservation) {

			ccdGate = PhotoObservationUtils.getCcdGate((PhotoObservation)bo, ccdStrip);

		} else if (bo instanceof AstroElementary) {

			ccdGate = AstroElementaryUtils.getCcdGate((AstroElementary)bo, ccdStrip);

		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}

		return ccdGate;
	}

	/**
	 * It returns the (AC coordinate) distance to last CI in window according to
	 * the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static short getDistToLastCi(final BasicObservation bo, final CCD_STRIP ccdStrip) {

		short distToLastCi;

		if (bo instanceof AstroObservation) {
			distToLastCi = AstroObservationUtils.getDistToLastCi((AstroObservation)bo, ccdStrip);
		} else if (bo instanceof PhotoObservation) {
			distToLastCi = PhotoObservationUtils.getDistToLastCi((PhotoObservation)bo, ccdStrip);
		} else if (bo instanceof AstroElementary) {
			distToLastCi = AstroElementaryUtils.getDistToLastCi((AstroElementary)bo, ccdStrip);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}

		return distToLastCi;
	}

	/**
	 * This utility method defines whether the window is regular or irregular
	 * except when flagged by AOCS telemetries as potentially irregular if it is
	 * a Sky Mapper window or an Astrometric Field window. It is useful when
	 * reconstructing a window. Possible conflicts detected are on the real
	 * window shape according to the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static boolean hasRegularWindow(final BasicObservation bo, final CCD_STRIP ccdStrip) {

		if (bo instanceof AstroObservation) {
			return hasRegularWindow((AstroObservation) bo, ccdStrip);
		} else if (bo instanceof PhotoObservation) {
			// The SwsInfo is looked up again here, so the overload taking a SwsInfo avoids a
			// second lookup when the caller already has one.
			return hasRegularWindow((PhotoObservation) bo, ccdStrip,
					PhotoObservationUtils.getSwsInfo((PhotoObservation) bo, ccdStrip));
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}

	/**
	 * This utility method defines whether the window is regular or irregular
	 * except when flagged by AOCS telemetries as potentially irregular if it is
	 * a Sky Mapper window or an Astrometric Field window. It is useful when
	 * reconstructing a window. Possible conflicts detected are on the real
	 * window shape according to the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param swsInfo
	 * 
	 * @return
	 */
	public static boolean hasRegularWindow(final BasicObservation bo,
			final CCD_STRIP ccdStrip,
			final SwsInfo swsInfo) {

		if (bo instanceof AstroObservation) {
			return hasRegularWindow((AstroObservation)bo, ccdStrip, swsInfo);
		} else if (bo instanceof PhotoObservation) {
			return hasRegularWindow((PhotoObservation)bo, ccdStrip, swsInfo);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}	

	/**
	 * This utility method defines whether the given AstroObservation window
	 * is regular or irregular for the given CCD strip
	 * 
	 * @param ao
	 * @param ccdStrip
	 * 
	 * @return {@code true} if the AstroObservation is a regular window
	 * 
	 */
	public static boolean hasRegularWindow(final AstroObservation ao,
			final CCD_STRIP ccdStrip) {

		final SwsInfo sws = AstroObservationUtils.getSwsInfo(ao, ccdStrip);

		return hasRegularWindow(ao, ccdStrip, sws);
	}
	
	/**
	 * This utility method defines whether the given AstroObservation window
	 * is regular or irregular for the given CCD strip
	 * 
	 * @param ao
	 * @param ccdStrip
	 * @param sws
	 * 
	 * @return {@code true} if the AstroObservation is a regular window
	 * 
	 */
	public static boolean hasRegularWindow(final AstroObservation ao,
			final CCD_STRIP ccdStrip, final SwsInfo sws) {

		final boolean hasIntraFieldConflict = AstroObservationUtils.hasIrregularShape(ao);

		final boolean hasInterFieldConflict = AstroObservationUtils.hasMissingSamples(ao, ccdStrip);

		final boolean hasAOCSUpdate = AstroObservationUtils.hasAocsUpdate(ao, ccdStrip);
		
		final boolean atCcdEdge = AstroObservationUtils.isWindowAtCcdEdge(ao, ccdStrip, sws);
		
		// A window is regular only when none of the four conditions holds; any single conflict,
		// AOCS shift or edge position makes it irregular.
		if (!hasIntraFieldConflict && !hasInterFieldConflict &&
				!hasAOCSUpdate && !atCcdEdge) {
			return true;
		} else {
			return false;
		}
	}		

	/**
	 * This utility method defines whether the given PhotoObservation window
	 * is regular or irregular for the given CCD strip
	 * 
	 * @param po
	 * @param ccdStrip
	 * @param sws
	 * 
	 * @return {@code true} if the PhotoObservation is a regular window
	 */
	public static boolean hasRegularWindow(final PhotoObservation po,
			final CCD_STRIP ccdStrip, final SwsInfo sws) {

		final boolean hasIntraFieldConflict = PhotoObservationUtils.hasIrregularShape(po, ccdStrip);

		final boolean hasInterFieldConflict = PhotoObservationUtils.hasMissingSamples(po, ccdStrip);

		final boolean hasAOCSUpdate = PhotoObservationUtils.hasAocsUpdate(po, ccdStrip);

		final boolean atCcdEdge = PhotoObservationUtils.isWindowAtCcdEdge(po, ccdStrip, sws);
		
		if (!hasIntraFieldConflict && !hasInterFieldConflict &&
				!hasAOCSUpdate && !atCcdEdge) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates if the data has a correction for Attitude and Orbit Control
	 * System (AOCS) error according to the type of {@link BasicObservation}
	 * given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static boolean hasAocsUpdate(BasicObservation bo, CCD_STRIP ccdStrip) {

		boolean aocsUpdate;

		if (bo instanceof AstroObservation) {
			aocsUpdate = AstroObservationUtils.hasAocsUpdate((AstroObservation) bo, ccdStrip);
		} else if (bo instanceof PhotoObservation) {
			aocsUpdate = PhotoObservationUtils.hasAocsUpdate((PhotoObservation) bo, ccdStrip);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}

		return aocsUpdate;
	}

	/**
	 * It returns the AOCS update mask (the AC shift applied to each macro
	 * sample) according to the type of {@link BasicObservation} given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static byte[] getAocsUpdateMask(final BasicObservation bo,
			final CCD_STRIP ccdStrip) {

		byte[] aocsUpdateMask;
		if (bo instanceof AstroObservation) {
			aocsUpdateMask = AstroObservationUtils.getAocsUpdateMask((AstroObservation) bo,
					ccdStrip);
		} else if (bo instanceof PhotoObservation) {
			aocsUpdateMask = PhotoObservationUtils.getAocsUpdateMask((PhotoObservation) bo,
					ccdStrip);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}

		return aocsUpdateMask;
	}

	/**
	 * Returns information about the samples in the given
	 * {@link BasicObservation} according to the type of {@link BasicObservation}
	 * given.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @param swsInfo
	 * @return Pair of arrays: 1st array gives each sample's AC start coordinate
	 *         ({@link Short#MIN_VALUE} for erased samples).
	 *         The 2nd array gives each sample's AC length in pixels. This
	 *         will be zero for erased samples.
	 */
	public static Pair<short[], byte[]> getSampleInformation(BasicObservation bo,
			CCD_STRIP ccdStrip, SwsInfo swsInfo) {

		final int alSamples = swsInfo.getAlSamples();
		final int acSamples = swsInfo.getAcSamples();
		final int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);

		// Both arrays are sized for every sample, AL times AC; starts default to the erased
		// sentinel and lengths to zero, so anything not set below reads as erased.
		final short[] sampleAcStarts = new short[swsInfo.getTotalSamples()];
		final byte[] sampleAcLengths = new byte[swsInfo.getTotalSamples()];
		
		Arrays.fill(sampleAcStarts, Short.MIN_VALUE);

		if (swsInfo.is1D()) {

			final short[][] actualWindowShape = getTransmittedWindowAcShape(bo, ccdStrip, swsInfo);

			for (int alSampleIndex = 0; alSampleIndex < alSamples; alSampleIndex++) {
				
				final short[] winSliceShape = actualWindowShape[alSampleIndex];

				final short winSliceStart = winSliceShape[0];
				final short winSliceEnd = winSliceShape[1];

				// The cast to byte holds only for slices up to 127 pixels long; for sentinel
				// slices the length is computed but never stored.
				final byte winSliceLength = (byte) (winSliceEnd - winSliceStart + 1);

				// For 1D windows only the AL samples are filled, indexed by AL sample, from the
				// transmitted shape that already includes truncation, AOCS and edge trimming.
				if ((winSliceStart != Short.MIN_VALUE) &&
						(winSliceEnd != Short.MIN_VALUE)) {

					/*
					 * 
					 * With 1D SWS the samples can be erased (or not acquired)
					 * in (possibly non-consecutive) blocks of width 1, 2 or 4 TDIs. So
					 * we need to inspect the actual window shapes to determine
					 * which ACs have been transmitted.
					 */

					sampleAcStarts[alSampleIndex] = winSliceStart;
					sampleAcLengths[alSampleIndex] = winSliceLength;
				}
			}
		} else {

			final short[] fullWindowAcCoords = getWindowAcCoords(bo, ccdStrip, swsInfo);
			final short fullWindowAcStart = fullWindowAcCoords[0];

			final boolean hasAocsUpdate = hasAocsUpdate(bo, ccdStrip);
			final byte[] aocsUpdateMask = hasAocsUpdate ? getAocsUpdateMask(bo, ccdStrip) : null;

			final int macroSampleSize = swsInfo.getMacroSampleSize();

			final boolean windowAtCcdEdge = isWindowAtCcdEdge(bo, ccdStrip, swsInfo);

			int sampleIdx = 0;
			for (int alSampleIndex = 0; alSampleIndex < alSamples; alSampleIndex++) {

				for (int acSampleIndex = 0; acSampleIndex < acSamples; acSampleIndex++) {

					// 2D samples are laid out AL-major: sample index = AL index * acSamples + AC
					// index, so with 3 AC samples of size 6 starting at AC 100, AC sample 2 starts
					// at 112.
					sampleAcStarts[sampleIdx] = (short) (fullWindowAcStart +
							acSampleIndex * acSampleSize);

					sampleAcLengths[sampleIdx] = (byte) acSampleSize;

					// In this loop the start has only just been computed, so it is never the
					// sentinel at this check.
					if (hasAocsUpdate && sampleAcStarts[sampleIdx] != Short.MIN_VALUE) {
						sampleAcStarts[sampleIdx] += aocsUpdateMask[alSampleIndex / macroSampleSize];
					}

					// Trim any samples which now fall outside the acquired/imaging
					// area of the CCD.
					// This has to be done after window truncation if applicable
					// and AOCS adjusting.

					if (windowAtCcdEdge) {

						final short sampleAcStart = sampleAcStarts[sampleIdx];
						final short sampleAcEnd = (short) (sampleAcStarts[sampleIdx] +
								sampleAcLengths[sampleIdx] - 1);

						// Ignore any windows which have been fully erased

						if (sampleAcStart != Short.MIN_VALUE) {

							// Completely reject any samples which have started transmission
							// off the edge of the CCD.
							// This means any regular AF samples which would have a prescan
							// on CCD if they had started transmission. 

							if (sampleAcEnd < 14 ||
									sampleAcStart > 1979) {

								// Fully off the edge so suppress completely.
								// Note that it is not possible for windows to "move"
								// and become truncated.

								sampleAcStarts[sampleIdx] = Short.MIN_VALUE;
								// Suppressed 2D samples get a zero length, matching the erased
								// default.
								sampleAcLengths[sampleIdx] = 0;
							} else {

								// Ensure transmitted samples start at a prescan-pixel at the
								// extreme left of the (AC) CCD.
								// Note: windows can "move" under AOCS adjustments and still not
								// be truncated.
								// Don't adjust any SM samples as these are only generally at the edge
								// if they extend beyond the other source of data (and hence should be
								// truncated fully)

								sampleAcStarts[sampleIdx] = ccdStrip.isSm() ?
										sampleAcStart :
											(short) Math.max(sampleAcStart, 14);

								// The window size and number of TDI remains unchanged.

								sampleAcLengths[sampleIdx] = (byte) acSampleSize;
							}
						}
					}

					// The flat index advances once per AC sample, so it must only be incremented
					// here, after every step for the current sample.
					sampleIdx++;
				}
			}
		}

		// TODO Possibly modify (based on subtracting shape_AF from samples) etc...

		return Pair.of(sampleAcStarts, sampleAcLengths);
	}

	/**
	 * Indicates whether there was an abnormal/"complex" charge injection (CI)
	 * procedure before acquiring the observation window on the detector. Note
	 * that this does <b>not</b> mean that the data needs cratering. Cratering is
	 * indicated by the presence of warm pixels on the acquired data.
	 * 
	 * @param bo
	 * @param ccdStrip
	 * @return
	 */
	public static boolean hasAbnormalInjection(final BasicObservation bo,
			final CCD_STRIP ccdStrip) {

		if (bo instanceof AstroObservation) {

			// SM strips never report abnormal injection for astrometric observations, and this
			// check also keeps getAfIndex from being called on an SM strip.
			if (ccdStrip.isSm()) {
				return false;
			}

			return GTAODMUTIL.hasAfComplexCi((AstroObservation) bo, ccdStrip.getAfIndex());
		} else if (bo instanceof PhotoObservation) {

			return PhotoObservationUtils.hasComplexCi((PhotoObservation) bo, ccdStrip);
		} else {
			throw new CalibrationToolsInvalidDataException(
					OBSERVATION_TYPE + bo.getClass() + CANNOT_BE_PROCESSED);
		}
	}
	
}
