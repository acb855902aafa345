package gaia.cu5.caltools.ccd.util;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ccd.algo.SourceClassification;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.ccd.dm.Sample;
import gaia.cu5.caltools.ccd.dm.Source;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SampleMaskUtil {

    /** The logger */
    protected final static Logger logger = LoggerFactory.getLogger(SampleMaskUtil.class.getCanonicalName());
    
    /**
     * Active AC columns span 14 to 1979 inclusive, 1966 columns; StitchUtil builds its block
     * starts from FIRSTCOL.
     */
    public static final int FIRSTCOL = 14;
    public static final int LASTCOL = 1979;
    
    /**
     * Set sample AC starts and lengths in the observation window. This method will look
     * up sample origins in SWS info configured for the given CCD strip. 
     * 
     * @param po {@link PhotoObservation} of the window
     * @param ccdStrip the strip that was activated to receive the observation
     * @param swsInfo window origins configured on the strip
     * @param obsWin observation window to set the sample AC start and lengths to
     * @throws GaiaException 
     */
    public static void setSampleInformation(PhotoObservation po, CCD_STRIP ccdStrip, SwsInfo swsInfo, ObservationWindow obsWin) throws GaiaException {
        Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(po, ccdStrip, swsInfo);
        obsWin.setSampleAcStarts(sampleInfo.getLeft());
        obsWin.setSampleAcLengths(sampleInfo.getRight());
    }
    
    /**
     * Set sample AC starts and lengths in the observation window. This method will look
     * up sample origins in SWS info configured for the given CCD strip. 
     * 
     * @param ao {@link AstroObservation} of the window
     * @param ccdStrip the strip that was activated to receive the observation
     * @param swsInfo window origins configured on the strip
     * @param obsWin observation window to set the sample AC start and lengths to
     * @throws GaiaException 
     */
    public static void setSampleInformation(AstroObservation ao, CCD_STRIP ccdStrip, SwsInfo swsInfo, ObservationWindow obsWin) throws GaiaException {
        Pair<short[], byte[]> sampleInfo = BasicObservationUtils.getSampleInformation(ao, ccdStrip, swsInfo);
        obsWin.setSampleAcStarts(sampleInfo.getLeft());
        obsWin.setSampleAcLengths(sampleInfo.getRight());
    }
    
    /**
     * Set sample AC start and lengths in an real observation window
     * 
     * @param obsWin
     * @param sampleAcStarts
     * @param sampleAcLengths
     */
    public static void setSampleGeometry(ObservationWindow obsWin, short[] sampleAcStarts, byte[] sampleAcLengths) {
        obsWin.setSampleAcStarts(sampleAcStarts);
        obsWin.setSampleAcLengths(sampleAcLengths);
    }
    
    /**
     * List of sources sorted by distance of their flux centre to the window centre,
     * is extended to the second dimension by querying each source samples, 
     * and then it is unwrapped to give access to the 1D sample index 
     * 
     * @param sources list of sources found on the window
     * @param alLength the along-scan length of the processed window as initialised by AF pre-processing
     * @param acLength the across-scan length of the processed window as initialised by AF pre-processing
     * @param alPixPerSample the number of pixels used per sample along-scan
     * @param acPixPerSample the number of pixels used per sample across-scan
     * @param bkgPerSample background level of each sample
     * @param winAlShift AL start position in the window. The shift is defined as (AL - SkyAL) in pixels.
     * @return
     *         array containing the index of the source each sample belongs to. The
     *         array indices are sample indices 
     */
    public static byte[] prepareSourceMask(List<Source> sources, byte alLength, byte acLength, int alPixPerSample, int acPixPerSample, double[] bkgPerSample, double winAlShift) {
        
        // The mask is all zeros, meaning no source, for every sample not claimed below; it is also
        // the result for null or empty input.
        byte[] sourceMask = new byte[alLength * acLength];
        
        if (sources == null || sources.isEmpty()) {
            logger.trace("Cannot prepare source mask as source list is null or empty.");
            return sourceMask;
        }
        
        // Window centre in pixels; only the AL coordinate is shifted by winAlShift.
        double wcx = ((alLength * alPixPerSample) / 2.0) + winAlShift;
        double wcy = ((acLength * acPixPerSample) / 2.0);
        
        // Sources at exactly equal distance overwrite each other, so only the last such source
        // gets a mask number.
        TreeMap<Double,Source> srcByDist = new TreeMap<Double,Source>();//default is overwrite, that's ok!
        
        for (Source source:sources){
            // testing only calibration sources
            if(source.getType() != SourceClassification.Type.STELLAR && source.getType() != SourceClassification.Type.UNKNOWN){
                continue;
            }

            double acFluxCentre = 0;
            double alFluxCentre = 0;
            double sumFlux = 0.0d;
            List<Sample> s = source.getSamples();
            for (Sample sample:s){
                
                // Sample index is AL times the source's AC window size plus AC, so the source
                // window size must match acLength for the mask to line up.
                int sampleIndex = (sample.getAl() * source.getAcWinSize()) + sample.getAc();
                
                // Flux centre weights the pixel centre of each sample, (index + 0.5) times pixels
                // per sample, by its background-subtracted level.
                acFluxCentre += ((sample.getAc() + 0.5) * acPixPerSample) * (sample.getLevel() - bkgPerSample[sampleIndex]);
                alFluxCentre += ((sample.getAl() + 0.5) * alPixPerSample) * (sample.getLevel() - bkgPerSample[sampleIndex]);
                sumFlux += (sample.getLevel() - bkgPerSample[sampleIndex]);
            }
            // A zero total flux makes the centres NaN or infinite, and a NaN distance key still
            // sorts in the TreeMap.
            acFluxCentre /= sumFlux;
            alFluxCentre /= sumFlux;
            // distance in AL
            double deltaX=alFluxCentre - wcx;
            // distance in AC
            double deltaY=acFluxCentre - wcy;
            double d = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
            srcByDist.put(d, source);
            
        }// built a sorted list
        
        if(srcByDist.isEmpty()){
            return sourceMask; //there is nothing to mask
        }

        // 1st dim = AL ; 2nd dim = AC ; 3rd (implicit) dim = Source index
        byte sourceNum=1;
        // Numbers start at 1 for the source nearest the window centre, so 0 means no source and
        // values above 1 mark secondary sources. A byte wraps past 127 sources.
        for (Source s : srcByDist.values()){
            List<Sample> samples = s.getSamples();
            for (Sample sample:samples) {
                
                int sampleIndex = (sample.getAl() * s.getAcWinSize()) + sample.getAc();
                // Overlapping samples keep the number of the farther source, written last.
                sourceMask[sampleIndex] = sourceNum;
                
            }
            
            sourceNum++;
        }
        
        return sourceMask;
    }
    
    /**
     * Forward gate-spill marker. Returns a mask with input samples that
     * are most likely affected by gate spill forward. The pixels with the
     * highest drop in level (in react mode, gate1 to no gate) are in the
     * 12 columns preceding. Forward spill discontinues when level is higher
     * or remains the same with the next window (moving in the AL direction).
     * Gate spill forward also affects reactive windows. We apply this logic
     * only on first column of first AC sample, which needs to be tested for
     * pre-scan/overscan windows.
     * 
     * @param swsInfo
     * @param ccdGates
     * @return per AL sample, true if suspected of gate spill forward
     */
    public static boolean[] getGateSpillForwardMask(SwsInfo swsInfo, CCD_GATE[] ccdGates) {

        CCD_STRIP ccdStrip = swsInfo.getCcdStrip();
        boolean[] gateSpillMask = new boolean[swsInfo.getAlSamples()];

        if (ccdStrip.isAf() || ccdStrip.isXp()) {

            // Marks AL sample i-1 when the next sample has a longer gate; assumes one gate per AL
            // sample and no more gates than AL samples.
            for (int i = 1; i < ccdGates.length; i++) {
                
                gateSpillMask[i - 1] = (ccdGates[i].getGateLength() > ccdGates[i - 1].getGateLength());       
            }
            
            // The last sample is marked whenever it has any gate, since no following sample is
            // shown.
            gateSpillMask[ccdGates.length - 1] = (ccdGates[ccdGates.length - 1] != CCD_GATE.NOGATE);
        }

        return gateSpillMask;
    }
    
    /**
     * Update summary mask for all samples with contamination from secondary
     * sources individually identified earlier (i.e. with source index above 1).
     * Returns true if a secondary source is masked on a sample that is not
     * predicted to be affected by gate-spill forward - see
     * {@link #getGateSpillForwardMask(SwsInfo, CCD_GATE[])}
     * 
     * @param swsInfo
     * @param ccdGates
     * @param summaryMask
     * @param sourceMask
     * @return true if a non-target source was masked outside the suspected gate-spill samples
     */
    public static boolean updateSummaryMaskWithSourceMask(SwsInfo swsInfo, CCD_GATE[] ccdGates, WindowSampleMask[] summaryMask, byte[] sourceMask) {
        
        boolean nonTargetSourceMasked = false;
        boolean[] gateSpillMask = getGateSpillForwardMask(swsInfo, ccdGates);
        
        // Assumes sourceMask has at least summaryMask's length and that samples are laid out
        // AL-major, AC samples per AL line.
        for (int i = 0; i < summaryMask.length; i++) {
            
            // Mask all sources not associated with the target found on AF windows
            if (sourceMask[i] > 1) {
                summaryMask[i] = WindowSampleMask.DISCARD;
                
                // Integer division by the AC sample count gives the AL sample index; e.g. sample 7
                // with 3 AC samples is AL sample 2.
                boolean isSuspectedGateSpillForward = gateSpillMask[i / swsInfo.getAcSamples()];
                if (!isSuspectedGateSpillForward) {
                    nonTargetSourceMasked = true;
                }
            }
        }
        
        return nonTargetSourceMasked;
        
    }
    
    /**
     * Returns the most serious contamination type 
     * of two {@link WindowSampleMask}s given precedence order
     * DISCARD > CONTAMINATED > UNKNOWN > VALID
     * 
     * @param mask1
     * @param mask2
     * @return the most serious {@link WindowSampleMask}
     */
    public static WindowSampleMask mostSerious(WindowSampleMask mask1, WindowSampleMask mask2) {
        // A DISCARD first argument wins outright; otherwise the second wins only when it ranks
        // higher, so equal ranks return mask1.
        if (mask1 == WindowSampleMask.DISCARD) {
            return mask1;
        } else if (mask1 == WindowSampleMask.CONTAMINATED && mask2 == WindowSampleMask.DISCARD) {
            return mask2;
        } else if (mask1 == WindowSampleMask.UNKNOWN && (mask2 == WindowSampleMask.CONTAMINATED || mask2 == WindowSampleMask.DISCARD)) {
            return mask2;
        } else if (mask1 == WindowSampleMask.VALID && mask2 != WindowSampleMask.VALID) {
            return mask2;
        }
        return mask1;
    }
    
}
