/*
 * Builds bias non-uniformity calibrator test data from tab- or space-separated text files under
 * the data/test folders, and supplies fixed model parameters for tests.
 * getCalibratorBatchesFromFolders walks each folder and keeps only files of the requested type
 * letters. For each file it derives binning AL, validation flag, adjusted sequence number,
 * separator, CCD strip and timestamp from the file name, then parses each line into a Calibrator.
 * It drops samples that match dataset-specific signatures, groups the rest by row, strip and
 * binnings, and turns each group into a sorted CalibratorBatch. The other static methods build
 * common-baseline, flush and glitch parameters from lookup tables, and match device parameters or
 * bias record handlers to a batch.
 */
package gaia.cu5.caltools.biasnonuniformity.util.test.testing;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam01;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam01;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorBatchImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CommonBaselineParam01Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CommonBaselineParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FitParamImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FlushParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.GlitchParam01Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.GlitchParam02Impl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.biasnonuniformity.comparator.CalibratorSequenceComparator;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BiasNuTestUtils class. Utility class for the Bias NU module, containing useful methods and
 * constants used by other tests of the Bias NU package.
 */
public final class BiasNuTestUtils {

    // ///////////////////////////////////////////////
    // / Constants ///
    // ///////////////////////////////////////////////

    private static final String NU_LR10_CALIB_RVS3 = "NU_LR10_calib_RVS3";
    /**
     * Folder-name parts for the dataset 1 calibration sequences; FOLDER_PATH_EM1 joins them under
     * MAIN_PATH_EM1.
     */
    private static final String NU_LR10_CALIB_RVS2 = "NU_LR10_calib_RVS2";

    private static final String NU_HR10_CALIB_RVS3 = "NU_HR10_calib_RVS3";
    private static final String NU_HR10_CALIB_RVS2 = "NU_HR10_calib_RVS2";

    private static final String NU_HR1_CALIB_RVS3 = "NU_HR1_calib_RVS3";
    private static final String NU_HR1_CALIB_RVS2 = "NU_HR1_calib_RVS2";

    /** Constant for the validation sequences folder. */
    public static final String VALIDATION_SEQUENCES = "ValidationSequences";

    /** Constant for the calibration sequences folder. */
    public static final String CALIBRATION_SEQUENCES = "CalibrationSequences";
    /**
     * Marker for type C files: it selects the AF12 filter in emTwoCalibratorIsValid and adds
     * 200000 to the sequence number in getCalibratorFileParameters.
     */
    private static final String C = "_C_";
    /**
     * Compared with the third underscore-separated field of a file name to flag validation files.
     */
    private static final String V = "V";

    /**
     * Uses the platform separator, so every path built below is relative and resolves against the
     * working directory of the test run.
     */
    private static final String FILE_SEPARATOR = File.separator;
    /** The main path to the test resources. */
    public static final String MAIN_TEST_PATH = "data" + FILE_SEPARATOR + "test" + FILE_SEPARATOR;


    private static final Logger LOGGER = LoggerFactory.getLogger(BiasNuTestUtils.class);

    /** The datasets used in testing have to be for this ccdRows. */
    public static final CCD_ROW CCDROW = CCD_ROW.ROW7;

    // //////////////////////////////////////
    // For test EM1
    // //////////////////////////////////////
    private static final String MAIN_PATH_EM1 = MAIN_TEST_PATH + "EM_test_NU_data_tables_V3"
            + FILE_SEPARATOR;

    /**
     * The six dataset 1 folders, returned as-is by getFolderPathForEm(1).
     */
    private static final String[] FOLDER_PATH_EM1 = {
            MAIN_PATH_EM1 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + NU_HR1_CALIB_RVS2,
            MAIN_PATH_EM1 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + NU_HR1_CALIB_RVS3,
            MAIN_PATH_EM1 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + NU_HR10_CALIB_RVS2,
            MAIN_PATH_EM1 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + NU_HR10_CALIB_RVS3,
            MAIN_PATH_EM1 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + NU_LR10_CALIB_RVS2,
            MAIN_PATH_EM1 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + NU_LR10_CALIB_RVS3,};

    // //////////////////////////////////////
    // For test EM2
    // //////////////////////////////////////

    private static final String MAIN_PATH_EM2 = MAIN_TEST_PATH + "EM2_test_NU_data_tables_V3"
            + FILE_SEPARATOR;

    /**
     * The 24 dataset 2 folders: 15 calibration and 9 validation. Validation paths contain
     * "Validation", which getCalibratorFileParameters also checks to add the 300000 sequence
     * offset.
     */
    private static final String[] FOLDER_PATH_EM2 = {
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_AF1_AF",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_AF12_AF",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_HR1_calib_RVS1",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_HR1_calib_RVS2",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_HR1_calib_RVS3",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_HR10_calib_RVS1",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_HR10_calib_RVS2",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_HR10_calib_RVS3",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_LR10_calib_RVS1",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_LR10_calib_RVS2",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_LR10_calib_RVS3",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_XP1_BP",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_XP12_BP",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_XP1_RP",
            MAIN_PATH_EM2 + CALIBRATION_SEQUENCES + FILE_SEPARATOR + "NU_XP12_RP",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_AF12_valid_AF",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_HR_valid_RVS1",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_HR_valid_RVS2",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_HR_valid_RVS3",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_LR_valid_RVS1",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_LR_valid_RVS2",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_LR_valid_RVS3",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_XP12_valid_BP",
            MAIN_PATH_EM2 + VALIDATION_SEQUENCES + FILE_SEPARATOR + "NU_XP12_valid_RP",
    };

    /**
     * Used to strip the file extension and to find the end of the sequence number in file names.
     */
    private static final String DOT = ".";
    /**
     * File names are split on this character; index 1 holds the mode, index 2 the type letter and
     * index 3 the CCD strip name.
     */
    private static final String USCORE = "_";

    // common baseline offsets keyed by EM set, ccdRow, ccdStrip, binning AL and binning AC
    private static final Map<MultiKey, Double> COMMON_BASELINE_LUT = getCommonBaselineLUTEm();
    // EM2 common baseline model coefficients keyed by ccdStrip and binning AL
    private static final Map<MultiKey, Double[]> COMMON_BASELINE_PARAMS_EM2 = getCommonBaselineParamsEm2();


    /**
     * Parallel to INVALID_COLUMN: entry i here pairs with entry i there, so both arrays must keep
     * the same length and order. The ids are adjusted sequence numbers, including the file-type
     * and device offsets from getCalibratorFileParameters.
     */
    private static final int[] INVALID_SEQUENCE = {306003, 306008, 306010, 306013, 306018};

    /**
     * AC columns paired index by index with INVALID_SEQUENCE; one column value may appear in
     * several pairs.
     */
    private static final short[] INVALID_COLUMN = {1638, 1630, 1634, 1638, 1630};


    // ///////////////////////////////////////////////
    // / Static methods ///
    // ///////////////////////////////////////////////


    /**
     * Reads calibration tables from appropriate text files and adds them to a map of lists whose keys
     * are associated to particular sets of calibrator batches.
     * 
     * @param calibratorsMap
     *            The map to fill in.
     * @param file
     *            The file to read.
     * @param dataType
     *            The dataType of the processing.
     * @param binAc
     *            flag to bin across AC.
     */
    private static void addCalibratorsFromFileToMap(
            Map<MultiKey, List<Calibrator>> calibratorsMap, File file, int dataType, boolean binAc) {
        // Only datasets 1 and 2 have a file format here; any other value logs an error and adds
        // nothing, so the default branch of the switch below is never reached.
        if (dataType > 2 || dataType < 1) {
            LOGGER.error("Unknown dataSet. Returning void..");
            return;
        }

        // The MultiKey is positional: 0 binning AL, 1 validation flag, 2 adjusted sequence number,
        // 3 field separator, 4 CCD strip, 5 timestamp.
        MultiKey parameters = getCalibratorFileParameters(file, dataType);

        byte binningAl = (byte) parameters.getKeys()[0];
        boolean isValidation = (boolean) parameters.getKeys()[1];
        int seqNum = (int) parameters.getKeys()[2];
        String separator = (String) parameters.getKeys()[3];
        CCD_STRIP ccdStrip = (CCD_STRIP) parameters.getKeys()[4];
        // Despite its name, this holds the timestamp from slot 5. Dataset 1 always gets 0 there.
        // Dataset 2 gets null when the timestamp table has no entry, and then the whole file is
        // skipped.
        long dataSetType = Long.MIN_VALUE;
        if (parameters.getKeys()[5] != null) {
            dataSetType = (long) parameters.getKeys()[5];
        } else {
            LOGGER.trace("No time stamp ... aborting file.");
            return;
        }

        try {
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            InputStreamReader inStreamReader = new InputStreamReader(in, Charset.defaultCharset());
            BufferedReader br = new BufferedReader(inStreamReader);

            boolean xpLim = false;
            // Files larger than 7274 bytes set xpLim. In the dataset 1 reader this stops XP strips
            // from getting nBraking 1.
            if (file.length() > 7274L) {
                xpLim = true;
            }
            // Header lines are skipped without checks: two for validation files, four for all
            // other files.
            br.readLine();
            br.readLine();
            if (!isValidation) {
                br.readLine();
                br.readLine();
            }
            String strLine;
            // Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                boolean ok = true;
                Calibrator c = readCalibratorFromLine(separator, strLine, seqNum, dataSetType,
                        xpLim, ccdStrip, dataType);
                // Bit 3 (value 8) is ORed in after parsing, so the flag bits already derived from
                // the line are kept.
                if (file.getName().contains("GATE_ACTIVATED")) {
                    c.setFlags((byte) (c.getFlags() | 8));
                }

                // check data validity
                switch (dataType) {
                    // Dataset 1 checks each calibrator against its strip, binning and column. The
                    // dataset 2 check uses only the file, binning AL and sequence, so it keeps or
                    // drops every line of a file together.
                    case 1:
                        ok = emOneCalibratorIsValid(binningAl, seqNum, ccdStrip, c);
                        break;
                    case 2:
                        ok = emTwoCalibratorIsValid(file, binningAl, isValidation, seqNum, ccdStrip);
                        break;
                    default:
                        throw new CalibrationToolsInvalidDataException("Unknown datatype! "
                                + dataType);
                }

                // Validation files, or a call with binAc false, pass noAcBins true, which files
                // the calibrator under AC binning 0. Only calibration files read with binAc true
                // keep their own AC binning in the key.
                if (ok) {
                    addCalibratorToMap(calibratorsMap, c, CCDROW, ccdStrip, binningAl, dataSetType,
                            isValidation || !binAc);
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Ignored screwy data.");
                    }
                }
            }

            // Close the input stream
            br.close();
            inStreamReader.close();
            in.close();
            fstream.close();
        } catch (IOException e) {
            // Calibrators added before the read error stay in the map. Parse failures such as
            // NumberFormatException are not IOExceptions and end the whole load.
            LOGGER.error("Oops! IOError", e);
        }
    }

    private static boolean emTwoCalibratorIsValid(File file, byte binningAl, boolean isValidation,
            int seqNum, CCD_STRIP ccdStrip) {
        // seqNum % 1000 strips the file-type and device offsets, provided the raw number is below
        // 1000. Example: raw SEQ 15 in an AF12 C file gives 15 + 200000 + 1000 = 201015, and
        // 201015 % 1000 = 15 falls in 13–18, so with TDI 1 on AF2, AF5 or AF8 the line is dropped.
        // The second bad range is 25–30.
        boolean keep = true;
        /*
         * Drop calibrators of the AF12 C calibration files in AF2/5/8 at TDI=1 whose sequence falls
         * in the bad ranges
         */
        boolean sequenceIsBad = (seqNum % 1000 > 12 && seqNum % 1000 < 19) || (seqNum % 1000 > 24 && seqNum % 1000 < 31);
        boolean fileIsCAndAF12 = file.getName().contains(C) && file.getName().contains("_AF12_")
                && !isValidation;
        // Binning AL 1 is the TDI=1 case named above. Validation files never match, because
        // fileIsCAndAF12 requires a non-validation file.
        if ((ccdStrip == CCD_STRIP.AF2 || ccdStrip == CCD_STRIP.AF5 || ccdStrip == CCD_STRIP.AF8)
                && binningAl == 1 && fileIsCAndAF12 && sequenceIsBad) {
            keep = false;
        }
        return keep;
    }

    /**
     * Only RVS2 and RVS3 strips are filtered; calibrators on every other strip are kept. The
     * number of flushes is read only for RVS2, the one strip whose rule uses it.
     */
    private static boolean emOneCalibratorIsValid(byte binningAl, int seqNum, CCD_STRIP ccdStrip,
            Calibrator c) {
        boolean keep = true;
        short acColumn = c.getAcColumn();
        byte binningAc = c.getBinningAc();
        switch (ccdStrip) {
            case RVS2:
                short nFlush = c.getNFlush();
                keep = emOneCalibratorIsValidRVS2(binningAl, seqNum, acColumn, binningAc, nFlush);
                break;
            case RVS3:
                keep = emOneCalibratorIsValidRVS3(binningAl, seqNum, acColumn, binningAc);
                break;
            default:
                keep = true;
                break;
        }
        return keep;
    }

    /**
     * Binning AL 1 uses the HR rules and 3 the LR rules; any other binning AL is kept.
     */
    private static boolean emOneCalibratorIsValidRVS3(byte binningAl,
            int seqNum,
            short acColumn,
            byte binningAc) {
        boolean keep = true;
        if (binningAl == 1) {
            keep = emOneCalibratorIsValidRVS3HR(seqNum, acColumn, binningAc, keep);
        } else if (binningAl == 3) {// LR
            keep = emOneCalibratorIsValidRVS3LR(seqNum, acColumn, binningAc, keep);
        }
        return keep;
    }

    /**
     * keep2 is the incoming verdict, and helpers in this chain can only clear it, never set it
     * back to true.
     */
    private static boolean emOneCalibratorIsValidRVS3LR(int seqNum,
            short acColumn,
            byte binningAc,
            boolean keep2) {
        boolean keep = keep2;
        if (binningAc == 10) {
            keep = emOneCalibratorIsValidRVS3LRFullyBinned(seqNum, acColumn, keep);
        }
        // On integer columns these open ranges drop 104–181, 774–784 and 844–864, plus column
        // 1194, whatever the AC binning. Example: column 780 is dropped and 865 is kept.
        if (acColumn > 103.0 && acColumn < 182.0) {
            keep = false;
        } else if (acColumn > 773.0 && acColumn < 785.0) {
            keep = false;
        } else if (acColumn > 843.0 && acColumn < 865.0) {
            keep = false;
        } else if (acColumn == 1194) {
            keep = false;
        }
        return keep;
    }

    /**
     * Drops sequences 1–9 in columns 104–181 inclusive.
     */
    private static boolean emOneCalibratorIsValidRVS3LRFullyBinned(int seqNum, short acColumn, boolean keep2) {
        boolean keep = keep2;
        if ((seqNum >= 1 && seqNum <= 9) && (acColumn >= 104.0 && acColumn <= 181.0)) {
            keep = false;
        }
        return keep;
    }


    /**
     * AC binning 1 and 10 have their own rules; any other AC binning keeps the incoming verdict.
     */
    private static boolean emOneCalibratorIsValidRVS3HR(int seqNum, short acColumn, byte binningAc, boolean keep2) {
        boolean keep = keep2;
        if (binningAc == 1) {
            keep = emOneCalibratorIsValidRVS3HRUnbinned(seqNum, acColumn, keep);
        } else if (binningAc == 10) {
            keep = emOneCalibratorIsValidRVS3HRFullyBinned(seqNum, acColumn, keep);
		}
		return keep;
	}

    // fully binned HR RVS3 signatures
    private static boolean emOneCalibratorIsValidRVS3HRFullyBinned(int seqNum, short acColumn, boolean keep2) {
        // Every branch only clears keep, so the order of the chain does not change the result.
        // Together they drop columns 104–181, 770–784, 844–864 and 1194.
        boolean keep = keep2;
        if ((acColumn > 769 && acColumn < 784)) {
            keep = false;
        } else if (((seqNum >= 1 && seqNum <= 54)) && acColumn >= 104 && acColumn <= 144) {
            keep = false;
        } else if (acColumn > 103.0 && acColumn < 182.0) {
            keep = false;
        } else if (acColumn > 773.0 && acColumn < 785.0) {
            keep = false;
        } else if (acColumn > 843.0 && acColumn < 865.0) {
            keep = false;
        } else if (acColumn == 1194) {
            keep = false;
        }
        return keep;
    }

    private static boolean emOneCalibratorIsValidRVS3HRUnbinned(int seqNum, short acColumn, boolean keep2) {
        // Drops columns 109–117 for sequences 25–36, and columns 780–783 for any sequence.
        boolean keep = keep2;
        if ((seqNum >= 25 && seqNum <= 36)
                && (acColumn >= 109 && acColumn <= 117)) {
            keep = false;
        } else if (acColumn > 779 && acColumn < 784) {
            keep = false;
        }
        return keep;
    }

    private static boolean emOneCalibratorIsValidRVS2(byte binningAl,
            int seqNum,
            short acColumn,
            byte binningAc,
            short nFlush) {
        // Columns 88–100 are dropped first for every binning. The HR and LR helpers start from
        // this verdict and can only clear it, so such a column stays dropped.
        boolean keep = true;
        if (acColumn > 87.0 && acColumn < 101.0) {
            keep = false;
        }
        if (binningAl == 1) {
            keep = emOneCalibratorIsValidRVS2HR(seqNum, binningAc, nFlush, keep);
        } else if (binningAl == 3) {
            keep = emOneCalibratorIsValidRVS2LR(acColumn, binningAc, keep);
        }
        return keep;
    }

    private static boolean emOneCalibratorIsValidRVS2LR(short acColumn, byte binningAc, boolean keep2) {
        // Applies only to AC binning 10, dropping columns 84–94 and 631–640.
        boolean keep = keep2;
        // LR RVS2 signatures
        if ((binningAc == 10) && ((acColumn > 83.0 && acColumn < 95.0) || (acColumn > 630.0 && acColumn < 641))) {
            keep = false;
        }
        return keep;
    }

    private static boolean emOneCalibratorIsValidRVS2HR(int seqNum, byte binningAc, short nFlush, boolean keep2) {
        // Drops unbinned samples of sequences 32–33 only when the number of flushes is exactly 45
        // or 50.
        boolean keep = keep2;
        if (binningAc == 1 &&
                (seqNum >= 32 && seqNum <= 33) &&
                (nFlush == 45 || nFlush == 50)) {
            keep = false;
        }
        return keep;
    }

    /**
     * Adds a calibrator to a map.
     * 
     * @param calibratorsMap
     *            The map to be modified, associated to a particular set of calibrator batches.
     * @param c
     *            The calibrator to add.
     * @param row
     *            The CCDROW associated to the calibrator.
     * @param ccdStrip
     *            The CCDSTRIP associated to the calibrator.
     * @param binningAl
     *            The binningAl associated to the calibrator.
     * @param dataSetType
     *            The timeStamp associated to the calibrator.
     * @param noAcBins
     *            flag to bin across AC.
     */
    private static void addCalibratorToMap(
            Map<MultiKey, List<Calibrator>> calibratorsMap,
            Calibrator c,
            CCD_ROW row,
            CCD_STRIP ccdStrip,
            byte binningAl,
            long dataSetType, boolean noAcBins) {
        // AC binning 0 in the key marks batches whose calibrators were pooled across their own AC
        // binnings.
        byte binningAc = c.getBinningAc();
        if (noAcBins) {
            binningAc = 0;
        }

        // Only strictly positive signals are stored; zero, negative and NaN values fail the test
        // and are only traced.
        if (c.getSignal() > 0.) {
            // addCalibratorsToCalibratorBatches reads these parts back by index and casts each to
            // byte, so this order (row, strip, binning AL, binning AC) and boxed byte values are
            // required.
            MultiKey mKey = new MultiKey(row.getCcdRowNumber(), ccdStrip.getCcdStripNumber(),
                    binningAl, binningAc);
            // A list is created only just before a calibrator is added to it, so no list in the
            // map is ever empty.
            if (!calibratorsMap.containsKey(mKey)) {
                calibratorsMap.put(mKey, new ArrayList<Calibrator>());
            }
            if (c.getSignal() > 0.) {
                calibratorsMap.get(mKey).add(c);
            }
        } else {
            LOGGER.trace("Tabular data problem");
        }
    }

    /**
     * Checks if the calibBatches are valid.
     */
    public static boolean areCalibBatchesValid(Collection<CalibratorBatch> calibBatches) {
        // Every batch is checked and each problem is logged, rather than stopping at the first
        // one. The result is false for a null or empty collection, or when any batch has a null or
        // empty calibrator array.
        boolean rtn = true;
        if (calibBatches != null) {
            if (!calibBatches.isEmpty()) {
                for (CalibratorBatch batch : calibBatches) {
                    if (batch.getNuCalibrators() == null) {
                        LOGGER.error("null array of calibrators in calibBatches");
                        rtn = false;
                    } else if (batch.getNuCalibrators().length < 1) {
                        LOGGER.error("empty array of calibrators in calibBatches");
                        rtn = false;
                    }
                }
            } else {
                LOGGER.error("empty calibBatches");
                rtn = false;
            }
        } else {
            LOGGER.error("null calibBatches");
            rtn = false;
        }
        return rtn;
    }

    /**
     * Returns calibrator data in a collection of CalibratorBatches.
     * 
     * @param folders
     *            the folders from which to read.
     * @param fileType
     *            The type of files to read (only used for EM2).
     * @param datasetType
     *            The dataSetType to be read.
     * @param binAc
     *            flag to bin across AC.
     * 
     * @return The CalibratorBatches with the data read from these files.
     */
    public static Collection<CalibratorBatch> getCalibratorBatchesFromFolders(String[] folders,
            int fileType,
            int datasetType,
            boolean binAc) {

        Map<MultiKey, CalibratorBatch> calibratorBatchMap = new HashMap<>();

        Map<MultiKey, List<Calibrator>> calibratorsMap = new HashMap<>();

        // Only dataset 2 filters files by type letter; for other datasets "ANY" is used just in
        // the log message.
        boolean discardFiles = false;
        String fileTypeString = "ANY";
        if (datasetType == 2) {
            discardFiles = true;
            fileTypeString = getFileTypeString(fileType);
        }
        LOGGER.trace("Starting...");
        LOGGER.info("DataSet type to be read: EM" + datasetType + ", with filetype: "
                + fileTypeString);
        // Fills calibratorsMap first; batches can only be built once all folders are read, because
        // one key may collect lines from many files.
        addCalibratorsFromFoldersToMap(folders, datasetType, binAc, calibratorsMap, discardFiles, fileTypeString);

        addCalibratorsToCalibratorBatches(calibratorBatchMap, calibratorsMap);
        // Returns null when no batch was built at all, for example when every folder is missing or
        // every line was dropped, or when any batch is invalid.
        if (areCalibBatchesValid(calibratorBatchMap.values())) {
            LOGGER.trace("Returning Calibrators read from files..");
        } else {
            return null;
        }
        // The values view of a HashMap, so the batch order is unspecified.
        return calibratorBatchMap.values();
    }

    private static void addCalibratorsToCalibratorBatches(Map<MultiKey, CalibratorBatch> calibratorBatchMap,
            Map<MultiKey, List<Calibrator>> calibratorsMap) {
        // Each map entry becomes one batch under the same key, so there is one batch per distinct
        // row, strip, binning AL and binning AC.
        for (Map.Entry<MultiKey, List<Calibrator>> entry : calibratorsMap.entrySet()) {
            MultiKey key = entry.getKey();
            Object[] keys = key.getKeys();
            CalibratorBatch batch = new CalibratorBatchImpl();
            batch.setBinningAc((byte) keys[3]);
            batch.setBinningAl((byte) keys[2]);
            batch.setCcdRow((byte) keys[0]);
            batch.setCcdStrip((byte) keys[1]);
            // The TreeSet keeps distinct timestamps in ascending order, so first() and last() give
            // the earliest and latest. For dataset 1 every timestamp is 0, so both ends are 0. The
            // set is never empty, because addCalibratorToMap never leaves an empty list.
            SortedSet<Long> timeStamps = new TreeSet<>();
            for (Calibrator calib : entry.getValue()) {
                long timeStamp = calib.getTimeStamp();
                if (!timeStamps.contains(timeStamp)) {
                    timeStamps.add(timeStamp);
                }
            }

            batch.setTStart(timeStamps.first());
            batch.setTEnd(timeStamps.last());
            // The array is a new copy, so sorting it leaves the list in calibratorsMap in
            // file-reading order.
            Calibrator[] calibs = entry.getValue().toArray(new Calibrator[0]);
            Arrays.sort(calibs, new CalibratorSequenceComparator());
            batch.setNuCalibrators(calibs);
            calibratorBatchMap.put(key, batch);
            LOGGER.trace("Created batch with key: " + key.toString() + " , time range: "
                    + batch.getTStart() + ":" + batch.getTEnd() + " ,containing  "
                    + batch.getNuCalibrators().length + " calibrators with the following timestamps: "
                    + timeStamps);
        }
    }

    private static void addCalibratorsFromFoldersToMap(String[] folders, int datasetType, boolean binAc,
            Map<MultiKey, List<Calibrator>> calibratorsMap, boolean discardFiles, String fileTypeString) {
        for (String folder : folders) {
            // Directory path here
            File folderDir = new File(folder);
            // listFiles returns null when the path is not a readable directory. The method then
            // returns, so later folders in the array are not read either.
            File[] fileList = folderDir.listFiles();
            if (fileList == null) {
                return;
            }
            for (File file : fileList) {
                // Hidden files and subdirectories are skipped; folders are not searched
                // recursively.
                if (!file.isHidden() && !file.isDirectory()) {
                    if (discardFiles) {
                        boolean ok = false;
                        // A file passes if its third underscore-separated name field equals any
                        // one letter of fileTypeString. With "AC", fields "A" and "C" pass and "B"
                        // does not. A name with fewer than three fields throws
                        // ArrayIndexOutOfBoundsException.
                        char[] cs = new char[fileTypeString.length()];
                        fileTypeString.getChars(0, fileTypeString.length(), cs,
                                0);
                        for (char c : cs) {
                            if (file.getName().split(USCORE)[2].equals(String.valueOf(c))) {
                                ok = true;
                            }
                        }
                        if (!ok) {
                            continue;
                        }
                    }
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Reading calibrator info from file " + file);
                    }
                    addCalibratorsFromFileToMap(calibratorsMap, file, datasetType, binAc);
                }
            }
        }
    }

    /**
     * Codes 1–6 choose a letter set; any other value, including 0 and negatives, selects all of A,
     * B and C. The multi-letter sets are matched one letter at a time by
     * addCalibratorsFromFoldersToMap.
     */
    private static String getFileTypeString(int fileType) {
        String fileTypeString;
        switch (fileType) {
            case 1:
                fileTypeString = "A";
                break;
            case 2:
                fileTypeString = "B";
                break;
            case 3:
                fileTypeString = "C";
                break;
            case 4:
                fileTypeString = "V";
                break;
            case 5:
                fileTypeString = "AC";
                break;
            case 6:
                fileTypeString = "AB";
                break;
            default:
                fileTypeString = "ABC";
                break;
        }
        return fileTypeString;
    }


    /**
     * <p>
     * Gets several parameters associated to a particular calibration file.
     * </p>
     * <br>
     * <p>
     * Possible parameters are:
     * </p>
     * <br>
     * <p>
     * - Binning AL - Valid/Calib flag - Sequence number - String separator - CCD Strip
     * - Timestamp
     * </p>
     * <br>
     * 
     * @param file
     *            The file to use.
     * @param dataType
     *            The dataSetType to be read.
     * 
     * @return A MultiKey associated to the parameters named above.
     */
    public static MultiKey getCalibratorFileParameters(File file, int dataType) {

        // The sequence number is the text between "SEQ" and the next dot. Example: for a name such
        // as NU_LR10_B_RVS2_SEQ12.dat it is "12".
        int beginIndex = file.getName().indexOf("SEQ") + 3;
        int endIndex = file.getName().indexOf(DOT, beginIndex);


        Object[] params = new Object[6];
        /* get Binning Al */
        String[] filenameValues = file.getName().substring(0, file.getName().lastIndexOf(DOT))
                .split(USCORE);
        byte binningAl = -128;
        // Any "LR" in the mode field gives binning AL 3; every other mode gives 1.
        if (filenameValues[1].contains("LR")) {
            binningAl = 3;
        } else {
            binningAl = 1;
        }
        params[0] = binningAl;

        boolean isValidation = false;
        /* test if Validation */
        if (file.getName().split(USCORE)[2].equals(String.valueOf(V))
                || file.getName().split(USCORE)[2].equals(String.valueOf("valid"))) {
            isValidation = true;
        }

        /* get seq number */
        int seqNum = Integer.parseInt(file.getName().substring(beginIndex, endIndex));

        // Dataset 1 keeps this timestamp of 0; dataset 2 overwrites it from the timestamp table,
        // possibly with null.
        params[5] = 0l;

        params[1] = isValidation;

        // Dataset 1 lines are tab-separated and dataset 2 lines space-separated; other datasets
        // leave the separator null.
        String separator = null;
        switch (dataType) {
            case 1:
                separator = "\t";
                break;
            case 2:
                separator = " ";
                final CCD_STRIP ccdStrip;
                final String mode;
                final String letter;
                MultiKey timeStampKey;
                // The timestamp table is keyed by strip number, mode field and type letter. A key
                // with no entry stores null, which makes addCalibratorsFromFileToMap skip the
                // file.
                ccdStrip = CCD_STRIP.valueOf(filenameValues[3]);
                mode = filenameValues[1];
                letter = filenameValues[2];
                timeStampKey = new MultiKey(ccdStrip.getCcdStripNumber(), mode, letter);
                params[5] = PrescanUtilities.getTimeStampLutEm2().get(timeStampKey);
                // The file-type offsets keep sequence numbers of different file types from
                // colliding. Continuing the example, type B gives 12 + 100000 = 100012; only the
                // first matching branch applies.
                if (file.getName().contains("_B_")) {
                    seqNum = seqNum + 100000;// Adjustment of B seqs in EM2
                } else if (file.getName().contains(C)) {
                    seqNum = seqNum + 200000;
                } else if (file.getName().contains("_V_") || file.getAbsolutePath().contains("Validation")) {
                    seqNum = seqNum + 300000;
                    isValidation = true;
                }
                break;

            default:
                LOGGER.error("Unknown datatype...");
        }
        // Continuing the example, the name contains LR10, so 4000 more gives a final sequence
        // number of 104012.
        seqNum = incrementSeqNumForDevice(file, seqNum);

        params[2] = seqNum;

        params[3] = separator;

        /* get ccd strip */
        CCD_STRIP ccdStrip = CCD_STRIP.valueOf(filenameValues[3]);
        // CCD_STRIP.valueOf throws IllegalArgumentException when the fourth name field is not an
        // enum constant name.
        params[4] = ccdStrip;
        return new MultiKey(params);
    }

    private static int incrementSeqNumForDevice(File file, int seqNum2) {
        // Each check is independent, so a name containing several of these tokens gets all their
        // offsets added together.
        int seqNum = seqNum2;
        /*
         * Adjust sequence numbers, to include an effective sequence number changing with device
         */
        if (file.getName().contains("AF12")) {
            seqNum = seqNum + 1000;
        }
        if (file.getName().contains("HR01")) {
            seqNum = seqNum + 2000;
        }
        if (file.getName().contains("HR10")) {
            seqNum = seqNum + 3000;
        }
        if (file.getName().contains("LR10")) {
            seqNum = seqNum + 4000;
        }
        if (file.getName().contains("XP01")) {
            seqNum = seqNum + 5000;
        }
        if (file.getName().contains("XP12")) {
            seqNum = seqNum + 6000;
        }
        return seqNum;
    }


    /**
     * Get the CommonBaselineParams02s corresponding to a Calibratorbatch.
     * 
     * @param emSet
     *            The EM set number.
     * @param calibBatch
     *            The calibratorbatch in question.
     * 
     * @return The associated CommonBaselineParam02.
     */
    public static List<CommonBaselineParam02> getCommonBaseline02Pars(byte emSet, CalibratorBatch calibBatch) {

        // Returns a fixed-size single-element list built with Arrays.asList, so callers cannot add
        // or remove elements. Every call has status SUCCEEDED, a diagonal 2x2 covariance and an
        // RMS residual of 1.
        CommonBaselineParam02[] cbps = new CommonBaselineParam02[1];
        cbps[0] = new CommonBaselineParam02Impl();
        FitParam fp = new FitParamImpl();
        fp.setStatus(Status.SUCCEEDED);
        fp.setCovar(new double[][] { {0.0001, 0.0}, {0.0, 0.01} });
        fp.setRmsResidual(1.f);
        cbps[0].setFitParams(fp);

        // Only dataset 2 has coefficients; for any other set the coefficients stay unset and an
        // error is logged.
        switch (emSet) {
            case 2:
                cbps[0].setCoeffs(getModel02CommonBaselineParsEm2(calibBatch));
                break;
            default:
                LOGGER.error("CANNOT SET COMMON BASELINE PARAMS FOR DATASETS OTHER THAN EM2!!");
                break;
        }
        return Arrays.asList(cbps);
    }


    /**
     * Keys are EM set, CCD row, strip, binning AL and AC binning. MultiKey compares parts with
     * equals, so a Byte 16 never matches an Integer 16; the byte casts must match the byte values
     * a CalibratorBatch returns. Set 1 covers strips 16–17, and set 2 covers strips 4–17 with AC
     * binnings 1, 10 or 12.
     */
    private static Map<MultiKey, Double> getCommonBaselineLUTEm() {
        Map<MultiKey, Double> t = new HashMap<>();
        // keys: EM set, ccdRow, ccdStrip, binAl, acBin
        t.put(new MultiKey((byte) 1, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 1, (byte) 1), 4.710312499999418);
        t.put(new MultiKey((byte) 1, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 1, (byte) 10), 9.419648437500655);
        t.put(new MultiKey((byte) 1, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 3, (byte) 10), 12.21039062499949);

        t.put(new MultiKey((byte) 1, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 1, (byte) 1), 68.94007812500058);
        t.put(new MultiKey((byte) 1, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 1, (byte) 10), 11.60980468749949);
        t.put(new MultiKey((byte) 1, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 3, (byte) 10), -0.46960937500080036);


        // em2
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 4, (byte) 1, (byte) 1), -0.534997558593659);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 5, (byte) 1, (byte) 1), -2.02);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 5, (byte) 1, (byte) 12), -1.04);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 8, (byte) 1, (byte) 1), -1.15);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 8, (byte) 1, (byte) 12), -0.24);

		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 11, (byte) 1, (byte) 1), 0.56);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 11, (byte) 1, (byte) 12), 0.16);

		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 13, (byte) 1, (byte) 1), 1.2);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 13, (byte) 1, (byte) 12), 0.93);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 14, (byte) 1, (byte) 1), -1.55);
		t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 14, (byte) 1, (byte) 12), -0.15);

        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 15, (byte) 1, (byte) 1), 4.92);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 15, (byte) 1, (byte) 10), 3.47);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 15, (byte) 3, (byte) 10), -0.40);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 15, (byte) 3, (byte) 1), 16.479882812500364);

        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 1, (byte) 1), 5.64);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 1, (byte) 10), 6.48);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 3, (byte) 10), 5.79);


        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 16, (byte) 3, (byte) 1), 15.549999999999272);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 1, (byte) 1), 10.05);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 1, (byte) 10), 5.44);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 3, (byte) 10), 2.93);
        t.put(new MultiKey((byte) 2, CCDROW.getCcdRowNumber(), (byte) 17, (byte) 3, (byte) 1), 10.260351562499636);
        return t;
    }

    /**
     * Keyed by strip and binning AL only, so the same coefficients serve every CCD row. Each array
     * has two coefficients, except strip 4, which has one.
     */
    private static Map<MultiKey, Double[]> getCommonBaselineParamsEm2() {
        Map<MultiKey, Double[]> t = new HashMap<>();


        t.put(new MultiKey((byte) 17, (byte) 1), new Double[] {-0.5253226504179807, 10.302031511949451});
        t.put(new MultiKey((byte) 16, (byte) 1), new Double[] {0.070358247753647, 5.595092378105121});
        t.put(new MultiKey((byte) 15, (byte) 1), new Double[] {-0.15095443377231216, 5.267499707873315});

        t.put(new MultiKey((byte) 17, (byte) 3), new Double[] {0.06306020449175355, 2.2217269261072445});
        t.put(new MultiKey((byte) 16, (byte) 3), new Double[] {0.16847006118120741, 4.116548568250453});
        t.put(new MultiKey((byte) 15, (byte) 3), new Double[] {0.3177131603834438, -3.2189913090571363});

        t.put(new MultiKey((byte) 14, (byte) 1), new Double[] {0.12623009565561533, -1.5607615956857697});
        t.put(new MultiKey((byte) 13, (byte) 1), new Double[] {-0.02330469921248672, 1.2285772632252583});
        t.put(new MultiKey((byte) 11, (byte) 1), new Double[] {-0.03691312698637996, 0.549701667942088});

        t.put(new MultiKey((byte) 8, (byte) 1), new Double[] {0.08237724232491508, -1.1289675733926041});

        t.put(new MultiKey((byte) 5, (byte) 1), new Double[] {0.07665877125461307, -1.7638705999887414});

        t.put(new MultiKey((byte) 4, (byte) 1), new Double[] {-0.7276608203126216});


        return t;
    }


    /**
     * Get the CommonBaselineParam01s corresponding to a Calibratorbatch.
     * 
     * @param emSet
     *            The EM set number.
     * @param calibratorBatch
     *            The calibratorbatch in question.
     * 
     * @return The associated CommonBaselineParam01.
     */
    public static List<CommonBaselineParam01> getCommonBaselinePars(byte emSet, CalibratorBatch calibratorBatch) {
        // Stays 0 when the table has no entry for the batch.
        double commonBaseline = 0.;
        try {
            byte myAcBinning = calibratorBatch.getBinningAc();
            // Batches pooled across AC binnings carry AC binning 0 and are looked up as AC binning
            // 1. Example: set 2, strip 16, binning AL 3, AC binning 0 reads key (2, row, 16, 3, 1)
            // and gives 15.549999999999272.
            if (myAcBinning == 0) {
                myAcBinning = 1;
            }
			// A missing key makes get return null, so doubleValue throws NullPointerException; the
			// catch turns that into the zero default with a warning.
			commonBaseline = COMMON_BASELINE_LUT.get(new MultiKey(emSet, calibratorBatch.getCcdRow(),
					calibratorBatch.getCcdStrip(),
					calibratorBatch.getBinningAl(),
					myAcBinning))
					.doubleValue();
		} catch (NullPointerException e) {
            LOGGER.warn("Using default zero common baseline offset wrt prescan.");
        }
        CommonBaselineParam01[] cbp = new CommonBaselineParam01[1];
        cbp[0] = new CommonBaselineParam01Impl();
        cbp[0].setOffsetWrtPrescan(commonBaseline);
        FitParam fp = new FitParamImpl();
        // The RMS residual depends only on the set: 0.3 for set 1, 0.4 for set 2 and 0 otherwise.
        switch (emSet) {
            case 1:
                fp.setRmsResidual(0.3);
                break;
            case 2:
                fp.setRmsResidual(0.4);
                break;
            default:
                fp.setRmsResidual(0.0);
                break;
        }
        fp.setStatus(Status.SUCCEEDED);
        cbp[0].setFitParams(fp);
        return Arrays.asList(cbp);
    }

    /**
     * Get the FlushParam02s corresponding to a Calibratorbatch.
     * 
     * @param emSet
     *            The EM set number.
     * @param calibBatch
     *            The calibratorbatch in question.
     * 
     * @return The associated FlushParam02.
     */
    public static FlushParam02 getFlush02Pars(byte emSet, CalibratorBatch calibBatch) {
        FlushParam02 flp = new FlushParam02Impl();
        // The recovery time comes from the dataset 2 table for every emSet, keyed by the strip as
        // an Integer; the table is rebuilt on each call.
        flp.setTauRecover(getTauRecEm2().get(Integer.valueOf(calibBatch.getCcdStrip())));

        FitParam fp = new FitParamImpl();
        switch (emSet) {
            case 1:
                fp.setRmsResidual(0.3);
                break;
            case 2:
                fp.setRmsResidual(0.4);
                break;
            default:
                fp.setRmsResidual(0.0);
                break;
        }
        fp.setStatus(Status.SUCCEEDED);
        flp.setFitParams(fp);
        return flp;
    }

    public static List<GlitchParam02> getGlitch02Pars(byte emSet, CalibratorBatch calibBatch) {
        // This one FitParam instance is shared by every GlitchParam02 returned, so changing it
        // through one element changes all of them.
        FitParam fp = new FitParamImpl();
        switch (emSet) {
            case 1:
                fp.setRmsResidual(0.3);
                break;
            case 2:
                fp.setRmsResidual(0.4);
                break;
            default:
                fp.setRmsResidual(0.0);
                break;
        }
        fp.setStatus(Status.SUCCEEDED);

        List<GlitchParam02> gpList = new ArrayList<>();
        int glitches = Constants.NUM_OF_GLITCHES_FOR_TDI_1;
        // Binning AL 3 uses the TDI 3 glitch count; every other binning AL uses the TDI 1 count.
        if (calibBatch.getBinningAl() == 3) {
            glitches = Constants.NUM_OF_GLITCHES_FOR_TDI_3;
		}
		// Glitch numbers run from 0 to the count minus one, and each entry gets kGlitch 1.0 and
		// the strip's recovery time.
		for (byte glitchNum = 0; glitchNum < glitches; glitchNum++) {
			GlitchParam02 gp = new GlitchParam02Impl();
			gp.setTauRecover(getTauRecEm2().get(Integer.valueOf(calibBatch.getCcdStrip())));
			gp.setFitParams(fp);
			gp.setGlitchNumber(glitchNum);
			gp.setKGlitch(1.0);
			gpList.add(gp);
		}

		return gpList;
    }

    /**
     * Returns the shared static array itself, so callers must not modify its elements. Any set
     * other than 1 or 2 returns null.
     */
    public static String[] getFolderPathForEm(byte emSet) {
        String[] folderPath;
        switch (emSet) {
            case 1:
                folderPath = FOLDER_PATH_EM1;
                break;
            case 2:
                folderPath = FOLDER_PATH_EM2;
                break;
            default:
                folderPath = null;
        }
        return folderPath;
    }

    /**
     * Get the GlitchParam01s corresponding to a Calibratorbatch.
     * 
     * @param calibBatch
     *            The calibratorbatch in question.
     * 
     * @return The associated GlitchParam01.
     */
    public static List<GlitchParam01> getGlitchPars(CalibratorBatch calibBatch) {
        // Unlike getGlitch02Pars, only binning AL 1 uses the TDI 1 count here; any other binning
        // AL uses the TDI 3 count.
        double[] deltaGlitchLim = null;
        if (calibBatch.getBinningAl() == 1) {
            deltaGlitchLim = new double[Constants.NUM_OF_GLITCHES_FOR_TDI_1];
        } else {
            deltaGlitchLim = new double[Constants.NUM_OF_GLITCHES_FOR_TDI_3];
        }
        // The new double array is zero-filled, so every deltaGlitchLim is 0.0. Each element gets
        // its own FitParam with only its status set.
        GlitchParam01[] gp = new GlitchParam01[deltaGlitchLim.length];
        for (int i = 0; i < deltaGlitchLim.length; i++) {
            gp[i] = new GlitchParam01Impl();
            gp[i].setDeltaGlitchLim(deltaGlitchLim[i]);

            FitParam fp = new FitParamImpl();
            fp.setStatus(Status.SUCCEEDED);
            gp[i].setFitParams(fp);
        }
        return Arrays.asList(gp);
    }

    private static double[] getModel02CommonBaselineParsEm2(CalibratorBatch calibBatch) {
        // The byte casts match the Byte parts of the table keys. A strip and binning pair with no
        // entry gives null, which ArrayUtils.toPrimitive passes through as null.
        return ArrayUtils.toPrimitive(COMMON_BASELINE_PARAMS_EM2.get(new MultiKey(
                (byte) calibBatch.getCcdStrip(), (byte) calibBatch.getBinningAl())));
    }

    /**
     * Unlike the other tables, this one is keyed by Integer strip number, so callers wrap the
     * strip with Integer.valueOf; a byte key would never match. A new map is built on every call.
     */
    private static Map<Integer, Double> getTauRecEm2() {
        Map<Integer, Double> t = new HashMap<>();

        // recovery time constants keyed by ccdStrip
        t.put(Integer.valueOf(17), 108.8);
        t.put(Integer.valueOf(16), 95d);
        t.put(Integer.valueOf(15), 78d);
        t.put(Integer.valueOf(14), 79d);

        t.put(Integer.valueOf(13), 345.8);
        t.put(Integer.valueOf(5), 359.2);

        t.put(Integer.valueOf(8), 98.8);
        t.put(Integer.valueOf(11), 152.);
        t.put(Integer.valueOf(4), 100d);
        return t;
    }

    /**
     * Tell whether the calibratorBatch has a standard binning.
     * 
     * @param calibBatch
     *            The calibratorBatch to be checked.
     * @return Whether the calibratorBatch has a standard binning.
     */
    public static boolean isStandardBinning(CalibratorBatch calibBatch) {

        // The key parts are boxed as Integer, in the order strip, binning AL, AC binning, to match
        // the keys Constants.isStandardBinning expects.
        return Constants.isStandardBinning(new MultiKey(Integer.valueOf(calibBatch.getCcdStrip()),
                Integer.valueOf(calibBatch.getBinningAl()), Integer.valueOf(calibBatch.getBinningAc())));
    }

    private static Calibrator readCalibratorFromLine(String separator,
            String strLine,
            int sequenceNumber,
            long timeStamp,
            boolean xpLim,
            CCD_STRIP ccdStrip,
            int dataType) {
        // The sequence id and timestamp come from the file name and are the same for every line of
        // a file.
        Calibrator c = new CalibratorImpl();

        /* parse our current line in the text tabular file */
        String[] temp = strLine.split(separator);
        ArrayList<String> list = new ArrayList<>();
        for (String s : temp) {
            // String.split leaves empty tokens between repeated separators; dropping them lets
            // runs of spaces or tabs act as one separator. Example: "12  1" gives the tokens "12"
            // and "1".
            if (!s.isEmpty()) {
                list.add(s);
            }
        }

        String[] currentLineContents = list.toArray(new String[list.size()]);

        c.setSequenceId(sequenceNumber);
        c.setTimeStamp(timeStamp);

        switch (dataType) {
            case 1:
                readEmOneCalibratorFromLine(xpLim, ccdStrip, c, currentLineContents);
                break;
            case 2:
                readEmTwoCalibratorFromLine(c, currentLineContents);
                break;

            default:
                throw new CalibrationToolsInvalidDataException("Unkown datatype! " + dataType);
        }
        return c;
    }

    /**
     * Expects at least nine tokens in the order column, AC binning, signal, tStart, tEnd, flushes,
     * freeze interrupt, flags and braking. A shorter line throws ArrayIndexOutOfBoundsException,
     * which ends the whole load.
     */
    private static void readEmTwoCalibratorFromLine(Calibrator c, String[] currentLineContents) {
        /* Parse into the calibrator */

        short acColumn = (short) Double.parseDouble(currentLineContents[0]);
        // Unlike the column, the AC binning must be written as an integer, because Byte.parseByte
        // rejects "10.0".
        byte binningAc = Byte.parseByte(currentLineContents[1]);
        // clip the AC binning so the last bin does not go beyond column 1979
        if (acColumn + binningAc > 1979) {
            binningAc = (byte) (1979 - acColumn);
        }
        c.setAcColumn(acColumn);
        c.setBinningAc(binningAc);
        c.setSignal(Float.parseFloat(currentLineContents[2]));
        c.setTStart(Integer.parseInt(currentLineContents[3]));
        c.setTEnd(Integer.parseInt(currentLineContents[4]));
        c.setNFlush(Short.parseShort(currentLineContents[5]));

        c.setFreezeInterrupt(Short.parseShort(currentLineContents[6]));
        c.setFlags(Byte.parseByte(currentLineContents[7]));
        c.setNBraking(Byte.parseByte(currentLineContents[8]));

        // Every sample count is fixed at 600 rather than read from the file.
        c.setNSamples((short) 600);
    }

    /**
     * Every numeric field is parsed as a double and then narrowed, so values like "10.0" are
     * accepted. Flags and braking are derived from the other fields, not read. At least seven
     * tokens are required.
     */
    private static void readEmOneCalibratorFromLine(boolean xpLim,
            CCD_STRIP ccdStrip,
            Calibrator c,
            String[] currentLineContents) {
        /* Parse into the calibrator */

        c.setAcColumn((short) Double.parseDouble(currentLineContents[0]));

        byte binningAc = (byte) Double.parseDouble(currentLineContents[1]);
        c.setBinningAc(binningAc);

        c.setSignal(Float.parseFloat(currentLineContents[2]));
        c.setTStart((int) Double.parseDouble(currentLineContents[3]));
        c.setTEnd((int) Double.parseDouble(currentLineContents[4]));

        c.setNFlush((short) Double.parseDouble(currentLineContents[5]));

        c.setFreezeInterrupt((short) Double.parseDouble(currentLineContents[6]));

        c.setNSamples((short) 600);

        // Must run after setNFlush, because both helpers read c.getNFlush().
        int flags = getFlagsFromEmOneCalibratorNFlush(c, currentLineContents);
        c.setFlags((byte) flags);

        byte nBraking = 0;

        nBraking = getNBrakingFromEmOneCalibratonNFlushAcPos(xpLim, ccdStrip, c, nBraking);
        c.setNBraking(nBraking);
    }

    private static byte getNBrakingFromEmOneCalibratonNFlushAcPos(boolean xpLim,
            CCD_STRIP ccdStrip,
            Calibrator c,
            byte nBraking2) {
        byte nBraking = nBraking2;
        // Braking is set only for flushed samples in column 14 or above; otherwise the passed-in
        // value (0) is returned.
        if (c.getNFlush() > 0 && c.getAcColumn() > 13.0) {
            // isAf1 is tested first, so it takes precedence over the general isAf case. XP strips
            // get braking only when the file was not large enough to set xpLim.
            if (ccdStrip.isAf1()) {
                nBraking = 2;
            } else if (ccdStrip.isAf()) {
                nBraking = 1;
            } else if (ccdStrip.isXp() && !xpLim) {
                nBraking = 1;
            }
        }
        return nBraking;
    }

    private static int getFlagsFromEmOneCalibratorNFlush(Calibrator c, String[] currentLineContents) {
        // Bit 1 reads the raw text of column 6 again, not the truncated short. Example: "0.5"
        // stores a freeze interrupt of 0 but still sets bit 1.
        int flags = 0;
        // bit 0: flushed
        if (c.getNFlush() > 0) {
            flags |= 0b00000001;
        }
        // bit 1: freeze interrupt
        if (Double.parseDouble(currentLineContents[6]) > 0.0) {
            flags |= 0b00000010;
        }
        // bit 2: value in column 8 is positive
        if (currentLineContents.length > 8 && Double.parseDouble(currentLineContents[8]) > 0.0) {
            flags |= 0b00000100;
        }
        return flags;
    }


    /**
     * Returns the first device parameter whose CCD row, CCD strip and binning AL match those of the
     * given batch, or null if there is none.
     */
    public static <T extends DeviceParam> T getDeviceParam(Collection<T> dParameters,
            CalibratorBatch batch) {
        // AC binning is not compared. The first match in the collection's iteration order wins,
        // and an empty collection gives null.
        T result = null;
        for (T deviceParam : dParameters) {
            if (deviceParam.getCcdRow() == batch.getCcdRow() &&
                    deviceParam.getCcdStrip() == batch.getCcdStrip() &&
                    deviceParam.getBinningAl() == batch.getBinningAl()) {
                result = deviceParam;
                break;
            }
        }
        return result;
    }

    public static boolean validatorIsOK(Calibrator calibrator) {
        // Checks every pair without stopping early; the result is false if the sequence id and AC
        // column both match any one index.
        boolean result = true;

        for (int i = 0; i < INVALID_SEQUENCE.length; i++) {
            if (calibrator.getSequenceId() == INVALID_SEQUENCE[i] &&
                    calibrator.getAcColumn() == INVALID_COLUMN[i]) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Finds the bias record handlers matching the CCD row, CCD strip and binning AL of a batch.
     * 
     * @param handlers
     *            The handlers to search.
     * @param batch
     *            The calibrator batch to match.
     * @return A two-element array: the handler with AC binning 1 first, the other one second.
     */
    public static BiasRecordHandler[] getHandler(
            Collection<BiasRecordHandler> handlers,
            CalibratorBatch batch) {

        // Slot 0 takes the matching handler with AC binning 1, and slot 1 takes a matching handler
        // with any other AC binning. A later match overwrites its slot until both are filled, and
        // either slot stays null when nothing matches.
        BiasRecordHandler[] result = new BiasRecordHandler[2];

        for (BiasRecordHandler handler : handlers) {
            BiasRecordDt rec = handler.getRecord();
            if (rec.getCcdRow() == batch.getCcdRow() &&
                    rec.getCcdStrip() == batch.getCcdStrip() &&
                    rec.getBinningAl() == batch.getBinningAl()) {
                if (rec.getBinningAc() == 1) {
                    result[0] = handler;
                } else {
                    result[1] = handler;
                }
            }
            // The search stops once both slots are filled, so a later matching handler is never
            // considered.
            if (result[0] != null && result[1] != null) {
                break;
            }
        }
        return result;
    }
}
