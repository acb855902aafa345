package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.OpticalCorrections;

import java.util.List;

/**
 * Data structure for passing outputs from Preprocessing step to Merging step for libraries of type ElsfLibrary.
 */
public class ElsfLibraryAssemblyJob {

    /**
     * List of normalised flux optical corrections.
     */
    private List <OpticalCorrections> optCors;

    /**
     * List of mean LSFs.
     */
    private List <MeanLsf> meanLsfs;

    /**
     * A List of {@link BasisComponentSet}.
     */
    private List <BasisComponentSet> basisComponentSets;

    /**
     * Stored and returned by reference; nothing requires the three lists to be the same length or
     * aligned by index.
     */
    public List <OpticalCorrections> getOptCors() {
        return optCors;
    }

    public void setOptCors(List <OpticalCorrections> optCors) {
        this.optCors = optCors;
    }

    public List <MeanLsf> getMeanLsfs() {
        return meanLsfs;
    }

    public void setMeanLsfs(List <MeanLsf> meanLsfs) {
        this.meanLsfs = meanLsfs;
    }

    public List <BasisComponentSet> getBasisComponentSets() {
        return basisComponentSets;
    }

    public void setBasisComponentSets(List <BasisComponentSet> basisComponentSets) {
        this.basisComponentSets = basisComponentSets;
    }

}
