package gaia.cu5.caltools.cti.fitter;

import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.lma.algo.LevenbergMarquardt;
import gaia.cu5.caltools.numeric.lma.algoimpl.LevenbergMarquardtImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits the serial CDM parameters of a Penning model to postscan measurements:
 * <ul> 
 * <li> The volume charge-adjustment coefficients </li>
 * <li> The capture cross sections of the traps: 2 or 3 </li>
 * <li> The release time scales of the traps: 2 or 3 </li>
 * <li> The densities of the traps: 2 or 3 </li>
 * </ul>
 * 
 * The fit starts from the initial parameter values provided by {@link SCTIPostscanFitterUtil}.
 */
public class SCTIPostscanFitter {

    /** The maximum number of postscan measurements to consider for each injection level*/
    private static final int TRAIL_LENGTH_TO_FIT = Integer.MAX_VALUE;

    /** The {@link LevenbergMarquardt} calculator */
    private final LevenbergMarquardt lma;
    
    /** The function whose parameters are sought */
    private final SCTIPostscanFunction sCtiFunction;
    
    /** Postscan measurements data points */
    private double[] dataPoints;

    /**
     * The coordinates of the data points.<br/>
     * Uni-dimensional. Dimensions: {@link #dataPoints} x 1.
     */
    private double[][] xCoordinates;

    /** The inverse-variance weights of the {@code dataPoints} */
    private double[] inverseVarianceWeights;
    
    /** The values of the parameters to optimize, initial values before the fit and
     *  fitted values afterwards. */
    private double[] parameters;
    
    /** The device to fit */
    private Device device;

    /** The binning factor in AC */
    private byte binAc;

    /** the readout sequence identifying the columns */
    private List<Integer> readoutSequence;

    /** Nested list of injection levels; for each input data set there
     * is a list of injection levels
     */
    private List<List<Double>> injectionLevels;

    /**
     * Constructor
     */
    public SCTIPostscanFitter() {
        lma = new LevenbergMarquardtImpl();
        sCtiFunction = new SCTIPostscanFunction();
    }
    
    /**
     * Sets up the LMA calculator and runs the fit.
     * @throws GaiaException if the fit cannot be performed
     */
    public void fit() throws GaiaException {
        // Get the initial parameter values
        DeviceSerialCdmParameters deviceParams = SCTIPostscanFitterUtil.getDeviceCdm03PostscanParameters(
                device.getCcdRow(), device.getCcdStrip());
        // The returned array is the normalised LM vector and is also the object the LMA updates,
        // so getDeviceSerialCdmParameters reads the fitted values from this same reference.
        parameters = sCtiFunction.setInitialDeviceParameters(deviceParams);
        
        // Setup the initial configuration 
        boolean[] fixedFlags = new boolean[parameters.length]; // all parameters are released!
        double[] lowerParamLimits = new double[parameters.length];
        double[] upperParamLimits = new double[parameters.length];
        for (int i=0; i<parameters.length; i++) {
            // Double.MIN_NORMAL keeps every parameter strictly positive; a zero value would also
            // give a zero finite-difference step for that parameter.
            lowerParamLimits[i] = Double.MIN_NORMAL;
            upperParamLimits[i] = Double.MAX_VALUE;
        }
        
        // These three setters must run before lma.setFunction, because getModel reads injection
        // levels, readout sequence and device on every evaluation.
        sCtiFunction.setInjectionLevels(injectionLevels);
        sCtiFunction.setReadoutSequence(readoutSequence);
        // This overrides the device set by setInitialDeviceParameters with the one given to
        // setData, so setData must be called before fit.
        sCtiFunction.setDevice(device, binAc);

        lma.setFunction(
                sCtiFunction,
                parameters,
                dataPoints,
                xCoordinates,
                inverseVarianceWeights,
                fixedFlags,
                lowerParamLimits,
                upperParamLimits);

        // do the fit
        lma.invoke();
    }
    
    /**
     * Returns a {@link DeviceSerialCdmParameters} object with the fitted values and their 
     * respective statistics.
     * @return {@link DeviceSerialCdmParameters} Fitted values
     */
    public DeviceSerialCdmParameters getDeviceSerialCdmParameters() {
        // Valid only after fit has run; the errors are denormalised with the same per-species
        // factors as the values.
        DeviceSerialCdmParameters devParams = sCtiFunction.mapArrayToDeviceSerialCdmParameters(parameters, lma.getStandardErrorsOfParameters());
        devParams.setCovariance(lma.getCovariance());

        devParams.setGoodnessOfFit(lma.getChi2Goodness());
        devParams.setNumberOfIterations(lma.getNumIterations());
        
        // Counts the points the LMA did not flag as outliers, so this can be lower than the number
        // of points built in setData.
        int numberOfMeasurements = 0;
        for (int i = 0; i < lma.getOutlyingFlags().length; i++) {
            if (!lma.getOutlyingFlags()[i]) {
                numberOfMeasurements++;
            }
        }
        devParams.setNumberOfMeasurements(numberOfMeasurements);
        devParams.setRmsResidual(lma.getRobustRMS());
        return devParams;
    
    }

    /**
     * Set the injection data, readout sequence and device
     * 
     * @param inputData injection pixel values
     * @param dataWeights the corresponding weigths
     * @param sequence the active read sequence
     * @param numberOfImageSectionSamples the number of image section samples
     * @param dev the currently active device
     * @param binAc the binning factor in AC
     */
    public void setData(
            double[][] inputData,
            double[][] dataWeights,
            List<Integer> sequence,
            int numberOfImageSectionSamples,
            Device dev,
            byte binAc) {

        device = dev;
        this.binAc = binAc;
        readoutSequence = sequence;
        

        // count the postscan measurements of all the sets
        int totalNumberOfMeasurements = 0;
        for (double[] set : inputData) {
            // Each set holds two leading samples, then the image section samples, then the
            // postscan trail; e.g. length 20 with 10 image samples gives 8 postscan points. If a
            // set is shorter than numberOfImageSectionSamples + 2 this goes negative and the array
            // size below is wrong.
            int setLength = Math.min(set.length - numberOfImageSectionSamples - 2, TRAIL_LENGTH_TO_FIT);
            totalNumberOfMeasurements += setLength;
        }

        /* Initialise the output arrays */
        dataPoints = new double[totalNumberOfMeasurements];
        // One x coordinate per point; the model ignores its value and uses only the point count.
        xCoordinates = new double[totalNumberOfMeasurements][1];
        inverseVarianceWeights = new double[totalNumberOfMeasurements];
        injectionLevels = new ArrayList<>();
        
        int setIdx = 0;
        int flatIdx = 0;
        injectionLevels = new ArrayList<>();
        for (double[] set : inputData) {
            // injectionLevels gets one entry per set in input order, which getModel relies on to
            // place each set's trail at offset setIdx times the trail length.
            injectionLevels.add(new ArrayList<Double>());
            /* Read the injection pixel values, image section samples, first two samples
            * are ignored */
            for (int i = 2; i < 2 + numberOfImageSectionSamples; i++) {
                injectionLevels.get(setIdx).add(set[i]);
            }
            /* Limit the number of postscan samples taken from this set */
            int setLength = Math.min(set.length - numberOfImageSectionSamples - 2, TRAIL_LENGTH_TO_FIT);
            // index limit, i.e. exclusive
            int sampleEndIdx = 2 + numberOfImageSectionSamples + setLength;
            for (int i = 2 + numberOfImageSectionSamples; i < sampleEndIdx; i++) {

                // The running flat index serves as the independent variable, so x is unique across
                // sets.
                xCoordinates[flatIdx][0] = flatIdx; // generate independent variable
                dataPoints[flatIdx] = set[i];

                // inverseVarianceWeights keeps the weights of the dataPoints entries
                inverseVarianceWeights[flatIdx] = dataWeights[setIdx][i] * dataWeights[setIdx][i]; // variance used in chi2 computation
                flatIdx++;
            }
            setIdx++;
        }
    }
}
