package gaia.cu5.caltools.biasnonuniformity.algoimpl.model02.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.FlushModel;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.FlushModel02;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.BiasNuTestUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.util.CalibrationToolsParallelAlgoTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the flush model 02 on recorded calibrator batches and checks the residual, status and the
 * Delta_flush1 value returned by the model.
 */
public class FlushModel02ImplTest extends CalibrationToolsParallelAlgoTestCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlushModel02ImplTest.class);

    private Collection<CalibratorBatch> calibBatches;

    /**
     * maximum value of RMS residuals
     */
    private static final double EM2_RMS_MAX = 1.4;

    @Test
    public void testDefaultModel() throws GaiaException {
        /*
         * simplest possible invocation to test model functionalities
         */

        startResetThread(BiasNonUniformityFactory.getNewFlushModel02());

        // instantiate the flush model
        FlushModel<FlushParam02, GlitchParam02, CommonBaselineParam02> model =
            BiasNonUniformityFactory.getNewFlushModel02();

        // show the content of the algorithm
        LOGGER.info("Initialised:  " + model);

        // reset the algorithm to some default settings
        model.reset();

        // set some default attributes
        model.setDefaultAttributes();

        LOGGER.info("Ready to invoke: " + model);

        // invoke
        model.invoke();

        stopResetThread();
    }

    @Test
    public void testModelEm02() throws GaiaException {
        testModel((byte) 2);
    }

    private void testModel(byte emSet) throws GaiaException {

        /*
         *
         * Creating the flush model
         */

        startResetThread(BiasNonUniformityFactory.getNewFlushModel02());

        // instantiate the flush model
        FlushModel02 model = BiasNonUniformityFactory.getNewFlushModel02();

        // show the content of the algorithm
        LOGGER.info("Initialised: " + model);

        String[] folderPath = BiasNuTestUtils.getFolderPathForEm(emSet);

        // loading the calibrator batches

        calibBatches =
            BiasNuTestUtils.getCalibratorBatchesFromFolders(folderPath, 0, emSet, false);

        // Collects the flush parameters of every processed batch.
        List<FlushParam02> fm = new ArrayList<>();

        // for each batch, these are the steps:
        // 1. create the bias manager
        // 2. get the initial parameters for this batch
        // 3. invoke the flush algorithm
        // 4. get the algorithm outputs, in a dedicated format, within this test
        // 5. do assertions and printing
        for (CalibratorBatch calibBatch : calibBatches) {
           
            testCalibratorBatch(emSet, model, fm, calibBatch);

        }
       
        stopResetThread();
    }

    private void testCalibratorBatch(
        byte emSet
        ,FlushModel02 model
        ,List< FlushParam02 > fm
        ,CalibratorBatch calibBatch
        ) {

        /*
         * instantiating the bias manager, first get the bias records, then instantiate the bias
         * manager
         */
        List<CalibratorBatch> batches = new ArrayList<>();
        batches.add(calibBatch);
        List<BiasRecordDt> biasRecordList =
            new ArrayList<>(PrescanUtilities.getBiasRecords(emSet, batches));
        BiasPrescanManager prescanManager =
            new BiasPrescanManager(biasRecordList, 2);

        double bias = PrescanUtilities.getBiasPlm( emSet
            ,calibBatch.getTStart()
            ,calibBatch.getCcdRow()
            ,calibBatch.getCcdStrip()
            ,calibBatch.getBinningAl()
            ,calibBatch.getBinningAc()
            );

        /*
         * This generates starting flush model parameters, with a different last value for RVS
         */
        CCD_ROW ccdRow = CCD_ROW.getCcdRow(calibBatch.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip());
        INSTRUMENT inst = ccdStrip.getInstrument(ccdRow);
        // Starting values in LSB, indexed in the same order as the covariance printed below: 0
        // D_BIN, 1 Delta_flush1, 2 tau_flush, 3 tau_recover, 4 the last value, which is set to 12
        // except for RVS.
        double[] params = { 0, -50, 50, 50, 12. };// params in lsb
        if (inst == INSTRUMENT.RVS) {
            params[4] = 10.;// Dbin for RVS
        }

        /*
         * Preparing the flush algorithm: reset it, then set inputs
         */
        LOGGER.info("-------------------------------------------");
        // The same model instance serves every batch, so it is reset and all inputs are set again
        // before each invoke.
        model.reset();
        model.setCalibs(calibBatch);
        model.setBiasManager(prescanManager);
        // The flush fit uses common baseline and glitch parameters for this EM set and batch as
        // fixed inputs.
        model.setCommonBaselineParam(BiasNuTestUtils.getCommonBaseline02Pars(emSet, calibBatch));
        model.setGlitchParam(BiasNuTestUtils.getGlitch02Pars(emSet, calibBatch));
        model.setInitialModelParams(params);
        model.invoke();

        /*
         * adding the flush parameters to the list of all processed cases
         */
        fm.add(model.getFlushParam());

        /*
         * printing basic information about the calibration batch and the result of the algorithm
         */
        LOGGER.info(String.format("CCD row/strip %d/%d, binning AL/AC %d/%d"
            , calibBatch.getCcdRow()
            , calibBatch.getCcdStrip()
            , calibBatch.getBinningAl()
            , calibBatch.getBinningAc()
            ));
        LOGGER.info("Algorithm status: " + model.getStatus());
        LOGGER.info("Nominal prescan level: " + bias);

        /*
         * after run we make assertions on the returned values:
         *  -the rms residual is within tolerance (except RVS3 with AL binning 3)
         *  -model value at F=0 and AC=Lac is Delta_flush1
         * Finally we evaluate the model at a particular point
         */
        if (model.getStatus() == Status.SUCCEEDED) {
            // Logs rows 0 to 3 of the covariance, one for each fitted parameter.
            FitParam flushModelFitParams = model.getFlushParam().getFitParams();
            LOGGER.info("No. of calibrators: " +
                flushModelFitParams.getNumObs());
            LOGGER.info("Covariance matrix: " +
                Arrays.toString(flushModelFitParams.getCovar()[0]));
            LOGGER.info("                   " +
                Arrays.toString(flushModelFitParams.getCovar()[1]));
            LOGGER.info("     " + Arrays.toString(flushModelFitParams.getCovar()[2]));
            LOGGER.info("    " + Arrays.toString(flushModelFitParams.getCovar()[3]));

            // Residuals above EM2_RMS_MAX fail the test, except for RVS3 with AL binning 3, which
            // is allowed to exceed it.
            if( flushModelFitParams.getRmsResidual() > EM2_RMS_MAX ){
               if( ccdStrip != CCD_STRIP.RVS3 || calibBatch.getBinningAl() != 3) {
                Assert.fail("Strip: " + calibBatch.getCcdStrip() + " RMS " +
                    flushModelFitParams.getRmsResidual() + " residual out of tolerance.");
               }
            }
            
            // With the first argument at Double.MAX_VALUE, the second at 0 and AC at the maximum
            // binned AC, the model is expected to reduce exactly to Delta_flush1; both evaluation
            // methods must agree with it.
            double actual = model.getModelValue(Double.MAX_VALUE, 0., 0.
                ,model.getFlushParam().getMaxbinAc());
            double expected = model.getFlushParam().getDeltaFlush1();
            Assert.assertEquals(expected, actual, Double.MIN_NORMAL);

            actual = model.getModelValueAndError(Double.MAX_VALUE, 0., 0.
                ,model.getFlushParam().getMaxbinAc())[0];
            Assert.assertEquals(expected, actual, Double.MIN_NORMAL);

        } else if (model.getStatus() == Status.FAILED) {
            Assert.fail("Algorithm status unsuccessful: " + model.getStatus());
        }

        /*
         * formatting printing each line as a latex table row
         */
        String mode = " ";
        if (calibBatch.getCcdStrip() > 14) {
            mode = "HR";
            if (calibBatch.getBinningAl() == 3)
                mode = "LR";
        }

        // This formatting reads the flush parameters and their covariance whatever the status was.
        FlushParam02 fmp = model.getFlushParam();
        // Covariance diagonal indices follow the parameter order: 3 tau_recover, 2 tau_flush, 1
        // Delta_flush1, 0 D_BIN.
        LOGGER.info(String.format("%n %s & %s & $\\tau_{\\rm rec}$ [Tmc]& $%.3f\\pm%.3f$ & %.3f & \\\\"
            , CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip()).toString()
            , mode
            , fmp.getTauRecover()
            , Math.sqrt(fmp.getFitParams().getCovar()[3][3])
            , fmp.getFitParams().getRmsResidual()
            ));
        LOGGER.info(String
            .format(
                "%n     &    & $\\tau_{\\rm flush}$ [Tmc] & $%.3f\\pm%.3f$ &    & \\\\"
                , fmp.getTauFlush()
                , Math.sqrt(fmp.getFitParams().getCovar()[2][2])
                ));
        LOGGER.info(String
            .format(
                "%n     &    & $\\Delta_{\\rm flush,1}$ [LSB] & $%.3f\\pm%.3f$ &    & \\\\",
                fmp.getDeltaFlush1()
                , Math.sqrt(fmp.getFitParams().getCovar()[1][1])
                ));
        LOGGER.info(String
            .format(
                "%n     &    & $D_{\\rm BIN}$ [LSB/pix] & $%.3f\\pm%.3f$ &    & \\\\\\hline\n"
                , fmp.getDBin()
                , Math.sqrt(fmp.getFitParams().getCovar()[0][0])
                ));        
    }

}
