package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BiasNUCalibrationLinesToIngoreUtils class defines methods to determine observation windows with issues and missing end-to-end data.
 * Methods work both for Astro and Photometric instrument data types.   
 * 
 */
public class BiasNUCalibrationLinesToIngoreUtils {
    
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(BiasNUCalibrationLinesToIngoreUtils.class);
    
    /** Format of the summary log message about TDI lines to ignore */
    private static final String LOG_MISSINGOBS_END = "Created TDI lines with missing %s Observations Map for %s using %s Observations and %s ObjectLogs for %s";
    
    /** Static String - Astro */
    private static final String ASTRO = "Astro";

    /** Static String - Photo */
    private static final String PHOTO = "Photo";

    /**
     * Returns Astro certain TDI lines that should be ignored from bias NU analysis.
     * 
     * @param ccdRow
     *            Ccd Row
     * @param objectLogs
     *            Object Logs
     * @param astroObs
     *            Astro Observations
     * @return Bad Astro end-to-end observations, 
     *         e.g. missing window, missing samples, not suitable observations.
     *         EnumMap with value being Set of longs representing TDI lines 
     */
    public static <T extends AstroObservation> Map<CCD_STRIP, Set<Long>> getAstroTdiLinesToIgnore( CCD_ROW ccdRow,
            Collection<ObjectLogAFXP> objectLogs, Collection<T> astroObs ) throws GaiaException {

        // The map holds exactly the SM1, SM2 and AF strips of this row; appendObjectLogWindow and
        // appendAstroPhotoWindow call get() on it, so any strip not put here would throw a
        // NullPointerException when a line is added.
        Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore = new EnumMap<>( CCD_STRIP.class );

        // Initialize TDI lines to ignore set for all SM and AF strips
        tdiLinesToIgnore.put( CCD_STRIP.SM1, new HashSet<>() );
        // Both SM strips are added whatever the row, because each observation picks its SM strip
        // from its own field of view.
        tdiLinesToIgnore.put( CCD_STRIP.SM2, new HashSet<>() );
        for ( CCD_STRIP ccdStrip : ccdRow.getAfStrips() ) {
            tdiLinesToIgnore.put( ccdStrip, new HashSet<>() );
        }

        // Determine the set of bad observations
        Collection<ObjectLogAFXP> astroTransitsMissingWindows = getMissingAstroTransits( objectLogs, astroObs );
        // Both checks below give every bad strip per observation; a strip may appear in both maps,
        // and the sets absorb the repeated TDI lines.
        Map<T, Set<CCD_STRIP>> missingAstroSamplesTransits = getMissingAstroSamplesTransits( astroObs );
        Map<T, Set<CCD_STRIP>> notSuitableTransits = getNotSuitableAstroTransits( astroObs );

        // Append missing/bad observation TDI lines to ignored map.
        appendMissingAstroWindows( tdiLinesToIgnore, astroTransitsMissingWindows );
        // Order does not matter: every append only adds to sets, so the result is the union of all
        // three sources.
        appendBadWindows( tdiLinesToIgnore, missingAstroSamplesTransits );
        appendBadWindows( tdiLinesToIgnore, notSuitableTransits );

        // Only the number of lines per strip is logged, not the lines, which keeps the message
        // short even for large windows.
        StringBuilder tdiLinesBeignIgnored = getNumTdiLinesIgnored( tdiLinesToIgnore );

        LOGGER.info( String.format( LOG_MISSINGOBS_END, ASTRO, ccdRow, astroObs.size(), objectLogs.size(),
                tdiLinesBeignIgnored.toString() ) );

        return tdiLinesToIgnore;
    }

    /**
     * Returns Photometric TDI lines that should be ignored from bias NU analysis.
     * @param ccdRow
     *            CCD Row
     * @param objectLogs
     *            Object logs
     * @param photoObs
     *            Photo observations
     * @return photometric TDI lines to ignore per CCD strip.
     * @throws GaiaException
     *             Gaia exception
     */
    public static <V extends PhotoObservation> Map<CCD_STRIP, Set<Long>> getPhotoTdiLinesToIgnore( CCD_ROW ccdRow,
            Collection<ObjectLogAFXP> objectLogs, Collection<V> photoObs ) throws GaiaException {

        // Only the XP strips of the row are keyed here, so every strip later appended must be one
        // of them or get() in the append helpers returns null.
        Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore = new EnumMap<>( CCD_STRIP.class );

        // Initialize TDI lines to ignore set for all XP strips
        for ( CCD_STRIP ccdStrip : ccdRow.getXpStrips() ) {
            tdiLinesToIgnore.put( ccdStrip, new HashSet<>() );
        }

        CCD_STRIP bpStrip = CCD_STRIP.BP;
        CCD_STRIP rpStrip = CCD_STRIP.RP;
        // Determine the set of bad observations
        Collection<ObjectLogAFXP> bpMissingWindowsTransits = getMissingPhotoTransits( objectLogs, photoObs, bpStrip );
        // Each call rebuilds both transit maps, so the lookup work is done twice, once per XP
        // strip.
        Collection<ObjectLogAFXP> rpMissingWindowsTransits = getMissingPhotoTransits( objectLogs, photoObs, rpStrip );

        Map<V, Set<CCD_STRIP>> missingPhotoSamplesTransits = getMissingPhotoSamplesTransits( photoObs );
        Map<V, Set<CCD_STRIP>> notSuitableTransits = getNotSuitablePhotoTransits( photoObs );

        // Append missing/bad observation TDI lines to ignored map.
        // Missing BP windows go to the BP strip, missing RP windows to the RP strip
        appendMissingPhotoWindows( ccdRow, bpStrip, tdiLinesToIgnore, bpMissingWindowsTransits );
        // Missing windows are tied to the strip given here, not taken from the object log, so BP
        // and RP never mix.
        appendMissingPhotoWindows( ccdRow, rpStrip, tdiLinesToIgnore, rpMissingWindowsTransits );
        appendBadWindows( tdiLinesToIgnore, missingPhotoSamplesTransits );
        appendBadWindows( tdiLinesToIgnore, notSuitableTransits );

        StringBuilder tdiLinesBeignIgnored = getNumTdiLinesIgnored( tdiLinesToIgnore );

        LOGGER.info( String.format( LOG_MISSINGOBS_END, PHOTO, ccdRow, photoObs.size(), objectLogs.size(),
                tdiLinesBeignIgnored.toString() ) );

        return tdiLinesToIgnore;

    }

    /**
     * Returns astro observation ccd strips which have missing or zero samples.
     * 
     * @param astroObs
     *            Astro observations
     * @return observations with missing samples
     */
    private static <T extends AstroObservation> Map<T, Set<CCD_STRIP>> getMissingAstroSamplesTransits(
            Collection<T> astroObs ) {
        Map<T, Set<CCD_STRIP>> transitsWithMissingSamples = new HashMap<T, Set<CCD_STRIP>>();

        for ( T ao : astroObs ) {

            // Row and field of view are decoded from each observation's own transit id, not from
            // the row passed to the public method, so the strips checked follow the observation.
            long transitId = ao.getTransitId();
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );

            FOV fov = TransitIdParser.getFovEnum( transitId );
            // The SM strip comes first and the AF strips follow; the order only affects the order
            // of checks, not the result, because the strips go into an EnumSet.
            CCD_STRIP[] astroCcdStrips = ArrayUtils.addAll( new CCD_STRIP[] { CCD_ROW.getSmStrip( fov ) },
                    ccdRow.getAfStrips() );

            for ( CCD_STRIP ccdStrip : astroCcdStrips ) {
                boolean hasMissingSamples = AstroObservationUtils.hasMissingSamples( ao, ccdStrip );
                int[] samples = AstroObservationUtils.getSamples( ao, ccdStrip );
                // A zero sample counts as bad as well as a flagged missing one, so both end up in
                // the same ignore set.
                boolean hasZeroesInSamples = ArrayUtils.contains( samples, (int) 0 );

                if ( hasMissingSamples || hasZeroesInSamples ) {
                    // Only observations with at least one bad strip become keys; a clean
                    // observation never appears in the map.
                    if ( !transitsWithMissingSamples.containsKey( ao ) ) {
                        Set<CCD_STRIP> set = EnumSet.noneOf( CCD_STRIP.class );
                        set.add( ccdStrip );
                        transitsWithMissingSamples.put( ao, set );
                    } else {
                        transitsWithMissingSamples.get( ao ).add( ccdStrip );
                    }
                }
            }
        }
        return transitsWithMissingSamples;
    }

    /**
     * Returns photo observation ccds strips which have missing samples.
     * 
     * @param photoObs
     *            Photo observations
     * @return observations with missing samples
     */
    private static <V extends PhotoObservation> Map<V, Set<CCD_STRIP>> getMissingPhotoSamplesTransits(
            Collection<V> photoObs ) {
        Map<V, Set<CCD_STRIP>> transitsWithMissingSamples = new HashMap<V, Set<CCD_STRIP>>();

        for ( V po : photoObs ) {

            long transitId = po.getTransitId();
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );

            // Despite the name, these are the XP strips of the row.
            CCD_STRIP[] astroCcdStrips = ccdRow.getXpStrips();

            for ( CCD_STRIP ccdStrip : astroCcdStrips ) {
                boolean hasMissingSamples = PhotoObservationUtils.hasMissingSamples( po, ccdStrip );
                int[] samples = PhotoObservationUtils.getSamples( po, ccdStrip );
                boolean hasZeroesInSamples = ArrayUtils.contains( samples, (int) 0 );
                if ( hasMissingSamples || hasZeroesInSamples ) {
                    if ( !transitsWithMissingSamples.containsKey( po ) ) {
                        Set<CCD_STRIP> set = EnumSet.noneOf( CCD_STRIP.class );
                        set.add( ccdStrip );
                        transitsWithMissingSamples.put( po, set );
                    } else {
                        transitsWithMissingSamples.get( po ).add( ccdStrip );
                    }
                }
            }
        }
        return transitsWithMissingSamples;
    }

    /**
     * Compares {@link ObjectLogAFXP} objectLogs with observations.
     * <p>
     * Returns object logs which don't have a matching observation.
     * 
     * @param objectLogs
     *            Object logs
     * @param observations
     *            Observations
     * @return Object logs from <em>objectLogs</em> that don't have a matching observation found in the
     *         <em>observations</em>
     */
    private static <V extends BasicObservation> Collection<ObjectLogAFXP> getMissingAstroTransits(
            Collection<ObjectLogAFXP> objectLogs, Collection<V> observations ) {

        // Duplicate transit ids collapse here to the last entry seen, so each transit is reported
        // at most once.
        Map<Long, ObjectLogAFXP> objLogTransits = getByTransitsMap( objectLogs );
        Map<Long, V> obsTransits = getByTransitsMap( observations );

        ArrayList<ObjectLogAFXP> missingAstroTransits = new ArrayList<ObjectLogAFXP>();

        for ( Entry<Long, ObjectLogAFXP> entry : objLogTransits.entrySet() ) {

            long transitId = entry.getKey();
            ObjectLogAFXP objLog = entry.getValue();
            // A transit present in the object logs but absent from the observations means its SM
            // and AF windows were never received.
            if ( !obsTransits.containsKey( transitId ) ) {
                missingAstroTransits.add( objLog );
            }
        }

        // The list is only read afterwards, so spare capacity is released.
        missingAstroTransits.trimToSize();

        return missingAstroTransits;
    }

    /**
     * Compares {@link ObjectLogAFXP} objectLogs with photo observations.
     * <p>
     * Returns object logs which don't have a matching photo observation and have an XP window allocated for the
     * given strip.
     * 
     * @param objectLogs
     *            Object logs
     * @param observations
     *            Observations
     * @param ccdStrip
     *            XP ccd strip
     * @return Object logs from <em>objectLogs</em> that don't have a matching observation found in the
     *         <em>observations</em>
     */
    private static <V extends BasicObservation> Collection<ObjectLogAFXP> getMissingPhotoTransits(
            Collection<ObjectLogAFXP> objectLogs, Collection<V> observations, CCD_STRIP ccdStrip ) {

        Map<Long, ObjectLogAFXP> objLogTransits = getByTransitsMap( objectLogs );
        Map<Long, V> obsTransits = getByTransitsMap( observations );

        ArrayList<ObjectLogAFXP> missingPhotoTransits = new ArrayList<ObjectLogAFXP>();

        for ( Entry<Long, ObjectLogAFXP> entry : objLogTransits.entrySet() ) {

            long transitId = entry.getKey();
            ObjectLogAFXP objLog = entry.getValue();
            if ( !obsTransits.containsKey( transitId ) ) {
                // A transit is only missing for this strip if a window was allocated there;
                // without the check, transits without an XP window on this strip would add lines
                // they never used.
                if ( ObjectLogAFXPUtils.isXpWindowAllocated( objLog, ccdStrip ) ) {
                    missingPhotoTransits.add( objLog );
                }
            }
        }

        missingPhotoTransits.trimToSize();

        return missingPhotoTransits;
    }

    /**
     * Returns astro observation ccd strips that are not suitable.
     * 
     * @param astroObs
     *            Astro observations
     * @return not suitable observations with the affected ccd strips
     */
    private static <T extends AstroObservation> Map<T, Set<CCD_STRIP>> getNotSuitableAstroTransits(
            Collection<T> astroObs ) {
        Map<T, Set<CCD_STRIP>> transitsWithMissingSamples = new HashMap<T, Set<CCD_STRIP>>();

        for ( T ao : astroObs ) {
            long transitId = ao.getTransitId();
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );
            FOV fov = TransitIdParser.getFovEnum( transitId );
            CCD_STRIP[] astroCcdStrips = ArrayUtils.addAll( new CCD_STRIP[] { CCD_ROW.getSmStrip( fov ) },
                    ccdRow.getAfStrips() );

            // A transit that fails the isVo check marks every SM and AF strip as unsuitable,
            // whatever its class.
            boolean isVO = AstroObservationUtils.isVo( ao );

            for ( CCD_STRIP ccdStrip : astroCcdStrips ) {
                byte decodedGClass = BasicObservationUtils.getDecodedGClass( ao, ccdStrip );
                // A decoded class of 0x80 counts as invalid on every strip.
                boolean hasValidGClass = ( ( decodedGClass != ((byte) 0x80) ) ? true : false );

                // Additional g class check for SM observations
                if ( ccdStrip.isSm() )
                    hasValidGClass = hasValidGClass && ( ( decodedGClass == (byte) 0 ) ? true : false );

                // AOCS update check applies to AF strips only
                boolean hasAfAocsUpdate = false;
                // Only AF strips are checked for an AOCS update; SM strips keep false.
                if ( ccdStrip.isAf() )
                    hasAfAocsUpdate = AstroObservationUtils.isAfAocsUpdateAffected( ao, ccdStrip );

                // Any one of the three conditions is enough to mark the strip.
                if ( !isVO || !hasValidGClass || hasAfAocsUpdate ) {
                    if ( !transitsWithMissingSamples.containsKey( ao ) ) {
                        Set<CCD_STRIP> set = EnumSet.noneOf( CCD_STRIP.class );
                        set.add( ccdStrip );
                        transitsWithMissingSamples.put( ao, set );
                    } else {
                        transitsWithMissingSamples.get( ao ).add( ccdStrip );
                    }
                }
            }
        }
        return transitsWithMissingSamples;
    }

    /**
     * Returns photo observation data that are not suitable.
     * 
     * @param photoObs
     *            photo observations
     * @return not suitable observations with the affected ccd strips
     */
    private static <T extends PhotoObservation> Map<T, Set<CCD_STRIP>> getNotSuitablePhotoTransits(
            Collection<T> photoObs ) {
        Map<T, Set<CCD_STRIP>> transitsWithMissingSamples = new HashMap<T, Set<CCD_STRIP>>();

        for ( T po : photoObs ) {

            long transitId = po.getTransitId();
            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );
            CCD_STRIP[] photoCcdStrips = ccdRow.getXpStrips();

            boolean isVO = PhotoObservationUtils.isVo( po );

            for ( CCD_STRIP ccdStrip : photoCcdStrips ) {
                byte decodedGClass = BasicObservationUtils.getDecodedGClass( po, ccdStrip );
                boolean hasValidGClass = ( ( decodedGClass != ((byte) 0x80) ) ? true : false );

                // Unlike the astro case, the AOCS check applies to every XP strip.
                boolean hasAocsUpdate = PhotoObservationUtils.hasAocsUpdate( po, ccdStrip );

                if ( !isVO || !hasValidGClass || hasAocsUpdate ) {
                    if ( !transitsWithMissingSamples.containsKey( po ) ) {
                        Set<CCD_STRIP> set = EnumSet.noneOf( CCD_STRIP.class );
                        set.add( ccdStrip );
                        transitsWithMissingSamples.put( po, set );
                    } else {
                        transitsWithMissingSamples.get( po ).add( ccdStrip );
                    }
                }
            }
        }
        return transitsWithMissingSamples;
    }

    /**
     * Returns a Map for easy Transit lookup.
     * 
     * @param basicObs
     *            collection of basic observations
     * @return Map keys by transitId
     */
    private static <T extends BasicObservation> Map<Long, T> getByTransitsMap( Collection<T> basicObs ) {
        Map<Long, T> map = new HashMap<Long, T>();

        int duplicates = 0;
        for ( T bo : basicObs ) {
            long transitId = bo.getTransitId();
            // put returns the entry it replaced, so a non-null result means a repeated transit id
            // and the later entry wins.
            T old = map.put( transitId, bo );

            if ( old != null ) {
                duplicates++;
                // Logs the first duplicate and then every 10000th, for example on duplicates 1,
                // 10000 and 20000, so large inputs do not flood the log.
                if ( ( duplicates == 1 ) || ( duplicates % 10000 ) == 0 ) {
                    LOGGER.warn( duplicates + " duplicate observation(s) detected; continuing ..." );
                }
            }
        }
        if ( duplicates != 0 ) {
            LOGGER.warn( "Total of " + duplicates + " duplicates detected and ignored in input observations." );
        }
        return map;
    }

    /**
     * Appends the windows of bad observations to tdiLinesToIgnore map.
     * @param tdiLinesToIgnore
     *            tdi lines
     * @param missingSamplesTransits
     *            bad observations with the affected ccd strips
     * @throws GaiaException
     *             gaia exception
     */
    private static <T extends BasicObservation> void appendBadWindows( Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore,
            Map<T, Set<CCD_STRIP>> missingSamplesTransits ) throws GaiaException {

        for ( Entry<T, Set<CCD_STRIP>> entry : missingSamplesTransits.entrySet() ) {
            T observation = entry.getKey();
            Set<CCD_STRIP> ccdStrips = entry.getValue();
            for ( CCD_STRIP ccdStrip : ccdStrips ) {
                // Each strip's window is taken from the acquired sampling of the observation
                // itself, not from the object log.
                appendAstroPhotoWindow( tdiLinesToIgnore, observation, ccdStrip );
            }
        }
    }

    /**
     * Appends missing SM and AF windows to tdiLinesToIgnore map.
     * 
     * @param tdiLinesToIgnore
     *            map about tdi lines to ignore for specific ccd strip
     * @param transitsWithMissingWindows
     *            collection of object logs
     */
    private static void appendMissingAstroWindows( Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore,
            Collection<ObjectLogAFXP> transitsWithMissingWindows ) throws GaiaException {

        for ( ObjectLogAFXP objLog : transitsWithMissingWindows ) {

            CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( objLog.getTransitId() );
            FOV fov = TransitIdParser.getFovEnum( objLog.getTransitId() );

            // The SM strip is chosen by the transit's field of view, so only one of SM1 or SM2
            // gets lines.
            appendObjectLogWindow( tdiLinesToIgnore, objLog, CCD_STRIP.getSmStrip( fov ) );

            for ( CCD_STRIP ccdStrip : ccdRow.getAfStrips() ) {
                appendObjectLogWindow( tdiLinesToIgnore, objLog, ccdStrip );
            }
        }
    }

    /**
     * Appends missing photo to tdiLinesToIgnore map.
     * 
     * @param ccdRow
     *            ccd row
     * @param ccdStrip
     *            ccdStrip
     * @param tdiLinesToIgnore
     *            map of ccd strips with corresponding tdi lines needing to be ignored
     * @param transitsWithMissingWindows
     *            collection of object logs missing window
     */
    private static void appendMissingPhotoWindows( CCD_ROW ccdRow, CCD_STRIP ccdStrip,
            Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore, Collection<ObjectLogAFXP> transitsWithMissingWindows )
            throws GaiaException {

        // ccdRow is not used; the strip alone decides where lines go.
        for ( ObjectLogAFXP objLog : transitsWithMissingWindows ) {
            appendObjectLogWindow( tdiLinesToIgnore, objLog, ccdStrip );
        }
    }

    /**
     * Appends the object log window to map of tdi lines to ignore from missing observations.
     * 
     * @param tdiLinesToIgnore
     *            map about tdi lines to ignore for specific ccd strip
     * @param missingObservation
     *            missing observation
     * @param ccdStrip
     *            ccd strip
     * @throws GaiaException
     *             gaia exception
     */
    private static void appendObjectLogWindow( Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore,
            ObjectLogAFXP missingObservation, CCD_STRIP ccdStrip ) throws GaiaException {

        // Only the left element of the returned pair is used: an inclusive range of start and end
        // TDI lines.
        long[] windowCoords = ObjectLogAFXPUtils.getWindowCoords( missingObservation, ccdStrip ).getLeft();
        // Both ends are inclusive: coordinates 100 and 103 add lines 100, 101, 102 and 103; if the
        // end is below the start, nothing is added.
        for ( long tdiLineToIgnore = windowCoords[0]; tdiLineToIgnore <= windowCoords[1]; tdiLineToIgnore++ ) {
            tdiLinesToIgnore.get( ccdStrip ).add( tdiLineToIgnore );
        }
    }

    /**
     * Appends the info about bad astro or photo observation to map of tdi lines to ignore.
     * 
     * @param tdiLinesToIgnore
     *            map about tdi lines to ignore for specific ccd strip
     * @param missingObservation
     *            missing observation
     * @param ccdStrip
     *            ccd strip
     * @throws GaiaException
     *             gaia exception
     */
    private static void appendAstroPhotoWindow( Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore,
            BasicObservation missingObservation, CCD_STRIP ccdStrip ) throws GaiaException {

        long[] windowCoords = BasicObservationUtils.getWindowAlCoords( missingObservation, ccdStrip,
                SamplingStrategy.ACQUIRED );
        // Same inclusive range rule as for object log windows.
        for ( long tdiLineToIgnore = windowCoords[0]; tdiLineToIgnore <= windowCoords[1]; tdiLineToIgnore++ ) {
            tdiLinesToIgnore.get( ccdStrip ).add( tdiLineToIgnore );
        }
    }

    /**
     * Auxiliary method which returns number of TDI lines
     * to be ignored for every defined CcdStrip 
     * 
     * @param tdiLinesToIgnore
     *            Ignored TDI lines
     * @return tdiLinesBeignIgnored
     *            String builder with information about 
     *            number of ignored TDI lines for every CcdStrip 
     */
    protected static StringBuilder getNumTdiLinesIgnored( Map<CCD_STRIP, Set<Long>> tdiLinesToIgnore ) {
        StringBuilder tdiLinesBeignIgnored = new StringBuilder();
        for ( Entry<CCD_STRIP, Set<Long>> entry : tdiLinesToIgnore.entrySet() ) {
            tdiLinesBeignIgnored.append( "[" ).append( entry.getKey() ).append( "," );
            tdiLinesBeignIgnored.append( entry.getValue().size() ).append( "]" );
        }
        return tdiLinesBeignIgnored;
    }
}
