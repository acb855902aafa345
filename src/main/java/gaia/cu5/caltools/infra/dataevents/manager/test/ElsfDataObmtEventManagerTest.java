package gaia.cu5.caltools.infra.dataevents.manager.test;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.ElsfDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.infra.dataevents.manager.DataObmtEventManager;
import gaia.cu5.caltools.infra.dataevents.manager.ElsfDataObmtEventManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test of the {@link ElsfDataObmtEventManager} class.
 */
public class ElsfDataObmtEventManagerTest extends CalibrationToolsTestCase {

    protected final Logger logger = LoggerFactory.getLogger( this.getClass() );

    @Test
    public void testManager() throws GaiaException {

        // Thirteen events are built. Every count asserted below is derived from this fixed set, so
        // any change to generateEvents means rechecking those counts by hand.
        List<ElsfDataObmtEvent> dataEventsList = generateEvents();

        ElsfDataObmtEventManager mgr = new ElsfDataObmtEventManager( dataEventsList );

        // test the DataEventManager.query( long )
        Assert.assertTrue( mgr.query( 50L ).isEmpty() );
        // Only event8, event9 and event11 cover 1100: 1000 to 2000 and 2000 are inclusive, and
        // 1100 to 1100 is a single instant. A query time equal to the start or end must match, or
        // the instantaneous event11 would never be found.
        Assert.assertEquals( 3, mgr.query( 1100L ).size() );

        // test the DataEventManager.query( long, ... ) with no restrictions
        Assert.assertEquals( 3, mgr.query( 1100L, null, null, null, null, null, false ).size() );

        // test the DataEventManager.query( long, FOV, ... )
        Assert.assertEquals( 2, mgr.query( 1100L, FOV.FOV2, null, null, null, null, false ).size() );

        // test the DataEventManager.query( long, FOV, CCD_ROW, ... )
        Assert.assertEquals( 1, mgr.query( 1100L, FOV.FOV2, CCD_ROW.ROW3, null, null, null, false ).size() );

        // test the DataEventManager.query( long, FOV, CCD_ROW, CCD_STRIP, ... )
        Assert.assertEquals( 1, mgr.query( 1100L, FOV.FOV2, CCD_ROW.ROW5, CCD_STRIP.AF6, null, null, false ).size() );

        // test the DataEventManager.queryRange( long, long )
        Assert.assertEquals( 3, mgr.queryRange( 400L, 2500L ).size() );

        // test the DataEventManager.queryRange( long, long, ... ) with no restrictions
        Assert.assertEquals( 3, mgr.queryRange( 400L, 2500L, null, null, null, null, null, false ).size() );

        // test the DataEventManager.queryRange( long, long, FOV, ... )
        Assert.assertEquals( 2, mgr.queryRange( 400L, 2500L, FOV.FOV2, null, null, null, null, false ).size() );

        // test the DataEventManager.queryRange( long, long, FOV, CCD_ROW, ... )
        Assert.assertEquals( 1, mgr.queryRange( 400L, 2500L, FOV.FOV2, CCD_ROW.ROW3, null, null, null, false ).size() );

        // test the DataEventManager.queryRange( long, long, FOV, CCD_ROW, CCD_STRIP, ... )
        Assert.assertEquals( 1, mgr.queryRange( 400L, 2500L, FOV.FOV2, CCD_ROW.ROW3, CCD_STRIP.AF6, null, null, false ).size() );

        // test the DataEventManager.queryRange( long, long, FOV, CCD_ROW, CCD_STRIP, ... ) with isExclusive = true -
        // this shall return 0 results because none of the events we have fully encapsulate the range ( 400L, 2500L ).
        Assert.assertEquals( 0, mgr.queryRange( 400L, 2500L, FOV.FOV2, CCD_ROW.ROW3, CCD_STRIP.AF6, null, null, true ).size() );

        // test the DataEventManager.getEvents() method
        Assert.assertEquals( dataEventsList, mgr.getEvents() );

        // TEST FILTERING METHODS

        // called on the original list of events since it makes no difference to call it on manager's interval list
        List<ElsfDataObmtEvent> retrievedEvents = null;

        // test filterByCcdRow
        {
            // A non-exclusive row filter keeps events on ROW1 and also events whose row is unset.
            // That gives 11 of the 13, dropping only event6 (ROW2) and event7 (ROW7).
            retrievedEvents = mgr.filterByCcdRow( dataEventsList, CCD_ROW.ROW1, false );
            Assert.assertEquals( 11, retrievedEvents.size() );

            // the exclusive retrieval should produce only 5 events
            retrievedEvents = mgr.filterByCcdRow( dataEventsList, CCD_ROW.ROW1, true );
            // Exclusive keeps only events whose row is explicitly ROW1: event10, event4, event5,
            // event8 and event9.
            Assert.assertEquals( 5, retrievedEvents.size() );
        }

        // test filterByCcdStrip
        {
            // Every event has AF1 or an unset strip except event10 and event4, which are set to
            // AF3. That leaves 11.
            retrievedEvents = mgr.filterByCcdStrip( dataEventsList, CCD_STRIP.AF1, false );
            Assert.assertEquals( 11, retrievedEvents.size() );

            // the exclusive retrieval should produce only 2 events
            retrievedEvents = mgr.filterByCcdStrip( dataEventsList, CCD_STRIP.AF1, true );
            // Only event8 and event9 name AF1 explicitly.
            Assert.assertEquals( 2, retrievedEvents.size() );
        }

        // test filterByDescription
        {
            retrievedEvents = mgr.filterByDescription( dataEventsList, "#DECONTAMINATION" );
            Assert.assertEquals( 1, retrievedEvents.size() );

            // event4, event5 and event6 carry the #BAD_DATA tag. An event can hold several tags,
            // as event4 also carries #DECONTAMINATION.
            retrievedEvents = mgr.filterByDescription( dataEventsList, "#BAD_DATA" );
            Assert.assertEquals( 3, retrievedEvents.size() );
        }

        // test filterByFOV
        {
            // The three events explicitly set to FOV2 are excluded: event3, event4 and event9.
            retrievedEvents = mgr.filterByFOV( dataEventsList, FOV.FOV1, false );

            // 10 events refer to FOV1 or have FOV field unset
            Assert.assertEquals( 10, retrievedEvents.size() );
        }

        // test filterByIsDetermination
        {
            // event4 is the only event with isDetermination false.
            retrievedEvents = mgr.filterByIsDetermination( dataEventsList );

            // 12 events have been generated with isDetermination field set
            Assert.assertEquals( 12, retrievedEvents.size() );
        }

        // test filterByIsApplication
        {
            // event4, event8 and event9 set isApplication. event8 and event9 also set
            // isDetermination, so the two flags are independent.
            retrievedEvents = mgr.filterByIsApplication( dataEventsList );

            // 3 events have been generated with isApplication field set
            Assert.assertEquals( 3, retrievedEvents.size() );
        }

        // test filterByIsInstantaneous
        {
            // These are the events whose start equals their end: event1, event2, event10, event3,
            // event16, event11 and event12.
            retrievedEvents = mgr.filterByIsInstantaneous( dataEventsList );

            // 7 events have been generated which are instantaneous
            Assert.assertEquals( 7, retrievedEvents.size() );
        }

        // test getBreakpointsInRange
        {
            // Breakpoints in 8000 to 9000 are event2 (FOV1, 8600), event10 (FOV1 AF3 WC1, 8700),
            // event3 (FOV2, 8100) and event16 (FOV1 WC0, 8100). The window class byte of the
            // CalibrationUnit selects among the FOV1 ones. The events at 5000 and 1100 fall
            // outside the range and never count.
            final long[] breaks1 = mgr.getBreakpointsInRange( 8000, 9000, new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 1 ) );

            // two of the FOV1 breakpoints in the range count for WC1 - the one with no WC attribute set
            // and the one set to WC1 explicitly. The remaining FOV1 one is restricted to WC0.
            Assert.assertEquals( 2, breaks1.length );

            // test for FOV2
            final long[] breaks2 = mgr.getBreakpointsInRange( 8000, 9000, new CalibrationUnit( FOV.FOV2, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

            // there should be only one breakpoint
            Assert.assertEquals( 1, breaks2.length );

            // test for FOV1 AF3 WC0
            final long[] breaks3 = mgr.getBreakpointsInRange( 8000, 9000, new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

            // there should be two breakpoints - the one that has no WC attribute set and the one set to WC0
            Assert.assertEquals( 2, breaks3.length );

            // test for FOV2 AF3 WC1
            final long[] breaks4 = mgr.getBreakpointsInRange( 8000, 9000, new CalibrationUnit( FOV.FOV2, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 1 ) );

            // there should be one again - the one that has no WC attribute set
            Assert.assertEquals( 1, breaks4.length );
        }

        // TEST getBadDataPeriodsInRange

        // test FOV1 AF3
        final List<LongRange> result1 =
                mgr.getBadDataPeriodsInRange( 6000, 7000, new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

        // there is only one event affecting AF3 in FOV1 -
        // there should be one since there is only one and it overlaps with the range requested
        Assert.assertEquals( 1, result1.size() );

        // test FOV2 AF3
        final List<LongRange> result2 =
                mgr.getBadDataPeriodsInRange( 6000, 7000, new CalibrationUnit( FOV.FOV2, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

        // there are two affecting AF3 in FOV2 - one for any FOV and strip and one for ROW1 AF3
        Assert.assertEquals( 2, result2.size() );

        // test FOV2 AF3 WC1
        final List<LongRange> result3 =
                mgr.getBadDataPeriodsInRange( 6000, 7000, new CalibrationUnit( FOV.FOV2, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 1 ) );

        // of the two events from the previous run, the ROW1 AF3 one applies to WC0 only
        Assert.assertEquals( 1, result3.size() );

        // test FOV1 AF3 WC0
        final List<LongRange> result4 =
                mgr.getBadDataPeriodsInRange( 6000, 7000, new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

        // there is one in FOV1 - the one for any FOV and strip
        Assert.assertEquals( 1, result4.size() );

        // test FOV1 ROW1 AF3 WC0
        final List<LongRange> result5 =
                mgr.getBadDataPeriodsInRange( 6000, 7000, new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

        // This query repeats result4 with identical arguments. It checks that the same result
        // comes back, so an earlier query must not change the manager's state.
        Assert.assertEquals( 1, result5.size() );

        // test FOV1 ROW1 AF3 WC0 again
        final List<LongRange> result6 =
                mgr.getBadDataPeriodsInRange( 6000, 7000, new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW1, CCD_STRIP.AF3, CCD_GATE.NOGATE, (byte) 0 ) );

        // A third identical query guards against state accumulating across repeated calls.
        Assert.assertEquals( 1, result6.size() );

    }

    /**
     * The base DataObmtEventManager rejects a null list at construction rather than failing later
     * on query.
     */
    @Test( expected = GaiaInvalidDataException.class )
    public void testManagerConstructionWithNull() throws GaiaInvalidDataException {
        // assert an exception within the datamodel manager ensuring the DataEventManager list is != null
        new DataObmtEventManager<ElsfDataObmtEvent>( null );
    }

    @Test
    public void testManagerConstructionWithEmpty() throws GaiaInvalidDataException {
        // an empty list is accepted by the datamodel manager
        new DataObmtEventManager<ElsfDataObmtEvent>( new ArrayList<ElsfDataObmtEvent>() );
    }

    /**
     * Builds the fixture. The byte -128 marks a field as unset, and an unset FOV, row, strip, gate
     * or window class matches any value in non-exclusive filters. Instantaneous events have start
     * equal to end.
     */
    private List<ElsfDataObmtEvent> generateEvents() {

        List<ElsfDataObmtEvent> dataEventsList = new ArrayList<ElsfDataObmtEvent>();

        // "valid" event following the structure defined in the specs; (byte) -128 marks an unset field
        ElsfDataObmtEvent event1 = new ElsfDataObmtEventImpl();
        // event1 shares its instant, 5000, and its all-unset scope with event12. Only the
        // description differs, so duplicate times must both be kept.
        event1.setStartTime( 5000L );
        event1.setEndTime( 5000L );
        event1.setFov( (byte) -128 );
        event1.setCcdRow( (byte) -128 );
        event1.setCcdStrip( (byte) -128 );
        event1.setCcdGate( (byte) -128 );
        event1.setWinClass( (byte) -128 );
        event1.setIsDeterminationEvent( true );
        event1.setIsApplicationEvent( false );
        event1.setDescription( "Telescopes 1 and 2 refocus #BREAKPOINT" );

        dataEventsList.add( event1 );

        ElsfDataObmtEvent event2 = new ElsfDataObmtEventImpl();
        event2.setStartTime( 8600L );
        event2.setEndTime( 8600L );
        // Restricted to FOV1 with everything else unset, so event2 is a breakpoint for any FOV1
        // unit and any window class.
        event2.setFov( FOV.FOV1.getIndex() );
        event2.setCcdRow( (byte) -128 );
        event2.setCcdStrip( (byte) -128 );
        event2.setCcdGate( (byte) -128 );
        event2.setWinClass( (byte) -128 );
        event2.setIsDeterminationEvent( true );
        event2.setIsApplicationEvent( false );
        event2.setDescription( "Telescope 1 refocus #BREAKPOINT" );

        dataEventsList.add( event2 );

        ElsfDataObmtEvent event10 = new ElsfDataObmtEventImpl();
        event10.setStartTime( 8700L );
        event10.setEndTime( 8700L );
        event10.setFov( FOV.FOV1.getIndex() );
        event10.setCcdRow( CCD_ROW.ROW1.getCcdRowNumber() );
        event10.setCcdStrip( CCD_STRIP.AF3.getCcdStripNumber() );
        event10.setCcdGate( CCD_GATE.NOGATE.getGateNumber() );
        // Window class 1 means event10 counts for WC1 units only. This is what makes breaks1 and
        // breaks3 differ.
        event10.setWinClass( (byte) 1 );
        event10.setIsDeterminationEvent( true );
        event10.setIsApplicationEvent( false );
        event10.setDescription( "FOV1 ROW1 AF3 NOGATE WC1 #BREAKPOINT" );

        dataEventsList.add( event10 );

        // "valid" event following the structure defined in the specs
        ElsfDataObmtEvent event3 = new ElsfDataObmtEventImpl();
        event3.setStartTime( 8100L );
        event3.setEndTime( 8100L );
        event3.setFov( FOV.FOV2.getIndex() );
        event3.setCcdRow( (byte) -128 );
        event3.setCcdStrip( (byte) -128 );
        event3.setCcdGate( (byte) -128 );
        event3.setWinClass( (byte) -128 );
        event3.setIsDeterminationEvent( true );
        event3.setIsApplicationEvent( false );
        event3.setDescription( "Telescope 2 refocus #BREAKPOINT" );

        dataEventsList.add( event3 );

        ElsfDataObmtEvent event16 = new ElsfDataObmtEventImpl();
        event16.setStartTime( 8100L );
        event16.setEndTime( 8100L );
        event16.setFov( FOV.FOV1.getIndex() );
        event16.setCcdRow( (byte) -128 );
        event16.setCcdStrip( (byte) -128 );
        event16.setCcdGate( CCD_GATE.NOGATE.getGateNumber() );
        // A WC0 restriction with an unset row and strip. event16 counts toward breaks3 but not
        // breaks1. The gate is set while the row and strip are not.
        event16.setWinClass( (byte) 0 );
        event16.setIsDeterminationEvent( true );
        event16.setIsApplicationEvent( false );
        event16.setDescription( "Reset event in FOV2 WC0 #BREAKPOINT" );

        dataEventsList.add( event16 );

        ElsfDataObmtEvent event4 = new ElsfDataObmtEventImpl();

        // event4 spans 6900 to 7100 and so only partly overlaps the 6000 to 7000 request. Partial
        // overlap is enough for getBadDataPeriodsInRange to return it for FOV2 WC0.
        event4.setStartTime( 6900L );
        event4.setEndTime( 7100L );
        event4.setFov( FOV.FOV2.getIndex() );
        event4.setCcdRow( CCD_ROW.ROW1.getCcdRowNumber() );
        event4.setCcdStrip( CCD_STRIP.AF3.getCcdStripNumber() );
        event4.setCcdGate( CCD_GATE.NOGATE.getGateNumber() );
        // With window class 0, event4 drops out of result3 (WC1).
        event4.setWinClass( (byte) 0 );
        event4.setIsDeterminationEvent( false );
        event4.setIsApplicationEvent( true );
        event4.setDescription( "Decontamination campaign 4 #DECONTAMINATION #BAD_DATA #JIRA_OPSPAYL-987" );

        dataEventsList.add( event4 );

        ElsfDataObmtEvent event5 = new ElsfDataObmtEventImpl();
        // event5 spans 5900 to 6100, overlapping the start of 6000 to 7000. With FOV and strip
        // unset it matches every ROW1 unit, which is why each bad-data query finds it.
        event5.setStartTime( 5900 );
        event5.setEndTime( 6100 );
        event5.setFov( (byte) -128 );
        event5.setCcdRow( CCD_ROW.ROW1.getCcdRowNumber() );
        event5.setCcdStrip( (byte) -128 );
        event5.setCcdGate( (byte) -128 );
        event5.setWinClass( (byte) -128 );
        event5.setIsDeterminationEvent( true );
        event5.setIsApplicationEvent( false );
        event5.setDescription( "AC window trimming test, VPU1 #BAD_DATA" );

        dataEventsList.add( event5 );

        // same as the previous one but for a different row
        ElsfDataObmtEvent event6 = new ElsfDataObmtEventImpl();
        event6.setStartTime( 6050 );
        event6.setEndTime( 6150 );
        event6.setFov( (byte) -128 );
        // ROW2 keeps event6 out of every ROW1 bad-data query, even though its times also overlap
        // 6000 to 7000.
        event6.setCcdRow( CCD_ROW.ROW2.getCcdRowNumber() );
        event6.setCcdStrip( (byte) -128 );
        event6.setCcdGate( (byte) -128 );
        event6.setWinClass( (byte) -128 );
        event6.setIsDeterminationEvent( true );
        event6.setIsApplicationEvent( false );
        event6.setDescription( "AC window trimming test, VPU2 #BAD_DATA" );

        dataEventsList.add( event6 );

        ElsfDataObmtEvent event7 = new ElsfDataObmtEventImpl();

        event7.setStartTime( 100L );
        // This event ends at 300, so it lies entirely before both 1100 and the 400 to 2500 range.
        // It contributes to none of the time queries.
        event7.setEndTime( 300L );
        event7.setFov( (byte) -128 );
        event7.setCcdRow( CCD_ROW.ROW7.getCcdRowNumber() );
        event7.setCcdStrip( (byte) -128 );
        event7.setCcdGate( (byte) -128 );
        event7.setWinClass( (byte) -128 );
        event7.setIsDeterminationEvent( true );
        event7.setIsApplicationEvent( false );
        event7.setDescription( "Data gap #VPU_RESET" );

        dataEventsList.add( event7 );

        ElsfDataObmtEvent event8 = new ElsfDataObmtEventImpl();

        // event8 and event9 differ only in FOV. This is what splits the FOV-restricted query
        // counts, for example 3 unrestricted and 2 for FOV2.
        event8.setStartTime( 1000L );
        event8.setEndTime( 2000L );
        event8.setFov( FOV.FOV1.getIndex() );
        event8.setCcdRow( CCD_ROW.ROW1.getCcdRowNumber() );
        event8.setCcdStrip( CCD_STRIP.AF1.getCcdStripNumber() );
        event8.setCcdGate( (byte) -128 );
        event8.setWinClass( (byte) -128 );
        event8.setIsDeterminationEvent( true );
        event8.setIsApplicationEvent( true );
        event8.setDescription( "Peanut butter smeared on device #GREMLIN #JIRA_C5CAL-123" );

        dataEventsList.add( event8 );

        ElsfDataObmtEvent event9 = new ElsfDataObmtEventImpl();

        event9.setStartTime( 1000L );
        event9.setEndTime( 2000L );
        event9.setFov( FOV.FOV2.getIndex() );
        event9.setCcdRow( CCD_ROW.ROW1.getCcdRowNumber() );
        event9.setCcdStrip( CCD_STRIP.AF1.getCcdStripNumber() );
        event9.setCcdGate( (byte) -128 );
        event9.setWinClass( (byte) -128 );
        event9.setIsDeterminationEvent( true );
        event9.setIsApplicationEvent( true );
        event9.setDescription( "Peanut butter smeared on device #GREMLIN #JIRA_C5CAL-123" );

        dataEventsList.add( event9 );

        // this event will affect everything and will have start/end time values the same
        ElsfDataObmtEvent event11 = new ElsfDataObmtEventImpl();

        // Because every field of event11 is unset, it satisfies FOV2 ROW3 and FOV2 ROW5 AF6. Each
        // fully restricted query at 1100 still returns exactly this one event.
        event11.setStartTime( 1100L );
        event11.setEndTime( 1100L );
        event11.setFov( (byte) -128 );
        event11.setCcdRow( (byte) -128 );
        event11.setCcdStrip( (byte) -128 );
        event11.setCcdGate( (byte) -128 );
        event11.setWinClass( (byte) -128 );
        event11.setIsDeterminationEvent( true );
        event11.setIsApplicationEvent( false );
        event11.setDescription( "Instantaneous event affecting everything #APOCALYPSE" );

        dataEventsList.add( event11 );

        // this event will affect everything and will have start/end time values the same
        ElsfDataObmtEvent event12 = new ElsfDataObmtEventImpl();
        event12.setStartTime( 5000L );
        event12.setEndTime( 5000L );
        event12.setFov( (byte) -128 );
        event12.setCcdRow( (byte) -128 );
        event12.setCcdStrip( (byte) -128 );
        event12.setCcdGate( (byte) -128 );
        event12.setWinClass( (byte) -128 );
        event12.setIsDeterminationEvent( true );
        event12.setIsApplicationEvent( false );
        event12.setDescription( "Gaia becomes self-aware #HELLO_WORLD" );

        dataEventsList.add( event12 );

        return dataEventsList;
    }
}
