/*
 * Exercises the static helpers of BiasNonUniformityUtils used by the bias non-uniformity
 * calibration, calling each one directly with hand-built inputs. Most tests check a fixed expected
 * value or just a non-null result. The two ITPA look-up-table tests instead convert between start
 * time and LUT index in both directions and require the round trip to return the starting value.
 * The default CDB is set up before every test, so each helper call runs against the same
 * calibration database setup.
 */
package gaia.cu5.caltools.biasnonuniformity.util.test;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorBatchImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the utility functions for handling data products in the bias non-uniformity calibration.
 * 
 */
public class BiasNonUniformityUtilsTest extends CalibrationToolsTestCase {

    /**
     * Runs before each test, so a new test added to this class gets the default CDB without
     * further setup.
     */
    @Before
    public void setUp() throws GaiaException {
        setUpTheDefaultCdb();
    }
    
    @Test
    public void testIsFlushFlagSet() {
        // Only the value 1 is checked, and the helper must report the flush flag as set for it.
        Assert.assertTrue(BiasNonUniformityUtils.isFlushFlagSet(1));
    }

    @Test
    public void testIsRVSLR() {
        // Only strip, AL binning and AC binning are filled in: an RVS1 batch with AL binning 3 and
        // AC binning 10 must make isRVSLR return true.
        CalibratorBatch batch = new CalibratorBatchImpl();
        batch.setCcdStrip(CCD_STRIP.RVS1.getCcdStripNumber());
        batch.setBinningAl((byte)3);
        batch.setBinningAc((byte)10);
        Assert.assertTrue(BiasNonUniformityUtils.isRVSLR(batch));
    }

    @Test
    public void testGetBinAc() {
        // Starts from ten commands that all share AC binning 1, so the common binning returned is
        // 1.
        List<Command> listOfCommands = mockCommads();
        Assert.assertEquals(1, BiasNonUniformityUtils.getBinAc(listOfCommands));
        // Add a command with a different AC binning
        Command command = new Command();
        // Only the AC binning is set on the extra command, and 12 differs from the 1 shared by the
        // other ten.
        command.setSampleAcBinning((byte)12);
        listOfCommands.add(command);
        // Now expect the method to return 0 because the AC binnings are no longer all the same
        Assert.assertEquals(0, BiasNonUniformityUtils.getBinAc(listOfCommands));
    }

    /**
     * Returns a fresh mutable list of ten commands, each with only the AC sample binning set to 1,
     * so a test can append further commands to it.
     */
    private List<Command> mockCommads() {
        List<Command> listOfCommands = new ArrayList<Command>();
        for(int i=0; i<10; i++) {
            Command command = new Command();
            command.setSampleAcBinning((byte)1);
            listOfCommands.add(command);
        }

        return listOfCommands;
    }
    

    @Test
    public void testGetNewCalibrator() {
        // Reconstructor for SM1 on the SM1 strip, with the boolean flag passed as false.
        ReadoutReconstructor readoutReconstr = new ReadoutReconstructorImpl(INSTRUMENT.SM1, CCD_STRIP.SM1, false);
        List<ReadoutMeasurement> measurementsSM = new ArrayList<ReadoutMeasurement>();
        // Adds seven measurements at AC 0, 2, ..., 12 with no signal appended; they fill list
        // indexes 0 to 6.
        for (int ac = 0; ac < 14; ac+=2) {
            measurementsSM.add(new ReadoutMeasurement((byte)2,(short)ac));
        }
        int[] acPos = new int[]{14, 386, 388, 390, 570, 600, 782, 1158, 1368, 1744, 1956};
        // Adds eleven measurements at the listed AC positions, each with one signal appended; they
        // fill list indexes 7 to 17.
        for (int ac: acPos) {
            ReadoutMeasurement rm = new ReadoutMeasurement((byte)2,(short)ac); 
            rm.appendSignal(0, 1);
            measurementsSM.add(rm);
        }
        // calculate must run on the measurements before getNewCalibrator reads results from the
        // reconstructor.
        readoutReconstr.calculate(measurementsSM);
        // measurementsSM.get(8) is the second measurement that carries a signal, at AC 386: the
        // seven empty ones take indexes 0 to 6 and AC 14 sits at index 7. Only a non-null
        // calibrator is required.
        Calibrator newCalibrator = BiasNonUniformityUtils.getNewCalibrator(1234, readoutReconstr, 8, measurementsSM.get(8));
        Assert.assertNotNull(newCalibrator);
    }

    @Test
    public void testGetAfXpPrescan() {
        // Only checks that a measurement is produced for byte value 1 and strip AF1; its contents
        // are not inspected.
        ReadoutMeasurement measurement = BiasNonUniformityUtils.getAfXpPreScan((byte)1, CCD_STRIP.AF1);
        Assert.assertNotNull(measurement);
    }

    @Test
    public void testGetSmPrescan() {
        ReadoutMeasurement measurement = BiasNonUniformityUtils.getSmPreScan((byte)1);
        Assert.assertNotNull(measurement);
    }

    @Test
    public void testGetPrescans() {
        // AF1 and SM2 cover one AF strip and one SM strip, and only non-null lists are required
        // for each.
        List<ReadoutMeasurement> prescans = BiasNonUniformityUtils.getPrescans(CCD_STRIP.AF1);
        Assert.assertNotNull(prescans);
        prescans = BiasNonUniformityUtils.getPrescans(CCD_STRIP.SM2);
        Assert.assertNotNull(prescans);
    }

    @Test
    public void testGetReadoutMeasurementsFromCommands() {
        Collection<ReadoutMeasurement> measurementsList = new ArrayList<ReadoutMeasurement>();
        measurementsList.add(new ReadoutMeasurement((byte)2,(short)2));
        // A one-element input holding a measurement at AC 2 must yield a non-null list.
        List<ReadoutMeasurement> rmList = BiasNonUniformityUtils.getReadoutMeasurementsFromCommands(measurementsList);
        Assert.assertNotNull(rmList);
    }

    @Test
    public void testMakeItpaLutIndex() {
        // Test for all instruments because allowed sample starting times differ per instrument
        for (INSTRUMENT instrument: INSTRUMENT.values()) {
            // Start times are stepped by this instrument's sample read-time granularity, so tStart
            // only takes values on that instrument's time grid.
            int tIncrement = BiasNonUniformityUtils.sampleReadTimeGranularity(instrument);
            // Ensure the loop runs through the entire LUT
            int tEnd = BiasNonUniformityUtils.getMaxItpaLutSize(instrument, false) * tIncrement + 1896;

            // Loop over the ITPA LUT range and test consistency
            for (int tStart = 1897;
                 tStart < tEnd; tStart += tIncrement) {
                // With n LUT entries and step g, tEnd is n*g + 1896, so tStart runs 1897, 1897+g,
                // ..., 1897+(n-1)*g, exactly n values. For n = 3 and g = 2 that gives 1897, 1899
                // and 1901, and 1903 is already past tEnd = 1902.
                int lutIndex = BiasNonUniformityUtils.makeItpaLutIndex(tStart, instrument);
                // Mapping the index back must reproduce tStart exactly, so the two helpers must
                // stay inverse over the whole LUT range of every instrument.
                int tStartConsistencyCheck = BiasNonUniformityUtils.makeSampleStartTimeFromItpaLutIndex(lutIndex, 
                    instrument);
                Assert.assertEquals("ITPA LUT index consistency check failed for tStart " + tStart + " [Tmc]: inconsistent tStart " + 
                    tStartConsistencyCheck + " [Tmc] generated.", tStart, tStartConsistencyCheck);
            }
        }
    }

    @Test
    public void testMakeSampleStartTimeFromItpaLutIndex() {
        // Test for all instruments because allowed sample starting times differ per instrument
        for (INSTRUMENT instrument: INSTRUMENT.values()) {
            // Run through the entire ITPA LUT
            for (int lutIndex = 0; lutIndex < BiasNonUniformityUtils.getMaxItpaLutSize(instrument, false); lutIndex++) {
                // Reverse round trip: every index from 0 to the LUT size minus one must map to a
                // start time that maps back to the same index.
                int tStart = BiasNonUniformityUtils.makeSampleStartTimeFromItpaLutIndex(lutIndex, instrument);
                int lutIndexConsistencyCheck = BiasNonUniformityUtils.makeItpaLutIndex(tStart, instrument);
                Assert.assertEquals("ITPA sample start time consistency check failed for index " + lutIndex +
                    ": inconsistent LUT index " + lutIndexConsistencyCheck + " generated.", 
                    lutIndex, lutIndexConsistencyCheck);
            }
        }
    }
    
    /**
     * Row 0 holds mean offsets and row 1 their standard errors. In the expected output the spike
     * 50.4 at index 3 and its error 4.1 are replaced, index 2's error drops from 0.29 to 0.28,
     * index 6 is filled in from zero, and indexes 7 to 11 stay zero. For example, index 4 expects
     * 1.385, the mean of 1.35 and 1.42, and error 0.2855, the mean of 0.29 and 0.281.
     */
    @Test
    public void testSmoothItpaLutAndError() {
        // Input: LUT mean offset values and standard errors
        float[][] inputItpaLutAndError = new float[][] {
            new float[] {1.1f, 1.2f, 1.3f, 50.4f,  1.35f,  1.42f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f},
            new float[] {0.27f, 0.28f, 0.29f, 4.1f, 0.275f, 0.281f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f}
        };

        // Expected values: smoothed LUT offsets and errors
        float[][] expected = new float[][] {
            new float[] {1.1f, 1.2f, 1.3f, 1.35f,  1.385f,  1.42f, 1.385f, 0.f, 0.f, 0.f, 0.f, 0.f},
            new float[] {0.27f, 0.28f, 0.28f, 0.281f, 0.2855f, 0.281f, 0.278f, 0.f, 0.f, 0.f, 0.f, 0.f}
        };

        // The input and the result use the same two-row layout of offsets and errors.
        float[][] result = BiasNonUniformityUtils.smoothItpaLutAndError(inputItpaLutAndError);

        // A zero tolerance demands exactly equal float values, so changing the order of arithmetic
        // in the smoothing can break this test.
        Assert.assertArrayEquals(expected[0], result[0], 0.f);
        Assert.assertArrayEquals(expected[1], result[1], 0.f);
    }

    /**
     * Test for the method
     * {@link BiasNonUniformityUtils#isGateActivationSuitable}
     *
     */
    @Test
    public void testIsGateActivationSuitable() {
          // BAM_WFS is skipped, and every other strip is checked in ROW1 and ROW3 at three pairs
          // of revolutions.
          for(CCD_STRIP ccdStrip: CCD_STRIP.values()) {
              // Skip the BAM/WFS strip
              if (ccdStrip != CCD_STRIP.BAM_WFS) {
                  // Strip and row go in as their numbers, together with an approximate OBMT time
                  // in nanoseconds derived from a revolution count.
                  byte stripIdx = ccdStrip.getCcdStripNumber();

                  // Only AF8 in ROW1 is expected to be unsuitable at rev 540.0, and every other
                  // strip is suitable.
                  if (ccdStrip == CCD_STRIP.AF8) {
                      Assert.assertFalse("Incorrect result for ROW1, " + ccdStrip + " at time OBMT rev 540.0",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW1.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(540.0)));
                  } else {
                      Assert.assertTrue("Incorrect result for ROW1, " + ccdStrip + " at time OBMT rev 540.0",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW1.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(540.0)));
                  }

                  // For ROW3 the single unsuitable strip at rev 540.0 is AF6 instead.
                  if (ccdStrip == CCD_STRIP.AF6) {
                      Assert.assertFalse("Incorrect result for ROW3, " + ccdStrip + " at time OBMT rev 540.0",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW3.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(540.0)));
                  } else {
                      Assert.assertTrue("Incorrect result for ROW3, " + ccdStrip + " at time OBMT rev 540.0",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW3.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(540.0)));
                  }

                  // These results do not depend on the CCD strip
                  Assert.assertTrue("Incorrect result for ROW1, " + ccdStrip + " at time OBMT rev 726.7",
                          BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW1.getCcdRowNumber(), stripIdx,
                                  TimeUtil.getApproxObmtNsFromRev(726.7)));
                  Assert.assertTrue("Incorrect result for ROW3, " + ccdStrip + " at time OBMT rev 726.9",
                          BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW3.getCcdRowNumber(), stripIdx,
                                  TimeUtil.getApproxObmtNsFromRev(726.9)));


                  // At revs 2045.0 and 2045.2 the same two exceptions as at rev 540.0 apply: AF8
                  // for ROW1 and AF6 for ROW3.
                  if (ccdStrip == CCD_STRIP.AF8) {
                      Assert.assertFalse("Incorrect result for ROW1, " + ccdStrip + " at time OBMT rev 2045.0",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW1.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(2045.0)));
                  } else {
                      Assert.assertTrue("Incorrect result for ROW1, " + ccdStrip + " at time OBMT rev 2045.0",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW1.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(2045.0)));
                  }

                  if (ccdStrip == CCD_STRIP.AF6) {
                      Assert.assertFalse("Incorrect result for ROW3, " + ccdStrip + " at time OBMT rev 2045.2",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW3.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(2045.2)));
                  } else {
                      Assert.assertTrue("Incorrect result for ROW3, " + ccdStrip + " at time OBMT rev 2045.2",
                              BiasNonUniformityUtils.isGateActivationSuitable(CCD_ROW.ROW3.getCcdRowNumber(), stripIdx,
                                      TimeUtil.getApproxObmtNsFromRev(2045.2)));
                  }
              }
          }
    }
}
