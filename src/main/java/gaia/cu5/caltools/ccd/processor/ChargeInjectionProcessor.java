package gaia.cu5.caltools.ccd.processor;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cu3.idt.raw.dm.ChargeInjection;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.ccd.util.NonNominalCiParamFilter;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Processor that examines a predefined set of {@link ChargeInjection}s and
 * generates an output file which contains a list of groups of
 * injection-event time ranges.
 * 
 */
public class ChargeInjectionProcessor {

    /** Logging facility */
    protected final static Logger LOGGER = LoggerFactory.getLogger(ChargeInjectionProcessor.class
            .getCanonicalName());

    /**
     * Set by setCcdRow; add rejects injections from any other row, so one row is processed at a
     * time.
     */
    private CCD_ROW currentCcdRow;

    private final NonNominalCiParamFilter nonNominalCiParamFilter;

    /**
     * Injection period in TDI1 lines used to compute the injection phase of
     * AF strips.
     */
    private static final short AF_INJ_PERIOD_TDI1 = 2000;

    /**
     * Injection period in TDI1 lines used for XP strips.
     */
    private static final short XP_INJ_PERIOD_TDI1 = 5000;

    /**
     * Delay between injection start time and time recorded in
     * {@link ChargeInjection}.
     */
    private static final short STAMP_DELAY_TDI1 = 4501;

    /**
     * Map from device to list of range starts
     */
    private final TreeMap<Device, List<Long>> rangeStartsByDev = new TreeMap<Device, List<Long>>();

    /**
     * Map from device to list of corresponding range ends
     */
    private final TreeMap<Device, List<Long>> rangeEndsByDev = new TreeMap<Device, List<Long>>();

    /**
     * Array storing the expected injection phase for each AF/XP strip (indexed
     * by strip number relative to AF1), or {@link Short#MIN_VALUE} if not
     * initialized.
     */
    private final short[] currentPhaseByAfXpIndex = new short[11];

    /**
     * Holds the time of the last processed injection recorded on a given CCD
     * strip for each CCD row.
     */
    private final Map<CCD_ROW, long[]> prevCITimeByAfXpIndexByRow = new TreeMap<>();

    /**
     * Array of longs, indexed by CCD strip, storing the time of the last
     * injection relevant for CU5 processing ({@value Long#MIN_VALUE} if none).
     */
    private long[] prevCITimeByAfXpIndex;

    private final CdbDataManager cdbManager;

    /**
     * Constructor which initializes the map that will be used to filter out non
     * relevant CI params.
     * 
     * @throws GaiaException
     */
    public ChargeInjectionProcessor() throws GaiaException {
        this.cdbManager = GaiaFactory.getCdbDataManager();
        List<CiParam> ciParams = new ArrayList<CiParam>();
        for (CCD_ROW ccdRow : CCD_ROW.values()) {
            // Gathers CI parameters of every CCD row from revolution 300 onwards, so the filter
            // covers any row passed to setCcdRow.
            ciParams.addAll(this.cdbManager.getVpuParameter(CiParam.class, ccdRow, TimeUtil.getApproxObmtNsFromRev(300), Long.MAX_VALUE));
        }
        this.nonNominalCiParamFilter = new NonNominalCiParamFilter(ciParams);
    }

    /**
     * Must be called before adding any {@link ChargeInjection}s.
     * 
     * @param ccdRow
     */
    public void setCcdRow(CCD_ROW ccdRow) {
        this.currentCcdRow = ccdRow;

        // Phases and last times are per row: switching rows resets them, while the finished row's
        // last times stay in prevCITimeByAfXpIndexByRow for writeOutputFile.
        Arrays.fill(this.currentPhaseByAfXpIndex, Short.MIN_VALUE);

        this.prevCITimeByAfXpIndex = new long[11];
        Arrays.fill(this.prevCITimeByAfXpIndex, Long.MIN_VALUE);
        this.prevCITimeByAfXpIndexByRow.put(ccdRow, this.prevCITimeByAfXpIndex);
    }

    /**
     * Adds the injection times of the given {@link ChargeInjection} to the
     * ranges of its device.
     * 
     * @param ci
     * @throws GaiaException
     */
    public void add(ChargeInjection ci) throws GaiaException {
        CCD_ROW ccdRow = CCD_ROW.getCcdRow(ci.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(ci.getCcdStrip());
        Device dev = Device.of(ccdRow, ccdStrip);
        // Zero for AF1; the same index is used for both prevCITimeByAfXpIndex and
        // currentPhaseByAfXpIndex, which hold 11 entries, so only strips up to AF1+10 fit.
        int afXpIndex = ccdStrip.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();
        int injPeriodTdi =  ccdStrip.isAf() ? AF_INJ_PERIOD_TDI1 : XP_INJ_PERIOD_TDI1;

        if (this.currentCcdRow == null) {
            throw new GaiaException("The current CCD row has not been set");
        }
        if (ccdRow != this.currentCcdRow) {
            throw new GaiaException("Supplied ChargeInjection is from " + ccdRow
                    + " rather than expected " + this.currentCcdRow);
        }

        // Only keep AF and XP strips.
        if (!ccdStrip.isAf() && !ccdStrip.isXp()) {
            return;
        }

        List<Long> rangeStarts = this.rangeStartsByDev.get(dev);
        if (rangeStarts == null) {
            rangeStarts = new ArrayList<Long>();
            this.rangeStartsByDev.put(dev, rangeStarts);
        }

        List<Long> rangeEnds = this.rangeEndsByDev.get(dev);
        if (rangeEnds == null) {
            rangeEnds = new ArrayList<Long>();
            this.rangeEndsByDev.put(dev, rangeEnds);
        }

        long[] ciTimes = ci.getCiTimes();
        for (long ciTime : ciTimes) {
            // Shifts the stamped time forward by STAMP_DELAY_TDI1 lines to get the actual
            // injection time, then converts it to whole TDI1 lines by truncating division.
            long corCiTimeNs = ciTime + STAMP_DELAY_TDI1 * TimeUtil.TDI_TO_NANOSEC;
            long corCiTimeTdi1 = corCiTimeNs / TimeUtil.TDI_TO_NANOSEC;

            // Times must rise strictly per strip within the current row; an equal or earlier time
            // aborts the whole call, leaving ranges already added for earlier times of this
            // injection in place.
            if ((this.prevCITimeByAfXpIndex[afXpIndex] != Long.MIN_VALUE)
                    && (corCiTimeTdi1 <= this.prevCITimeByAfXpIndex[afXpIndex])) {
                throw new GaiaException("Injection time (" + corCiTimeTdi1
                        + " TDI1) is not in strict ascending OBMT order --> prev = "
                        + this.prevCITimeByAfXpIndex[afXpIndex]);
            }

            boolean regularCiParam = this.nonNominalCiParamFilter.isRegularCiParam(ccdRow, ccdStrip, corCiTimeNs);
            // TODO verify that the filter is working properly

            if (regularCiParam) {
                // Important to use long modulo here:
                short phase = (short)(corCiTimeTdi1 % injPeriodTdi);

                // The first regular injection on a strip opens a range, so the phase check below
                // never fires for it.
                if (this.prevCITimeByAfXpIndex[afXpIndex] == Long.MIN_VALUE) {
                    // First phase, initialize this range:
                    rangeStarts.add(corCiTimeTdi1);
                    this.currentPhaseByAfXpIndex[afXpIndex] = phase;
                    this.prevCITimeByAfXpIndex[afXpIndex] = corCiTimeTdi1;
                }

                // If the phase has changed, must finish the old range and start
                // a new one:
                if (phase != this.currentPhaseByAfXpIndex[afXpIndex]) {
                    LOGGER.info("Trigger " + ccdRow + " " + ccdStrip.getLeftName() + " Old phase = "
                            + this.currentPhaseByAfXpIndex[afXpIndex] + " New = " + phase
                            + " Closing range [" + rangeStarts.get(rangeStarts.size() - 1) + " --> "
                            + this.prevCITimeByAfXpIndex[afXpIndex] + "]");
                    // The previous regular injection closes the old range, so a range ends on its
                    // last matching-phase injection, not on the one that broke it.
                    rangeEnds.add(this.prevCITimeByAfXpIndex[afXpIndex]);
                    rangeStarts.add(corCiTimeTdi1);
                    this.currentPhaseByAfXpIndex[afXpIndex] = phase;
                }

                // Non-regular injections never update this time, so they neither open nor close
                // ranges.
                this.prevCITimeByAfXpIndex[afXpIndex] = corCiTimeTdi1;
            }
        }
    }

    /**
     * Writes the injection ranges of this class to the given file, one line
     * per range.
     * 
     * @param outputFile
     *            file in which results are written
     */
    public void writeOutputFile(File outputFile) throws FileNotFoundException {

        // Creates the parent directories of outputFile if needed.
        File parentDir = outputFile.getParentFile();
        // getParentFile is null for a bare file name, which is written to the working directory.
        if (parentDir != null) {
            parentDir.mkdirs();
        }

        PrintStream ps = new PrintStream(outputFile);

        ps.println("# ccdRow ccdStrip firstInjTdi1 lastInjTdi1");

        for (Map.Entry<Device, List<Long>> devEntry : rangeStartsByDev.entrySet()) {
            Device dev = devEntry.getKey();
            CCD_ROW ccdRow = dev.getCcdRow();
            CCD_STRIP ccdStrip = dev.getCcdStrip();
            List<Long> rangeStarts = devEntry.getValue();

            // Each open range is closed here with the strip's last regular injection time, so
            // every start gets a matching end; calling this method twice appends a second end and
            // shifts the pairing.
            List<Long> rangeEnds = rangeEndsByDev.get(dev);
            // First we close the last range left open:
            int afXpIndex = ccdStrip.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber();

            // Relies on setCcdRow having been called for this row; the map holds only rows that
            // were set.
            long finalInjTdi1 = this.prevCITimeByAfXpIndexByRow.get(ccdRow)[afXpIndex];
            rangeEnds.add(finalInjTdi1);

            LOGGER.info(dev + " rangeStartSize = " + rangeStarts.size() + " rangeEndSize = "
                    + rangeEnds.size());

            for (int rangeIdx = 0; rangeIdx < rangeStarts.size(); ++rangeIdx) {
                String line = ccdRow.getCcdRowNumber() + " " + ccdStrip.getCcdStripNumber() + " "
                        + rangeStarts.get(rangeIdx) + " " + rangeEnds.get(rangeIdx);
                LOGGER.info("\t" + line);
                ps.println(line);
            }

        }
        // Not reached if an earlier line throws, leaving the stream open.
        ps.close();
    }

}
