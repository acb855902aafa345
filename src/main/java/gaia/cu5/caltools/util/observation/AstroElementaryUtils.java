package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to retrieve data stored in AstroElementary.
 */
public class AstroElementaryUtils {

    /** Logger */
    protected static Logger LOGGER = LoggerFactory.getLogger(AstroElementaryUtils.class);

    /**
     * Shared parser instance, also handed out by getGTDmUtils().
     */
    private static final AstroElementaryDmUtils DM_PARSER = DmUtilsFactory.getInstance()
        .getAstroElementaryDmUtils();
         
    /** Error message. */
    private static final String INCORRECT_STRIP = "Incorrect strip ";

    /** Error message. */
    private static final String FOR_ASTRO_ELEMNTARY = " for AstroElementary ";

    /**
     * Returns AF centering on the requested strip
     * 
     * @param ae
     * @param ccdStrip
     * @return afCentering
     */
    public static int getAfCentering(AstroElementary ae, CCD_STRIP ccdStrip) {
        // Only AF1 takes its centring from the observation; every other strip, SM included,
        // reports 3.
        if (!ccdStrip.isAf1()) {
            return 3; // always 3 except AF1
        }
        return ae.getAf1Centring();
    }
    
    /**
     * Returns the distance in number of samples since last CI (Charge Injection) on the specified strip.
     * 
     * @param ae
     * @param ccdStrip
     * @return distance since last CI in sampling samples
     */
    public static short getDistToLastCi(AstroElementary ae, CCD_STRIP ccdStrip) {
        return ae.getDistToLastCi()[ccdStrip.getSmAfIndex()];
    } 
    
    /**
     * Returns the unsigned distance to last simple CI (excluding complex CIs). If distance to last CI = -32768, no injection (simple or complex)
     * is executed during the transit. In all other cases the full CI period will be added if the distance is negative.
     * 
     * @param ae
     * @param ccdStrip
     * @param injPeriod
     * @return the distance to the last simple CI, or -32768 if there was no injection
     */
    public static int getSimpleDistToLastCi(AstroElementary ae, CCD_STRIP ccdStrip, int injPeriod) {
        int distToLastCI = getDistToLastCi(ae, ccdStrip);
        // -32768 is Short.MIN_VALUE, the no-injection marker. It is tested before the negative
        // branch so it is never shifted by injPeriod.
        if (distToLastCI == -32768) {
            // No CI transfer at all on this strip
            return -32768;
        }
        // Example: distance -100 with injPeriod 2000 gives 1900.
        if (distToLastCI < 0) {
            // Distance contains complex gate - add full CI period
            distToLastCI += injPeriod;
        }
        return distToLastCI;
    }
    
    /**
     * Returns the CCD gate of SM (fixed) or the CCD gate of the central sample of an AF.
     * 
     * @param ae
     * @param ccdStrip
     * @return ccdGate
     */
    public static CCD_GATE getCcdGate(AstroElementary ae, CCD_STRIP ccdStrip) 
    {
        if (ccdStrip.isSm()) {
            return CCD_GATE.getCcdGate(DM_PARSER.getSmPermanentGate(ae));
        }
        return CCD_GATE.getCcdGate(DM_PARSER.getAfCentralSampleGateNumber(ae, ccdStrip.getAfIndex()));
    }    
    
    /**
     * Returns whether the window was at the edge on the strip.
     *   
     * @param ae
     * @param ccdStrip
     * @return true if the window is at the CCD edge
     */
    public static boolean isWindowAtCcdEdge(AstroElementary ae, CCD_STRIP ccdStrip) {
        return isWindowAtCcdEdge(ae, ccdStrip, BasicObservationUtils.getSwsInfo(ae, ccdStrip));
    }

    /**
     * Returns whether the window was at the edge on the strip.
     * 
     * @param ae
     * @param ccdStrip
     * @param swsInfo
     * @return true if the window is at the edge
     */
    public static boolean isWindowAtCcdEdge(AstroElementary ae, CCD_STRIP ccdStrip, SwsInfo swsInfo) {
        // get the AC window coordinates without overscan
        short[] windowAcCoords = BasicObservationUtils.getWindowAcCoords(ae, ccdStrip, swsInfo);

        // lower and upper limits of the AC window coordinates
        int lowerBound = 14;
        // A window counts as at the edge if it starts below 14 or ends above 1979. After an AOCS
        // update this narrows to 15 and 1978.
        int upperBound = 1979;

        if (hasAocsUpdate(ae, ccdStrip)) { // AOCS updated
            lowerBound += 1;
            upperBound -= 1;
        }

        // Index 0 is checked against the lower bound and index 1 against the upper; either one out
        // of range is enough.
        return ((windowAcCoords[0] < lowerBound) || (windowAcCoords[1] > upperBound));
    }

    /**
     * Get original Astrium AC window coordinate. This is not a "real" AC window coordinate. It is only used to compute AF centring from time delay.
     * 
     * @param ae AstroElementary
     * @param ccdStrip CCD strip
     * @return AC size
     */
    public static short getAcWinCoordAstrium(AstroElementary ae, CCD_STRIP ccdStrip) {
        // Get CCD row of observation
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ae.getTransitId());

        // Get Instrument
        INSTRUMENT instrument = INSTRUMENT.getInstrument(ccdRow, ccdStrip);
        byte ccdStripIndex = instrument.getCcdStripIndex(ccdStrip);

        // AF strips are stored one position further in the AC window coordinate array
        if (ccdStrip.isAf()) {
            ccdStripIndex++;
        }

        short codedAcWinCoord = ae.getAcWinCoord()[ccdStripIndex];

        // Every handled instrument overwrites this value and any other instrument throws, so
        // -32768 is never returned.
        short decodedAcWinCoord = -32768;

        switch (instrument) {
        case SM1:
        case SM2:
            // Offsets depend on gClass below 2 versus 2 and above. Example: SM coded 100 gives 105
            // for gClass 1 and 103 for gClass 3.
            if (ae.getGClass() < 2) {
                // The sum is cast back to short and wraps if it exceeds 32767.
                decodedAcWinCoord = (short) (codedAcWinCoord + 5);
            } else {
                decodedAcWinCoord = (short) (codedAcWinCoord + 3);
            }
            break;
        case AF:
            // AF1 uses +5 / -5; AF2 onward uses +6 / -5, depending on gClass.
            if (ccdStrip.isAf1()) {
                if (ae.getGClass() < 2) {
                    decodedAcWinCoord = (short) (codedAcWinCoord + 5);

                } else {
                    decodedAcWinCoord = (short) (codedAcWinCoord - 5);
                }
            } else {
                if (ae.getGClass() < 2) {
                    decodedAcWinCoord = (short) (codedAcWinCoord + 6);
                } else {
                    decodedAcWinCoord = (short) (codedAcWinCoord - 5);
                }
            }
            break;
        default:
            // Only SM1, SM2 and AF instruments are decoded.
            throw new CalibrationToolsInvalidDataException(INCORRECT_STRIP + ccdStrip + FOR_ASTRO_ELEMNTARY);
        }
        return decodedAcWinCoord;
    }

    /**
     * Return the AC window's start in the given strip.
     * 
     * @param ae The AstroElementary to extract data from.
     * @param ccdStrip The strip to examine.
     * @return AC window's start.
     */
    public static short getAcWinCoord(AstroElementary ae, CCD_STRIP ccdStrip) {
        CCD_ROW ccdRow = DM_PARSER.getCcdRowEnum(ae);
        INSTRUMENT instrument = INSTRUMENT.getInstrument(ccdRow, ccdStrip);
        byte ccdIndex = instrument.getCcdStripIndex(ccdStrip);
        // AF strips are stored one position further in the AC window coordinate array
        if (ccdStrip.isAf()) {
            ++ccdIndex;
        }
        // Returned exactly as stored, without the gClass offsets applied in getAcWinCoordAstrium.
        return ae.getAcWinCoord()[ccdIndex];
    }
    
    /**
     * Returns observation priority.
     * 
     * @param bo
     * @return the priority
     */
    public static short getGPriority(AstroElementary bo) {
        return bo.getPriority();
    }

    /**
     * Reports if the window on the given CCD strip was wider than standard.
     * 
     * @param ae The AstroElementary to extract data from.
     * @param ccdStrip The strip to examine.
     * @return Status of wide window.
     */
    public static boolean isWideWindow(AstroElementary ae, CCD_STRIP ccdStrip) {
        final INSTRUMENT instrument = INSTRUMENT.getInstrument(DM_PARSER.getCcdRowEnum(ae), ccdStrip);
        int ccdStripIndex = instrument.getCcdStripIndex(ccdStrip);
        if (ccdStrip.isAf()) {
            // Same AF shift by one as in the AC window coordinate array, so SM and AF share one
            // index space.
            ++ccdStripIndex;
        }
        return DM_PARSER.isWideWindow(ae, ccdStripIndex);
    }
    
    /**
     * Reports whether active centring was disabled, i.e. whether all windows except AF1 are wide.
     * @param ae the AstroElementary to get active centroiding status from
     * @return true if active centroiding has been disabled to the specific AstroElementary
     */
    public static boolean isActiveCentringDisabled(AstroElementary ae) {
    	//Disabled unless a non-wide window is found
    	boolean actCenDisabled = true;

    	boolean[] hasWideWindowArray = DM_PARSER.hasWideWindowArray(ae);
    	// Index 1 is skipped as AF1, matching the AF shift by one. An empty array leaves the
    	// result true.
    	for (int stripIdx = 0; stripIdx < hasWideWindowArray.length; stripIdx++) {
    		//Skip AF1
    		if(stripIdx != 1 && !hasWideWindowArray[stripIdx]){
    			actCenDisabled = false;
    			break;
    		}
    	}

    	return actCenDisabled;
    }
    
    
    /**
     * Return the status of missing samples.
     * 
     * @param ae The AstroElementary to extract data from.
     * @param ccdStrip The strip to examine.
     * @return true if samples on the given strip were missing.
     */
    public static boolean hasMissingSamples(AstroElementary ae, CCD_STRIP ccdStrip) {
        final INSTRUMENT instrument = INSTRUMENT.getInstrument(DM_PARSER.getCcdRowEnum(ae), ccdStrip);
        int ccdStripIndex = instrument.getCcdStripIndex(ccdStrip);
        if (ccdStrip.isAf()) {
            ++ccdStripIndex;
        }
        return DM_PARSER.hasMissingSamples(ae, ccdStripIndex);
    }
    
    /**
     * Reports if the given observation has been subject to an AOCS update.
     * 
     * @param ae Observation
     * @param ccdStrip CCD strip
     * @return AOCS update presence status
     */
    public static boolean hasAocsUpdate(AstroElementary ae, CCD_STRIP ccdStrip) {
        byte[] ccdAcqFlags = ae.getCcdAcqFlags();
        int stripIndex = ObsUtil.getStripIndex(ccdStrip);
        // Bit value 8 in this strip's acquisition flags.
        final byte AOCS_UPDATE_FLAG = 8;
        return checkBitMask(ccdAcqFlags[stripIndex], AOCS_UPDATE_FLAG);
    }

    /**
     * Returns the gates of the observation on the given strip. For SM the central gate is the fixed permanent gate (PG),
     * while for AF it is the gate of the central sample.
     * 
     * @param ae
     * @param ccdStrip
     * @param swsInfo
     * @param gateInfo
     * @return the gates of the observation on the strip
     * @throws GaiaException
     */
    public static CCD_GATE[] getGates(final AstroElementary ae, final CCD_STRIP ccdStrip, final SwsInfo swsInfo, final GateInfoAstro gateInfo) throws GaiaException {
        CCD_GATE centralGate = null;
    	boolean hasAfNonNominalGate = false;
    	if (ccdStrip.isSm()) {
    		centralGate = CCD_GATE.getCcdGate( DM_PARSER.getSmPermanentGate(ae) );
    	}else{	
    		// Zero-based AF index: AF1 gives 0.
    		final int afIndex = ccdStrip.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();
    		centralGate = CCD_GATE.getCcdGate( DM_PARSER.getAfCentralSampleGateNumber(ae, afIndex) );
    		hasAfNonNominalGate = DM_PARSER.hasAfNonNominalGate(ae, afIndex);
    	}

    	return AstroObservationUtils.getGates(ccdStrip, centralGate, hasAfNonNominalGate, swsInfo.getAlSamples(), gateInfo, ae.getTransitId());
    	
	}

    /**
     * The requested bias mitigation, as a
     * {@link BiasMitigationType}.
     * 
     * @param ae the AstroElementary
     * @return BiasMitigationType
     */
    public static BiasMitigationType getRequestedBiasNuType(AstroElementary ae) {
    	// Mask 112 selects bits 4 to 6, and the shift gives a value from 0 to 7. Example: flags 53
    	// & 112 = 48, and 48 >> 4 = 3.
    	final short IEM_OI_MASK = 112;
    	final short PEM_OI_SHIFT = 4;
    	
        return BiasMitigationType.getMitigationType((ae.getTransitProcFlags() & IEM_OI_MASK) >> PEM_OI_SHIFT);
    }
    
    /**
     * Returns AL centroid in pixels
     * 
     * @param ae 
     * @param ccdStrip
     * @param swsInfo
     * @return AL window location in pixels
     */
    public static double getAlLocation(AstroElementary ae, CCD_STRIP ccdStrip, SwsInfo swsInfo) {

        // Subtracts half of (alPixels + 1). Example: centroid 10.0 with alPixels 12 gives 10.0 -
        // 6.5 = 3.5.
        return ae.getAlCentroid()[ccdStrip.getSmAfIndex()] - 0.5 * (swsInfo.getAlPixels() + 1);
    }

    /**
     * Returns AC centroid in pixels relative to the window
     * 
     * @param ae 
     * @param ccdStrip
     * @param swsInfo
     * @return AC window location in pixels
     */
    public static double getAcLocation(AstroElementary ae, CCD_STRIP ccdStrip, SwsInfo swsInfo) {
        // acWinCoord minus acSampleSize is taken as the window origin, so mu becomes
        // window-relative. Example: mu 1000, coord 990, sample size 2 gives 12; with acPixels 12
        // the result is 12 - 6.5 = 5.5.
        double acCentroid = ae.getMu()[ccdStrip.getSmAfIndex()] - (ae.getAcWinCoord()[ccdStrip.getSmAfIndex()] - swsInfo.getAcSampleSize());

        return acCentroid - 0.5 * (swsInfo.getAcPixels() + 1);
    }

    /**
     * Returns the list of CCD strips observed during this AstroElementary.
     *  
     * @param ae
     * @return list of strips observed by AstroElementary
     */
    public static List<CCD_STRIP> getObservedCcdStrips(AstroElementary ae) {
        List<CCD_STRIP> strips = new ArrayList<>();
        final CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(ae.getTransitId());
        final FOV fov = TransitIdParser.getFovEnum(ae.getTransitId());
        // The SM strip comes first and depends on the FOV. The AF strips follow and depend on the
        // CCD row.
        strips.add(CCD_ROW.getSmStrip(fov));
        strips.addAll(Arrays.asList(ccdRow.getAfStrips()));
        return strips;
    }
    
    /**
     * Returns AstroElementaryDmUtils
     * 
     * @return AstroElementaryDmUtils
     */
    public static AstroElementaryDmUtils getGTDmUtils(){
        return DM_PARSER;
    }

    /**
     * Checks if a byte contains all bits in a given bit mask.
     * 
     * @param value the byte value to check
     * @param mask the bit mask to be checked
     * @return {@code true} if all bits in the mask are set on the value or false otherwise
     */
    protected static boolean checkBitMask(byte value, byte mask) {
        // All mask bits must be set. A zero mask always returns true.
        if ((value & mask) == mask) {
            return true;
        }
        return false;
    }
    
    /**
     * Reports whether an AF strip had a complex charge injection; always false for SM.
     * 
     * @param ae
     * @param ccdStrip
     * @return true if the injection on the strip was abnormal
     */
    public static boolean hasAbnormalInjection(AstroElementary ae, CCD_STRIP ccdStrip) {
        // SM is never reported as having an abnormal injection.
        if (ccdStrip.isSm()) {
            return false;
        }
        return DM_PARSER.hasAfComplexCi(ae, ccdStrip.getAfIndex());
    }

}
