package gaia.cu5.caltools.ccd.handler;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.mdb.cu3.fl.dm.CcdSaturationLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.solutionid.SolutionIdGenerator;
import gaia.cu1.tools.util.solutionid.SolutionIdGeneratorNoDay;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast access class for the saturation CCD library data. Builds LUTs of the linearity correction (split by FOV), the
 * non-linearity threshold and the saturation threshold per device, window class, gate and AC column, and of the ADC saturation
 * level per device.
 * 
 */
public class CcdSaturationLibraryHandler {

    /** Logger for this class */
    static protected Logger logger = LoggerFactory.getLogger( CcdSaturationLibraryHandler.class );

    /** The {@link CcdSaturationLibrary} for this handler */
    private final CcdSaturationLibrary lib;

    // LUTs with a Device, WC, gate, and AC key
    private final Map<Device, float[][][]> fov1LinearityByDevWcGateAc;
    private final Map<Device, float[][][]> fov2LinearityByDevWcGateAc;
    private final Map<Device, int[][][]> nlThresByDevWcGateAc;
    private final Map<Device, int[][][]> satByDevWcGateAc;

    /** ADC saturation level per device (CCD row and strip) */
    private final Map<Device, Integer> adcSatByDev;

    /**
     * Creates a new CcdSaturationLibraryHandler based on the received library. There is limited validation of the library.
     * 
     * @param ccdSatLib
     *            The {@link CcdSaturationLibrary}
     * @throws GaiaException
     *             if the software version of the library starts with "21", which is no longer supported
     */
    public CcdSaturationLibraryHandler( CcdSaturationLibrary ccdSatLib ) throws GaiaException {

        // Check the provided library
        long solutionId = ccdSatLib.getSolutionId();

        // The software version is decoded from the solutionId itself, so a library is rejected
        // before any of its records are read.
        SolutionIdGenerator gen = new SolutionIdGeneratorNoDay();
        String swVersion = gen.getSwVersion( solutionId );

        // The check is a string prefix, so any version beginning with "21" is refused whatever
        // follows.
        if( swVersion.startsWith( "21" ) ) {
            throw new GaiaException( "CcdSaturationLibrary with solutionId " + solutionId + " has swVersion " + swVersion
                    + ", which is no longer supported; use the library from DBOINT-20 or later." );
        }

        this.lib = ccdSatLib;

        this.fov1LinearityByDevWcGateAc = new EnumMap<>( Device.class );
        this.fov2LinearityByDevWcGateAc = new EnumMap<>( Device.class );
        this.nlThresByDevWcGateAc = new EnumMap<>( Device.class );
        this.satByDevWcGateAc = new EnumMap<>( Device.class );

        CcdPerformance[] ccdPerformanceRecords = ccdSatLib.getCcdPerformanceRecords();

        for( CcdPerformance ccdPerformance : ccdPerformanceRecords ) {

            CCD_ROW ccdRow = CCD_ROW.getCcdRow( ccdPerformance.getCcdRow() );
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( ccdPerformance.getCcdStrip() );
            CCD_GATE ccdGate = CCD_GATE.getCcdGate( ccdPerformance.getGate() );
            Device dev = Device.of( ccdRow, ccdStrip );

            float[] linearity = ccdPerformance.getLinearity();
            byte winClass = ccdPerformance.getGClass();
            // Number of AC columns per FOV in the linearity array
            int numAcCol = ccdStrip.isSm() || ccdStrip.isAf1() ? 990 : 1980;

            // The G-class read from the record is used as an index, so an SM record with class 2
            // would overflow this two-entry array.
            int numWinClass = ccdStrip.isSm() ? 2 : 3; // 2 G-classes for SM; 3 G-classes (0,1,2) for the rest
            // Save the non-linearity threshold for this DEVICE, wind class, gate and AC
            int[] nonLinearity = ccdPerformance.getNonLinearity();

            int[][][] nlThresByWcGateAc = nlThresByDevWcGateAc.get( dev );
            if( nlThresByWcGateAc == null ) {
                // All tables for a device are sized on the first record seen for it, using the
                // strip of that record; the same device always has the same strip, so the size is
                // stable.
                nlThresByWcGateAc = new int[numWinClass][CCD_GATE.values().length][];
                nlThresByDevWcGateAc.put( dev, nlThresByWcGateAc );
            }

            // Arrays are stored by reference and a repeated device, class and gate replaces the
            // earlier one.
            nlThresByWcGateAc[winClass][ccdGate.getGateNumber()] = nonLinearity;

            // Save the saturation threshold for this DEVICE, wind class, gate, and AC
            int[] saturation = ccdPerformance.getSaturation();

            int[][][] satByWcGateAc = satByDevWcGateAc.get( dev );
            if( satByWcGateAc == null ) {
                satByWcGateAc = new int[numWinClass][CCD_GATE.values().length][];
                satByDevWcGateAc.put( dev, satByWcGateAc );
            }

            satByWcGateAc[winClass][ccdGate.getGateNumber()] = saturation;

            // Fill the fov1LinearityByDevWcGateAc and fov2LinearityByDevWcGateAc maps
            if( ccdStrip.isSm() ) {
                // Ccd strip is SM.
                // Hold reference to which FOV LUT is being filled
                Map<Device, float[][][]> fovLinearityByDevWcGateAc = ccdStrip.isSm1() ? fov1LinearityByDevWcGateAc : fov2LinearityByDevWcGateAc;

                // Create the data structures the first time
                float[][][] fovLinearityCorrByWcGateAc = fovLinearityByDevWcGateAc.get( dev );
                if( fovLinearityCorrByWcGateAc == null ) {
                    fovLinearityCorrByWcGateAc = new float[numWinClass][CCD_GATE.values().length][];
                    fovLinearityByDevWcGateAc.put( dev, fovLinearityCorrByWcGateAc );
                }

                // Save the linearity correction factor for this DEVICE, wind class, gate and AC
                fovLinearityCorrByWcGateAc[winClass][ccdGate.getGateNumber()] = linearity;
            }
            // If ccdStrip is not SM, we have to separate the linearity value by FOV.
            else {
                // Create the data structures the first time
                float[][][] fov1LinearityCorrByWcGateAc = fov1LinearityByDevWcGateAc.get( dev );
                if( fov1LinearityCorrByWcGateAc == null ) {
                    fov1LinearityCorrByWcGateAc = new float[numWinClass][CCD_GATE.values().length][];
                    fov1LinearityByDevWcGateAc.put( dev, fov1LinearityCorrByWcGateAc );
                }

                float[][][] fov2LinearityCorrByWcGateAc = fov2LinearityByDevWcGateAc.get( dev );
                if( fov2LinearityCorrByWcGateAc == null ) {
                    fov2LinearityCorrByWcGateAc = new float[numWinClass][CCD_GATE.values().length][];
                    fov2LinearityByDevWcGateAc.put( dev, fov2LinearityCorrByWcGateAc );
                }

                // Create the AC arrays to store the ac linearity.
                float[] fov1LinearityCorrByAc = new float[numAcCol];
                float[] fov2LinearityCorrByAc = new float[numAcCol];

                // Loop over all linearity values to select correct FoV.
                for( int i = 0; i < linearity.length; i++ ) {
                    // Values from index numAcCol onward go to FOV2; for example with 1980 columns,
                    // linearity[2000] becomes FOV2 entry 20. A record longer than 2 * numAcCol
                    // would overflow the FOV2 array.
                    if( i < numAcCol ) {
                        fov1LinearityCorrByAc[i] = linearity[i];
                    } else {
                        fov2LinearityCorrByAc[i - numAcCol] = linearity[i];
                    }
                }
                // Save Ac arrays to reference in LUT array;
                fov1LinearityCorrByWcGateAc[winClass][ccdGate.getGateNumber()] = fov1LinearityCorrByAc;
                fov2LinearityCorrByWcGateAc[winClass][ccdGate.getGateNumber()] = fov2LinearityCorrByAc;
            }

        }

        // Fill the ADC saturation LUT
        this.adcSatByDev = new EnumMap<>( Device.class );
        // The ADC level has one value per device, so duplicate records for a device keep the last
        // one read.
        for( CcdSaturation satRec : this.lib.getCcdSaturationRecords() ) {
            CCD_ROW ccdRow = CCD_ROW.getCcdRow( satRec.getCcdRow() );
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( satRec.getCcdStrip() );
            this.adcSatByDev.put( Device.of( ccdRow, ccdStrip ), satRec.getAdcSat() );
        }

    }

    /**
     * @return the {@link CcdSaturationLibrary} for this handler
     */
    public CcdSaturationLibrary getLib() {
        return this.lib;
    }

    /**
     * Returns the linearity correction factor according to the provided FOV, {@link CCD_ROW}, {@link CCD_STRIP} and windowClass,
     * indexed by gate and AC column. For non-SM strips only the part of the linearity curve for the chosen FOV is returned.
     * 
     * @param fov
     *            The {@link FOV} for the requested transit.
     * @param ccdRow
     *            The {@link CCD_ROW}
     * @param ccdStrip
     *            The {@link CCD_STRIP}
     * @param windowClass
     *            The windowClass
     * @return The linearity correction factor
     */
    public float[][] getLinearityCorrectionByGateAndAC( FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte windowClass ) {
        Device dev = Device.of( ccdRow, ccdStrip );

        // The preceding telescope maps to the FOV1 table and every other FOV to FOV2. No presence
        // check is made here: a device missing from the chosen table, such as an SM device asked
        // for the other FOV, gives a NullPointerException instead of a GaiaException.
        if( fov.isPrecedingTelescope() ) {
            return fov1LinearityByDevWcGateAc.get( dev )[windowClass];
        } else {
            return fov2LinearityByDevWcGateAc.get( dev )[windowClass];
        }

    }

    /**
     * Returns the non-linearity threshold values according to the provided device and window class, indexed by gate and AC.
     * 
     * @param dev
     *            The particular {@link Device} (row and strip).
     * @param windowClass
     *            The desired window class
     * @return The non-linearity threshold values, indexed by gate and AC sample.
     * @throws GaiaException
     *             if a particular device is not in the library
     */
    public int[][] getNonLinearityThresByGateAndAC( Device dev, byte windowClass ) throws GaiaException {
        if( !nlThresByDevWcGateAc.containsKey( dev ) ) {
            throw new GaiaException( "CcdSaturationLibrary with solutionId " + lib.getSolutionId()
                    + " does not contain a non-linearity threshold map for " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName() );
        }

        return nlThresByDevWcGateAc.get( dev )[windowClass];
    }

    /**
     * Returns the non-linearity threshold value for the provided gate, strip and row, and window class.
     * 
     * @param ccdRow
     * @param ccdStrip
     * @param ccdGate
     * @param windowClass
     * @return The non-linearity threshold value as a int array, where the array is the samples of one gate.
     * @throws GaiaException
     *             if the requested {@link Device} is not in the library.
     */
    public int[] getNonLinearityThresByAC( CCD_ROW ccdRow, CCD_STRIP ccdStrip, CCD_GATE ccdGate, byte windowClass ) throws GaiaException {
        Device dev = Device.of( ccdRow, ccdStrip );

        // Only the device is checked; an out-of-range window class raises
        // ArrayIndexOutOfBoundsException and a gate with no record returns null.
        if( dev == null || !nlThresByDevWcGateAc.containsKey( dev ) ) {
            throw new GaiaException( "CcdSaturationLibrary with solutionId " + lib.getSolutionId()
                    + " does not contain a non-linearity threshold map for " + ccdRow + " " + ccdStrip.getLeftName() );
        }

        return nlThresByDevWcGateAc.get( dev )[windowClass][ccdGate.getGateNumber()];
    }

    /**
     * Returns the saturation threshold values according to the provided device and window class, indexed by gate and AC.
     * 
     * @param dev
     *            The particular {@link Device} (row and strip).
     * @param windowClass
     * @return The saturation threshold values, indexed by gate and AC sample.
     * @throws GaiaException
     *             if the particular device is not in the library.
     */
    public int[][] getSaturationThresByGateAndAC( Device dev, byte windowClass ) throws GaiaException {
        if( !satByDevWcGateAc.containsKey( dev ) ) {
            throw new GaiaException( "CcdSaturationLibrary with solutionId " + lib.getSolutionId()
                    + " does not contain a saturation threshold map for " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName() );
        }
        return satByDevWcGateAc.get( dev )[windowClass];
    }

    /**
     * Returns the saturation threshold for the provided ccdRow, ccdStrip, ccdGate and windowClass.
     * 
     * @param ccdRow
     * @param ccdStrip
     * @param ccdGate
     * @param windowClass
     * @return The saturation threshold as a int array, where the array is the samples of one gate.
     * @throws GaiaException
     *             if the requested parameters cannot be found in the library.
     */
    public int[] getSaturationByAC( CCD_ROW ccdRow, CCD_STRIP ccdStrip, CCD_GATE ccdGate, byte windowClass ) throws GaiaException {
        Device dev = Device.of( ccdRow, ccdStrip );

        // Same checks as the non-linearity lookup: only the device is validated, not the window
        // class or the gate.
        if( dev == null || !satByDevWcGateAc.containsKey( dev ) ) {
            throw new GaiaException( "CcdSaturationLibrary with solutionId " + lib.getSolutionId()
                    + " does not contain a saturation threshold map for " + ccdRow + " " + ccdStrip.getLeftName() );
        }

        return satByDevWcGateAc.get( dev )[windowClass][ccdGate.getGateNumber()];
    }

    /**
     * Returns the ADC saturation level for the provided {@link CCD_ROW} and CCD_STRIP.
     * 
     * @param ccdRow
     * @param ccdStrip
     * @return The ADC Saturation level.
     * @throws GaiaException
     *             May be thrown if the requested Strip or Row is not in the library
     */
    public int getADCSaturationLevel( CCD_ROW ccdRow, CCD_STRIP ccdStrip ) throws GaiaException {
        Device dev = Device.of( ccdRow, ccdStrip );

        if( !adcSatByDev.containsKey( dev ) ) {
            throw new GaiaException( "CcdSaturationLibrary with solutionId " + lib.getSolutionId()
                    + " does not contain an ADC saturation level for " + dev.getCcdRow() + " " + dev.getCcdStrip().getLeftName() );
        }
        // The check above guarantees a stored value, so the unboxing cannot meet a null unless a
        // record stored null.
        return adcSatByDev.get( dev ).intValue();
    }

}
