/*
 * Tests a server that answers which record covers a given device and time, built by
 * DemoRecordDtServer from a map of records per device and two flags, one for filling data gaps and
 * one for regressing the timeline. Each test builds records with createRecordDt, wraps them in a
 * server, then checks getRecord lookups, the gap records and the total record count. All lookups
 * use the single device held in dev. Two tests expect CalibrationToolsInvalidDataException: one
 * for a time before the first record and one for a device absent from the map.
 */
package gaia.cu5.caltools.infra.server.test;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.RecordDtImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.infra.server.RecordDtServer;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Testcase for the RecordDtServer
 */
public class RecordDtServerTest extends CalibrationToolsTestCase {

    /** Logger instance */
    protected Logger logger = LoggerFactory.getLogger(RecordDtServerTest.class);

    /** The single device used in all tests */
    private final Device dev = Device.of(CCD_ROW.ROW1, CCD_STRIP.AF2);

    @Test
    public void testTypicalWithGapFillingWithRegression() {
        // In the small-gap set, record 1 has alMax 190 and record 2 has alMin 210, but times 191
        // to 199 still resolve to record 1 and no gap record is made. The record count of 3 is one
        // more than the two inputs when regression is on.
        List<RecordDt> recs = createRecordsWithSmallGap();
        RecordDtServer<RecordDt> server = createTypicalServer(recs, true, true);

        Assert.assertEquals(recs.get(0), server.getRecord(dev, 150));

        // rec2 starts at 200
        Assert.assertTrue(server.getRecord(dev, 190).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 191).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 199).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 200).getStartTime() == 200);
        Assert.assertTrue(server.getRecord(dev, 209).getStartTime() == 200);
        Assert.assertTrue(server.getRecord(dev, 210).getStartTime() == 200);

        List<RecordDt> gapRecords = server.getGapRecords();
        Assert.assertTrue(gapRecords.size() == 0);

        Assert.assertTrue(server.getRecords().size() == 3);

        // now a case with a large gap
        recs = createRecordsWithLargeGap();
        server = createTypicalServer(recs, true, true);

        // In the large-gap set, the gap record runs from 191 to 3009. That is one past record 1's
        // alMax of 190 up to one before record 2's alMin of 3010. So times 191 to 3009 resolve to
        // it, and 3010 resolves to the record starting at 3000. The count of 4 is the two inputs,
        // the gap record and one more from regression.
        Assert.assertEquals(recs.get(0), server.getRecord(dev, 150));

        // rec2 starts at 3000
        Assert.assertTrue(server.getRecord(dev, 190).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 191).getStartTime() == 191);
        Assert.assertTrue(server.getRecord(dev, 200).getStartTime() == 191);
        Assert.assertTrue(server.getRecord(dev, 3000).getStartTime() == 191);
        Assert.assertTrue(server.getRecord(dev, 3009).getStartTime() == 191);
        Assert.assertTrue(server.getRecord(dev, 3010).getStartTime() == 3000);

        gapRecords = server.getGapRecords();
        Assert.assertTrue(gapRecords.size() == 1);
        Assert.assertTrue(gapRecords.get(0).getStartTime() == 191);
        Assert.assertTrue(gapRecords.get(0).getEndTime() == 3009);

        Assert.assertTrue(server.getRecords().size() == 4);
    }

    @Test
    public void testTypicalWithGapFillingWithoutRegression() {
        List<RecordDt> recs = createRecordsWithLargeGap();
        // Gap filling without regression still creates the 191 to 3009 gap record, but the count
        // drops to 3 because regression adds nothing.
        RecordDtServer<RecordDt> server = createTypicalServer(recs, true, false);

        Assert.assertEquals(recs.get(0), server.getRecord(dev, 150));

        List<RecordDt> gapRecords = server.getGapRecords();
        Assert.assertTrue(gapRecords.size() == 1);
        Assert.assertTrue(gapRecords.get(0).getStartTime() == 191);
        Assert.assertTrue(gapRecords.get(0).getEndTime() == 3009);

        Assert.assertTrue(server.getRecords().size() == 3);
    }

    @Test
    public void testTypicalWithoutGapFillingWithoutRegression() {
        List<RecordDt> recs = createRecordsWithLargeGap();
        // With both flags off, no gap record exists and only the two input records remain.
        RecordDtServer<RecordDt> server = createTypicalServer(recs, false, false);

        Assert.assertEquals(recs.get(0), server.getRecord(dev, 150));

        List<RecordDt> gapRecords = server.getGapRecords();
        Assert.assertTrue(gapRecords.size() == 0);

        Assert.assertTrue(server.getRecords().size() == 2);
    }

    @Test
    public void testConflictWithGapFillingWithoutRegression() {
        Map<Device, List<RecordDt>> recordsByDevice = new EnumMap<Device, List<RecordDt>>(Device.class);

        // Both records start at 100 and differ only in end time and AL range, so the server keeps
        // just one of them.
        List<RecordDt> conflictRecs = new ArrayList<RecordDt>();
        conflictRecs.add(createRecordDt(100, 199, 110, 190));
        conflictRecs.add(createRecordDt(100, 299, 210, 290));
        recordsByDevice.put(dev, conflictRecs);

        // same start time: the longer record is kept
        RecordDtServer<RecordDt> server = new DemoRecordDtServer(recordsByDevice, true, false);
        Assert.assertTrue(server.getRecords().size() == 1);
        Assert.assertTrue(server.getRecords().get(0).getEndTime() == 299);

        // now, the preference is given to the first value
        conflictRecs.clear();
        conflictRecs.add(createRecordDt(100, 299, 210, 290));
        conflictRecs.add(createRecordDt(100, 199, 110, 190));

        // The same map now holds the longer record first. The expected survivor is still the one
        // ending at 299, so the result does not depend on input order.
        server = new DemoRecordDtServer(recordsByDevice, true, false);
        Assert.assertTrue(server.getRecords().size() == 1);
        Assert.assertTrue(server.getRecords().get(0).getEndTime() == 299);
    }

    @Test
    public void testDataMarginsWithGapFillingWithoutRegression() {
        Map<Device, List<RecordDt>> recordsByDevice = new EnumMap<Device, List<RecordDt>>(Device.class);
        List<RecordDt> iduRecs = new ArrayList<RecordDt>();

        // create the records
        iduRecs.add(createRecordDt(100, 199, 90, 210));
        // AL ranges overlap on 190 to 210. Record 1 still answers 195 and record 2 answers 200, so
        // the split falls at record 2's start time.
        iduRecs.add(createRecordDt(200, 299, 190, 310));
        recordsByDevice.put(dev, iduRecs);

        // at this point, a conflict exists
        RecordDtServer<RecordDt> server = new DemoRecordDtServer(recordsByDevice, true, false);
        Assert.assertTrue(server.getRecord(dev, 195).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 200).getStartTime() == 200);

        // No new server is constructed after the list is refilled. The assertions that follow
        // query the server built for the overlapping ranges.
        iduRecs.clear();
        iduRecs.add(createRecordDt(100, 199, 190, 210));
        iduRecs.add(createRecordDt(200, 299, 190, 310));

        Assert.assertTrue(server.getRecord(dev, 195).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 200).getStartTime() == 200);
    }

    @Test
    public void testSmallGapReduction() {
        Map<Device, List<RecordDt>> recordsByDevice = new EnumMap<Device, List<RecordDt>>(Device.class);
        List<RecordDt> iduRecs = new ArrayList<RecordDt>();

        // Record 1's alMax of 210 passes its end time of 199, and record 2's alMin of 230 comes
        // after its start of 200. The 211 to 229 gap is too short to get a gap record of its own.
        iduRecs.add(createRecordDt(100, 199, 110, 210));
        iduRecs.add(createRecordDt(200, 299, 230, 290));

        recordsByDevice.put(dev, iduRecs);

        RecordDtServer<RecordDt> server = new DemoRecordDtServer(recordsByDevice, true, false);

        // Record 1 answers up to its alMax of 210, and record 2 takes over at 211, before its own
        // alMin.
        Assert.assertTrue(server.getRecord(dev, 199).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 200).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 210).getStartTime() == 100);
        Assert.assertTrue(server.getRecord(dev, 211).getStartTime() == 200);
    }

    @Test
    public void testInvalidInputTimeline() {
        Map<Device, List<RecordDt>> recordsByDevice = new EnumMap<Device, List<RecordDt>>(Device.class);
        List<RecordDt> iduRecs = new ArrayList<RecordDt>();
        recordsByDevice.put(dev, iduRecs);

        // An empty list for a device gives a server with no records rather than an exception at
        // construction.
        RecordDtServer<RecordDt> server = new DemoRecordDtServer(recordsByDevice, true, false);
        Assert.assertTrue(server.getRecords().size() == 0);
    }

    @Test(expected = CalibrationToolsInvalidDataException.class)
    public void testPreTimelineAccess() {
        List<RecordDt> recs = createRecordsWithLargeGap();
        RecordDtServer<RecordDt> server = createTypicalServer(recs, false, false);

        // Time 50 lies before the first record, which starts at 100 with alMin 110.
        server.getRecord(dev, 50);
    }

    @Test(expected = CalibrationToolsInvalidDataException.class)
    public void testUnknownDeviceAccess() {
        List<RecordDt> recs = createRecordsWithLargeGap();
        RecordDtServer<RecordDt> server = createTypicalServer(recs, false, false);

        // The device ROW2/AF3 has no entry in the map built by createTypicalServer.
        server.getRecord(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF3), 50);
    }

    /**
     * Create a new proper RecordDt
     */
    private RecordDt createRecordDt(final long startTime, final long endTime, final long alMin, final long alMax) {
        // Arguments are start, end, alMin and alMax, followed by values fixed for every record.
        // Tests therefore differ only in the four times.
        return new RecordDtImpl(startTime, endTime, alMin, alMax, 14f, 1979f, true, true);
    }

    /**
     * Create a valid server configured for a single device on the spot
     */
    private RecordDtServer<RecordDt> createTypicalServer(final List<RecordDt> recs, final boolean fillDataGaps,
            final boolean regressTimeLine) {
        // EnumMap keys on Device.class. Each server in these tests is built from a fresh map
        // holding only dev.
        Map<Device, List<RecordDt>> recordsByDevice = new EnumMap<Device, List<RecordDt>>(Device.class);
        recordsByDevice.put(dev, recs);
        return new DemoRecordDtServer(recordsByDevice, fillDataGaps, regressTimeLine);
    }

    /**
     * Create a data set with a single device and small data gap
     */
    private List<RecordDt> createRecordsWithSmallGap() {
        List<RecordDt> recs = new ArrayList<RecordDt>();
        // End 199 and start 200 are adjacent, and the AL gap between 190 and 210 is short.
        recs.add(createRecordDt(100, 199, 110, 190));
        recs.add(createRecordDt(200, 299, 210, 290));
        return recs;
    }

    /**
     * Create a reasonable data set with a large interval between the second packet and the first packet
     */
    private List<RecordDt> createRecordsWithLargeGap() {
        List<RecordDt> recs = new ArrayList<RecordDt>();
        // The wide AL gap between 190 and 3010 is the case that yields a gap record when gap
        // filling is on.
        recs.add(createRecordDt(100, 200, 110, 190));
        recs.add(createRecordDt(3000, 4000, 3010, 3990));
        return recs;
    }
}
