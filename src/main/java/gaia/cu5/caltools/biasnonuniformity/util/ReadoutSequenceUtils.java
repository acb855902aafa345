package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.biasnonuniformity.dm.DeviceReadConstants;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Determine the pixel readout sequence.<br>
 * This sequence contains T interval (in number of TMC cycles) between two consecutive
 * samplings.
 */
public class ReadoutSequenceUtils {
    
    /**
     * The SM sequence does not depend on commands or CDB constants, so it is built once and
     * shared.
     */
    private static final List<Integer> SM_SEQ;
    
    /** TMC cycles used to flush the serial register */
    private static final int T_SERIAL_REF = 865;
    
    static {
        
        int tSample        = 20;
        int tFreeze        = 1392;
        int tHold          = 144;
        
        int numPreAndImageSamples = 990; 
        int numPostScanSamples    = 157;
        
        int numSamples = numPreAndImageSamples + numPostScanSamples;
        
        short[] glitchAcPix = Constants.SM_AC_GLITCH;
        
        // The trailing MAX_VALUE acts as a sentinel, so glitchCounter can advance past the last
        // glitch without a bounds check. Matching starts at element 1, so element 0 is never used.
        int [] glitchAcSample = new int[glitchAcPix.length + 1]; // Extra one is trick to simplify code
        for (int i = 0; i < glitchAcPix.length; i++)
            glitchAcSample[i] = glitchAcPix[i] / 2;
        glitchAcSample[glitchAcSample.length-1] = Integer.MAX_VALUE;
        
        List<Integer> smSeq = new ArrayList<>();
        
        int glitchCounter = 1;
        
        // Each sample adds two entries, a jump and a sample dwell. 1147 samples plus the tail give
        // 2295 entries.
        for (int ac = 1; ac <= numSamples; ac++) {
            
            int dwell = 0;
            
            if (ac == 1) // Wait for post-scan flushing, only on first
                dwell += 1032; 
            
            dwell += 2; // Flush time
            
            smSeq.add(dwell); // Discrete jump to sample AC #ac
            
            // 22 cycles normally, or 1414 on a glitch sample, which adds tFreeze.
            dwell = 2 + tSample; // Flush and image sample
            
            // Skip past SM glitches
            if (ac == glitchAcSample[glitchCounter]) {
                dwell += tFreeze;
                glitchCounter++;
            }
            
            smSeq.add(dwell);
        }
        
        // Final post-scan flushing time
        smSeq.add(tHold + T_SERIAL_REF - 1);
        
        // Callers share this list and cannot modify it. The non-SM path returns a new modifiable
        // list.
        SM_SEQ = Collections.unmodifiableList(smSeq);
        
    } // end static block
    
    /**
     * Get pixel readout sequence.
     * 
     * @param commandsForTdiLine
     * @param devConstants
     * @return readout sequence (number of TMC cycles)
     * @throws GaiaException
     */
    public static List<Integer> getReadoutSequence(List<Command> commandsForTdiLine, DeviceReadConstants devConstants) throws GaiaException {
                
        CCD_STRIP ccdStrip = devConstants.getCcdStrip();
        if (ccdStrip.isSm())
            return SM_SEQ;

        // CDB-configurable
        int tFreeze  = devConstants.getTFreeze();
        int tSample  = devConstants.getTSample();
        int tHold    = devConstants.getTHold();
        
        int numSamplesAvailable = devConstants.getNumSamplesAvailable();
        
        int tGuard    = devConstants.getTGuard();
        
        int tdi1Period = 19656;
        
        int maxNumGlitches = Constants.NUM_OF_GLITCHES_FOR_TDI_3;
        
        // Each freeze may begin tGuard − 1 cycles before its glitch, so T_GLITCH 5000 with tGuard
        // 10 gives 4991.
        int [] freezeStarts = new int [maxNumGlitches];
        for (int g = 0; g < freezeStarts.length; g++)
            freezeStarts[g] = Constants.T_GLITCH[g] - tGuard + 1;
        
        // Need to add extra delays at the end for remaining Ac positions, initially with blank Ac commands
        int numPostscanSamples = numSamplesAvailable - commandsForTdiLine.size();
        
        // With binning 1, postScanPix equals numPostscanSamples. If there are more commands than
        // available samples, the count is negative: no blanks are added and the lookup array
        // shrinks.
        byte binAc          = 1; // TODO - obtain this from elsewhere?
        int postScanPix = numPostscanSamples*binAc;
        
        List<Command> allCommandsForTdiLine = new ArrayList<>(commandsForTdiLine);
        
        /* Add blank Ac pixel commands to allow us to identify the pixel sampling sequence */
        
        for (int postScanIdx = 0; postScanIdx < numPostscanSamples; postScanIdx++) {
            Command postScanCommand = new Command();
            // The blank post-scan samples occupy AC 1980 upward, one pixel each.
            postScanCommand.setSampleAcStart((short)(1980 + postScanIdx*binAc));
            postScanCommand.setSampleAcBinning(binAc); // TODO: Get from cdb
            allCommandsForTdiLine.add(postScanCommand);
        }
        
        /* Create map for quick lookups by Ac pixel coordinate */
        boolean [] sampleByAc = new boolean[1979 + postScanPix + 1];
        // Mark the sampled Ac positions; all others are flushes
        for (Command com : allCommandsForTdiLine) {
            // Marks the last pixel of each binned sample, so start 10 with binning 4 marks pixel
            // 13. A command reaching past the array end throws.
            sampleByAc[com.getSampleAcStart() + com.getSampleAcBinning()-1] = true;
        }
        
        /* Populate readout sequence */
        List<Integer> readoutSeq = new ArrayList<>(); // Unit: number of TMC cycles
        
        // tmc tracks absolute cycles within the line, so it can be compared with the freeze start
        // times.
        int tmc = 1896; // Time to read out null area
        int dwellPix0 = 1032; // Pixel 0 is always skipped 
        dwellPix0    += 2; // Flush (for sample bookkeeping correctness)
        readoutSeq.add(dwellPix0);
        tmc          += 2; // Flush
        
        int glitchIndex = 1; // Start at 1, so first skip glitch is 1 (i.e. after pix 1)
        
        for (int ac = 1; ac < sampleByAc.length; ac++) {
            
            int dwell = 0; // clean start
            
            // Allows at most one freeze per pixel. glitchIndex only advances, so each glitch is
            // skipped once.
            boolean freeze = tmc >= freezeStarts[glitchIndex];
            if (freeze) {
                dwell += tFreeze; // Skip TDI glitch
                glitchIndex++;
            }
            
            dwell += 2; // Flush (for sample bookkeeping correctness)
            
            if (sampleByAc[ac]) // Image sample
                dwell += tSample;
            
            tmc += dwell;
            
            readoutSeq.add(dwell);
        }
        
        // Continue with flush pixels until next TDI
        int numPostscanFlushes = (tdi1Period - tHold - tmc) / 2;
        
        for (int postScanFlushIndex = 0; postScanFlushIndex < numPostscanFlushes; postScanFlushIndex++) {
            tmc += 2; // flush pixel
            readoutSeq.add(2); 
        }
        
        // Final post-scan
        readoutSeq.add(tHold + T_SERIAL_REF - 1);
        
        return readoutSeq;
    }
    
    /**
     * Get pixel readout sequence.
     * 
     * @param biasManager
     * @param dev
     * @param stripObmtTdi
     * @return readout sequence (number of TMC cycles)
     * @throws GaiaException
     */
    public static List<Integer> getReadoutSequence(BiasManager biasManager, Device dev, long stripObmtTdi) throws GaiaException {
        
        // Read constants are rebuilt on every call from the device's row and strip.
        DeviceReadConstants deviceReadConstants = new DeviceReadConstants(dev.getCcdRow(), dev.getCcdStrip());
        List<Command> commandsForTdiLine = biasManager.getEncapsulatedBiasNuManager().getCommandsForTdiLine(dev, stripObmtTdi);
        
        return getReadoutSequence(commandsForTdiLine, deviceReadConstants);
    }
}
