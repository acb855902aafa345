package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorImpl;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.util.test.testing.PrescanUtilities;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.cdb.CdbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class providing auxiliary methods for the bias NU module.
 *
 */
public final class BiasNonUniformityUtils {

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(BiasNonUniformityUtils.class);

  /** The last glitch index by start time. */
  private static final int[] LASTGLITCHNUMBYSTARTTIME;
  
  /** Devices for which gate activation check should be performed. */
  private static final Set<Device> DEVICES_TO_CHECK_FOR_FULL_GATE_ACTIVATION = EnumSet.noneOf(Device.class);
  
  // initialization (storing the last triggered glitch number for any start time)
  
  /** Static block. */
  static {
    DEVICES_TO_CHECK_FOR_FULL_GATE_ACTIVATION.add(Device.of(CCD_ROW.ROW1, CCD_STRIP.AF8));
    DEVICES_TO_CHECK_FOR_FULL_GATE_ACTIVATION.add(Device.of(CCD_ROW.ROW3, CCD_STRIP.AF6));
    // The table covers start times 0 to 59999 only; lastGlitch throws
    // ArrayIndexOutOfBoundsException outside that range.
    LASTGLITCHNUMBYSTARTTIME = new int[60000];
    for (int i = 0; i < LASTGLITCHNUMBYSTARTTIME.length; i++) {
      int result = Integer.MIN_VALUE;
      // Arrays.binarySearch needs Constants.T_GLITCH sorted ascending; a miss returns
      // -(insertionPoint)-1, so the entry just before the insertion point is the last glitch at or
      // before i.
      int index = Arrays.binarySearch(Constants.T_GLITCH, i);
      // An exact hit means a glitch starts at this very time, and that glitch counts as the last
      // one.
      if (index >= 0) {
        result = index;
      } else if (index < -1) {
        // Insertion point p gives index -(p+1); -(index+1)-1 = p-1. Example: glitches at 100 and
        // 200, i = 150 gives index -2, p = 1, result 0. An index of -1 (p = 0, i before the first
        // glitch) keeps Integer.MIN_VALUE.
        result = -(index + 1) - 1;
      }
      LASTGLITCHNUMBYSTARTTIME[i] = result;
    }
  }

  /**
   * Retrieves the index of the last (wfs) glitch that occurred before a certain sample start time. In case
   * the sample is before any glitch, returns {@link Integer#MIN_VALUE}.
   *
   * @param sampleStartTime
   *          the time of a (wfs) samples start
   * @return the index of the last glitch that affected CCD signals
   */
  public static int lastGlitch(int sampleStartTime) {
    // This is a plain table lookup precomputed in the static block, so it costs no search per
    // call; a negative or too large time throws.
    return LASTGLITCHNUMBYSTARTTIME[sampleStartTime];
  }

  /**
   * Retrieves the index of the last sm glitch that occurred before a certain ac column position. 
   * In case the sample is before any glitch, returns {@link Integer#MIN_VALUE}.
   *
   * @param sampleAcPosition
   *          the ac position of a sm sample
   * @return the index of the last glitch that affected CCD signals
   */
  public static int lastSmGlitch(short sampleAcPosition) {
    int result = Integer.MIN_VALUE;
    // The same floor search as the static table, but done per call, because the argument is an AC
    // position in Constants.SM_AC_GLITCH, which must be sorted ascending.
    int index = Arrays.binarySearch(Constants.SM_AC_GLITCH, sampleAcPosition);
    if (index >= 0) {
      result = index;
    } else if (index < -1) {
      // An index of -1 means the position lies before the first SM glitch, and the result stays
      // Integer.MIN_VALUE.
      result = -(index + 1) - 1;
    }
    return result;
  }

  /**
   * Calculates the sample time for the given instrument and modeFlag.
   *
   * @param inst
   *          the instrument
   * @param modeFlag
   *            true if and only if using the Large Rubber mask mode (else False)
   * @param binningAc
   *          the ac binning
   * @return the sample time in tmc
   */
  public static int sampleTime(final INSTRUMENT inst, final boolean modeFlag, final byte binningAc) {
    // Each extra AC pixel in the binning adds 2 TMC to the base sample time for this instrument
    // and mode.
    return Constants.getTSample0(inst, modeFlag) + 2 * binningAc;
  }

  /**
   * Determines the {@link Boolean} mode flag of a calibration command based on the device to
   * which it belongs and a binning_al value for it. The mode flag is true if an RVS device
   * is being addressed with a binningAl greater than 1, otherwise, false is returned.
   *
   * @param instrument
   *          the instrument being referred to
   * @param binningAl
   *          the binning along the scan direction
   * @return the command's mode flag
   */
  public static boolean getModeFlag(INSTRUMENT instrument, byte binningAl) {

    boolean flag = false;

    // Only RVS with AL binning above 1 counts as the Large Rubber mode; every other instrument
    // returns false whatever its binning.
    if (instrument == INSTRUMENT.RVS && binningAl > 1) {
      flag = true;
    }

    return flag;
  }

  /**
   * Retrieves the typical total noise (static & shot) of a calibration command,
   * per-pixel noise, in units of ADU (i.e, units of e-/gainWfs). The retrieved noise value will depend on
   * the instrument and mode given as input
   *
   * @param instrument
   *          the {@link INSTRUMENT} that applies to the command
   * @param modeFlag
   *           true if and only if using the Large Rubber mask mode (else False)
   * @return the typical total noise (static & shot), per-pixel, in ADU
   */
  public static double getTypicalNoiseTotalAdu(final INSTRUMENT instrument, final boolean modeFlag) {

    // The static gain scales the typical noise into ADU; each case below multiplies it by that
    // instrument's noise parameter.
    double ronAdu = PrescanUtilities.getStaticGain(instrument);

    switch (instrument) {
      case AF:
        ronAdu *= BasicParam.Satellite.AF.CCD_DETECTIONNOISE_TYPICALTOTAL;
        break;
      case SM1:
      case SM2:
        ronAdu *= BasicParam.Satellite.SM.CCD_DETECTIONNOISE_TYPICALTOTAL;
        break;
      case BP:
        ronAdu *= BasicParam.Satellite.BP.CCD_DETECTIONNOISE_TYPICALTOTAL;
        break;
      case RP:
        ronAdu *= BasicParam.Satellite.RP.CCD_DETECTIONNOISE_TYPICALTOTAL;
        break;
      case RVS:
        if (modeFlag) {
          ronAdu *= BasicParam.Satellite.RVS.CCD_DETECTIONNOISE_TYPICALTOTALLR;
          // Each branch ends with its own break, so control never falls through into default.
          break;
        } else {
          ronAdu *= BasicParam.Satellite.RVS.CCD_DETECTIONNOISE_TYPICALTOTALHR;
          break;
        }

      default:
        LOGGER.warn(" getTypicalNoiseTotalAdu(final INSTRUMENT instrument, final boolean modeFlag) - (" + instrument
            + "," + modeFlag + ") Returning NaN as a default case...");
        // Unhandled instruments give NaN rather than throwing, so callers must check the result.
        ronAdu = Double.NaN;
        break;
    }
    return ronAdu;
  }

  /**
   * Calculates the pre-scan value to be used in the reduction of all measurements in a calibration batch.
   * It uses the mean of the batch start and end times.
   *
   * @param biasRecordHandler
   *          the {@link BiasRecordHandler}
   * @param calibs
   *          the calibration batch to reduce
   * @return The calculated pre-scan value
   * @throws GaiaException
   *           if the bias could not be retrieved
   */
  public static double calculateBatchPrescan(final BiasRecordHandler biasRecordHandler, final CalibratorBatch calibs)
      throws GaiaException {
    double prescan;

    // The long sum is divided by 2 with integer division, so an odd sum rounds toward zero.
    long meanTime = (calibs.getTStart() + calibs.getTEnd()) / 2;
    // The second argument is passed as null; the bias is read at the batch midpoint time only.
    prescan = biasRecordHandler.getInstantaneousBias(meanTime, null);

    return prescan;
  }

  /**
   * Calculates the number of samples after the tGlitch, given the size of the delay
   * <tt>tDelta</tt>. The relation between these quantities is given by:
   * <tt>tDelta = (N+0.5)*tSample, N = 1,2,3,...</tt>. The function rounds the result to the closest
   * integer.
   *
   * @param tDelta
   *          the size of the delay passed
   * @param instrument
   *          the instrument corresponding to the glitch
   * @param modeFlag
   *         true if and only if using the Large Rubber mask mode (else False)
   * @return the corresponding number of samples (as an integer)
   */
  public static int calculateSampleNumAfterGlitch(double tDelta, INSTRUMENT instrument, final boolean modeFlag) {

    // The sample time is always taken for an AC binning of 6, whatever the actual batch binning
    // is. Math.round rounds to the nearest whole sample count.
    return (int) Math.round(tDelta / sampleTime(instrument, modeFlag, (byte) 6) - 0.5);

  }

  /**
   * Determines whether the command's device is RVS and whether it  has a binning scheme corresponding to a low-resolution readout, by testing
   * whether {@link CalibratorBatch#getBinningAl()} is 3 and {@link CalibratorBatch#getBinningAc()} is greater than 1.
   *
   * @param batch to process
   * @return true, if this is an RVS low-resolution readout
   */
  public static boolean isRVSLR(final CalibratorBatch batch) {

    final CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(batch.getCcdStrip());

    // Low-resolution RVS needs AL binning exactly 3 and AC binning above 1; other RVS binnings are
    // neither LR nor HR here.
    if (ccdStrip.isRvs() && batch.getBinningAl() == 3 && batch.getBinningAc() > 1) {

      return true;

    }
    return false;
  }
  
  /**
   * Determines whether the batch's device is RVS and whether it  has a binning scheme corresponding to a high-resolution setup, by testing
   * whether {@link CalibratorBatch#getBinningAl()} is 1.
   *
   * @param batch to process
   * @return true, if this is an RVS high-resolution readout
   */
  public static boolean isRVSHR(final CalibratorBatch batch) {

    final CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(batch.getCcdStrip());

    if (ccdStrip.isRvs() && batch.getBinningAl() == 1) {

      return true;

    }
    return false;
  }
  
  /**
   * Produces a string representative of the details of the device of a given calibration batch by
   * listing the device's CCD row and strip, as well as the binning along and across, if the latter is
   * available.
   *
   * @param calibs
   *          the calibration batch
   * @return the string
   */
  public static String deviceDetails(final CalibratorBatch calibs) {

    String device = "";

    CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(calibs.getCcdStrip());
    CCD_ROW ccdRow = CCD_ROW.getCcdRow(calibs.getCcdRow());
    device += "Device " + ccdRow.toString() + ccdStrip.toString() + " binning AL";
    // An AC binning of 0 means no single AC binning applies, as in getBinAc, so it is printed as
    // "any AC".
    if (calibs.getBinningAc() != 0) {
      device += "/AC = " + calibs.getBinningAl() + "/" + calibs.getBinningAc();
    } else {
      device += " = " + calibs.getBinningAl() + " (any AC)";
    }
    // The WFS suffix from the strip name is dropped so the text names the plain device.
    device = device.replace("_WFS", "");

    return device;
  }

  /**
   * Checks whether the flush flag is set.
   *
   * @param flags
   *          the flags
   * @return true, if the flag is set
   */
  public static boolean isFlushFlagSet(int flags) {
    // Bit 0 (value 1) is the flush flag; freeze is bit 1 (2) and brake is bit 2 (4).
    if ((flags & 1) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the freeze flag is set.
   *
   * @param flags
   *          the flags
   * @return true, if the flag is set
   */
  public static boolean isFreezeFlagSet(byte flags) {
    if ((flags & 2) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the brake flag is set.
   *
   * @param flags
   *          the flags
   * @return true, if brake flag is set
   */
  public static boolean isBrakeFlagSet(byte flags) {
    if ((flags & 4) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Method to retrieve the parameters for a given device, if available in the {@link BiasNUCalibrationLibrary}.
   *
   * @param biasNUCalibrationLibrary the bias NU calibration library
   * @param device the device we wish to get parameters for
   * @return a DeviceParam03 object, containing the parameters for the given device if available in the library or null otherwise.
   */
  public static DeviceParam03 getParamsForDeviceFromLibrary(final BiasNUCalibrationLibrary biasNUCalibrationLibrary,
      final Device device) {
    // This is a linear scan in library order; the first matching entry wins, and null is returned
    // when none match.
    for (final DeviceParam03 deviceParam : biasNUCalibrationLibrary.getDeviceParameters()) {
      final Device deviceFromLib = DeviceParamUtils.getDevice(deviceParam);
      if (deviceFromLib.equals(device)) {
        return deviceParam;
      }
    }
    return null;
  }
  
  /**
   * Helper method to create dummy prescan samples, given a {@link CCD_STRIP} to which they belong.<br>
   * For AF and XP devices, two prescan samples are generated (prescan numbers 1 and 2), see
   * {@link #getAfXpPreScan(byte, CCD_STRIP)}.<br>
   * For SM devices, seven prescan samples are generated (prescan numbers 0 to 6), see
   * {@link #getSmPreScan(byte)}.<br>
   * For any other device, the returned list is empty.
   *
   * @param ccdStrip
   *          the ccd strip
   * @return an ArrayList<{@link ReadoutMeasurement}> containing the prescans generated
   */
  public static List<ReadoutMeasurement> getPrescans(final CCD_STRIP ccdStrip) {

    List<ReadoutMeasurement> prescans = new ArrayList<>();

    // AF and XP devices give two prescans numbered 1 and 2; SM devices give seven numbered 0 to 6;
    // any other strip yields an empty list.
    if (ccdStrip.isAf() || ccdStrip.isXp()) {
      for (int i = 0; i < 2; i++) {
        prescans.add(getAfXpPreScan((byte) (i + 1), ccdStrip));
      }
    } else if (ccdStrip.isSm()) {
      for (int i = 0; i < 7; i++) {
        prescans.add(getSmPreScan((byte) (i)));
      }
    }
    return prescans;
  }

  /**
   * Generate prescan for an AF or XP device and prescan num in {1,2}. For SM use the {@link #getSmPreScan(byte)} method instead.
   *
   * @param prescanNum 1st or 2nd prescan sample
   * @param ccdStrip the {@link CCD_STRIP} where the prescan was measured
   * @return the created {@link ReadoutMeasurement}
   */
  public static ReadoutMeasurement getAfXpPreScan(final byte prescanNum, final CCD_STRIP ccdStrip) {
    if (prescanNum < 1 || prescanNum > 2) {
      throw new CalibrationToolsInvalidDataException("Invalid prescan number: " + prescanNum);
    }

    byte acPos;
    byte acBin;
    // Only AF1 uses an AC binning of 2 for the second prescan; the other AF and XP strips use 12.
    // Both start at AC position 2.
    if (ccdStrip.isAf1()) {
      if (prescanNum == 1) {
        acPos = 1;
        acBin = 1;
      } else {
        acPos = 2;
        acBin = 2;
      }
    } else {
      if (prescanNum == 1) {
        acPos = 1;
        acBin = 1;
      } else {
        acPos = 2;
        acBin = 12;
      }
    }
    ReadoutMeasurement measurement = new ReadoutMeasurement(acBin, acPos);
    // A single unit-weight, zero-valued signal is added so the prescan counts as one consolidated
    // measurement.
    measurement.appendSignal(0, 1, 0, 0, 0, 0);
    measurement.setType(Command.CommandType.PRESCAN);

    return measurement;
  }
  
  /**
   * Generate prescan for an SM device and prescan num in {0..6}. For AF or XP use the {@link #getAfXpPreScan(byte, CCD_STRIP)} method instead.
   *
   * @param prescanNum the prescan num (zero-based), in {0..6} for SM.
   * @return the created {@link ReadoutMeasurement}
   */
  public static ReadoutMeasurement getSmPreScan(final byte prescanNum) {

    byte acPos;
    byte binAc;
    // Prescan n sits at AC position 2n with a binning of 2, so prescans 0 to 6 tile columns 0 to
    // 13. Nothing checks the range.
    byte acPosZb = (byte) (0 + prescanNum);
    binAc = 2;
    acPos = (byte) (2 * acPosZb);

    ReadoutMeasurement measurement = new ReadoutMeasurement(binAc, acPos);
    measurement.appendSignal(0, 1, 0, 0, 0, 0);
    measurement.setType(Command.CommandType.PRESCAN);

    return measurement;
  }

  /**
   * Utility method that obtains the AC binning for each measurement in the given List of measurements.
   *
   * @param measurements the bias measurements.
   * @return an array containing the AC binning of each measurement in the List.
   */
  public static byte[] getBinAcFromMeasurements(final List<? extends Command> measurements) {
    byte[] acBinnings = new byte[measurements.size()];
    for (int i = 0; i < measurements.size(); i++) {
      acBinnings[i] = measurements.get(i).getSampleAcBinning();
    }
    return acBinnings;
  }

  /**
   * Utility method that obtains the AC position of each measurement in the given List of measurements.
   *
   * @param measurements the bias measurements.
   * @return an array containing the AC position of each measurement in the List.
   */
  public static short[] getAcPosFromMeasurements(final List<? extends Command> measurements) {
    short[] acPos = new short[measurements.size()];
    for (int i = 0; i < measurements.size(); i++) {
      acPos[i] = measurements.get(i).getSampleAcStart();
    }
    return acPos;
  }

  /**
   * Utility method that obtains the readout start time of each measurement in the given array of timings.
   *
   * @param timings the readout timings as returned by {@link ReadoutReconstructor#getTimings()}.
   * @return an array containing the sample start time times for each measurement.
   */
  public static int[] getTStartFromTimings(int[][] timings) {
    // Row 0 of timings holds the start times and row 1 holds the end times, as used in
    // getNewCalibrator.
    int[] tstarts = new int[timings[0].length];
    for (int i = 0; i < tstarts.length; i++) {
      tstarts[i] = timings[0][i];
    }
    return tstarts;
  }
  
  /**
   * Utility method that obtains the signal stored in each measurement of the given list.
   *
   * @param list the list of measurements
   * @return the signals present in the given measurements
   */
  public static double[] getSignalsFromMeasurements(final List<ReadoutMeasurement> list) {
    double[] signals = new double[list.size()];
    for (int i = 0; i < list.size(); i++) {
      signals[i] = list.get(i).getSignal();
    }
    return signals;
  }

  /**
   * Creates a new single {@link Calibrator} object, given the indexes of the relevant quantities for the 
   * current measurement.<br> 
   * <strong>Please note</strong> that the device details themselves (e.g., ccdStrip, ccdRow, etc.) will not be 
   * filled and should be handled elsewhere.
   *
   * @param sequenceId the sequence id
   * @param readoutReconstructor the readoutReconstructor
   * @param i the measurement index
   * @param measurement to get AC info from (e.g. when using itpaLut)
   * @return the new calibrator
   */
  public static Calibrator getNewCalibrator(int sequenceId, ReadoutReconstructor readoutReconstructor, int i, ReadoutMeasurement measurement) {
    Calibrator calibrator = new CalibratorImpl();

    int[][] timings = readoutReconstructor.getTimings();
    // The per-measurement arrays are all indexed by i, so i must be valid for every one of them.
    byte[] flags = readoutReconstructor.getFlags(true);
    short[] freezeInterupt = readoutReconstructor.getFreezeInterrupts();
    byte[] nBraking = readoutReconstructor.getNumBrakings();
    short[] nFlush = readoutReconstructor.getNumFlushes();
    
    calibrator.setAcColumn(measurement.getSampleAcStart());
    calibrator.setBinningAc(measurement.getSampleAcBinning());
    calibrator.setFlags(flags[i]);
    calibrator.setFreezeInterrupt(freezeInterupt[i]);
    calibrator.setNBraking(nBraking[i]);
    calibrator.setNFlush(nFlush[i]);
    calibrator.setSequenceId(sequenceId);
    calibrator.setSignal(measurement.getSignal());
    calibrator.setTStart(timings[0][i]);
    calibrator.setTEnd(timings[1][i]);
    // The first AL time of the measurement is the timestamp, so the measurement must hold at least
    // one AL time.
    calibrator.setTimeStamp(measurement.getAlTimes().get(0));
    // The cast to short truncates consolidation counts above Short.MAX_VALUE.
    calibrator.setNSamples((short) measurement.getNumberOfConsolidatedMeasurements());
    
    return calibrator;

  }
  
  /**
   * Finds the detected AC binning of the given list of {@link Command}s.
   * @param listOfReadoutMeasurements
   *          the list of bias measurements to inspect
   * @return the detected AC binning, which if found to be different for two different records in the list,
   *         returns zero.
   */
  public static byte getBinAc(final List<? extends Command> listOfReadoutMeasurements) {
    // An empty list throws IndexOutOfBoundsException. A result of 0 means the list mixes binnings.
    byte binAc = listOfReadoutMeasurements.get(0).getSampleAcBinning();

    for (Command measurement : listOfReadoutMeasurements) {
      if (binAc != measurement.getSampleAcBinning()) {
        binAc = 0;
        break;
      }
    }

    return binAc;
  }
  
  /**
   * Helper method to obtain a list of new readout measurements
   * containing only the AC binning and AC start of the given commands.
   *
   * @param commands
   *          the commands to process
   * @return a list of readout measurements with AC binning and AC start
   */
  public static List<ReadoutMeasurement> getReadoutMeasurementsFromCommands(final Collection<ReadoutMeasurement> commands) {
    List<ReadoutMeasurement> measurements = new ArrayList<>(commands.size());
    ReadoutMeasurement measurement;
    for (ReadoutMeasurement command : commands) {
      // Only AC binning and start are copied; signals and the type are not carried over.
      measurement = new ReadoutMeasurement(command.getSampleAcBinning(), command.getSampleAcStart());
      measurements.add(measurement);
    }

    return measurements;
  }
  
  /**
   * Check how many samples after the sm glitch we are at for a
   * given AC column.
   *
   * @param acColumn
   *          sample AC column.
   * @return the number of samples after the glitch has occured.
   */
  public static int smSampleAfterGlitch(short acColumn) {
    int lastGlitch = BiasNonUniformityUtils.lastSmGlitch(acColumn);
    // If acColumn lies before the first SM glitch, lastGlitch is Integer.MIN_VALUE and this
    // indexing throws; callers must pass positions at or after the first glitch.
    int glitchAcPosition = Constants.SM_AC_GLITCH[lastGlitch];
    // Division by 2 counts SM samples that are 2 AC columns wide; integer division drops an odd
    // remainder. Example: glitch at 10, column 17 gives 3.
    return (acColumn - glitchAcPosition) / 2;
  }
  
  /**
   * Calculates the maximum number of ITPA points (including readout start), according to instrument type.
   * @param instrument
   *          Instrument type
   * @param isRvsLowRes
   *          Flag for using RVS trailing mode
   * @return
   *         Max LUT size
   */
  public static int getMaxItpaLutSize(INSTRUMENT instrument, boolean isRvsLowRes) {
    // 1896 TMC at the start of each TDI period is unavailable for sampling; SM gets two periods
    // and RVS LR gets three.
    double availableSampleTimeTmc = 1.0 * BasicParam.Satellite.CCD_TDIPERIOD_MASTERCLOCKPERIOD - 1896.0;

    if (instrument == INSTRUMENT.SM1 || instrument == INSTRUMENT.SM2) {
      //Aiming at >= 6 ac, effective ac = 2ac, if only reading out above 3 ac.
      availableSampleTimeTmc = 2.0 * BasicParam.Satellite.CCD_TDIPERIOD_MASTERCLOCKPERIOD - 1896.0;
    } else if (instrument == INSTRUMENT.RVS && isRvsLowRes) {
      //Aiming at >= 3AL 
      availableSampleTimeTmc = 3.0 * BasicParam.Satellite.CCD_TDIPERIOD_MASTERCLOCKPERIOD - 1896.0;
    }

    double sampleGranularity = sampleReadTimeGranularity(instrument);

    // Truncating division gives whole LUT slots only.
    return (int) (availableSampleTimeTmc / sampleGranularity);
  }

  /**
   * Calculates sample read time granularity in TMC units, according to instrument type.
   * @param instrument
   *          Instrument type
   * @return
   *         ITPA read delay granularity
   */
  public static int sampleReadTimeGranularity(INSTRUMENT instrument) {

    int sampleGranularity = 2;

    if (instrument == INSTRUMENT.SM1 || instrument == INSTRUMENT.SM2) {
      // SM uses one SM sample time with binning 2 as its step; all other instruments use a step of
      // 2 TMC.
      sampleGranularity = sampleTime(INSTRUMENT.SM1, false, (byte) 2);
    }

    return sampleGranularity;
  }

  /**
   * Converts time of readout start (in TMC) to its position in an LUT array, according to instrument dependent parameters.
   * @param tStart
   *          Start time of a sample
   * @param instrument
   *          Instrument type
   * @return
   *         ITPA lut index
   */
  public static int makeItpaLutIndex(int tStart, INSTRUMENT instrument) {

    // Integer division floors for non-negative offsets but truncates toward zero for tStart below
    // 1896.
    int sampleTimeOffsetTmc = tStart - 1896;

    int sampleGranularity = BiasNonUniformityUtils.sampleReadTimeGranularity(instrument);

    return sampleTimeOffsetTmc / sampleGranularity;
  }
  
  /**
   * Creates an interpolation table in TMC counts, based on LUT index. 
   * Supported only for LUTs that use the finest grid for the instrument.
   *
   * @param itpaLutIndex
   *          ITPA lut index
   * @param instrument
   *          Instrument type
   * @return
   *          ITPA interpolation table start time vector, in TMC units
   */
  public static int makeSampleStartTimeFromItpaLutIndex(int itpaLutIndex, INSTRUMENT instrument) {
    
    int sampleGranularity = BiasNonUniformityUtils.sampleReadTimeGranularity(instrument);
    
    // The extra +1 means this is not the exact inverse of makeItpaLutIndex. Example with step 2:
    // index 3 gives 1903, and 1903 maps back to index 3.
    return itpaLutIndex * sampleGranularity + 1896 + 1;
  }
  
  /**
   * Boxcar median smoothing of the ITPA LUT. The smoothed LUT is created relying on non-zero samples in a boxcar of 5,
   * i.e. 2 on each side.
   *
   * @param itpaLutAndError
   *          An array containing LUT and error as follows: itpaLutAndError[0] - itpaLut, itpaLutAndError[1] - itpaErr. 
   * @return
   *          A copy of {@code itpaLutAndError} with the smoothed LUT and associated errors instead.
   */
  public static float[][] smoothItpaLutAndError(float[][] itpaLutAndError) {
    
    float[] itpaLut = itpaLutAndError[0];
    float[] itpaLutError = itpaLutAndError[1];
    
    float[] smoothedItpaLut = Arrays.copyOf(itpaLut, itpaLut.length);
    float[] smoothedItpaLutError = Arrays.copyOf(itpaLutError, itpaLutError.length);
    
    int BOX_CAR_LENGTH = 5;
    int startIndex = BOX_CAR_LENGTH / 2;
    // The first and last two entries are never smoothed and keep their copied values.
    int endIndex = itpaLut.length - 1 - BOX_CAR_LENGTH / 2;
    
    //parameters for non-zero rejection for boxcar median smoothing
    
    for (int i = startIndex; i <= endIndex; i++) {
      
      float[] valuesBoxCar = Arrays.copyOfRange(itpaLut, i - startIndex, i + startIndex + 1);
      float[] errorsBoxCar = Arrays.copyOfRange(itpaLutError, i - startIndex, i + startIndex + 1);
      
      List<Double> nonZeroValues = new ArrayList<>();
      List<Double> nonZeroErrors = new ArrayList<>();
      
      //Non-zeros are grouped for median calculation.
      for(int j = 0; j < valuesBoxCar.length; j++) {
        // Zero entries count as empty LUT slots and are left out of the median.
        if(valuesBoxCar[j] != 0) {
          nonZeroValues.add((double) valuesBoxCar[j]);
          nonZeroErrors.add((double) errorsBoxCar[j]);
        }
      }
        
        // If every value in the window is zero, the smoothed value and its error both become 0.
        double medianValue = 0;
        double medianError = 0;
        
        // With a single non-zero neighbour, the centre entry is kept as it is, even when the
        // centre is zero and the non-zero value is elsewhere.
        if(nonZeroValues.size() == 1) {
          //Only one sample in the boxcar window is non-zero.
          medianValue = itpaLut[i];
          medianError = itpaLutError[i];
        } else if (nonZeroValues.size() > 1) {
          //A number of samples in the boxcar window are non-zero
          
          double[] medianValueArray = ArrayUtils.toPrimitive(nonZeroValues.toArray(new Double[nonZeroValues.size()]), 0.0);
          double[] medianErrorArray = ArrayUtils.toPrimitive(nonZeroErrors.toArray(new Double[nonZeroErrors.size()]), 0.0);
          
          medianValue = CtSimpleStatistics.getMedian(medianValueArray);
          // Value and error medians are taken independently, so the chosen error may come from a
          // different sample.
          medianError = CtSimpleStatistics.getMedian(medianErrorArray);
        }
        
        smoothedItpaLut[i] = (float) medianValue;
        smoothedItpaLutError[i] = (float) medianError;
    }
    
    return new float[][] {smoothedItpaLut, smoothedItpaLutError};
  }
  
  /**
   * Check if a given device is suitable for calibration with regards to gate activation.
   *
   * For the devices ROW1 AF8 and ROW3 AF6 this checks that at most one gate is not permanently activated,
   * and returns false otherwise.<br>
   * If any error is encountered during the permanent gate configuration retrieval, the method returns false for safety.
   * Other devices always return true.
   *
   * @param ccdRow
   *          CCD row
   * @param ccdStrip
   *          CCD strip
   * @param tStart
   *          time at which the gate configuration is checked
   * @return <b>true</b> if the device is in suitable state for calibration and thus
   *         values written on the DB should be trusted.
   */
  public static boolean isGateActivationSuitable(byte ccdRow, byte ccdStrip, long tStart) {
    Device device = Device.of(CCD_ROW.getCcdRow(ccdRow), CCD_STRIP.getCcdStrip(ccdStrip));
    
    if (DEVICES_TO_CHECK_FOR_FULL_GATE_ACTIVATION.contains(device)) {
      try {
        Set<CCD_GATE> gates = CdbUtil.getPermanentCcdGates(device.getCcdRow(), device.getCcdStrip(), tStart);
        
        // Suitable when at most one gate is not permanently activated; gate count is compared
        // against the full CCD_GATE enum.
        if (gates.size() >= CCD_GATE.values().length - 1) {
          return true;
        } else {
          LOGGER.info("Fewer than all gates permanently activated: calibration data are unsuitable.");
          return false;
        }
      } catch (GaiaException e) {
        // A lookup failure returns false, so data from these devices are rejected rather than
        // accepted.
        LOGGER.info("Failed to check permanent gate activation configuration for this device: assuming unsuitable for safety.");
        return false;
      }
    }

    return true;
  }
  
  /**
   * Retrieves the sample start time for an SM sample at a given AC position.
   *
   * @param acPos 
   *          AC position of the sample
   * @return
   *          The readout start time, in TMC counts
   */
  public static int getSmSampleStartTimeFromAcPosition(int acPos) {    

    // floorEntry returns null for acPos below the smallest key, and this line would then throw a
    // NullPointerException.
    Map.Entry<Integer, Integer> floorEntry = Constants.SM_TSTART_BY_AC_MAP.floorEntry(acPos);
    int floorStartTime = floorEntry.getValue();
    int floorAcStart = floorEntry.getKey().shortValue();
    
    // SM samples advance by 2 AC columns, and each costs one SM sample time with binning 2.
    int numberOfSamples = (acPos - floorAcStart) / 2;
    int timeOffset = numberOfSamples * sampleTime(INSTRUMENT.SM1, false, (byte) 2);
    
    return floorStartTime + timeOffset;
  }

}
