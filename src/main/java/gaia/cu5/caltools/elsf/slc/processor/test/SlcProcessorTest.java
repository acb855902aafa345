/*
 * Builds and calibrates one signal level correction model per calibration unit from a stored ELSF
 * library and stored ELSF calibrators for revolutions 4400 to 4401. The calibrators are first
 * grouped by calibration unit. For each unit, the SWS info for that unit decides whether the model
 * has only the pixel charge dimension or also a log source electron dimension. The unit's
 * calibrators then go through saturation rejection, SlcProcessor.createSlcCalibrators and
 * SlcProcessor.calibrateSlcModel, in that order. Only after that are the fitted parameters copied
 * into a SignalLevelCorrections record, which is tagged with the unit and the time range.
 */
package gaia.cu5.caltools.elsf.slc.processor.test;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;
import gaia.cu5.caltools.elsf.slc.dm.SlcCalibrator;
import gaia.cu5.caltools.elsf.slc.model.SlcModel;
import gaia.cu5.caltools.elsf.slc.processor.SlcProcessor;
import gaia.cu5.caltools.elsf.slc.util.SlcUtils;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test {@link SlcProcessor}. Loads previously ELSF calibrated data, sets up an SLC model per calibration unit
 * and calibrates it.
 */
public class SlcProcessorTest extends CalibrationToolsTestCase {

    protected Logger logger = LoggerFactory.getLogger( SlcProcessorTest.class );

    private static final String ELSFCAL_DIR = "data/elsf/" + ELSFCalibrator.class.getName() + "/04400-04401-F1R1Af1Af2G0/";
    private static final String ELSFLIB = "data/elsf/" + EmpiricalLsfLibrary.class.getName() + "/" +
                    "elsf_DBVOR-65_with_slc_AF.04400.00000-99999.00000.gbin";

    /**
     * Two offsets of one sample either side along the first axis, used as the neighbour pattern
     * only for 1D windows.
     */
    final static int[][] NORTH_SOUTH_1_SAMPLE = new int[][] { { 1, 0 }, { -1, 0 } };
    /**
     * Used for 2D windows: the eight surrounding samples plus the four at distance two along each
     * axis.
     */
    final static int[][] TWELVE_NEIGHBOURS = new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
                    { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }, { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 } };

    /* Full well capacity of an image section pixel; upper bound of the pixel charge dimension */
    final static double WELL_CAPACITY = BasicParam.Satellite.CCD_PIXELFULLWELLCAPACITY_IMAGESECTION;

    @Before
    public void setUp() {
        // The default CDB must be set up because getMagDimensionRange reads the AF mag to gate
        // parameter through GaiaFactory.getCdbDataManager.
        setUpTheDefaultCdb();
    }

    @Test
    public void testSlcProcessor() throws GaiaException {
      
        // The start time drives the SWS lookup and the magnitude range, while both start and end
        // become the validity period of each correction.
        long startObmtNs = TimeUtil.getApproxObmtNsFromRev( 4400 );
        long endObmtNs = TimeUtil.getApproxObmtNsFromRev( 4401 );

        // Only the first library in the file backs the ElsfManager.
        EmpiricalLsfLibrary elsfLibIn = IOUtil.readGbin( new File( ELSFLIB ), EmpiricalLsfLibrary.class ).get( 0 );
        ElsfManager elsfManager = new ElsfManager( Arrays.asList( elsfLibIn ) );

        /* Load and group ELSFCalibrator by CU3 CalibrationUnit */
        Map<CalibrationUnit, List<ELSFCalibrator>> elsfCalsByCalUnit = new HashMap<>();

        for ( ELSFCalibrator elsfCal : IOUtil.readGbins( new File( ELSFCAL_DIR ), ELSFCalibrator.class ) ) {
            CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit( elsfCal );
            // Each calibrator is added to exactly one list, created the first time its unit is
            // seen.
            if ( !elsfCalsByCalUnit.containsKey(  calUnit ) ) {
                elsfCalsByCalUnit.put( calUnit, new LinkedList<ELSFCalibrator>() );
            }
            elsfCalsByCalUnit.get( calUnit ).add( elsfCal );
        }

        for ( Map.Entry<CalibrationUnit, List<ELSFCalibrator>> entry : elsfCalsByCalUnit.entrySet() ) {
            
            CalibrationUnit calUnit = entry.getKey();
            List<ELSFCalibrator> elsfCals = entry.getValue();

            logger.info( "Processing " + String.format( "%s %s %s %s WC%d", 
                            calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip().getLeftName(), calUnit.getSelGate(), calUnit.getSelWinClass() ) );

            /** Set up dimensions for SLC model: pixel charge is always part of the charge redistribution
             *  model but effective source electrons might not be, depending on the window type used for
             *  calibration. */
            SwsInfo swsInfo = GaiaFactory.getSwsDataManager().getSwsInfo( startObmtNs, 
                            calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), calUnit.getSelWinClass() );
            // Runs on the unit's list before that same list is handed to createSlcCalibrators.
            LsfPsfUtil.rejectSaturated( elsfCals, calUnit, swsInfo );

            // Returns {magMin, magMax}, where magMin is the brighter end.
            double[] magRange = SlcUtils.getMagDimensionRange( calUnit, startObmtNs );
            logger.info( String.format( "Magnitude range [ %.3f : %.3f ]", magRange[0], magRange[1] ) );

            double logSrcElectronRange[] = new double[2];
            // The log10 of flux times integration time gives the expected source electrons. A
            // brighter magnitude gives more electrons, so index 0, from magMin, is the upper
            // bound; for example, a range of 16 to 21 magnitudes spans 2 decades, because 5
            // magnitudes equal a factor of 100 in flux.
            logSrcElectronRange[0] = Math.log10( GMag.getGFluxWithNominalGpdbZeroPoint( magRange[0] )
                            * calUnit.getSelGate().getIntegrationTimeAsSecs() );

            logSrcElectronRange[1] = Math.log10( GMag.getGFluxWithNominalGpdbZeroPoint( magRange[1] )
                            * calUnit.getSelGate().getIntegrationTimeAsSecs() );
            
            // need to set up slcModel
            DimensionName[] secDepNames = null;
            double[][] dimRanges = null;
            boolean[][] secDepOrders = null;
            SlcModel slcModel = null;

            // In 1D windows only pixel charge, from 0 to full well capacity, is modelled, with
            // empty secondary dimension arrays.
            if ( swsInfo.is1D() ) {

                secDepNames = new DimensionName[0];
                dimRanges = new double[][] { { 0, WELL_CAPACITY } };
                secDepOrders = new boolean[0][0];
                slcModel = new SlcModel( NORTH_SOUTH_1_SAMPLE, dimRanges, secDepNames, secDepOrders, false );
            }
            else {

                secDepNames = new DimensionName[] { DimensionName.LOG_SRCE };
                // The log electron bounds are swapped here so that each range is ordered from low
                // to high, with index 1 (from magMax) as the lower bound.
                dimRanges = new double[][] { { 0, WELL_CAPACITY }, { logSrcElectronRange[1], logSrcElectronRange[0] } };
                // One flag for the single secondary dimension, LOG_SRCE, matching the one entry in
                // secDepNames.
                secDepOrders = new boolean[][] { { true } };
                slcModel = new SlcModel( TWELVE_NEIGHBOURS, dimRanges, secDepNames, secDepOrders, false );
            }

            // need to create calibrators
            List<SlcCalibrator> slcCals = SlcProcessor.createSlcCalibrators( calUnit, slcModel, elsfCals, swsInfo, elsfManager );

            // calibrate model with upfront populated calibrators objects
            SlcProcessor.calibrateSlcModel( slcModel, slcCals );

            // populate SLC
            SignalLevelCorrections slc = new SignalLevelCorrections();
            // This must follow calibrateSlcModel so that the record receives the fitted rather
            // than the initial parameters.
            slcModel.setChargeRedistributionModelParams( slc );
            slc.setFov( calUnit.getSelFov().getIndex() );
            slc.setCcdRow( calUnit.getSelCcdRow().getCcdRowNumber() );
            slc.setCcdStrip( calUnit.getSelCcdStrip().getCcdStripNumber() );
            slc.setGate( calUnit.getSelGate().getGateNumber() );
            slc.setWinClass( calUnit.getSelWinClass() );
            // Both times come from approximate revolution-to-OBMT conversions.
            slc.setStartTime( startObmtNs );
            slc.setEndTime( endObmtNs );
        }
    }
}
