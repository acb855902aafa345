package gaia.cu5.caltools.ipd.detipd;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.ComrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.SrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.Arrays;

public class RelativeLocationPredictorGCC {

    /** used to read the AL window coordinates of an observation */
    private static AstroObservationDmUtils GTAODMUTILS = AstroObservationUtils.getGTDmUtils();

    private static final short DEFAULT_CCD_PROC_FLAGS = 0;

    /**
     * NaN is passed where no magnitude is known.
     */
    private static final double DEFAULT_GMAG = Double.NaN;

    private static final double DEFAULT_NU_EFF = BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT;

    /**
     * An AC rate of zero is assumed for every prediction.
     */
    private static final double DEFAULT_AC_RATE = 0;

    /**
     * Get the relative observation times and mus for the given observation Uses
     * GCC from gaia-tools.
     * 
     * @param ao
     *            The AstroObservation To calculate relative times and mus for
     * @param af1SwsInfo
     *            The SwsInfo for an AF1
     * @param gcc
     *            A properly initialized gaia coordinate central
     * @return A 2-D array containing the relative times of the AF2-9 strips in
     *         TDI units (to the AF1, negative means the AF1 is
     *         transited/observed before the others), and the relative mus in
     *         the AF2-9 (to the AF1)
     * @throws GaiaException
     */
    public static double[][] getRelObsTimesAndMus( AstroObservation ao,
            SwsInfo af1SwsInfo,
            GaiaCoordinateCentral gcc ) throws GaiaException {

        long transitId = ao.getTransitId();
        FOV fov = TransitIdParser.getFovEnum( transitId );
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );
        byte gClass = ao.getGClass();
        // No gate is assumed for AF1; the transit id and AF1 time and AC coordinate are taken from
        // the observation.
        CCD_GATE af1CcdGate = CCD_GATE.NOGATE;
        // The AF1 window OBMT comes from the observation itself rather than from the transit id
        // alone.
        long af1CentreWinObmtNs = TransitIdParser.getAf1Obmt( ao );
        // The AF1 AC coordinate is widened from short to double when passed on.
        short af1Mu = TransitIdParser.getAf1AcCoord( transitId );

        return getRelObsTimesAndMus( af1CentreWinObmtNs,
                                     fov,
                                     ccdRow,
                                     af1CcdGate,
                                     af1Mu,
                                     gClass,
                                     gcc );
    }


    /**
     * Get the relative observation times and mus for the given observation Uses
     * GCC from gaia-tools.
     * This is a method for SMAF observations but also works for AF1-9
     * 
     * @param ao
     *            The AstroObservation To calculate relative times and mus for
     * @param gcc
     *            A properly initialized gaia coordinate central
     * @return A 2-D array containing the relative times of the SM and AF1-9
     *         strips in TDI units (to the AF1), and the relative mus in the
     *         SM and AF1-9 (to the AF1)
     * @throws GaiaException
     */
    public static double[][] getSMAFRelObsTimesAndMus( AstroObservation ao, GaiaCoordinateCentral gcc )
            throws GaiaException {

        long transitId = ao.getTransitId();
        FOV fov = TransitIdParser.getFovEnum( transitId );
        CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum( transitId );
        byte gClass = ao.getGClass();
        CCD_GATE af1CcdGate = CCD_GATE.NOGATE;
        long af1CentreWinObmtNs = TransitIdParser.getAf1Obmt( ao );
        short af1Mu = TransitIdParser.getAf1AcCoord( transitId );

        return getSMAFRelObsTimesAndMus( af1CentreWinObmtNs,
                                         fov,
                                         ccdRow,
                                         af1CcdGate,
                                         af1Mu,
                                         gClass,
                                         gcc );
    }


    /**
     * Get the relative observation times and mus for the given observation Uses
     * GCC from gaia-tools.
     * 
     * @param af1ObmtNs
     *            The central window obmt
     * @param fov
     *            The FOV
     * @param ccdRow
     *            The CcdRow
     * @param refCcdGate
     *            The reference CCD gate
     * @param af1Mu
     *            The AF1 window mu
     * @param gClass
     *            The source g-class
     * @param gcc
     *            A properly initialized gaia coordinate central
     * @return A 2-D array containing the relative times of the AF2-9 strips in
     *         TDI units (to the AF1, negative means the AF1 is
     *         transited/observed before the others), and the relative mus in
     *         the AF2-9 (to the AF1)
     * @throws GaiaException
     */
    public static double[][] getRelObsTimesAndMus( long af1ObmtNs,
            FOV fov,
            CCD_ROW ccdRow,
            CCD_GATE refCcdGate,
            double af1Mu,
            byte gClass,
            GaiaCoordinateCentral gcc ) throws GaiaException {

        // reference CCD gate
        byte refGateNum = refCcdGate.getGateNumber();

        byte af1CcdStripNumGCC = (byte) ( CCD_STRIP.AF1.getCcdStripNumber() - 1 ); // account for the 0-based numbering of GCC

        WrsEvent af1WrsEvent = gcc.getWrsEvent( af1ObmtNs,
                                                fov,
                                                ccdRow.getCcdRowNumber(),
                                                af1CcdStripNumGCC,
                                                refGateNum,
                                                af1Mu,
                                                gClass,
                                                Double.NaN,
                                                DEFAULT_NU_EFF,
                                                false,
                                                DEFAULT_AC_RATE,
                                                Double.NaN,
                                                DEFAULT_CCD_PROC_FLAGS );
        // The AF1 event is carried through SRS into CoMRS so it can be projected onto each of the
        // other strips with toWrs.
        SrsEvent af1SrsEvent = af1WrsEvent.toSrs();
        ComrsEvent af1ComrsEvent = af1SrsEvent.toComrs();

        // Eight slots correspond to AF2-AF9 at index afIdx - 1. Slots the loop never reaches stay
        // NaN, for example when the row has fewer AF strips.
        double[][] relObsTimesAndMus = new double[2][8];
        Arrays.fill( relObsTimesAndMus[0], Double.NaN );
        Arrays.fill( relObsTimesAndMus[1], Double.NaN );

        // afIdx 0 would be AF1 itself, so the loop starts at 1. Strip numbers are taken as
        // consecutive from AF1, so AF1 + afIdx is the GCC strip of AF(afIdx+1).
        for ( int afIdx = 1; afIdx < ccdRow.getAfStripsCount(); afIdx++ ) {

            byte ccdStripNumGCC = (byte) ( af1CcdStripNumGCC + afIdx ); // account for the 0-based numbering of GCC

            WrsEvent predWrs = af1ComrsEvent.toWrs( fov,
                                                    ccdRow.getCcdRowNumber(),
                                                    ccdStripNumGCC,
                                                    refGateNum,
                                                    gClass,
                                                    Double.NaN,
                                                    DEFAULT_NU_EFF,
                                                    false,
                                                    DEFAULT_AC_RATE,
                                                    Double.NaN,
                                                    DEFAULT_CCD_PROC_FLAGS );

            long predObmtNs = predWrs.getObmt();
            // The difference is taken against the given af1ObmtNs, not against the AF1 event
            // recomputed by GCC. A positive value means the strip transits after AF1.
            long predDeltaObmtNs = predObmtNs - af1ObmtNs;
            // Multiplying by 1.0 makes the division floating point, so a fraction of a TDI period
            // is kept.
            double predDeltaObmtTdi = ( predDeltaObmtNs * 1.0 ) / TimeUtil.TDI_TO_NANOSEC;
            double predMu = predWrs.getMu();
            // The mu difference is relative to the caller's af1Mu.
            double predDeltaMu = predMu - af1Mu;

            relObsTimesAndMus[0][afIdx - 1] = predDeltaObmtTdi;
            relObsTimesAndMus[1][afIdx - 1] = predDeltaMu;
        }

        return relObsTimesAndMus;
    }
    
    /**
     * Get the relative observation times and mus for the given observation Uses
     * GCC from gaia-tools.
     * 
     * @param af1ObmtNs
     *            The central window obmt
     * @param fov
     *            The FOV
     * @param ccdRow
     *            The CcdRow
     * @param refCcdGate
     *            The reference CCD gate
     * @param af1Mu
     *            The AF1 window mu
     * @param gClass
     *            The source g-class
     * @param gcc
     *            A properly initialized gaia coordinate central
     * @return A 2-D array containing the relative times of the SM and AF1-9
     *         strips in TDI units (to the AF1), and the relative mus in the
     *         SM and AF1-9 (to the AF1)
     * @throws GaiaException
     */
    public static double[][] getSMAFRelObsTimesAndMus( long af1ObmtNs,
            FOV fov,
            CCD_ROW ccdRow,
            CCD_GATE refCcdGate,
            double af1Mu,
            byte gClass,
            GaiaCoordinateCentral gcc ) throws GaiaException {

        // reference CCD gate
        byte refGateNum = refCcdGate.getGateNumber();

        byte af1CcdStripNumGCC = (byte) ( CCD_STRIP.AF1.getCcdStripNumber() - 1 ); // account for the 0-based numbering of GCC

        WrsEvent af1WrsEvent = gcc.getWrsEvent( af1ObmtNs,
                                                fov,
                                                ccdRow.getCcdRowNumber(),
                                                af1CcdStripNumGCC,
                                                refGateNum,
                                                af1Mu,
                                                gClass,
                                                Double.NaN,
                                                DEFAULT_NU_EFF,
                                                false,
                                                DEFAULT_AC_RATE,
                                                Double.NaN,
                                                DEFAULT_CCD_PROC_FLAGS );
        SrsEvent af1SrsEvent = af1WrsEvent.toSrs();
        ComrsEvent af1ComrsEvent = af1SrsEvent.toComrs();

        double[][] relObsTimesAndMus = new double[2][10];
        Arrays.fill( relObsTimesAndMus[0], Double.NaN );
        Arrays.fill( relObsTimesAndMus[1], Double.NaN );

        // SM observation time prediction
        // From the AF1 we first convert to gate 12
        // Then we can predict the SM obmt:
        byte smGateNum = 12;
        // The SM prediction starts from a second AF1 event computed at gate 12 rather than at
        // refCcdGate, so the SM time is predicted for gate 12 whatever reference gate was passed
        // in.
        WrsEvent af1WrsEventGate12 = gcc.getWrsEvent( af1ObmtNs,
                                                      fov,
                                                      ccdRow.getCcdRowNumber(),
                                                      af1CcdStripNumGCC,
                                                      smGateNum,
                                                      af1Mu,
                                                      gClass,
                                                      Double.NaN,
                                                      DEFAULT_NU_EFF,
                                                      false,
                                                      DEFAULT_AC_RATE,
                                                      Double.NaN,
                                                      DEFAULT_CCD_PROC_FLAGS );
        SrsEvent af1SrsEventGate12 = af1WrsEventGate12.toSrs();
        ComrsEvent af1ComrsEventGate12 = af1SrsEventGate12.toComrs();

        CCD_STRIP smStrip = fov.getSmCcdStrip();
        byte ccdStripNumGCC = (byte) ( smStrip.getCcdStripNumber() - 1 ); // account for the 0-based numbering of GCC

        WrsEvent predWrs = af1ComrsEventGate12.toWrs( fov,
                                                      ccdRow.getCcdRowNumber(),
                                                      ccdStripNumGCC,
                                                      smGateNum,
                                                      gClass,
                                                      Double.NaN,
                                                      DEFAULT_NU_EFF,
                                                      false,
                                                      DEFAULT_AC_RATE,
                                                      Double.NaN,
                                                      DEFAULT_CCD_PROC_FLAGS );

        long predObmtNs = predWrs.getObmt();
        long predDeltaObmtNs = predObmtNs - af1ObmtNs;
        double predDeltaObmtTdi = ( predDeltaObmtNs * 1.0 ) / TimeUtil.TDI_TO_NANOSEC;
        double predMu = predWrs.getMu();
        double predDeltaMu = predMu - af1Mu;

        //    note: SM1/2 goes into [0][0]
        relObsTimesAndMus[0][0] = predDeltaObmtTdi;
        relObsTimesAndMus[1][0] = predDeltaMu;

        // The AF1-9 related stuff, stored after the SM entry
        for ( int afIdx = 0; afIdx < ccdRow.getAfStripsCount(); afIdx++ ) {

            byte loopCcdStripNumGCC = (byte) ( af1CcdStripNumGCC + afIdx ); // account for the 0-based numbering of GCC

            WrsEvent loopPredWrs = af1ComrsEvent.toWrs( fov,
                                                        ccdRow.getCcdRowNumber(),
                                                        loopCcdStripNumGCC,
                                                        refGateNum,
                                                        gClass,
                                                        Double.NaN,
                                                        DEFAULT_NU_EFF,
                                                        false,
                                                        DEFAULT_AC_RATE,
                                                        Double.NaN,
                                                        DEFAULT_CCD_PROC_FLAGS );

            long loopPredObmtNs = loopPredWrs.getObmt();
            long loopPredDeltaObmtNs = loopPredObmtNs - af1ObmtNs;
            double loopPredDeltaObmtTdi = ( loopPredDeltaObmtNs * 1.0 ) / TimeUtil.TDI_TO_NANOSEC;
            double loopPredMu = loopPredWrs.getMu();
            double loopPredDeltaMu = loopPredMu - af1Mu;

            relObsTimesAndMus[0][afIdx + 1] = loopPredDeltaObmtTdi;
            relObsTimesAndMus[1][afIdx + 1] = loopPredDeltaMu;
        }

        return relObsTimesAndMus;
    }


    /**
     * Returns the predicted relative AL-locations
     * 
     * @param ao
     * @param refCcdStrip
     *            The reference CCD strip
     * @param refSwsInfo
     *            The reference SWS info
     * @param af1RelObsTimes
     *            The observation times relative to AF1 (from
     *            {@link #getRelObsTimesAndMus(long, FOV, CCD_ROW, CCD_GATE, double, byte, GaiaCoordinateCentral)}
     *            in TDI
     * @return The predicted relative AL-locations
     * @throws GaiaException 
     */
    public static double[] getAf29RelativeALLocations( AstroObservation ao,
                                               CCD_STRIP refCcdStrip,
                                               SwsInfo refSwsInfo,
                                               double[] af1RelObsTimes ) throws GaiaException {

        // check input
        if ( !refCcdStrip.isAf29() ) {
            throw new GaiaException( "Reference CCD strip (" + refCcdStrip + ") must be AF2-9" );
        }

        // get reference strip data
        long[] refWindowAlCoords = BasicObservationUtils.getWindowAlCoords( ao,
                                                                            refCcdStrip,
                                                                            SamplingStrategy.TRANSMITTED,
                                                                            refSwsInfo );
        long refWinAlStartTdi = refWindowAlCoords[0];
        // The strip number minus the AF2 strip number maps AF2-AF9 to 0-7, matching the output of
        // getRelObsTimesAndMus.
        double refRelTimeTdi = af1RelObsTimes[refCcdStrip.getCcdStripNumber()
                - CCD_STRIP.AF2.getCcdStripNumber()];

        // compute relative positions
        double[] relAlLocs = ArrayUtil.fillArray( 8, Double.NaN );

        // SM and AF1 windows are skipped, and AF2-AF9 strips that were not observed keep NaN in
        // the result.
        for ( CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips( ao ) ) {

            if ( !ccdStrip.isAf29() ) {
                continue;
            }

            // refSwsInfo is used for every strip, so each strip's window is assumed to follow the
            // reference sampling.
            long[] windowAlCoords = BasicObservationUtils.getWindowAlCoords( ao,
                                                                             ccdStrip,
                                                                             SamplingStrategy.TRANSMITTED,
                                                                             refSwsInfo );

            long winAlStartTdi = windowAlCoords[0];
            double stripRelTimeTdi = af1RelObsTimes[ccdStrip.getCcdStripNumber()
                    - CCD_STRIP.AF2.getCcdStripNumber()];

            // Unlike the SM/AF variant, this uses window start coordinates rather than window
            // centres, and the reference strip always gives 0.
            relAlLocs[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = ( stripRelTimeTdi - refRelTimeTdi )
                    - winAlStartTdi
                    + refWinAlStartTdi;
        }

        return relAlLocs;

    }


    /**
     * Returns the predicted relative AL-locations
     * 
     * @param ao
     * @param refCcdStrip
     *            The reference CCD strip
     * @param af1RelObsTimes
     *            The observation times relative to AF1 (from
     *            {@link #getSMAFRelObsTimesAndMus(long, FOV, CCD_ROW, CCD_GATE, double, byte, GaiaCoordinateCentral)}
     *            in TDI
     * @return The predicted relative AL-locations
     * @throws GaiaException 
     */
    public static double[] getSMAFRelativeALLocations( AstroObservation ao,
                                               CCD_STRIP refCcdStrip,
                                               double[] af1RelObsTimes ) throws GaiaException {

        // get reference strip data
        long alWinCoordObmtArray[] = GTAODMUTILS.getAlWinCoordObmtArray( ao );

        // The reference strip is looked up by its SM/AF index, so it may be SM or any AF strip; no
        // check restricts it.
        double refRelTimeTdi = af1RelObsTimes[refCcdStrip.getSmAfIndex()];

        SwsInfo refSwsInfo = SwsUtil.getSwsInfo( ao, refCcdStrip );
        int refAlSampleSize = refSwsInfo.getAlSampleSize();
        // The window coordinate is converted from nanoseconds to whole TDI by integer division, so
        // any remainder is dropped before the start is derived. Stepping back by the AL sample
        // size minus one turns the stored coordinate into the first TDI of the window.
        long refWinAlStartTdi = ( alWinCoordObmtArray[refCcdStrip.getSmAfIndex()] / TimeUtil.TDI_TO_NANOSEC )
                - refAlSampleSize + 1;
        // Dividing by 2. keeps the half-pixel of an odd AL pixel count; integer division would
        // move the centre by 0.5 TDI.
        double refWinAlCentreTdi = refWinAlStartTdi + refSwsInfo.getAlPixels() / 2.;

        // compute relative positions
        double[] relAlLocs = ArrayUtil.fillArray( 10, Double.NaN );

        for ( CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips( ao ) ) {

            double stripRelTimeTdi = af1RelObsTimes[ccdStrip.getSmAfIndex()];

            SwsInfo stripSwsInfo = SwsUtil.getSwsInfo( ao, ccdStrip );
            int stripAlSampleSize = stripSwsInfo.getAlSampleSize();
            long stripWinAlStartTdi = ( alWinCoordObmtArray[ccdStrip.getSmAfIndex()] / TimeUtil.TDI_TO_NANOSEC )
                    - stripAlSampleSize + 1;
            double stripWinAlCentreTdi = stripWinAlStartTdi + stripSwsInfo.getAlPixels() / 2.;

            // Both terms are differences from the reference strip, so the reference strip itself
            // always yields 0 when it is observed. Example: strip relative time 12.0, strip centre
            // 100.0, reference relative time 4.0, reference centre 96.0 gives (12 - 100) - 4 + 96
            // = 4.0.
            relAlLocs[ccdStrip.getSmAfIndex()] = ( stripRelTimeTdi - stripWinAlCentreTdi )
                    - refRelTimeTdi
                    + refWinAlCentreTdi;
        }

        return relAlLocs;

    }


    /**
     * Returns the predicted relative AC-locations
     * 
     * @param ao
     * @param refCcdStrip
     *            The reference CCD strip
     * @param af1RelMus
     *            The mus relative to AF1 (from
     *            {@link #getSMAFRelObsTimesAndMus(long, FOV, CCD_ROW, CCD_GATE, double, byte, GaiaCoordinateCentral)}
     * @return The predicted relative AC-locations
     * @throws GaiaException 
     */
    public static double[] getSMAFRelativeACLocations( AstroObservation ao,
                                               CCD_STRIP refCcdStrip,
                                               double[] af1RelMus ) throws GaiaException {

        SwsInfo refSwsInfo = SwsUtil.getSwsInfo( ao, refCcdStrip );
        short[] refWindowAcCoords = BasicObservationUtils.getWindowAcCoords( ao, refCcdStrip, refSwsInfo );
        short refWinAcStart = refWindowAcCoords[0];
        // The AC centre subtracts 0.5, unlike the AL centre, which has no such offset. Example:
        // start 200 and 12 AC pixels give 200 + 6 - 0.5 = 205.5.
        double refWinAcCentre = refWinAcStart + refSwsInfo.getAcPixels() / 2. - 0.5;

        // compute relative positions
        double[] relAcLocs = ArrayUtil.fillArray( 10, Double.NaN );

        for ( CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips( ao ) ) {

            SwsInfo stripSwsInfo = SwsUtil.getSwsInfo( ao, ccdStrip );
            short[] windowAcCoords = BasicObservationUtils.getWindowAcCoords( ao, ccdStrip, stripSwsInfo );

            long stripWinAcStart = windowAcCoords[0];
            double stripWinAcCentre = stripWinAcStart + stripSwsInfo.getAcPixels() / 2. - 0.5;

            // Each strip's AC value is its relative mu minus its window centre, taken relative to
            // the same quantity for the reference strip, so the reference entry is always 0.
            // af1RelMus must also be indexed by getSmAfIndex, with 10 entries.
            relAcLocs[ccdStrip.getSmAfIndex()] = (af1RelMus[ccdStrip.getSmAfIndex()] - stripWinAcCentre)
                    - (af1RelMus[refCcdStrip.getSmAfIndex()] - refWinAcCentre);
        }

        return relAcLocs;

    }


    /**
     * Returns the predicted relative AC-locations
     * 
     * @param ao
     * @param refCcdStrip
     *            The reference CCD strip
     * @param refSwsInfo
     *            The reference SWS info
     * @param af1RelMus
     *            The mus relative to AF1 (from
     *            {@link #getRelObsTimesAndMus(long, FOV, CCD_ROW, CCD_GATE, double, byte, GaiaCoordinateCentral)}
     * @return The predicted relative AC-locations
     * @throws GaiaException 
     */
    public static double[] getAf29RelativeACLocations( AstroObservation ao,
                                               CCD_STRIP refCcdStrip,
                                               SwsInfo refSwsInfo,
                                               double[] af1RelMus ) throws GaiaException {

        // check input
        if ( !refCcdStrip.isAf29() ) {
            throw new GaiaException( "Reference CCD strip (" + refCcdStrip + ") must be AF2-9" );
        }

        // get reference strip data
        short[] refWindowAcCoords = BasicObservationUtils.getWindowAcCoords( ao, refCcdStrip, refSwsInfo );
        short refWinAcStart = refWindowAcCoords[0];
        double refRelMu = af1RelMus[refCcdStrip.getCcdStripNumber()
                - CCD_STRIP.AF2.getCcdStripNumber()];

        // compute relative positions
        double[] relAcLocs = ArrayUtil.fillArray( 8, Double.NaN );

        for ( CCD_STRIP ccdStrip : ObsUtil.getObservedCcdStrips( ao ) ) {

            if ( !ccdStrip.isAf29() ) {
                continue;
            }

            // The reference SWS info is applied to every strip when reading AC coordinates.
            short[] windowAcCoords = BasicObservationUtils.getWindowAcCoords( ao, ccdStrip, refSwsInfo );
            long winAcStart = windowAcCoords[0];
            double stripRelMu = af1RelMus[ccdStrip.getCcdStripNumber()
                    - CCD_STRIP.AF2.getCcdStripNumber()];

            // The result is the strip's mu shift relative to the reference, minus the difference
            // in window AC start; the reference strip gives 0.
            relAcLocs[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = ( stripRelMu - refRelMu )
                    - winAcStart
                    + refWinAcStart;
        }

        return relAcLocs;
    }
}
