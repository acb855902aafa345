/*
 * Builds ApBackgroundRecordHandler objects with known constant backgrounds, hands them to
 * ApBackgroundManager, and checks status, rate and covered-range queries against those constants.
 * Two tests split 0 to Long.MAX_VALUE into equal time slices with a few slices left out, then
 * sweep time and require either an exact FITTED rate or INTERPOLATION. The other two build
 * managers directly: one with nested time ranges given in both orders, one with separated ranges
 * plus a record lying between them. The static RNG is shared by all tests, so the values each test
 * draws depend on which tests ran before it.
 */
package gaia.cu5.caltools.crb.manager.test;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.crb.factory.CrbFactory;
import gaia.cu5.caltools.crb.handler.ApBackgroundRecordHandler;
import gaia.cu5.caltools.crb.manager.ApBackgroundManager;
import gaia.cu5.caltools.crb.status.BackgroundStatus;
import gaia.cu5.caltools.crb.util.recordutils.ApBackgroundRecordDefaultUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

public class ApBackgroundRecordManagerTest extends CalibrationToolsTestCase {

    /**
     * A fixed seed makes the acPos and strip draws repeatable for a given order of tests.
     */
    private static final Random RNG = new Random(1);
    /**
     * This is the number of equal time slices. Each slice is about 9.22e15 ns wide (Long.MAX_VALUE
     * / 1000).
     */
    private static final int numOfRecords = 1000;

    /**
     * Test of querying of backgrounds from a set of records with known backgrounds.
     */
    @Test
    public void testRecordsHandler() {

        final CCD_ROW ccdRow = CCD_ROW.ROW1;
        final double b = 100;
        final List<ApBackgroundRecordHandler> recHandlers = new ArrayList<ApBackgroundRecordHandler>();
        
        for (int i = 0; i<numOfRecords; ++i) {
            // Leaving out slices 3, 100 and 200 leaves 997 records with three one-slice gaps. The
            // query loop accepts FITTED or INTERPOLATION and fails on any other status.
            if (i==3 || i==100 || i==200) continue;
            
            final Pair<CCD_ROW, INSTRUMENT> device = new ImmutablePair<CCD_ROW, INSTRUMENT>(ccdRow, INSTRUMENT.AF);
            // The bounds are computed in double because Long.MAX_VALUE * i would overflow a long.
            // Subtracting 1 from the upper bound keeps neighbouring slices from sharing an
            // endpoint; for i = 1 the slice runs from about 9.22e15 to about 1.84e16 - 1.
            final Range<Long> timeRange = Range.between((long) ((double) Long.MAX_VALUE * i / numOfRecords),
                    (long) ((double) Long.MAX_VALUE * (i+1) / numOfRecords -1));
            final ApBackgroundRecordHandler recHandler = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordHandler(device, 
                    timeRange, b, ApBackgroundRecordStatus.MOCK_DEFAULT, ApBackgroundRecordDt.class);
            
            recHandlers.add(recHandler);
        }
        
        final ApBackgroundManager manager = CrbFactory.getNewApBackgroundManager(recHandlers.toArray(new ApBackgroundRecordHandler[0]));
        
        // Stepping by 1E14 gives about 92 queries per slice and about 92,000 in all. The compound
        // assignment adds in double and narrows back to long, which saturates at Long.MAX_VALUE
        // and so ends the loop. The time >= 0 check also stops the loop if the value ever goes
        // negative.
        for (long time=0 ; time<Long.MAX_VALUE && time>=0; time+=1E14) {
            // The AC position is drawn uniformly across the light-sensitive width.
            final double acPos = RNG.nextDouble()*BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;
            // The AF strip index is drawn from 0 up to, but not including, the chosen
            // CCD_NUMBER_AL entry.
            final CCD_STRIP ccdStrip = CCD_STRIP.getAfStrip(RNG.nextInt(BasicParam.Satellite.AF.CCD_NUMBER_AL[3]));
            final BackgroundStatus status = manager.getApStatus(Device.of(CCD_ROW.ROW1, ccdStrip), time);

            if(status.equals(BackgroundStatus.FITTED)) { 
                final double checkBkgLevel = manager.getInstantaneousAstroBackgroundRate(Device.of(ccdRow, ccdStrip), time, acPos);
                // A tolerance of Double.MIN_NORMAL means the rate must equal 100 exactly; it
                // cannot be merely close.
                Assert.assertEquals(b, checkBkgLevel,Double.MIN_NORMAL);
            }
            else if(status.equals(BackgroundStatus.INTERPOLATION)) {}
            else Assert.fail("Status is "+ status);
        }
    }
    
    @Test
    public void testRecordsHandlerWithStrip() {

        final CCD_ROW ccdRow = CCD_ROW.ROW1;
        final double b = 100;
        final List<ApBackgroundRecordHandler> recHandlers = new ArrayList<ApBackgroundRecordHandler>();
        
        for (int i = 0; i<numOfRecords; ++i) {
            if (i==3 || i==100 || i==200) continue;
            
            // This adds one record per AF strip of the row for each kept slice, so there are 997
            // times the strip count records in all.
            for (final CCD_STRIP ccdStrip : ccdRow.getAfStrips())
            {
                final Pair<CCD_ROW, CCD_STRIP> device = new ImmutablePair<CCD_ROW, CCD_STRIP>(ccdRow, ccdStrip);
                final Range<Long> timeRange = Range.between((long) ((double) Long.MAX_VALUE * i / numOfRecords),
                        (long) ((double) Long.MAX_VALUE * (i+1) / numOfRecords -1));
                // Each strip's background is scaled by its strip number, so a strip numbered n
                // expects 100 * n. A rate returned from the wrong strip's record would then fail
                // the check below.
                final ApBackgroundRecordHandler recHandler = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordHandlerStrip(device, 
                        timeRange, b*ccdStrip.getCcdStripNumber(), ApBackgroundRecordStatus.MOCK_DEFAULT, ApBackgroundRecordDt.class);
                recHandlers.add(recHandler);
            }
        }
        
        final ApBackgroundManager manager = CrbFactory.getNewApBackgroundManager(recHandlers.toArray(new ApBackgroundRecordHandler[0]));
        
        for (long time=0 ; time<Long.MAX_VALUE && time>=0; time+=1E14) {
            final double acPos = RNG.nextDouble()*BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;
            final CCD_STRIP ccdStrip = CCD_STRIP.getAfStrip(RNG.nextInt(BasicParam.Satellite.AF.CCD_NUMBER_AL[3]));
            final BackgroundStatus status = manager.getApStatus(Device.of(CCD_ROW.ROW1, ccdStrip), time);

            if(status.equals(BackgroundStatus.FITTED)) { 
                final double checkBkgLevel = manager.getInstantaneousAstroBackgroundRate(Device.of(ccdRow, ccdStrip), time, acPos);
                Assert.assertEquals(b*ccdStrip.getCcdStripNumber(), checkBkgLevel,Double.MIN_NORMAL);
            }
            else if(status.equals(BackgroundStatus.INTERPOLATION)) {}
            else Assert.fail("Status is "+ status);
        }
    }
    
    @Test
    public void testHandlerConflictResolution()
    {
        // The property value sets the lengths of the two ranges: the first spans it once and the
        // second spans it twice.
        final long minimumTimeForFillerRecord = PropertyLoader.getPropertyAsLong(
                "gaia.cu5.caltools.crb.manager.ApBackgroundManager.minGapRangeToCreateFillerRecordInNs");
      
        final Pair<CCD_ROW, INSTRUMENT> dev = Pair.of(CCD_ROW.ROW1, INSTRUMENT.AF);
        final Range<Long> timeRange1 = Range.between((long) 0, minimumTimeForFillerRecord);
        // Both ranges start at 0, so the first lies wholly inside the second and they overlap over
        // its full length.
        final Range<Long> timeRange2 = Range.between((long) 0, (long) 2 * minimumTimeForFillerRecord);
        final ApBackgroundRecordStatus status = ApBackgroundRecordStatus.MEASURED;    
        final Class<ApBackgroundRecordDt> tclass = ApBackgroundRecordDt.class;

        final ApBackgroundRecordHandler recHan1 = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordHandler(
                dev, timeRange1, 0, status, tclass);
        final ApBackgroundRecordHandler recHan2 = ApBackgroundRecordDefaultUtils.getDefaultApBackgroundRecordHandler(
                dev, timeRange2, 0, status, tclass);

        // Giving the handlers in both orders checks that the constructor copes with the overlap
        // whichever record comes first; only a non-null result is asserted.
        Assert.assertNotNull(new ApBackgroundManager(recHan1, recHan2));
        Assert.assertNotNull(new ApBackgroundManager(recHan2, recHan1));
    }
    
    @Test
    public void testGetRangeCovered()
    {
        final Pair<CCD_ROW, CCD_STRIP> dev = Pair.of(CCD_ROW.ROW1, CCD_STRIP.AF2);
        // TDI_TO_NANOSEC converts TDI counts to nanoseconds, so the ranges are 1000–2000,
        // 3000–4000 and 2500–2600 TDI.
        final Range<Long> timeRange1 = Range.between((long) 1000 * TimeUtil.TDI_TO_NANOSEC, 
                                                     (long) 2000 * TimeUtil.TDI_TO_NANOSEC);
        final Range<Long> timeRange2 = Range.between((long) 3000 * TimeUtil.TDI_TO_NANOSEC,
                                                     (long) 4000 * TimeUtil.TDI_TO_NANOSEC);
        // The third range sits inside the gap between the first two. It must not shift the covered
        // range, which should run from the earliest start to the latest end.
        final Range<Long> timeRange3 = Range.between((long) 2500 * TimeUtil.TDI_TO_NANOSEC,
                                                     (long) 2600 * TimeUtil.TDI_TO_NANOSEC);
        final ApBackgroundRecordStatus status = ApBackgroundRecordStatus.MEASURED;    
        final Class<ApBackgroundRecordDt> tclass = ApBackgroundRecordDt.class;
        // All three records are made for ROW1/AF2 only, which is why the other devices checked
        // below have no coverage.
        final ApBackgroundRecordHandler recHan1 = ApBackgroundRecordDefaultUtils
                .getDefaultApBackgroundRecordHandlerStrip(dev, timeRange1, 0, status, tclass);
        final ApBackgroundRecordHandler recHan2 = ApBackgroundRecordDefaultUtils
                .getDefaultApBackgroundRecordHandlerStrip(dev, timeRange2, 0, status, tclass);
        final ApBackgroundRecordHandler recHan3 = ApBackgroundRecordDefaultUtils
                .getDefaultApBackgroundRecordHandlerStrip(dev, timeRange3, 0, status, tclass);

        final ApBackgroundManager manager = new ApBackgroundManager(recHan1, recHan2, recHan3);
        
        final Device device = Device.of(dev.getLeft(), dev.getRight());
        final Range<Long> rc = manager.getRangeCovered(device);
        // The expected covered range is 1000 to 4000 TDI, so it spans the gap between the records.
        Assert.assertEquals((long) 1000 * TimeUtil.TDI_TO_NANOSEC, (long)rc.getMinimum());
        Assert.assertEquals((long) 4000 * TimeUtil.TDI_TO_NANOSEC, (long)rc.getMaximum());
        
        // Check that calling range covered for a non-existent strip returns an empty range
        final Range<Long> rcNonExistentStrip = manager.getRangeCovered(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF3));
        // For a strip with no records, getRangeCovered returns a range whose minimum and maximum
        // are both 0.
        Assert.assertEquals((long) 0, (long)rcNonExistentStrip.getMinimum());
        Assert.assertEquals((long) 0, (long)rcNonExistentStrip.getMaximum());
        
        // Check that calling range covered for a non-existent row returns an empty range
        final Range<Long> rcNonExistentRow = manager.getRangeCovered(Device.of(CCD_ROW.ROW2, CCD_STRIP.AF2));
        // A row with no records gets the same 0-to-0 range as an empty strip.
        Assert.assertEquals((long) 0, (long)rcNonExistentRow.getMinimum());
        Assert.assertEquals((long) 0, (long)rcNonExistentRow.getMaximum());
    }

}
