package gaia.cu5.caltools.numeric.leastsquares.test;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.HouseholderSolutionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.GaiaInvalidArraySizeException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMerger;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.numeric.leastsquares.HouseholderWeightedMerger;
import gaia.cu5.caltools.numeric.leastsquares.HouseholderWeightedMergerImpl;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test the HouseholderWeightedMergerImpl
 *
 */
public class HouseholderWeightedMergerTest extends CalibrationToolsTestCase {

    /** Class logger */
    protected Logger logger = LoggerFactory.getLogger(HouseholderWeightedMergerTest.class);

    /* The fixed random seed and generator to generate observations */
    private Random rng;

    /* Number of observations per day */
    private final int numObsPerDay = 1000;

    /* Max number of observations */
    private final int nObsMax = numObsPerDay;

    /* Number of days being generated for the test */
    private final int numDays = 10;

    /* Number of parameters to be used for the model */
    private final int numPar = 3;

    /* Sample standard deviation */
    private final double sampleStdDev = 2.0;

    /* The default underlying truth parameter values */
    private double[][] defaultParams;

    /* The step change underlying truth parameter values */
    private double[][] stepChangeParams;

    /**
     * Each test gets a fresh generator with the same seed, so the tight expected GoF values below
     * depend on this exact observation sequence.
     */
    @Before
    public void setUp() {
        CalibrationToolsTestCase.setUpTheDefaultCdb();

        // Set fixed seed to guarantee constant (expectable) behaviour
        rng = new Random(234564563452L); // use pre-specified seed to have reproducible results

        // Define the test default parameters to be estimated
        defaultParams = getDefaultParams();

        // Define the test default parameters with a step change to be estimated
        stepChangeParams = getStepChangeParams();
    }

    // --------------------------
    // 1. Nominal test: Weight = 0.21. No Step change.
    @Test
    public void testNominalMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = 0.21;
        HouseholderSolution[] runningSols = getRunningSolutions(defaultParams, weight);

        // With unit-variance residuals and no change in the true parameters, squared residual over
        // degrees of freedom should be near 1.
        double expectedGof = 1.0;
        double gofTolerance = 0.1;
        for (int dayIdx = 0; dayIdx < numDays; dayIdx++) {
            HouseholderSolution runningSol = runningSols[dayIdx];
            double sqResidual = runningSol.getSqResidual();
            int dof = runningSol.getNObs() - runningSol.getNPar();
            double gof = sqResidual / dof;

            logger.info("Day " + dayIdx + " Running SqResid: " + sqResidual + " DoF: " + dof + " GoF: " + gof);
            Assert.assertEquals(expectedGof, gof, gofTolerance);
        }
    }

    // --------------------------
    // 2. Nominal test: Weight = 0.21. Step change.
    @Test
    public void testNominalStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = 0.21;
        HouseholderSolution[] runningSols = getRunningSolutions(stepChangeParams, weight);

        // Regression value for this seed: parameter 0 jumps from 5 to 10000 on day 2. Weight 0.21
        // decays the earlier days, which keeps the misfit small.
        double expectedGof = 6.489;
        double gofTolerance = 0.001;
        HouseholderSolution runningSol = runningSols[numDays - 1];

        double sqResidual = runningSol.getSqResidual();
        int dof = runningSol.getNObs() - runningSol.getNPar();
        double gof = sqResidual / dof;

        logger.info("Final Day Running SqResid: " + sqResidual + " DoF: " + dof + " GoF: " + gof);
        Assert.assertEquals(expectedGof, gof, gofTolerance);
    }

    // --------------------------
    // 3. Nominal test: Weight = 1. Step change.
    @Test
    public void testFullWeightStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = 1.;
        HouseholderSolution[] runningSols = getRunningSolutions(stepChangeParams, weight);

        // With weight 1 the pre-step days keep full influence, so the fit is far off and GoF is
        // huge.
        double expectedGof = 1.328135767E+6;
        double gofTolerance = 0.001;
        HouseholderSolution runningSol = runningSols[numDays - 1];

        double sqResidual = runningSol.getSqResidual();
        int dof = runningSol.getNObs() - runningSol.getNPar();
        double gof = sqResidual / dof;

        logger.info("Final Day Running SqResid: " + sqResidual + " DoF: " + dof + " GoF: " + gof);
        Assert.assertEquals(expectedGof, gof, gofTolerance);
    }

    // --------------------------
    // 4. Nominal test: Weight = 0. Step change.
    @Test
    public void testZeroWeightStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = 0.;
        HouseholderSolution[] runningSols = getRunningSolutions(stepChangeParams, weight);

        // With weight 0 the running solution is just the latest day, so the step has no effect and
        // GoF stays near 1.
        double expectedGof = 1.0;
        double gofTolerance = 0.1;
        for (int dayIdx = 0; dayIdx < numDays; dayIdx++) {
            HouseholderSolution runningSol = runningSols[dayIdx];
            double sqResidual = runningSol.getSqResidual();
            int dof = runningSol.getNObs() - runningSol.getNPar();
            double gof = sqResidual / dof;

            logger.info("Day " + dayIdx + " Running SqResid: " + sqResidual + " DoF: " + dof + " GoF: " + gof);
            Assert.assertEquals(expectedGof, gof, gofTolerance);
        }
    }

    // --------------------------
    // 5. Nominal test: Weight = NaN. Step change.
    @Test(expected = GaiaException.class)
    public void testNaNWeightStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = Double.NaN;
        // Non-finite or out-of-range weights are expected to be rejected inside the merger;
        // generateHHRunning wraps the failure in a GaiaException.
        getRunningSolutions(stepChangeParams, weight);
    }

    // --------------------------
    // 6. Nominal test: Weight = infinity. Step change.
    @Test(expected = GaiaException.class)
    public void testInfiniteWeightStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = Double.POSITIVE_INFINITY;
        getRunningSolutions(stepChangeParams, weight);
    }

    // --------------------------
    // 7. Nominal test: Weight = -0.1. Step change.
    @Test(expected = GaiaException.class)
    public void testNegativeWeightStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = -0.1;
        getRunningSolutions(stepChangeParams, weight); // Should throw exception
    }

    // --------------------------
    // 8. Nominal test: Weight = 1.1. Step change.
    @Test(expected = GaiaException.class)
    public void testOverWeightStepChangeMerger() throws GaiaException {
        // Merge to get the running solutions
        double weight = 1.1;
        getRunningSolutions(stepChangeParams, weight); // Should throw exception
    }

    // --------------------------
    // 9. Nominal test: Weight per param. Step change.
    @Test
    public void testNominalStepChangeMergerWeightsPerParam() throws GaiaException {
        // Define the weight for each parameter
        double[] paramWeights = new double[numPar];
        for (int parIdx = 0; parIdx < paramWeights.length; parIdx++) {
            // For numPar = 3 this gives weights 0, 1/3 and 2/3, so parameter 0, the stepped one,
            // keeps nothing from earlier days.
            paramWeights[parIdx] = parIdx * 1.0 / numPar;
        }
        logger.info("Param weights: " + Arrays.toString(paramWeights));

        HouseholderSolution[] runningSols = getRunningSolutions(stepChangeParams, paramWeights);
        // Regression value for this seed and these per-parameter weights.
        double expectedGof = 6.614;
        double gofTolerance = 0.001;
        HouseholderSolution runningSol = runningSols[numDays - 1];
        double sqResidual = runningSol.getSqResidual();
        int dof = runningSol.getNObs() - runningSol.getNPar();
        double gof = sqResidual / dof;

        logger.info("Final Day Running SqResid: " + sqResidual + " DoF: " + dof + " GoF: " + gof);
        Assert.assertEquals(expectedGof, gof, gofTolerance);
    }

    // --------------------------
    // 10. Test invalid dimension
    @Test(expected = GaiaInvalidArraySizeException.class)
    public void testInvalidDimension() throws Exception {
        HouseholderWeightedMerger hhMerger = new HouseholderWeightedMergerImpl(nObsMax, numPar);
        HouseholderSolution sol = new HouseholderSolutionImpl();
        // A solution one parameter short of the merger's dimension, so checkDimension must throw.
        sol.setNPar(numPar - 1);
        hhMerger.addSolution(sol, 0.5);
    }

    /**
     * Generate the "running" solution over the given derived HH daily solutions from the
     * given parameters list according to the given weight.
     *
     * @param trueParamsPerDay the predefined underlying parameters
     * @param weight the global weight
     *
     * @return array of {@link HouseholderSolution} holding the "running" solutions
     */
    private HouseholderSolution[] getRunningSolutions(double[][] trueParamsPerDay, double weight) throws GaiaException {
        // Store all the running solutions computed during the test generation
        HouseholderSolution[] runningSols = new HouseholderSolution[numDays];

        // Generate the running solutions
        for (int dayIdx = 0; dayIdx < numDays; dayIdx++) {
            // Generate the observations for the given day.
            List<Observation> obsList = generateObservations(trueParamsPerDay[dayIdx]);

            // Compute the Householder daily solution
            HouseholderSolution dailySol = generateHHDaily(obsList);

            // Compute the merged Householder over the running solution
            // Get the previous running Householder solution
            HouseholderSolution prevHHRunning = null;

            HouseholderSolution runningSol = null;
            // Day 0 has no previous running solution, so the daily one is cloned and used as it
            // is.
            if (dayIdx == 0) {
                // Make the new-coming daily the previous running solution to be used at next day
                runningSol = ELSFUtil.cloneHouseholderSolution(dailySol);
            } else {
                // The previous running solution already includes all earlier days, so applying the
                // weight again each day decays day d by weight^(age).
                prevHHRunning = runningSols[dayIdx - 1];
                // Compute the merged running solution
                runningSol = generateHHRunning(prevHHRunning, dailySol, weight);
            }
            runningSols[dayIdx] = runningSol;
        }

        return runningSols;
    }

    /**
     * Generate the "running" solution over the given derived HH daily solutions from the
     * given parameters list according to the given set-wise weights.
     *
     * @param trueParamsPerDay the predefined underlying parameters
     * @param listOfWeights the params-wise weights
     *
     * @return array of {@link HouseholderSolution} holding the "running" solutions
     */
    private HouseholderSolution[] getRunningSolutions(double[][] trueParamsPerDay, double[] listOfWeights) throws GaiaException {
        // Store all the running solutions computed during the test generation
        HouseholderSolution[] runningSols = new HouseholderSolution[numDays];

        // Generate the running solutions
        for (int dayIdx = 0; dayIdx < numDays; dayIdx++) {
            // Generate the observations for the given day.
            List<Observation> obsList = generateObservations(trueParamsPerDay[dayIdx]);

            // Compute the Householder daily solution
            HouseholderSolution dailySol = generateHHDaily(obsList);

            // Compute the merged Householder over the running solution
            // Get the previous running Householder solution
            HouseholderSolution prevHHRunning = null;

            HouseholderSolution runningSol = null;
            if (dayIdx == 0) {
                // Make the new-coming daily the previous running solution to be used at next day
                runningSol = ELSFUtil.cloneHouseholderSolution(dailySol);
            } else {
                prevHHRunning = runningSols[dayIdx - 1];
                // Compute the merged running solution
                runningSol = generateHHRunning(prevHHRunning, dailySol, listOfWeights);
            }
            runningSols[dayIdx] = runningSol;
        }

        return runningSols;
    }

    /**
     * Compute the default parameter values.
     *
     * @return Two-dimensional array of the corresponding parameter value per day, i.e.:
     *         <ul>
     *         <li>the first dimension corresponds to the day, going from 0 to the number of generated days - 1
     *         <li>the second dimension corresponds to the parameter number, going from 0 to the number of parameters - 1
     *         </ul>
     */
    private double[][] getDefaultParams() {
        double[][] params = new double[numDays][numPar];
        for (int dayIdx = 0; dayIdx < numDays; dayIdx++) {
            for (int parIdx = 0; parIdx < numPar; parIdx++) {
                // Trivial definition as function of the parameter index
                params[dayIdx][parIdx] = (parIdx + 1) * 5.0;
            }
        }
        return params;
    }

    /**
     * Compute the step change parameter values.
     * <p>
     * The step change will affect the parameter of index 0 during all days starting from day 2
     *
     * @return Two-dimensional array of the corresponding parameter value per day, i.e.:
     *         <ul>
     *         <li>the first dimension corresponds to the day, going from 0 to the number of generated days - 1
     *         <li>the second dimension corresponds to the parameter number, going from 0 to the number of parameters - 1
     *         </ul>
     */
    private double[][] getStepChangeParams() {
        // Define the step change parameter index, the corresponding day of change and its value afterwards
        int stepChangeDay = 2;
        int stepChangeParam = 0;
        double stepChangeValue = 10000.0;

        // Produce the parameter values as the default ones
        double[][] params = getDefaultParams();

        // Step up the chosen parameter from the step change day onwards
        for (int dayIdx = stepChangeDay; dayIdx < numDays; dayIdx++) {
            params[dayIdx][stepChangeParam] = stepChangeValue;
        }
        return params;
    }

    /**
     * Generate the running Householder solution
     *
     * @param prevHHRunning the previous day running Householder solution
     * @param hhDaily the current day Householder solution
     * @param weight the weight.
     *            <ul>
     *            <li>if NaN → GaiaException is thrown.
     *            <li>if &lt; 0.0 → GaiaException is thrown.
     *            <li>if &gt; 1.0 → GaiaException is thrown.
     *            </ul>
     *
     * @return the running Householder solution
     */
    private HouseholderSolution generateHHRunning(HouseholderSolution prevHHRunning, HouseholderSolution hhDaily,
            double weight) throws GaiaException {
        // A fresh merger each day holds exactly two solutions: the previous running one and
        // today's.
        HouseholderMerger hhWMerger = new HouseholderWeightedMergerImpl(nObsMax, numPar);
        try {
            ((HouseholderWeightedMerger) hhWMerger).addSolution(prevHHRunning, weight);
            ((HouseholderWeightedMerger) hhWMerger).addSolution(hhDaily, 1.0); // Add the daily solution without
                                                                               // downweighting
        } catch (Exception e) {
            // Any merger failure, including a weight rejection, surfaces as GaiaException, which
            // the invalid-weight tests expect.
            throw new GaiaException(e);
        }
        // solve must run before exportSolution so that the exported solution reflects both merged
        // inputs.
        hhWMerger.solve();
        return hhWMerger.exportSolution();
    }

    /**
     * Generate the running Householder solution
     *
     * @param prevHHRunning the previous day running Householder solution
     * @param hhDaily the current day Householder solution
     * @param listOfWeights the array of parameter weights. Must be of size <code>numPar</code>.
     *            Each element of the array corresponding to the weight of the respective parameter
     *            and should comply with the range <code>[0.0, 1.0]</code>.
     *            <ul>
     *            <li>if NaN → GaiaException is thrown.
     *            <li>if &lt; 0.0 → GaiaException is thrown.
     *            <li>if &gt; 1.0 → GaiaException is thrown.
     *            </ul>
     *
     * @return the running Householder solution
     */
    private HouseholderSolution generateHHRunning(HouseholderSolution prevHHRunning, HouseholderSolution hhDaily,
            double[] listOfWeights) throws GaiaException {
        HouseholderMerger hhWMerger = new HouseholderWeightedMergerImpl(nObsMax, numPar);
        try {
            ((HouseholderWeightedMerger) hhWMerger).addSolution(prevHHRunning, listOfWeights);
            ((HouseholderWeightedMerger) hhWMerger).addSolution(hhDaily, 1.0); // Add the daily solution without
                                                                               // downweighting
        } catch (Exception e) {
            throw new GaiaException(e);
        }
        hhWMerger.solve();
        return hhWMerger.exportSolution();
    }

    /**
     * Generate the daily Householder solution for a given list of predefined observations
     *
     * @param obsList list of observations
     *
     * @return the daily Householder solution
     */
    private HouseholderSolution generateHHDaily(List<Observation> obsList) {
        // nObsMax equals numObsPerDay, so one day's observations fit exactly.
        HouseholderLeastSquares hls = new HouseholderLeastSquares(nObsMax, numPar);
        for (Observation obs : obsList) {
            hls.inputObs(obs.getCoeffs(), obs.getValue(), obs.getValueErr());
        }
        hls.solve();

        // Export the Householder solution
        return hls.exportSolution();
    }

    /**
     * Generate the daily observations list from the given predefined parameters.
     *
     * @param trueParams the true parameter values
     *
     * @return list of observations
     */
    private List<Observation> generateObservations(final double[] trueParams) {
        // Instantiate the observation list and define its maximum expected size
        List<Observation> obsList = new ArrayList<>(numObsPerDay);

        // Add as many observations as needed
        for (int i = 0; i < numObsPerDay; i++) {
            double[] obsCoeffs = new double[numPar];
            // Initialise the observation
            for (int coeffIdx = 0; coeffIdx < numPar; coeffIdx++) {
                // Coefficients are in [0, 1), so a parameter's influence on an observation is at
                // most its own value.
                obsCoeffs[coeffIdx] = rng.nextDouble(); // Random in [0.0, 1.0)
            }
            // Evaluate the observation function = dot-product of the coefficient vector with the "true" parameters
            double value = evaluateLinearFunction(obsCoeffs, trueParams);
            // Produce correct Gaussian noise with the given sample standard deviation and predefined seed
            double noise = rng.nextGaussian() * sampleStdDev;
            double noisyValue = value + noise;

            // Instantiate the Observation and set its data
            Observation obs = new Observation();
            obs.setCoeffs(obsCoeffs);
            obs.setValue(noisyValue);
            // The stated error matches the noise standard deviation, which is why an unbiased fit
            // gives GoF near 1.
            obs.setValueErr(sampleStdDev);

            // Add to the returned list
            obsList.add(obs);
        }

        return obsList;
    }

    /**
     * Evaluate the linear function at hand: <br>
     * The function is formed by the dot-product between two vectors:
     * the coefficients details and the parameter value details.
     *
     * @return evaluation value
     */
    private double evaluateLinearFunction(final double[] coeffs, final double[] params) {
        double f = 0;
        for (int parIdx = 0; parIdx < params.length; parIdx++) {
            f += (coeffs[parIdx] * params[parIdx]);
        }
        return f;
    }

    /**
     * Observation class
     */
    private static class Observation {
        private double[] coeffs;

        private double value;

        private double valueErr;

        /**
         * @return the coeffs
         */
        public double[] getCoeffs() {
            return coeffs;
        }

        /**
         * @param coeffs the coeffs to set
         */
        public void setCoeffs(double[] coeffs) {
            this.coeffs = coeffs;
        }

        /**
         * @return the value
         */
        public double getValue() {
            return value;
        }

        /**
         * @param value the value to set
         */
        public void setValue(double value) {
            this.value = value;
        }

        /**
         * @return the valueErr
         */
        public double getValueErr() {
            return valueErr;
        }

        /**
         * @param valueErr the valueErr to set
         */
        public void setValueErr(double valueErr) {
            this.valueErr = valueErr;
        }
    }
}
