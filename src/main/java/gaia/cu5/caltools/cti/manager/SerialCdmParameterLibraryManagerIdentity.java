/*
 * Serial register manager that applies no CTI: every output line is a copy of the last line given
 * to clockParallel, and reset does nothing.
 */
package gaia.cu5.caltools.cti.manager;

import gaia.cu5.caltools.infra.dataset.Device;

public class SerialCdmParameterLibraryManagerIdentity extends BaseSerialCdmParameterLibraryManager {

    public SerialCdmParameterLibraryManagerIdentity(long startObmt, long endObmt, Device device) {
        super(startObmt, endObmt, device);
    }

    @Override
    public double[] lineChargesOut() {
        // Calling this before clockParallel throws NullPointerException, since lineChargesIn is
        // still unset.
        return lineChargesIn.clone();
    }

    @Override
    public void reset(long startingObmt) {
        // Nothing to do
    }

}
