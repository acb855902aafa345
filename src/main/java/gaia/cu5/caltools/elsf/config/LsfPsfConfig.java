package gaia.cu5.caltools.elsf.config;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.LsfPsfUtil;

import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for Calibration configuration parameters.
 */
public class LsfPsfConfig {

    /**
     * Declare logger
     */
    protected final Logger logger = LoggerFactory.getLogger(LsfPsfConfig.class);

    private final static String DOES_NOT_SUPPORT_DIMENSION_NUMBER = " does not support dimension number ";

    private static final String DIMENSION_NAME = "DimensionName ";

    private static final String NOT_SUPPORTED = " not supported!";

    private static final String COMMA = ",";

    // Keys

    /**
     * Property name of the ELSF calibrator selection parameters
     */
    private static final String ELSFCAL_SELECTION_PARAMETERS = "elsfCalibratorSelectionParameters";

    /**
     * Property name of the SLC calibrator selection parameters
     */
    private static final String SLCCAL_SELECTION_PARAMETERS = "slcCalibratorSelectionParameters";

    // End of property keys

    protected String baseCalName;
    
    // Key formats of increasing specificity, each ending in ".%s" for the property name, e.g. for wcStripRowFovGate:
    // [<base>, <base>.WC<wc>, <base>.WC<wc>.<strip>, ..., <base>.WC<wc>.<strip>.<row>.<fov>.<gate>]
    // where <base>: "gaia.cu5.caltools.elsf.config.<calName>"
    //       <gate>: imaging gate
    //       <wc>: window class
    //       <strip>: strip
    //       <row>: CCD row
    //       <fov>: FOV
    // Typically expanded as: String.format(wcStripRowFovGate[i], <propName>)
    protected String[] wcStripRowFovGate;
    /**
     * Same levels as wcStripRowFovGate, but with the gate right after the base, so a gate-level
     * key is more general here. Both selection-parameter getters resolve through it.
     */
    protected String[] gateWcStripRowFov;

    /**
     * Like gateWcStripRowFov, but with the strip as the most specific level. Only the TDI-line
     * spline orders and knots resolve through it.
     */
    protected String[] gateWcRowFovStrip;


    private final CalibrationName calName;
    private final CalibrationUnit calUnit;

    /**
     * Builds the property key formats for the given calibration.
     * @param calName the CalibrationName
     * @param calUnit the CalibrationUnit (may be null, in which case only the base key format is set)
     */
    public LsfPsfConfig(CalibrationName calName, CalibrationUnit calUnit) {
        // calUnit is kept for the TDI-line bounds and for error messages. When it is null, all
        // three key-format arrays stay null, so only the getters that read through baseCalName can
        // be used.
        this.calName = calName;
        this.calUnit = calUnit;

        final String s = "%s";
        final String sds = "%s.%s";
        final String sdwcd = "%s.WC%d";

        final String prefix = "gaia.cu5.caltools.elsf.config";

        // Yields a format with one placeholder left for the property name, e.g.
        // "gaia.cu5.caltools.elsf.config.<calName>.%s". The trailing "%s" is passed as an argument
        // so that it survives this format call.
        this.baseCalName = String.format(sds + "." + s, prefix, calName, s);

        if (calUnit != null) {
            // [<base>, <base>.<gate>, <base>.<gate>.WC<wc>, ..., <base>.<gate>.WC<wc>.<strip>.<row>.<fov>]
            this.gateWcStripRowFov = new String[6];
            // Each level extends the previous one, so index order is precedence order:
            // getHighestPrecedenceProperty tries index 5 first and index 0 last. Keep this order
            // when adding a level.
            this.gateWcStripRowFov[0] = String.format(sds, prefix, calName);
            this.gateWcStripRowFov[1] = String.format(sds, this.gateWcStripRowFov[0], calUnit.getSelGate());
            // "%d" requires an integral window class; any other type makes String.format throw.
            this.gateWcStripRowFov[2] = String.format(sdwcd, this.gateWcStripRowFov[1], calUnit.getSelWinClass());
            this.gateWcStripRowFov[3] = String.format(sds, this.gateWcStripRowFov[2], calUnit.getSelCcdStrip().getLeftName());
            this.gateWcStripRowFov[4] = String.format(sds, this.gateWcStripRowFov[3], calUnit.getSelCcdRow());
            this.gateWcStripRowFov[5] = String.format(sds, this.gateWcStripRowFov[4], calUnit.getSelFov());

            // ".%s" is appended only after all prefixes are built, because each prefix feeds the
            // next. For example, "<base>.<gate>" becomes "<base>.<gate>.%s".
            for (int i = 0; i < this.gateWcStripRowFov.length; i++) {
                this.gateWcStripRowFov[i] = String.format(sds, this.gateWcStripRowFov[i], s);
            }

            // this one pertains specifically to TDI line
            // [<base>, <base>.<gate>, <base>.<gate>.WC<wc>, ..., <base>.<gate>.WC<wc>.<row>.<fov>.<strip>]
            this.gateWcRowFovStrip = new String[6];
            // Same levels as above with the strip moved last, so a strip-specific TDI-line setting
            // outranks row and FOV settings.
            this.gateWcRowFovStrip[0] = String.format(sds, prefix, calName);
            this.gateWcRowFovStrip[1] = String.format(sds, this.gateWcRowFovStrip[0], calUnit.getSelGate());
            this.gateWcRowFovStrip[2] = String.format(sdwcd, this.gateWcRowFovStrip[1], calUnit.getSelWinClass());
            this.gateWcRowFovStrip[3] = String.format(sds, this.gateWcRowFovStrip[2], calUnit.getSelCcdRow());
            this.gateWcRowFovStrip[4] = String.format(sds, this.gateWcRowFovStrip[3], calUnit.getSelFov());
            this.gateWcRowFovStrip[5] = String.format(sds, this.gateWcRowFovStrip[4], calUnit.getSelCcdStrip().getLeftName()); 
            for (int i = 0; i < this.gateWcRowFovStrip.length; i++) {
                this.gateWcRowFovStrip[i] = String.format(sds, this.gateWcRowFovStrip[i], s);
            }

            this.wcStripRowFovGate = new String[6];

            // The gate is the most specific level here, the reverse of gateWcStripRowFov.
            this.wcStripRowFovGate[0] = String.format(sds, prefix, calName);
            this.wcStripRowFovGate[1] = String.format(sdwcd, this.wcStripRowFovGate[0], calUnit.getSelWinClass());
            this.wcStripRowFovGate[2] = String.format(sds, this.wcStripRowFovGate[1], calUnit.getSelCcdStrip().getLeftName());
            this.wcStripRowFovGate[3] = String.format(sds, this.wcStripRowFovGate[2], calUnit.getSelCcdRow());
            this.wcStripRowFovGate[4] = String.format(sds, this.wcStripRowFovGate[3], calUnit.getSelFov());
            this.wcStripRowFovGate[5] = String.format(sds, this.wcStripRowFovGate[4], calUnit.getSelGate());
            for (int i = 0; i < this.wcStripRowFovGate.length; i++) {
                this.wcStripRowFovGate[i] = String.format(sds, this.wcStripRowFovGate[i], s);
            }
        }
    }

    /**
     * Retrieve {@link #SLCCAL_SELECTION_PARAMETERS}.
     * @return
     *  slcCalibratorSelectionParameters[]   int values of the property
     */
    public int[] getSlcCalibratorSelectionParameters() {
        // The key is resolved and the value parsed afresh on every call; nothing is cached.
        String[] prop = getHighestPrecedenceProperty(LsfPsfConfig.SLCCAL_SELECTION_PARAMETERS, this.gateWcStripRowFov, str -> PropertyLoader.getArray(str)).getRight();
        int[] params = parseIntArray(prop);
        return params;
    }

    /**
     * Retrieve first 3 ELSFCAL_SELECTION_PARAMETERS
     * @return
     *  binsPerPsfParameterSpaceDimension[] = first three {@link #ELSFCAL_SELECTION_PARAMETERS} values
     */
    public int[] getBinsPerPsfParameterSpaceDimension() {
        // The property must hold at least three integers, or the indexing below throws
        // ArrayIndexOutOfBoundsException. All three ELSF selection getters read this same key.
        String[] prop = getHighestPrecedenceProperty(LsfPsfConfig.ELSFCAL_SELECTION_PARAMETERS, this.gateWcStripRowFov, str -> PropertyLoader.getArray(str)).getRight();
        int[] params = parseIntArray(prop);
        return new int[] { params[0], params[1], params[2] };
    }

    /**
     * Retrieve 4th element of ELSFCAL_SELECTION_PARAMETERS property,
     * i.e. the maximum number of ELSF calibrators per PSF parameter space bin.
     *
     * @return
     *     maxELSFcalsPerPsfParSpaceBin (int)
     */
    public int getMaxElsfCalsPerPsfParameterSpaceBin() {
        String[] prop = getHighestPrecedenceProperty(LsfPsfConfig.ELSFCAL_SELECTION_PARAMETERS, this.gateWcStripRowFov, str -> PropertyLoader.getArray(str)).getRight();
        int[] params = parseIntArray(prop);
        // Needs at least four values.
        return params[3];
    }

    /**
     * Retrieve 5th element of ELSFCAL_SELECTION_PARAMETERS property,
     * i.e. the maximum number of ELSF calibrators per partial solution.
     *
     * @return
     *     maxElsfCalsPerPartialSolution (int)
     */
    public int getMaxElsfCalsPerPartialSolution() {
        // Needs at least five values. For example, values [10, 10, 5, 200, 5000] give bins {10,
        // 10, 5}, 200 per bin and 5000 per partial solution.
        String[] prop = getHighestPrecedenceProperty(LsfPsfConfig.ELSFCAL_SELECTION_PARAMETERS, this.gateWcStripRowFov, str -> PropertyLoader.getArray(str)).getRight();
        int[] params = parseIntArray(prop);
        return params[4];
    }

    /**
     * Retrieve minimal value of the dimension with the given dimension number. The TDI line minimum is
     * derived from the gate, the others are read from the configuration.
     * @param dimN dimension number
     * @return minimum value of the dimension
     */
    public double getMin(int dimN) {
        // Rejects indices outside calName.dimensionNames before the switch indexes the array.
        if (dimN < 0 || dimN >= this.calName.dimensionNames.length) {
            throw new GaiaRuntimeException(this.calName.name() + DOES_NOT_SUPPORT_DIMENSION_NUMBER + dimN);
        }

        String fullPropName;

        switch (this.calName.dimensionNames[dimN]) {
        case WAVENUMBER:
            fullPropName = String.format(this.baseCalName, "minWaveNumber");
            break;
        case WIN_AC_POS:
            fullPropName = String.format(this.baseCalName, "minWinAcPos");
            break;
        // The bounds come from ELSFUtil for the selected gate, which requires a non-null calUnit.
        case TDILINE:
            return ELSFUtil.getMinTdiLine(calUnit.getSelGate());
        case SRC_AC_LOC:
            // Only the resolved key is kept; the value is read again at the end. The function
            // still parses the value once during the search, so a non-numeric value fails there.
            Function<String, Double> func = (String str) -> PropertyLoader.getPropertyAsDouble(str);

            // Resolves through wcStripRowFovGate, so a gate-specific minimum outranks
            // window-class, strip, row and FOV ones.
            fullPropName = getHighestPrecedenceProperty("minSrcAcLoc", this.wcStripRowFovGate, func).getKey();

            break;
        default:
            throw new GaiaRuntimeException(DIMENSION_NAME + this.calName.dimensionNames[dimN].name() + NOT_SUPPORTED);
        }

        return PropertyLoader.getPropertyAsDouble(fullPropName);
    }

    /**
     * Retrieve maximal value of the dimension with the given dimension number. The TDI line maximum is
     * derived from the gate, the others are read from the configuration.
     * @param dimN dimension number
     * @return maximum value of the dimension
     */
    public double getMax(int dimN) {
        if (dimN < 0 || dimN >= this.calName.dimensionNames.length) {
            throw new GaiaRuntimeException(this.calName.name() + DOES_NOT_SUPPORT_DIMENSION_NUMBER + dimN);
        }

        String fullPropName;

        switch (this.calName.dimensionNames[dimN]) {
        case WAVENUMBER:
            fullPropName = String.format(this.baseCalName, "maxWaveNumber");
            break;
        case WIN_AC_POS:
            fullPropName = String.format(this.baseCalName, "maxWinAcPos");
            break;
        case TDILINE:
            return ELSFUtil.getMaxTdiLine(calUnit.getSelGate());
        case SRC_AC_LOC:
            Function<String, Double> func = (String str) -> PropertyLoader.getPropertyAsDouble(str);

            // Same resolution as the minimum in getMin.
            fullPropName = getHighestPrecedenceProperty("maxSrcAcLoc", this.wcStripRowFovGate, func).getKey();
            
            break;
        default:
            throw new GaiaRuntimeException(DIMENSION_NAME + this.calName.dimensionNames[dimN].name() + NOT_SUPPORTED);
        }
        
        return PropertyLoader.getPropertyAsDouble(fullPropName);
    }

    /**
     * Get spline orders (order = degree + 1) to be used for all enabled basis components for the
     * dimension with dimension number as given.
     *
     * @param dimN dimension number
     * @return
     *     splineOrdersPerBase, one per enabled basis component
     */
    public byte[] getSplineOrderPerBase(int dimN) {
        if (dimN < 0 || dimN >= this.calName.dimensionNames.length) {
            throw new GaiaRuntimeException(this.calName.name() + DOES_NOT_SUPPORT_DIMENSION_NUMBER + dimN);
        }

        // NB spline order = degree + 1
        Pair<String, String[]> keyVal;
        Function<String, String[]> func = (String str) -> PropertyLoader.getArray(str);

        switch (this.calName.dimensionNames[dimN]) {
        case WAVENUMBER:
            keyVal = getHighestPrecedenceProperty("splineOrderWaveNumber", this.wcStripRowFovGate, func);
            break;
        case WIN_AC_POS:
            keyVal = getHighestPrecedenceProperty("splineOrderWinAcPos", this.wcStripRowFovGate, func);
            break;
        case TDILINE:
            // The TDI line resolves with the strip as the most specific level; the other
            // dimensions use wcStripRowFovGate.
            keyVal = getHighestPrecedenceProperty("splineOrderTdiLine", this.gateWcRowFovStrip, func);
            break;
        case SRC_AC_LOC:
            keyVal = getHighestPrecedenceProperty("splineOrderSrcAcLoc", this.wcStripRowFovGate, func);
            break;
        default:
            throw new GaiaRuntimeException(DIMENSION_NAME + this.calName.dimensionNames[dimN].name() + NOT_SUPPORTED);
        }


        // Each entry must fit in a byte (-128 to 127), otherwise Byte.parseByte throws
        // NumberFormatException.
        byte[] splineOrders = parseByteArray(keyVal.getValue());

        // Resolved through wcStripRowFovGate even for the TDI line, so the orders and the
        // component list may come from different key levels.
        final short[] enabledBasisComponents = getEnabledBasisComponentsArray();

        // There must be exactly one order per enabled basis component. The message names the key
        // that won, to show which level supplied the mismatching list.
        if (splineOrders.length != enabledBasisComponents.length) {
            throw new GaiaRuntimeException("Property " + keyVal.getKey() + ": unequal number of spline orders ("
                    + splineOrders.length + ") and enabled basis components (" + enabledBasisComponents.length + ")");
        }

        return splineOrders;
    }

    /**
     * Return the knots to be used for the spline basis for all vector components, for the dimension with
     * dimension number given as argument. The knot sequence for each base function must be either 'NONE',
     * no value, or a sequence of values separated by spaces (e.g. '0.0 1.1 2.2').
     *
     * @param dimN dimension number
     * @return
     *     splineKnotsPerBase, one knot sequence per enabled basis component
     */
    public double[][] getSplineKnotsPerBase(int dimN) {
        if (dimN < 0 || dimN >= this.calName.dimensionNames.length) {
            throw new GaiaRuntimeException(this.calName.name() + DOES_NOT_SUPPORT_DIMENSION_NUMBER + dimN);
        }

        Pair<String, String> keyVal;

        switch (this.calName.dimensionNames[dimN]) {
        case WAVENUMBER:
            keyVal = getHighestPrecedenceProperty("splineKnotsWaveNumber", this.wcStripRowFovGate, PropertyLoader::getProperty);
            break;
        case TDILINE:
            // Same TDI-line precedence as in getSplineOrderPerBase.
            keyVal = getHighestPrecedenceProperty("splineKnotsTdiLine", this.gateWcRowFovStrip, PropertyLoader::getProperty);
            break;
        case WIN_AC_POS:
            keyVal = getHighestPrecedenceProperty("splineKnotsWinAcPos", this.wcStripRowFovGate, PropertyLoader::getProperty);
            break;
        case SRC_AC_LOC:
            keyVal = getHighestPrecedenceProperty("splineKnotsSrcAcLoc", this.wcStripRowFovGate, PropertyLoader::getProperty);
            break;
        default:
            throw new GaiaRuntimeException(DIMENSION_NAME + this.calName.dimensionNames[dimN].name() + NOT_SUPPORTED);
        }

        double[][] knotsPerBase;
        try {
            // One knot sequence is produced per enabled component; missing trailing sequences are
            // filled by repetition.
            knotsPerBase = parseSplineKnotsArray(keyVal.getValue(), getEnabledBasisComponentsArray().length);
        } catch (GaiaException ge) {
            String message = "Could not parse spline knots for property '" + keyVal.getKey()
                    + "' with value '" + keyVal.getValue() + "' due to: " + ge.getMessage();
            throw new GaiaRuntimeException(message);
        }

        return knotsPerBase;
    }


    /** From a String like "..., ..., ..., ," (i.e. with a trailing comma) and the number of basis components,
     * return the double[][] of knots per base functions.
     * Non-listed trailing knot specs are filled in with repeated last specifications, and delimiting
     * whitespace is dealt with, as is the exact string "NONE" (upper or lower case).
     * @param value comma separated knot sequences with trailing comma
     * @param numBases number of basis components
     * @return knots per basis component
     */
    private static double[][] parseSplineKnotsArray(final String value, final int numBases) throws GaiaException {
        // Trimming first lets a value like " 0 1 2, " still count as ending in a comma.
        final String trimmed = value.trim();

        if (trimmed.isEmpty()) {
            throw new GaiaException("Could not parse spline knots array from empty string");
        }

        if (!trimmed.endsWith(COMMA)) {
            throw new GaiaException("Spline knot sequence property must have trailing comma!");
        }

        // Limit -1 keeps the empty piece after the final comma, which is then dropped. For
        // example, "0 1 2, NONE," splits to ["0 1 2", " NONE", ""] and the first two are kept.
        // Because the string is non-empty and ends in a comma, at least one sequence always
        // remains, so the copy length is never negative.
        final String[] knotSeqStrsIncTrailing = trimmed.split(COMMA, -1);
        final String[] knotSeqStrs = new String[knotSeqStrsIncTrailing.length-1];
        System.arraycopy(knotSeqStrsIncTrailing, 0, knotSeqStrs, 0, knotSeqStrsIncTrailing.length-1);

        // deal with space delimiters and such
        for (int kIdx = 0; kIdx < knotSeqStrs.length; kIdx++) {
            knotSeqStrs[kIdx] = knotSeqStrs[kIdx].trim();
        }

        // With numBases 0 the result is an empty array whatever the value holds.
        final double[][] knotsPerBase = new double[numBases][];

        for (int cIdx = 0; cIdx < numBases; cIdx++) {
            String knotSeqStr;

            // Bases beyond the listed sequences repeat the last one, and listed sequences beyond
            // numBases are ignored. For example, "0 1 2, NONE," with numBases 4 gives knots {0, 1,
            // 2} for base 0 and no knots for bases 1 to 3.
            if (cIdx < knotSeqStrs.length) {
                knotSeqStr = knotSeqStrs[cIdx];
            }
            else {
                knotSeqStr = knotSeqStrs[knotSeqStrs.length - 1];
            }

            String[] knots;
            // An empty sequence, as between ",,", means no knots. Splitting it would give one
            // empty token, which Double.parseDouble rejects.
            if (knotSeqStr.length() == 0) {
                knots = new String[0];
            }
            else {
                // split on whitespace sequences
                knots = knotSeqStr.split("\\s+");
            }

            // Only the first token is tested, so "none 1.0" also yields no knots.
            if (knots.length == 0 || knots[0].equalsIgnoreCase("NONE")) {
                knotsPerBase[cIdx] = new double[0];
            }
            else {
                knotsPerBase[cIdx] = parseDoubleArray(knots);
            }
        }
        return knotsPerBase;
    }


    /**
     * Get the defined property with highest precedence from keys constructed as 
     * <pre>String.format({@code keyFormat}, {@code propName})</pre>
     * for each {@code keyFormat} in {@code keyFormats}.
     * @param propName property (short) name
     * @param keyFormats String[] of key formats, with precedence {@code keyFormats[i]} > {@code keyFormats[i-1]}
     * @param func function from the full property name to the value of type T
     * @return full property name and value of highest precedence
     * @throws GaiaRuntimeException if no property is defined for any of the key formats
     */
    private <T> Pair<String, T> getHighestPrecedenceProperty(String propName, String[] keyFormats, Function<String, T> func) {
        // Walks from the most specific format down to the base. The first defined key wins, so a
        // more specific key always overrides a more general one.
        for (int i=keyFormats.length-1; i>=0; i--) {
            // check whether property exists with given key format
            final String fullPropName = String.format(keyFormats[i], propName);

            // func is applied only to the first defined key, so a value that fails to parse there
            // throws rather than falling back to a more general key.
            if (PropertyLoader.isDefined(fullPropName)) {
                // property in config exists with given key format: return the contained value (derived from a function)
                return Pair.of(fullPropName, func.apply(fullPropName));
            }
        }

        throw new GaiaRuntimeException("No definition found for property " + propName + " in "
                + LsfPsfUtil.getCalUnitDescriptorString(this.calUnit));
    }

    /**
     * Retrieve the decayFunctionAmplitude property.
     */
    public double getDecayFunctionAmplitude() {
        // Read only from the base key; calibration-unit levels are never consulted.
        return PropertyLoader.getPropertyAsDouble(String.format(this.baseCalName, "decayFunctionAmplitude"));
    }

    /**
     * Retrieve the decayFunctionExponent property.
     */
    public double getDecayFunctionExponent() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.baseCalName, "decayFunctionExponent"));
    }

    /**
     * Retrieve the minDegreesOfFreedom property.
     */
    public int getMinDegreesOfFreedom() {
        return PropertyLoader.getPropertyAsInt(String.format(this.baseCalName, "minDegreesOfFreedom"));
    }

    /**
     * Retrieve the minGoodnessOfFit property.
     */
    public double getMinGoodnessOfFit() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.baseCalName, "minGoodnessOfFit"));
    }

    /**
     * Retrieve the maxGoodnessOfFit property.
     */
    public double getMaxGoodnessOfFit() {
        return PropertyLoader.getPropertyAsDouble(String.format(this.baseCalName, "maxGoodnessOfFit"));
    }

    /**
     * Retrieve the enabledBasisComponents property.
     *
     * Every component ID must be at least 1.
     */
    public short[] getEnabledBasisComponentsArray() {
        // Resolves through wcStripRowFovGate for every dimension, including the TDI line.
        Pair<String, String[]> nameVal = getHighestPrecedenceProperty("enabledBasisComponents", this.wcStripRowFovGate, str -> PropertyLoader.getArray(str));
        short[] componentIds = parseShortArray(nameVal.getRight());

        for (short componentId : componentIds) {
            // Zero or a negative ID fails, with the resolved key in the message.
            if (componentId < 1) {
                throw new GaiaRuntimeException("Invalid basis component ID in " + nameVal.getLeft() + ": " + componentId);
            }
        }

        return componentIds;
    }

    /**
     * Each of these parse helpers throws NumberFormatException on a malformed or out-of-range
     * token. An empty input gives an empty array.
     */
    private static int[] parseIntArray(String[] str) {
        int[] array = new int[str.length];
        for (int i = 0; i < str.length; i++) {
            array[i] = Integer.parseInt(str[i]);
        }

        return array;
    }

    private static short[] parseShortArray(String[] str) {
        short[] array = new short[str.length];
        for (int i = 0; i < str.length; i++) {
            array[i] = Short.parseShort(str[i]);
        }

        return array;
    }

    private static double[] parseDoubleArray(String[] str) {
        double[] array = new double[str.length];
        for (int i = 0; i < str.length; i++) {
            array[i] = Double.parseDouble(str[i]);
        }

        return array;
    }

    private static byte[] parseByteArray(String[] str) {
        byte[] array = new byte[str.length];
        for (int i = 0; i < str.length; i++) {
            array[i] = Byte.parseByte(str[i]);
        }

        return array;
    }
}
