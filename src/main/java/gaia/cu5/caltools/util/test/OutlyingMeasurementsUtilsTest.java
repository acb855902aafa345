/*
 * Builds synthetic clustered data, injects far-off copies of some points, and expects
 * flagOutlyingMeasurementsDefaultKappa to flag exactly those copies. generateTestData must run
 * before addOutlyingDataPoints, because the latter reads the first 1000 entries and appends after
 * them. The fields are per-instance and JUnit creates a new instance for each test, so each run
 * starts from empty lists.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.OutlyingMeasurementsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for {@link OutlyingMeasurementsUtils} class.
 * 
 */
public class OutlyingMeasurementsUtilsTest extends CalibrationToolsTestCase {
    private static final int numberOfDataXValues = 10;
    private static final int numberOfDataYValues = 100;
    private final int numberOfOutliers = 100; 
    
    private final ArrayList<Double> inputDataX = new ArrayList<>();
    private final ArrayList<Double> inputDataY = new ArrayList<>();
    /**
     * The fixed seed makes the data, and so the expected flags, the same on every run.
     */
    private final Random rng = new Random(123987654000L);
    /**
     * Sized for 10 × 100 regular points plus 100 outliers, so 1100 entries, all starting as
     * not-outlying.
     */
    private final ArrayList<Boolean> expectedFlags = new ArrayList<>(Collections.nCopies(numberOfDataXValues * numberOfDataYValues + numberOfOutliers, false));

    /**
     * Test {@link OutlyingMeasurementsUtils#flagOutlyingMeasurementsDefaultKappa} method.
     */
    @Test
    public void testFlagOutlyingMeasurements() {

        generateTestData();

        addOutlyingDataPoints();

        // Starts empty; the method under test is expected to append one flag per input point,
        // which the size check below verifies.
        List<Boolean> actualFlags = new ArrayList<>();
        OutlyingMeasurementsUtils.flagOutlyingMeasurementsDefaultKappa(inputDataX, inputDataY, actualFlags);

        Assert.assertEquals("The lengths of the actual and expected flags lists are different.", expectedFlags.size(),
                actualFlags.size());

        for (int i = 0; i < expectedFlags.size(); i++) {
            Assert.assertEquals("The actual and expected flags lists differ at index " + i + ".", expectedFlags.get(i),
                    actualFlags.get(i));
        }
    }

    /**
     * Makes 10 groups of 100 points; each group shares one x value and scatters y around its own
     * mean in [0, 10) with unit Gaussian noise.
     */
    private void generateTestData() {
        for (int i = 0; i < numberOfDataXValues; i++) {

            double currentInputDataXValue = rng.nextDouble();
            double currentMean = 10 * rng.nextDouble();

            for (int j = 0; j < numberOfDataYValues; j++) {

                double currentInputDataYValue = currentMean + rng.nextGaussian();

                inputDataX.add(currentInputDataXValue);
                inputDataY.add(currentInputDataYValue);
            }

        }
    }

    private void addOutlyingDataPoints() {

        for (int i = 0; i < numberOfOutliers; i++) {

            // Only the first 1000 indices are drawn, so each outlier copies a regular point, never
            // an earlier outlier.
            int currentIndex = rng.nextInt(numberOfDataXValues * numberOfDataYValues);

            double currentInputDataXValue = inputDataX.get(currentIndex);
            double currentInputDataYValue = inputDataY.get(currentIndex);

            // Math.signum of a Gaussian gives ±1, so y moves about 100 up or down plus unit noise.
            // For example, y = 5.2 with sign −1 and noise 0.3 becomes −94.5.
            double currentInputDataYOutlier = currentInputDataYValue + 100 * Math.signum(rng.nextGaussian()) + rng.nextGaussian();

            inputDataX.add(currentInputDataXValue);
            inputDataY.add(currentInputDataYOutlier);

            // The new point is last in the list, so its index is size − 1: 1000 for the first
            // outlier and 1099 for the last.
            expectedFlags.set(inputDataY.size() - 1, true);
        }
    }
}
