package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu5.caltools.dm.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a data transfer object containing the raw readout measurement
 * of a given CCD sample, which can be corrected with a bias gradient value.
 *
 */
public class ReadoutMeasurement extends Command {

    private static final long serialVersionUID = -4569423139106209398L;

    /**
     * Holds one value per sample with the full appendSignal, or a single running sum with the
     * short one.
     */
    private final ArrayList<Double> signals;

    private final ArrayList<Long> transitIds;

    private final ArrayList<Integer> residuals;

    private final ArrayList<Integer> alIndex;

    private final ArrayList<Integer> acIndex;

    private final ArrayList<Long> alTime;

    /**
     * Divisor in getSignal; counts every append in either mode, even when signals holds only one
     * sum.
     */
    private int numOfSignalsAppended;

    /**
     * Construct an empty ReadoutMeasurement object with the given AC binning
     * and AC start
     * 
     * @param binningAc
     * @param acPosition
     */
    public ReadoutMeasurement(byte binningAc, short acPosition) {
        this.sampleAcBinning = binningAc;
        this.sampleAcStart = acPosition;
        // Initial capacity of one, since many measurements hold a single sample; getSignal trims
        // the lists later.
        this.signals = new ArrayList<>(1);
        this.transitIds = new ArrayList<>(1);
        this.residuals = new ArrayList<>(1);
        this.alIndex = new ArrayList<>(1);
        this.acIndex = new ArrayList<>(1);
        this.alTime = new ArrayList<>(1);
    }

    public void appendSignal(double value, long alTimeInput, int alIndexInput, int acIndexInput, long transitId,
            int residual) {
        this.signals.add(value);
        this.alIndex.add(alIndexInput);
        this.acIndex.add(acIndexInput);
        this.transitIds.add(transitId);
        this.residuals.add(residual);
        // The first appended AL time sets the command TDI index; later appends leave it unchanged.
        if (this.alTime.isEmpty()) {
            this.setCommandTdiIndex(alTimeInput);
        }
        this.alTime.add(alTimeInput);
        this.numOfSignalsAppended++;
    }

    /**
     * A faster way to append a signal and assuming that this method is called
     * for sequential samples joined in one there is no need to set auxiliary
     * values.
     * 
     * @param value
     * @param alTimeInput
     */
    public void appendSignal(double value, long alTimeInput) {
        // Samples are summed into element 0 rather than stored one by one; alIndex, acIndex,
        // transitIds and residuals stay empty.
        if (this.signals.isEmpty()) {
            this.signals.add(value);
        } else {
            this.signals.set(0, this.signals.get(0) + value);
        }
        if (this.alTime.isEmpty()) {
            this.alTime.add(alTimeInput);
            this.setCommandTdiIndex(alTimeInput);
        }
        this.numOfSignalsAppended++;
    }

    public float getSignal() {
        // Mean over all appends, for example 2.0 and 4.0 give 6.0 / 2 = 3.0 in either mode; with
        // no appends the result is NaN.
        double sum = 0;
        for (final Double eachSignal : this.signals) {
            sum = sum + eachSignal;
        }
        // Trimming frees spare list capacity, so later appends have to grow the lists again.
        this.signals.trimToSize();
        this.alIndex.trimToSize();
        this.acIndex.trimToSize();
        this.transitIds.trimToSize();
        this.residuals.trimToSize();
        this.alTime.trimToSize();
        return (float) (sum / this.numOfSignalsAppended);
    }

    public List<Double> getSignals() {
        return this.signals;
    }

    public List<Long> getTransitIds() {
        return this.transitIds;
    }

    public List<Integer> getResiduals() {
        return this.residuals;
    }

    public List<Integer> getAlIndexes() {
        return this.alIndex;
    }

    public List<Integer> getAcIndexes() {
        return this.acIndex;
    }

    public List<Long> getAlTimes() {
        return this.alTime;
    }

    public int getNumberOfConsolidatedMeasurements() {
        return this.numOfSignalsAppended;
    }

}
