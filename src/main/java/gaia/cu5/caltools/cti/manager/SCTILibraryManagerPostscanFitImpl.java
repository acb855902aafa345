/*
 * Runs the serial CTI line processing of SerialCdmParameterLibraryManagerImpl with a readout
 * sequence fixed at construction instead of one derived from biases. For that reason no
 * BiasManager is passed to the superclass.
 */
package gaia.cu5.caltools.cti.manager;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.List;

public class SCTILibraryManagerPostscanFitImpl extends SerialCdmParameterLibraryManagerImpl {

    private final List<Integer> readoutSequence;

    public SCTILibraryManagerPostscanFitImpl(long startObmt,
                                             long endObmt,
                                             SerialCdmParameterLibraryHandler cdmLibraryHandler,
                                             Device device, List<Integer> readoutSequence) {
        super(startObmt, endObmt, cdmLibraryHandler, null, device);
        this.readoutSequence = readoutSequence;
    }
    
    /**
     * Each call reprocesses the current input line with the same readout sequence and returns the
     * shared lineChargesOut array.
     */
    @Override
    public double[] lineChargesOut() throws GaiaException {
        // Process the actual line
        processLine(readoutSequence);

        return lineChargesOut;
    }

}
