package gaia.cu5.caltools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.numeric.algebra.GaiaInvalidArraySizeException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMergerImpl;
import gaia.cu5.caltools.elsf.util.ELSFUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of <code>HouseholderWeightedMerger</code>
 */
public class HouseholderWeightedMergerImpl extends HouseholderMergerImpl implements HouseholderWeightedMerger {

    /** Class logger. */
    protected Logger logger = LoggerFactory.getLogger(HouseholderWeightedMergerImpl.class);

    /**
     * Constructor
     * <p>
     * Initialise the HouseholderWeightedMergerImpl storage ready to add HouseholderWeightedSolutions
     *
     * @param nObsMax the maximum number of observations
     * @param nPar the number of parameters/coefficients
     */
    public HouseholderWeightedMergerImpl(final int nObsMax, final int nPar) {
        super(nObsMax, nPar);
    }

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
    @Override
    public void addSolution(final HouseholderSolution sol, final double weight) throws GaiaInvalidArraySizeException {
        // The dimension is checked before cloning, so a mismatched solution is rejected before any
        // work or accumulation happens.
        checkDimension(sol);
        // Make a clone that can be downweighted.
        HouseholderSolution weightedSol = ELSFUtil.weightedCloneHouseholderSolution(sol, weight);
        // Wrapped in a one-element array so the inherited unweighted accumulation does the merge;
        // the caller's solution is never passed in directly, only the weighted clone.
        addSolutions(new HouseholderSolution[] { weightedSol });
    }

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
    @Override
    public void addSolution(HouseholderSolution sol, double[] listOfWeights) throws GaiaInvalidArraySizeException {
        // The check compares the solution's parameter count only; the length of listOfWeights is
        // not checked here against nPar.
        checkDimension(sol);
        HouseholderSolution weightedSol = ELSFUtil.weightedCloneHouseholderSolution(sol, listOfWeights);
        // The weighted clone is merged, so the caller's solution is not scaled in place by this
        // method.
        addSolutions(new HouseholderSolution[] { weightedSol });
    }

    /**
     * Check the dimension of the incoming HouseholderSolution against the dimension initialised
     * at the constructor.
     *
     * @param sol HouseholderSolution to check
     * @throws GaiaInvalidArraySizeException throw if the Householder solution has a different
     *             dimension (i.e. number of parameters is different)
     */
    private void checkDimension(HouseholderSolution sol) throws GaiaInvalidArraySizeException {
        // nPar is the value given to the constructor. A solution with a different parameter count
        // cannot be stacked with the accumulated one.
        if (sol.getNPar() != nPar) {
            throw new GaiaInvalidArraySizeException(
                    "The supplied Householder solution cannot be added to merger since "
                            + "its number of parameters [" + sol.getNPar() + "] does not match the value specified "
                            + "on construction [" + nPar + "].");
        }
    }

}
