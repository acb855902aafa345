package gaia.cu5.caltools.infra;

import gaia.cu1.tools.exception.GaiaException;

/**
 * reset() is called from a separate thread while invoke() may be blocking, so implementations must
 * tolerate concurrent calls.
 */
public interface Algorithm {
    
    /**
     * Terminates the calculation in progress.
     */
    void reset();
    
    /**
     * Executes the algorithm and presumably blocks until a result (success or failure) is found.
     * 
     * @throws GaiaException if the execution fails
     */
    void invoke() throws GaiaException;
    
    String getAlgorithmName();
    
    String getAlgorithmVersion();

}
