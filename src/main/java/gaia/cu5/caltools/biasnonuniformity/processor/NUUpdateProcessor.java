/*
 * Builds time-resolved corrections to per-glitch bias offsets from calibrator samples and writes
 * them into copies of a reference bias non-uniformity library. Per device, the caller calls
 * setDevice, then feeds calibrators through addCalibrator(s), then calls fitDevice; this order
 * matters because setDevice resets the histograms and fitDevice files the fitted points under the
 * current row and strip. Each calibrator line that crosses a glitch adds the bias-subtracted jump
 * between the two neighbouring samples to a histogram per glitch and per one-revolution time bin.
 * fitDevice merges bins into medians, and getNextLibrary interpolates those medians at successive
 * snapshot times, producing one library per bin while moreSnapshotsAvailable holds.
 */
package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.DeviceParam03Impl;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibrator;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02CloneUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel03CloneUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNUCalibrationLibraryUtils;
import gaia.cu5.caltools.biasnonuniformity.util.calib.BiasNULibraryValidator;
import gaia.cu5.caltools.ccd.util.NonNominalCiParamFilter;
import gaia.cu5.caltools.ccd.util.RICHUtil;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.hist.DoubleHistogram;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NUUpdateProcessor {

   /**
    * Set by the instance initializer, so it exists before the constructor body runs.
    */
   protected final Logger logger;
   { logger = LoggerFactory.getLogger(NUUpdateProcessor.class.getCanonicalName()); }

   /**
    * Half-open time window [startObmtNs, endObmtNs): calibrators whose AF1 time falls outside it
    * are ignored, and it fixes the histogram bin count and the snapshot range.
    */
   private final long startObmtNs;
   private final long endObmtNs;

   private final NonNominalCiParamFilter ciFilter;
   private final BiasNUCalibrationLibrary refLib;
   /**
    * Maps each SM glitch number to the ITPA offset-LUT index of the first SM sample that follows
    * it; getUpdatedDeviceParam subtracts corrections at these indices.
    */
   private final Map<Byte, Integer> smItpaLutIdxByGlitchNum;

   private static int NUM_GLITCHES = 4;

   /**
    * Fitted points per device, then per glitch, keyed by OBMT in ns, each value being {median,
    * standard error on median}; it persists across setDevice calls so getNextLibrary can see every
    * fitted device.
    */
   private final Map<Device, Map<Byte, TreeMap<Long, double[]>>> dpByObmtAndGlitchAndDev = new TreeMap<Device, Map<Byte, TreeMap<Long, double[]>>>();

   private CCD_ROW ccdRow;
   private CCD_STRIP ccdStrip;
   /**
    * Width of one time bin and the step between library snapshots, roughly one revolution in OBMT
    * ns.
    */
   private static long OBMT_BIN_NS = TimeUtil.getApproxObmtNsFromRev(1.0);
   /**
    * Indexed [glitch][time bin] despite the field name; rebuilt empty by each setDevice call.
    */
   private DoubleHistogram[][] histByBinAndGlitch;
   /**
    * Minimum merged sample count before a fitted point is emitted.
    */
   private static int MIN_COUNT_THRES = 300;
   /**
    * AC pixels per sample: 2 for SM and AF1, otherwise 1; used to convert sample indices to AC
    * positions.
    */
   private int hwAcBin;
   /**
    * Charge-injection period in lines used to wrap line numbers; setDevice leaves it unchanged for
    * SM, which never reads it.
    */
   private int ciPeriod;
   /**
    * Time of the next library to build; it starts at startObmtNs and moves forward one bin per
    * getNextLibrary call.
    */
   private long nextLibSnapshotNs;

   public NUUpdateProcessor(long startObmtNs, long endObmtNs, NonNominalCiParamFilter ciFilter, BiasNUCalibrationLibrary refLib) {
      this.startObmtNs = startObmtNs;
      this.endObmtNs = endObmtNs;
      this.ciFilter = ciFilter;
      this.refLib = refLib;
      nextLibSnapshotNs = startObmtNs;
      smItpaLutIdxByGlitchNum = new TreeMap<Byte, Integer>();
      // Walks SM AC positions 14..1979 in steps of 2, recording the LUT index wherever the
      // preceding glitch number changes; because last starts at 0, glitch 0 gets an entry only if
      // the sequence later returns to 0.
      for (int smAc=14, last=0; smAc<=1979; smAc+=2) {
         int smSampleStartTmc = BiasNonUniformityUtils.getSmSampleStartTimeFromAcPosition(smAc);
         int lutIdx = BiasNonUniformityUtils.makeItpaLutIndex(smSampleStartTmc, INSTRUMENT.SM1);
         int prevGlitchNum = BiasNonUniformityUtils.lastGlitch(smSampleStartTmc);
         if (prevGlitchNum != last) {
            this.smItpaLutIdxByGlitchNum.put((byte) prevGlitchNum, lutIdx);
         }
         last = prevGlitchNum;
      }
   }

   /**
    * Selects the device whose calibrators will follow and discards any histograms from the
    * previous device.
    */
   public void setDevice(Device dev) {
      ccdRow = dev.getCcdRow();
      ccdStrip = dev.getCcdStrip();
      hwAcBin = 1;
      if (ccdStrip.isSm()) {
         hwAcBin = 2;
      } else if (ccdStrip.isAf()) {
         if (ccdStrip.isAf1()) {
            hwAcBin = 2;
         }
         ciPeriod = 2000;
      } else if (ccdStrip.isXp()) {
         ciPeriod = 5000;
      }
      // Ceiling keeps a partial last bin: a window of 2.5 revolutions gives ceil(2.5) = 3 bins, so
      // every time in [start, end) has a bin.
      int numBins = (int) Math.ceil((1.0 * endObmtNs - startObmtNs) / OBMT_BIN_NS);
      this.histByBinAndGlitch = new DoubleHistogram[NUM_GLITCHES][numBins];
      for (int glitch = 0; glitch < NUM_GLITCHES; glitch++) {
         for (int binIdx = 0; binIdx < numBins; binIdx++) {
            // 81 unit-wide bins over -40.5..40.5, each centred on an integer ADU difference from
            // -40 to 40.
            this.histByBinAndGlitch[glitch][binIdx] = new DoubleHistogram(-40.5, 40.5, 81);
         }
      }
   }

   /**
    * For each glitch, runs through time bins in order, merging them until at least MIN_COUNT_THRES
    * samples have been collected, then emits one point and starts over; a trailing group that
    * never reaches the threshold emits nothing.
    */
   public void fitDevice() {
      Map<Byte, TreeMap<Long, double[]>> dpByObmtAndGlitch = new TreeMap<Byte, TreeMap<Long, double[]>>();
      DoubleHistogram macroHist = new DoubleHistogram(-40.5, 40.5, 81);
      // SM fits glitch 0 as well; other strips start at glitch 1, so their glitch-0 histograms are
      // never read.
      byte firstGlitch = (byte) (ccdStrip.isSm() ? 0 : 1);
      for (byte glitch = firstGlitch; glitch < NUM_GLITCHES; glitch++) {
         macroHist.reset();
         DoubleHistogram[] histByBin = this.histByBinAndGlitch[glitch];
         TreeMap<Long, double[]> dpByObmt = new TreeMap<Long, double[]>();
         dpByObmtAndGlitch.put(glitch, dpByObmt);
         double macroHistWeightedObmtSum = 0;
         double macroHistWeightSum = 0;
         for (int binIdx = 0; binIdx < histByBin.length; binIdx++) {
            DoubleHistogram hist = histByBin[binIdx];
            macroHist.merge(hist);
            // The group's time is the count-weighted mean of bin centres: with start 0 and counts
            // 120, 150, 90, the threshold is first reached at the third bin and the time is
            // (0.5·120 + 1.5·150 + 2.5·90)/360 ≈ 1.42 bins.
            double binMidObmtNs = startObmtNs + (binIdx + 0.5) * OBMT_BIN_NS;
            macroHistWeightedObmtSum += binMidObmtNs * hist.getTotalCount();
            macroHistWeightSum += hist.getTotalCount();

            // Reaching the threshold also guarantees macroHistWeightSum is positive, so the
            // division below is defined.
            if (macroHist.getTotalCount() >= MIN_COUNT_THRES) {
               double med = macroHist.getMedian();
               double sem = macroHist.getStandardErrorOnMedian(med, 0.02);
               if (Double.isFinite(med)) {
                  long macroObmtNs = (long) (macroHistWeightedObmtSum / macroHistWeightSum);
                  dpByObmt.put(macroObmtNs, new double[]{med, sem});
               } else {
                  logger.warn("Skipping non-finite median of " + med
                        + " for " + ccdRow + " " + ccdStrip.getLeftName()
                        + " glitch " + glitch
                        + " at OBMT " + TimeUtil.getObmtRev(binMidObmtNs) + " rev");
               }
               // Resets the group even when the median was skipped, so those samples are not
               // carried into the next point.
               macroHist.reset();
               macroHistWeightedObmtSum = 0;
               macroHistWeightSum = 0;
            }
         }
      }
      dpByObmtAndGlitchAndDev.put(Device.of(ccdRow, ccdStrip), dpByObmtAndGlitch);
   }

   /**
    * True until the snapshot time passes the end of the window, so one library is built per time
    * bin.
    */
   public boolean moreSnapshotsAvailable() {
      return nextLibSnapshotNs < this.endObmtNs;
   }

   /**
    * Builds the library for nextLibSnapshotNs and then advances it; every non-AF1 device in the
    * reference library must already have been fitted, because its points are looked up without a
    * default.
    */
   public BiasNUCalibrationLibrary getNextLibrary() throws GaiaException {
      DeviceParam03[] oldDevParams = refLib.getDeviceParameters();
      DeviceParam03[] newDevParams = new DeviceParam03[oldDevParams.length];

      for (int devIdx = 0; devIdx < newDevParams.length; devIdx++) {
         DeviceParam03 oldParam = oldDevParams[devIdx];
         Device dev = Device.of(CCD_ROW.getCcdRow(oldParam.getCcdRow()), CCD_STRIP.getCcdStrip(oldParam.getCcdStrip()));
         // AF1 parameters are passed through unchanged.
         if (dev.getCcdStrip().isAf1()) {
            newDevParams[devIdx] = oldParam;
         } else {
            Map<Byte, TreeMap<Long, double[]>> dpByObmtAndGlitch = dpByObmtAndGlitchAndDev.get(dev);
            Map<Byte, Double> deltaGlitchZeroCorrByGlitch = new TreeMap<Byte, Double>();
            for (Map.Entry<Byte, TreeMap<Long, double[]>> glitchEntry : dpByObmtAndGlitch.entrySet()) {
               Byte gNum = glitchEntry.getKey();
               TreeMap<Long, double[]> dpByObmt = glitchEntry.getValue();
               // A glitch with no fitted points gets a zero correction, which leaves its
               // parameters as they were.
               if (dpByObmt.isEmpty()) {
                  deltaGlitchZeroCorrByGlitch.put(gNum, 0d);
                  continue;
               }

               long firstObmtNs = dpByObmt.firstKey();
               long lastObmtNs = dpByObmt.lastKey();
               double corr = Double.NaN;

               // Before the first point or after the last one, the nearest value is held constant
               // rather than extrapolated.
               if (nextLibSnapshotNs <= firstObmtNs) {
                  corr = dpByObmt.firstEntry().getValue()[0];
               } else if (nextLibSnapshotNs >= lastObmtNs) {
                  corr = dpByObmt.lastEntry().getValue()[0];
               } else {
                  // floorEntry and higherEntry always exist here, because the snapshot lies
                  // strictly between the first and last keys.
                  Map.Entry<Long, double[]> leftEntry = dpByObmt.floorEntry(nextLibSnapshotNs);
                  Map.Entry<Long, double[]> rightEntry = dpByObmt.higherEntry(nextLibSnapshotNs);

                  double xLeft = leftEntry.getKey();
                  double yLeft = leftEntry.getValue()[0];
                  double xRight = rightEntry.getKey();
                  double yRight = rightEntry.getValue()[0];

                  // Linear interpolation between the bracketing medians: points (10, 2) and (20,
                  // 4) at time 15 give m = 0.2, c = 0 and a correction of 3.
                  double m = (yRight - yLeft) / (xRight - xLeft);
                  double c = yLeft - m * xLeft;

                  corr = m * nextLibSnapshotNs + c;
               }

               deltaGlitchZeroCorrByGlitch.put(gNum, corr);
            }
            newDevParams[devIdx] = getUpdatedDeviceParam(dev, oldParam, deltaGlitchZeroCorrByGlitch);
         }
      }

      BiasNUCalibrationLibrary newLib = new BiasNUCalibrationLibraryImpl();
      newLib.setDeviceParameters(newDevParams);
      newLib.setLibraryStatus(refLib.getLibraryStatus());
      newLib.setObmtStartTime(nextLibSnapshotNs);
      // Auto-qualification status is judged on the new parameters against the default validation
      // settings.
      BiasNULibraryValidator validator = new BiasNULibraryValidator(newLib, BiasNUCalibrationLibraryUtils.generateDefaultParameters());
      newLib.setAutoQualificationStatus(validator.getAutoStatus());
      // Moves to the next snapshot only after the library is built, so the first library is
      // stamped at startObmtNs.
      nextLibSnapshotNs += OBMT_BIN_NS;
      return newLib;
   }

   public void addCalibrators(List<NUCalibrator> cals) throws GaiaException{
      for (NUCalibrator cal : cals) {
         this.addCalibrator(cal);
      }
   }

   /**
    * Filters one calibrator and, if it passes, adds one difference per qualifying AL line to the
    * histogram for the current device.
    */
   public void addCalibrator(NUCalibrator cal) throws GaiaException {
      long transitId = cal.getTransitId();
      long af1ObmtNs = TransitIdParser.getAf1Obmt(transitId, 0l);
      if (af1ObmtNs < this.startObmtNs || af1ObmtNs >= this.endObmtNs) {
         return;
      }
      // Equal sizes mean one AC sample per line, which leaves no neighbouring pair to compare.
      if (cal.getAlSize() == cal.getSamplesAdu().length) {
         return;
      }
      if (ccdStrip.isSm() && cal.getSamplesAdu().length == 60) {
         return;
      }
      FOV fov = TransitIdParser.getFovEnum(cal.getTransitId());
      if (fov.isMotion()) {
         return;
      }
      // Outside SM, only calibrators with no central-line gate and no gate list are used.
      if (!ccdStrip.isSm()
            && (cal.getCentralLineGate() != CCD_GATE.NOGATE
            || cal.getCcdGates() != null)) {
         return;
      }
      // For SM, the charge-injection regularity is checked on AF1 of the same row at the AF1 time.
      if (ccdStrip.isSm() && !this.ciFilter.isRegularCiParam(ccdRow, CCD_STRIP.AF1, af1ObmtNs)) {
         return;
      }

      short acStart = cal.getWinAcStart();
      byte alSize = cal.getAlSize();
      int[] samplesAdu = cal.getSamplesAdu();
      float[] predBiasAdu = cal.getPredBiasAdu();
      int acSize = samplesAdu.length / alSize;
      int[] endTimings = cal.getTimingEnds();
      // Holds the glitch number preceding each sample, computed from its end timing, and is reused
      // by the second pass.
      byte[] prevGlitchNums = new byte[endTimings.length];
      short firstLineNum = cal.getFirstLineNum();
      boolean selected = false;
      int lineNum;
      for (int alIdx=0; alIdx<alSize; alIdx++) {
         byte minG = Byte.MAX_VALUE;
         byte maxG = Byte.MIN_VALUE;
         for (int acIdx=0; acIdx<acSize; acIdx++) {
            int idx = alIdx * acSize + acIdx;
            byte prevGlitch = (byte) BiasNonUniformityUtils.lastGlitch(endTimings[idx]);
            prevGlitchNums[idx] = prevGlitch;
            if (prevGlitch < minG) {
               minG = prevGlitch;
            }
            if (prevGlitch > maxG) {
               maxG = prevGlitch;
            }
         }
         // The calibrator is kept only if at least one AL line has samples lying after different
         // glitches.
         if (minG != maxG) {
            selected = true;
         }
      }

      if (!selected) {
         return;
      }

      for (int alIdx=0; alIdx<alSize; alIdx++) {
         // For non-SM strips, lines at wrapped positions 4 or less within the charge-injection
         // period are skipped; for SM the condition short-circuits, so lineNum is not computed.
         if (ccdStrip.isSm() || (lineNum = RICHUtil.getWrappedLineNumber(firstLineNum, alIdx, ciPeriod)) > 4) {
            int glitchSampleIdx = Integer.MIN_VALUE;
            // Only the first glitch change along each line is used, taken between samples acIdx-1
            // and acIdx.
            for (int acIdx=1; acIdx<acSize; acIdx++) {
               int idx = alIdx * acSize + acIdx;
               if (prevGlitchNums[idx] != prevGlitchNums[idx - 1]) {
                  glitchSampleIdx = acIdx;
                  break;
               }
            }
            if (glitchSampleIdx != Integer.MIN_VALUE) {
               int acIdxLeft = glitchSampleIdx - 1;
               int idxLeft = alIdx * acSize + acIdxLeft;
               float sampleLeftAdu = samplesAdu[idxLeft] - predBiasAdu[idxLeft];
               short acLeft = (short) (acStart + acIdxLeft * hwAcBin);
               // Converts sample index to AC pixel: acStart 100, hwAcBin 2 and acIdxLeft 3 give
               // acLeft 106; pairs reaching outside AC 14..1979 are skipped.
               if (acLeft < 14) {
                  continue;
               }
               int acIdxRight = acIdxLeft + 1;
               int idxRight = alIdx * acSize + acIdxRight;
               float sampleRightAdu = samplesAdu[idxRight] - predBiasAdu[idxRight];
               short acRight = (short) (acStart + acIdxRight * hwAcBin);
               if (acRight > 1979) {
                  continue;
               }

               // Each sample first has its predicted bias removed, then the left one minus the
               // right one gives the jump across the glitch.
               double diffAdu = sampleLeftAdu - sampleRightAdu;
               byte rightGNum = prevGlitchNums[idxRight];
               if (ccdRow == CCD_ROW.ROW7
                     && ccdStrip == CCD_STRIP.SM2
                     && rightGNum == 5
                     && af1ObmtNs > TimeUtil.getApproxObmtNsFromRev(11911.81)) {
                  continue;
               }
               // For example, glitch 5 is filed under 1 and glitch 7 under 3, so each histogram
               // index stays within NUM_GLITCHES.
               if (ccdStrip.isSm() && rightGNum > 3) {
                  // Fold SM glitch numbers above 3 back onto 0..3
                  rightGNum %= 4;
               }
               // The OBMT window check above keeps this index within 0..numBins-1; the histogram
               // is chosen by the glitch of the sample after the change.
               int binIdx = (int) Math.floor((af1ObmtNs - this.startObmtNs) / OBMT_BIN_NS);
               this.histByBinAndGlitch[rightGNum][binIdx].add(diffAdu);
            }
         }
      }
   }

   /**
    * Copies the descriptive fields of the old parameters and applies the corrections either to the
    * SM ITPA LUT or to the per-glitch deltaGlitch0 values of other strips.
    */
   private DeviceParam03 getUpdatedDeviceParam(Device dev, DeviceParam03 oldParam, Map<Byte, Double> deltaGlitchZeroCorrByGlitch) {
      DeviceParam03 newParam = new DeviceParam03Impl();
      newParam.setAcMax(oldParam.getAcMax());
      newParam.setAcMin(oldParam.getAcMin());
      newParam.setAlMax(oldParam.getAlMax());
      newParam.setAlMin(oldParam.getAlMin());
      newParam.setBinningAc(oldParam.getBinningAc());
      newParam.setBinningAl(oldParam.getBinningAl());
      newParam.setCcdRow(oldParam.getCcdRow());
      newParam.setCcdStrip(oldParam.getCcdStrip());
      newParam.setCommonBaseline(oldParam.getCommonBaseline());
      newParam.setCreationDate(oldParam.getCreationDate());
      newParam.setEndTime(oldParam.getEndTime());
      newParam.setFlushes(oldParam.getFlushes());
      newParam.setGain(oldParam.getGain());
      newParam.setIsMeasured(oldParam.getIsMeasured());
      newParam.setIsNormalised(oldParam.getIsNormalised());
      newParam.setOrigin(oldParam.getOrigin());
      newParam.setStartTime(oldParam.getStartTime());
      newParam.setStatus(oldParam.getStatus());
      // SM corrections go into a deep copy of the ITPA offset LUT, so the reference library's LUT
      // stays unchanged.
      if (dev.getCcdStrip().isSm()) {
         newParam.setGlitches(oldParam.getGlitches());
         IntraTdiPhaseAnomalyParam03 newItpa
               = BiasNonUniformityModel03CloneUtils.deepCopy(oldParam.getIntraTdiPhaseAnomaly());
         float[] newItpaLut = newItpa.getOffsetLut();
         for (Map.Entry<Byte, Double> corEntry : deltaGlitchZeroCorrByGlitch.entrySet()) {
            Byte gNum = corEntry.getKey();
            Double deltaGlitchZeroCorr = corEntry.getValue();
            // Each correction is subtracted at the LUT index for gNum + 4 and, for gNum above 0,
            // also at the index for gNum, matching the folding done in addCalibrator.
            byte tdi2GNum = (byte) (gNum + 4);
            if (gNum > 0) {
               int gNumLutIdx = smItpaLutIdxByGlitchNum.get(gNum);
               newItpaLut[gNumLutIdx] -= deltaGlitchZeroCorr;
            }
            int tdi2GNumLutIdx = smItpaLutIdxByGlitchNum.get(tdi2GNum);
            newItpaLut[tdi2GNumLutIdx] -= deltaGlitchZeroCorr;
         }
         newParam.setIntraTdiPhaseAnomaly(newItpa);
      } else {
         newParam.setIntraTdiPhaseAnomaly(oldParam.getIntraTdiPhaseAnomaly());
         GlitchParam02[] oldGlitches = oldParam.getGlitches();
         GlitchParam02[] newGlitches = new GlitchParam02[oldGlitches.length];
         for (byte glitch = 0; glitch < newGlitches.length; glitch++) {
            newGlitches[glitch] = BiasNonUniformityModel02CloneUtils.deepCopy(oldGlitches[glitch]);
            if (deltaGlitchZeroCorrByGlitch.containsKey(glitch)) {
               double deltaGlitchZeroCorr = deltaGlitchZeroCorrByGlitch.get(glitch);
               double newDeltaGlitchZero = newGlitches[glitch].getDeltaGlitch0() - deltaGlitchZeroCorr;
               newGlitches[glitch].setDeltaGlitch0(newDeltaGlitchZero);
            }
         }
         newParam.setGlitches(newGlitches);
      }

      return newParam;
   }

}
