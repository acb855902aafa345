/*
 * Unit tests for ElsfValidationUtil, run against gbin files read from data/elsf/ and against
 * calibrators built in memory. Statistics tests build or load inputs, pass them through
 * ElsfValidationUtil, and check that getCalUnit recovers the expected CalibrationUnit.
 * Health-check tests start from a sound object, assert it passes, then spoil one field at a time
 * and expect rejection. Each failure case reloads or rebuilds its object first, so a NaN written
 * by one case never leaks into the next. setUp loads the default CDB before every test, ahead of
 * any loader or TimeUtil call.
 */
package gaia.cu5.caltools.elsf.val.util.test;

import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dmimpl.ELSFCalibratorImpl;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.val.dm.ELSFCalibratorValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.PartialSolutionValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatistics;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatisticsBackwards;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatisticsForwards;
import gaia.cu5.caltools.elsf.val.dm.RunningSolutionValidationStatisticsMerged;
import gaia.cu5.caltools.elsf.val.util.ElsfValidationUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElsfValidationUtilTest extends CalibrationToolsTestCase {

    protected Logger logger = LoggerFactory.getLogger( ElsfValidationUtilTest.class );
    private static final String DIR = "data/elsf/";
    /**
     * Directory scanned by testGetElsfCalValStats; every calibrator gbin in it is read and grouped
     * by calibration unit.
     */
    private static final String ELSFCAL_DIR = "data/elsf/gaia.cu5.caltools.elsf.dm.ELSFCalibrator/04400-04401-F1R1Af1Af2G0/";
    private static final String OPTCORHH_DIR = "data/elsf/gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/";
    private static final String OPTCOR_DIR = "data/elsf/gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections/";

    /**
     * Single partial solution file; loadOptCorPartial keeps only its first record.
     */
    private static String optCorHhPartialPath =
            DIR + "gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial/" +
            "07446-07450-F1R1Sm1Af1Af2/elsf_ochh_partial.FOV1_ROW1_AF2_GATE10_WC0.7446.000-7447.000.gbin";

    /**
     * The FOV2, ROW2, AF7, GATE12 and window class 0 tokens in this file name are the same values
     * testGetRunningSolValStats builds its expected CalibrationUnit from.
     */
    private static String optCorHHCovarPath =
            DIR + "gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH/" +
            "OpticalCorrectionsHH_FOV2_ROW2_AF7_GATE12_WINCLASS0_GenShapelets_FullCovar.gbin";
    

    /**
     * Runs before each test so the default CDB is set up before any data is read.
     */
    @Before
    public void setUp() {

        setUpTheDefaultCdb();
    }


    @Test
    public void testGetElsfCalValStats() throws GaiaException {

        // Group calibrators by calibration unit.
        Map<CalibrationUnit, List<ELSFCalibrator>> elsfCalsByCalUnit = new HashMap<CalibrationUnit, List<ELSFCalibrator>>();
        // Each calibrator is bucketed under the unit derived from its own fields, so the HashMap
        // relies on CalibrationUnit equality and hashing to merge calibrators of the same unit.
        for ( ELSFCalibrator elsfCal : IOUtil.readGbins( new File( ELSFCAL_DIR ), ELSFCalibrator.class ) ) {
            final CalibrationUnit calUnit = CalibrationUnitUtil.getCalibrationUnit( elsfCal );
            if ( !elsfCalsByCalUnit.containsKey( calUnit ) )
                elsfCalsByCalUnit.put( calUnit, new LinkedList<ELSFCalibrator>() );
            elsfCalsByCalUnit.get( calUnit ).add( elsfCal );
        }

        // One statistics object is built and checked per calibration unit found in the data.
        for ( Map.Entry<CalibrationUnit, List<ELSFCalibrator>> entry : elsfCalsByCalUnit.entrySet() ) {

            final CalibrationUnit calUnit = entry.getKey();
            final List<ELSFCalibrator> elsfCals = entry.getValue();

            // The range starts inverted so the first calibrator sets both ends; for strip OBMT
            // values 5, 9 and 7 the fold gives start 5 and end 9.
            long startObmtNs = Long.MAX_VALUE;
            // Any real OBMT exceeds -Long.MAX_VALUE, so the first Math.max replaces it.
            long endObmtNs = -Long.MAX_VALUE;
            for ( ELSFCalibrator elsfCal : elsfCals ) {
                startObmtNs = Math.min( startObmtNs, elsfCal.getStripObmt() );
                endObmtNs = Math.max( endObmtNs, elsfCal.getStripObmt() );
            }

            final ELSFCalibratorValidationStatistics stats =
                    ElsfValidationUtil.getElsfCalValStats( calUnit, elsfCals, startObmtNs, endObmtNs );

            // getCalUnit rebuilds a unit from the statistics' own fields, so this checks the unit
            // survived the round trip.
            Assert.assertTrue( ElsfValidationUtil.getCalUnit( stats ).equals( calUnit ) );

            // Getters are called without assertions; the test fails only if one of them throws.
            stats.getCcdGate();
            stats.getCcdRow();
            stats.getCcdStrip();
            stats.getEmpAcLocMoments();
            stats.getEmpAlLocMoments();
            stats.getFov();
            stats.getNormalisationMoments();
            stats.getNumCals();
            stats.getOk();
            stats.getPredAcLocMoments();
            stats.getPredAlLocMoments();
            stats.getPredEmpAcLocMoments();
            stats.getPredEmpAlLocMoments();
            stats.getSolutionId();
            stats.getWinClass();

            stats.getdAlSumByTime();
            stats.getdAlNByTime();
            stats.getdAcSumByTime();
            stats.getdAcNByTime();
            
        }
    }


    @Test
    public void testComponentAmplitudeSolutionsAreHealthy() throws GaiaException {
        // If the directory holds no gbin files the list is empty and the loop asserts nothing.
        final List<OpticalCorrections> optCors =  loadOptCor();
        for ( OpticalCorrections optCor : optCors )
            Assert.assertTrue( ElsfValidationUtil.componentAmplitudeSolutionsAreHealthy(
                    optCor.getComponentAmplitudeSolutions() ) );
    }

    
    @Test
    public void testCalibratorIsHealthy() {
        
        ELSFCalibrator cal = getRandomHealthyCalibrator();
        
        // A freshly built calibrator has matching array lengths and finite values, so it must
        // pass.
        Assert.assertTrue( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        // Check failures.
        cal = getRandomHealthyCalibrator();
        // Errors twice as long as the samples give a length mismatch the check must reject.
        cal.setSampleErrors( new double[ cal.getSamples().length * 2 ] );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        // Same length-mismatch case for the sample mask.
        cal.setSampleMask( new boolean[ cal.getSamples().length * 2 ] );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        double[] samples = cal.getSamples();
        // The array is changed in place and then set back, so the NaN reaches the calibrator
        // whether or not the getter returned a copy.
        samples[0] = Double.NaN;
        cal.setSamples( samples );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        double[] errors = cal.getSampleErrors();
        errors[0] = Double.NaN;
        cal.setSamples( errors );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        // Each of the cases below puts a NaN in a single scalar field of an otherwise sound
        // calibrator.
        cal.setWaveNumber( Float.NaN );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        cal.setAlRate( Float.NaN );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        // Both locations are set to NaN together, so this case fails if either one is checked.
        cal.setAlLocation( Double.NaN );
        cal.setAcLocation( Double.NaN );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );

        cal = getRandomHealthyCalibrator();
        cal.setGMagnitude( Float.NaN );
        Assert.assertFalse( ElsfValidationUtil.calibratorIsHealthy( cal ) );
    }

    
    @Test
    public void testGetPartialSolValStats() {
        // Window class is the fifth argument, given here as byte 0.
        final CalibrationUnit calUnit = new CalibrationUnit( FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF5, CCD_GATE.NOGATE, (byte)0 );
        // Start and end span revolutions 1500 to 1504, converted to nanoseconds by TimeUtil.
        final long ombtStart = TimeUtil.getApproxObmtNsFromRev( 1500 );
        final long obmtEnd = TimeUtil.getApproxObmtNsFromRev( 1504 );
        final boolean ok = true;
        final double gof = 1d;
        final long dof = 10L;
        final boolean isIdentity = false;
        final long meanLsfSolId = 87686;
        final long bcsSolId = 23508;

        // Built directly from the constructor rather than by ElsfValidationUtil, so this exercises
        // the getCalUnit mapping for partial statistics alone.
        final PartialSolutionValidationStatistics stats = new PartialSolutionValidationStatistics(
                ombtStart, obmtEnd, calUnit, ok, gof, dof, isIdentity, meanLsfSolId, bcsSolId );

        Assert.assertTrue( ElsfValidationUtil.getCalUnit( stats ).equals( calUnit ) );

        stats.getCcdGate();
        stats.getCcdRow();
        stats.getCcdStrip();
        stats.getFov();
        stats.getOk();
        stats.getSolutionId();
        stats.getWinClass();

        stats.getDof();
        stats.getGof();
        stats.getIsIdentity();
        stats.getSolutionId();
    }


    @Test
    public void testGetRunningSolValStats() throws GaiaException {
        final CalibrationUnit calUnit = new CalibrationUnit( FOV.FOV2, CCD_ROW.ROW2, CCD_STRIP.AF7, CCD_GATE.GATE12, (byte)0 );
        final OpticalCorrectionsHH optCorHH = loadOptCorHHCovar();
        // Statistics are derived from the running solution read from the full-covariance file.
        final RunningSolutionValidationStatistics stats = ElsfValidationUtil.getRunningSolutionValidationStatistics( optCorHH );

        Assert.assertTrue( ElsfValidationUtil.getCalUnit( stats ).equals( calUnit ) );
        // The sample file is expected to give statistics flagged as OK.
        Assert.assertTrue( stats.getOk() );

        stats.getCcdGate();
        stats.getCcdRow();
        stats.getCcdStrip();
        stats.getFov();
        stats.getOk();
        stats.getSolutionId();
        stats.getWinClass();

        stats.getDof();
        stats.getGof();
        stats.getIsIdentity();
        stats.getSolutionId();
        stats.getAutoRecordStatus();
        stats.getBasisComponentAmplitudes();
        stats.getComponentIds();
        stats.getReset();
    }


    @Test
    public void testConvertRunningSolValStatsForwards() throws GaiaException {

        final OpticalCorrectionsHH optCorHH = loadOptCorHHCovar();
        final RunningSolutionValidationStatistics rsvs =
            ElsfValidationUtil.getRunningSolutionValidationStatistics( optCorHH );

        // The factory converts the base statistics into the forwards subtype.
        final ObjectFactory<RunningSolutionValidationStatisticsForwards> of =
                new ObjectFactory<RunningSolutionValidationStatisticsForwards>(
                        RunningSolutionValidationStatisticsForwards.class );

        // Make forwards, convert to RSVS again.
        RunningSolutionValidationStatisticsForwards frsvs = of.convert( rsvs );
        // Widening to the base type does not change the runtime class of the object.
        RunningSolutionValidationStatistics rsvsCast = frsvs;
        // reflectionEquals compares field values through reflection, so this holds only if the
        // conversion copied every compared field across.
        Assert.assertTrue( EqualsBuilder.reflectionEquals( rsvsCast, rsvs ) );
    }


    @Test
    public void testConvertRunningSolValStatsBackwards() throws GaiaException {

        final OpticalCorrectionsHH optCorHH = loadOptCorHHCovar();
        final RunningSolutionValidationStatistics rsvs =
            ElsfValidationUtil.getRunningSolutionValidationStatistics( optCorHH );

        // Same round trip as the forwards test, through the backwards subtype.
        final ObjectFactory<RunningSolutionValidationStatisticsBackwards> of =
                new ObjectFactory<RunningSolutionValidationStatisticsBackwards>(
                        RunningSolutionValidationStatisticsBackwards.class );

        // Make backwards, convert to RSVS again.
        RunningSolutionValidationStatisticsBackwards frsvs = of.convert( rsvs );
        RunningSolutionValidationStatistics rsvsCast = frsvs;
        Assert.assertTrue( EqualsBuilder.reflectionEquals( rsvsCast, rsvs ) );
    }


    @Test
    public void testConvertRunningSolValStatsMerged() throws GaiaException {

        final OpticalCorrectionsHH optCorHH = loadOptCorHHCovar();
        final RunningSolutionValidationStatistics rsvs =
            ElsfValidationUtil.getRunningSolutionValidationStatistics( optCorHH );

        // Same round trip again, through the merged subtype.
        final ObjectFactory<RunningSolutionValidationStatisticsMerged> of =
                new ObjectFactory<RunningSolutionValidationStatisticsMerged>(
                        RunningSolutionValidationStatisticsMerged.class );

        // Make merged, convert to RSVS again.
        RunningSolutionValidationStatisticsMerged frsvs = of.convert( rsvs );
        RunningSolutionValidationStatistics rsvsCast = frsvs;
        Assert.assertTrue( EqualsBuilder.reflectionEquals( rsvsCast, rsvs ) );
    }


    @Test
    public void testPartialSolutionIsHealthy() throws GaiaException {

        OpticalCorrectionsHHPartial optCor = loadOptCorPartial();

        // The unmodified record from the file must pass before any field is spoiled.
        Assert.assertTrue( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        // Check that different kinds of failure are captured
        optCor = loadOptCorPartial();
        // Each case below reloads the file so that only one field is spoiled at a time.
        optCor.getHouseholderInfo().setSqResidual( Double.NaN );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        optCor = loadOptCorPartial();
        // Array is changed in place and written back through the setter, so the NaN reaches the
        // Householder info either way.
        double[] rhs = optCor.getHouseholderInfo().getRhsInfoArray();
        rhs[0] = Double.NaN;
        optCor.getHouseholderInfo().setRhsInfoArray( rhs );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        optCor = loadOptCorPartial();
        final double[] lhs = optCor.getHouseholderInfo().getLhsInfoArray();
        lhs[0] = Double.NaN;
        optCor.getHouseholderInfo().setLhsInfoArray( lhs );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        optCor = loadOptCorPartial();
        // A null component solution array must be treated as unhealthy.
        optCor.setComponentAmplitudeSolutions( null );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        optCor = loadOptCorPartial();
        // Reloading gives a fresh object, so the NaN set in the previous case does not carry over.
        double[][] nodes = optCor.getComponentAmplitudeSolutions()[2].getSplineNodes();
        nodes[0][0] = Double.NaN;
        optCor.getComponentAmplitudeSolutions()[0].setSplineNodes( nodes );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        optCor = loadOptCorPartial();
        // The first coefficient of component 0 is set to NaN and written back.
        double[][] coeffs = optCor.getComponentAmplitudeSolutions()[0].getSplineCoeffs();
        coeffs[0][0] = Double.NaN;
        optCor.getComponentAmplitudeSolutions()[0].setSplineCoeffs( coeffs );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );

        optCor = loadOptCorPartial();
        double[][] errors = optCor.getComponentAmplitudeSolutions()[0].getSplineCoeffErrors();
        errors[0][0] = Double.NaN;
        optCor.getComponentAmplitudeSolutions()[0].setSplineCoeffErrors( errors );
        Assert.assertFalse( ElsfValidationUtil.partialSolutionIsHealthy( optCor ) );
    }


    private static OpticalCorrectionsHHPartial loadOptCorPartial() throws GaiaException {
        // Reads every record of the partial file into a list.
        GbinReader<OpticalCorrectionsHHPartial> calReader = GbinFactory.getGbinReader( new File( optCorHhPartialPath ) );
        List<OpticalCorrectionsHHPartial> optCors = new LinkedList<OpticalCorrectionsHHPartial>();
        calReader.readAllToList( optCors );
        // LinkedList.get throws IndexOutOfBoundsException if the file held no records.
        return optCors.get( 0 );
    }


    /**
     * Reads every record of the covariance file and returns only the first.
     */
    private static OpticalCorrectionsHH loadOptCorHHCovar() throws GaiaException {
        GbinReader<OpticalCorrectionsHH> calReader = GbinFactory.getGbinReader( new File( optCorHHCovarPath ) );
        List<OpticalCorrectionsHH> optCors = new LinkedList<OpticalCorrectionsHH>();
        calReader.readAllToList( optCors );
        return optCors.get( 0 );
    }


    private static List<OpticalCorrections> loadOptCor() throws GaiaException {
        // Lists only files ending in gbin directly in OPTCOR_DIR, without descending into
        // subdirectories; their order is not fixed.
        final Collection<File> optCorFiles = FileUtils.listFiles( new File( OPTCOR_DIR ), new String[] { "gbin" }, false );
        final List<OpticalCorrections> optCors = new LinkedList<OpticalCorrections>();
        for ( File optCorFile : optCorFiles ) {
            GbinReader<OpticalCorrections> reader = GbinFactory.getGbinReader( optCorFile );
            // Every reader adds into the same list, so records from all files accumulate.
            reader.readAllToList( optCors );
        }
        return optCors;
    }


    /**
     * Builds a calibrator with finite values in every field the health tests spoil, so each test
     * case can flip one of them.
     */
    private static ELSFCalibrator getRandomHealthyCalibrator() {

        ELSFCalibrator cal = new ELSFCalibratorImpl();
        cal.setAcLocation( 0d );
        cal.setAcRate( 0.5f );
        cal.setAlRate( 1017.401f );
        // Mission time is taken at revolution 1500, the same start as the partial statistics test.
        cal.setAf1Obmt( TimeUtil.getApproxObmtNsFromRev( 1500 ) );
        cal.setAlLocation( 0d );
        cal.setCcdGate( CCD_GATE.NOGATE );
        cal.setCcdStrip( CCD_STRIP.AF5 );
        cal.setDistToLastCi( (short)1000 );
        cal.setGMagnitude( 13 );
        cal.setAlLocation( 0d );
        cal.setAlLocationErr( 0.001d );
        cal.setAcLocation( 0d );
        cal.setAcLocationErr( 0.01d );
        cal.setSolutionId( 0L );
        cal.setTransitId( 0L );
        cal.setWaveNumber( 1.3e-3f );
        cal.setWinAcPosition( (short)1000 );
        cal.setWinClass( (byte)0 );

        // Generate some random samples
        int n = 12;
        // Samples, errors and mask share one length, which is the condition the length-mismatch
        // cases break.
        double[] samples = new double[ 12 ];
        double[] errors = new double[ 12 ];
        boolean[] sampleMask = new boolean[ 12 ];
        for ( int i = 0 ; i < 12 ; i++ ) {
            // Math.random gives values in [0, 1), so every sample and error is finite.
            samples[ i ] = Math.random();
            errors[ i ] = Math.random();
            // About half the samples are masked, since each is set when its random value exceeds
            // 0.5.
            sampleMask[ i ] = samples[ i ] > 0.5;
        }
        // Errors and mask are set before the samples, but all three already share one length when
        // the calibrator is returned.
        cal.setSampleErrors( errors );
        cal.setSampleMask( sampleMask );
        cal.setSamples( samples );

        return cal;
    }
}
