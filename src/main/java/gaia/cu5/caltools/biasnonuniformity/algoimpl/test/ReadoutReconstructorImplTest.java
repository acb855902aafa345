/*
 * Checks ReadoutReconstructorImpl by feeding it lists of ReadoutMeasurement and comparing the
 * window timings, flush counts and braking counts it computes against expected values. Two
 * hand-built AF1 sequences go through testAf1 with literal expectations. testCalculate loads
 * calibrator batches, sorts them with CalibratorSequenceComparator and splits them into sequences.
 * It then checks each reconstructed sequence against the values stored in the calibrators
 * themselves. testSM only runs an SM1 reconstruction and logs the result, with no assertions.
 */
package gaia.cu5.caltools.biasnonuniformity.algoimpl.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.comparator.CalibratorSequenceComparator;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.BiasNuTestUtils;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test {@link ReadoutReconstructorImpl}.
 * 
 */
public class ReadoutReconstructorImplTest extends CalibrationToolsTestCase
{
	private static final String FOR_AC_OF = "For AC of ";
	
	// --- SLF4J logging framework initialisation. ---
	private static final Logger LOGGER = LoggerFactory.getLogger(ReadoutReconstructorImplTest.class);


	/**
	 * Starts a new sequence whenever the AC column drops from one calibrator to the next, so the
	 * input must already be sorted by sequence and time. Example: columns 1,2,16,18,1,2 give one
	 * list of four and one of two. Each measurement gets a single signal sample with its
	 * timestamp. The last list is always added, so an empty array yields one empty list.
	 */
	private List<List<ReadoutMeasurement>> splitCalibBatchIntoSequences(
		Calibrator[] calibrators) {
		List<List<ReadoutMeasurement>> measurementBatches = new ArrayList<>();
		List<ReadoutMeasurement> measurementBatch = new ArrayList<>();
		for (int i = 0; i < calibrators.length; i++)
		{
			if (i != 0)
			{
				if (calibrators[i - 1].getAcColumn() > calibrators[i].getAcColumn())
				{
					measurementBatches.add(measurementBatch);
					measurementBatch = new ArrayList<>();
				}
			}
			ReadoutMeasurement measurement = new ReadoutMeasurement(calibrators[i].getBinningAc(),calibrators[i].getAcColumn());
			measurement.appendSignal(calibrators[i].getSignal(),calibrators[i].getTimeStamp());
			measurementBatch.add(measurement);
		}
		measurementBatches.add(measurementBatch);
		return measurementBatches;
	}

	/**
	 * Runs an AF1 reconstruction with the third constructor flag false. Row 0 of the timings holds
	 * window starts and row 1 holds window ends. The loop length comes from the computed timings,
	 * so the expected arrays must be at least that long.
	 */
	private void testAf1(List<ReadoutMeasurement> measurements, int[][] expectedTiming, short[] expectedNumFlushes) {
		ReadoutReconstructor readoutData = new ReadoutReconstructorImpl(INSTRUMENT.AF, CCD_STRIP.AF1, false);
		readoutData.calculate(measurements);
		int[][] timings = readoutData.getTimings();
		short[] numFlushes = readoutData.getNumFlushes();
		for (int i = 0; i < timings[0].length; i++)
		{
			LOGGER.debug("AC:" + measurements.get(i).getSampleAcStart()
				+ " Bin:" + measurements.get(i).getSampleAcBinning()
				+ " Tstart (calc.):" + timings[0][i]
				+ " Tstart:" + expectedTiming[0][i]
				+ " Tend (calc.):" + timings[1][i]
				+ " Tend:" + expectedTiming[1][i]);
			String message = FOR_AC_OF + measurements.get(i).getSampleAcStart();
			Assert.assertEquals(message + " Tstart", expectedTiming[0][i], timings[0][i]);
			Assert.assertEquals(message + " Tend", expectedTiming[1][i], timings[1][i]);
			Assert.assertEquals(message + " Nflush", expectedNumFlushes[i], numFlushes[i]);
		}
	}

	@Test
	public void testAf1Seq001() {
		LOGGER.info("Testing AF1 sequence 001");
		ReadoutMeasurement rMeas1 = new ReadoutMeasurement((byte)1,(short)1);
		rMeas1.appendSignal(0.0,0);
		ReadoutMeasurement rMeas2 = new ReadoutMeasurement((byte)2,(short)2);
		rMeas2.appendSignal(0,0);
		ReadoutMeasurement rMeas3 = new ReadoutMeasurement((byte)2,(short)16);
		rMeas3.appendSignal(0,0);
		ReadoutMeasurement rMeas4 = new ReadoutMeasurement((byte)2,(short)18);
		rMeas4.appendSignal(0,0);
		List<ReadoutMeasurement> measurements = new ArrayList<>();
		measurements.add(rMeas1);
		measurements.add(rMeas2);
		measurements.add(rMeas3);
		measurements.add(rMeas4);
		// Each column of this table is one window. The first two windows run back to back (1948
		// ends, 1949 starts), while the window at AC 16 starts later, after the 8 flushes expected
		// for it.
		final int[][] expectedTiming = new int[][] {{1899,1949,2117,2169},{1948,2000,2168,2220}};
		short[] numFlushes = new short[]{1,0,8,0};
		testAf1(measurements, expectedTiming, numFlushes);	
	}
	@Test
	/**
	 * 1952 flushes before the window requested at AC 1960.
	 */
	public void testAf1Seq163() {
		LOGGER.info("Testing AF1 sequence 163");
		ReadoutMeasurement rMeas1 = new ReadoutMeasurement((byte)1,(short)1);
		rMeas1.appendSignal(0,0);
		ReadoutMeasurement rMeas2 = new ReadoutMeasurement((byte)2,(short)2);
		rMeas2.appendSignal(0,0);
		ReadoutMeasurement rMeas3 = new ReadoutMeasurement((byte)2,(short)1960);
		rMeas3.appendSignal(0,0);
		ReadoutMeasurement rMeas4 = new ReadoutMeasurement((byte)2,(short)1962);
		rMeas4.appendSignal(0,0);
		List<ReadoutMeasurement> measurements = new ArrayList<>();
		measurements  .add(rMeas1);
		measurements.add(rMeas2);
		measurements.add(rMeas3);
		measurements.add(rMeas4);
		// Same layout as sequence 001, but the 1952 flushes before AC 1960 push that window's
		// start from 2117 to 7613.
		final int[][] expectedTiming = new int[][] {{1899,1949,7613,7665},{1948,2000,7664,7716}};
		short[] numFlushes = new short[]{1,0,1952,0};
		testAf1(measurements, expectedTiming, numFlushes);
	}
	
	/**
	 * Reference values come from the calibrators' stored start, end, flush, freeze and braking
	 * fields. Only the freeze interrupt is not compared exactly.
	 */
	private void testCalculate(final byte emSet) throws GaiaException {
		final String[] folderPath = BiasNuTestUtils.getFolderPathForEm(emSet);
		final Collection<CalibratorBatch> calibBatches = BiasNuTestUtils.getCalibratorBatchesFromFolders(
			folderPath, 4, emSet, false);

		for (final CalibratorBatch calibBatch : calibBatches) {
			// This flag is true for every batch that is not RVS high resolution, including non-RVS
			// strips.
			final boolean rvsMode = !BiasNonUniformityUtils.isRVSHR(calibBatch);
			final CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(calibBatch.getCcdStrip());
			final INSTRUMENT instrument = ccdStrip.getInstrument(CCD_ROW.getCcdRow(calibBatch.getCcdRow()));
			
			String deviceMsg = "Testing data from " + ccdStrip;
			if (ccdStrip.isRvs()) {
				if (rvsMode) {
					deviceMsg += " LR";
				} else {
					deviceMsg += " HR";
				}
			}
			LOGGER.info(deviceMsg);
			
			final Calibrator[] calibrators = calibBatch.getNuCalibrators();
			// Sorting first lets the AC-drop rule find sequence boundaries. It also puts the
			// calibrators in the same order in which testDataIndex later walks them.
			Arrays.sort(calibrators, new CalibratorSequenceComparator());
			final List<List<ReadoutMeasurement>> measurementBatches = splitCalibBatchIntoSequences(calibrators);
			// This index is not reset per sequence; it runs across the whole sorted array. That
			// relies on the reconstructor returning exactly one timing per measurement, in input
			// order.
			int testDataIndex = 0;
			int seqIdx = 1;
			for (final List<ReadoutMeasurement> measurements : measurementBatches) {
				LOGGER.debug("-" + ccdStrip + String.format(" sequence %03d", seqIdx));
				final ReadoutReconstructor readoutData = new ReadoutReconstructorImpl(
					instrument, ccdStrip, rvsMode);
				readoutData.calculate(measurements);
				final int[][] timings = readoutData.getTimings();
				final short[] numFlushes = readoutData.getNumFlushes();
				final short[] freezeInterrupt = readoutData.getFreezeInterrupts();
				final byte[] numBrakings = readoutData.getNumBrakings();
				// The flags are only logged below, never asserted.
				final byte[] flags = readoutData.getFlags(true);

				for (int i = 0; i < timings[0].length; i++) {
					LOGGER.debug(String.format(
						"\nSZB: %8.2f%11.2f%11.2f%11.2f%11.2f%11.2f%11.2f%11.2f"
					+"\nCU5: %41.2f%11.2f%11.2f%11.2f%11.2f%11.2f",
						(float) calibrators[testDataIndex].getAcColumn(),
						(float) calibrators[testDataIndex].getBinningAc(),
						(float) calibrators[testDataIndex].getSignal(),
						(float) calibrators[testDataIndex].getTStart(),
						(float) calibrators[testDataIndex].getTEnd(),
						(float) calibrators[testDataIndex].getNFlush(),
						(float) calibrators[testDataIndex].getFreezeInterrupt(),
						(float) calibrators[testDataIndex].getNBraking(),
						(float) timings[0][i], (float) timings[1][i], (float) numFlushes[i], (float) freezeInterrupt[i], 
						(float) numBrakings[i], (float) flags[i]
						));

					final String message = FOR_AC_OF + calibrators[testDataIndex].getAcColumn();
					Assert.assertEquals(message + " tStart",
						calibrators[testDataIndex].getTStart(),
						timings[0][i]);
					Assert.assertEquals(message + " tEnd",
						calibrators[testDataIndex].getTEnd(), timings[1][i]);
					Assert.assertEquals(message + " nFlush",
						calibrators[testDataIndex].getNFlush(), numFlushes[i]);
					// The freeze interrupt is only required to be non-negative; the stored value
					// appears in the message but is not compared.
					Assert.assertFalse(message + " freezeInterrupt = " + 
							freezeInterrupt[i] + " (was " +
							calibrators[testDataIndex].getFreezeInterrupt() + ")", freezeInterrupt[i] < 0);
					Assert.assertEquals(message + " nBraking",
							calibrators[testDataIndex].getNBraking(), numBrakings[i]);

					testDataIndex++;
				}
				seqIdx++;
			}
		}
	}

	/**
	 * Test method for 'gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl
	 * .calculate(List<ReadoutMeasurement>)' in EM2.
	 */
	@Test
	public void testCalculateEM2() throws GaiaException {
		testCalculate((byte) 2);
	}
	@Test
	public void testSM()
	{
		ReadoutReconstructor readoutReconstr = new ReadoutReconstructorImpl(INSTRUMENT.SM1,CCD_STRIP.SM1,false);
		List<ReadoutMeasurement> measurementsSM = new ArrayList<ReadoutMeasurement>();
		// Seven windows at AC 0 to 12 in steps of 2, then eleven more at the listed columns, all
		// binned by 2 and with no signal appended.
		for (int ac=0;ac<14;ac+=2)
			measurementsSM.add(new ReadoutMeasurement((byte)2,(short)ac));
		int[] acPos = {14,386,388,390,570,600,782,1158,1368,1744,1956};

		for (int ac:acPos)
		{
			ReadoutMeasurement rm = new ReadoutMeasurement((byte)2,(short)ac);
			measurementsSM.add(rm);
		}
		readoutReconstr.calculate(measurementsSM);
		LOGGER.info(Arrays.toString(readoutReconstr.getTimings()[0]));
		LOGGER.info(Arrays.toString(readoutReconstr.getFlags(true)));
	}
}
