/*
 * Runs the model-02 glitch fitter in three JUnit tests: a run on default attributes, a fit of
 * every glitch of every EM2 calibrator batch, and a fit of eight glitches on stored ROW4/SM1
 * calibration files. For each batch, testModel builds a prescan manager from that batch's bias
 * records. For each glitch it then resets the model, sets batch, manager, glitch number, common
 * baseline, flush and starting parameters, and calls invoke. assertGlitchModel then checks the RMS
 * of the fit and the model's value at zero. The first two tests bracket their work with
 * startResetThread and stopResetThread from the base class.
 */
package gaia.cu5.caltools.biasnonuniformity.algoimpl.model02.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.BiasNuTestUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.util.CalibrationToolsParallelAlgoTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the model 02 glitch model.
 * 
 */
public class GlitchModel02ImplTest extends CalibrationToolsParallelAlgoTestCase {

    /** Class logger. */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(GlitchModel02ImplTest.class);

    /** All calibrator batches */
    private Collection<CalibratorBatch> calibBatches;

    /** EM2 RMS threshold */
    private static final double EM2_RMS_MAX = 1.7;

    /**
     * Test model instantiation.
     * 
     * @throws GaiaException
     *             if something goes wrong. Unlikely when working properly.
     */
    @Test
    public void testDefaultModel() throws GaiaException {
        // startResetThread gets its own factory call rather than the model used below;
        // stopResetThread at the end closes the pair.
        startResetThread(BiasNonUniformityFactory.getNewGlitchModel02());

        GlitchModel02 model = BiasNonUniformityFactory.getNewGlitchModel02();
        LOGGER.info("Initialised:  " + model);

        // reset comes before setDefaultAttributes, so invoke runs with default attributes only and
        // no calibrators, manager or glitch number set.
        model.reset();
        model.setDefaultAttributes();
        LOGGER.info("Ready to invoke: " + model);
        model.invoke();

        stopResetThread();
    }

    /**
     * Test the model using the EM2 data set.
     * 
     * @throws GaiaException
     */
    @Test
    public void testModelEm2() throws GaiaException {
        // The same EM set byte goes to every data helper, so assertGlitchModel's EM2 RMS limit
        // applies to all these fits.
        testModel((byte) 2);
    }

    /**
     * Fits each glitch of each loaded calibrator batch separately, logs the result, asserts on it,
     * and prints a table block for every successful fit.
     */
    private void testModel(byte emSet) throws GaiaException {

        startResetThread(BiasNonUniformityFactory.getNewGlitchModel02());

        GlitchModel02 model = BiasNonUniformityFactory.getNewGlitchModel02();
        LOGGER.info("Initialised: " + model);

        String[] folderPath = BiasNuTestUtils.getFolderPathForEm(emSet);
        calibBatches = BiasNuTestUtils.getCalibratorBatchesFromFolders(folderPath, 0,
            emSet, false);

        for (CalibratorBatch calibBatch : calibBatches) {

            // Batches with along-scan binning 3 are skipped, so only the other binnings are fitted
            // here.
            if (calibBatch.getBinningAl() == 3)
                continue;

            // A one-element batch list makes the bias records, and the prescan manager built from
            // them, serve only this batch. That manager is then shared by all of its glitch fits.
            List<CalibratorBatch> batches = new ArrayList<>();
            batches.add(calibBatch);

            List<BiasRecordDt> biasRecordList =
                    new ArrayList<>(PrescanUtilities.getBiasRecords(emSet, batches));
            BiasPrescanManager prescanManager =
                    new BiasPrescanManager(biasRecordList, 2);

            // The nominal prescan level is only logged further down and is not passed to the
            // model.
            double bias = PrescanUtilities.getBiasPlm(emSet, calibBatch.getTStart(),
                calibBatch.getCcdRow(), calibBatch.getCcdStrip(),
                calibBatch.getBinningAl(), calibBatch.getBinningAc());

            /** Number of glitches in TDI 1 */
            int numOfGlitches = Constants.NUM_OF_GLITCHES_FOR_TDI_1;

            /** Number of glitches in TDI 3, if required  */
            if (calibBatch.getBinningAl() == 3)
                numOfGlitches = Constants.NUM_OF_GLITCHES_FOR_TDI_3;

            /** Loop over all glitches */
            for (int glitchNum = 0; glitchNum < numOfGlitches; glitchNum++) {

                // Row and strip numbers are turned into enums only to find the instrument, which
                // decides the starting MAX_BIN_AC below.
                CCD_ROW ccdRow = CCD_ROW.getCcdRow(calibBatch.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip());
                INSTRUMENT inst = ccdStrip.getInstrument(ccdRow);

    			// Set some initial parameters for the model (Tmc/LSB)
        		double[] params = new double[] {
                        -10.0, // First glitch parameter DELTA_GLITCH_0
                        0.0,   // Second glitch parameter DELTA_GLITCH_1
                        0.0,   // Third glitch parameter DELTA_GLITCH_LIM
                        1.0,   // Fourth glitch parameter K_GLITCH
                        -0.5,  // Fifth glitch parameter E_BIN
                        12.0,  // Sixth glitch parameter MAX_BIN_AC
                        100.0  // Seventh glitch parameter TAU_RECOVER
                }; 
                // For RVS devices the starting MAX_BIN_AC drops from 12 to 10, matching the AC
                // binning that assertGlitchModel uses for strips beyond RP.
                if(inst==INSTRUMENT.RVS)
                	params[5] = 10.0;

                LOGGER.info("-------------------------------------------");
                // reset comes first so that each glitch fit starts from a cleared model. The
                // setters that follow then supply every input that invoke needs for this batch and
                // glitch.
                model.reset();
                model.setCalibs(calibBatch);
                model.setBiasManager(prescanManager);
                model.setGlitchNumber(glitchNum);
                model.setCommonBaselineParam(
                    BiasNuTestUtils.getCommonBaseline02Pars(emSet, calibBatch));
                model.setFlushParam(BiasNuTestUtils.getFlush02Pars(emSet, calibBatch));
                model.setInitialModelParams(params);

                model.invoke();

                LOGGER.info(BiasNonUniformityUtils.deviceDetails(calibBatch) +
                    "; glitch number " + glitchNum);
                LOGGER.info("Algorithm status: " + model.getStatus());
                LOGGER.info("Nominal prescan level: " + bias);

                // check number of calibrators and rms.
                assertGlitchModel(model, emSet, glitchNum, calibBatch);
                
                //Provide some output
                if (model.getStatus() == Status.SUCCEEDED) {
                	// Builds the mode column of the table row: blank for strips numbered 14 or
                	// below, "HR" above that.
                	String mode = " ";
                	if(calibBatch.getCcdStrip() > 14) {
                		mode = "HR";
                		if(calibBatch.getBinningAl() == 3)
                			mode = "LR";
                	}
                    // Each successful fit prints LaTeX table rows as value ± the square root of
                    // the covariance diagonal for the first five parameters. Covariance indices 0
                    // to 4 follow the params order, DELTA_GLITCH_0 to E_BIN; for example, a
                    // diagonal entry of 0.04 prints as ±0.200.
                    GlitchParam02 gp = model.getGlitchParam();
                    // Only the first row carries strip name, mode, glitch number and RMS residual;
                    // the following rows leave those columns empty.
                    LOGGER.info(String.format("%n%s & %s & %d & $\\Delta_{\\rm glitch,0}$ [Tmc]& $%.3f\\pm%.3f$ & %.3f & \\\\", 
                    	CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip()).toString(), 
                    	mode, 
                    	glitchNum, 
                    	gp.getDeltaGlitch0(),
                        Math.sqrt(gp.getFitParams().getCovar()[0][0]),
                        gp.getFitParams().getRmsResidual())
                    );
                    LOGGER.info(String.format("%n    &  &  & $\\Delta_{\\rm glitch,1}$ [Tmc] & $%.3f\\pm%.3f$ &    & \\\\", 
                        gp.getDeltaGlitch1(),
                        Math.sqrt(gp.getFitParams().getCovar()[1][1])));
                    LOGGER.info(String.format("%n    &  &  & $\\Delta_{\\rm glitch,lim}$ [LSB] & $%.3f\\pm%.3f$ &    & \\\\", 
                        gp.getDeltaGlitchLim(),
                        Math.sqrt(gp.getFitParams().getCovar()[2][2])));
                    LOGGER.info(String.format("%n    &  &  & $k_{\\rm glitch}$ & $%.3f\\pm%.3f$ &    & \\\\", 
                        gp.getKGlitch(),
                        Math.sqrt(gp.getFitParams().getCovar()[3][3])));
                    // The E_BIN row closes the block with \cline{3-7} and a trailing line break.
                    LOGGER.info(String.format("%n    &  &  & $E_{\\rm BIN}$ [LSB/pix] & $%.3f\\pm%.3f$ &    & \\\\\\cline{3-7}%n", 
                    	gp.getEBin(), 
                        Math.sqrt(gp.getFitParams().getCovar()[4][4]))
                    );
                	
                }
            }
        }

        // Pairs with startResetThread at the start of testModel.
        stopResetThread();
    }

    /**
     * Checks that the algorithm has been successful and performs the same check on the
     * model.
     * 
     * @param model
     *            underlying model
     * @param emSet
     *            em set
     */
    private void assertGlitchModel(GlitchModel02 model, byte emSet, int glitchNum, CalibratorBatch calibBatch) {

        // check if successful
        if (model.getStatus() == Status.SUCCEEDED) {

            // Observation count, RMS and chi-squared are only logged; only the RMS is asserted
            // below.
            LOGGER.info(
                "No. of calibrators: " + model.getGlitchParam().getFitParams().getNumObs());
            LOGGER.info("RMS: " + model.getGlitchParam().getFitParams().getRmsResidual());
            LOGGER.info(
                "Chi-squared: " + model.getGlitchParam().getFitParams().getChiSquared());

            // check rms, except for glitch 0
            if (model.getGlitchParam().getFitParams().getRmsResidual() > EM2_RMS_MAX && glitchNum != 0) {
                // Fails when the RMS residual exceeds EM2_RMS_MAX (1.7). Glitch 0 is exempt, so
                // its RMS can be any value.
                Assert.fail("EM2 RMS (" + model.getGlitchParam().getFitParams().getRmsResidual()
                        + ") out of tolerance with glitch number " + glitchNum);
            }

            // check output of model functions
            double binningAc = 12.0;
            // The AC binning for the check is 12, or 10 for strips numbered above RP, the same
            // values as the starting MAX_BIN_AC in testModel.
            if(calibBatch.getCcdStrip()>CCD_STRIP.RP.getCcdStripNumber())
            	binningAc = 10.0;
            // With the first and last arguments zero, the model must equal DELTA_GLITCH_0 +
            // DELTA_GLITCH_LIM within 1e-10; for example, -10.0 and 0.5 give -9.5.
            double actual = model.getModelValue(0.0, binningAc,  0);
            double expected = model.getGlitchParam().getDeltaGlitch0()
                    + model.getGlitchParam().getDeltaGlitchLim();
            Assert.assertEquals(expected, actual, 1.0e-10);

            // Element 0 of the value-and-error pair must match the same expected value; the error
            // element is not checked.
            double[] valueAndError = model.getModelValueAndError(0.0, binningAc, 0);
            actual = valueAndError[0];
            Assert.assertEquals(expected, actual, 1.0e-10);

        }
    }

    /**
     * Has no assertions and does not check the model status, so it passes as long as all eight
     * fits complete without throwing.
     */
    @Test
    public void testSuspiciousGlitches() throws GaiaException{
    	GlitchModel02 model = BiasNonUniformityFactory.getNewGlitchModel02();

    	LOGGER.info("Instantiated: " + model);

		// Calibrator batches, common baselines and bias records are all read from ROW4/SM1 gbin
		// files under data/test.
		List<CalibratorBatch> calibsList = IOUtil.readGbin(new File("data/test/PEMNU/Calibration/CalibratorBatch_ROW4SM1.gbin"), CalibratorBatch.class);
		List<CommonBaselineParam02> commonBaselineList = IOUtil.readGbin(new File("data/test/PEMNU/Calibration/CommonBaseline_ROW4SM1.gbin"), CommonBaselineParam02.class);
		List<BiasRecordDt> biasRecordList = IOUtil.readGbin(new File("data/test/PEMNU/Calibration/BiasRecordDts_ROW4SM1.gbin"), BiasRecordDt.class);
		List<BiasRecordDt> editedBiasRecords = new ArrayList<BiasRecordDt>();
		/** Loop over bias records */
		for(BiasRecordDt rec: biasRecordList) {
			// Keeps at most one bias record, the first one for ROW4/SM1, and sets its sample
			// number to 2 in place. If no record matches, the managers below are built from an
			// empty list.
			if(rec.getCcdRow() == CCD_ROW.ROW4.getCcdRowNumber() && rec.getCcdStrip() == CCD_STRIP.SM1.getCcdStripNumber()) {
				rec.setSampleNumber((byte) 2);
				editedBiasRecords.add(rec);
				break;
			}
		}
    	    	
    	//Fit all glitches
		for(int glitchNum=0; glitchNum<8; glitchNum++) {

	    	model.reset();
	    	// A new manager is built for each glitch from the same one-record list.
	    	BiasPrescanManager manager = BiasFactory.getNewBiasPrescanManager(editedBiasRecords);
			model.setBiasManager(manager);
	        // Only the first calibrator batch is fitted. The whole common-baseline list is passed,
	        // and the flush parameters are set to null.
	        model.setCalibs(calibsList.get(0));
	        model.setCommonBaselineParam(commonBaselineList);
	        model.setFlushParam(null);
	        model.setGlitchNumber(glitchNum);
	        
	        //Set initial values of parameters
	        double[] initParams = new double[] {
					0.0, // First glitch parameter DELTA_GLITCH_0
					0.0, // Second glitch parameter DELTA_GLITCH_1
					0.0, // Third glitch parameter DELTA_GLITCH_LIM
					1.0, // Fourth glitch parameter K_GLITCH
					0.0, // Fifth glitch parameter E_BIN
					2.0, // Sixth glitch parameter MAX_BIN_AC
					100.0 // Seventh glitch parameter TAU_RECOVER
			}; 
	        // Unlike testModel, these starting values use DELTA_GLITCH_0 = 0, E_BIN = 0 and
	        // MAX_BIN_AC = 2.
	        model.setInitialModelParams(initParams);

	        model.invoke();
		}
    }
}
