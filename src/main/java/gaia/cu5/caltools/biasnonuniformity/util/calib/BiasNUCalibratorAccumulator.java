package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.vpu.comparator.VpuComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BiasNUCalibratorAccumulator is used to accumulate samples from current chunk
 * of science transits data and pre-scan calibration data (if such exists)
 */
public class BiasNUCalibratorAccumulator {

    /**
     * Logger
     */
    private final Logger logger = LoggerFactory.getLogger( BiasNUCalibratorAccumulator.class );
    
    /**
     * Map containing ReadoutMeasurement objects
     */
    private final Map<StripAlBinKey, Map<Integer, Map<Short, ReadoutMeasurement>>> readoutsMap;

    /**
     * Readout reconstructors keyed by (strip, RVS low resolution mode flag)
     */
    private final Map<MultiKey, ReadoutReconstructor> readoutReconstructorMap = new HashMap<MultiKey, ReadoutReconstructor>();
    
    /**
     * Constructor. Initialises internal data structure.
     */
    public BiasNUCalibratorAccumulator() {
        // The map goes from strip and AL binning to sequence id, then to AC position, then to one
        // measurement.
        readoutsMap = new HashMap<StripAlBinKey, Map<Integer, Map<Short, ReadoutMeasurement>>>();
    }
    
    /**
     * Appends sample to the readout measurement
     * 
     * @param transitId
     *            Current transit Id
     * @param refTime
     *            Reference time of an observation
     * @param tObs
     *            Start time of an observation
     * @param alIndex
     *            Along scan sample index
     * @param acIndex
     *            Across scan sample index
     * @param sampleFreeOfBias
     *            Sample value with the bias removed
     * @param measurement
     *            Readout measurement
     */
    public void appendSampleToReadoutMeasurement( long transitId, int refTime, Long tObs, int alIndex, int acIndex,
            double sampleFreeOfBias, ReadoutMeasurement measurement ) {
        // Detailed signal data is only kept when TRACE logging is on, to save memory in normal
        // runs.
        if ( logger.isTraceEnabled() ) {
            // Append more detailed info only if log-level is set to TRACE
            measurement.appendSignal( sampleFreeOfBias, tObs + alIndex, alIndex, acIndex, transitId, refTime );
        } else {
            // The time of each sample is the observation start plus its AL index; tObs is unboxed,
            // so a null value throws.
            measurement.appendSignal( sampleFreeOfBias, tObs + alIndex );
        }
    }

    /**
     * Returns all related readout measurements for given StripAlBinKey and given sequence Id
     * 
     * @param stripAlBinKey
     *            StripAlBinKey
     * @param sequenceId
     *            Sequence Id
     * @return List of readout measurements.
     */
    public ArrayList<ReadoutMeasurement> getReadoutMeasurements( StripAlBinKey stripAlBinKey,
            Integer sequenceId ) {

        ArrayList<ReadoutMeasurement> listOfMeasurements = new ArrayList<ReadoutMeasurement>();

        List<ReadoutMeasurement> prescans = BiasNonUniformityUtils.getPrescans( stripAlBinKey.getCcdStrip() );
        listOfMeasurements.addAll( prescans );
        // This get() chain assumes the key and sequence id were filled before through
        // getSourceReadoutMeasurement; if not, it throws a NullPointerException.
        listOfMeasurements.addAll( readoutsMap.get( stripAlBinKey ).get( sequenceId ).values() );

        // Reduces capacity of ArrayList to its size. Minimize storage of an ArrayList instance.
        listOfMeasurements.trimToSize();

        // Sort a collection of ReadoutMeasurement.
        Collections.sort( listOfMeasurements, VpuComparators.COMMAND_COMPARATOR_INCR_ACPOS );

        // Prescans and sources are merged and sorted by increasing AC position, so callers get one
        // ordered list.
        return listOfMeasurements;
    }

    /**
     * Returns the source for this stripAlBinKey and this sequence Id
     * 
     * @param ccdStrip
     *            CCD strip
     * @param binAl
     *            Bin al
     * @param binAc
     *            Bin ac
     * @param seqId
     *            Current Sequence Id
     * @param finalAcPos
     *            Across Scan Position
     * @return source for this stripAlBinKey and this sequence Id and the current acPos.
     */
    public ReadoutMeasurement getSourceReadoutMeasurement( CCD_STRIP ccdStrip, byte binAl, byte binAc, Integer seqId,
            short finalAcPos ) {

        // The key is built from strip and AL binning only; AC binning is stored in the measurement
        // and not in the key.
        StripAlBinKey stripAlBinKey = new StripAlBinKey( ccdStrip, binAl );
        Map<Integer, Map<Short, ReadoutMeasurement>> mapBySeqId = readoutsMap.get( stripAlBinKey );
        if ( mapBySeqId == null ) {

            // TreeMap keeps the entries ordered by sequence Id
            mapBySeqId = new TreeMap<Integer, Map<Short, ReadoutMeasurement>>();

            readoutsMap.put( stripAlBinKey, mapBySeqId );
        }

        Map<Short, ReadoutMeasurement> mapByAc = mapBySeqId.get( seqId );
        if ( mapByAc == null ) {

            // TreeMap keeps the entries ordered by AC position
            mapByAc = new TreeMap<Short, ReadoutMeasurement>();
            mapBySeqId.put( seqId, mapByAc );
        }

        // For each (key, sequence, AC position) there is one measurement, made lazily and typed as
        // SOURCE, so repeated calls append to the same object.
        ReadoutMeasurement measurement = mapByAc.get( finalAcPos );
        if ( measurement == null ) {
            measurement = new ReadoutMeasurement( binAc, finalAcPos );
            measurement.setType( Command.CommandType.SOURCE );
            mapByAc.put( finalAcPos, measurement );
        }

        return measurement;
    }

    /**
     * Returns the ReadoutReconstructor for a strip
     * 
     * @param ccdRow
     *            ccd row
     * @param ccdStrip
     *            ccd strip
     * @param binAl
     *            Bin al
     * @return ReadoutReconstructor
     */
    public ReadoutReconstructor getReadoutRec( CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte binAl ) {

        INSTRUMENT instrument = ccdStrip.getInstrument( ccdRow );
        // The reconstructor is cached per strip and mode flag, not per AL binning, so two binnings
        // with the same flag share one instance.
        boolean isRVSLR = BiasNonUniformityUtils.getModeFlag( instrument, binAl );

        MultiKey readoutReconstructorMapKey = new MultiKey( ccdStrip, isRVSLR );
        if ( !readoutReconstructorMap.containsKey( readoutReconstructorMapKey ) ) {
            ReadoutReconstructor readoutRec = new ReadoutReconstructorImpl( instrument, ccdStrip, isRVSLR );
            readoutReconstructorMap.put( readoutReconstructorMapKey, readoutRec );
        }

        ReadoutReconstructor readoutReconstructor = readoutReconstructorMap.get( readoutReconstructorMapKey );

        return readoutReconstructor;
    }

    /**
     * Clear all readout Measurements
     */
    public void clearReadoutMeasurementsMap() {

        // The inner maps are cleared before the outer map, so collections already handed out
        // through getCalibrators are emptied as well.
        for ( Map<Integer, Map<Short, ReadoutMeasurement>> entry : readoutsMap.values() ) {
            for ( Map<Short, ReadoutMeasurement> map : entry.values() ) {
                map.clear();
            }
            entry.clear();
        }
        readoutsMap.clear();
    }

    /**
     * Returns readout measurements map
     * 
     * @return Measurements map
     */
    public Map<StripAlBinKey, Map<Integer, Map<Short, ReadoutMeasurement>>> getCalibrators() {
        // The live internal map is returned, so changes by the caller act on the accumulator.
        return readoutsMap;
    }

}
