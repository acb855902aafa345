package gaia.cu5.caltools.biasnonuniformity.algoimpl.model02.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.CommonBaselineModel;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.CommonBaselineModel02;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.BiasNuTestUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.util.CalibrationToolsParallelAlgoTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the common baseline model 02 on recorded calibrator batches and checks its fit residual and
 * the constant term it returns; the reset thread started in each test is stopped at the end of
 * that test.
 */
public class CommonBaselineModel02ImplTest extends CalibrationToolsParallelAlgoTestCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonBaselineModel02ImplTest.class);

    private Collection< CalibratorBatch > calibBatches;

    // maximum allowed RMS residual of the fit
    private static final double EM2_RMS_MAX = 3;

    @Test
    public void testDefaultModel() throws GaiaException {
        /*
         * simplest possible invocation to test model functionalities
         */

        startResetThread( BiasNonUniformityFactory.getNewCommonBaselineModel02() );

        // instantiate the algorithm
        CommonBaselineModel< CommonBaselineParam02 > model =
            BiasNonUniformityFactory.getNewCommonBaselineModel02();

        // show the content of the algorithm
        LOGGER.info( "Initialised:  " + model );

        // reset the algorithm to some default settings
        model.reset();

        // set some default attributes
        model.setDefaultAttributes();

        LOGGER.info( "Ready to invoke: " + model );

        // invoke
        model.invoke();

        stopResetThread();
    }

    @Test
    public void testCommonBaselineEM2() throws GaiaException {
        // Runs the batch checks on the data set for EM 2.
        testModel( (byte) 2 );
    }


    private void testModel( byte emSet ) throws GaiaException {

        /*
         *
         * Creating the common baseline model
         */

        startResetThread( BiasNonUniformityFactory.getNewCommonBaselineModel02() );

        // instantiate the common baseline model
        CommonBaselineModel< CommonBaselineParam02 > model = BiasNonUniformityFactory
            .getNewCommonBaselineModel02();

        // show the content of the algorithm
        LOGGER.info( "Initialised: " + model );

        String[] folderPath = BiasNuTestUtils.getFolderPathForEm( emSet );

        // loading the calibrator batches
        
        calibBatches =
            BiasNuTestUtils.getCalibratorBatchesFromFolders(folderPath, 0, emSet, false );

        for ( CalibratorBatch calibBatch : calibBatches ) {

            /*
             * Setting up the bias manager
             */
            List< CalibratorBatch > batches = new ArrayList<>();
            batches.add( calibBatch );
            List< BiasRecordDt > biasRecordList =
                new ArrayList<>( PrescanUtilities.getBiasRecords( emSet, batches ) );
            // The manager gets only the bias records of this one batch.
            BiasPrescanManager prescanManager = new BiasPrescanManager(biasRecordList, 2);
            
            double bias = PrescanUtilities.getBiasPlm(emSet, calibBatch.getTStart(),
                calibBatch.getCcdRow(), calibBatch.getCcdStrip(), 
                calibBatch.getBinningAl(), calibBatch.getBinningAc());

            /*
             * preparing the algorithm and invoking. First reset it, then set the inputs and invoke
             */
            
            LOGGER.info( "-------------------------------------------" );
            
            // The single model instance is reused for every batch, so it is reset before new
            // inputs are set; otherwise state from the previous batch would carry over.
            model.reset();
            model.setCalibs( calibBatch );
            model.setBiasManager( prescanManager );
            model.invoke();
            
            /*
             * Getting the results, processing statuses, doing assertions etc.
             */
            
            CommonBaselineParam02 cbm = model.getCommonBaselineParam();

            LOGGER.info(String.format("CCD row/strip %d/%d, binning AL/AC %d/%d"
                ,calibBatch.getCcdRow()
                ,calibBatch.getCcdStrip()
                ,calibBatch.getBinningAl()
                ,calibBatch.getBinningAc()
                ));
            LOGGER.info( BiasNonUniformityUtils.deviceDetails(calibBatch) );
            LOGGER.info( "Algorithm status: " + model.getStatus() );
            LOGGER.info( "Nominal prescan level: " + bias );
            // A FAILED run has no fit parameters to read, so the rest of the checks for that batch
            // are skipped; any other status must give an RMS below EM2_RMS_MAX.
            if (model.getStatus() != Status.FAILED) {
                LOGGER.info( "RMS: " + cbm.getFitParams().getRmsResidual() );
                LOGGER.info( "Offset parameters: " );
                double[][] covar = model.getCommonBaselineParam().getFitParams().getCovar();
                // The loop bound comes from the covariance size, so one line is logged per fitted
                // coefficient whatever the strip.
                for ( int i = 0; i < covar[0].length; i++ ) {
                    LOGGER.info( "Parameter " + i + ": "
                        + model.getCommonBaselineParam().getCoeffs()[i] + " +/- "
                        + Math.sqrt( covar[i][i] ) );
                }

                LOGGER.info( "No. of calibrators: " +
                    model.getCommonBaselineParam().getFitParams().getNumObs() );

                String message = "RMS residual out of tolerance. " +
                    cbm.getFitParams().getRmsResidual();
                Assert.assertTrue( message, cbm.getFitParams().getRmsResidual() < EM2_RMS_MAX );
            } else {
                continue;
            }

            /*
             * formatting printing each line as a latex table row
             */
            String mode = " ";
            // Strips above 14 are labelled by resolution mode: "LR" when AL binning is 3,
            // otherwise "HR"; other strips get a blank label.
            if( calibBatch.getCcdStrip() > 14 ){
                mode = "HR";
                if( calibBatch.getBinningAl() == 3 )
                    mode = "LR";
            }

            // Strips after AF1 carry two coefficients (slope at index 0, offset at index 1) and
            // get two table rows; AF1 and earlier strips carry only the offset, at index 0.
            if(calibBatch.getCcdStrip() > CCD_STRIP.AF1.getCcdStripNumber()) {
                LOGGER.info( String.format( "%n %s & %s &  $\\Delta_{\\rm CB}$ [LSB] & $%.3f\\pm%.3f$ & %.3f \\\\",
                        CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip()).toString(),
                        mode,
                    cbm.getCoeffs()[1],
                    Math.sqrt( cbm.getFitParams().getCovar()[1][1] ),
                    cbm.getFitParams().getRmsResidual()) );
                LOGGER.info( String.format(
                "%n     &    & $m_{\\rm CB}$ [LSB/pix] & $%.3f\\pm%.3f$ &     \\\\\\hline",
                    cbm.getCoeffs()[0],
                    Math.sqrt( cbm.getFitParams().getCovar()[0][0] )) );
            }
            else {
                LOGGER.info( String.format( "%n %s & %s & $\\Delta_{\\rm CB}$ [LSB] & $%.3f\\pm%.3f$ & %.3f \\\\",
                        CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip()).toString(),
                        mode,
                        cbm.getCoeffs()[0],
                        Math.sqrt( cbm.getFitParams().getCovar()[0][0] ),
                        cbm.getFitParams().getRmsResidual()) );
            }

            /*
             * getting the algorithm outputs, in a dedicated way, within this test
             */
            // evaluate the model value at a mean reading of 1
            double realMeanReading = 1.;

            
            double actual = ((CommonBaselineModel02)model).getModelValue(realMeanReading);

            // the expected value is the constant term of the model:
            // the first coefficient in strips before AF2,
            // the second coefficient (offset of the straight line) from AF2 on
            double expected = 0d;
            // Strips before AF2 are fitted with a constant only, so coefficient 0 is the offset;
            // from AF2 on, coefficient 0 is the slope and coefficient 1 the offset, which is why
            // the expected value changes index here.
            if(calibBatch.getCcdStrip() < CCD_STRIP.AF2.getCcdStripNumber()){
                expected = model.getCommonBaselineParam().getCoeffs()[0];
            }
            else{
                expected = model.getCommonBaselineParam().getCoeffs()[1];
            }
            
            // The tolerance Double.MIN_NORMAL is far below any rounding step of these values, so
            // in practice both model evaluations must return exactly the same coefficient.
            Assert.assertEquals(expected, actual, Double.MIN_NORMAL);

            /*
             * now testing again the model value, but this time with already existing method
             */
            actual = ((CommonBaselineModel02)model).getModelValueAndError( realMeanReading )[ 0 ];
            
            Assert.assertEquals(expected, actual, Double.MIN_NORMAL);
        }

        stopResetThread();
    }

}
