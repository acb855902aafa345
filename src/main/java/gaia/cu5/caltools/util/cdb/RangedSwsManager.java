package gaia.cu5.caltools.util.cdb;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.Af29ActiveCentringBias;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.Af29DoActiveCentring;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.Af29C12AcDelta;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.AlgoParamId9;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to hold SWS information for {@link ObjectLogAFXP},
 * {@link AstroObservation} within an OBMT range.
 */
public class RangedSwsManager {

    /**
     * Logger.
     */
    protected Logger logger = LoggerFactory.getLogger(RangedSwsManager.class);

    /**
     * Time line maps for the {@link SwsInfo} object by {@link SwsKey}.
     */
    private Map<SwsKey, FastTimeLine<SwsInfo>> swsTimeLineMap;

	/**
	 * The range is kept so getSwsInfo can reject times outside it.
	 */
	private final long startObmt;
	private final long endObmt;
	/**
	 * SwsInfo is only requested at or after this OBMT; earlier times are mapped onto it.
	 */
	private final long earliestSupportedObmt = TimeUtil.getApproxObmtNsFromRev(194.0);

    /**
     * Constructor.
     * 
     * @throws GaiaException
     *             if the {@link SwsInfo} objects cannot be computed
     */
    public RangedSwsManager(long startObmt, long endObmt) throws GaiaException {
		this.startObmt = startObmt;
		this.endObmt = endObmt;
		
        // All timelines are built eagerly here, one per key and row, before any query.
        this.computeMaps();
    }

    /**
     * Compute {@link SwsInfo} maps.
     * 
     * @throws GaiaException
     */
    private void computeMaps() throws GaiaException {

        /*
         * CDB data manager
         */
        CdbDataManager cdbManager = GaiaFactory.getCdbDataManager();

        this.swsTimeLineMap = new HashMap<SwsKey, FastTimeLine<SwsInfo>>();

        for (CCD_ROW ccdRow : CCD_ROW.values()) {

            Set<Long> obmts = new TreeSet<Long>();
			// The range start is always a breakpoint so queries at startObmt have an entry.
			obmts.add(startObmt);
            // A change to any of these four parameters adds a breakpoint where SwsInfo is
            // recomputed for every key of this row.
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, Af29DoActiveCentring.class, ccdRow, startObmt, endObmt));
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, Af29C12AcDelta.class, ccdRow, startObmt, endObmt));
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, Af29ActiveCentringBias.class, ccdRow, startObmt, endObmt));
            obmts.addAll(CdbUtil.getVpuParameterUpdateTimes(cdbManager, AlgoParamId9.class, ccdRow, startObmt, endObmt));

            for (SwsKey swsKey : this.getSmAfXpSwsKeysForRow(ccdRow)) {

                SortedMap<Long, SwsInfo> data = new TreeMap<Long, SwsInfo>();

                for (Long af1Obmt : obmts) {

                    // Filter out OBMTs which are before the start of this manager.
                    if(af1Obmt < startObmt){
                    	continue;
                    }
                    
                    /* 
                     * [GT-2589] When the AF1 OBMT is before the earliest OBMT supported by the SwsDataServer
                     * (revolution 194), use the earliest supported OBMT instead.
                     */
                    long obmtForSws = af1Obmt;
                    if (af1Obmt < this.earliestSupportedObmt) {
                    	// Only the lookup time is clamped; the entry is still keyed by the real
                    	// AF1 OBMT.
                    	obmtForSws = this.earliestSupportedObmt;
                    	this.logger.warn("Specified OBMT [" + af1Obmt + " ns] is before the range supported by the SwsDataServer [GT-2589]; using "
        						+ this.earliestSupportedObmt + " ns to access SwsInfo.");
                    }

                    SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtForSws, ccdRow, swsKey.getCcdStrip(),
                            swsKey.getWinClass(), swsKey.isWide(), swsKey.getFov());
                   
                    data.put(af1Obmt, swsInfo);
                }

                // Every key of the row gets a timeline, so a key from getSmAfXpSwsKeysForRow is
                // never missing after construction.
                this.swsTimeLineMap.put(swsKey, new FastTimeLine<SwsInfo>(data));
            }
        }
    }

    /**
     * Get the {@link SwsInfo} object corresponding to key at the specified AF1
     * OBMT.
     * 
     * @param swsKey
     * @param af1Obmt
     *            the AF1 OBMT
     * @return
     * @throws GaiaException 
     */
    public SwsInfo getSwsInfo(SwsKey swsKey, long af1Obmt) throws GaiaException {
    	
    	// Both ends are inclusive; a time equal to endObmt is accepted.
    	if (af1Obmt < startObmt || af1Obmt > endObmt) {
    		throw new GaiaException("Requested time [" + af1Obmt + " ns] is outside the range of this manager [" + startObmt + " to " + endObmt + " ns]");
    	}

        FastTimeLine<SwsInfo> timeLine = this.swsTimeLineMap.get(swsKey);
        if (timeLine == null) {
            throw new GaiaException("No SwsInfo time line available for " + swsKey);
        } else {
            return timeLine.query(af1Obmt);
        }
    }

    /**
     * Get the required {@link SwsInfo} object associated with this object log.
     * 
     * @param objLog
     * @param ccdStrip
     * @return
     * @throws GaiaException
     */
    public SwsInfo getSwsInfo(ObjectLogAFXP objLog, CCD_STRIP ccdStrip) throws GaiaException {

        long transitId = objLog.getTransitId();
        byte sp1Class = objLog.getGClass();
        // Object logs treat every strip except AF1 as wide.
        boolean isWide = !ccdStrip.isAf1();
        long af1Obmt = ObjectLogAFXPUtils.getAf1Obmt(objLog);

        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
        FOV fov = TransitIdParser.getFovEnum(transitId);
        // Throws for strips other than SM, AF or XP.
        byte winClass = convertSp1ClassToWinClass(sp1Class, ccdStrip);

        SwsKey key = new SwsKey(ccdRow, ccdStrip, fov, winClass, isWide);

        return this.getSwsInfo(key, af1Obmt);
    }

    /**
     * Get the required {@link SwsInfo} object associated with this astro observation.
     * 
     * @param ao
     * @param ccdStrip
     * @return
     * @throws GaiaException
     */
    public SwsInfo getSwsInfo(AstroObservation ao, CCD_STRIP ccdStrip) throws GaiaException {

        long transitId = ao.getTransitId();
        byte sp1Class = ao.getGClass();
        boolean isWide = AstroObservationUtils.isWideWindow(ao, ccdStrip);
        long af1Obmt = TransitIdParser.getAf1Obmt(ao);

        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
        FOV fov = TransitIdParser.getFovEnum(transitId);
        byte winClass = convertSp1ClassToWinClass(sp1Class, ccdStrip);

        SwsKey key = new SwsKey(ccdRow, ccdStrip, fov, winClass, isWide);

        return this.getSwsInfo(key, af1Obmt);
    }

    /**
     * Returns the list of {@link SwsKey}s required for SM, AF and XP
     * algorithms.
     * 
     * @param ccdRow
     * @return
     */
    private List<SwsKey> getSmAfXpSwsKeysForRow(CCD_ROW ccdRow) {
        List<SwsKey> keys = new ArrayList<SwsKey>();

        for (FOV fov : FOV.values()) {

            for (CCD_STRIP ccdStrip : CCD_STRIP.values()) {

                // Only the sky mapper strip of this FOV gets SM keys, so each FOV has keys for its
                // own SM strip only.
                if (fov.getSmCcdStrip() == ccdStrip) {
                    keys.addAll(this.getSmKeys(ccdRow, fov));
                }

                if (ccdStrip.isAf()) {

                    // Skip AF9_WFS for row 4
                    if (ccdRow == CCD_ROW.ROW4 && ccdStrip == CCD_STRIP.AF9_WFS) {
                        continue;
                    }

                    keys.addAll(this.getAfKeys(fov, ccdRow, ccdStrip));
                }

                if (ccdStrip.isXp()) {
                    keys.addAll(this.getXpKeys(fov, ccdRow, ccdStrip));
                }
            }
        }

        return keys;
    }

    /**
     * Returns the {@link SwsKey}s applicable to the sky mapper ({@link CCD_STRIP#SM1}
     * or {@link CCD_STRIP#SM2}).
     * 
     * @param ccdRow
     * @param fov
     * @return
     */
    private Collection<? extends SwsKey> getSmKeys(CCD_ROW ccdRow, FOV fov) {
		List<SwsKey> keys = new ArrayList<SwsKey>();
    	
        for (byte winClass = 0; winClass < 2; winClass++) {
    		keys.add(new SwsKey(ccdRow, fov.getSmCcdStrip(), fov, winClass, true));        
        }

        return keys;
	}

    /**
     * Returns the {@link SwsKey}s applicable to the astrometric field CCD strips ({@link CCD_STRIP#isAf()}.
     * 
     * @param fov
     * @param ccdRow
     * @param ccdStrip
     * @return
     */
    private Collection<? extends SwsKey> getAfKeys(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
		List<SwsKey> keys = new ArrayList<SwsKey>();
    	
        // AF strips use window classes 0 to 2, while SM and XP use only 0 and 1.
        for (byte winClass = 0; winClass < 3; winClass++) {
        	// A non-wide key for every window class
        	
			keys.add(new SwsKey(ccdRow, ccdStrip, fov, winClass, false));

			if (ccdStrip.isAf29() || winClass == 0) {
				// Wide keys: all window classes for AF2-AF9,
				// only window class 0 for the other AF strips.
				keys.add(new SwsKey(ccdRow, ccdStrip, fov, winClass, true));
			}
        }

        return keys;
	}

    /**
     * Returns the {@link SwsKey}s applicable to the BP/RP CCD strips
     * ({@link CCD_STRIP#isXp()}.
     * 
     * @param fov
     * @param ccdRow
     * @param ccdStrip
     * @return
     */
    private Collection<? extends SwsKey> getXpKeys(FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip) {
		List<SwsKey> keys = new ArrayList<SwsKey>();
    	
        for (byte winClass = 0; winClass < 2; winClass++) {
    		keys.add(new SwsKey(ccdRow, ccdStrip, fov, winClass, true));
        }

        return keys;
	}

    /**
     * Helper method to convert the SP1 class to a window class.
     * <p>
     * This method decodes the SP1 Class into the Window Classes and returns
     * the one for the corresponding strip (SM, AF or XP).
     * 
     * @param sp1Class
     * @param ccdStrip
     * @return
     * @throws GaiaException
     *             if the CCD strip is not SM, AF or XP
     */
    private byte convertSp1ClassToWinClass(byte sp1Class, CCD_STRIP ccdStrip) throws GaiaException {
 
    	// The decoded array holds SM, AF and XP window classes at indices 0, 1 and 2.
    	byte[] winClasses = GClass.decodeGClass(sp1Class);
        
        if (ccdStrip.isSm()) {
            return winClasses[0];

        } else if (ccdStrip.isAf()) {
            return winClasses[1];

        } else if (ccdStrip.isXp()) {
            return winClasses[2];

        } else {
            throw new GaiaException("CCD strip not supported: " + ccdStrip);
        }
    }
}
