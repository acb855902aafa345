package gaia.cu5.caltools.model.processor;

/**
 * Interface for an object that can return the derivatives for each source and model parameter.
 */
public interface WindowDerivsModeller {

    /**
     * Provides the names of the model parameters.
     *
     * @return a string array with the model parameters names, in the order of the model first derivatives
     */
    public String[] getParameterNames();

    /**
     * @return the array of model first derivatives for model parameters.
     */
    public double[][] getSampleModelDerivatives();
}
