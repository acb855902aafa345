package gaia.cu5.caltools.ccd.util;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.RICHCalibrator;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.WindowModelUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class with utility methods used by Rapid Intelligent CI (RICH) Model pipeline 
 */
public abstract class RICHUtil {
   
    
    /**
     * Wrap line number. Line numbers should be within [1, #Pixels]
     * 
     * @param firstLineNum
     * @param alIdx
     * @param ciPeriod
     * @return wrapped line number
     */
    public static int getWrappedLineNumber(int firstLineNum, int alIdx, int ciPeriod) {
        // Wraps only once, so the result stays within [1, ciPeriod] only if firstLineNum + alIdx
        // is at most twice the period; e.g. first 1990, index 15, period 2000 gives 5.
        int lineNum = firstLineNum + alIdx;
        if (lineNum > ciPeriod) {
            lineNum -= ciPeriod;
        }
        return lineNum;
    }

    /**
     * Check whether any wrapped line of the observation falls within the CI duration.
     * 
     * @param obs
     * @param ciPeriod
     * @param ciDuration 
     * @return true if the observation is on CI
     */
    public static boolean checkObsOnCi(RICHCalibrator obs, int ciPeriod, int ciDuration) {
        boolean isOnCi = false;
        
        short firstLineNum = obs.getFirstLineNum();
        
        for (int i = 0; i < obs.getAlSize(); i++) {
            
            // Same single wrap as getWrappedLineNumber; lines 1 to ciDuration count as injection
            // lines.
            int lineNum = firstLineNum + i;
            if (lineNum > ciPeriod) {
                lineNum -= ciPeriod;
            }
            
            // Stops at the first wrapped line inside the CI duration; an AL size of zero always
            // gives false.
            if (lineNum <= ciDuration) {
                isOnCi = true;
                break;
            }          
        }
        
        return isOnCi;
    }

    /**
     * Check whether an AF or XP observation is on CI using the default CI period and duration.
     * Needs TDF check for:
     *  1) AF last serial - duration is 4 samples - should be staggered between AF serial column tens 
     *  sub-clock phase  
     *  2) XP - duration is 4 samples.
     * 
     * @param obs
     * @return true if the observation is on CI
     */
    public static boolean checkObsOnCi(RICHCalibrator obs) {
        CCD_STRIP ccdStrip = obs.getCcdStrip();
        
        // Only AF and XP strips carry CI in this model; any other strip is reported off CI.
        if (!ccdStrip.isAf() && !ccdStrip.isXp()) {
            return false;
        }
        
        int ciDuration = 4;
        int ciPeriod = 2000; // AF
        // Non-AF strips reaching here are XP, which use a 5000-line period.
        if (!ccdStrip.isAf()){
            ciPeriod = 5000;            
        }
        
        // The duration is passed as the literal 4, matching ciDuration.
        return checkObsOnCi(obs, ciPeriod, 4);
    }
    
    
    /**
     * Marginalise RICHCalibrator strip-by-strip.
     * The marginalisation is only performed in the AC direction supposing no drift which is only
     * true within a transit.
     * 
     * @param obs
     * @return the marginalised calibrator
     */
    public static RICHCalibrator marginaliseCalibrator(RICHCalibrator obs) {
        
        double[] twoDSamples = ArrayUtil.floatToDoubleArray(obs.getDebiasedSamplesAdu());
        
        int alSize = obs.getAlSize();
        // Assumes the sample count is an exact multiple of the AL size; any remainder is dropped
        // from the AC size.
        int acSize = twoDSamples.length / obs.getAlSize();
        double[][] twoDArr = WindowModelUtil.convertGaia1DTo2DArray(twoDSamples, alSize, acSize);
        
        double[] oneDSamples = new double[alSize];
        
        for (int alIdx = 0; alIdx < alSize; alIdx++) {
            for (int acIdx = 0; acIdx < acSize; acIdx++) {
                // Sums over AC for each AL line, giving one total per line; the 2D array is
                // indexed AC first.
                oneDSamples[alIdx] += twoDArr[acIdx][alIdx];
            }
        }
        
        RICHCalibrator oneDObs = new RICHCalibrator();
        
        // Only these fields are copied to the marginalised calibrator; any other field stays at
        // the new object's default.
        oneDObs.setWinAcStart(obs.getWinAcStart());
        oneDObs.setAlSize(obs.getAlSize());
        oneDObs.setCcdStrip(obs.getCcdStrip());
        oneDObs.setDebiasedSamplesAdu(ArrayUtil.doubleToFloatArray(oneDSamples));
        oneDObs.setFirstLineNum(obs.getFirstLineNum());
        oneDObs.setTransitId(obs.getTransitId());
        oneDObs.setCentralLineGate(obs.getCentralLineGate());
        oneDObs.setCcdGates(obs.getCcdGates());
        
        return oneDObs;
    }
    
    /**
     * Check whether the observation is received in one-dimensional mode
     * 
     * @param obs
     * @return true if there is one sample per AL line
     * 
     * @TODO add check of non zero samples
     */
    public static boolean isOneD(RICHCalibrator obs) {
        // A marginalised calibrator from marginaliseCalibrator satisfies this, since it has
        // exactly AL-size samples.
        return obs.getAlSize() == obs.getDebiasedSamplesAdu().length;
    }
    
    /**
     * Bank for line numbers used to predict the on/off CI
     * 
     * @param obs
     * @param ciPeriod
     * @return wrapped line number of each AL sample
     */
    public static int[] extractWindowLineNumbers(RICHCalibrator obs, int ciPeriod) {
        short firstLineNum = obs.getFirstLineNum();
        
        int alSize = obs.getAlSize();
        int[] winLines = new int[alSize];
        
        for (int alIdx = 0; alIdx < alSize; alIdx++) {
            // Same single wrap as getWrappedLineNumber, so entries lie in [1, ciPeriod] only for
            // windows starting within one period.
            int lineNum = firstLineNum + alIdx;
            if (lineNum > ciPeriod) {
                lineNum -= ciPeriod;
            }            
            winLines[alIdx] = lineNum;
        }
        
        return winLines;
        
    }
    
    /**
     * Select calibrators obtained during CI activation
     * 
     * @param inputList
     * @return calibrators on CI
     */
    public static List<RICHCalibrator> selectCICalibrators(List<RICHCalibrator> inputList) {
        
        List<RICHCalibrator> ciCalibrators = new ArrayList<RICHCalibrator>();
        
        for (RICHCalibrator cal : inputList) {
            if (checkObsOnCi(cal)) {
                ciCalibrators.add(cal);
            }
        }
        
        return ciCalibrators;
        
    }
}
