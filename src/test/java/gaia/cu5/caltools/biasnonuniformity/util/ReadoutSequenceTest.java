package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.dm.DeviceReadConstants;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The serial readout sequence of a device and TDI line (ReadoutSequenceUtils) agrees with the sample timings
 * of ReadoutReconstructorImpl and fills exactly one TDI period.
 */
public class ReadoutSequenceTest extends CalibrationToolsTestCase {

    /**
     * This is the length of one TDI period in master-clock periods, which every AF/XP sequence
     * must sum to.
     */
    private static final int TDI_PERIOD_TMC = BasicParam.Satellite.CCD_TDIPERIOD_MASTERCLOCKPERIOD;

    /** TMC before the sequence's first entry starts: the null-area readout less the post-scan wait of pixel 0. */
    private static final int SEQUENCE_ORIGIN_TMC = 1896 - 1032;

    @Test
    public void testAfSequenceMatchesReconstructedTimings() throws GaiaException {
        // Prescans, then windows of binning 1, 12 and 2; the last two start after glitch freezes.
        final List<Command> commands = new ArrayList<Command>(BiasNonUniformityUtils.getPrescans(CCD_STRIP.AF2));
        // The windows cover AC 100-105 (binning 1), 400 and 412 (binning 12), 1500-1508 (binning
        // 2) and 1900-1911 (binning 1).
        addWindow(commands, 100, 1, 6);
        addWindow(commands, 400, 12, 2);
        addWindow(commands, 1500, 2, 5);
        addWindow(commands, 1900, 1, 12);

        final DeviceReadConstants constants = new DeviceReadConstants(CCD_ROW.ROW1, CCD_STRIP.AF2);
        final List<Integer> sequence = ReadoutSequenceUtils.getReadoutSequence(commands, constants);

        // The dwells of one line must add up to exactly one TDI period.
        Assert.assertEquals(TDI_PERIOD_TMC, sum(sequence, sequence.size()));
        // One sampled pixel per command, the rest of the available samples as blank post-scan samples.
        int sampled = 0;
        for (int dwell : sequence) {
            // A sampled dwell is 2 + tSample plus a whole number of freezes, as the blank-sample
            // check in the SM/XP test also shows. Other dwells are counted out by the modulus.
            if ((dwell - 2) % constants.getTFreeze() == constants.getTSample()) {
                sampled++;
            }
        }
        // The commands' samples plus the blank post-scan samples must use up every available
        // sample.
        Assert.assertEquals(constants.getNumSamplesAvailable(), sampled);

        // Each command's sample ends when the reconstructor (no braking samples) says it does.
        final ReadoutReconstructor reconstructor = new ReadoutReconstructorImpl(INSTRUMENT.AF, CCD_STRIP.AF2, false,
            false);
        reconstructor.calculate(commands);
        final int[][] timings = reconstructor.getTimings();
        for (int i = 0; i < commands.size(); i++) {
            final Command c = commands.get(i);
            // The sequence has one entry per AC pixel from 0, so summing lastPixel + 1 entries
            // gives the end of the sample's last pixel. For example, binning 12 at AC 400 sums 412
            // entries.
            final int lastPixel = c.getSampleAcStart() + c.getSampleAcBinning() - 1;
            Assert.assertEquals("end of the sample at AC " + c.getSampleAcStart(), timings[1][i],
                SEQUENCE_ORIGIN_TMC + sum(sequence, lastPixel + 1));
        }
        // The sample after the first freeze waits for it.
        Assert.assertTrue(BiasNonUniformityUtils.isFreezeFlagSet(reconstructor.getFlags(false)[8]));
    }

    @Test
    public void testSequencesOfSmXpAndEmptyLines() throws GaiaException {
        // SM: one fixed sequence over two TDI periods, whatever the commands.
        final List<Command> smCommands = new ArrayList<Command>(BiasNonUniformityUtils.getPrescans(CCD_STRIP.SM1));
        final List<Integer> sm = ReadoutSequenceUtils.getReadoutSequence(smCommands,
            new DeviceReadConstants(CCD_ROW.ROW3, CCD_STRIP.SM1));
        // For SM the whole list is summed, and it spans two TDI periods rather than one.
        Assert.assertEquals(2 * TDI_PERIOD_TMC, sum(sm, sm.size()));
        // SM1 with prescans and SM2 with no commands give the same sequence, so neither the
        // commands nor the SM strip change it.
        Assert.assertEquals(sm, ReadoutSequenceUtils.getReadoutSequence(Collections.<Command> emptyList(),
            new DeviceReadConstants(CCD_ROW.ROW3, CCD_STRIP.SM2)));

        // A line without commands is read as blank samples and still fills the TDI period (BP and AF).
        for (CCD_STRIP strip : new CCD_STRIP[] { CCD_STRIP.BP, CCD_STRIP.AF7 }) {
            final DeviceReadConstants constants = new DeviceReadConstants(CCD_ROW.ROW3, strip);
            final List<Integer> empty = ReadoutSequenceUtils.getReadoutSequence(new ArrayList<Command>(), constants);
            Assert.assertEquals(strip.toString(), TDI_PERIOD_TMC, sum(empty, empty.size()));
            // A pixel in a command-free line dwells exactly 2 + tSample, with no freeze.
            Assert.assertEquals(2 + constants.getTSample(), empty.get(1980).intValue());
        }
    }

    private static void addWindow(List<Command> commands, int acStart, int binning, int samples) {
        for (int k = 0; k < samples; k++) {
            final Command c = new Command();
            c.setSampleAcStart((short) (acStart + k * binning));
            c.setSampleAcBinning((byte) binning);
            c.setType(Command.CommandType.SOURCE);
            commands.add(c);
        }
    }

    /**
     * This sums the first n dwells; n = size gives the full line.
     */
    private static int sum(List<Integer> dwells, int n) {
        int total = 0;
        for (int i = 0; i < n; i++) {
            total += dwells.get(i);
        }
        return total;
    }
}
