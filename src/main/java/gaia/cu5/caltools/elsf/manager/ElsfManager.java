package gaia.cu5.caltools.elsf.manager;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088Sampler;
import gaia.cu5.caltools.elsf.algoimpl.ELSFLl088SlcSampler;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerExcTdiLineDependence;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSamplerIncTdiLineDependence;
import gaia.cu5.caltools.elsf.algoimpl.EPSFGeneralisedShapeletsSlcSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Manager class for data structures for the evaluation of empirical LSF/PSF samplers, i.e., the
 * {@link EmpiricalLsfLibrary}s and for each the list of {@link EmpiricalLsfSolution}s. The manager also acts as a
 * thread-local cache of samplers per {@link EmpiricalLsfLibrary} and {@link ElsfSolutionKey}.
 * 
 */

public class ElsfManager {

    /** Error message part: timeline has no / invalid applicability time */
    private static final String ERROR_APPLIC_TIME = "Supplied ELSF time line has %s applicability time for the EmpiricalLsfLibrary with solutionId %d";

    /** Error message part: no EmpiricalLsfSolution */
    private static final String ERROR_NO_ELSFSOL =
        "No EmpiricalLsfSolution is found for SolutionKey [%s] in EmpiricalLsfLibrary with solutionId %d. "
                                                         + "Nominal gates: %s";

    /** Logger for this class */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /** Time line of {@link EmpiricalLsfLibrary}s */
    private final FastTimeLine<EmpiricalLsfLibrary> libTimeLine;

    /** Map to provide {@link EmpiricalLsfSolution} for a given {@link ElsfSolutionKey} for a give library */
    private final Map<EmpiricalLsfLibrary, Map<ElsfSolutionKey, EmpiricalLsfSolution>> solMaps =
        new HashMap<EmpiricalLsfLibrary, Map<ElsfSolutionKey, EmpiricalLsfSolution>>();

    // LSF and PSF sampler caches

    /** Thread-local cache holding pre-allocated and ready-to-use {@link ELSFSampler}s. */
    private static final SamplerCache<ELSFSampler> LSF_SAMPLER_CACHE =
        new SamplerCache<ELSFSampler>();

    /** Thread-local cache holding pre-allocated and ready-to-use {@link EPSFSampler}s. */
    private static final SamplerCache<EPSFSampler> PSF_SAMPLER_CACHE =
        new SamplerCache<EPSFSampler>();

    /**
     * <p>
     * Thread-local ELSF sampler cache for storing multiple samplers for different ELSF solution keys per
     * {@link EmpiricalLsfLibrary}
     */
    private static class SamplerCache<T> extends
        ThreadLocal<Map<EmpiricalLsfLibrary, Map<ElsfSolutionKey, T>>> {

        /**
         * @see ThreadLocal#initialValue()
         */
        @Override
        protected Map<EmpiricalLsfLibrary, Map<ElsfSolutionKey, T>> initialValue() {
            // Each thread starts with its own empty map, so samplers, which are mutable through
            // setObsKey, are never shared between threads.
            return new HashMap<EmpiricalLsfLibrary, Map<ElsfSolutionKey, T>>();
        }

        /**
         * Get the thread-local cache map
         * 
         * @return the thread-local cache as a map
         */
        public Map<EmpiricalLsfLibrary, Map<ElsfSolutionKey, T>> getCache() {
            return get();
        }
    }

    /**
     * Class constructor
     * 
     * @param <T> type of the supplied libraries
     * @param elsfLibs list of {@link EmpiricalLsfLibrary}s, indexed by their start time, not null
     * @throws GaiaException if the supplied list is null or empty
     */
    public <T extends EmpiricalLsfLibrary> ElsfManager(List<T> elsfLibs) throws GaiaException {

        // A null or empty list is rejected, because the time line needs at least one library to
        // answer backward queries.
        if (elsfLibs == null) {
            throw new GaiaInvalidDataException("The supplied list of EmpiricalLsfLibrary records is null.");
        }
        if (elsfLibs.isEmpty()) {
            throw new GaiaInvalidDataException("The supplied list of EmpiricalLsfLibrary records is empty.");
        }

        SortedMap<Long, EmpiricalLsfLibrary> libMap = new TreeMap<Long, EmpiricalLsfLibrary>();
        for (T elsfLib : elsfLibs) {

            // Libraries are keyed by their own start time. If two libraries share a start time,
            // the later one in the list replaces the earlier one on the time line, although both
            // keep entries in solMaps.
            libMap.put(elsfLib.getStartTime(), elsfLib);

            Map<ElsfSolutionKey, EmpiricalLsfSolution> solMap =
                new HashMap<ElsfSolutionKey, EmpiricalLsfSolution>();
            // Solutions that map to the same solution key overwrite each other, so the last one in
            // the library's list wins.
            for (EmpiricalLsfSolution elsfSol : elsfLib.getLsfSolutions()) {
                CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(elsfSol);
                solMap.put(CalibrationUnitUtil.getElsfSolutionKey(calUnit), elsfSol);
            }
            // solMaps is keyed by the library object, so lookups depend on the equals and hashCode
            // of EmpiricalLsfLibrary.
            solMaps.put(elsfLib, solMap);
        }

        libTimeLine = new FastTimeLine<EmpiricalLsfLibrary>(libMap);
    }

    /**
     * Class constructor
     * 
     * @param <T> type of the supplied libraries
     * @param elsfLibsByTime map of {@link EmpiricalLsfLibrary}s indexed by applicability time, not null
     * @throws GaiaException if the supplied time line is null or empty, or has a missing or invalid applicability
     *         time
     */
    public <T extends EmpiricalLsfLibrary> ElsfManager(Map<Long, T> elsfLibsByTime) throws GaiaException {

        if (elsfLibsByTime == null) {
            throw new GaiaInvalidDataException("The supplied ELSF time line is null.");
        }
        if (elsfLibsByTime.isEmpty()) {
            throw new GaiaInvalidDataException("The supplied ELSF time line is empty.");
        }

        SortedMap<Long, EmpiricalLsfLibrary> libMap = new TreeMap<Long, EmpiricalLsfLibrary>();
        for (Entry<Long, T> entry : elsfLibsByTime.entrySet()) {

            Long applicObmt = entry.getKey();
            T elsfLib = entry.getValue();

            // A null applicability time cannot be ordered on the time line, so it is rejected and
            // the library's solution id is reported.
            if (applicObmt == null) {
                throw new GaiaInvalidDataException(String.format(ERROR_APPLIC_TIME, "no",
                    elsfLib.getSolutionId()));
            }
            // A library may not be made applicable before its own start time; a later
            // applicability time is accepted. For example, start time 100 with applicability 150
            // is allowed, but applicability 50 is rejected.
            if (applicObmt < elsfLib.getStartTime()) {
                throw new GaiaInvalidDataException(String.format(ERROR_APPLIC_TIME, "invalid",
                    elsfLib.getSolutionId()));
            }

            // Here the time line is keyed by applicability time, not by start time as in the list
            // constructor.
            libMap.put(applicObmt, elsfLib);

            Map<ElsfSolutionKey, EmpiricalLsfSolution> solMap =
                new HashMap<ElsfSolutionKey, EmpiricalLsfSolution>();
            for (EmpiricalLsfSolution elsfSol : elsfLib.getLsfSolutions()) {
                CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(elsfSol);
                solMap.put(CalibrationUnitUtil.getElsfSolutionKey(calUnit), elsfSol);
            }
            solMaps.put(elsfLib, solMap);
        }

        libTimeLine = new FastTimeLine<EmpiricalLsfLibrary>(libMap);
    }

    /**
     * Provides thread-local cached sampler for along-scan LSF (or AL LSF) based on the specified calibration unit and
     * the {EmpiricalLsfLibrary} that was applicable at that OBMT.
     * 
     * @param solKey {@link ElsfSolutionKey} corresponding to the ElsfSolution to be used
     * @param obsKey {@link ElsfObservationKey} corresponding to the observation for which the sampler is to be used
     * @param obmt OBMT time for which the {@link EmpiricalLsfLibrary} should be applicable
     * @return Cached ELSF sampler for the calibration unit and time specified
     * @throws GaiaException if the requested solution has not been found in the ELSF time line
     */
    public ELSFSampler getCachedAlongScanLSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, long obmt)
                                                                                                         throws GaiaException {

        // cache retrieval (lazy initialisation of cache)
        Map<EmpiricalLsfLibrary, Map<ElsfSolutionKey, ELSFSampler>> lsfSamplerMaps = LSF_SAMPLER_CACHE.getCache();

        // The library in force at this time is looked up backwards on the time line and is used as
        // the outer cache key, so samplers from different libraries never mix.
        EmpiricalLsfLibrary lib = libTimeLine.queryBackwards(obmt);
        // Each library's sampler map is created on first use in this thread.
        if (!lsfSamplerMaps.containsKey(lib)) {
            lsfSamplerMaps.put(lib, new HashMap<ElsfSolutionKey, ELSFSampler>());
        }

        ELSFSampler lsfSampler = lsfSamplerMaps.get(lib).get(solKey);
        // A cached sampler is reused for a new observation only after its observation key is
        // reset, so callers always get a sampler bound to the obsKey they passed.
        if (lsfSampler != null) {
            lsfSampler.setObsKey(obsKey);
            return lsfSampler;
        }

        // if not present, then create a new one
        lsfSampler = getAlongScanLSF(solKey, obsKey, obmt);
        // The cache is per thread, so this put needs no synchronisation, but a sampler must not be
        // handed to another thread.
        lsfSamplerMaps.get(lib).put(solKey, lsfSampler);
        return lsfSampler;
    }

    /**
     * Factory method to provide along-scan LSF (or AL LSF) sampler based on the specified calibration unit and the
     * {EmpiricalLsfLibrary} that was applicable at that OBMT.
     * 
     * @param solKey {@link ElsfSolutionKey} corresponding to the ElsfSolution to be used
     * @param obsKey {@link ElsfObservationKey} corresponding to the observation for which the sampler is to be used
     * @param obmt OBMT time for which the {@link EmpiricalLsfLibrary} should be applicable
     * @return ELSF sampler for the calibration unit and time specified
     * @throws GaiaException if the requested solution has not been found in the ELSF time line
     */
    public ELSFSampler getAlongScanLSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, long obmt)
                                                                                                    throws GaiaException {

        // get the solution from the time line
        EmpiricalLsfSolution sol = retrieveSolution(solKey, obmt);

        // construct the sampler based on the calibration set
        ELSFCalibrationSet calSet = new ELSFCalibrationSet(sol);
        // Signal level corrections, when present, select the SLC variant; otherwise the plain
        // sampler is used.
        if (calSet.getSignalLevelCorrections() != null) {
            return new ELSFLl088SlcSampler(calSet, obsKey, CalibrationUnitUtil.getCalibrationUnit(solKey));
        }
        else {
            return new ELSFLl088Sampler(calSet, obsKey, CalibrationUnitUtil.getCalibrationUnit(solKey));
        }
    }

    /**
     * Provides thread-local cached sampler for along-scan LSF (or AL LSF) based on the specified calibration unit and
     * the {EmpiricalLsfLibrary} that was applicable at the AF1 OBMT of the observation.
     * 
     * @param solKey {@link ElsfSolutionKey} used to select the ElsfSolution to be used when computing the LSF sampler
     * @param obsKey {@link ElsfObservationKey} corresponding to the observation for which the sampler is to be used
     * @param ao astrometric observation providing the AF1 OBMT
     * @return Cached LSF sampler for the calibration unit and time specified
     * @throws GaiaException if some unexpected (inconsistent) input or ELSF time line information is encountered
     */
    public ELSFSampler getCachedAlongScanLSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, AstroObservation ao)
                                                                                                                    throws GaiaException {
        // The library time is taken from the AF1 OBMT of the transit, so every strip of one
        // observation uses the same library.
        return getCachedAlongScanLSF(solKey, obsKey, TransitIdParser.getAf1Obmt(ao));
    }

    /**
     * Factory method to provide along-scan LSF or AL LSF sampler based on the specified calibration unit and the
     * {EmpiricalLsfLibrary} that was applicable at the AF1 OBMT of the observation.
     * 
     * @param solKey {@link ElsfSolutionKey} used to select the ElsfSolution to be used when computing the LSF sampler
     * @param obsKey {@link ElsfObservationKey} corresponding to the observation for which the sampler is to be used
     * @param ao astrometric observation providing the AF1 OBMT
     * @return LSF sampler for the calibration unit and time corresponding to the supplied astrometry
     * @throws GaiaException if some unexpected (inconsistent) input or ELSF time line information is encountered
     */
    public ELSFSampler getAlongScanLSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, AstroObservation ao)
                                                                                                               throws GaiaException {
        return getAlongScanLSF(solKey, obsKey, TransitIdParser.getAf1Obmt(ao));
    }

    /**
     * Factory method to provide PSF sampler based on the specified calibration unit and the {EmpiricalLsfLibrary} that
     * was applicable at that OBMT.
     * 
     * @param solKey {@link ElsfSolutionKey} used to select the ElsfSolution to be used when computing the PSF sampler
     * @param obsKey {@link ElsfObservationKey} corresponding to the observation for which the sampler is to be used
     * @param obmt OBMT time for which the {@link EmpiricalLsfLibrary} should be applicable
     * @return PSF sampler for the calibration unit and time specified
     * @throws GaiaException if some unexpected (inconsistent) input or ELSF time line information is encountered
     */
    public EPSFSampler getPSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, long obmt) throws GaiaException {

        // Only apply to two-dimensional calibration units.
        CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit(solKey);
        // PSF samplers are only built for two-dimensional calibration units; 1D keys are rejected
        // before the solution is looked up.
        if (!calUnit.is2D()) {
            throw new GaiaException(
                "Requested PSF using ElsfSolutionKey that does not correspond to 2D observations!");
        }

        // get the solution from the time line
        EmpiricalLsfSolution sol = retrieveSolution(solKey, obmt);

        // construct the sampler based on the calibration set
        ELSFCalibrationSet calSet = new ELSFCalibrationSet(sol);
        EPSFSampler sampler = null;
        // Without optical corrections the sampler that leaves out TDI line dependence is chosen
        // whatever else the solution holds.
        if (calSet.getOpticalCorrections() == null) {
            sampler =
                new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(calSet, obsKey,
                                                                        calUnit);
        }
        else {
            // With optical corrections and no signal level corrections, the choice of sampler
            // depends on whether the TDI line dimension was fitted in the component amplitudes; if
            // signal level corrections are present, the SLC sampler is used instead.
            if (calSet.getSignalLevelCorrections() == null) {
                ComponentAmplitudeSolution[] cass = sol.getOptCor().getComponentAmplitudeSolutions();
                if (ELSFUtil.dimensionIsFitted(cass, DimensionName.TDILINE)) {
                    sampler =
                        new EPSFGeneralisedShapeletsSamplerIncTdiLineDependence(calSet, obsKey, calUnit);
                }
                else {
                    sampler =
                        new EPSFGeneralisedShapeletsSamplerExcTdiLineDependence(calSet, obsKey,
                                                                                calUnit);
                }
            }
            else {
                sampler = new EPSFGeneralisedShapeletsSlcSampler(calSet, obsKey, calUnit);
            }
        }

        return sampler;
    }

    /**
     * Provides thread-local cached PSF sampler for the specified calibration unit and based on the ELSF library time
     * line that was applicable at that OBMT.
     * 
     * @param solKey {@link ElsfSolutionKey} used to select the ElsfSolution to be used when computing the PSF sampler
     * @param obsKey {@link ElsfObservationKey} corresponding to the observation for which the sampler is to be used
     * @param obmt OBMT time for which the {@link EmpiricalLsfLibrary} should be applicable
     * @return Cached PSF sampler for the calibration unit and time specified
     * @throws GaiaException if some unexpected (inconsistent) input or ELSF time line information is encountered
     */
    public EPSFSampler getCachedPSF(ElsfSolutionKey solKey, ElsfObservationKey obsKey, long obmt)
                                                                                                 throws GaiaException {

        // cache retrieval (lazy initialisation of cache)
        Map<EmpiricalLsfLibrary, Map<ElsfSolutionKey, EPSFSampler>> psfSamplerMaps =
            PSF_SAMPLER_CACHE.getCache();
        // This works like the LSF cache, but it is kept separately in the PSF cache, so the same
        // solution key can hold both an LSF and a PSF sampler.
        EmpiricalLsfLibrary lib = libTimeLine.queryBackwards(obmt);
        if (!psfSamplerMaps.containsKey(lib)) {
            psfSamplerMaps.put(lib, new HashMap<ElsfSolutionKey, EPSFSampler>());
        }

        EPSFSampler psfSampler = psfSamplerMaps.get(lib).get(solKey);
        // The observation key is reset on reuse so that the cached sampler applies to this
        // observation.
        if (psfSampler != null) {
            psfSampler.setObsKey(obsKey);
            return psfSampler;
        }

        // if not present, then create a new one
        psfSampler = getPSF(solKey, obsKey, obmt);
        psfSamplerMaps.get(lib).put(solKey, psfSampler);
        return psfSampler;
    }

    /**
     * Retrieves the ELSF time line mapping record start times to solution identifiers.
     * 
     * @return the ELSF time line mapping record start times to solution identifiers.
     */
    public Map<Long, Long> getTimeLine() {

        // Map record start times to library objects.
        Map<Long, EmpiricalLsfLibrary> timeLineMap = libTimeLine.getTimeLineMap();

        // create the start time to solution Id map
        Map<Long, Long> timeLine = new TreeMap<Long, Long>();
        // The result is a TreeMap, so entries come back in ascending start time order whatever the
        // order of the underlying map.
        for (Entry<Long, EmpiricalLsfLibrary> entry : timeLineMap.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue().getSolutionId();
            timeLine.put(obmtStart, libSolId);
        }
        return timeLine;
    }

    /**
     * Retrieve EmpiricalLsfSolution from ELSF time line.
     * 
     * @param solKey ELSF solution key
     * @param obmt moment for which the valid solution has to be retrieved
     * @return the solution for the key in the library applicable at the given time
     * @throws GaiaException if the key is invalid or no solution is found for it
     */
    private EmpiricalLsfSolution retrieveSolution(ElsfSolutionKey solKey, long obmt) throws GaiaException {

        // some general checks
        checkSolutionKey(solKey);

        // get the solution from the time line
        EmpiricalLsfLibrary lib = libTimeLine.queryBackwards(obmt);
        // The per-library solution map was filled in the constructor for every library on the time
        // line, so this inner lookup only misses when the key itself is absent from that library.
        EmpiricalLsfSolution sol = solMaps.get(lib).get(solKey);
        if (sol == null) {
            // The nominal gates are added to the error message so that a key whose gate is not
            // covered by the library can be diagnosed.
            Set<CCD_GATE> nominalGates =
                AstroObservationUtils.getHardcodedNominalGates(solKey.getCcdStrip(),
                                                               solKey.getWinClass());
            throw new GaiaException(String.format(ERROR_NO_ELSFSOL, solKey.toString(), lib.getSolutionId(),
                                                  nominalGates.toString()));
        }

        return sol;
    }

    /**
     * Checks whether the supplied ELSF solution key is valid, in particular for being nominal.
     * 
     * @param elsfSolutionKey ELSF solution key
     * @throws GaiaException if the check fails / key is invalid
     */
    private void checkSolutionKey(ElsfSolutionKey elsfSolutionKey) throws GaiaException {

        // null check
        if (elsfSolutionKey == null) {
            throw new GaiaInvalidDataException("ELSF solution key is NULL.");
        }

        // strip and row check
        CCD_STRIP ccdStrip = elsfSolutionKey.getCcdStrip();
        // Keys for strips other than SM and AF are rejected, since solutions are only looked up
        // for these strips.
        if (!ccdStrip.isSm() && !ccdStrip.isAf()) {
            throw new GaiaInvalidDataException("CCD strip in ELSF solution key (" + ccdStrip + ") is not SM or AF.");
        }
        // AF9_WFS cannot be combined with ROW4, so such a key is rejected here before any lookup
        // is attempted.
        if ((elsfSolutionKey.getCcdRow() == CCD_ROW.ROW4) && (ccdStrip == CCD_STRIP.AF9_WFS)) {
            throw new GaiaInvalidDataException("CCD strip in ELSF solution key (" + ccdStrip
                                               + ") is not present in ROW4.");
        }

        // FoV check
        FOV fov = elsfSolutionKey.getSolutionKeyFoV();
        // Only the two motion fields of view are accepted in a solution key.
        if (!fov.isMotion()) {
            throw new GaiaInvalidDataException("Invalid Field-of-View (" + fov
                                               + ") in ELSF solution key: must be FOV1 or FOV2.");
        }
        // An SM strip is tied to one field of view, so an SM key must name the FoV whose SM strip
        // matches it.
        if (ccdStrip.isSm() && fov.getSmCcdStrip() != ccdStrip) {
            throw new GaiaInvalidDataException("Invalid Field-of-View (" + fov + ") for " + ccdStrip
                                               + " in ELSF solution key: must be " + fov.getSmCcdStrip() + ".");
        }

        // window class and gate check
        byte winClass = elsfSolutionKey.getWinClass();
        byte[] winClassRange = new byte[] { 0, 2 };
        if (ccdStrip.isSm()) {
            winClassRange = new byte[] { 0, 1 };
        }
        // Window class must be within 0 to 2 for AF strips and 0 to 1 for SM strips; a key for SM
        // with window class 2, for example, fails here.
        if ((winClass < winClassRange[0]) || (winClass > winClassRange[1])) {
            throw new GaiaInvalidDataException("Invalid window class (" + winClass
                                               + ") in ELSF solution key: must be in range 0 to 2 for AF or 0 to 1 for SM.");
        }
        else {
            Set<CCD_GATE> nominalGates =
                AstroObservationUtils.getHardcodedNominalGates(elsfSolutionKey.getCcdStrip(),
                                                               elsfSolutionKey.getWinClass());
            // The gate must be in the hardcoded nominal set for this strip and window class, so a
            // key naming any other gate is rejected before the library is consulted.
            if (!nominalGates.contains(elsfSolutionKey.getCcdGate())) {
                throw new GaiaInvalidDataException("Non-nominal CCD gate (" + elsfSolutionKey.getCcdGate()
                                                   + ") for " + ccdStrip + " WinClass " + winClass
                                                   + " in ELSF solution key: nominal set is " + nominalGates);
            }
        }
    }

}
