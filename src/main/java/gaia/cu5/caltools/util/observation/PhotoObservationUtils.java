package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoPhoto;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.raw.GateInfoPhotoDmUtils;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.vpu.utils.VpuUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class dedicated to operations on {@link PhotoObservation}.
 *
 *
 */
public class PhotoObservationUtils {

    /** Logger */
    protected final static Logger LOGGER = LoggerFactory.getLogger(PhotoObservationUtils.class);
    
    /**
     * Message fragments shared by the strip-check exceptions below.
     */
    private static final String NOT_SUPPORTED_STRIP = "Not supported strip ";
	private static final String INCORRECT_STRIP = "Incorrect strip ";
	private static final String FOR_PHOTO_OBSERVATIONS = " for PhotoObservations ";
    
    /**
     * the parser/getter
     */
    private static final PhotoObservationDmUtils	DM_PARSER	= DmUtilsFactory.getInstance()
																		.getPhotoObservationDmUtils();
    /**
     * Shared static parsers, obtained once from the factory when the class loads.
     */
    private static final GateInfoPhotoDmUtils		GIPDMUTILS	= DmUtilsFactory.getInstance()
																		.getGateInfoPhotoDmUtils();
    													
    														

    /**
     * Test whether the first window sample is likely to be contaminated by the gate release currently 
     * implemented by the on-board software. This may contaminate the first sample by reducing the 
     * exposure time. The photometry of this sample is therefore to be questioned (even though the window 
     * location may be fine).
     * This case is reported as an irregular gate by the on-board software, which normally signals this 
     * by just swapping the first two samples but not modifying any exposure time to decrease the effect.
     * @param po The window
     * @param ccdStrip BP/RP
     * @return true if the first window sample is likely to be contaminated by the gate release
     */
    @SuppressWarnings("deprecation")
    public static boolean firstWindowSampleIsContaminatedByGateRelease(PhotoObservation po,
                                                                       CCD_STRIP ccdStrip) {
        // Only BP and RP are accepted; every other strip throws.
        if (ccdStrip.isBp()) {
            return DM_PARSER.hasBpGateRelease(po);
        } else if (ccdStrip.isRp()) {
            return DM_PARSER.hasRpGateRelease(po);
        } else {
            throw new CalibrationToolsInvalidDataException(NOT_SUPPORTED_STRIP
                    + ccdStrip);
        }
        
    }
    /**
     * @param po
     * @param ccdStrip
     * @return true if the gate is activated for at least one of the window samples
     */
    public static boolean gateActivatedInWindowSamples(PhotoObservation po,
            CCD_STRIP ccdStrip) {
        if (ccdStrip.isBp()) {
            return DM_PARSER.hasBpGate(po);
        } else if (ccdStrip.isRp()) {
            return DM_PARSER.hasRpGate(po);
        } else {
            throw new CalibrationToolsInvalidDataException(NOT_SUPPORTED_STRIP
                    + ccdStrip);
        }
    }

    /**
    * @param po the given photo window
    * @param ccdStrip the given ccd strip
    * @return true if the gate is complex
    */
    public static boolean gateIsComplex(PhotoObservation po,
            CCD_STRIP ccdStrip) {
        if (ccdStrip.isBp()) {
            return DM_PARSER.hasBpComplexGate(po);
        } else if (ccdStrip.isRp()) {
            return DM_PARSER.hasRpComplexGate(po);
        } else {
            throw new CalibrationToolsInvalidDataException(NOT_SUPPORTED_STRIP
                    + ccdStrip);
        }
    }

    /**
     * @param po the given photo window
     * @param strip the given ccd strip
     * @return the length of the window -- equivalently, the number of samples in the window
     */
    public static int getXpWindowLengths(PhotoObservation po, CCD_STRIP strip) {

        // Throws for strips other than BP or RP through getSwsInfo.
        final SwsInfo swsInfo = getSwsInfo(po, strip);
        final int xpWinLength = swsInfo.getTotalSamples();

        return xpWinLength;
    }
    /**
     * @param po the given observation -- assumed to be a photometry observation from the photometric chain
     * @return if the object constituting the observation is a variable object
     */
    public static boolean isVo(PhotoObservation po) {
        return DM_PARSER.getObjectType(po) == SpObjectType.VS;
    }

    /**
     * @param po a given photometric window
     * @return true if the window is gated
     */
    public static boolean isGated(PhotoObservation po) {
        // Non-short-circuit OR, so both strips are always evaluated.
        return isBpGated(po) | isRpGated(po);
    }
    /**
     * @param po a given photometric window
     * @return true if the RP window is gated
     */
    @SuppressWarnings("deprecation")
    public static boolean isRpGated(PhotoObservation po) {
        // Any of the four sources marks the strip gated; all are evaluated because of the
        // non-short-circuit OR.
        return DM_PARSER.hasRpComplexGate(po)
               | DM_PARSER.hasRpGate(po)
               | DM_PARSER.hasRpGateRelease(po)
               | CCD_GATE.getCcdGate(po.getRpGate()) != CCD_GATE.NOGATE;
    }
    /**
     * @param po a given photometric window
     * @return true if the BP window is gated
     */
    @SuppressWarnings("deprecation")
    public static boolean isBpGated(PhotoObservation po) {
        // Same rule as for RP: complex gate, gate flag, gate release or a non-NOGATE gate field
        // each suffice.
        return DM_PARSER.hasBpComplexGate(po)
               | DM_PARSER.hasBpGate(po)
               | DM_PARSER.hasBpGateRelease(po)
               | CCD_GATE.getCcdGate(po.getBpGate()) != CCD_GATE.NOGATE;
    }

    /**
     * @param po the given observation
     * @param ccdStrip BP/RP
     * @return the shapes of the window
     */
    public static byte[] getShapes(PhotoObservation po, CCD_STRIP ccdStrip) {

        // This buffer is always replaced by the strip's own array or the default branch throws, so
        // its size never reaches the caller.
        byte[] shapes = new byte[15];
        
        switch (ccdStrip) {
            // The returned array is whatever the observation holds, not a copy made here.
            case BP: shapes = po.getBpShape();
            break;
            case RP: shapes = po.getRpShape();
            break;
            default:
                throw new CalibrationToolsInvalidDataException("Observation type " + po.getClass() + "with " + ccdStrip + " cannot be processed!!");
        }
        return shapes;
    }

    /**
     * @param po	the given observation
     * @param ccdStrip BP/RP
     * @return the raw or pseudo extended samples of the window
     */
    public static int[] getSamples(PhotoObservation po, CCD_STRIP ccdStrip) {

        int[] samples;
        switch (ccdStrip) {
            case BP: samples = po.getBpSamples();
            break;
            case RP: samples = po.getRpSamples();
            break;
            default:
                throw new CalibrationToolsInvalidDataException(INCORRECT_STRIP + ccdStrip + FOR_PHOTO_OBSERVATIONS);
        }

        return samples;
    }
    
    /**
     * @param po the given observation
     * @param ccdStrip BP/RP
     * @return SWS info (already decompressed)
     */
    public static SwsInfo getSwsInfo(PhotoObservation po, CCD_STRIP ccdStrip) {

        if (ccdStrip.isBp()) {
        	return DM_PARSER.getBpSwsInfo(po);
        } else if (ccdStrip.isRp()) {
        	return DM_PARSER.getRpSwsInfo(po);
        } else {
            throw new CalibrationToolsInvalidDataException(INCORRECT_STRIP + ccdStrip + FOR_PHOTO_OBSERVATIONS);
        }
    }

    /** 
     * @param po the given observation 
     * @param ccdStrip BP/RP 
     * @return the distance to previous CI or -2^15 if undefined (because the CI flag was not seen yet). 
     */
    public static short getDistToLastCi(PhotoObservation po, 
                                        CCD_STRIP ccdStrip){
        
        if (ccdStrip.isBp()) {
            return po.getDistToLastCiBp();
        } else if (ccdStrip.isRp()) {
            return po.getDistToLastCiRp();
        } else {
            throw new CalibrationToolsInvalidDataException(INCORRECT_STRIP + ccdStrip + FOR_PHOTO_OBSERVATIONS);
        }
    }
    
    /**
     * Get the distance to the last CI assuming a regular CI period. Negative distances
     * are shifted by the given injection period.
     * @param obs the given observation
     * @param ccdStrip BP/RP
     * @param injPeriod the injection period
     * @return the distance to last CI or {@link Short#MIN_VALUE} if undefined (because the CI flag was not seen yet).
     */
    public static int getSimpleDistToLastCi(PhotoObservation obs, CCD_STRIP ccdStrip, int injPeriod) {
        
        final int distToLastCI = PhotoObservationUtils.getDistToLastCi(obs, ccdStrip);
        // The undefined marker is passed on unchanged so callers can still test for
        // Short.MIN_VALUE; it is not wrapped by the period.
        if (distToLastCI == Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        } else {
            // a negative on-board value is wrapped into the injection period
            if (distToLastCI < 0) {return distToLastCI + injPeriod;}
            else {return distToLastCI;}
        }
              
    }
    
    /**
     * Whether the given window has AOCS updates, including complex ones.
     * @param po the given window
     * @param ccdStrip the given strip
     * @return true if AOCS updates occur during this window
     */
    public static boolean hasAocsUpdate(PhotoObservation po, CCD_STRIP ccdStrip) {
        // The XP check comes first so the ternary below may treat every non-BP strip as RP.
        if (!ccdStrip.isXp()) {
            throw new CalibrationToolsInvalidDataException("Strip not supported! " + ccdStrip);
        }
        // Simple and complex AOCS updates both count.
        return ccdStrip.isBp() ?
                DM_PARSER.hasBpAocsUpdate(po) || DM_PARSER.hasBpComplexAocsUpdate(po) :
                DM_PARSER.hasRpAocsUpdate(po) || DM_PARSER.hasRpComplexAocsUpdate(po);
    }
    
    /**
     * @return the parser/getter
     */
    public static PhotoObservationDmUtils getGTDmUtils() {
        return DM_PARSER;
    }
    
    /**
     * @param po
     * @param ccdStrip
     * @return <li>CCD_Gate</li>The ccd gate is defined as the one applied to the middle of the window
     */
    public static CCD_GATE getCcdGate(PhotoObservation po, CCD_STRIP ccdStrip) {
        CCD_GATE ccdGate = null;
        if (ccdStrip.isBp()) {
            byte[] bpGateMacroSampleMask = DM_PARSER.getBpGateMacroSampleMask(po);
            // Only the middle macro sample decides; for a mask of length 4 that is index 2. An
            // empty mask throws an index exception, and a non-XP strip returns null instead of
            // throwing.
            ccdGate = CCD_GATE.getCcdGate(bpGateMacroSampleMask[bpGateMacroSampleMask.length/2]);
        } else if (ccdStrip.isRp()) {
            byte[] rpGateMacroSampleMask = DM_PARSER.getRpGateMacroSampleMask(po);
            ccdGate = CCD_GATE.getCcdGate(rpGateMacroSampleMask[rpGateMacroSampleMask.length/2]);
        }
        return ccdGate;
    }
    
    /**
     * @param po
     * @param ccdStrip
     * @return <li>CCD_Gate</li>The ccd gate is defined as the one applied to each sample of the window, so it returns an array
     * with one entry per sample of every macro sample.
     */
    public static CCD_GATE[] getCcdGates(PhotoObservation po, CCD_STRIP ccdStrip) {
        CCD_GATE[] ccdGates = null;
        byte[] gateMacroSampleMask;
        int macroSampleSize;
        if (ccdStrip.isBp()) {
            gateMacroSampleMask = DM_PARSER.getBpGateMacroSampleMask(po);
            macroSampleSize = VpuUtils.getMacroSampleSize(INSTRUMENT.BP);
        } else if (ccdStrip.isRp()) {
            gateMacroSampleMask = DM_PARSER.getRpGateMacroSampleMask(po);
            macroSampleSize = VpuUtils.getMacroSampleSize(INSTRUMENT.RP);
        } else {
            throw new CalibrationToolsInvalidDataException("Invalid ccdtrip! " + ccdStrip);
        }
        // Each macro sample's gate is repeated for every sample it holds, e.g. a 3-entry mask with
        // macro size 4 gives 12 gates, indices 0-3 from entry 0.
        ccdGates = new CCD_GATE[gateMacroSampleMask.length * macroSampleSize];
        for (int i = 0; i < gateMacroSampleMask.length; i++) {
            CCD_GATE ccdGateMS = CCD_GATE.getCcdGate(gateMacroSampleMask[i]);
            for (int k = 0; k < macroSampleSize; k++) {
                ccdGates[i * macroSampleSize + k] = ccdGateMS;
            }
        }
        return ccdGates;
    }
    
    /**
     * @param po the given window
     * @param ccdStrip the given strip
     * @return true if at least one sample is missing
     */
    public static boolean hasMissingSamples(PhotoObservation po, CCD_STRIP ccdStrip) {

        if (ccdStrip.isBp()) {
            return DM_PARSER.hasBpZeroSamples(po);
        } else if (ccdStrip.isRp()) {
            return DM_PARSER.hasRpZeroSamples(po);
        } else {
            throw new CalibrationToolsInvalidDataException("Wrong strip! " + ccdStrip);
        }
    }
    /**
     * @param po the given window
     * @param ccdStrip the given strip
     * @return true if the window is truncated
     */
    public static boolean isTruncated(PhotoObservation po, CCD_STRIP ccdStrip) {
        boolean isTruncated;
        if (ccdStrip.isBp()) {
            // Goes through getGTDmUtils, which returns the same shared parser as DM_PARSER.
            isTruncated = getGTDmUtils().isBpTruncated(po);
        }
        else if (ccdStrip.isRp()) {
            isTruncated = getGTDmUtils().isRpTruncated(po);
        }
        else {
            throw new CalibrationToolsInvalidDataException("Wrong strip! " + ccdStrip);
        }
        return isTruncated;
    }
    /**
     * @param po
     * @param ccdStrip
     * @return true if the CI is complex
     */
    public static boolean hasComplexCi(PhotoObservation po, CCD_STRIP ccdStrip) {
        boolean complexCi;
        if (ccdStrip.isBp()) {
            complexCi = getGTDmUtils().hasBpAbnormalCI(po);
        }
        else if (ccdStrip.isRp()) {
            complexCi = getGTDmUtils().hasRpAbnormalCI(po);
        }
        else {
            throw new CalibrationToolsInvalidDataException("Wrong strip! " + ccdStrip);
        }
        return complexCi;
    }
    
    /**
     * @param po
     * @param ccdStrip BP/RP
     * @return true if the window is edge or falls off.
     */
    public static boolean isWindowAtCcdEdge(PhotoObservation po, CCD_STRIP ccdStrip){
        return isWindowAtCcdEdge(po, ccdStrip, getSwsInfo(po, ccdStrip));
    }

    /**
     * @param po
     * @param ccdStrip BP/RP
     * @param swsInfo
     * @return true if the window is edge or falls off.
     */
    public static boolean isWindowAtCcdEdge(final PhotoObservation po, final CCD_STRIP ccdStrip,
                                            final SwsInfo swsInfo) {

        final short[] windowAcCoords = BasicObservationUtils.getWindowAcCoords(po, ccdStrip, swsInfo);

        if (hasAocsUpdate(po, ccdStrip)) {
            final byte[] aocsUpdateMask = getAocsUpdateMask(po, ccdStrip);
            for (byte element : aocsUpdateMask) {
                // Each AOCS mask entry is taken as an AC pixel shift of the window; if any shift
                // moves the first AC coordinate below 14 or the last above 1979, the window counts
                // as at the edge even when its unshifted position lies inside.
                if (windowAcCoords[0] + element < 14 || windowAcCoords[1] + element > 1979) {
                    return true;
                }
            }
        }
        // Bounds are inclusive: a window starting exactly at 14 or ending exactly at 1979 is not
        // at the edge.
        return (windowAcCoords[0] < 14) || (windowAcCoords[1] > 1979);
    }
    
    /**
     * @param po
     * @param ccdStrip
     * @return true if the observation is marked as missing
     */
    public static boolean isMissingWindow(PhotoObservation po, CCD_STRIP ccdStrip) {
        if (ccdStrip.isBp()) {
            return DM_PARSER.isBpDataMissing(po);
        }
        else if (ccdStrip.isRp()) {
            return DM_PARSER.isRpDataMissing(po);
        }
        else {
            throw new CalibrationToolsInvalidDataException("Wrong strip! " + ccdStrip);
        }
    }
    
    /**
     * Get the AC window coordinate, computed using the Af1AcCoordinate stored in the transitID
     * @param po
     * @param ccdStrip
     * @return the AC window coordinate
     */
   public static short getAcWinCoordAstrium(PhotoObservation po, CCD_STRIP ccdStrip) {

        // Rejected before any transit ID or SWS parsing is done.
        if (!ccdStrip.isXp()) {
            throw new CalibrationToolsInvalidDataException(INCORRECT_STRIP + ccdStrip + FOR_PHOTO_OBSERVATIONS);
        }

        final short af1Ac = TransitIdParser.getAf1AcCoord(po.getTransitId());
        final int acWindowSize = getSwsInfo(po, ccdStrip).getAcAcquiredPixels();
        final short codedAcWinCoord;
        if (ccdStrip.isBp()) {
            codedAcWinCoord = po.getBpAcWinCoord();
        } else {
            codedAcWinCoord = po.getRpAcWinCoord();
        }
        // Coded value of the AC window coord with respect to AF1 pixel coordinate.
        short decodedAcWinCoordOffset = Short.MIN_VALUE;
        // For G class 0 the coded coordinate is shifted up by half the acquired AC size, otherwise
        // down by half and up one. Example with 12 acquired pixels and coded value 100: class 0
        // gives 106, other classes give 95.
        if (po.getGClass() == 0) {
            decodedAcWinCoordOffset = (short) (codedAcWinCoord + acWindowSize/2);
        } else {
            decodedAcWinCoordOffset = (short) (codedAcWinCoord - acWindowSize/2 + 1);
        }
        // adding the Af1AcCoord
        final short windowAcCoord = (short) (decodedAcWinCoordOffset + af1Ac);

        return windowAcCoord;
    }
   
   /**
    * @param po
    * @param ccdStrip
    * @return the AC window coordinate. For detail, see the OB doc for the definition.
    */
   public static short getAcWinCoord(PhotoObservation po, CCD_STRIP ccdStrip) {

       if (ccdStrip.isBp()) {
           return  DM_PARSER.getBpAcWinCoord(po);
       } else if (ccdStrip.isRp()) {
           return DM_PARSER.getRpAcWinCoord(po);
       } else {
           throw new CalibrationToolsInvalidDataException(INCORRECT_STRIP + ccdStrip + FOR_PHOTO_OBSERVATIONS);
       }
   }
   
   /**
   * @param po
   * @param ccdStrip
   * @return true if the shape of the given strip has irregular shape
   */
  public static boolean hasIrregularShape(PhotoObservation po, CCD_STRIP ccdStrip) {
      // No strip check here: every non-BP strip, including SM or AF, returns the RP flag.
      if (ccdStrip.isBp()) {
          return  DM_PARSER.hasBpIrregularShape(po);
      }
      else {
          return DM_PARSER.hasRpIrregularShape(po);
      }
  }
  
  /**
    * Get the AocsMacroSampleMask of the given strip
    * @param bo the observation
    * @param ccdStrip the given strip
    * @return the Aocs-macrosample mask, as defined in PhotoObservation. 
    *
    * An application of this, for example, would be to retrieve the corresponding transformation
    * and apply it to the CCD coordinates of a window.
    */
   public static byte[] getAocsUpdateMask(PhotoObservation bo,
                                          final CCD_STRIP ccdStrip) {
       // As above, every non-BP strip is served the RP mask.
       if (ccdStrip.isBp()) {
           return DM_PARSER.getBpAocsUpdateMacroSampleMask(bo);
       } else {
           return DM_PARSER.getRpAocsUpdateMacroSampleMask(bo);
       }
   }

   
   /**
    * Procedure getting the gates of the acquired samples. It handles the case of the different {@link CCD_STRIP} and the complex gate.
    * @param po the observation
    * @param ccdStrip the given strip
    * @param lGateinfo the extra info that must be provided if the window contains a complex gate information
    * @return the gate of each sample
    */
   public static CCD_GATE[]	getGates( final PhotoObservation po, final CCD_STRIP ccdStrip, final GateInfoPhoto lGateinfo ) {

		byte[]	gateNums			= null;
		boolean	gateInfoRequired	= false;
		// Any strip that is not BP is read as RP, so SM or AF input silently yields RP gates.
		if( ccdStrip.isBp() ) {
			gateNums = DM_PARSER.getBpGateSampleMask( po );
			gateInfoRequired = DM_PARSER.hasBpComplexGate( po );
		} else {
			gateNums = DM_PARSER.getRpGateSampleMask( po );
			gateInfoRequired = DM_PARSER.hasRpComplexGate( po );
		}

		// A complex gate means the per-sample mask on the observation is incomplete; the mask from
		// the GateInfoPhoto replaces it. With no gate info the observation's own mask is kept and
		// only a warning is logged.
		if( gateInfoRequired ) {
			if( lGateinfo == null ) {
				LOGGER.warn( "PhotoObservation with transitId " + po.getTransitId() + " has " + ccdStrip + " complex gate but null gateInfo supplied, treating as nominal window" );
			} else {
				if( ccdStrip.isBp() ) {
					gateNums = GIPDMUTILS.getBpGateSampleMask( lGateinfo );
				} else {
					gateNums = GIPDMUTILS.getRpGateSampleMask( lGateinfo );
				}
			}
		}

		final CCD_GATE[] gates = new CCD_GATE[ gateNums.length ];
		for( int i = 0; i < gates.length; i++ ) {
			gates[ i ] = CCD_GATE.getCcdGate( gateNums[ i ] );
		}
		return gates;
	}
}
