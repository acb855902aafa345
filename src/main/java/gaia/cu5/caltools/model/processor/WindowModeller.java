package gaia.cu5.caltools.model.processor;

/**
 * Interface for an object that construct model for a SWS window.
 */
public interface WindowModeller {

    /**
     * @return the array of sample model values
     */
    public double[] getSampleModel();

    /**
     * @return the sample model variance
     */
    public double[] getSampleModelVariance();

}
