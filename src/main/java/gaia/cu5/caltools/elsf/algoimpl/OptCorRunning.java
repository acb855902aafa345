package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.BasicObmtIntervalImpl;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.GaiaInvalidArraySizeException;
import gaia.cu5.caltools.elsf.algo.OptCorAlgo;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.OptCorUtil;
import gaia.cu5.caltools.elsf.util.SplineUtil;
import gaia.cu5.caltools.numeric.leastsquares.HouseholderWeightedMerger;
import gaia.cu5.caltools.numeric.leastsquares.HouseholderWeightedMergerImpl;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHH;
import gaia.cu5.du10.empiricallsfv2.householder.dm.OpticalCorrectionsHHPartial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges a partial solution into the running solution (as {@link HouseholderSolution}s), weighting the
 * running solution by a decay factor depending on its age, and solves for the basis spline coefficients.
 */
public class OptCorRunning extends OptCorAlgo {

    /**
     * The Logger.
     */
    protected Logger logger = LoggerFactory.getLogger(OptCorRunning.class);
    
    /** 
     * The amplitude for the decay function, which depends on the solution age.
     */
    protected double decayFunctionAmplitude;
    
    /** 
     * The exponent for the decay function, which depends on the solution age.
     */
    protected double decayFunctionExponent;
    
    /** The partial solution. */
    private OpticalCorrectionsHHPartial partialSolution;

    /**
     * The input running solution.
     */
    private OpticalCorrectionsHH inputRunningSolution;
    
    /** The output running solutions (Constants & Householder). */
    protected OpticalCorrectionsHH outputRunningSolution;

    
    /**
     * Set the amplitude for the decay function.
     * 
     * @param decayFunctionAmplitude the amplitude for the decay function
     */
    public void setDecayFunctionAmplitude(double decayFunctionAmplitude) {
        this.decayFunctionAmplitude = decayFunctionAmplitude;
    }

    /**
     * Setup for the exponent of the decay function.
     * 
     * @param decayFunctionExponent the exponent for the decay function
     */
    public void setDecayFunctionExponent(double decayFunctionExponent) {
        this.decayFunctionExponent = decayFunctionExponent;
    }

    /**
     * @param partialSolution The partial solution.
     */
    public void setPartialSolution(OpticalCorrectionsHHPartial partialSolution) {
        this.partialSolution = partialSolution;
    }
    
    /**
     * @param runningSolution the running solution to setup
     */
    public void setInputRunningSolution(OpticalCorrectionsHH runningSolution) {
        this.inputRunningSolution = runningSolution;
    }

    /**
     * @return The resulting running solution.
     */
    public OpticalCorrectionsHH getOutputRunningSolution() {
        return this.outputRunningSolution;
    }

    /** 
     * {@inheritDoc}
     * @throws GaiaException if the partial and running solutions are not compatible
     */
    @Override
    public void invoke() throws GaiaException {
        
        ComponentAmplitudeSolution [] componentAmpSols = 
                this.partialSolution.getComponentAmplitudeSolutions();
        
        extractSplineInfo(componentAmpSols);
        
        String calUnitStr = String.format("%s %s %s %s WC%d",
                calUnit.getSelFov(), calUnit.getSelCcdRow(), calUnit.getSelCcdStrip().getLeftName(),
                calUnit.getSelGate(), calUnit.getSelWinClass());

        String timeRange = String.format("%.3f -> %.3f [rev]",
                TimeUtil.getObmtRev(this.startObmtNs), TimeUtil.getObmtRev(this.endObmtNs));
        
        GaiaException jobExc;
        
        // The merge is only meaningful when both solutions share the same mean LSF, basis
        // component set and spline configuration; any mismatch aborts before the merger is
        // touched.
        if (this.partialSolution.getMeanLsfId() != this.inputRunningSolution.getMeanLsfId()) {

            String msg = String.format("%s %s: MeanLsfs have different IDs: %d / %d ", 
                    calUnitStr, timeRange, this.partialSolution.getMeanLsfId(),
                    this.inputRunningSolution.getMeanLsfId());
                
            jobExc = new GaiaException(msg);
            
            throw jobExc; 
        }
        if (this.partialSolution.getBasisComponentSetId() != this.inputRunningSolution.getBasisComponentSetId()) {

            String msg = String.format("%s %s: BasisComponentSets have different IDs: %d / %d ", 
                    calUnitStr, timeRange, this.partialSolution.getBasisComponentSetId(),
                    this.inputRunningSolution.getBasisComponentSetId());
                
            jobExc = new GaiaException(msg);
            
            throw jobExc; 
        }
        if (!SplineUtil.checkSolutionCompatibility(this.partialSolution, this.inputRunningSolution)) {

            String msg = String.format("%s %s: solutions have different configurations", 
                    calUnitStr, timeRange);
                
            jobExc = new GaiaException(msg);
            
            throw jobExc; 
        }
        
        // The present time is the midpoint of this run's OBMT interval; the running solution's age
        // is measured from it.
        long presentTimeNs = (this.startObmtNs + this.endObmtNs) / 2;
        
        // The merger is sized for nPar parameters, which extractSplineInfo sets from the partial
        // solution's component amplitudes, so that call must come first.
        HouseholderWeightedMerger hwMerger = 
            new HouseholderWeightedMergerImpl(0, this.nPar);
        
        try {
            
            double runningSolutionDecayFactor = 
                getDecayFactor(this.inputRunningSolution, presentTimeNs);
            
            // Running solution is down-weighted according to its age
            hwMerger.addSolution(this.inputRunningSolution.getHouseholderInfo(), 
                    runningSolutionDecayFactor);
            
            // The partial solution always enters at full weight; only the running solution's
            // weight depends on age.
            double partialSolutionDecayFactor = 1; // Current partial solution has decay factor 1
            
            hwMerger.addSolution(this.partialSolution.getHouseholderInfo(), 
                    partialSolutionDecayFactor);

        } catch (GaiaInvalidArraySizeException e) {

            // A size mismatch is logged but not rethrown, so solve() still runs on whatever
            // solutions were added before the failure.
            logger.error("Unable to add daily solution to HouseholderWeightedMerger.", e);
        }
        
        hwMerger.solve();
    
        double[] fittedSplineCoeffs = hwMerger.getParameters();
    
        // Export the solution to use the proper method to get the covariance matrix
        HouseholderSolution hhSol = hwMerger.exportSolution();
        
        ComponentAmplitudeSolution[] componentAmplitudeSolutions = 
                extractSolutions(fittedSplineCoeffs,
                        ELSFUtil.getSqrtCov(hhSol),
                        hwMerger.getStd());

        // The degrees of freedom can be negative when the merged observations are fewer than the
        // parameters; the status below reports that case as PARTIAL_FIT.
        int dof = hhSol.getNObs() - this.nPar;
        long numDataPoints = this.partialSolution.getNumDataPoints();
        numDataPoints += this.inputRunningSolution.getNumDataPoints();
        
        // The data time range is the union of both inputs' ranges, while the start and end times
        // set below are those of this run only.
        long minAf1Obmt = Math.min(this.partialSolution.getDataTimeRange().getStartTime(), 
                this.inputRunningSolution.getDataTimeRange().getStartTime()); 
        long maxAf1Obmt = Math.max(this.partialSolution.getDataTimeRange().getEndTime(), 
                this.inputRunningSolution.getDataTimeRange().getEndTime()); 

        logger.debug("NumDataPoints: " + numDataPoints);
        logger.debug("ChiSq: " + hwMerger.getChi2());
        logger.debug("DoF: " + dof);
        // If dof is zero, this division gives infinity or NaN; it is only logged.
        logger.debug("Reduced chisq: " + (hwMerger.getChi2() / dof));
        
        // The output starts from a copy of the input running solution's base fields, and the
        // fitted values then overwrite them.
        this.outputRunningSolution = 
            OptCorUtil.getBaseOpticalCorrectionsHH(this.inputRunningSolution);

        this.outputRunningSolution.setStartTime(this.startObmtNs);
        this.outputRunningSolution.setEndTime(this.endObmtNs);
        this.outputRunningSolution.setChisq(hwMerger.getChi2());
        this.outputRunningSolution.setComponentAmplitudeSolutions(componentAmplitudeSolutions);
        this.outputRunningSolution.setDataTimeRange(
                new BasicObmtIntervalImpl(minAf1Obmt, maxAf1Obmt));
        this.outputRunningSolution.setDof(dof);
        this.outputRunningSolution.setHouseholderInfo(hhSol);
        this.outputRunningSolution.setNumDataPoints(numDataPoints);
        
        // With zero data points the status is DEFAULT whatever the fit produced, and the dof check
        // is skipped.
        if (this.outputRunningSolution.getNumDataPoints() == 0) {

            this.outputRunningSolution.setStatus(SolutionStatus.DEFAULT);
            
        } else {
          
            if (this.outputRunningSolution.getDof() < 0) {
                
                this.outputRunningSolution.setStatus(SolutionStatus.PARTIAL_FIT);
                
            } else {
                
                this.outputRunningSolution.setStatus(SolutionStatus.FITTED);
            }
            
        }
    }

    /**
     * Get the decay factor for this solution, relative to a presentTimeNs.
     * 
     * @param optCor the input solution to weight
     * @param presentTimeNs an observation time
     * @return the decay factor to weight some solution relative to another in the HouseholderWeightedMerger
     */
    private double getDecayFactor(OpticalCorrections optCor, long presentTimeNs) {
        
        // The solution's time is the midpoint of its own start and end, so a solution spanning 0
        // to 2 days has time 1 day.
        long solutionTimeNs = (optCor.getStartTime() + optCor.getEndTime()) / 2;
        
        // The absolute value makes the age non-negative whether the running solution lies before
        // or after the present time.
        double solutionAgeNs = Math.abs(presentTimeNs - solutionTimeNs);
        
        // Nanoseconds per day
        double solutionAgeDays = solutionAgeNs / 8.64E13;
        
        // With an amplitude of 1 and an exponent of -0.1, a solution 10 days old gets weight
        // exp(-1), about 0.37; a positive exponent would up-weight older solutions.
        return decayFunctionAmplitude * Math.exp(decayFunctionExponent * solutionAgeDays);
    }
}
