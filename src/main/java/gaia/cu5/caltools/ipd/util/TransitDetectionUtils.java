package gaia.cu5.caltools.ipd.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.crb.determination.ApBackgroundDeterminationMeasures;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.ipd.dm.DeviceIpdInputs;
import gaia.cu5.caltools.ipd.dm.ElsfInfo;
import gaia.cu5.caltools.ipd.dm.TransitDetection;
import gaia.cu5.caltools.model.processor.MultiSrcWindowDerivsModellerIPD;
import gaia.cu5.caltools.model.processor.WindowModellerIPD;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSystem;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.DoubleList;
import gaia.cu5.caltools.util.ListConversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Utilities for scanning data for windows with transits.
 * 
 */
public class TransitDetectionUtils {

    /**
     * Masks the outliers in an array of strip data, returns an array of deviceIpdInputs without outliers
     * @param devInputsByStrip map of strips and corresponding deviceIpdInputs
     * @param alLocOffsetsTdi the array of TDI offsets of the chosen centers
     * @param acLocOffsetsPix the array of pixel offsets of the chosen centers
     * @param swsInfo the datamodel holding sample window info
     * @return array of valid deviceIpdInputs (with outliers flagged in the transit level mask)
     */
    public static DeviceIpdInputs[] maskAf29Outliers(Map<CCD_STRIP, DeviceIpdInputs> devInputsByStrip, double[] alLocOffsetsTdi, double[] acLocOffsetsPix, SwsInfo swsInfo) {
        double nSigmaThres = 5.0;
        
        int winCountThres = 3;
        
        int minUnmaskedStripSamples = 6;
        Map<CCD_STRIP, DeviceIpdInputs> validInputsByStrip = new EnumMap<CCD_STRIP, DeviceIpdInputs>(CCD_STRIP.class);
        // EnumMap keeps the valid strips in CCD_STRIP declaration order, so the returned array
        // follows strip order, not the iteration order of the input map.
        if (swsInfo.is1D()) {
            
            // Create a map with (x, z) data points
            NavigableMap<Double, List<Double>> zByX = new TreeMap<>();
            for (DeviceIpdInputs inputs : devInputsByStrip.values()) {
                CCD_STRIP ccdStrip = inputs.getCcdStrip();
                double[] fixedBackground = inputs.getFixedBackground();
                double[] estimatedAstroBackground = inputs.getEstimatedAstroBackground();
                double[] electronSamples = inputs.getElectronSamples();
                boolean[] sampleMask = inputs.getSampleMask();
                int alSize = inputs.getSwsInfo().getAlSamples();
                // The offset arrays are indexed from AF2, so AF2 maps to index 0, AF3 to index 1,
                // and so on. An input strip before AF2 would give a negative index.
                double alOffset = alLocOffsetsTdi[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
                for (int alIdx=0; alIdx<electronSamples.length; alIdx++) {
                    if (!sampleMask[alIdx]) {
                        // This is the AL position relative to the chosen centre. For example, with
                        // alSize 12, alOffset 0 and alIdx 0, relAl is 0 - 0 + 0.5 - 6 = -5.5.
                        double relAl = (double) alIdx - alOffset + 0.5 - alSize / 2;
                        // z is the signal left after removing the fixed and estimated astro
                        // backgrounds. It is pooled from every strip so each sample can be
                        // compared with its neighbours at the same relative position.
                        double z = electronSamples[alIdx] - fixedBackground[alIdx] - estimatedAstroBackground[alIdx];
                        List<Double> zList = zByX.get(relAl);
                        if (zList == null) {
                            zList = new ArrayList<>();
                            zByX.put(relAl, zList);
                        }
                        zList.add(z);
                    }
                }
            }
            
            // Check each data point in each strip
            for (DeviceIpdInputs inputs : devInputsByStrip.values()) {
                
                // Get the data from inputs
                CCD_STRIP ccdStrip = inputs.getCcdStrip();
                double[] fixedBackground = inputs.getFixedBackground();
                double[] estimatedAstroBackground = inputs.getEstimatedAstroBackground();
                double[] electronSamples = inputs.getElectronSamples();
                boolean[] sampleMask = inputs.getSampleMask();
                boolean[] transitLevelMask = inputs.getTransitLevelMask();
                int alSize = inputs.getSwsInfo().getAlSamples();
                double alOffset = alLocOffsetsTdi[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
                
                // Check data for outliers
                int numValid = 0;
                for (int alIdx=0; alIdx < electronSamples.length; alIdx++) {
                    if (!sampleMask[alIdx]) {
                        
                        // Get the currently analysed data point
                        double relAl = (double) alIdx - alOffset + 0.5 - alSize / 2;
                        double z = electronSamples[alIdx] - fixedBackground[alIdx] - estimatedAstroBackground[alIdx];
                    
                        // Filter data into the currently analysed data point's particular window
                        SortedMap<Double, List<Double>> subMap = zByX.subMap(relAl - 0.5, relAl + 0.5);
                        Collection<Double> values = new ArrayList<>();
                        for (List<Double> zList : subMap.values()) {
                            values.addAll(zList);
                        }
                        double[] zs = new double[values.size()];
                        int idx = 0;
                        for (Double zVal : values) {
                            zs[idx] = zVal;
                            idx++;
                        }
                    
                        // Calculate median and RMS
                        double perc50 = CtSimpleStatistics.percentile(zs, 50d, false);
                        double rms = CtSimpleStatistics.getRMS(zs, perc50);
                    
                        // Check if contributing Z data point is an outlier
                        double nSigma = (z - perc50) / rms;
                        int numDpsInWindow = values.size();
                        // A sample is also masked when fewer than 3 pooled points fall in its
                        // window. Too few points give no usable median or RMS.
                        if (nSigma > nSigmaThres || numDpsInWindow < winCountThres) {
                            // Masking writes into the array from getTransitLevelMask(), so it
                            // marks that input's transit-level mask. The sample mask is not
                            // changed.
                            transitLevelMask[alIdx] = true;
                        } else {
                            numValid++;
                        }
                    }
                }
                
                // Add strip to valid strip list if it has enough valid data points
                if (numValid > minUnmaskedStripSamples) {
                    validInputsByStrip.put(ccdStrip, inputs);
                }
            }
            
            
        } else {
            
            // Create a map with (x, {x, y, z}) data points
            NavigableMap<Double, ApBackgroundDeterminationMeasures.DataPointList> dpsByX = new TreeMap<>();
            for (DeviceIpdInputs inputs : devInputsByStrip.values()) {
                CCD_STRIP ccdStrip = inputs.getCcdStrip();
                double[] fixedBackground = inputs.getFixedBackground();
                double[] estimatedAstroBackground = inputs.getEstimatedAstroBackground();
                double[] electronSamples = inputs.getElectronSamples();
                boolean[] sampleMask = inputs.getSampleMask();
                int alSize = inputs.getSwsInfo().getAlSamples();
                int acSize = inputs.getSwsInfo().getAcSamples();
                double alOffset = alLocOffsetsTdi[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
                double acOffset = acLocOffsetsPix[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
                for (int sampleIdx=0; sampleIdx<electronSamples.length; sampleIdx++) {
                    if (!sampleMask[sampleIdx]) {
                        // Samples are laid out AL-major. For example, with acSize 12, sampleIdx 25
                        // gives alIdx 2 and acIdx 1.
                        int alIdx = sampleIdx / acSize;
                        int acIdx = sampleIdx % acSize;
                        double relAl = (double) alIdx - alOffset + 0.5 - alSize / 2;
                        double relAc = (double) acIdx - acOffset + 0.5 - acSize / 2;
                        double z = electronSamples[sampleIdx] - fixedBackground[sampleIdx] - estimatedAstroBackground[sampleIdx];
                        double[] dp = {relAl, relAc, z};
                        // Points are grouped by their exact relAl value. Samples sharing an AL
                        // position, from any strip, go into the same list.
                        ApBackgroundDeterminationMeasures.DataPointList xList = dpsByX.get(relAl);
                        if (xList == null) {
                            xList = new ApBackgroundDeterminationMeasures.DataPointList();
                            dpsByX.put(relAl, xList);
                        }
                        xList.add(dp);
                    }
                }
            }
            
            // Check each data point in each strip
            for (DeviceIpdInputs inputs : devInputsByStrip.values()) {
                
                // Get the data from inputs
                CCD_STRIP ccdStrip = inputs.getCcdStrip();
                double[] fixedBackground = inputs.getFixedBackground();
                double[] estimatedAstroBackground = inputs.getEstimatedAstroBackground();
                double[] electronSamples = inputs.getElectronSamples();
                boolean[] sampleMask = inputs.getSampleMask();
                boolean[] transitLevelMask = inputs.getTransitLevelMask();
                int alSize = inputs.getSwsInfo().getAlSamples();
                int acSize = inputs.getSwsInfo().getAcSamples();
                double alOffset = alLocOffsetsTdi[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
                double acOffset = acLocOffsetsPix[ccdStrip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()];
                
                // Check data for outliers
                int numValid = 0;
                for (int sampleIdx=0; sampleIdx<electronSamples.length; sampleIdx++) {
                    if (!sampleMask[sampleIdx]) {
                        
                        // Get the currently analysed data point
                        int alIdx = sampleIdx / acSize;
                        int acIdx = sampleIdx % acSize;
                        double relAl = (double) alIdx - alOffset + 0.5 - alSize / 2;
                        double relAc = (double) acIdx - acOffset + 0.5 - acSize / 2;
                        double z = electronSamples[sampleIdx] - fixedBackground[sampleIdx] - estimatedAstroBackground[sampleIdx];
                        
                        // Filter data into the currently analysed data point's particular window
                        DoubleList winList = new DoubleList();
                        // The first selection is by AL using the half-open interval [relAl - 0.5,
                        // relAl + 0.5). The loop below then keeps only points within 0.5 pixel in
                        // AC. The result is a 1 x 1 box around the point.
                        SortedMap<Double, ApBackgroundDeterminationMeasures.DataPointList> subMapX = dpsByX.subMap(relAl - 0.5, relAl + 0.5);
                        for (ApBackgroundDeterminationMeasures.DataPointList dpList : subMapX.values()) {
                            for (double[] dp : dpList) {
                                double dpRelAc = dp[1];
                                // The AC test is a strict inequality. A point exactly 0.5 pixel
                                // away in AC is excluded.
                                if (Math.abs(dpRelAc - relAc) < 0.5) {
                                    winList.add(dp[2]);
                                }
                            }
                        }
                        
                        // Calculate median and RMS
                        double[] zs = ListConversionUtils.toDoubleArray(winList);
                        double perc50 = CtSimpleStatistics.percentile(zs, 50d, false);
                        double rms = CtSimpleStatistics.getRMS(zs, perc50);
                        
                        // Check if contributing Z data point is an outlier
                        double nSigma = (z - perc50) / rms;
                        int numDpsInWindow = winList.size();
                        // This uses the same one-sided threshold and minimum window count as the
                        // 1D branch.
                        if (nSigma > nSigmaThres || numDpsInWindow < winCountThres) {
                            transitLevelMask[sampleIdx] = true;
                        } else {
                            numValid++;
                        }
                    }
                }
                
                // Add strip to valid strip list if it has enough valid data points
                if (numValid > minUnmaskedStripSamples) {
                    // This follows the same rule as the 1D branch: more than 6 valid samples are
                    // needed to keep the strip.
                    validInputsByStrip.put(ccdStrip, inputs);
                }
            }
        }
        
        // Save final valid strip list as an array
        DeviceIpdInputs[] validInputs = new DeviceIpdInputs[validInputsByStrip.size()];
        int i = 0;
        for (DeviceIpdInputs deviceIpdInputs : validInputsByStrip.values()) {
            validInputs[i] = deviceIpdInputs;
            i++;
        }
        
        return validInputs;
    }

    
    /**
     * Checks if a candidate transit location is close to a known source location.
     * The last entry of the detections list is not treated as a confirmed source.
     * @param detections the list of transits already detected
     * @param candAlLoc the AL location of the candidate transit
     * @param candAcLoc the AC location of the candidate transit
     * @param sepThres the distance in AL/AC within which a candidate transit is deemed to be a known source
     * @param isOneD flag indicating IPD mode (1D or 2D)
     * @return boolean indicating whether the candidate transit is confirmed to be a known source
     */
    public static boolean isCandidateNearSource(List<TransitDetection> detections, double candAlLoc, double candAcLoc, double sepThres, boolean isOneD) {
        // With fewer than two detections there is no confirmed source, because the last entry is
        // always treated as the candidate's own detection.
        if (detections.size() < 2) {
            return false;
        }
        
        // The loop stops before the last entry, so only earlier detections are compared against
        // the candidate.
        int numConfirmedSources = detections.size() - 1;
        for (int srcIdx = 0; srcIdx < numConfirmedSources; srcIdx++) {
            TransitDetection detection = detections.get(srcIdx);
            double detAlLoc = detection.getReferenceALLoc();
            double alSep = candAlLoc - detAlLoc;
            if (isOneD) {
                // In 1D only the AL separation counts, and the AC location is ignored.
                if (Math.abs(alSep) < sepThres) {
                    return true;
                }
            } else {
                double detAcLoc = detection.getReferenceACLoc();
                double acSep = candAcLoc - detAcLoc;
                double weightAc = 1d;
                // In 2D this is the Euclidean distance. With weightAc 1, an AL separation of 3 and
                // an AC separation of 4 give r = 5.
                double r = Math.sqrt(alSep * alSep + weightAc * acSep * acSep);
                // The comparison is strict, so a separation exactly equal to sepThres does not
                // count as near.
                if (r < sepThres) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    /**
     * Get a window modeller for a single source
     * @param epsfInfo (EPSF) info
     * @param swsInfo SWS info
     * @param incBkgFitting switch to include background proxy in the modelling
     * @return the window modeller
     * @throws GaiaException
     */
    public static WindowModellerIPDSingle getWindowModeller(ElsfInfo epsfInfo, SwsInfo swsInfo, boolean incBkgFitting) throws GaiaException {
        
        // Extract required data from epsfInfo
        ElsfManager elsfManager = epsfInfo.getElsfManager();
        ElsfSolutionKey elsfSolutionKey = epsfInfo.getElsfSolutionKey();
        ElsfObservationKey obsKey = epsfInfo.getObsKey();
        long af1Obmt = epsfInfo.getAf1ObmtNs();
        
        // Set up the elsf sampler
        if (swsInfo.is1D()) {
            // In 1D an along-scan LSF sampler is used; otherwise a 2D PSF sampler is used.
            ELSFSampler srcElsfSampler = elsfManager.getAlongScanLSF(elsfSolutionKey, obsKey, af1Obmt);
            if (srcElsfSampler.getObsParamsAreClamped()) {
                // The clamped flag is only ever set here, never cleared. A flag set by an earlier
                // call on the same epsfInfo stays set.
                epsfInfo.setObsParamsClamped(true);
                epsfInfo.setClampedObsKey(srcElsfSampler.getClampedObsKey());
            }
            return new WindowModellerIPDSingle(srcElsfSampler, swsInfo, incBkgFitting);
        } else {
            EPSFSampler srcEpsfSampler = elsfManager.getPSF(elsfSolutionKey, obsKey, af1Obmt);
            if (srcEpsfSampler.getObsParamsAreClamped()) {
                epsfInfo.setObsParamsClamped(true);
                epsfInfo.setClampedObsKey(srcEpsfSampler.getClampedObsKey());
            }
            return new WindowModellerIPDSingle(srcEpsfSampler, swsInfo, incBkgFitting);
        }
    }
    
    
    /**
     * Get a window modeller capable of modelling the sample window containing the current source and additional
     * contaminating sources at the given relative locations, fluxes and colours.
     * @param epsfInfo (EPSF) info
     * @param swsInfo SWS info
     * @param incBkgFitting switch to include background proxy in the modelling
     * @param relAlLocs path parameter: array of AL offset locations of modelled contaminating sources (in TDI)
     * @param relAcLocs path parameter: array of AC offset locations of modelled contaminating sources (in pix)
     * @param relFluxes path parameter: array of modelled contaminating source fluxes
     * @param componentColours wavelength colours w-numbers for extra modelled sources
     * @return the window modeller that can handle derivatives of multiple point sources.
     * @throws GaiaException
     */
    public static WindowModellerIPD getSystemWindowModeller(ElsfInfo epsfInfo, SwsInfo swsInfo, boolean incBkgFitting, float[] relAlLocs, float[] relAcLocs, float[] relFluxes, float[] componentColours) throws GaiaException {
        // Set up the window modeller
        
        // Extract required data from epsfInfo
        ElsfManager elsfManager = epsfInfo.getElsfManager();
        ElsfSolutionKey elsfSolutionKey = epsfInfo.getElsfSolutionKey();
        ElsfObservationKey obsKey = epsfInfo.getObsKey();
        long af1Obmt = epsfInfo.getAf1ObmtNs();

        // Set up a window modeller for each source
        int numSources = 1 + relAlLocs.length;
        WindowModellerIPDSingle[] srcWinModellers = new WindowModellerIPDSingle[numSources];
        for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
            
            ElsfObservationKey srcObsKey;
            if (srcIdx == 0) {
                // The main source keeps the nominal observation key unchanged.
                srcObsKey = obsKey; // if the source is the main one then we just use the nominal obs key for that source
            } else {
                // create a new obs key with the colour of the current source
                srcObsKey = new ElsfObservationKeyImpl(obsKey);
                srcObsKey.setWaveNumber(componentColours[srcIdx-1]);
                if (swsInfo.is1D()) {
                    // In 1D the AC location of each contaminating source is set to the window
                    // centering offset for this FoV, row, strip and AF1 time.
                    srcObsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset( elsfSolutionKey.getSolutionKeyFoV(),
                                                                                            elsfSolutionKey.getCcdRow(),
                                                                                            elsfSolutionKey.getCcdStrip(),
                                                                                            af1Obmt));
                }
            }

            if (swsInfo.is1D()) {
                ELSFSampler srcElsfSampler = elsfManager.getAlongScanLSF(elsfSolutionKey, srcObsKey, af1Obmt);
                // Clamping is recorded only for the main source, so clamping in a contaminating
                // source's sampler is not reported in epsfInfo.
                if (srcIdx == 0 && srcElsfSampler.getObsParamsAreClamped()) {
                    //NB, on the (artificial) assumption that only the observation param set for the modelled (FoV) source will be clamped, we only record the actual and clamped params from the FoV source's sampler
                    epsfInfo.setObsParamsClamped(true);
                    epsfInfo.setClampedObsKey(srcElsfSampler.getClampedObsKey());
                }
                srcWinModellers[srcIdx] = new WindowModellerIPDSingle(srcElsfSampler, swsInfo, incBkgFitting);
            } else {
                EPSFSampler srcEpsfSampler = elsfManager.getPSF(elsfSolutionKey, srcObsKey, af1Obmt);
                if (srcIdx == 0 && srcEpsfSampler.getObsParamsAreClamped()) {
                    //NB, on the (artificial) assumption that only the observation param set for the modelled (FoV) source will be clamped, we only record the actual and clamped params from the FoV source's sampler
                    epsfInfo.setObsParamsClamped(true);
                    epsfInfo.setClampedObsKey(srcEpsfSampler.getClampedObsKey());
                }
                srcWinModellers[srcIdx] = new WindowModellerIPDSingle(srcEpsfSampler, swsInfo, incBkgFitting);
            }
            // Each per-source modeller gets an all-zero background with no masked samples, sized
            // to the full window. Any background handling is then left to the combined modeller.
            srcWinModellers[srcIdx].setBackground(new double[swsInfo.getTotalSamples()], new boolean[swsInfo.getTotalSamples()]);
        }
        // The per-source modellers are combined here. The relative locations and fluxes are
        // applied by the system modeller to sources 1 to n.
        MultiSrcWindowDerivsModellerIPD multiSrcModeller = new MultiSrcWindowDerivsModellerIPD(srcWinModellers, swsInfo, incBkgFitting);
        WindowModellerIPDSystem  winModellerIPDSystem = new WindowModellerIPDSystem(multiSrcModeller, relAlLocs, relAcLocs, relFluxes);
        
        return winModellerIPDSystem;
    }
    
    
    
    
}
