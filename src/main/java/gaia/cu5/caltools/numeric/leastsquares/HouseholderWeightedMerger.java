package gaia.cu5.caltools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.numeric.algebra.GaiaInvalidArraySizeException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMerger;

/**
 * Merger that scales each incoming solution by a weight in [0.0, 1.0] before accumulating it, so
 * older solutions can be decayed relative to newer ones. The plain addSolutions inherited from
 * HouseholderMerger applies no weight.
 */
public interface HouseholderWeightedMerger extends HouseholderMerger {

    /**
     * Add a HouseholderSolution to the accumulate (downweighted) solution in this
     * object.
     * <p>
     * The incoming solution is downweighted by the parameter <code>weight</code>.
     *
     * @param sol HouseholderSolution to add.
     * @param weight weight, or decaying factor to apply to the incoming HouseholderSolution.
     *           Allowed range: [0.0, 1.0]
     * @throws GaiaInvalidArraySizeException when the supplied Householder solution cannot be added
     *             as its dimension does not match the initialised dimension of the merger.
     */
    public void addSolution(HouseholderSolution sol, double weight) throws GaiaInvalidArraySizeException;

    /**
     * Add a HouseholderSolution to the accumulate (downweighted) solution in this
     * object.
     * <p>
     * The incoming solution is downweighted by the set of parameters
     * <code>listOfWeights</code>.
     *
     * @param sol HouseholderSolution to add.
     * @param listOfWeights each of the weights (i.e. decaying factors) to apply to each of the
     *            parameter of this Householder solution.
     *            The size of the array must match the number of parameters of this solution.
     *            Allowed range: [0.0, 1.0]
     * @throws GaiaInvalidArraySizeException when the supplied Householder solution cannot be added
     *             as its dimension does not match the initialised dimension of the merger.
     */
    public void addSolution(HouseholderSolution sol, double[] listOfWeights) throws GaiaInvalidArraySizeException;

}
