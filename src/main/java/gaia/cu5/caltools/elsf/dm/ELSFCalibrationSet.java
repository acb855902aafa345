/*
 * Bundles the four parts of an eLSF solution: mean LSF, basis components, optical corrections and
 * signal-level corrections. It is filled from separate parts, from an EmpiricalLsfSolution, or
 * through the setters after the default constructor leaves everything null.
 */
package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;

/**
 * Container class for all things related to an EmpiricalLsfSolution which are located in subclasses,
 * such as MeanLsf.
 */
public class ELSFCalibrationSet {
    private MeanLsf meanLsf;
    private BasisComponentSet basisComponentSet;
    private OpticalCorrections opticalCorrections;
    private SignalLevelCorrections signalLevelCorrections;

    public ELSFCalibrationSet() {
        // Default constructor
    }

    /**
     * Stores each argument as given. Nulls are accepted and simply leave that part empty.
     */
    public ELSFCalibrationSet(MeanLsf meanLsf, BasisComponentSet basisComponentSet, OpticalCorrections opticalCorrections,
            SignalLevelCorrections signalLevelCorrections) {
        setMeanLsf(meanLsf);
        setBasisComponentSet(basisComponentSet);
        setOpticalCorrections(opticalCorrections);
        setSignalLevelCorrections(signalLevelCorrections);
    }

    /**
     * elsfSol must be non-null. Each part is taken as the same object reference the solution
     * returns.
     */
    public ELSFCalibrationSet(EmpiricalLsfSolution elsfSol) {
        setMeanLsf(elsfSol.getMeanLsf());
        setBasisComponentSet(elsfSol.getBasisComponentSet());
        setOpticalCorrections(elsfSol.getOptCor());
        // The electronic correction is cast to SignalLevelCorrections. A non-null value of any
        // other type throws ClassCastException, and a null value leaves the signal-level
        // corrections null.
        if (elsfSol.getElectCor() != null) {
            this.setSignalLevelCorrections((SignalLevelCorrections) elsfSol.getElectCor());
        } else {
            this.setSignalLevelCorrections(null);
        }
    }

    public void setMeanLsf(MeanLsf meanLsf) {
        this.meanLsf = meanLsf;
    }

    public MeanLsf getMeanLsf() {
        return meanLsf;
    }

    public void setBasisComponentSet(BasisComponentSet basisComponentSet) {
        this.basisComponentSet = basisComponentSet;
    }

    public BasisComponentSet getBasisComponentSet() {
        return basisComponentSet;
    }

    public void setOpticalCorrections(OpticalCorrections opticalCorrections) {
        this.opticalCorrections = opticalCorrections;
    }

    public OpticalCorrections getOpticalCorrections() {
        return opticalCorrections;
    }

    public void setSignalLevelCorrections(SignalLevelCorrections signalLevelCorrections) {
        this.signalLevelCorrections = signalLevelCorrections;
    }

    public SignalLevelCorrections getSignalLevelCorrections() {
        return signalLevelCorrections;
    }

}
