package gaia.cu5.caltools.cti.manager;

import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

/**
 * Classes which implement this interface are responsible for keeping the
 * serial register content updated, and for applying traps by interfacing to the
 * <i>SerialCdmParameterLibrary</i>.
 *
 */
public abstract class BaseSerialCdmParameterLibraryManager implements
        SerialCdmParameterLibraryManager {

    /** Start OBMT of manager */
    protected final long startObmt;

    /** End OBMT of manager */
    protected final long endObmt;

    /** Charge pattern coming into the serial register at a given line */
    protected double[] lineChargesIn;

    /**
     * Resulting charges of the serial register, after a sequence of CCD
     * operations
     */
    public double[] lineChargesOut;

    /**
     * <i>Device</i> for which this Cdm manager applies.
     */
    protected final Device device;

    /** Line time TDI (used for bias management). */
    protected long lineObmtTdi;

    /**
     * Constructor.
     * 
     * @param startObmt
     *            OBMT of manager beginning
     * @param endObmt
     *            OBMT of manager end
     * @param device
     *            for which this <i>SerialCdmParameterLibraryManager</i> applies
     */
    public BaseSerialCdmParameterLibraryManager(long startObmt, long endObmt,
            Device device) {
        this.startObmt = startObmt;
        this.endObmt = endObmt;
        this.device = device;
        // The line time starts one TDI period early because clockParallel adds one before each
        // line, so the first processed line lands exactly on startObmt in TDI units.
        this.lineObmtTdi = this.startObmt / TimeUtil.TDI_TO_NANOSEC - 1;
        // The output array is created once and reused. Callers receive the same array each time
        // and it is overwritten on every line.
        this.lineChargesOut = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
    }

    @Override
    public void clockParallel(double[] lineChargesInFromAlRow) {
        // The input is cloned so later changes by the caller do not affect the line being
        // processed.
        this.lineChargesIn = lineChargesInFromAlRow.clone();
        // Advance the line time by one TDI period
        lineObmtTdi += 1;
    }

}
