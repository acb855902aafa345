/*
 * Runs the model-03 bias non-uniformity wrapper end to end on the test data for one em set and
 * checks what it derives. The test loads calibrator batches, the bias records built from them and
 * a reversion library read from a gbin file. It configures the wrapper with these and with
 * per-instrument glitch and flush start values, then invokes it. It requires a SUCCEEDED status
 * and one device parameter set per batch. Each set is then checked for origin, fit statuses, RMS
 * residual limits and intra-TDI phase anomaly lookup tables.
 */
package gaia.cu5.caltools.biasnonuniformity.wrapperimpl.model03.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.BiasNuTestUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;
import gaia.cu5.caltools.util.CalibrationToolsParallelAlgoTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit test for {@link gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03}
 */
public class WrapperModel03ImplTest extends CalibrationToolsParallelAlgoTestCase {
	
	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(WrapperModel03ImplTest.class);
	/**
	 * Upper limits on fit RMS residuals, applied only to SUCCEEDED fits. The comparisons are
	 * strict, so a residual equal to the limit fails; for example, a glitch RMS of exactly 1.4
	 * fails.
	 */
	private final static double EM2_COMMONBASELINE_RMS_MAX = 2.85;  
	
	private final static double EM2_GLITCH_RMS_MAX = 1.4;
	
	private final static double EM2_FLUSH_RMS_MAX = 3.11;
	
	/**
	 * Relative path, so it resolves against the working directory of the test run.
	 */
	private final String biasNuCalibrationLibPath = "data/test/CCD/BIASNU/biasnucalibrationlibrary.gbin";
	
    private static final String ANDSTRIP = " and strip ";
    
    
    @Test
    public void testWrapperEm2() throws GaiaException {
            // Em set 2 is the one the EM2-named RMS limits are written for.
            testWrapperAlgo((byte)2);
    }
	
    /**
     * Test the {@link WrapperModel03} by reading calibration batches for the given em set from the test data
     * and then checking the derived parameter fits against RMS tolerances
     * 
     * @throws GaiaException
     */
    private void testWrapperAlgo(final byte emSet) throws GaiaException {
        // Each call to the factory gives a fresh wrapper, and this test configures it fully below.
        WrapperModel03<DeviceParam03> wrapper = BiasNonUniformityFactory.getNewWrapperModel03(DeviceParam03.class);
        
       
        String[] folderPath = BiasNuTestUtils.getFolderPathForEm(emSet);		
        // Batches are gathered from every folder returned for the em set, and the device parameter
        // count is later compared with this collection's size.
        Collection<CalibratorBatch> batches = BiasNuTestUtils.getCalibratorBatchesFromFolders(folderPath, 0, emSet, false);
        
        Collection<BiasRecordDt> records = PrescanUtilities.getBiasRecords(emSet, batches);
        // The prescan manager is built from bias records taken from the same batches, so bias and
        // calibration inputs cover the same data.
        BiasPrescanManager recordsHandler = new BiasPrescanManager(records, 2);
        
        List<BiasNUCalibrationLibrary> biasNuLibs = IOUtil.readGbin(new File(biasNuCalibrationLibPath), BiasNUCalibrationLibrary.class);
        // Only the first library in the file is used; an empty file makes get(0) throw before the
        // wrapper runs.
        BiasNUCalibrationLibrary biasNuLib = biasNuLibs.get(0);
    	
        String origin = "CalTools-WrapperModel03ImplTest";
    	
    	// Glitch start values have seven entries and flush start values five; each RVS array
    	// differs from its non-RVS array only in its next-to-last entry.
    	double[] gParams = new double[]{-10., 0, 0, 1.0, -0.5, 12, 100};
    	double[] gParamsRVS = new double[]{-10., 0, 0, 1.0, -0.5, 10, 100};
    	double[] fParams = new double[]{ 0., -50., 50., 50., 12};
    	double[] fParamsRVS = new double[]{ 0., -50., 50., 50., 10};
    	
    	// Reset comes first so that no state from an earlier use of the wrapper leaks into this
    	// run.
    	wrapper.reset();
    	wrapper.setBiasManager(recordsHandler);
    	wrapper.setCalibBatches(batches);
    	wrapper.setOrigin(origin);
    	wrapper.setReversionBiasNuLib(biasNuLib);
    	// Start values are set separately for all six instruments: SM1, SM2, AF, BP and RP share
    	// one array, and RVS gets its own.
    	wrapper.setGlitchInitParams(INSTRUMENT.SM1, gParams);
    	wrapper.setGlitchInitParams(INSTRUMENT.SM2, gParams);
    	wrapper.setGlitchInitParams(INSTRUMENT.AF, gParams);
    	wrapper.setGlitchInitParams(INSTRUMENT.BP, gParams);
    	wrapper.setGlitchInitParams(INSTRUMENT.RP, gParams);
    	wrapper.setGlitchInitParams(INSTRUMENT.RVS, gParamsRVS);
    	wrapper.setFlushInitParams(INSTRUMENT.SM1, fParams);
    	wrapper.setFlushInitParams(INSTRUMENT.SM2, fParams);
    	wrapper.setFlushInitParams(INSTRUMENT.AF, fParams);
    	wrapper.setFlushInitParams(INSTRUMENT.BP, fParams);
    	wrapper.setFlushInitParams(INSTRUMENT.RP, fParams);
    	wrapper.setFlushInitParams(INSTRUMENT.RVS, fParamsRVS);
    	// Invoke must follow every setter, since it consumes the configured manager, batches,
    	// library and start values.
    	wrapper.invoke();
    	
    	if (wrapper.getStatus() != Status.SUCCEEDED) {
    		Assert.fail();
    	}
    	
    	Collection<DeviceParam03> listOfDeviceParams = wrapper.getDeviceParams();
    	
    	// When there are no batches and no results, the test fails here, because the size check
    	// below would otherwise pass with 0 equal to 0.
    	if (listOfDeviceParams.isEmpty() && batches.isEmpty()) {
    		Assert.fail("no batches were processed !! ");
    	}
    	
    	// Exactly one device parameter set is expected per calibrator batch.
    	if (listOfDeviceParams.size() != batches.size()) {
    		Assert.fail();
    	}
    	
    	assertDeviceParamList(listOfDeviceParams, origin);
    	
    	
    }
    
    /**
     * Every device parameter set must carry the origin string given to the wrapper, and must pass
     * all four parameter checks.
     */
    private void assertDeviceParamList(Collection<DeviceParam03> list, String origin) {
    	for (DeviceParam03 dp : list) {
    		Assert.assertEquals(origin, dp.getOrigin());
    		assertCommonBaselineParams(dp);
    		assertGlitchParams(dp);
    		assertFlushParams(dp);
    		assertItpaParams(dp);
    	}
    	LOGGER.info("Success!");
    }

	private void assertItpaParams(DeviceParam03 dp) {
		
		// A missing anomaly object fails the test for every strip, AF1 included; only the
		// lookup-table checks below are skipped for AF1.
		IntraTdiPhaseAnomalyParam03 itpa = dp.getIntraTdiPhaseAnomaly();
		if (itpa == null) {
			Assert.fail("The IntraTdiPhaseAnomalyParam03 was null for row: " + CCD_ROW.getCcdRow(dp.getCcdRow()) 
			+ ANDSTRIP + CCD_STRIP.getCcdStrip(dp.getCcdStrip()));
		}
		if ((dp.getCcdStrip() != CCD_STRIP.AF1.getCcdStripNumber())) {
			//not expecting any anomaly for AF1 strip
			if (itpa.getOffsetLut() == null) {
				Assert.fail("The InterTdiPhaseAnomalyParam03 had null offset LUT data for row: " + CCD_ROW.getCcdRow(dp.getCcdRow()) 
				+ ANDSTRIP + CCD_STRIP.getCcdStrip(dp.getCcdStrip()));
			}
			
			// The length check runs after the null check, so reaching it means the table exists; a
			// table of length 0 still fails.
			if (itpa.getOffsetLut().length == 0) {
				Assert.fail("The InterTdiPhaseAnomalyParam03 had an empty array of offset LUT data for row: " + CCD_ROW.getCcdRow(dp.getCcdRow()) 
				+ ANDSTRIP + CCD_STRIP.getCcdStrip(dp.getCcdStrip()));
			}
			
			if (itpa.getOffsetErrorLut() == null) {
				Assert.fail("The InterTdiPhaseAnomalyParam03 had null offset error LUT data for row: " + CCD_ROW.getCcdRow(dp.getCcdRow()) 
				+ ANDSTRIP + CCD_STRIP.getCcdStrip(dp.getCcdStrip()));
			}
			
			if (itpa.getOffsetErrorLut().length == 0) {
				Assert.fail("The InterTdiPhaseAnomalyParam03 had an empty array of offset error LUT data for row: " + CCD_ROW.getCcdRow(dp.getCcdRow()) 
				+ ANDSTRIP + CCD_STRIP.getCcdStrip(dp.getCcdStrip()));
			}
			
			LOGGER.info("Number of residuals calculated = " + itpa.getOffsetLut().length);
			LOGGER.info("Number of residual errors calculated = " + itpa.getOffsetErrorLut().length);
		}
	}

	/**
	 * Entries with no fit parameters are skipped. A fit must have ended SUCCEEDED or DEFAULT, and
	 * only SUCCEEDED fits are held to the RMS limit.
	 */
	private void assertCommonBaselineParams(DeviceParam03 dp) {
    		for (CommonBaselineParam02 cbParam : dp.getCommonBaseline()) {
    			if (cbParam.getFitParams() != null) {
    				Assert.assertTrue(cbParam.getFitParams().getStatus() == Status.SUCCEEDED || cbParam.getFitParams().getStatus() == Status.DEFAULT);
    	    		if (cbParam.getFitParams().getStatus() == Status.SUCCEEDED) {
    	    			Assert.assertTrue("expected max of " + EM2_COMMONBASELINE_RMS_MAX + " but was " + cbParam.getFitParams().getRmsResidual(),   EM2_COMMONBASELINE_RMS_MAX > cbParam.getFitParams().getRmsResidual());
    	    		}
    			}
    		}
    }
    
    /**
     * Follows the same rules as the common baseline check, but against the flush RMS limit.
     */
    private void assertFlushParams(DeviceParam03 dp) {
    		for (FlushParam02 fParam : dp.getFlushes()) {
    			if (fParam.getFitParams() != null) {
    				Assert.assertTrue(fParam.getFitParams().getStatus() == Status.SUCCEEDED || fParam.getFitParams().getStatus() == Status.DEFAULT);
        			if (fParam.getFitParams().getStatus() == Status.SUCCEEDED) {
            				Assert.assertTrue("expected: " + EM2_FLUSH_RMS_MAX + " actual :" + fParam.getFitParams().getRmsResidual(), EM2_FLUSH_RMS_MAX > fParam.getFitParams().getRmsResidual());
            		}
    			}
    		}
    }
    
    private void assertGlitchParams(DeviceParam03 dp) {
    		for (GlitchParam02 gParam : dp.getGlitches()) {
    			if (gParam.getFitParams() != null) {
    				Assert.assertTrue(gParam.getFitParams().getStatus() == Status.DEFAULT || gParam.getFitParams().getStatus() == Status.SUCCEEDED);
    				if (gParam.getFitParams().getStatus() == Status.SUCCEEDED) {
            			// The RMS limit is not applied to glitch number 0 or to devices with an AL
            			// binning of 3; those fits only need a valid status.
            			if (gParam.getGlitchNumber() > 0 && (dp.getBinningAl() != 3)){
            				Assert.assertTrue("RMS out of tolerance: " + gParam.getFitParams().getRmsResidual(), EM2_GLITCH_RMS_MAX > gParam.getFitParams().getRmsResidual());
            			}
            		} 
    			}
    		}
    }
	
    

}
