package gaia.cu5.caltools.cti.manager;

import gaia.cu1.tools.exception.GaiaException;

/**
 * This interface is responsible for keeping the serial register content updated,
 * and for applying traps by interfacing to the <i>SerialCdmParameterLibrary</i>.
 *
 */
public interface SerialCdmParameterLibraryManager {

    /**
     * Method to update the pixel contents with the input charge pattern.
     * 
     * @param lineChargesInFromAlRow
     *            input charge pattern, copied from the Al row. The length of
     *            the input array must be equal to the serial register length
     *            (or a <code>ArrayIndexOutOfBoundsException</code> will be
     *            thrown
     */
    void clockParallel(double[] lineChargesInFromAlRow);

    /**
     * Returns array containing the charge pattern coming out from the serial
     * register, after going through a CCD array, which may apply the cluster
     * distribution functions and subject the content to CTI.
     * 
     * @return output charges of a given line
     * 
     * @throws GaiaException
     */
    double[] lineChargesOut() throws GaiaException;
    
    /**
     * Sets all pixels to zero charge and the time at which the manager is
     * activated is updated as well.
     * 
     * @param startingObmtTdi
     *            lowest OBMT corresponding to the line data to be processed
     */
    public void reset(long startingObmtTdi);
}
