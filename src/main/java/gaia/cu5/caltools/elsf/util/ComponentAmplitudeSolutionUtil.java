package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.ComponentAmplitudeSolutionImpl;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.util.ArrayCloneUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Static utility methods generally useful when working with {@link ComponentAmplitudeSolution}s.
 *
 */
public final class ComponentAmplitudeSolutionUtil {

    private static final String EXPECTED_FOUND_STR = "Expected %s, found %s!";

    private ComponentAmplitudeSolutionUtil() {
        // To prevent instantiation
    }


    /**
     * Make a deep copy of a {@link ComponentAmplitudeSolution}.
     * 
     * @param casIn
     * @param setErrorsToNull
     *            Set errors to null?
     * @return A deep copy of {@code casIn}.
     */
    public static ComponentAmplitudeSolution deepCopy(ComponentAmplitudeSolution casIn,
                                                      boolean setErrorsToNull) {
        // A null input yields null rather than an exception.
        if (casIn == null) {
            return null;
        }

        ComponentAmplitudeSolution casOut = new ComponentAmplitudeSolutionImpl();
        // The id, multi-spline dimension and solution id are copied as values or references. Only
        // the arrays are cloned, so arrays in the copy can be changed without affecting casIn.
        casOut.setComponentId(casIn.getComponentId());
        casOut.setDimensionNames(casIn.getDimensionNames().clone());
        casOut.setDimensionRanges(ArrayCloneUtils.cloneMultiDimPrimitiveArray(casIn.getDimensionRanges()));
        casOut.setMultiSplineDimension(casIn.getMultiSplineDimension());
        casOut.setSolutionId(casIn.getSolutionId());
        if (setErrorsToNull) {
            // When errors are dropped, getSplineCoeffErrors on the copy returns null, and callers
            // must handle that.
            casOut.setSplineCoeffErrors(null);
        } else {
            casOut.setSplineCoeffErrors(ArrayCloneUtils.cloneMultiDimPrimitiveArray(casIn.getSplineCoeffErrors()));
        }
        casOut.setSplineCoeffs(ArrayCloneUtils.cloneMultiDimPrimitiveArray(casIn.getSplineCoeffs()));
        casOut.setSplineNodes(ArrayCloneUtils.cloneMultiDimPrimitiveArray(casIn.getSplineNodes()));
        casOut.setSplineOrders(casIn.getSplineOrders().clone());

        return casOut;
    }


    /**
     * Get the list of indices in the 1D spline coefficient array for a component which should be included in 0th
     * order splines.
     * 
     * <p>
     * We do not use all of the coefficients in the 1D spline array to generate the 0th order spline model, we
     * only use a subset.
     * 
     * @param cass
     *            |component amplitude solutions| >= 1, all of which have the same number of dimensions, and for
     *            which the same set of dimension names can be found, in the same order.
     * @param dimName
     *            The dimension for which we wish to find the "0th order" column in the coefficients matrix.
     * @return A List of coefficients parameter indices to be included in the 0th order spline model
     */
    protected static List<Integer> getParameterIndicesZerothOrder(ComponentAmplitudeSolution[] cass,
                                                                  DimensionName dimName) {
        // The first solution defines the dimension order, and every other solution is checked
        // against it below.
        final DimensionName[] dims0 = DimensionName.getDimensionNames(cass[0].getDimensionNames());
        final int nDims = dims0.length;
        // What index of dims0 corresponds to the dimension we are interested in?
        final int dimIdxToEliminate = ArrayUtils.indexOf(dims0, dimName);

        // Now we can loop over the coefficients, adding the indices we need to keep to coeffsParamsToKeep
        List<Integer> coeffsParamsToKeep = new LinkedList<Integer>();
        int totalParIdx = 0;
        for (ComponentAmplitudeSolution cas : cass) {
            final DimensionName[] dims = DimensionName.getDimensionNames(cas.getDimensionNames());
            if (dims.length != nDims) {
                throw new GaiaRuntimeException("All ComponentAmplitudeSolutions must have the same number of spline dimensions! "
                        + String.format(EXPECTED_FOUND_STR,
                                        nDims,
                                        dims.length));
            }

            double[][] knots = new double[nDims][];
            int[] orders = new int[nDims];
            int[] nParPerDim = new int[nDims];
            int nParComponent = 1;

            for (int dimIdx = 0; dimIdx < nDims; dimIdx++) {
                if (dims[dimIdx] != dims0[dimIdx]) {
                    throw new GaiaRuntimeException("All ComponentAmplitudeSolutions must have the same set of DimensionNames!"
                            + String.format(EXPECTED_FOUND_STR,
                                            Arrays.toString(dims0),
                                            Arrays.toString(dims)));
                }
                knots[dimIdx] = cas.getSplineNodes()[dimIdx];
                orders[dimIdx] = cas.getSplineOrders()[dimIdx];
                // The coefficient count per dimension is knots + order + 1. For example, 5 knots
                // of order 3 give 9 coefficients.
                nParPerDim[dimIdx] = knots[dimIdx].length + orders[dimIdx] + 1;
                // The component's coefficients form the full tensor product across dimensions, so
                // the counts multiply.
                nParComponent *= nParPerDim[dimIdx];
            }

            // The kept column is the middle knot index. For example, 5 knots give (5+1)/2 = 3, and
            // 4 knots give 2.
            final int idxToPreserve = (knots[dimIdxToEliminate].length + 1) / 2; // ceil(n/2.0) = floor((n+1)/2.0) =
                                                                                 // (n+1)/2, since int division
                                                                                 // truncates
            for (int pIdx = 0; pIdx < nParComponent; pIdx++) {
                int pIdxDimElim = 0;
                int tmpParIdx = pIdx;
                // This decodes the flat index with the last dimension varying fastest. For
                // example, with nParPerDim {4,6} and dimension 0 eliminated, pIdx 13 gives 13/6 =
                // 2, then 2 % 4 = 2.
                for (int dimIdx = nDims - 1; dimIdx >= 0; dimIdx--) {
                    if (dimIdx == dimIdxToEliminate) {
                        pIdxDimElim = tmpParIdx % nParPerDim[dimIdx];
                        break;
                    }
                    tmpParIdx /= nParPerDim[dimIdx];
                }
                if (pIdxDimElim == idxToPreserve) {
                    // Indices are offset by totalParIdx, because the components' coefficients are
                    // concatenated in the order of cass in one flat array.
                    coeffsParamsToKeep.add(totalParIdx + pIdx);
                }
            }
            totalParIdx += nParComponent;
        }
        return coeffsParamsToKeep;
    }
}
