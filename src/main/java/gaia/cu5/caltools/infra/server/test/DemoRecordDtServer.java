package gaia.cu5.caltools.infra.server.test;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.RecordDtImpl;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.server.RecordDtServer;

import java.util.List;
import java.util.Map;

/**
 * Test instance of a {@link RecordDtServer}.
 */
public class DemoRecordDtServer extends RecordDtServer<RecordDt> {

    /**
     * Creates a new instance of this class. See {@link RecordDtServer}
     * constructors.
     */
    public DemoRecordDtServer(Map<Device, List<RecordDt>> recordsByDevice, boolean fillDataGaps, boolean regressTimeLine) {
        // Whether gaps are filled and whether the timeline is regressed is decided entirely by the
        // superclass from these flags; this class only supplies the gap record and the conflict
        // rule.
        super(recordsByDevice, fillDataGaps, regressTimeLine);
    }

    @Override
    protected RecordDt getRecordToFillGap(RecordDt leftRecord, RecordDt rightRecord) {
        final long gapMinNs = 1000L; // minimum number of nanoseconds to
        // consider a gap
        long gapLengthNs = rightRecord.getAlMin() - leftRecord.getAlMax() - 1L;

        // Gaps under 1000 ns return null, so no filler record is inserted between records that are
        // nearly contiguous.
        if(gapLengthNs < 1000L) { // no gaps
            return null;
        }
        else{

            // The filler spans exactly the uncovered samples: with left max 100 and right min 2000
            // it covers 101 to 1999, so it never overlaps either neighbour.
            RecordDt gapRecord = new RecordDtImpl(leftRecord.getAlMax()+1L, rightRecord.getAlMin()-1L,
                    leftRecord.getAlMax()+1L, rightRecord.getAlMin()-1L,
                    (float) 14.0, (float) 1979.0, true, true);
            return gapRecord;

        }
    }

    /**
     * On equal end times the second record is kept.
     */
    @Override
    protected RecordDt resolveRecordConflict(RecordDt firstRecord, RecordDt secondRecord) {
        // Keep the record that ends last
        if (firstRecord.getAlMax() > secondRecord.getAlMax())
            return firstRecord;
        else
            return secondRecord;
    }

}
