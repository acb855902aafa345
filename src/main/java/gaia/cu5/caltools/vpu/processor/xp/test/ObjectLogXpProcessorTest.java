package gaia.cu5.caltools.vpu.processor.xp.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.biasnonuniformity.dm.LineCommandBiases;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.PhotoObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;
import gaia.cu5.caltools.vpu.processor.af.test.ObjectLogAfProcessorTest;
import gaia.cu5.caltools.vpu.processor.xp.ObjectLogXpProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test of {@link ObjectLogXpProcessor}.
 * 
 */
public class ObjectLogXpProcessorTest extends CalibrationToolsTestCase {

    /**
     * Relative path: the test data is found only when the tests run from the project directory.
     */
    private static final String ROOT_PATH = "data" + File.separator + "test" + File.separator + "PEMNU" + File.separator + "VAL";
    /**
     * Used only to look up the AL phasing offset in assertCommands.
     */
    private static final CCD_ROW CCD_ROW_TO_TEST = CCD_ROW.ROW2;

    /**
     * Both the plain comparison test and the SMO test read the same ObjectLog input from this
     * file.
     */
    private static final File OBJECT_LOG_TEST_FILE = new File( ROOT_PATH + File.separator + "ObjectLogAFXP.gbin" );

    /**
     * PhotoObservations used to find TDI lines whose windows are unfit for comparison.
     */
    private static final File ASTRO_OBS_FILE = new File( ROOT_PATH + File.separator + "PhotoObservations_1716.gbin" );

    // the LineCommandBiases file per strip
    private static final String LINE_COMMANDS_FILE_FORMAT = ROOT_PATH + File.separator + "LineCommandBiases_%s.gbin";

    /**
     * The AcShifts are read into a list and given to each processor instance.
     */
    private static final File AC_SHIFTS = new File( ROOT_PATH + File.separator + "AcShifts.gbin" );

    private static final Logger LOGGER = LoggerFactory.getLogger( ObjectLogXpProcessorTest.class );

    /**
     * Custom CDB directory set up at the start of each strip test, before any processor or CDB
     * manager is created.
     */
    private static final String CDB = ROOT_PATH + File.separator + "cdb";

    /**
     * Disabled, so the check against recorded line commands does not run for BP.
     */
    @Test
    @Ignore
    public void testBp() throws GaiaException {
        testCcdStrip( CCD_STRIP.BP );
    }

    /**
     * The only active test; it checks a fixed total command count for BP with braking samples.
     */
    @Test
    public void testBpWithSmo() throws GaiaException {
        testCcdStripWithSmo( CCD_STRIP.BP );
    }

    /**
     * Disabled, so the check against recorded line commands does not run for RP.
     */
    @Test
    @Ignore
    public void testRp() throws GaiaException {
        testCcdStrip( CCD_STRIP.RP );
    }

    /**
     * Compares the simulated commands with the recorded line commands of the
     * given strip.
     * 
     * @param ccdStrip
     * @throws GaiaException
     */
    public void testCcdStrip( CCD_STRIP ccdStrip ) throws GaiaException {
        
        CalibrationToolsTestCase.setUpTheCustomCdb(CDB);

        LOGGER.info( "Testing " + ccdStrip );
        GbinReader<ObjectLogAFXP> objLogsReader = GbinFactory.getGbinReader( OBJECT_LOG_TEST_FILE );
        List<ObjectLogAFXP> objLogs = new ArrayList<ObjectLogAFXP>();
        objLogsReader.readAllToList( objLogs );
        objLogsReader.close();
        /***************************************************************************
         * VS Detection Line commands
         ***************************************************************************/
        GbinReader<LineCommandBiases> lineCommandsReader = GbinFactory.getGbinReader( new File( String.format( LINE_COMMANDS_FILE_FORMAT, ccdStrip ) ) );
        List<LineCommandBiases> vsLineCommandBiases = new ArrayList<LineCommandBiases>();
        lineCommandsReader.readAllToList( vsLineCommandBiases );
        lineCommandsReader.close();

        // check the input
        long min = Long.MAX_VALUE;
        // Track the TDI range of the recorded line commands. It is only logged, converted to
        // nanoseconds. An empty file logs the Long extreme values multiplied by the conversion
        // factor.
        long max = Long.MIN_VALUE;
        for ( LineCommandBiases lc : vsLineCommandBiases ) {
            min = Math.min( min, lc.getAf1TdiIndex() );
            max = Math.max( max, lc.getAf1TdiIndex() );
        }
        // Multiplying by TDI_TO_NANOSEC converts TDI indices to nanoseconds for the log message
        // only.
        LOGGER.info( ccdStrip + " LineCommandBiases MIN: " + min * Params.TDI_TO_NANOSEC + " MAX: " + max * Params.TDI_TO_NANOSEC );

        /*****************************************************************************
         * Real AcShifts
         ******************************************************************************/
        GbinReader<AcShifts> reader = GbinFactory.getGbinReader( AC_SHIFTS );
        List<AcShifts> acShifts = new ArrayList<AcShifts>();
        reader.readAllToList( acShifts );
        // This reader is never closed, unlike the ObjectLog and LineCommandBiases readers above.
        assertCommands( objLogs, ccdStrip, acShifts, vsLineCommandBiases );
    }
    
    /**
     * Test that the sample count output by this processor is not changed in the case of an SMO.
     * 
     * @param ccdStrip
     * @throws GaiaException
     */
    public void testCcdStripWithSmo( CCD_STRIP ccdStrip ) throws GaiaException {

        CalibrationToolsTestCase.setUpTheCustomCdb(CDB);

        LOGGER.info( "Testing " + ccdStrip );
        GbinReader<ObjectLogAFXP> objLogsReader = GbinFactory.getGbinReader( OBJECT_LOG_TEST_FILE );
        List<ObjectLogAFXP> objLogs = new ArrayList<ObjectLogAFXP>();
        objLogsReader.readAllToList( objLogs );
        objLogsReader.close();
        
        // Insert an SMO (for this XP strip only)
        byte xpBitGate = (byte) (ccdStrip.isBp() ? 0x2 : 0x4); // 0x2 == BP, 0x4 == RP 
        // ORing in the strip's bit keeps any bits already set in spVariant. This changes the
        // shared ObjectLog objects in place.
        for( ObjectLogAFXP objLog : objLogs ) {
            byte newSpVariant = (byte) (objLog.getSpVariant() | xpBitGate);
            objLog.setSpVariant( newSpVariant );
        }

        GbinReader<AcShifts> reader = GbinFactory.getGbinReader( AC_SHIFTS );
        List<AcShifts> acShifts = new ArrayList<AcShifts>();
        reader.readAllToList( acShifts );
        
        // Braking samples are enabled, so the expected count below includes them.
        ObjectLogXpProcessor xpProc = new ObjectLogXpProcessor( acShifts, true );
                
        // The total is summed over all TDI lines of the returned map.
        Map<Long, List<Command>> commandsMap = xpProc.getCommands( objLogs, ccdStrip );
                
        int commandCount = 0;
        for( List<Command> currentCommands : commandsMap.values() ) {
            commandCount += currentCommands.size();
        }
        
        // A fixed total for this data set, so any change to command generation, conflict
        // resolution or braking samples changes it.
        Assert.assertEquals( 88825, commandCount );
    }

    /**
     * Get the crazy TDI lines by analyzing the PhotoObservation data. We
     * consider as crazy all those TDI lines that have windows with non
     * suitable window states.
     * 
     * @param ccdStrip
     * @throws GaiaException
     */
    protected Set<Long> getTdiLinesToIgnoreFromPOs( CCD_STRIP ccdStrip ) throws GaiaException {
        // PHOTO OBSERVATIONS
        GbinReader<PhotoObservation> poReader = GbinFactory.getGbinReader( ASTRO_OBS_FILE );
        List<PhotoObservation> pos = new ArrayList<PhotoObservation>();
        poReader.readAllToList( pos );
        poReader.close();

        Set<Long> tdiLinesToIgnore = new HashSet<Long>();

        for ( PhotoObservation po : pos ) {
            // consider only 'crazy' photo-observations
            if ( !isPoSuitable( po, ccdStrip ) ) {
                // for this photo observation get the acquired window tdi
                // interval
                long[] windowAlCoord = BasicObservationUtils.getWindowAlCoords( po, ccdStrip, SamplingStrategy.ACQUIRED );

                // Both window bounds are inclusive, so a window from 100 to 102 adds three lines.
                for ( long i = windowAlCoord[0]; i <= windowAlCoord[1]; ++i ) {
                    // the TDI line shall not be checked
                    tdiLinesToIgnore.add( i );
                }
            }
        }
        return tdiLinesToIgnore;
    }

    /**
     * Asserts the simulated commands against the VS line commands for every
     * TDI line that is simulated and not to be ignored.
     * 
     * @param reqData
     * @param ccdStrip
     * @param acShifts
     * @param vsLineCommandBiases
     * @throws GaiaException
     */
    public void assertCommands(
            List<ObjectLogAFXP> reqData,
            CCD_STRIP ccdStrip,
            List<AcShifts> acShifts,
            List<LineCommandBiases> vsLineCommandBiases ) throws GaiaException {

        Set<Long> tdiLinesToIgnore = getTdiLinesToIgnoreFromPOs( ccdStrip );

        /****************************************************************************
         * Support
         ****************************************************************************/
        CdbDataManager cdb = GaiaFactory.getCdbDataManager();

        // The same AcShifts as the test input, with braking samples on, so each compared line must
        // hold at least one braking sample.
        ObjectLogXpProcessor xpProc = new ObjectLogXpProcessor( acShifts, true );

        // apply the algorithm
        Map<Long, List<Command>> commandsMap = xpProc.getCommands( reqData, ccdStrip );

        // assert commands
        for ( LineCommandBiases lnCommands : vsLineCommandBiases ) {
            Command[] vsCommands = lnCommands.getLineCommands();

            // the AF1 TDI index of the line commands
            long af1TdiIndex = lnCommands.getAf1TdiIndex();

            // compute equivalent TDI line
            long alPhasingOffset = cdb.getAlPhasingOffset( CCD_ROW_TO_TEST, ccdStrip, af1TdiIndex * Params.TDI_TO_NANOSEC );

            // Recorded line commands are keyed by their AF1 TDI index. Adding the strip's AL
            // phasing offset at that time gives the key used in commandsMap.
            long tdi = af1TdiIndex + alPhasingOffset;

            // test only if window is not missing and the TDI line has not to be
            // ignored
            if ( commandsMap.containsKey( tdi ) && !tdiLinesToIgnore.contains( tdi ) ) {
                // Lines with no simulated commands, or lines covered by unfit windows, are skipped
                // instead of failing the test.
                List<Command> simulatedCommands = commandsMap.get( tdi );

                // Braking samples must be removed, because they are not in the
                // 'raw' output of our algorithm
                List<Command> simulatedNonBrakingCommands = ObjectLogAfProcessorTest.getNonBrakingCommands( simulatedCommands );

                // Comparing by position needs both lists in the same order. The processor's
                // sorting sets the simulated order.
                Assert.assertEquals( vsCommands.length, simulatedNonBrakingCommands.size() );

                // There must be at least a braking sample
                Assert.assertTrue( simulatedNonBrakingCommands.size() < simulatedCommands.size() );

                // For each position, AC start and binning are always compared; class and FOV are
                // compared only for non-PRESCAN commands.
                for ( int i = 0; i < vsCommands.length; i++ ) {
                    Command simulatedCommand = simulatedNonBrakingCommands.get( i );

                    byte decGClass = simulatedCommand.getGClass();

                    Assert.assertEquals( vsCommands[i].getSampleAcStart(), simulatedCommand.getSampleAcStart() );
                    Assert.assertEquals( vsCommands[i].getSampleAcBinning(), simulatedCommand.getSampleAcBinning() );

                    // class and FOV are not compared for PRESCAN commands
                    if ( simulatedCommand.getType() != Command.CommandType.PRESCAN ) {
                        // The recorded class sits in the DS23 field of each line command.
                        Assert.assertEquals( vsCommands[i].getDs23().getSp1Class(), decGClass );
                        Assert.assertEquals( vsCommands[i].getDs23().getFov(), simulatedCommand.getFov() );
                    }
                }
            }
        }
    }

    /**
     * Identify crazy photo-observation.
     * 
     * @param po
     * @param ccdStrip
     *            the CCD strip
     * @return true if the PO is suitable (to be simulated), false if it is to
     *         be skipped
     */
    private boolean isPoSuitable( PhotoObservation po, CCD_STRIP ccdStrip ) {
        // Checks run in order and the first failing one decides; any single failure makes the
        // PhotoObservation unsuitable.
        boolean isSuitable = true;

        // window at the CCD edge
        if ( PhotoObservationUtils.isWindowAtCcdEdge( po, ccdStrip ) ) {
            isSuitable = false;
            // window missing
        } else if ( PhotoObservationUtils.isMissingWindow( po, ccdStrip ) ) {
            isSuitable = false;
            // samples missing
        } else if ( PhotoObservationUtils.hasMissingSamples( po, ccdStrip ) ) {
            isSuitable = false;
        }
        return isSuitable;
    }
}
