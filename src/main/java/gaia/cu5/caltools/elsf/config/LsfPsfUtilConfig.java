package gaia.cu5.caltools.elsf.config;

import gaia.cu1.tools.util.props.PropertyLoader;

/**
 * Holds configured outlier and threshold parameters used by the LSF/PSF utilities.
 */
public class LsfPsfUtilConfig {

    /**
     * base property name
     */
    private final String base = "gaia.cu5.caltools.elsf.config.LsfPsfUtilConfig.%s";


    /**
     * Retrieves the outlierMeanLsfAbsDiffThresholdAfWc1 value
     * @return
     *     outlierMeanLsfAbsDiffThresholdAfWc1: value representing the
     *            outlier mean LSF absolute difference threshold for AF strips in WC1
     */
    public double getOutlierMeanLsfAbsDiffThresholdAfWc1() {
        // Each getter reads exactly one fully qualified key, e.g.
        // "gaia.cu5.caltools.elsf.config.LsfPsfUtilConfig.outlierMeanLsfAbsDiffThresholdAfWc1".
        // There is no fallback to a more general key, and the value is reread on every call.
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "outlierMeanLsfAbsDiffThresholdAfWc1"));
    }

    /**
     * Retrieves the outlierMeanLsfAbsDiffThresholdAfWc2 value
     * @return
     *     outlierMeanLsfAbsDiffThresholdAfWc2: value representing the
     *            outlier mean LSF absolute difference threshold for AF strips in WC2
     */
    public double getOutlierMeanLsfAbsDiffThresholdAfWc2() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "outlierMeanLsfAbsDiffThresholdAfWc2"));
    }


    /**
     * Retrieves the outlierMeanPsfAbsDiffThresholdSmWc0 value
     * @return
     *     outlierMeanPsfAbsDiffThresholdSmWc0: value representing the
     *            outlier mean PSF absolute difference threshold for SM strips in WC0
     */
    public double getOutlierMeanPsfAbsDiffThresholdSmWc0() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "outlierMeanPsfAbsDiffThresholdSmWc0"));
    }


    /**
     * Retrieves the outlierMeanPsfAbsDiffThresholdSmWc1 value
     * @return
     *     outlierMeanPsfAbsDiffThresholdSmWc1: value representing the
     *            outlier mean PSF absolute difference threshold for SM strips in WC1
     */
    public double getOutlierMeanPsfAbsDiffThresholdSmWc1() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "outlierMeanPsfAbsDiffThresholdSmWc1"));
    }


    /**
     * Retrieves the outlierMeanPsfAbsDiffThresholdAf1 value
     * @return
     *     outlierMeanPsfAbsDiffThresholdAf1: value representing the
     *            outlier mean PSF absolute difference threshold for AF1
     */
    public double getOutlierMeanPsfAbsDiffThresholdAf1() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "outlierMeanPsfAbsDiffThresholdAf1"));
    }


    /**
     * Retrieves the outlierMeanPsfAbsDiffThresholdAf29 value
     * @return
     *     outlierMeanPsfAbsDiffThresholdAf29: value representing the
     *            outlier mean PSF absolute difference threshold for AF2-AF9
     */
    public double getOutlierMeanPsfAbsDiffThresholdAf29() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "outlierMeanPsfAbsDiffThresholdAf29"));
    }

    /**
     * Retrieves the alLocationVsCentreOfFluxThreshold value
     * @return
     *     alLocationVsCentreOfFluxThreshold: value representing the
     *            alLocationVsCentreOfFluxThreshold
     */
    public double getAlLocationVsCentreOfFluxThreshold() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "alLocationVsCentreOfFluxThreshold"));
    }

    /**
     * Retrieves the acLocationVsCentreOfFluxThreshold value
     * @return
     *     acLocationVsCentreOfFluxThreshold: value representing the
     *            acLocationVsCentreOfFluxThreshold
     */
    public double getAcLocationVsCentreOfFluxThreshold() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "acLocationVsCentreOfFluxThreshold"));
    }

    /**
     * Retrieves the predictedAlLocationErrorThreshold value
     * @return
     *     predictedAlLocationErrorThreshold: value representing the
     *            predictedAlLocationErrorThreshold
     */
    public double getPredictedAlLocationErrorThreshold() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "predictedAlLocationErrorThreshold"));
    }

    /**
     * Retrieves the predictedAcLocationErrorThreshold value
     * @return
     *     predictedAcLocationErrorThreshold: value representing the
     *            predictedAcLocationErrorThreshold
     */
    public double getPredictedAcLocationErrorThreshold() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.base, "predictedAcLocationErrorThreshold"));
    }

    /**
     * Retrieves the wavenumberErrorThresholdPolynomialCoefficients value
     * @return
     *     Wavenumber error threshold polynomial coefficients, parsed from a whitespace-delimited property value.
     */
    public double[] getWavenumberErrorThresholdPolynomialCoefficients() {
        final String coeffsStr = PropertyLoader.getPropertyAsString(String.format(this.base, "wavenumberErrorThresholdPolynomialCoefficients"));

        // Tokens are separated by any run of whitespace and kept in written order; e.g. "1.0 0.5
        // 2e-3" gives {1.0, 0.5, 0.002}. No trim is done here, so an empty value, or one starting
        // with whitespace, gives an empty first token and Double.parseDouble throws.
        final String[] coeffStrs = coeffsStr.split("\\s+");

        final double[] coeffs = new double[coeffStrs.length];
        for (int i = 0; i < coeffStrs.length; i++) {
            coeffs[i] = Double.parseDouble(coeffStrs[i]);
        }

        // The array length follows the number of tokens; nothing here checks it.
        return coeffs;
    }
}
