package gaia.cu5.caltools.cti.handler;

import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu5.caltools.cti.util.ApproxExpTaylor;
import gaia.cu5.caltools.cti.util.CachedExp;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.cti.util.FastLogE;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides an interface between the DeviceSerialCdmParameters class
 * and the CTI CDM libraries.
 * 
 */

public class DeviceSerialCdmParametersHandler {

    private final DeviceSerialCdmParameters parameters;

    /**
     * Map from trap species number to array of pointers (parameter index) per
     * AC position
     */
    private final Map<Short, Short[]> columnPointersMap = new HashMap<Short, Short[]>();

    /** Cached version of {@code exp(x)} to save computation time */
    private final CachedExp cachedExp;

    /** Taylor approximation of {@code ( 1 - exp(x) )/x} to save computation time */
    private final ApproxExpTaylor approxTaylor;

    /** Interpolating table of the natural log function */
    private final FastLogE fastLogE;

    /** Number of samples taken within the FastLogE table */
    private static final int NSAMPLES_FASTLOGE = 100000;

    /**
     * Desired precision for exponent approximation
     */
    private static final double PRECISION_EXPONENT = 1.e-5;

    /**
     * Maximum possible value of the exponents
     */
    private static final double MAX_EXPONENT = 100.0;

    /**
     * Constructor
     * 
     * @param deviceParameters
     *            CDM parameters of the device
     */
    public DeviceSerialCdmParametersHandler(
            DeviceSerialCdmParameters deviceParameters) {
        this.parameters = deviceParameters;

        // The species count comes from the length of the CDM parameter array. Every species index
        // used below must be smaller than this, and the map keys run from 0 to nSpecies - 1.
        short nSpecies = (short)this.parameters.getCdmParameters().length;

        /** First, create maps for the pointers of each parameter */
        Short[][] allPointers = new Short[nSpecies][];
        for (short species = 0; species < nSpecies; species++) {
            short[] startPositions = parameters.getCdmParameters()[species]
                    .getStartPositions();
            // Each species gets one slot per active serial register column. A column before the
            // first start position keeps a null slot, and reading it in getColumnLevelParameter
            // unboxes null and throws NullPointerException.
            allPointers[species] = new Short[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
            for (int startPosIndex = 0; startPosIndex < startPositions.length; startPosIndex++) {
                // Start positions are taken to be ascending. If one is lower than the previous,
                // its block is empty and later blocks may overwrite earlier ones.
                int startIndex = startPositions[startPosIndex];
                // The last block runs to the end of the register. For example, with start
                // positions {0, 500}, columns 0-499 point to parameter index 0 and columns 500 up
                // to the end point to index 1.
                int endIndex = allPointers[species].length;
                if (startPosIndex < startPositions.length - 1) {
                    endIndex = startPositions[startPosIndex + 1];
                }
                for (int posIndex = startIndex; posIndex < endIndex; posIndex++) {
                    allPointers[species][posIndex] = (short)startPosIndex;
                }
            }
            // The map stores the same array object that allPointers holds, so allPointers is only
            // needed as scratch space.
            columnPointersMap.put(species, allPointers[species]);
        }

        /** Now cache some functions to speedup the CTI computation */
        cachedExp = new CachedExp(parameters);

        approxTaylor = new ApproxExpTaylor(getMaxExponent(), PRECISION_EXPONENT);

        fastLogE = new FastLogE(NSAMPLES_FASTLOGE);
    }

    /**
     * Returns the value of the pixel-level parameter given by
     * {@code parameterArray} for the pixel in column {@code acColumn} of the
     * device, taking into account the trap species number given by
     * {@code trapSpecies} and assuming that the parameters may vary along the
     * serial register and their values have been specified in blocks by
     * parameters.getStartPositions()
     * 
     * @param parameterArray
     *            array of parameter values
     * @param species
     *            trap species number
     * @param acColumn
     *            AC column number
     * 
     * @return Parameter value for the column
     */
    public double getColumnLevelParameter(double[] parameterArray,
            short species, short acColumn) {
        // The column is mapped to its block index, and that index selects the entry in
        // parameterArray. parameterArray must therefore have at least as many entries as the
        // species has start positions. An unknown species makes the map lookup return null and
        // throws NullPointerException.
        return parameterArray[columnPointersMap.get(species)[acColumn]];
    }

    /**
     * Get the parameters stored in this handler (without any further
     * manipulation)
     * 
     * @return Input CDM parameters object
     */
    public DeviceSerialCdmParameters getDeviceSerialCdmParameters() {
        return parameters;
    }

    /**
     * Getter for the cached exponential function
     * 
     * @return handler to the cached exponential function
     */
    public CachedExp getCachedExp() {
        return cachedExp;
    }

    /**
     * Getter for the Taylor approximated exponential
     * 
     * @return handler to the Taylor-approximated exponential function
     */
    public ApproxExpTaylor getApproxExpTaylor() {
        return approxTaylor;
    }

    /**
     * Getter for the natural log function
     * 
     * @return handler to the cache interpolating natural log function
     */
    public FastLogE getFastLogE() {
        return fastLogE;
    }

    /**
     * Get the trap density of the given species at the given column position
     * 
     * @param trapSpecies
     *            number of the trap species
     * @param acColumn
     *            AC column index
     * 
     * @return Trap density for that column and species
     */
    public double getTrapDensity(short trapSpecies, short acColumn) {
        return getColumnLevelParameter(
                parameters.getCdmParameters()[trapSpecies].getTrapDensity(),
                trapSpecies, acColumn);
    }

    /**
     * Get the trap density and its error of the given species at the given
     * column position
     * 
     * @param trapSpecies
     *            number of the trap species
     * @param acColumn
     *            AC column index
     * 
     * @return Trap density and its error for that column and species
     */
    public double[] getTrapDensityAndError(short trapSpecies, short acColumn) {
        return new double[] {
                getColumnLevelParameter(parameters.getCdmParameters()[trapSpecies]
                        .getTrapDensity(), trapSpecies, acColumn),
                getColumnLevelParameter(parameters.getCdmParameters()[trapSpecies]
                        .getTrapDensityError(), trapSpecies, acColumn) };
    }

    /**
     * Get the charge volume coefficient <code>beta</code>
     * 
     * @return charge volume coefficient
     */
    public double getChargeVolumeCoeff() {
        // Only the first element of the coefficient array is used, so the coefficient is the same
        // for the whole device.
        return parameters.getChargeVolumeCoeff()[0];
    }

    /**
     * Get the charge volume coefficient <code>beta</code> and its error
     * 
     * @return charge volume coefficient and its error
     */
    public double[] getChargeVolumeCoeffAndError() {
        // The value and its error are returned in a fixed order: value at index 0, error at index
        // 1.
        return new double[] { parameters.getChargeVolumeCoeff()[0],
                parameters.getChargeVolumeCoeffError()[0] };
    }

    /**
     * Retrapping flag: if <code>true</code>, allow the re-trapping of released
     * charges
     * 
     * @return retrapping flag
     */
    public boolean getRetrapping() {
        return parameters.getRetrapping();
    }

    /**
     * Get the capture cross section for the given trap species. If traps are to
     * be applied to all columns and other dimensions, species should be zero
     * 
     * @param trapSpecies
     *            number of the trap species
     * 
     * @return capture cross section value
     */
    public double getCaptureCrossSection(short trapSpecies) {
        // Capture cross section is one value per species and does not vary by column, unlike trap
        // density.
        return parameters.getCdmParameters()[trapSpecies].getCaptureCrossSection();
    }

    /**
     * Get the capture cross section and its error for the given trap species.
     * If traps are to be applied to all columns and other dimensions, species
     * should be zero
     * 
     * @param trapSpecies
     *            number of the trap species
     * 
     * @return capture cross section value with its error
     */
    public double[] getCaptureCrossSectionAndError(short trapSpecies) {
        return new double[] {
                parameters.getCdmParameters()[trapSpecies].getCaptureCrossSection(),
                parameters.getCdmParameters()[trapSpecies].getCaptureCrossSectionError() };
    }

    /**
     * Get the release timescale for the given trap species. If traps are to be
     * applied to all columns and other dimensions, species should be zero
     * 
     * @param trapSpecies
     *            number of the trap species
     * 
     * @return release timescale value
     */
    public double getReleaseTimescale(short trapSpecies) {
        return parameters.getCdmParameters()[trapSpecies].getReleaseTimescale();
    }

    /**
     * Get the release timescale and its error for the given trap species. If
     * traps are to be applied to all columns and other dimensions, species
     * should be zero
     * 
     * @param trapSpecies
     *            number of the trap species
     * 
     * @return release timescale value with its error
     */
    public double[] getReleaseTimescaleAndError(short trapSpecies) {
        return new double[] {
                parameters.getCdmParameters()[trapSpecies].getReleaseTimescale(),
                parameters.getCdmParameters()[trapSpecies].getReleaseTimescaleError() };
    }

    /**
     * Upper limit for the exponent (used as proxy for infinity)
     * 
     * @return upper limit for the exponent
     */
    public static double getMaxExponent() {
        // Static, so other code can use the limit without a handler instance. It is the same value
        // passed to ApproxExpTaylor.
        return MAX_EXPONENT;
    }
}
