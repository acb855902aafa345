package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model03.BiasNUCalculatorModel03Impl;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.dm.Command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

/**
 * Computes bias non-uniformity offsets for one device with model 03; the calculator and
 * reconstructor are built once and reused for each TdiLine.
 */
public class BiasNuTdiLineOffsetProcessor<T extends DeviceParam> {

    private final BiasNUCalculatorModel03Impl biasNuCalculator;
    private final ReadoutReconstructor readoutReconstructor;
    private final INSTRUMENT instrument;
    private final CCD_ROW ccdRow;
    private final CCD_STRIP ccdStrip;
    private final boolean isRVSLR;
    private final T deviceParam;
    private final boolean computeErrors;

    /**
     * The device param must be a DeviceParam03, or the cast below throws ClassCastException.
     */
    public BiasNuTdiLineOffsetProcessor(
        final T dParam,
        boolean applyBrakesInternally,
        boolean wantErrors) {

        this.deviceParam = dParam;
        this.ccdRow = CCD_ROW.getCcdRow(this.deviceParam.getCcdRow());
        this.ccdStrip = CCD_STRIP.getCcdStrip(this.deviceParam.getCcdStrip());
        this.instrument = INSTRUMENT.getInstrument(this.ccdRow, this.ccdStrip);

        this.computeErrors = wantErrors;

        // check if AL binning is set to something higher than 1
        if (this.deviceParam.getBinningAl() > 1) {
            this.isRVSLR = true;
        } else {
            this.isRVSLR = false;
        }

        this.biasNuCalculator = new BiasNUCalculatorModel03Impl();
        this.biasNuCalculator.setDeviceParams((DeviceParam03) this.deviceParam);
        this.biasNuCalculator.setInstrument(this.instrument);
        this.biasNuCalculator.setModeFlag(this.isRVSLR);
        this.biasNuCalculator.setComputeErrors(this.computeErrors);

        this.readoutReconstructor = new ReadoutReconstructorImpl(
            this.instrument,
            this.ccdStrip,
            this.isRVSLR,
            applyBrakesInternally);
    }

    /**
     * Computes the Offsets at the respective AC positions
     * Expects mesurements from a single TdiLine
     * The passed list needs to be sorted by AcqTime
     * 
     * @param measurementsOnTdiLine passed in Acqtime order for a single TdiLine!
     * @return unmodifiable map from AC position to {offset, offset error}
     */
    public Map<Short, Double[]> getBiasNuOffsets(List<? extends Command> measurementsOnTdiLine) {

        // Must run first: the timings, flush counts, brakings and flags read below come from this
        // reconstruction.
        this.readoutReconstructor.calculate(measurementsOnTdiLine);

        // Commons arrays
        short[] acPos = BiasNonUniformityUtils.getAcPosFromMeasurements(measurementsOnTdiLine);
        byte[] binningAcArray = BiasNonUniformityUtils.getBinAcFromMeasurements(measurementsOnTdiLine);

        // model dependent arrays
        int[] tStarts = BiasNonUniformityUtils.getTStartFromTimings(this.readoutReconstructor.getTimings());
        // These arrays are taken as one entry per measurement, lined up with acPos; the loop below
        // indexes acPos by offset index.
        short[] nFlushes = this.readoutReconstructor.getNumFlushes(); // model 03
        byte[] brakingSamples = this.readoutReconstructor.getNumBrakings(); // model03
        byte[] flags = this.readoutReconstructor.getFlags(false);

        // set the arrays
        this.biasNuCalculator.setSequenceACBinnings(binningAcArray);// model03
        this.biasNuCalculator.setSequenceNFlushes(nFlushes); // model03
        this.biasNuCalculator.setSequenceTStarts(tStarts); // model03
        this.biasNuCalculator.setSequenceBrakingSamples(brakingSamples); // model03
        this.biasNuCalculator.setSequenceFlags(flags); // model03

        // start the calculations
        this.biasNuCalculator.invoke();

        // and get the results
        // calculated Offsets at the acPos
        double[] offsetValues = this.biasNuCalculator.getCalculatedOffsets();
        // Stays null unless errors were requested; the loop checks the same flag before reading
        // it.
        double[] offsetErrors = null;
        if (this.computeErrors) {
            offsetErrors = this.biasNuCalculator.getCalculatedOffsetErrors();
        }

        // include the offset for each AC position into a map and return it
        // use a linked hashmap to keep the insertion order of the AC
        // positions
        Map<Short, Double[]> offSetsMap = new LinkedHashMap<Short, Double[]>(offsetValues.length);

        for (int i = 0; i < offsetValues.length; i++) {
            if (this.computeErrors) {
                offSetsMap.put(
                    acPos[i],
                    new Double[] {
                        offsetValues[i],
                        offsetErrors[i] });
            } else {
                // With errors off, the error slot holds Double.MIN_VALUE, the smallest positive
                // double, not zero.
                offSetsMap.put(
                    acPos[i],
                    new Double[] {
                        offsetValues[i],
                        Double.MIN_VALUE }); // TODO use <= 0.
            }
        }

        // reset is used to reuse the nuCalculator object for
        // a new invocation of a TDILINE
        this.biasNuCalculator.reset();

        // return an unmodifiable map to prevent addition of new elements
        return UnmodifiableMap.decorate(offSetsMap);
    }

}
