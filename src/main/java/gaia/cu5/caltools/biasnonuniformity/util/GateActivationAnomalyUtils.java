package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.dm.CalibrationGateModeOffset;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.IOUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.cdb.CdbUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math4.legacy.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GateActivationAnomalyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(GateActivationAnomalyUtils.class);
    
    /**
     * Must be 1 or 2, because line 148 uses it to index the two-element result of
     * getBothGateModeOffsetsAndErrorsFromPrescans.
     */
    private static final int TARGET_SAMPLE_NUM = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.bias.manager.BiasPrescanManager.targetSampleNum");

    /**
     * The file name carries the configured sample number, so sample 2 reads
     * data/pemnu/CalibrationGateModeOffsets_ps2.gbin.
     */
    public static final String CALIBRATION_GATE_MODE_OFFSETS_FILENAME = String.format("data/pemnu/CalibrationGateModeOffsets_ps%d.gbin", TARGET_SAMPLE_NUM);

    /**
     * Contains gate mode offsets and errors (in ADU) for each device, stored as a
     * mapping: device --> ( OBMT --> offset and error (Pair of Doubles))
     */
    public static final Map<Device, NavigableMap<Long, Pair<Double, Double>>> GATE_ACTIVATION_ANOMALIES_AND_ERRORS = new EnumMap<>(Device.class);

    /**
     * Get gate mode offset and error (in ADU) determined for the given Device at the
     * given OBMT.<br>
     * 
     * WARNING: this will return existing result that is calculated from historical data.
     * You may want to use a different method that calculates and returns the offset/error
     * dynamically (based on provided input data).
     * 
     * @param obmt
     * @param device
     * @return gate mode offset and error in position [0] and [1], respectively
     */
    public static double[] getGateModeOffsetAndError(Device device, long obmt) {
        // Loads lazily on first use. If loading leaves the map empty, the next call tries to read
        // the file again.
        if (GATE_ACTIVATION_ANOMALIES_AND_ERRORS.isEmpty()) {
            appendToMapFromFile();
        }

        NavigableMap<Long, Pair<Double, Double>> nm = GATE_ACTIVATION_ANOMALIES_AND_ERRORS.get(device);

        // A device with no records gets a zero offset and a zero error.
        if (nm == null) {
            return new double[] { .0, .0 };
        }

        // Each record holds from its base OBMT until the next record. With records at 100 and 200,
        // obmt 150 gets the 100 value, 250 gets the 200 value, and 50 falls back to the earliest
        // record, at 100.
        Map.Entry<Long, Pair<Double, Double>> floorEntry = nm.floorEntry(obmt);

        Pair<Double, Double> valueAndError;

        if (floorEntry != null) {
            valueAndError = floorEntry.getValue();
        } else {
            Map.Entry<Long, Pair<Double, Double>> ceilingEntry = nm.ceilingEntry(obmt);
            if (ceilingEntry != null) {
                valueAndError = ceilingEntry.getValue();
            } else {
                // Only reached for an empty per-device map. Maps built from the file always hold
                // at least one entry.
                valueAndError = new ImmutablePair<>(.0, .0);
            }
        }

        return new double[] { valueAndError.getLeft(), valueAndError.getRight() };
    }

    /**
     * Fills the shared map from a file under the working directory if one exists, otherwise from
     * the classpath resource of the same path. On a GaiaException the error is logged and records
     * read so far stay in the map.
     */
    private static void appendToMapFromFile() {
        try {

            Collection<CalibrationGateModeOffset> recordList = new ArrayList<>();
            
            File fallBackFile = new File(CALIBRATION_GATE_MODE_OFFSETS_FILENAME);
            
            if (fallBackFile.exists()) {
                recordList = IOUtil.readGbin(fallBackFile, CalibrationGateModeOffset.class);
            } else {
                // Classpath resource paths always use '/'
                InputStream is = CalibrationGateModeOffset.class.getResourceAsStream("/" + CALIBRATION_GATE_MODE_OFFSETS_FILENAME);
                GbinReader<CalibrationGateModeOffset> reader = GbinFactory.getGbinReader(is);
                reader.readAllToList(recordList);
            }

            for (CalibrationGateModeOffset record : recordList) {

                CCD_ROW ccdRow = CCD_ROW.getCcdRow(record.getCcdRow());
                CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(record.getCcdStrip());

                Device device = Device.of(ccdRow, ccdStrip);

                Pair<Double, Double> value = new ImmutablePair<Double, Double>(record.getOffset(), record.getOffsetError());

                // A later record with the same device and base OBMT replaces the earlier one.
                if (GATE_ACTIVATION_ANOMALIES_AND_ERRORS.containsKey(device)) {
                    GATE_ACTIVATION_ANOMALIES_AND_ERRORS.get(device).put(record.getBaseObmt(), value);
                } else {
                    NavigableMap<Long, Pair<Double, Double>> nm = new TreeMap<>();
                    nm.put(record.getBaseObmt(), value);
                    GATE_ACTIVATION_ANOMALIES_AND_ERRORS.put(device, nm);
                }

            }

        } catch (GaiaException e) {
            LOGGER.error("Could not append to gate mode offset map from file: " + e.getMessage());
        }
    }

    /**
     * Gets gate mode offsets and errors, calculates them from pre-scans
     * 
     * First method determines the level at which the device is operating during pre-scans within CAL 
     * It then compares this to the level outside these bursts, and evaluates the anomaly
     * 
     * @param listOfPrescansForGateOffsetDetermination
     * @param device
     * @return double[2] element array: offset (ADU) and error
     */
    public static double[] getGateModeOffsetAndErrorFromPrescans(List<BiasRecordDt> listOfPrescansForGateOffsetDetermination, Device device) {
        // Both samples are always computed, but only the configured sample's pair is returned.
        double[][] bothResults = getBothGateModeOffsetsAndErrorsFromPrescans(listOfPrescansForGateOffsetDetermination, device);
        double[] configuredResult = bothResults[TARGET_SAMPLE_NUM - 1];
        return configuredResult;
    }    
    
    /**
     * First method determines the level at which the device is operating during pre-scans within CAL 
     * It then compares this to the level outside these bursts, and evaluates the anomaly
     * 
     * @param listOfPrescansForGateOffsetDetermination 
     * @param device 
     * @return anomaly (difference between level during and outside CAL) and error, for sample #1 and sample #2
     */
    public static double[][] getBothGateModeOffsetsAndErrorsFromPrescans(List<BiasRecordDt> listOfPrescansForGateOffsetDetermination, Device device) {
        
        BiasPrescanManager[] psManagers = new BiasPrescanManager[2];
        
        // Create both of these to compute them in one go.
        // 0-indexed, so PS1 is at psManager[0] etc.
        psManagers[0] = new BiasPrescanManager(listOfPrescansForGateOffsetDetermination, 1);
        psManagers[1] = new BiasPrescanManager(listOfPrescansForGateOffsetDetermination, 2);
        
        // A sample without enough data keeps {0, 0}, which looks the same as a measured zero
        // offset with zero error.
        double[][] result = new double[2][]; // index 0 for PS1, index 1 for PS2
        // Initialise with zeroes
        result[0] = new double[]{ 0., 0. };
        result[1] = new double[]{ 0., 0. };
        
        for (int ps = 0; ps < 2; ps++) { // for PS1 and PS2
        
            List<Double> prescanLevelDuringCalibration = new ArrayList<>();
            long earliestCalTime = Long.MAX_VALUE;
            long latestCalTime = Long.MIN_VALUE;
            
            // Burst points outside calibration
            NavigableSet<Long> burstTimesOutside = new TreeSet<>();
            
            // Find all prescans during calibration
            for (BiasRecordDt rec : listOfPrescansForGateOffsetDetermination) {
                // Sample numbers are 1-based while ps is 0-based. Records with a spline order
                // above 0 are excluded.
                if (rec.getSampleNumber() == ps+1 && // 0-indexed!
                    rec.getSplineOrder() <= 0 &&  // Don't include spline data
                    rec.getCcdRow() == device.getCcdRow().getCcdRowNumber() && // Only consider the correct row
                    rec.getCcdStrip() == device.getCcdStrip().getCcdStripNumber()) {
                    
                    // Indexed with the same i as burstTimes, so it needs one value per time: one
                    // for the midpoint case and two when TKnots are present.
                    double[] burstMeans = rec.getSplineCoeffs(); // really TMin and TMax, but order 0
                    
                    long[] burstTimes = new long[1];
                    if (rec.getTKnots() != null) { // Poly order 1, two points (TMin, TMax)
                        burstTimes = rec.getTKnots(); // True data points
                    } else { // Poly order 0, 1 point (midpoint of TMin, TMax)
                        // Integer division truncates, so AlMin 10 and AlMax 15 give 12.
                        burstTimes[0] = (rec.getAlMax() + rec.getAlMin()) / 2L; // Midpoint of period
                    }
                    
                    for (int i = 0; i < burstTimes.length; i++) { // for order 0, only one datapoint so just 0
    
                        long obmt = burstTimes[i];
                        
                        try {
                            // A time counts as outside calibration when no permanent gate is
                            // active, or when the strip is SM and GATE12 is the only one.
                            Set<CCD_GATE> permanentGates = CdbUtil.getPermanentCcdGates(device.getCcdRow(), device.getCcdStrip(), obmt);
                                
                            if (permanentGates.isEmpty() ||
                                (device.getCcdStrip().isSm() && 
                                 permanentGates.size() == 1 && 
                                 permanentGates.contains(CCD_GATE.GATE12))) {
                                // No permanent gate now, or we are on SM and the only gate covering is the standard 12
                                // (SM is the only strip with 12 CCD gates active simultaneously, so single gate is default)
                                burstTimesOutside.add(obmt);
                            } else {    
                                // Prescan level during calibration
                                prescanLevelDuringCalibration.add(burstMeans[i]);
                                // These bound the calibration window. They stay at
                                // MAX_VALUE/MIN_VALUE if no point falls inside, but that case is
                                // skipped later because the inside list is empty.
                                earliestCalTime = Math.min(earliestCalTime, obmt);
                                latestCalTime   = Math.max(latestCalTime, obmt);
                            }
                            
                        } catch (GaiaException e) {
                            // A point whose CDB lookup fails is dropped from both sets.
                            LOGGER.warn("Expected to be able to poll CDB at time " + obmt + " for " + device + " but could not. Continuing anyway ...");
                        }
                        
                    } // end for burst times
                    
                } // end if this prescan is for this device
            } // end for all prescans
            
            double[] meanPrescanLevelOutside = null;
            
            // Get (mean) prescan value outside of pre-calibration
            // Find the prescans most closely surrounding the calibration time
            Long latestTimeBefore  = burstTimesOutside.floor(earliestCalTime);
            Long earliestTimeAfter = burstTimesOutside.ceiling(latestCalTime);
            
            if (latestTimeBefore != null && earliestTimeAfter != null) {
                
                // The bias comes from this sample's manager at the two bracketing times, not from
                // the burst means collected above.
                double[] ps1 = psManagers[ps].getInstantaneousBiasWithError(latestTimeBefore,  device);
                double[] ps2 = psManagers[ps].getInstantaneousBiasWithError(earliestTimeAfter, device);
                
                LOGGER.info("GAA latestTimeBefore = " + TimeUtil.getObmtRev(latestTimeBefore) + " prescan = " + Arrays.toString(ps1));
                LOGGER.info("GAA earliestTimeAfter = " + TimeUtil.getObmtRev(earliestTimeAfter) + " prescan = " + Arrays.toString(ps2));
                
                meanPrescanLevelOutside = new double[2];
                
                // Find the mean, while ignoring what happened during calibration
                meanPrescanLevelOutside[0] = (ps1[0] + ps2[0]) / 2.0; // mean
                meanPrescanLevelOutside[1] = Math.sqrt(ps1[1]*ps1[1] + ps2[1]*ps2[1]); // combine errors in quadrature
            }
            
            // If insufficient pre-scan data has been submitted, skip
            if (prescanLevelDuringCalibration.size() > 0 &&
                meanPrescanLevelOutside != null) {
                
                double[] array = ArrayUtils.toPrimitive(prescanLevelDuringCalibration.toArray(new Double[0]));
                
                // The median keeps a few outlying calibration points from shifting the inside
                // level.
                double medianLevelInside = StatUtils.percentile(array, 50.0);
                
                // The MAD feeds the error estimate on the median. MAD 2.0 ADU over 4 points gives
                // 2.0 × 1.4826 / √4 ≈ 1.48 ADU.
                double madInside = CtSimpleStatistics.getMAD(array, medianLevelInside);
                // Use nsigma to equate MAD with sigma for normal distribution
                double errorOnMedianInside = madInside * 1.4826 / Math.sqrt(array.length);
                
                double levelOutside = meanPrescanLevelOutside[0];
                double errorOnLevelOutside = meanPrescanLevelOutside[1];
                
                // Positive when the level during calibration is higher. An inside median of 105
                // ADU against an outside mean of 100 ADU gives 5 ADU, with the two errors added in
                // quadrature.
                result[ps] = new double[] { 
                        medianLevelInside - levelOutside, // Offset
                        Math.sqrt(errorOnMedianInside*errorOnMedianInside + 
                                  errorOnLevelOutside*errorOnLevelOutside) // Error
                };
                
                LOGGER.info("GAA medianLevelInside = " + medianLevelInside + " levelOutside = " + levelOutside);
                
                LOGGER.info("Determined prescan gate mode calibration offset for " + device.toString() + " as " + 
                            result[ps][0] + " +/- " +  result[ps][1] + " [ADU].");
                
            } else {
                LOGGER.warn("Insufficient prescan data given to determine calibration gate mode offsets in " + device.toString());
            }
            
        } // end for both prescan samples
        
        return result;
    }

}
