package gaia.cu5.caltools.cti.fitter;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.SerialCdmParameterLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.cti.manager.SCTILibraryManagerPostscanFitImpl;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A {@link LmaMultiDimFunction} whose parameters are determined by the L-M algorithm.
 * The function here is a 1D cut of the Penning function, following use only of
 * postscan measurements.<br/>
 */
public class SCTIPostscanFunction extends LmaMultiDimFunction {

    /** Fraction of the parameter value to compute the numeric Jacobian. */
    private static final double STEP_FRACTION = 0.0001;

    /** Normalisation of the release timescale parameters (one number for each trap species). */
    private static final double[] RELEASE_TIMESCALE_NORMS = {5.0E-8, 2.0E-7, 5.0E-7};

    /** Normalisation of the cross section parameters (one number for each trap species). */
    private static final double[] CROSS_SECTION_NORMS = { 2.0E5, 5.0E6, 1.0E7 };

    /** The number of volumetric charge-adjustment coefficients */
    private int numberOfChargeVolumeCoefficients;
    
    /** Device to fit */
    private Device device;

    /** The binning of measurements along AC direction */
    private byte binAc;
    
    /**
     * Whether retrapping is considered
     */
    private boolean retrapping;

    /** The readout sequence */
    private List<Integer> readoutSequence;

    /** List of injection levels, one list for each injection set */
    private List<List<Double>> injectionLevels;

    /** Delta values to compute the Jacobian with finite differences. */
    private double[] steps;
    
    /**
     * Since the algorithm calls the numeric Jacobian's implementation we do not need 
     * this method's implementation
     */
    @Override
    public double getPartialDerivative(double[] x,              // the argument
                                       double[] params,         // all parameters
                                       int parameterIndex,      // the order number of this parameter
                                       boolean[] fixedMask) {   // masked parameters are "fixed"
        // NaN marks this as unused; getJacobian works by finite differences and never calls it.
        return Double.NaN;
    }

    /**
     * Not used, the model is computed for all points at once by {@link #getModel(double[][], double[])}.
     * @param x the independent variable
     * @param k the array of the parameters
     * @return always NaN
     */
    @Override
    public double getY(double[] x,      // the argument where the function will be evaluated
                       double[] k) {    // the array of parameters
        // The LMA evaluates the whole vector through getModel; this per-point value is not used.
        return Double.NaN;
    }
    
    /**
     * The vector function used to model the data. An SCTI library iteration is used to achieve that.
     * 
     * @param x the independent variable
     * @param k the LM parameters
     * @return the modelled postscan trails of all the injection sets
     */
    @Override
    public double[] getModel(double[][] x, double[] k) {
        // Clone the LM parameters to a DeviceSerialCdmParameters object
        DeviceSerialCdmParameters cdmPar = mapArrayToDeviceSerialCdmParameters(
                k, new double[k.length]);
        /* Update the parameters object with the current CCD Row
         * and Strip because it is not correctly passed through the LM algorithm
         */
        cdmPar.setCcdRow(device.getCcdRow().getCcdRowNumber());
        // Row and strip come from the device field, which setDevice may have replaced after
        // setInitialDeviceParameters.
        cdmPar.setCcdStrip(device.getCcdStrip().getCcdStripNumber());

        /* Store the cdm parameter into a Library and wrap it in a Library Handler */
        SerialCdmParameterLibrary lib = new SerialCdmParameterLibraryImpl();
        lib.setDeviceParameters(new DeviceSerialCdmParameters[] { cdmPar });
        SerialCdmParameterLibraryHandler cdmLibraryHandler = new SerialCdmParameterLibraryHandler(lib);

        // The full OBMT range makes the single-entry library apply regardless of time.
        long startObmt = Long.MIN_VALUE;
        long endObmt   = Long.MAX_VALUE;
        // A fresh device built from row and strip only, so the manager does not see the AC binning
        // held in binAc.
        Device fpaDevice = Device.of(this.device.getCcdRow(), this.device.getCcdStrip());
        
        // Initialise the manager
        SCTILibraryManagerPostscanFitImpl manager = new SCTILibraryManagerPostscanFitImpl(
                startObmt,
                endObmt,
                cdmLibraryHandler,
                fpaDevice,
                readoutSequence);

        // The output matches x in length and order: set 0's trail first, then set 1, and so on.
        double[] model = new double[x.length];

        double[] injectionLine = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];

        // a point on the postscan trail is associated to each obs in x
        int postScanTrailLength = x.length / injectionLevels.size();

        // fill in injection line and scan
        for (int i = 0; i < injectionLevels.size(); i++) {
            List<Double> injectionMeasures = injectionLevels.get(i);
            // compute mean injection level for this set
            double injectionTotal = 0.0;
            int acBinning = this.binAc;
            for (int j = 0; j < injectionMeasures.size(); j++) {
                for (int k2 = 0; k2 < acBinning; k2++) {
                    // Measurements fill the last size times binAc register elements, each binned
                    // value split evenly over binAc elements; e.g. 4 measurements at binning 2
                    // fill the last 8 elements.
                    int acPos = Constants.SERIAL_REGISTER_ACTIVE_LENGTH -
                            injectionMeasures.size() * acBinning +
                            j * acBinning +
                            k2;
                    injectionLine[acPos] = (injectionMeasures.get(j)) / acBinning;
                }
                injectionTotal += injectionMeasures.get(j);
            }
            // Mean per unbinned element, matching the per-element values written above; e.g.
            // totals 400 over 4 measurements at binning 2 gives 50.
            double meanLevel = injectionTotal / (injectionMeasures.size() * acBinning);
            // Elements from the prescan end up to the measured block are filled with that mean;
            // the same array is reused across sets, so every element written for one set is
            // overwritten for the next.
            Arrays.fill(injectionLine, Constants.ACTIVE_PRESCAN_ELEMENTS,
                    Constants.SERIAL_REGISTER_ACTIVE_LENGTH -
                            injectionMeasures.size() * acBinning,
                    meanLevel);

            // perform a scan and get a line out
            manager.reset(0);
            manager.clockParallel(injectionLine);

            try {
                // read the charges out
                manager.lineChargesOut();
                double[] lineChargesOut = manager.getReadStepOutput();

                // copy only the postscan part of the read line
                System.arraycopy(lineChargesOut, Constants.SERIAL_REGISTER_ACTIVE_LENGTH, 
                    model, i * postScanTrailLength, postScanTrailLength);
            } catch (GaiaException e) {
                // On failure that set's part of the model stays zero and the fit goes on.
                e.printStackTrace();
            }
        }
        return model;
    }
        
    /**
     * The implementation of the numerical Jacobian has been provided so
     * that the call to it in the LmAlgorithm works correctly.
     * @param x The dependent variable (only filled with index of each measurement)
     * @param k The parameters to fit
     * @param fixedMask array specifying whether the derivative directions that are fixed 
     */
    @Override
    public double[][] getJacobian(double[][] x, double[] k, boolean[] fixedMask) {
        // steps must exist before this is called, so setInitialDeviceParameters has to run first.
        return getJacobianByFiniteDifferences(x, k, steps, fixedMask);
    }

    /**
     * Maps the LM parameter array back into a DeviceSerialCdmParameters object.
     * The array holds the charge-adjustment volume coefficients followed, for each
     * trap species, by the normalised capture cross section, the normalised release
     * timescale and the trap density.
     *
     * @param paramsArray LM parameters
     * @param paramErrors the errors of the LM parameters
     * @return The {@link DeviceSerialCdmParameters} representation of the array of parameters
     */
    public DeviceSerialCdmParameters mapArrayToDeviceSerialCdmParameters(
            double[] paramsArray,
            double[] paramErrors) {

        DeviceSerialCdmParameters devPar = new DeviceSerialCdmParametersImpl();
        
        // The volumetric charge adjusted coefficients
        double[] chargeVolumeCoeffs = new double[numberOfChargeVolumeCoefficients];
        System.arraycopy(paramsArray, 0, chargeVolumeCoeffs, 0, 
                numberOfChargeVolumeCoefficients);
        devPar.setChargeVolumeCoeff(chargeVolumeCoeffs);

        double[] chargeVolumeCoeffErrors = new double[numberOfChargeVolumeCoefficients];
        System.arraycopy(paramErrors, 0, chargeVolumeCoeffErrors, 0, 
                numberOfChargeVolumeCoefficients);
        devPar.setChargeVolumeCoeffError(chargeVolumeCoeffErrors);

        // Assumes three entries per species after the volume coefficients; e.g. length 7 with one
        // coefficient gives 2 species.
        int numberOfTrapSpecies = (paramsArray.length - numberOfChargeVolumeCoefficients) / 3;
        
        // keeps track of the index in the LM parameters array
        int trapIdx = numberOfChargeVolumeCoefficients;
        // assume all species start at the top charge well
        Cdm03Parameters[] cdmPars = new Cdm03Parameters[numberOfTrapSpecies];
        for (int trapNum = 0; trapNum < numberOfTrapSpecies; trapNum++) {
            Cdm03Parameters trapPar = new Cdm03ParametersImpl();
            trapPar.setCaptureCrossSection(
                    denormaliseCrossSection(paramsArray[trapIdx], trapNum));
            trapPar.setCaptureCrossSectionError(
                    denormaliseCrossSection(paramErrors[trapIdx], trapNum));
            trapPar.setReleaseTimescale(
                    denormaliseReleaseTimescale(paramsArray[trapIdx + 1], trapNum));
            trapPar.setReleaseTimescaleError(
                    denormaliseReleaseTimescale(paramErrors[trapIdx + 1], trapNum));
            trapPar.setTrapDensity(new double[] {paramsArray[trapIdx + 2]});
            trapPar.setTrapDensityError(new double[] {paramErrors[trapIdx + 2]});
            // Start position 0 is always written, whatever the input had.
            trapPar.setStartPositions(new short[] {0});
            cdmPars[trapNum] = trapPar;
            trapIdx += 3;
        }
        
        devPar.setCdmParameters(cdmPars);
        devPar.setRetrapping(retrapping);
        devPar.setCcdRow(device.getCcdRow().getCcdRowNumber());
        devPar.setCcdStrip(device.getCcdStrip().getCcdStripNumber());
        
        return devPar;
    }

    /**
     * Maps the parameter of the DeviceSerialCdmParameters object into the 
     * corresponding LM parameter array.
     * The array holds the charge-adjustment volume coefficients followed, for each
     * trap species, by the normalised capture cross section, the normalised release
     * timescale and the trap density.
     *  
     * @param deviceParams the device parameters
     * @return The LM parameter array representation of the device parameters
     */
    public double[] mapDeviceSerialCdmParametersToArray(DeviceSerialCdmParameters deviceParams) {

        List<Double> paramsList = new ArrayList<Double>();
        // The volumetric charge adjusted coeffS
        for (int i = 0; i < deviceParams.getChargeVolumeCoeff().length; ++i) {
            paramsList.add(deviceParams.getChargeVolumeCoeff()[i]);
        }
        
        int trapNum = 0;
        // Traps coefficients
        for (Cdm03Parameters trapParams : deviceParams.getCdmParameters()) {
            paramsList.add(normaliseCrossSection(trapParams.getCaptureCrossSection(),
                     trapNum));
            paramsList.add(normaliseReleaseTimescale(trapParams.getReleaseTimescale(),
                    trapNum));
            // Only the first trap density of each species is fitted.
            paramsList.add(trapParams.getTrapDensity()[0]);
            trapNum++;
        }

        return ArrayUtils.toPrimitive(paramsList.toArray(new Double[0]));
    }

    /**
     * Set the initial values of the parameters array and the device from the given
     * device parameters.
     * 
     * @param deviceParams container holding all the parameters of this specific device.
     * @return the array of initial parameter values
     */
    public double[] setInitialDeviceParameters(DeviceSerialCdmParameters deviceParams) {
        double[] devParamArray = mapDeviceSerialCdmParametersToArray(deviceParams);
        // Must be set before mapArrayToDeviceSerialCdmParameters is used, since it fixes where the
        // trap entries begin.
        numberOfChargeVolumeCoefficients = deviceParams.getChargeVolumeCoeff().length;
        device = Device.of(CCD_ROW.getCcdRow(deviceParams.getCcdRow()), 
                CCD_STRIP.getCcdStrip(deviceParams.getCcdStrip()));
        retrapping = deviceParams.getRetrapping();

        // store the deltas only after determining the number of fitted parameters
        computeParameterDeltas(devParamArray);
        return devParamArray;
    }

    /**
     * Prepare the array of deltas for computing the Jacobian from the array of fitted parameter values.
     * The deltas will be the ones used to compute the Jacobian in the numerical (i.e. finite diffs) way.
     * 
     * @param params the array of parameters
     */
    private void computeParameterDeltas(double[] params) {
        steps = new double[params.length];
        for (int i = 0; i < params.length; i++) {
            // Steps are proportional, so a parameter whose initial value is zero gets a zero step;
            // they are fixed here and do not follow the parameters during the fit.
            steps[i] = params[i] * STEP_FRACTION;
        }
    }

    /**
     * Set the readout sequence 
     * @param readoutSequence readout sequence in the active area
     */
    public void setReadoutSequence(List<Integer> readoutSequence) {
        this.readoutSequence = readoutSequence;
    }

    /**
     * Set the as-injected injection levels
     * @param injectionLevels nested list of injection values
     */
    public void setInjectionLevels(List<List<Double>> injectionLevels) {
        this.injectionLevels = injectionLevels;
    }

    /**
     * Set the device and the AC binning for this function.
     * 
     * @param dev the Device under investigation
     * @param binAc the binning in AC
     */
    public void setDevice(Device dev, byte binAc) {
        this.device = dev;
        this.binAc = binAc;
    }

    /**
     * Convert the physical release timescale to a dimensionless quantity that is easier for the LM algorithm 
     * to use for numerical differentiation. This is necessary because the release timescale and the cross section 
     * differ too much in value for central differences to provide correct numerical derivatives.
     * @param quantity the release timescale
     * @param trapSpeciesNum the trap species index
     * @return a normalised release timescale
     */
    private double normaliseReleaseTimescale(double quantity, int trapSpeciesNum) {
        // Species beyond the table reuse the last factor, so index 5 gets 5.0E-7.
        return quantity / RELEASE_TIMESCALE_NORMS[Math.min(RELEASE_TIMESCALE_NORMS.length - 1, trapSpeciesNum)];
    }
    
    /**
     * Convert the physical cross section to a dimensionless quantity that is easier for the LM algorithm 
     * to use for numerical differentiation. This is necessary because the release timescale and the cross section 
     * differ too much in value for central differences to provide correct numerical derivatives.
     * 
     * @param quantity the cross section to be normalised
     * @param trapSpeciesNum the trap species index
     * @return a normalised cross section
     */
    private double normaliseCrossSection(double quantity, int trapSpeciesNum) {
        // E.g. 1.0E6 for species 1 gives 1.0E6 / 5.0E6 = 0.2.
        return quantity / CROSS_SECTION_NORMS[Math.min(CROSS_SECTION_NORMS.length - 1, trapSpeciesNum)];
    }
    
    /**
     * Invert the normalisation of the release timescale.
     * @param quantity the normalised release timescale
     * @param trapSpeciesNum the trap species index
     * @return the denormalised release timescale
     */
    private double denormaliseReleaseTimescale(double quantity, int trapSpeciesNum) {
        return quantity * RELEASE_TIMESCALE_NORMS[Math.min(RELEASE_TIMESCALE_NORMS.length - 1, trapSpeciesNum)];
    }

    /**
     * Invert the normalisation of the cross section
     * @param quantity the normalised cross section
     * @param trapSpeciesNum the trap species index
     * @return the denormalised cross section
     */
    private double denormaliseCrossSection(double quantity, int trapSpeciesNum) {
        return quantity * CROSS_SECTION_NORMS[Math.min(CROSS_SECTION_NORMS.length - 1, trapSpeciesNum)];
    }

}
