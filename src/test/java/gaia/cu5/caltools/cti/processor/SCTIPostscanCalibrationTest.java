package gaia.cu5.caltools.cti.processor;

import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dm.SifPemObservation;
import gaia.cu1.mdb.cu1.calteamdownlink.sifprocessing.dmimpl.SifPemObservationImpl;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.Cdm03ParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.DeviceSerialCdmParametersImpl;
import gaia.cu1.mdb.cu3.idu.cti.dmimpl.SerialCdmParameterLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.biasnonuniformity.dm.DeviceReadConstants;
import gaia.cu5.caltools.biasnonuniformity.util.ReadoutSequenceUtils;
import gaia.cu5.caltools.ccd.util.LibraryUtil;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.cti.manager.SCTILibraryManagerPostscanFitImpl;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.cti.util.SerialCdmParameterLibraryValidator;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Serial CDM parameters calibrated from postscan calibration data. The test makes the six SIF
 * observations of one device (a GATE1 bias run and five injection levels) from a known CDM model:
 * bias with AC and AL structure, flat charge injection of 255 of every 455 lines, the serial trails
 * that the model leaves in the postscan, and read noise. The calibration must find that model again.
 */
public class SCTIPostscanCalibrationTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final CCD_STRIP STRIP = CCD_STRIP.AF1;

    /** AC layout: two prescan samples, image samples of BIN_AC pixels up to AC 1979, then 1-pixel postscan samples. */
    private static final int N_IMAGE = 10;
    private static final int BIN_AC = 10;
    /**
     * One sample per slot: 2 prescan, N_IMAGE image, and the rest 1-pixel postscan samples.
     */
    private static final int N_AC = gaia.cu5.caltools.biasnonuniformity.util.Constants.getMaxNumSamples(STRIP);
    /**
     * Every 455-line period starts with 255 injected lines; 20 periods follow the CMD_START lines
     * before the first command.
     */
    private static final int PERIOD = 455;
    private static final int CI_LINES = 255;
    private static final int N_PERIODS = 20;
    private static final int CMD_START = 100;
    private static final int CMD_TO_DATA_DELAY = 49;

    @Test
    public void testCalibrationFindsTheModelOfTheData() throws GaiaException {
        long startObmt = TimeUtil.getApproxObmtNsFromRev(1000.0);
        DeviceSerialCdmParameters truth = cdm(0.45, new double[] { 0.8, 0.6 }, new double[] { 6e-8, 2.5e-7 },
                new double[] { 4e5, 1.2e6 });

        // The gain is read at startObmt and used both to make the ADU and, by the processor, to
        // read them back.
        double gain = GaiaFactory.getCdbDataManager().getFpaGain(ROW, STRIP, startObmt); // ADU per e-
        double noiseE = 6.5;
        double[] levels = { 2000, 5000, 12000, 30000, 70000 };
        // A fixed seed keeps the noise, and so the fit and its errors, the same on every run.
        Random rng = new Random(7);

        List<SifPemObservation> spos = new ArrayList<>();
        // Order 0 with a null line: a bias-only run that takes the first time slot.
        spos.add(observation(CCD_GATE.GATE1, 0, null, gain, noiseE, rng, startObmt));
        for (int k = 0; k < levels.length; k++) {
            double[] line = injectedLine(truth, levels[k]);
            // Orders 1 to 5 put each injection level in its own time slot after the bias run.
            spos.add(observation(CCD_GATE.GATE7, k + 1, line, gain, noiseE, rng, startObmt));
        }

        SCTIPostscanCalibrationProcessor processor = new SCTIPostscanCalibrationProcessor(startObmt);
        processor.processDevice(ROW, STRIP, spos);
        SerialCdmParameterLibrary lib = processor.getLibrary();

        Assert.assertEquals(ODCLibraryStatus.FITTED, lib.getLibraryStatus());
        Map<Device, DeviceSerialCdmParameters> byDev = SerialCdmParameterLibraryValidator
                .mapDeviceParams(lib.getDeviceParameters());
        DeviceSerialCdmParameters fit = byDev.get(Device.of(ROW, STRIP));

        // Every fitted value lies within 4 of its errors of the model that made the data; the errors are
        // small enough (below 20 %) for this to single out that model among the starting values.
        assertWithin(truth.getChargeVolumeCoeff()[0], fit.getChargeVolumeCoeff()[0], fit.getChargeVolumeCoeffError()[0]);
        Assert.assertEquals(truth.getCdmParameters().length, fit.getCdmParameters().length);
        for (int s = 0; s < truth.getCdmParameters().length; s++) {
            Cdm03Parameters t = truth.getCdmParameters()[s];
            Cdm03Parameters f = fit.getCdmParameters()[s];
            assertWithin(t.getTrapDensity()[0], f.getTrapDensity()[0], f.getTrapDensityError()[0]);
            assertWithin(t.getReleaseTimescale(), f.getReleaseTimescale(), f.getReleaseTimescaleError());
            assertWithin(t.getCaptureCrossSection(), f.getCaptureCrossSection(), f.getCaptureCrossSectionError());
        }
        // 5 injection levels, each with its postscan samples
        Assert.assertEquals(5 * (N_AC - 2 - N_IMAGE), fit.getNumberOfMeasurements());

        // SM1 and SM2 of the row take the AF1 solution
        for (CCD_STRIP sm : new CCD_STRIP[] { CCD_STRIP.SM1, CCD_STRIP.SM2 }) {
            // assertSame requires the SM devices to hold the very same array as AF1, not an equal
            // copy.
            Assert.assertSame(fit.getCdmParameters(), byDev.get(Device.of(ROW, sm)).getCdmParameters());
        }
        // The fitted devices pass every check of the validator; the library lacks the other devices.
        List<String> alarms = new SerialCdmParameterLibraryValidator(lib).getAlarms();
        // Minus 3 because only AF1, SM1 and SM2 of ROW1 are present.
        Assert.assertEquals(LibraryUtil.getSmAfXpDevices().size() - 3, alarms.size());
        for (String alarm : alarms) {
            Assert.assertTrue(alarm, alarm.startsWith("No DeviceSerialCdmParameters found"));
        }
    }

    /** A device needs its GATE1 bias run and five injection runs: other sets are refused. */
    @Test
    public void testIncompleteInputIsRefused() throws GaiaException {
        long startObmt = TimeUtil.getApproxObmtNsFromRev(1000.0);
        Random rng = new Random(1);
        double[] line = new double[N_AC];
        List<SifPemObservation> spos = new ArrayList<>();
        for (int k = 0; k < 5; k++) {
            spos.add(observation(CCD_GATE.GATE7, k, line, 0.25, 6.5, rng, startObmt));
        }
        SCTIPostscanCalibrationProcessor processor = new SCTIPostscanCalibrationProcessor(startObmt);
        // With five observations the count is checked first; after a sixth is added, the missing
        // GATE1 run is what gets refused.
        assertRefused(processor, spos, "Expected 6 SifPemObservations");
        spos.add(observation(CCD_GATE.GATE7, 5, line, 0.25, 6.5, rng, startObmt));
        assertRefused(processor, spos, "No GATE1 SifPemObservation");
    }

    private static void assertRefused(SCTIPostscanCalibrationProcessor processor, List<SifPemObservation> spos,
            String reason) {
        try {
            processor.processDevice(ROW, STRIP, spos);
            Assert.fail("accepted " + spos.size() + " observations");
        } catch (GaiaException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
        }
    }

    private static void assertWithin(double expected, double fitted, double error) {
        // This rule needs a positive expected value: the error must be positive and under 20 % of
        // it.
        Assert.assertTrue(error > 0 && error < 0.2 * expected);
        Assert.assertEquals(expected, fitted, 4 * error);
    }

    /** Device parameters of one or more trap species, all starting at column 0. */
    private static DeviceSerialCdmParameters cdm(double beta, double[] density, double[] tau, double[] sigma) {
        DeviceSerialCdmParameters dev = new DeviceSerialCdmParametersImpl();
        dev.setCcdRow(ROW.getCcdRowNumber());
        dev.setCcdStrip(STRIP.getCcdStripNumber());
        dev.setChargeVolumeCoeff(new double[] { beta });
        dev.setChargeVolumeCoeffError(new double[] { 0 });
        dev.setRetrapping(true);
        Cdm03Parameters[] species = new Cdm03Parameters[density.length];
        for (int s = 0; s < species.length; s++) {
            species[s] = new Cdm03ParametersImpl();
            // Start position 0: each species acts from the first column.
            species[s].setStartPositions(new short[] { 0 });
            species[s].setTrapDensity(new double[] { density[s] });
            species[s].setTrapDensityError(new double[] { 0 });
            species[s].setReleaseTimescale(tau[s]);
            species[s].setCaptureCrossSection(sigma[s]);
        }
        dev.setCdmParameters(species);
        return dev;
    }

    private static short[] acStarts() {
        short[] ac = new short[N_AC];
        // Two prescan samples, at AC 4 and 8, each binned over 4 pixels (see acBinnings).
        ac[0] = 4;
        ac[1] = 8;
        for (int i = 0; i < N_IMAGE; i++) {
            // With N_IMAGE 10 and BIN_AC 10: starts 1880, 1890, ... 1970, covering AC 1880 to 1979
            // without gaps.
            ac[2 + i] = (short) (1980 - (N_IMAGE - i) * BIN_AC);
        }
        for (int i = 2 + N_IMAGE; i < N_AC; i++) {
            // Postscan samples follow one pixel each: sample 12 at AC 1980, sample 13 at 1981, and
            // so on.
            ac[i] = (short) (1980 + i - 2 - N_IMAGE);
        }
        return ac;
    }

    private static byte[] acBinnings() {
        byte[] bin = new byte[N_AC];
        Arrays.fill(bin, (byte) 1);
        bin[0] = 4;
        bin[1] = 4;
        Arrays.fill(bin, 2, 2 + N_IMAGE, (byte) BIN_AC);
        return bin;
    }

    /**
     * Electrons read in each AC sample of a line injected with a flat level in every light-sensitive
     * column, after the serial register of the given CDM model has read it out.
     */
    private static double[] injectedLine(DeviceSerialCdmParameters truth, double level) throws GaiaException {
        short[] ac = acStarts();
        byte[] bin = acBinnings();
        List<Command> commands = new ArrayList<>();
        // The AC starts ascend, so the loop stops at the first postscan sample; only prescan and
        // image samples become commands.
        for (int i = 0; i < N_AC && ac[i] <= 1979; i++) {
            Command c = new Command();
            c.setSampleAcStart(ac[i]);
            c.setSampleAcBinning(bin[i]);
            commands.add(c);
        }
        List<Integer> seq = ReadoutSequenceUtils.getReadoutSequence(commands, new DeviceReadConstants(ROW, STRIP));

        SerialCdmParameterLibrary lib = new SerialCdmParameterLibraryImpl();
        lib.setDeviceParameters(new DeviceSerialCdmParameters[] { truth });
        // Validity from Long.MIN_VALUE to Long.MAX_VALUE makes the truth parameters apply at any
        // time.
        SCTILibraryManagerPostscanFitImpl register = new SCTILibraryManagerPostscanFitImpl(Long.MIN_VALUE,
                Long.MAX_VALUE, new SerialCdmParameterLibraryHandler(lib), Device.of(ROW, STRIP), seq);
        double[] in = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        // The prescan columns stay empty; every light-sensitive column holds the level.
        Arrays.fill(in, Constants.ACTIVE_PRESCAN_ELEMENTS, in.length, level);
        // Starts from an empty register with empty traps, so every level is modelled independently
        // of the others.
        register.reset(0);
        register.clockParallel(in);
        // Called for the readout it performs; its return value is not needed, and the per-step
        // reads are taken afterwards.
        register.lineChargesOut();
        double[] reads = register.getReadStepOutput();

        double[] samples = new double[N_AC];
        // Reads are indexed by AC position: e.g. the first image sample sums reads 1880 to 1889, a
        // postscan sample a single read.
        for (int i = 0; i < N_AC; i++) {
            for (int p = 0; p < bin[i]; p++) {
                samples[i] += reads[ac[i] + p];
            }
        }
        return samples;
    }

    /**
     * A SIF observation: bias of 1000 ADU with an AC pattern and a slow AL drift, read noise, and in
     * the lines that carry charge injection (a 49-line lag after the command) the given line of
     * electrons. A null line is a bias-only observation.
     */
    private static SifPemObservation observation(CCD_GATE gate, int order, double[] line, double gain, double noiseE,
            Random rng, long startObmt) {
        // 455 * 20 + 100 = 9200 AL lines.
        int nAl = PERIOD * N_PERIODS + CMD_START;
        boolean[] command = new boolean[nAl];
        int[][] raw = new int[nAl][N_AC];
        int firstDataLine = CMD_START - CMD_TO_DATA_DELAY;
        for (int i = 0; i < nAl; i++) {
            command[i] = i >= CMD_START && (i - CMD_START) % PERIOD < CI_LINES;
            boolean injected = line != null && i >= firstDataLine && (i - firstDataLine) % PERIOD < CI_LINES;
            // A drift of up to 3 ADU, one sine period over the whole observation.
            double alBias = 3.0 * Math.sin(2 * Math.PI * i / nAl);
            for (int j = 0; j < N_AC; j++) {
                double e = (injected ? line[j] : 0) + noiseE * rng.nextGaussian();
                // Bias of 1000 ADU plus an AC pattern of 0 to 3 ADU that repeats every 7 samples;
                // electrons become ADU through the gain.
                raw[i][j] = (int) Math.round(1000 + 0.5 * (j % 7) + alBias + e * gain);
            }
        }
        SifPemObservationImpl spo = new SifPemObservationImpl();
        spo.setCcdRow(ROW.getCcdRowNumber());
        spo.setSifContentDataTypeIndex(STRIP.getCcdStripNumber());
        // The long cast keeps the product in long; each order starts nAl TDI lines after the
        // previous one, so the runs never overlap.
        spo.setObmtFirstSample(startObmt + order * (long) nAl * TimeUtil.TDI_TO_NANOSEC);
        spo.setNAlSamples(nAl);
        spo.setNAcSamples(N_AC);
        // A single layout entry: every line uses the same AC sampling.
        spo.setAcCoordinates(new short[][] { acStarts() });
        spo.setAcBinning(new byte[][] { acBinnings() });
        spo.setGateCommand(new int[] { gate.getGateNumber() });
        spo.setChargeInjectionCommand(command);
        spo.setRawPemData(raw);
        return spo;
    }
}
