/*
 * Times CachedExp.getReleaseExpValue against direct AccurateMath.exp calls over the serial
 * register's dwell times for two trap species, then logs run times, speed-ups and sums; it asserts
 * nothing. CachedExp is fed a ROW2 AF5 parameter set with two initial trap species, while the
 * direct path divides dwell times in seconds by a fixed pair of release timescales. Three
 * scenarios run in order: one pass over a fixed dwell pattern, that pattern repeated RUNS times,
 * and RUNS lines that each have their own randomly placed long dwell times. A garbage collection
 * request comes before each timed loop.
 */
package gaia.cu5.caltools.cti.util.test;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.cti.cdm.util.Cdm03ParametersInitialUtil;
import gaia.cu5.caltools.cti.cdm.util.DeviceSerialCdmParametersInitialUtils;
import gaia.cu5.caltools.cti.cdm.util.test.SerialCdmParameterLibraryUtilTest;
import gaia.cu5.caltools.cti.util.CachedExp;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.apache.commons.math4.core.jdkmath.AccurateMath;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests the performances of the CachedExp class
 */
public class CachedExpTest extends CalibrationToolsTestCase {

    // Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(SerialCdmParameterLibraryUtilTest.class);

    /**
     * Random number generator
     */
    protected static final Random RNG = new Random();


    /**
     * Test the speed of the cached exp() method.
     */
    @Test
    public void testCachedExpSpeed() {

        // Create a DeviceSerialCdmParameters object
        DeviceSerialCdmParameters deviceCdmPars = new DeviceSerialCdmParametersImpl();
        // Row and strip are stored as numbers taken from the enums.
        deviceCdmPars.setCcdRow(CCD_ROW.ROW2.getCcdRowNumber());
        deviceCdmPars.setCcdStrip(CCD_STRIP.AF5.getCcdStripNumber());

        // Only the charge volume arrays and the retrapping flag are copied from these initial
        // parameters; the trap species come from the two initial parameter sets below.
        DeviceSerialCdmParameters initialDeviceTest =
                DeviceSerialCdmParametersInitialUtils.getInitialDeviceCdm03Parameters(CCD_ROW.ROW2, CCD_STRIP.AF5);

        // Copy the initial charge volume and retrapping settings, then set two trap species explicitly
        double[] chargeVolumeCoeffInitial = initialDeviceTest.getChargeVolumeCoeff();

        double[] chargeVolumeCoeffErrorInitial = initialDeviceTest.getChargeVolumeCoeffError();

        boolean retrappingInitial = initialDeviceTest.getRetrapping();

        deviceCdmPars.setChargeVolumeCoeff(chargeVolumeCoeffInitial);
        deviceCdmPars.setChargeVolumeCoeffError(chargeVolumeCoeffErrorInitial);
        deviceCdmPars.setRetrapping(retrappingInitial);

        // Two species, matching the trapSpecies loops that run over indices 0 and 1 in the timed
        // sections.
        Cdm03Parameters[] initialParamsArray = new Cdm03ParametersImpl[2];
        initialParamsArray[0] = Cdm03ParametersInitialUtil.getInitialT1Cdm03Parameters();
        initialParamsArray[1] = Cdm03ParametersInitialUtil.getInitialT2Cdm03Parameters();
        deviceCdmPars.setCdmParameters(initialParamsArray);

        // Create the CachedExp object
        CachedExp cachedExp = new CachedExp(deviceCdmPars);

        // Create an array of dwell times over the serial register, set to 2 time cycles except for some cases.
        int[] flushDwellTime = new int[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        // Every column starts at 2 TMC; the four overrides below need
        // SERIAL_REGISTER_ACTIVE_LENGTH above 1800 or indexing fails.
        for (short index = 0; index < flushDwellTime.length; index++) {
            flushDwellTime[index] = 2;
        }

        flushDwellTime[100] = 194;
        flushDwellTime[1000] = 1034;
        flushDwellTime[1500] = 1802;
        flushDwellTime[1800] = 1692;

        // Create an array containing all dwell times converted in seconds
        double[] flushDwellTimeSeconds = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        for (short index = 0; index < flushDwellTime.length; index++) {
            // The direct path works in seconds while getReleaseExpValue takes the integer TMC
            // count, so both arrays hold the same dwell times in different units.
            flushDwellTimeSeconds[index] = flushDwellTime[index] * Constants.TMC_TO_SECONDS;
        }

        // Simulates the serial trap release coefficients
        double[] releaseTimescale = {1.810e-7, 5.8e-8};
        // Request garbage collection before timing
        System.gc();

        // Summing every result and logging the totals lets a reader compare the two paths' values,
        // since the test has no assertion.
        double x = 0;
        // Calls the exp() method
        long time = System.nanoTime();
        // One pass makes two calls per column, one per species.
        for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
            for (short trapSpecies = 0; trapSpecies < 2; trapSpecies++) {
                 x += AccurateMath.exp(-flushDwellTimeSeconds[colNumber] / releaseTimescale[trapSpecies]);
            }
        }
        long fastTime = System.nanoTime() - time;

        // Request garbage collection before timing
        System.gc();

        double y = 0;
        // Do test again
        time = System.nanoTime();
        for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
            for (short trapSpecies = 0; trapSpecies < 2; trapSpecies++) {
                // The cached path takes the species index and the TMC count instead of a computed
                // exponent.
                y += cachedExp.getReleaseExpValue(trapSpecies, flushDwellTime[colNumber]);
            }
        }
        long cachedTime = System.nanoTime() - time;

        // Runtime
        LOGGER.info(" ");
        LOGGER.info("Run n.1");
        LOGGER.info("Method, runtime [ns]");
        LOGGER.info("AccurateMath.exp()   " + fastTime);
        LOGGER.info("CachedExp.getReleaseExpValue()       " + cachedTime);
        // Ratio of direct to cached time, so a value above 1 means the cache was faster; e.g.
        // 4000000 ns against 1000000 ns logs 4.0.
        LOGGER.info("Speed-up       " + (double) fastTime / (double) cachedTime);

        LOGGER.info("AccurateMath.exp() total = " + x);
        LOGGER.info("CachedExp total = " + y);

        // Do the test with more lines to process
        LOGGER.info(" ");
        // RUNS comes from the testRuns system property and defaults to 10000; a non-integer value
        // makes parseInt throw NumberFormatException.
        int RUNS = Integer.parseInt (System.getProperty("testRuns", "10000"));
        LOGGER.info("Repeat the test processing " + RUNS + " lines");

        // Request garbage collection before timing
        System.gc();

        // Calls the exp() method
        x = 0;
        time = System.nanoTime();
        // Each repetition reuses the same dwell pattern, so each species sees only the five
        // distinct dwell values 2, 194, 1034, 1802 and 1692.
        for (int repeatTest = 0; repeatTest < RUNS; repeatTest++) {
            for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
                for (short trapSpecies = 0; trapSpecies < 2; trapSpecies++) {
                    x += AccurateMath.exp(-flushDwellTimeSeconds[colNumber] / releaseTimescale[trapSpecies]);
                }
            }
        }
        long fastTimeMulti = System.nanoTime() - time;

        // Request garbage collection before timing
        System.gc();

        // Do test again
        y = 0;
        time = System.nanoTime();
        for (int repeatTest = 0; repeatTest < RUNS; repeatTest++) {
            for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
                for (short trapSpecies = 0; trapSpecies < 2; trapSpecies++) {
                    y += cachedExp.getReleaseExpValue(trapSpecies, flushDwellTime[colNumber]);
                }
            }
        }
        long cachedTimeMulti = System.nanoTime() - time;

        // Runtime
        LOGGER.info(" ");
        LOGGER.info("Run n." + RUNS);
        LOGGER.info("Method, runtime [ns]");
        LOGGER.info("AccurateMath.exp()   " + fastTimeMulti);
        LOGGER.info("CachedExp.getReleaseExpValue()       " + cachedTimeMulti);
        LOGGER.info("Speed-up       " + (double) fastTimeMulti / (double) cachedTimeMulti);

        LOGGER.info("AccurateMath.exp() total = " + x);
        LOGGER.info("CachedExp total = " + y);

        // Create a new CachedExp object
        CachedExp cachedExpTest = new CachedExp(deviceCdmPars);

        // Create line-dependent "random" dwell times
        int[][] flushDwellTimeNew = new int[Constants.SERIAL_REGISTER_ACTIVE_LENGTH][RUNS];
        for (short index = 0; index < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; index++) {
            for (short lines = 0; lines < RUNS; lines++) {
                // Within a line, a column is reset to 2 only in its own outer iteration, while the
                // four random writes from that and every later iteration can land on any column. A
                // line therefore ends with many long dwell times, most likely in low columns that
                // stay exposed to later writes.
                flushDwellTimeNew[index][lines] = 2;
                flushDwellTimeNew[Math.abs(RNG.nextInt(Constants.SERIAL_REGISTER_ACTIVE_LENGTH))][lines] = 194;
                flushDwellTimeNew[Math.abs(RNG.nextInt(Constants.SERIAL_REGISTER_ACTIVE_LENGTH))][lines] = 1034;
                flushDwellTimeNew[Math.abs(RNG.nextInt(Constants.SERIAL_REGISTER_ACTIVE_LENGTH))][lines] = 1802;
                flushDwellTimeNew[Math.abs(RNG.nextInt(Constants.SERIAL_REGISTER_ACTIVE_LENGTH))][lines] = 1692;
            }
        }

        // Create an array containing all dwell times converted in seconds
        double[][] flushDwellTimeNewSeconds = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH][RUNS];
        for (short index = 0; index < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; index++) {
            for (short lines = 0; lines < RUNS; lines++) {
                // Same TMC-to-seconds conversion as the single-pattern case, element by element.
                flushDwellTimeNewSeconds[index][lines] = flushDwellTimeNew[index][lines] * Constants.TMC_TO_SECONDS;
            }
        }

        LOGGER.info(" ");
        LOGGER.info("Repeat the test processing " + RUNS + " lines with updated readout sequence");

        // Request garbage collection before timing
        System.gc();

        // Calls the exp() method
        x = 0;
        time = System.nanoTime();
        for (int repeatTest = 0; repeatTest < RUNS; repeatTest++) {
            for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
                for (short trapSpecies = 0; trapSpecies < 2; trapSpecies++) {
                    // Line repeatTest reads its own column of dwell times, so unlike the earlier
                    // repeats the values change from line to line.
                    x += AccurateMath.exp(-flushDwellTimeNewSeconds[colNumber][repeatTest] /
                            releaseTimescale[trapSpecies]);
                }
            }
        }
        long fastTimeMultiNew = System.nanoTime() - time;

        // Request garbage collection before timing
        System.gc();

        // Do test again
        y = 0;
        time = System.nanoTime();
        for (int repeatTest = 0; repeatTest < RUNS; repeatTest++) {
            for (short colNumber = 0; colNumber < Constants.SERIAL_REGISTER_ACTIVE_LENGTH; colNumber++) {
                for (short trapSpecies = 0; trapSpecies < 2; trapSpecies++) {
                    // Uses the new instance with the same integer dwell values that the direct
                    // loop converted above.
                    y += cachedExpTest.getReleaseExpValue(trapSpecies,
                            flushDwellTimeNew[colNumber][repeatTest]);
                }
            }
        }
        long cachedTimeMultiNew = System.nanoTime() - time;

        // Runtime
        LOGGER.info(" ");
        LOGGER.info("Run n." + RUNS);
        LOGGER.info("Method, runtime [ns]");
        LOGGER.info("AccurateMath.exp()   " + fastTimeMultiNew);
        LOGGER.info("CachedExp.getReleaseExpValue()       " + cachedTimeMultiNew);
        LOGGER.info("Speed-up       " + (double) fastTimeMultiNew / (double) cachedTimeMultiNew);

        LOGGER.info("AccurateMath.exp() total = " + x);
        LOGGER.info("CachedExp total = " + y);
    }

}
