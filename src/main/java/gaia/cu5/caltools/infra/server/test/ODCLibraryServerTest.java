package gaia.cu5.caltools.infra.server.test;

import gaia.cu1.mdb.cu3.fl.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.mdb.cu3.fl.empiricallsf.dmimpl.EmpiricalLsfLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu5.caltools.infra.server.ODCLibraryServer;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test Class for the {@link ODCLibraryServer}
 */
public class ODCLibraryServerTest extends CalibrationToolsTestCase {

    /** Main logger. */
    protected Logger logger = LoggerFactory.getLogger(ODCLibraryServerTest.class);

    /**
     * Test the selection of a single library.
     */
    @Test
    public void testSingleLibraryValid() throws GaiaException {

        // Add a single library
        EmpiricalLsfLibrary lib = getDefaultLibrary();
        // A single library starts at OBMT 0, so any non-negative OBMT falls inside its timeline.
        List<EmpiricalLsfLibrary> libs = new ArrayList<EmpiricalLsfLibrary>();
        libs.add(lib);

        // Check the right library is selected independently of the OBMT given
        // in input
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(libs);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        try {
            // 100 is after the library start of 0, so selection must succeed; any exception fails
            // the test instead of being expected.
            long obmt = 100;
            // Check a library is returned without error
            server.getLibrary(obmt);
        } catch (GaiaException e) {
            Assert.fail("Threw exception: " + e);
        }
    }

    /**
     * Test the selection of a single library before the start of its time line.
     */
    @Test(expected = GaiaException.class)
    public void testSingleLibraryPreTimeline() throws GaiaException {

        // Add a single library
        EmpiricalLsfLibrary lib = getDefaultLibrary();
        // Moving the start to 100 leaves OBMT 50 before the whole timeline.
        lib.setObmtStartTime(100L);
        List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();
        libraries.add(lib);

        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(libraries);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        // Query before the start of the time line
        long obmt = 50;
        // No library covers 50, so this call must throw the expected exception.
        server.getLibrary(obmt);

    }

    /**
     * Test the selection using nominal valid timeline: ordered
     */
    @Test
    public void testNominalValidTimeline() throws GaiaInvalidDataException {
        logger.info("Testing ordered input Validity timeline...");

        // Set up nominal libraries
        List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();

        // Solution ids and start times share an index, so library i has id solIds[i] and starts at
        // startObmts[i].
        long[] solIds = new long[] { 1, 2, 3 };

        // Set start OBMT of each library
        long[] startObmts = new long[] { 100, 200, 300 };

        // Create libraries
        int numLib = solIds.length;

        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            // Generate library
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            // The timeline maps each start to the solution id, so ids must be unique for the
            // comparison below to be meaningful.
            lib.setSolutionId(solIds[libIdx]);
            // Set start
            lib.setObmtStartTime(startObmts[libIdx]);
            // Add to list
            libraries.add(lib);
        }

        // Get time line output
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(libraries);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        // Extract OBMT start time and library solution IDs from the timeline:
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        // Entries are read in map iteration order; the comparison relies on the timeline being
        // ordered by ascending start time.
        for (Map.Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        // Check they match input
        Assert.assertArrayEquals("Incorrect timeline keys.", startObmts, timeLineStarts);
        // With a list input, keys are the libraries' own start OBMTs, here 100, 200 and 300.
        Assert.assertArrayEquals("Incorrect timeline values.", solIds, timeLineSolIds);

    }

    /**
     * Test the selection using nominal applicability timeline: ordered
     */
    @Test
    public void testNominalApplicTimeline() throws GaiaInvalidDataException {
        logger.info("Testing ordered input Applicibility timeline...");

        long[] solIds = new long[] { 1, 2, 3 };

        // Set start OBMT of each library
        long[] startObmts = new long[] { 100, 200, 300 };

        // Set Applicability OBMTs:
        long[] applicObmts = new long[] { 150, 250, 300 };

        // Create libraries
        int numLib = solIds.length;

        // In this form the map value is the applicability OBMT, which replaces the library start
        // as the timeline key.
        Map<EmpiricalLsfLibrary, Long> inputTimeLine = new HashMap<EmpiricalLsfLibrary, Long>();

        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            // Generate library
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            // Set start
            lib.setObmtStartTime(startObmts[libIdx]);
            // Add to map
            inputTimeLine.put(lib, applicObmts[libIdx]);
        }

        // Get time line output
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(inputTimeLine);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        // Extract OBMT start time and library solution IDs from the timeline:
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Map.Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        // Check they match input
        Assert.assertArrayEquals("Incorrect timeline keys.", applicObmts, timeLineStarts);
        // Keys must equal the applicability times 150, 250 and 300, not the starts 100, 200 and
        // 300; an applicability equal to the start (300) is accepted.
        Assert.assertArrayEquals("Incorrect timeline values.", solIds, timeLineSolIds);

    }

    /**
     * Test the selection using nominal applicability timeline: ordered Throw
     * invalid data exception because input valid time is missing
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullStartApplicTimeline() throws GaiaInvalidDataException {
        logger.info("Testing missing start time input Applicibility timeline...");

        long[] solIds = new long[] { 1, 2, 3 };

        // Set start OBMT of each library
        long[] startObmts = new long[] { 100, 200, 300 };

        // Set Applicability OBMTs:
        long[] applicObmts = new long[] { 150, 250, 300 };

        // Create libraries
        int numLib = solIds.length;

        Map<EmpiricalLsfLibrary, Long> inputTimeLine = new HashMap<EmpiricalLsfLibrary, Long>();

        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            // Generate library
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            // Set start
            lib.setObmtStartTime(startObmts[libIdx]);
            // Add to map. Set start valid time to null
            if (libIdx == 1) {
                // A missing applicability time for any library makes the whole input invalid, so
                // construction must throw before the checks below run.
                inputTimeLine.put(lib, null);
            } else {
                inputTimeLine.put(lib, applicObmts[libIdx]);
            }
        }

        // Get time line output
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(inputTimeLine);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        // Extract OBMT start time and library solution IDs from the timeline:
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Map.Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        // Check they match input
        Assert.assertArrayEquals("Incorrect timeline keys.", applicObmts, timeLineStarts);
        Assert.assertArrayEquals("Incorrect timeline values.", solIds, timeLineSolIds);

    }

    /**
     * Test the selection using nominal applicability timeline: ordered Throw
     * invalid data exception because input valid time is before start OBMT
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testInvalidStartApplicTimeline() throws GaiaInvalidDataException {
        // The second library applies from 170 but only starts at 200; an applicability time before
        // the library start must be rejected.
        logger.info("Testing invalid start time input Applicibility timeline...");

        long[] solIds = new long[] { 1, 2, 3 };

        // Set start OBMT of each library
        long[] startObmts = new long[] { 100, 200, 300 };

        // Set Applicability OBMTs:
        long[] applicObmts = new long[] { 150, 170, 300 }; // Set start valid
        // time of 2nd library
        // before start OBMT

        // Create libraries
        int numLib = solIds.length;

        Map<EmpiricalLsfLibrary, Long> inputTimeLine = new HashMap<EmpiricalLsfLibrary, Long>();

        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            // Generate library
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            // Set start
            lib.setObmtStartTime(startObmts[libIdx]);
            // Add to map
            inputTimeLine.put(lib, applicObmts[libIdx]);
        }

        // Get time line output
        new ODCLibraryServer<EmpiricalLsfLibrary>(inputTimeLine);

    }

    /**
     * Test the selection using valid timeline: invalid order Check order is
     * correctly resolved.
     */
    @Test
    public void testUnorderedValidTimeline() throws GaiaInvalidDataException {
        logger.info("Testing unordered input Validity timeline...");

        // Set up nominal libraries
        List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();

        // Input order is deliberately shuffled; the server must sort by start OBMT rather than
        // keep list order.
        long[] solIds = new long[] { 3, 1, 2 };

        // Set start OBMT of each library
        long[] startObmts = new long[] { 300, 100, 200 };

        // Create libraries
        int numLib = solIds.length;

        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            // Generate library
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            // Set start
            lib.setObmtStartTime(startObmts[libIdx]);
            // Add to list
            libraries.add(lib);
        }

        // Get time line output
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(libraries);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        // Expected ordered time line:
        long[] expectedStartObmts = new long[] { 100, 200, 300 };
        // After sorting, ids follow start times: 100 to 1, 200 to 2, 300 to 3.
        long[] expectedSolIds = new long[] { 1, 2, 3 };

        // Extract OBMT start time and library solution IDs from the timeline:
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Map.Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        // Check they match the expected time line
        Assert.assertArrayEquals("Incorrect timeline keys.", expectedStartObmts, timeLineStarts);
        Assert.assertArrayEquals("Incorrect timeline values.", expectedSolIds, timeLineSolIds);
    }

    /**
     * Test the selection using applicability timeline: unordered
     */
    @Test
    public void testUnorderedApplicTimeline() throws GaiaInvalidDataException {
        logger.info("Testing unordered input Applicability timeline...");

        long[] solIds = new long[] { 3, 1, 2 };

        // Set start OBMT of each library
        long[] startObmts = new long[] { 300, 100, 200 };

        // Set Applicability OBMTs:
        long[] applicObmts = new long[] { 350, 150, 250 };

        // Create libraries
        int numLib = solIds.length;

        // A HashMap has no defined order, so this also checks that the server orders entries by
        // applicability time itself.
        Map<EmpiricalLsfLibrary, Long> inputTimeLine = new HashMap<EmpiricalLsfLibrary, Long>();

        for (int libIdx = 0; libIdx < numLib; libIdx++) {
            // Generate library
            EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
            lib.setSolutionId(solIds[libIdx]);
            // Set start
            lib.setObmtStartTime(startObmts[libIdx]);
            // Add to map
            inputTimeLine.put(lib, applicObmts[libIdx]);
        }

        // Get time line output
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(inputTimeLine);

        // Print out timeline
        Map<Long, Long> timeLine = server.getTimeLine();
        logTimeLine(timeLine);

        // Expected ordered time line:
        long[] expectedStartObmts = new long[] { 150, 250, 350 };
        // Sorted by applicability time, 150, 250 and 350 give ids 1, 2 and 3.
        long[] expectedSolIds = new long[] { 1, 2, 3 };

        // Extract OBMT start time and library solution IDs from the timeline:
        long[] timeLineStarts = new long[timeLine.size()];
        long[] timeLineSolIds = new long[timeLine.size()];
        int libIdx = 0;
        for (Map.Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            long libSolId = entry.getValue();
            timeLineStarts[libIdx] = obmtStart;
            timeLineSolIds[libIdx] = libSolId;
            libIdx++;
        }

        // Check they match the expected time line
        Assert.assertArrayEquals("Incorrect timeline keys.", expectedStartObmts, timeLineStarts);
        Assert.assertArrayEquals("Incorrect timeline values.", expectedSolIds, timeLineSolIds);
    }

    /**
     * Empty valid timeline input
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testEmptyValidTimeLine() throws GaiaInvalidDataException {
        // An empty list leaves no timeline to query, so it is rejected at construction like a null
        // one.
        logger.info("Testing empty input Validity timeline...");

        // Set up empty library list
        List<EmpiricalLsfLibrary> libraries = new ArrayList<EmpiricalLsfLibrary>();

        // Get time line output
        new ODCLibraryServer<EmpiricalLsfLibrary>(libraries);
    }

    /**
     * Null valid timeline input
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullValidTimeLine() throws GaiaInvalidDataException {
        logger.info("Testing null input Validity timeline...");

        // Set up null library list
        List<EmpiricalLsfLibrary> libraries = null;

        // Get time line output
        new ODCLibraryServer<EmpiricalLsfLibrary>(libraries);
    }

    /**
     * Null Applicability timeline input
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testNullApplicTimeLine() throws GaiaInvalidDataException {
        // The server must be unusable here; construction throws before the timeline is logged.
        logger.info("Testing null input Applicability timeline...");

        // Set up null time line
        Map<EmpiricalLsfLibrary, Long> timeLine = null;

        // Get time line output
        ODCLibraryServer<EmpiricalLsfLibrary> server = new ODCLibraryServer<EmpiricalLsfLibrary>(timeLine);

        // Print out timeline
        logTimeLine(server.getTimeLine());
    }

    /**
     * Empty Applicability timeline input
     */
    @Test(expected = GaiaInvalidDataException.class)
    public void testEmptyApplicTimeLine() throws GaiaInvalidDataException {
        // An empty applicability map is rejected the same way as an empty library list.
        logger.info("Testing empty input Applicability timeline...");

        // Set up empty time line
        Map<EmpiricalLsfLibrary, Long> timeLine = new HashMap<EmpiricalLsfLibrary, Long>();

        // Get time line output
        new ODCLibraryServer<EmpiricalLsfLibrary>(timeLine);

    }

    /**
     * Simple method to log out the server time line
     */
    private void logTimeLine(Map<Long, Long> timeLine) {
        logger.info("*****************************");
        logger.info("ODCLibrary server Time Line: ");

        for (Map.Entry<Long, Long> entry : timeLine.entrySet()) {
            Long obmtStart = entry.getKey();
            // Unboxing the value assumes the timeline holds no null solution ids.
            long libSolId = entry.getValue();

            logger.info("Start OBMT [ns]: \t" + obmtStart + "\t ODCLibrary solutionId: " + libSolId);
        }

        logger.info("*****************************");

    }

    /**
     * Start time 0 keeps every non-negative query OBMT inside this library's timeline.
     */
    private EmpiricalLsfLibrary getDefaultLibrary() {
        EmpiricalLsfLibrary lib = new EmpiricalLsfLibraryImpl();
        lib.setSolutionId(1L);
        lib.setObmtStartTime(0L);

        return lib;
    }

}
