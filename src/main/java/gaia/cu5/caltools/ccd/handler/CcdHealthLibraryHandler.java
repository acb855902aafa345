package gaia.cu5.caltools.ccd.handler;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.mdb.cu3.fl.dm.CcdHealthLibrary;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.ccd.dm.CcdLibSolutionKey;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for obtaining specific calibration parameters from a {@link CcdHealthLibrary} object, that is useful when searching
 * for parameters associated with a specific CCD row, strip and gate.
 * 
 */
public class CcdHealthLibraryHandler {

    /** Logger for this class */
    static protected Logger logger = LoggerFactory.getLogger( CcdHealthLibraryHandler.class );

    /** Map indexed by CcdRow/CcdStrip/CcdGate only for CRNU */
    private final Map<CcdLibSolutionKey, double[]> crnuLutMap;

    /**
     * Map indexed by {@link Device} only for dark signal. The second index of the double array is for the {@link CCD_GATE}, the
     * third index is for the AC column. Used to obtain the dark signal for one AC row.
     */
    private final Map<Device, double[][]> darkSignalGatesLutMap;

    /**
     * Map indexed by {@link Device} only for error on dark signal. The second index of the double array is for the
     * {@link CCD_GATE}, the third index is for the AC column. Used to obtain the dark signal error for one AC row.
     */
    private final Map<Device, double[][]> darkSignalErrGatesLutMap;

    /** Map indexed again with CCD/STRIP/GATE for the dead column mask */
    private final Map<CcdLibSolutionKey, boolean[]> deadColLutMap;

    /** The {@link CcdHealthLibrary} for this handler */
    private final CcdHealthLibrary lib;

    /**
     * Loads the provided library, will iterate through the library to create LUTs for dead column mask, CRNU, dark signal and
     * dark signal error for all combinations of CCD, strip and gate.
     * 
     * @param ccdHealthLib
     *            the {@link CcdHealthLibrary} for which the LUTs are to be created.
     */
    public CcdHealthLibraryHandler( CcdHealthLibrary ccdHealthLib ) {

        // The library is kept only to report its solutionId in lookup errors and through getLib;
        // all values come from the maps built below.
        this.lib = ccdHealthLib;

        // Initialisation of the Map
        this.crnuLutMap = new HashMap<CcdLibSolutionKey, double[]>();
        this.darkSignalGatesLutMap = new EnumMap<Device, double[][]>( Device.class );
        this.darkSignalErrGatesLutMap = new EnumMap<Device, double[][]>( Device.class );
        this.deadColLutMap = new HashMap<CcdLibSolutionKey, boolean[]>();

        // Load all CcdHealthDt rows
        CcdHealthDt[] ccdHealthRecords = ccdHealthLib.getCcdHealthRecords();
        // Records are stored as they come with no duplicate check, so a later record with the same
        // row, strip and gate replaces the arrays of an earlier one.
        for( CcdHealthDt ccdHealthDt : ccdHealthRecords ) {
            CCD_ROW ccdRow = CCD_ROW.getCcdRow( ccdHealthDt.getCcdRow() );
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip( ccdHealthDt.getCcdStrip() );
            CCD_GATE ccdGate = CCD_GATE.getCcdGate( ccdHealthDt.getGate() );

            // Load the LUTs for this record
            {
                // CRNU and dead column arrays are keyed by the full row/strip/gate triple, while
                // the dark signal arrays below are grouped per device and indexed by gate.
                CcdLibSolutionKey key = new CcdLibSolutionKey( ccdRow, ccdStrip, ccdGate );

                // The arrays are stored by reference, not copied, so changes made by callers to
                // returned arrays reach every later lookup.
                double[] crnu = ccdHealthDt.getCrnu();
                double[] darkSignal = ccdHealthDt.getDarkSignal();
                double[] darkSignalErr = ccdHealthDt.getDarkSignalErr();
                boolean[] deadLut = ccdHealthDt.getDeadLut();

                // Add records to LUTs
                crnuLutMap.put( key, crnu );
                deadColLutMap.put( key, deadLut );

                Device dev = Device.of( ccdRow, ccdStrip );
                // Create the arrays the first time
                double[][] dsByGateAndAc = darkSignalGatesLutMap.get( dev );
                double[][] dsErrByGateAndAc = darkSignalErrGatesLutMap.get( dev );

                // Both dark signal tables are created together, so a missing dark signal table for
                // a device also means the error table is missing.
                if( dsByGateAndAc == null ) {
                    // Dark signal
                    dsByGateAndAc = new double[CCD_GATE.values().length][];
                    darkSignalGatesLutMap.put( dev, dsByGateAndAc );

                    // Dark signal Err
                    dsErrByGateAndAc = new double[CCD_GATE.values().length][];
                    darkSignalErrGatesLutMap.put( dev, dsErrByGateAndAc );
                }

                // The gate number is used directly as the array index, so it must lie in 0 to
                // CCD_GATE.values().length - 1.
                dsByGateAndAc[ccdGate.getGateNumber()] = darkSignal;
                dsErrByGateAndAc[ccdGate.getGateNumber()] = darkSignalErr;
            }
        }

    }

    /**
     * Checks whether the AC pixel is dead in the {@link CcdHealthLibrary}. For SM and AF1 strips the AC column is halved
     * before the lookup.
     * 
     * @param key
     * @param acColumn
     * @return True if the pixel is dead, false otherwise.
     * @throws GaiaException
     */
    public boolean isDeadColumn( CcdLibSolutionKey key, int acColumn ) throws GaiaException {
        if( !deadColLutMap.containsKey( key ) ) {
            throw new GaiaException( "CcdHealthLibrary with solutionId " + lib.getSolutionId() + " does not contain a dead column map for " + key );
        }
        CCD_STRIP ccdStrip = key.getCcdStrip();
        // SM and AF1 arrays hold one entry per pair of AC columns, so the column is halved; for
        // example acColumn 1001 reads entry 500.
        if( ccdStrip.isSm() || ccdStrip.isAf1() ) {
            return deadColLutMap.get( key )[acColumn / 2];
        }
        return deadColLutMap.get( key )[acColumn];
    }

    /**
     * Returns the CRNU value in the {@link CcdHealthLibrary}. Takes into account the number of acColumns per strip.
     * 
     * @param key
     * @param acColumn
     * @return The crnu for this AC pixel
     * @throws GaiaException
     */
    public double getCRNU( CcdLibSolutionKey key, int acColumn ) throws GaiaException {
        if( !crnuLutMap.containsKey( key ) ) {
            throw new GaiaException( "CcdHealthLibrary with solutionId " + lib.getSolutionId() + " does not contain a CRNU map for " + key );
        }
        CCD_STRIP ccdStrip = key.getCcdStrip();
        // Same halving as in isDeadColumn: on SM and AF1 strips columns 2k and 2k+1 share CRNU
        // entry k.
        if( ccdStrip.isSm() || ccdStrip.isAf1() ) {
            return crnuLutMap.get( key )[acColumn / 2];
        }
        return crnuLutMap.get( key )[acColumn];
    }

    /**
     * Gets the dark signal from the provided {@link CcdHealthLibrary} for the given key and AC column.
     * 
     * @param key
     * @param acColumn
     * @return The dark signal value for the provided key and ac column
     * @throws GaiaException
     */
    public double getDarkSignal( CcdLibSolutionKey key, int acColumn ) throws GaiaException {
        // A missing device raises GaiaException here, but a gate with no record gives a null array
        // and a NullPointerException below.
        double[] darkSignalByAcSample = getDarkSignal( key );
        CCD_STRIP ccdStrip = key.getCcdStrip();
        if( ccdStrip.isSm() || ccdStrip.isAf1() ) {
            return darkSignalByAcSample[acColumn / 2];
        }
        return darkSignalByAcSample[acColumn];
    }

    /**
     * @return the {@link CcdHealthLibrary} for this handler.
     */
    public CcdHealthLibrary getLib() {
        return lib;
    }

    /**
     * Gets the dark signal for the provided solution key from the per-device array structure.
     * 
     * @param key
     * @return The dark signal according to the provided solution key.
     * @throws GaiaException
     */
    public double[] getDarkSignal( CcdLibSolutionKey key ) throws GaiaException {
        // Throws if the device is absent; returns null if the device is present but this gate had
        // no record.
        double[] darkSignalByAc = getDarkSignalByGateAndAC( key.getCcdRow(), key.getCcdStrip() )[key.getCcdGate().getGateNumber()];
        return darkSignalByAc;
    }

    /**
     * Convenience method to get the dark signal per gate and AC. However, it will be more efficient to obtain just the dark
     * signal itself using {@link #getDarkSignal(CcdLibSolutionKey)} unless you need all of the array.
     * 
     * @param ccdRow
     * @param ccdStrip
     * @return The dark signal as a double[][], where the first array index is the gate number and the second index is for the AC
     *         column number.
     * @throws GaiaException
     *             if the provided ccdRow and ccdStrip combination cannot be found in the library.
     */
    public double[][] getDarkSignalByGateAndAC( CCD_ROW ccdRow, CCD_STRIP ccdStrip ) throws GaiaException {
        double[][] darkSignalByGateAndAC = darkSignalGatesLutMap.get( Device.of( ccdRow, ccdStrip ) );
        if( darkSignalByGateAndAC == null ) {
            throw new GaiaException(
                    "CcdHealthLibrary with solutionId " + lib.getSolutionId() + " does not contain a dark signal map for " + ccdRow + " " + ccdStrip.getLeftName() );
        }
        return darkSignalByGateAndAC;
    }

    /**
     * Same as {@link #getDarkSignalByGateAndAC(CCD_ROW, CCD_STRIP)}, but for the dark signal error.
     * 
     * @param ccdRow
     * @param ccdStrip
     * @return The dark signal error as a double[][], where the array index is respectively the gate number and AC column number.
     * @throws GaiaException
     *             If the provided ccdRow and ccdStrip combination cannot be found in the library.
     */
    public double[][] getDarkSignalErrByGateAndAC( CCD_ROW ccdRow, CCD_STRIP ccdStrip ) throws GaiaException {
        double[][] darkSignalErrByGateAndAC = darkSignalErrGatesLutMap.get( Device.of( ccdRow, ccdStrip ) );
        if( darkSignalErrByGateAndAC == null ) {
            throw new GaiaException( "CcdHealthLibrary with solutionId " + lib.getSolutionId() + " does not contain a dark signal error map for " + ccdRow
                    + " " + ccdStrip.getLeftName() );
        }
        return darkSignalErrByGateAndAC;
    }

    /**
     * Returns the dead columns map for the provided {@link CcdLibSolutionKey}.
     * 
     * @param key
     * @return The dead columns map as a boolean for the provided {@link CcdLibSolutionKey}.
     * @throws GaiaException
     *             If the requested {@link CcdLibSolutionKey} is not in the library.
     */
    public boolean[] getDeadColumns( CcdLibSolutionKey key ) throws GaiaException {
        if( !deadColLutMap.containsKey( key ) ) {
            throw new GaiaException( "CcdHealthLibrary with solutionId " + lib.getSolutionId() + " does not contain a dead column map for " + key );
        }
        return deadColLutMap.get( key );
    }

}
