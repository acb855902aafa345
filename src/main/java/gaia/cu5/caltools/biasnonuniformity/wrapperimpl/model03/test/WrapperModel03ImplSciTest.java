/*
 * Tests the model-03 bias non-uniformity wrapper end to end on sequences read from disk. The
 * wrapper first fits device parameters from the AF, BP, RP and RVS calibration sequences. Those
 * parameters are then applied, strip by strip, to validation sequences, and the test checks the
 * formal offset errors and the robust RMS of the residuals. init fills STRIPS_METADATA, and
 * sciTest1 loads every strip before asserting any of them. The four static result lists are only
 * appended to, so position i in each list matches metadata entry i only while each list is filled
 * once, in metadata order.
 */
package gaia.cu5.caltools.biasnonuniformity.wrapperimpl.model03.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model03.BiasNUCalculatorModel03Impl;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityCloneUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.BiasNuTestUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math4.legacy.stat.StatUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test the wrapper for the Bias NU calibration. All the tasks that use this
 * wrapper are tested here.
 */

public class WrapperModel03ImplSciTest extends CalibrationToolsTestCase {

	/**
	 * Upper bound on the robust RMS of the residuals, in the units produced by prepareBatch
	 * (signal minus prescan, divided by gain); only the "Post" pass is checked against it.
	 */
	private static final double RMS_TOL = 3.7;
	private static final boolean IGNORE_GLITCH_SAMPLES_WITHIN_FLUSHES = false;

	private static final Logger LOGGER = LoggerFactory.getLogger(WrapperModel03ImplSciTest.class);

	/**
	 * File separator depending on the operating system.
	 */
	private static final String FILE_SEPARATOR = File.separator;

	/**
	 * The path to the data folders
	 */
	private static final String MAIN_PATH = BiasNuTestUtils.MAIN_TEST_PATH + "EM2_test_NU_data_tables_V3" + FILE_SEPARATOR;

	/**
	 * The path to the data folders to calibrate.
	 */
	private static final String[] FOLDER_PATH_TO_PROCESS = { MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_AF1_AF",
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_AF12_AF",
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_XP1_BP", // BP
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_XP12_BP", // BP
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_XP1_RP", // RP
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_XP12_RP", // RP
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_HR1_calib_RVS1", // HR1-RVS1
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_HR1_calib_RVS2", // HR1-RVS2
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_HR1_calib_RVS3", // HR1-RVS3
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_HR10_calib_RVS1", // HR10-RVS1
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_HR10_calib_RVS2", // HR10-RVS2
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_HR10_calib_RVS3", // HR10-RVS3
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_LR10_calib_RVS1", // LR10-RVS1
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_LR10_calib_RVS2", // LR10-RVS2
			MAIN_PATH + "CalibrationSequences" + FILE_SEPARATOR + "NU_LR10_calib_RVS3" // LR10-RVS3
	};

	/**
	 * The path to the data folders to plot.
	 */
	private static final String FOLDER_PATH_MAIN = MAIN_PATH + "ValidationSequences" + FILE_SEPARATOR;

	/**
	 * Validation folders, one array per strip kind; AF2, AF5 and AF8 all read this single AF
	 * folder and are separated later by strip number.
	 */
	private static final String[] FOLDER_PATH_TO_PLOT_AF = { FOLDER_PATH_MAIN + "NU_AF12_valid_AF" };

	private static final String[] FOLDER_PATH_TO_PLOT_BP = { FOLDER_PATH_MAIN + "NU_XP12_valid_BP" }; // BP

	private static final String[] FOLDER_PATH_TO_PLOT_RP = { FOLDER_PATH_MAIN + "NU_XP12_valid_RP" }; // RP

	/**
	 * RVS strips have separate LR and HR validation folders; init pairs the HR ones with the
	 * Boolean flag set to true.
	 */
	private static final String[] FOLDER_PATH_TO_PLOT_RVS1_LR = { FOLDER_PATH_MAIN + "NU_LR_valid_RVS1" };
	private static final String[] FOLDER_PATH_TO_PLOT_RVS1_HR = { FOLDER_PATH_MAIN + "NU_HR_valid_RVS1" };

	private static final String[] FOLDER_PATH_TO_PLOT_RVS2_LR = { FOLDER_PATH_MAIN + "NU_LR_valid_RVS2" };
	private static final String[] FOLDER_PATH_TO_PLOT_RVS2_HR = { FOLDER_PATH_MAIN + "NU_HR_valid_RVS2" };

	private static final String[] FOLDER_PATH_TO_PLOT_RVS3_LR = { FOLDER_PATH_MAIN + "NU_LR_valid_RVS3" };
	private static final String[] FOLDER_PATH_TO_PLOT_RVS3_HR = { FOLDER_PATH_MAIN + "NU_HR_valid_RVS3" };

	/**
	 * Each entry is ((strip, isHR), validation folders); its position i is the index used in the
	 * four lists below.
	 */
	private static final List<Pair<Pair<CCD_STRIP, Boolean>, String[]>> STRIPS_METADATA = new ArrayList<Pair<Pair<CCD_STRIP, Boolean>, String[]>>();

	/**
	 * Per metadata index, the validation batches that belong to that entry's strip.
	 */
	private static final List<List<CalibratorBatch>> BATCHES = new ArrayList<List<CalibratorBatch>>();
	/**
	 * Per metadata index, deep copies of the BATCHES entries with each calibrator signal replaced
	 * by its residual, in the same order as BATCHES.
	 */
	private static final List<List<CalibratorBatch>> BATCHES_RESIDS = new ArrayList<List<CalibratorBatch>>();
	/**
	 * Per metadata index, one handler array per batch; element [1] is the handler used both for
	 * calibration and for prescan lookups.
	 */
	private static final List<List<BiasRecordHandler[]>> HANDLERS = new ArrayList<List<BiasRecordHandler[]>>();
	/**
	 * Per metadata index, the fitted device parameters matched to each batch, in batch order.
	 */
	private static final List<List<DeviceParam03>> DEVICE_PARAMS = new ArrayList<List<DeviceParam03>>();

	/**
	 * Label for the residual pass; assertVSequence applies RMS_TOL only when its type equals this
	 * value.
	 */
	private static final String POST = "Post";

	/**
	 * Every computed offset error must lie strictly between zero and this value.
	 */
	private static final double MAX_FORMAL_ERROR = 0.66;

	/**
	 * Relative path to the calibration-library file; only the first record read from it is used.
	 */
	private final String biasNuCalibrationLibPath = "data/test/CCD/BIASNU/biasnucalibrationlibrary.gbin";

	/**
	 * The order of the adds fixes the metadata indices: 0 to 4 are AF2, AF5, AF8, BP and RP, then
	 * LR and HR pairs for RVS1, RVS2 and RVS3, 11 entries in all.
	 */
	@Before
	public void init() {
		// Per metadata, we store the files and other required data.
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.AF2, false), FOLDER_PATH_TO_PLOT_AF));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.AF5, false), FOLDER_PATH_TO_PLOT_AF));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.AF8, false), FOLDER_PATH_TO_PLOT_AF));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.BP, false), FOLDER_PATH_TO_PLOT_BP));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RP, false), FOLDER_PATH_TO_PLOT_RP));

		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RVS1, false), FOLDER_PATH_TO_PLOT_RVS1_LR));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RVS1, true), FOLDER_PATH_TO_PLOT_RVS1_HR));

		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RVS2, false), FOLDER_PATH_TO_PLOT_RVS2_LR));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RVS2, true), FOLDER_PATH_TO_PLOT_RVS2_HR));

		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RVS3, false), FOLDER_PATH_TO_PLOT_RVS3_LR));
		STRIPS_METADATA.add(new ImmutablePair<Pair<CCD_STRIP, Boolean>, String[]>(new ImmutablePair<CCD_STRIP, Boolean>(CCD_STRIP.RVS3, true), FOLDER_PATH_TO_PLOT_RVS3_HR));

	}

	/**
	 * Runs the calibration on the calibration sequences, applies the resulting
	 * device parameters to the validation sequences and checks the formal errors
	 * and the robust RMS of the residuals per strip.
	 * 
	 * @throws GaiaException Exception thrown by the reader
	 */
	@Test
	public void sciTest1() throws GaiaException {

		// Set-up
		WrapperModel03<DeviceParam03> wrapper = BiasNonUniformityFactory.getNewWrapperModel03(DeviceParam03.class);

		// First task
		// ===========
		Collection<CalibratorBatch> batches = BiasNuTestUtils.getCalibratorBatchesFromFolders(FOLDER_PATH_TO_PROCESS, 0, 2, false);

		// Now retrieve all records
		Collection<BiasRecordDt> records = PrescanUtilities.getBiasRecords((byte) 2, batches);

		// Prescan manager over every calibration record; the wrapper reads bias levels from it.
		BiasPrescanManager recordsHandler = new BiasPrescanManager(records, 2);

		final String origin = "CalTools-WrapperModel03ImplSciTest";

		// get(0) below throws if the file yields no library.
		List<BiasNUCalibrationLibrary> biasNuLibs = IOUtil.readGbin(new File(biasNuCalibrationLibPath), BiasNUCalibrationLibrary.class);
		BiasNUCalibrationLibrary biasNuLib = biasNuLibs.get(0);

		// Glitch and flush start vectors; the RVS variants differ only in one element (12 versus
		// 10, at index 5 for glitch and index 4 for flush).
		double[] gParams = new double[] { -10, 0, 0, 1, -0.5, 12, 100 };
		double[] gParamsRVS = new double[] { -10, 0, 0, 1, -0.5, 10, 100 };

		double[] fParams = new double[] { 0, -50, 50, 50, 12 };
		double[] fParamsRVS = new double[] { 0, -50, 50, 50, 10 };

		// The wrapper is cleared first, then every input is set before invoke runs the
		// calibration.
		wrapper.reset();
		wrapper.setBiasManager(recordsHandler);
		wrapper.setCalibBatches(batches);
		wrapper.setReversionBiasNuLib(biasNuLib);
		wrapper.setOrigin(origin);

		// SM1, SM2, AF, BP and RP share one vector; RVS receives its own.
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

		wrapper.invoke();

		// Any status other than SUCCEEDED ends the test before device parameters are read.
		if (wrapper.getStatus() != Status.SUCCEEDED) {
			Assert.fail();
		}

		// Second task
		// ===========
		Collection<DeviceParam03> deviceParameters = wrapper.getDeviceParams();
		// The same DeviceParam03 objects are later handed to the calculators, so clearing the
		// anomaly here changes every offset computed in applyCalibration.
		for (DeviceParam03 devPar : deviceParameters) {
			devPar.setIntraTdiPhaseAnomaly(null); // Ignore the intra-TDI phase anomaly
		}

		// All strips are loaded before any is asserted, so a missing handler or parameter fails
		// the test before any RMS is computed.
		for (int i = 0; i < STRIPS_METADATA.size(); i++) {
			loadBatchedForStripsMetadata(deviceParameters, i);
		}

		// now check the data and residuals per strip
		for (int i = 0; i < STRIPS_METADATA.size(); i++) {
			assertBatchesForStripsMetadata(i);
		}

	}

	/**
	 * Runs assertVSequence twice for index i with the same handlers and parameters: first on the
	 * raw batches ("Pre", logged only), then on the residual batches (POST, held to RMS_TOL).
	 */
	private void assertBatchesForStripsMetadata(int i) {
		Pair<Pair<CCD_STRIP, Boolean>, String[]> metadata = STRIPS_METADATA.get(i);

		CCD_STRIP ccdStrip = metadata.getLeft().getLeft();
		boolean isHR = metadata.getLeft().getRight();
		LOGGER.info("Plotting " + ccdStrip + " isHR ? " + isHR);
		assertVSequence(DEVICE_PARAMS.get(i), BATCHES.get(i), HANDLERS.get(i), isHR, "Pre");

		assertVSequence(DEVICE_PARAMS.get(i), BATCHES_RESIDS.get(i), HANDLERS.get(i), isHR, POST);
	}

	/**
	 * Reads the validation batches, keeps those of this strip, builds a prescan manager from their
	 * records and produces a residual copy of each batch. It adds one entry to each list and then
	 * reads it back with get(i), so i must equal the list sizes at call time.
	 */
	private void loadBatchedForStripsMetadata(Collection<DeviceParam03> deviceParameters, int i) throws GaiaException {
		Pair<Pair<CCD_STRIP, Boolean>, String[]> metadata = STRIPS_METADATA.get(i);

		CCD_STRIP ccdStrip = metadata.getLeft().getLeft();
		boolean isHR = metadata.getLeft().getRight();
		String[] folders = metadata.getRight();

		LOGGER.info("Preparing " + ccdStrip + "; isHR = " + isHR);
		Collection<CalibratorBatch> allBatches = BiasNuTestUtils.getCalibratorBatchesFromFolders(folders, 4, 2, false);

		Collection<CalibratorBatch> theseBatches = new ArrayList<CalibratorBatch>();
		for (CalibratorBatch batch : allBatches) {
			// Needed because several strips share one folder, for example AF2, AF5 and AF8 all
			// reading the AF validation data.
			if (batch.getCcdStrip() == ccdStrip.getCcdStripNumber()) {
				theseBatches.add(batch);
			}
		}

		// BATCHES.get(i) is iterated below, so residuals, handlers and parameters are stored in
		// the same order as these batches.
		BATCHES.add(new ArrayList<CalibratorBatch>(theseBatches));

		Collection<CalibratorBatch> batchCollection = new ArrayList<CalibratorBatch>();

		Collection<BiasRecordDt> biasRecords = PrescanUtilities.getBiasRecords((byte) 2, theseBatches);

		BiasPrescanManager biasManager = new BiasPrescanManager(biasRecords, 2);

		Collection<BiasRecordHandler> handlers = biasManager.getHandlers();

		// one list of handlers and device params per strip
		HANDLERS.add(new ArrayList<BiasRecordHandler[]>());
		DEVICE_PARAMS.add(new ArrayList<DeviceParam03>());

		for (CalibratorBatch batch : BATCHES.get(i)) {
			BiasRecordHandler[] handler = BiasNuTestUtils.getHandler(handlers, batch);
			DeviceParam03 dParam = BiasNuTestUtils.getDeviceParam(deviceParameters, batch);

			// A batch without both a handler and a parameter fails at once, so all four lists at i
			// hold one entry per batch in matching positions, which is how assertVSequence pairs
			// them.
			if (handler != null && dParam != null) {

				HANDLERS.get(i).add(handler);
				DEVICE_PARAMS.get(i).add(dParam);

				// handler[1] is the same element prepareBatch reads as the fully binned handler.
				CalibratorBatch batchResids = applyCalibration(batch, dParam, handler[1]);
				batchCollection.add(batchResids);

			} else {
				Assert.fail(ccdStrip + " isHR " + isHR + "; Could not find handler and/or device param for this batch");
			}
		}

		BATCHES_RESIDS.add(new ArrayList<CalibratorBatch>(batchCollection));
	}

	/**
	 * Works on a deep copy so the original batch keeps its raw signals for the "Pre" pass.
	 * Calibrators are split into runs of equal sequence id, one calculator invoke per run, and
	 * each signal becomes signal minus predicted offset.
	 */
	private CalibratorBatch applyCalibration(CalibratorBatch batch, DeviceParam03 params, BiasRecordHandler handler) throws GaiaException {
		CalibratorBatch batchResids = BiasNonUniformityCloneUtils.deepCopy(batch);

		BiasNUCalculatorModel03Impl biasNUCalc = BiasNonUniformityFactory.getNewBiasNUCalculatorModel03();
		biasNUCalc.setDeviceParams(params);
		// The instrument comes from the strip and row, and the mode flag from that instrument plus
		// the AL binning.
		INSTRUMENT inst = CCD_STRIP.getCcdStrip(batch.getCcdStrip()).getInstrument(CCD_ROW.getCcdRow(batch.getCcdRow()));
		biasNUCalc.setInstrument(inst);
		biasNUCalc.setModeFlag(BiasNonUniformityUtils.getModeFlag(inst, batch.getBinningAl()));
		biasNUCalc.setComputeErrors(true);
		// Run lengths of consecutive equal sequence ids; ids 7,7,7,9,9,7 give counts [3, 2, 1], so
		// a repeated id that is not adjacent starts a new run. An empty calibrator array would
		// throw at index [0].
		int currentSeq = batch.getNuCalibrators()[0].getSequenceId();
		List<Integer> sequenceCounts = new ArrayList<Integer>();
		int currentCount = 0;
		for (Calibrator cal : batch.getNuCalibrators()) {
			if (cal.getSequenceId() != currentSeq) {
				sequenceCounts.add(currentCount);
				currentCount = 1;
				currentSeq = cal.getSequenceId();
			} else {
				currentCount++;
			}
		}
		// The loop records a run only when the id changes, so the last run is added here.
		sequenceCounts.add(currentCount);

		// iStart is the array index of the first calibrator of the current run; counts [3, 2] give
		// runs 0..2 and 3..4.
		int iStart = 0;
		for (int n : sequenceCounts) {
			LOGGER.trace("Sequence counts: " + n);
			int[] tStarts = new int[n];
			short[] nFlushes = new short[n];
			byte[] acBinning = new byte[n];
			byte[] brakingSamples = new byte[n];
			byte[] flags = new byte[n];

			for (int i = iStart; i < iStart + n; i++) {
				tStarts[i - iStart] = batch.getNuCalibrators()[i].getTStart();
				nFlushes[i - iStart] = batch.getNuCalibrators()[i].getNFlush();
				acBinning[i - iStart] = batch.getNuCalibrators()[i].getBinningAc();
				brakingSamples[i - iStart] = batch.getNuCalibrators()[i].getNBraking();
				flags[i - iStart] = batch.getNuCalibrators()[i].getFlags();
			}

			// The per-run arrays overwrite the previous run's settings on the single calculator
			// instance before each invoke.
			biasNUCalc.setSequenceTStarts(tStarts);
			biasNUCalc.setSequenceNFlushes(nFlushes);
			biasNUCalc.setSequenceACBinnings(acBinning);
			biasNUCalc.setSequenceBrakingSamples(brakingSamples);
			biasNUCalc.setSequenceFlags(flags);

			biasNUCalc.invoke();

			// offsets[k] and offsetErrors[k] belong to calibrator iStart + k.
			double[] offsets = biasNUCalc.getCalculatedOffsets();
			double[] offsetErrors = biasNUCalc.getCalculatedOffsetErrors();

			for (int i = iStart; i < iStart + n; i++) {
				// The residual is computed in float after narrowing the offset, and written into
				// the copy only.
				float resid = batchResids.getNuCalibrators()[i].getSignal() - (float) offsets[i - iStart];
				batchResids.getNuCalibrators()[i].setSignal(resid);

				LOGGER.info("Computed offset = " + offsets[i - iStart] + " +/- " + offsetErrors[i - iStart]);
				// Only logs a marker; the assertion below fails on the same condition.
				if (offsetErrors[i - iStart] > MAX_FORMAL_ERROR) {
					LOGGER.info("SPLUNGE !!!");
				}
				// Together these require each error to be in (0, MAX_FORMAL_ERROR); the first
				// failing calibrator stops the test.
				Assert.assertTrue("Formal error too large: " + offsetErrors[i - iStart], offsetErrors[i - iStart] < MAX_FORMAL_ERROR);
				Assert.assertTrue("Formal error unrealistic: " + offsetErrors[i - iStart], offsetErrors[i - iStart] > 0);
			}
			iStart += n;
		}
		return batchResids;
	}

	/**
	 * Requires the three lists to be non-empty, collects offset variations from every batch via
	 * prepareBatch, pairing batches.get(i) with handlers.get(i), and reports a robust RMS.
	 */
	private void assertVSequence(List<DeviceParam03> dp, List<CalibratorBatch> batches, List<BiasRecordHandler[]> handlers, boolean hr, String type) {

		assertList(dp, "Device Parameters");
		assertList(batches, "Batches");
		assertList(handlers, "Handlers");

		List<Double> rawData = new ArrayList<Double>();

		// Counts every calibrator, so maxSamples minus the collected values is the number dropped
		// by the column gate and the validator.
		int maxSamples = 0;

		for (int i = 0; i < batches.size(); i++) {
			prepareBatch(dp, batches.get(i), handlers.get(i), rawData, type);

			CalibratorBatch batch = batches.get(i);
			Calibrator[] calibrators = batch.getNuCalibrators();

			maxSamples += calibrators.length;
		}

		LOGGER.trace("Rejected " + (maxSamples - rawData.size()) + " out of " + maxSamples + " calibrators (including prescan) from this batch");

		double[] absDev = new double[rawData.size()];
		// The starting values ensure the first residual replaces both extremes.
		double maxRed = -1E20;
		double minRed = Double.MAX_VALUE;
		for (int i = 0; i < rawData.size(); i++) {
			absDev[i] = Math.abs(rawData.get(i));
			maxRed = Math.max(maxRed, rawData.get(i));
			minRed = Math.min(minRed, rawData.get(i));
		}
		// 1.48 times the median absolute value, measured about zero rather than about the median,
		// approximates a standard deviation. Example: values -2, 1, 3 give absolute values 2, 1,
		// 3, median 2 and robust RMS 2.96.
		double robustRms = 1.48 * StatUtils.percentile(absDev, 50);

		// get(0) is reached only after assertList has ruled out an empty batch list.
		LOGGER.info("Robust RMS for strip " + batches.get(0).getCcdStrip() + ", HR = " + hr + ": " + robustRms);
		LOGGER.info("Maximum residual: " + maxRed + "; minimum residual " + minRed);

		// Only the residual pass can fail here; the "Pre" figure is logged for comparison.
		if (type.equals(POST) && robustRms > RMS_TOL) {
			Assert.fail("RMS out of tolerance: " + robustRms + " > " + RMS_TOL);
		}
	}

	/**
	 * For each calibrator past the column gate that the validator accepts, appends (signal minus
	 * the prescan bias at its timestamp) divided by the instrument's static gain. For residual
	 * batches the signal already has the model offset removed.
	 */
	private void prepareBatch(List<DeviceParam03> dp, CalibratorBatch batch, BiasRecordHandler[] handler, List<Double> rawData, String type) {

		double gain = PrescanUtilities.getStaticGain(INSTRUMENT.getInstrument(CCD_ROW.getCcdRow(batch.getCcdRow()), CCD_STRIP.getCcdStrip(batch.getCcdStrip())));

		BiasRecordHandler fullyBinnedHandler = handler[1];

		Calibrator[] calibrators = batch.getNuCalibrators();

		for (Calibrator calibrator : calibrators) {

			// Calibrators in AC columns 13 and below are skipped, as are those the validator
			// rejects.
			if (calibrator.getAcColumn() > 13. && BiasNuTestUtils.validatorIsOK(calibrator)) { // gate 13 and event flags

				float signal = calibrator.getSignal();

				// References
				double prescan = fullyBinnedHandler.getInstantaneousBias(calibrator.getTimeStamp(), null);

				// Example: signal 1010, prescan 1000 and gain 4 give 2.5.
				double offsetVariation = signal - prescan;
				rawData.add(offsetVariation / gain);
			}
		}
	}

	/**
	 * Fails with the given name when the list is empty; a null list throws instead.
	 */
	private void assertList(@SuppressWarnings("rawtypes") final List list, final String listName) {

		if (list.isEmpty()) {
			Assert.fail(listName + " is empty!");
		}
	}

}
