package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.ComponentAmplitudeSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for comparing different optical corrections / ELSF solutions.
 */
public final class SplineUtil {

    /**
     * Class logger.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(SplineUtil.class);

    /**
     * Private constructor for utility class, not to be instantiated.
     */
    private SplineUtil() {
        // Private constructor of utility class
    }

    /**
     * Method to get the normalized knot sequence between 0 and 1, given an input range
     *
     * @param min
     *            lower edge of interval
     * @param max
     *            upper edge of interval
     * @param knots
     *            original knot array
     * @return array of normalised knots
     */
    public static double[] getNormalisedKnots(final double min, final double max, final double[] knots) {

        final double[] normKnots = new double[knots.length];

        for(int kIdx = 0; kIdx < knots.length; kIdx++) {
            // Example: min 2, max 4 and knot 3 give 0.5. When min equals max, the division yields
            // NaN or infinity.
            normKnots[kIdx] = (knots[kIdx] - min) / (max - min);
        }

        return normKnots;
    }

    /**
     * Compare two {@link OpticalCorrections} objects and check that they share the same splines: componentId, order
     * and node location. If the two solutions are compatible (i.e. same splines), the {@link OpticalCorrections} can
     * be compared in order to estimate the stability of the solution or for model comparison purposes.
     *
     * @param refSol
     *            reference solution to which <code>testSol</code> has to be compared.
     * @param testSol
     *            solution whose compatibility has to be assessed with respect to <code>refSol</code>.
     * @return true if the splines in <code>refSol</code> are compatible with the splines in <code>testSol</code>.
     */
    public static boolean checkSolutionCompatibility(final OpticalCorrections refSol, final OpticalCorrections testSol) {

        final ComponentAmplitudeSolution[] refSplines = refSol.getComponentAmplitudeSolutions();
        final ComponentAmplitudeSolution[] testSplines = testSol.getComponentAmplitudeSolutions();

        return checkSolutionCompatibility(refSplines, testSplines);
    }

    /**
     * Compare two sets of {@link ComponentAmplitudeSolution}s and check that they share the same splines:
     * componentId, order and node location.
     *
     * @param refSplines
     *            reference set of {@link ComponentAmplitudeSolution}s
     * @param testSplines
     *            test set of {@link ComponentAmplitudeSolution}s
     * @return true if the two sets of {@link ComponentAmplitudeSolution}s are considered compatible.
     */
    public static boolean checkSolutionCompatibility(final ComponentAmplitudeSolution[] refSplines,
        final ComponentAmplitudeSolution[] testSplines) {

        // Solutions are paired up by array position, so two sets holding the same solutions in a
        // different order still count as incompatible.
        if(refSplines.length != testSplines.length) {
            LOGGER.warn("Splines are incompatible as the number of solutions does not match [reference set: "
                + refSplines.length + ", test set: " + testSplines.length + "].");
            return false;
        }

        boolean compatible = true;

        // The loop does not stop at the first mismatch, so every mismatch across all solutions is
        // logged.
        for(int solIdx = 0; solIdx < refSplines.length; solIdx++) {

            // component ID, order and nodes have to match
            final ComponentAmplitudeSolution refSpline = refSplines[solIdx];
            final ComponentAmplitudeSolution testSpline = testSplines[solIdx];

            if(refSpline.getComponentId() != testSpline.getComponentId()) {
                LOGGER.warn("Solutions are incompatible as the reference component ID ("
                    + refSpline.getComponentId() + ") doesn't match the test component ID (" + testSpline
                        .getComponentId() + ") for solution index " + solIdx);
                compatible = false;
            }

            final byte[] refOrders = refSpline.getSplineOrders();
            final byte[] testOrders = testSpline.getSplineOrders();
            final boolean equalOrders = Arrays.equals(refOrders, testOrders);

            if(!equalOrders) {
                LOGGER.warn("Solutions are incompatible as the test orders " + Arrays.toString(testOrders)
                    + " do not match the reference orders " + Arrays.toString(refOrders) + " for solution index "
                    + solIdx);
                compatible = false;
            }

            final double[][] refNodes = refSpline.getSplineNodes();
            final double[][] testNodes = testSpline.getSplineNodes();
            // deepEquals compares double values exactly, so nodes that differ only by rounding
            // make the splines incompatible.
            final boolean equalNodes = Arrays.deepEquals(refNodes, testNodes);

            if(!equalNodes) {
                LOGGER.warn("Splines are incompatible as the test nodes do not match the reference nodes"
                    + " for solution index " + solIdx);
                compatible = false;
            }
        }

        return compatible;
    }
}
