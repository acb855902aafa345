package gaia.cu5.caltools.infra.server;

import gaia.cu1.mdb.cu3.fl.dm.ODCLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a server for retrieving the valid ODC libraries for a given
 * observation or OBMT time.
 * <p/>
 * Note that if the library and input data set to be processed are valid for the
 * same time interval, the validity and applicability times of the library are
 * identical, i.e. the library time line is composed of *contiguous* validity
 * intervals.
 */
public class ODCLibraryServer<T extends ODCLibrary> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final FastTimeLine<T> timeLine;

    /**
     * Constructor from a list of ODCLibrary records.
     * 
     * @param libs
     *            the list of ODCLibrary records.
     * @throws GaiaInvalidDataException
     *             if the input is invalid.
     */
    public ODCLibraryServer(List<T> libs) throws GaiaInvalidDataException {
        if (libs == null) {
            logger.warn("The supplied list of ODCLibrary records is null.");
            throw new GaiaInvalidDataException("The supplied list of ODCLibrary records is null.");
        }
        if (libs.isEmpty()) {
            logger.warn("The supplied list of ODCLibrary records is empty.");
        }
        SortedMap<Long, T> timeLineMap = new TreeMap<>();
        for (T lib : libs) {
            // Null elements in libs cause a NullPointerException here.
            timeLineMap.put(lib.getObmtStartTime(), lib);
        }
        timeLine = new FastTimeLine<>(timeLineMap);
    }

    /**
     * Constructor from an existing library time line. The times in the time line
     * are the applicability or usage times (in OBMT) for which the libraries
     * are valid. The validity times need to be known in order to check the
     * consistency of the supplied usage time line, but they are not directly
     * used.
     * 
     * @param libTimeLine
     *            the existing library time line.
     * @throws GaiaInvalidDataException
     *             if one or more of the library records is invalid. The input
     *             must be:
     * 
     *             <pre>
     *             libTimeLineMap.get(lib) =&gt; validityTime(lib) &lt;= applicabilityTime(lib)
     *             </pre>
     * 
     *             Note that if validityTime(lib) = applicabilityTime(lib), the
     *             time line is contiguous, i.e. there aren't any gaps over
     *             between the applicability times of the supplied libraries.
     */
    public ODCLibraryServer(Map<T, Long> libTimeLine) throws GaiaInvalidDataException {
        if (libTimeLine == null) {
            throw new GaiaInvalidDataException("Supplied ODCLibrary time line is null.");
        }
        if (libTimeLine.isEmpty()) {
            logger.warn("The supplied ODCLibrary time line is empty.");
        }
        SortedMap<Long, T> libMap = new TreeMap<>();
        for (Map.Entry<T, Long> entry : libTimeLine.entrySet()) {
            T lib = entry.getKey();
            Long applicObmt = entry.getValue();
            if (applicObmt == null) {
                throw new GaiaInvalidDataException("Supplied ODCLibrary time line has no applicability time for the library with solutionId " + lib.getSolutionId());
            }
            // A library may not be applied before its own validity starts; equal times give a
            // contiguous time line.
            if (applicObmt < lib.getObmtStartTime()) {
                throw new GaiaInvalidDataException("Supplied ODCLibrary time line has invalid applicability time for the library with solutionId " + lib.getSolutionId()
                        + ". The applicability time [" + applicObmt + "] must be greater than or equal to the validity time of the library [" + lib.getObmtStartTime() + "].");
            }
            libMap.put(applicObmt, lib);
        }
        timeLine = new FastTimeLine<>(libMap);
    }

    /**
     * Returns the library applicable at a given observation or
     * On-Board-Mission-Time.
     * 
     * @param obmt
     *            the OBMT
     * @return the library data product.
     * @throws GaiaException
     *             if the finding the library has failed.
     */
    public T getLibrary(long obmt) throws GaiaException {
        // Searches from the end so that, if the stored times were not ascending, the latest
        // matching entry would still be chosen deterministically.
        return timeLine.queryBackwards(obmt);
    }

    /**
     * Returns the applicability/usage time line of the managed library data
     * products.
     * 
     * @return the map with key OBMT start times of the applicability interval of a
     *         library and value the solution ID of the library.
     */
    public Map<Long, Long> getTimeLine() {
        Map<Long, Long> timeLineBySolId = new TreeMap<>();
        Map<Long, T> timeLineMap = timeLine.getTimeLineMap();
        for (Map.Entry<Long, T> entry : timeLineMap.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue().getSolutionId();
            timeLineBySolId.put(obmtStart, libSolId);
        }
        return timeLineBySolId;
    }
}
