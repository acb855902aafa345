package gaia.cu5.caltools.bias.determination;

import gaia.cu1.mdb.cdb.fpa.dm.PemMode;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;
import gaia.cu1.mdb.cu3.idt.raw.dm.PreScan;
import gaia.cu1.mdb.cu3.idu.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasRecordDtImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.numeric.stats.Statistics;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.util.GainTDNUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.ListConversionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determination of the bias prescans of all given devices. The prescans are grouped per device
 * and a bias record is produced for each device and prescan sample.
 * 
 * 
 */
public class PreScanDetermination {

    protected static final Logger LOGGER = LoggerFactory.getLogger(PreScanDetermination.class.getCanonicalName());

    /**
     * Bursts with fewer than this many non-zero samples are skipped.
     */
    private static final int MINIMUM_NUMBER_OF_GOOD_MEASUREMENTS = 10;
    
    /**
     * This is read once per instance from the property of the same name.
     */
    private final boolean useCalToolsData = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ccd.util.GainTDNUtil.useCalToolsData");

    private final List<BiasRecordDt> biasRecords;

    /**
     * Constructor of the biasDetermination - group the given prescans per device and generate
     * a bias record for each device and sample
     * 
     * @param prescans     - list of bias prescans
     * @param jobRange     - range of the input observations
     * @throws GaiaException
     */
    public PreScanDetermination(List<PreScan> prescans, Range<Long> jobRange) throws GaiaException {

        this.biasRecords = new ArrayList<BiasRecordDt>();

        // --- Collect prescans per channel
        Map<Device, List<PreScan>> psByDev = new EnumMap<Device, List<PreScan>>(Device.class);
        // Each device collects all its prescans in input order; the output record is built per
        // device, not per sample address.
        for (PreScan prescan : prescans) {
            CCD_ROW ccdRow = CCD_ROW.getCcdRow(prescan.getCcdRow());
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(prescan.getCcdStrip());
            Device dev = Device.of(ccdRow, ccdStrip);

            List<PreScan> devPrescans = psByDev.get(dev);
            if (devPrescans == null) {
                devPrescans = new ArrayList<PreScan>();
                psByDev.put(dev, devPrescans);
            }

            devPrescans.add(prescan);
        }

        // --- Process each channel and sample
        for (Map.Entry<Device, List<PreScan>> devEntry : psByDev.entrySet()) {

            Device dev = devEntry.getKey();
            List<PreScan> devPrescans = devEntry.getValue();

            LOGGER.info("Processing " + dev);

            // Each device gives two records, one for sample 1 and one for sample 2, from the same
            // prescans.
            generateBiasRecord(dev, devPrescans, true, jobRange);
            generateBiasRecord(dev, devPrescans, false, jobRange);

        }
    }

    /**
     * Generate the bias prescan record for the given storage container
     * 
     * @param dev          - device of inputa prescans to analyse
     * @param devPrescans  - prescans input
     * @param isSampleOne  - is this the 1st sample?
     * @param jobRange     - range of observation considered
     * @throws GaiaException
     */
    private void generateBiasRecord(Device dev, List<PreScan> devPrescans, boolean isSampleOne,
            Range<Long> jobRange) throws GaiaException {

        CCD_ROW ccdRow = dev.getCcdRow();
        CCD_STRIP ccdStrip = dev.getCcdStrip();
        // Prescans are sorted by time so bursts are added in time order; prescans with the same
        // time replace each other.
        Map<Long, PreScan> devPrescanByObmt = new TreeMap<Long, PreScan>();
        for (PreScan prescan : devPrescans) {
            devPrescanByObmt.put(prescan.getTime(), prescan);
        }

        // The sample address and binning come from the first prescan in input order, not the
        // earliest one.
        PreScan firstPrescan = devPrescans.get(0);
        short sampleAcStart = isSampleOne ? firstPrescan.getSample1() : firstPrescan.getSample2();
        // The stored binning is one less than the binning factor, so 1 is added here.
        byte binAc = (byte) (isSampleOne ? firstPrescan.getBinn1() + 1 : firstPrescan.getBinn2() + 1);
        // SM strips have an AL binning of 2, all others 1.
        byte binAl = (byte) (ccdStrip.isSm() ? 2 : 1);
        byte sampleNum = (byte) (isSampleOne ? 1 : 2);

        BiasPreScanSampleDataSet dataset = new BiasPreScanSampleDataSet();

        for (PreScan prescan : devPrescanByObmt.values()) {

            int[] validSamples = extractValidSamples(prescan, ccdRow, ccdStrip, isSampleOne);
            // Count non-zero samples
            int nonZeroSampleCount = 0;

            for (int sample : validSamples) {
                if (sample != 0) {
                    nonZeroSampleCount++;
                }
            }
            
            // Zeros are counted before they are removed, so a burst with enough non-zero values
            // still passes.
            if (nonZeroSampleCount < MINIMUM_NUMBER_OF_GOOD_MEASUREMENTS) {
            	LOGGER.info("Skipping burst with insufficient valid samples");
            	continue;
            }
            
            // Only pass through non-zero samples
            validSamples = removeZeroSamples(validSamples);
            
            dataset.accumulateBurst(validSamples, prescan.getTime(), prescan.getDuration());
        }

        int n = dataset.getNumOfBursts();
        if (n == 0) {
            LOGGER.warn("No burst with sufficient valid samples for " + dev + " sample " + sampleNum + ", no record generated");
            return;
        }

        // input is in ADU, but output stored like this in CDB
        // --- Prepare arguments for CDB
        // TODO check the conversion to electron for the covariance errors
        double dataSum = 0;
        double rmsSum = 0;
        List<Double> coeffsList = new ArrayList<Double>();
        List<Double> coeffErrsList = new ArrayList<Double>();
        List<Long> tKnotsList = new ArrayList<Long>();
        for (int i = 0; i < n; i++) {
            // The error of each knot is rms / sqrt(burst length); for rms 2.0 over 16 samples it
            // is 0.5.
            coeffErrsList.add(dataset.getRmses().get(i) / Math.sqrt(dataset.getNumOfDataPoints().get(i)));
            coeffsList.add(dataset.getMedians().get(i));
            // Each knot sits at the burst mid time, truncated to a long.
            tKnotsList.add((long) dataset.getMidTimes().get(i).doubleValue());
            dataSum += dataset.getMedians().get(i);
            rmsSum += dataset.getRmses().get(i);
        }

        long[] outputTKnots = ArrayUtils.toPrimitive(tKnotsList.toArray(new Long[0]));
        int nOk = outputTKnots.length;
        if (nOk > 1) {
            // Replace the first knot by the start of the earliest burst, and the last knot by the end
            // of the latest burst
            outputTKnots[0] = Collections.min(dataset.getStartTimes()).longValue();
            outputTKnots[nOk - 1] = Collections.max(dataset.getEndTimes()).longValue();
        }

        // Collections.max and min throw on an empty list, so at least one burst must have passed
        // the sample threshold.
        float outputDataMax = Collections.max(dataset.getMedians()).floatValue();
        float outputDataMean = (float) (dataSum / nOk);
        float outputDataMin = Collections.min(dataset.getMedians()).floatValue();
        float outputFitRms = (float) (rmsSum / nOk);

        // --- Set remaining CDB fields
        BiasRecordDt rec = new BiasRecordDtImpl();
        rec.setCcdRow(ccdRow.getCcdRowNumber());
        rec.setCcdStrip(ccdStrip.getCcdStripNumber());
        rec.setStatus(BiasRecordStatus.MEASURED);
        rec.setIsMeasured(true);
        rec.setSampleNumber(sampleNum);
        rec.setSampleAddress((byte) sampleAcStart);
        rec.setBinningAc(binAc);
        rec.setBinningAl(binAl);
        rec.setCoeffErrors(ArrayUtils.toPrimitive(coeffErrsList.toArray(new Double[0])));
        rec.setDataMax(outputDataMax);
        rec.setDataMean(outputDataMean);
        rec.setDataMin(outputDataMin);
        rec.setFitRms(outputFitRms);
        rec.setMaxDev(0);
        rec.setNumDataPoints(nOk);
        rec.setNumIterations((short) 0);
        rec.setSplineCoeffs(ArrayUtils.toPrimitive(coeffsList.toArray(new Double[0])));
        rec.setTKnots(outputTKnots);
        // A spline order of -1 is stored together with the per-burst medians as coefficients.
        rec.setSplineOrder((byte) -1);
        rec.setAlMin(dataset.getTimeRange().getMinimum());
        rec.setAlMax(dataset.getTimeRange().getMaximum());
        rec.setSqrtCovar(null);
        rec.setStd(0d);

        // WARNING THE GAIN AND DETECTION NOISE SET HERE MAY BE VERY WRONG !!!
        double gain = getGainFromCDB(ccdRow, ccdStrip, rec.getAlMin());
        rec.setGain((float) gain);
        // getTotalDetectionNoise works in ADU, so it is divided by the gain.
        double tdn = getTotalDetectionNoise(dataset) / gain;
        
        // If offline CalTools TDN data is enabled and available, use it instead
        if (useCalToolsData) {
            // The offline TDN replaces the computed one only if it exists for this device; the CDB
            // gain is kept either way.
            if (GainTDNUtil.hasData(ccdRow, ccdStrip)) {
                tdn = GainTDNUtil.getCalToolsTDN(ccdRow, ccdStrip, rec.getAlMin());
            } else {
                LOGGER.info("No offline TDN/Gain data for " + ccdRow + " " + ccdStrip.getLeftName());
            }
        }

        rec.setMeasuredTotalDetectionNoise(tdn);

        // The validity interval is the job range, not the burst time range.
        rec.setStartTime(jobRange.getMinimum());
        rec.setEndTime(jobRange.getMaximum());

        this.biasRecords.add(rec);

    }
    
    
    private int[] removeZeroSamples(int[] inputSamples) {
        
        List<Integer> validList = new ArrayList<Integer>();
        
        for (int sample : inputSamples) {
            if (sample != 0) {
                validList.add(sample);
            }
        }

        return ListConversionUtils.toIntArray(validList);
        
    }

    /**
     * Get list of biases
     * 
     * @return list of {@link BiasRecordDt} bias records
     */
    public List<BiasRecordDt> getBiasRecords() {
        return this.biasRecords;
    }

    /**
     * Get gain value. Value from CDB.
     * 
     * @param ccdRow                  - CCD row
     * @param ccdStrip                - CCD strip
     * @param obmt                    - OBMT time
     * @return gain
     * @throws GaiaException
     */
    protected double getGainFromCDB(CCD_ROW ccdRow, CCD_STRIP ccdStrip, long obmt) throws GaiaException {

        CdbDataManager cdb = GaiaFactory.getCdbDataManager();
        
        // RVS gain is read in RVS_HR mode.
        if (ccdStrip.isRvs()) {
        	return cdb.getFpaGainRvs(ccdRow, ccdStrip, PemMode.RVS_HR, obmt);
        } else {
        	return cdb.getFpaGain(ccdRow, ccdStrip, obmt);
        }
    }

    /**
     * Get rows for prescan samples to be considered. For all samples except the relevant AL-lines is
     * used conplying with the SM averaging convention
     * 
     * @param ccdRow - CCD row
     * @param ccdStrip - CCDtrip
     * @param tdi6Phase - TDI phase value of the output sample
     * @return selection info: (0) is the AL-line to start reading and (1) is the offset
     *         (1, 2 for SM, 6 for WFS) between starts of those lines.
     */
    private static int[] getSelectionInfo(CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte tdi6Phase) {

        // The defaults apply to every instrument the switch does not handle, so all lines are
        // read.
        int lineStartIndex = 0;
        int lineStep = 1;

        INSTRUMENT inst = INSTRUMENT.getInstrument(ccdRow, ccdStrip);

        switch (inst) {
        case BAM:
        case AF:
        case BP:
        case RP:
        case RVS:
            lineStartIndex = 0;
            lineStep = 1;
            break;
        case SM1:
            // SM1 and SM2 take every second line, with opposite parity for the same phase; for
            // phase 3, SM1 starts at 1 and SM2 at 0.
            lineStartIndex = tdi6Phase % 2;
            lineStep = 2;
            break;
        case SM2:
            lineStartIndex = (1 + tdi6Phase) % 2;
            lineStep = 2;
            break;
        case WFS:
            // WFS takes every sixth line; for phase 2 the start is 0, and for phase 5 it is 3.
            lineStartIndex = (8 - tdi6Phase) % 6;
            lineStep = 6;
            break;
        default:
            break;
        }

        return new int[] { lineStartIndex, lineStep };

    }
    
    /**
     * Extract and return the valid LE samples
     * 
     * @param rec         - prescan to analyse
     * @param ccdRow      - CCD row
     * @param ccdStrip    - CCD strip
     * @param isSampleOne - whether the 1st sample is used
     * @return valid samples as array
     */
    private static int[] extractValidSamples(PreScan rec, CCD_ROW ccdRow, CCD_STRIP ccdStrip, boolean isSampleOne) {

        int[] selectionInfo = getSelectionInfo(ccdRow, ccdStrip, rec.getTdi6Phase());
        int lineStartIndex = selectionInfo[0];
        int lineStep = selectionInfo[1];

        int[] data = rec.getData();
        // Data alternates sample 1 and sample 2 for each line, so line k is at indices 2k and
        // 2k+1.
        int numLines = data.length / 2;
        int lastLineIndex = numLines - 1;
        // This counts the selected lines up to the last full line; for 10 lines, start 1 and step
        // 2 it picks lines 1, 3, 5, 7 and 9.
        int numSteps = (lastLineIndex - lineStartIndex) / lineStep;
        int numValidLines = numSteps + 1;
        int[] validSamples = new int[numValidLines];
        for (int validLineIndex = 0; validLineIndex < numValidLines; ++validLineIndex) {
            int lineIndex = lineStartIndex + validLineIndex * lineStep;
            int sample1Index = 2 * lineIndex;
            int sample2Index = 2 * lineIndex + 1;
            validSamples[validLineIndex] = isSampleOne ? data[sample1Index] : data[sample2Index];
        }

        return validSamples;
    }

    /**
     * Get total detection noise in ADU.
     * 
     * @param dataset - accumulated burst data
     * @return - returns total detection noise, in ADU
     */
    private double getTotalDetectionNoise(BiasPreScanSampleDataSet dataset) {
        List<Double> rmsesAdu = dataset.getRmses();

        int n = rmsesAdu.size();
        // A single burst gives its own rms directly, without clipping.
        if (n == 1) {
            return rmsesAdu.get(0);
        }

        GMask mask = new GMaskImpl(n);
        GVectorNd data = new GVectorNd(rmsesAdu.size());
        for (int i = 0; i < rmsesAdu.size(); ++i) {
            data.set(i, rmsesAdu.get(i));
        }

        // The per-burst rms values are combined by a single 3-sigma clipped mean.
        return Statistics.getClippedMeanKSigma(data, mask, 3.);
    }

}
