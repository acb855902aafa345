/*
 * Runs one bias-and-IPD calibration chain on synthetic data for a single device. PreScan packets
 * carrying a linearly drifting bias plus noise go through PreScanDetermination into bias records.
 * Those records feed both BiasPrescanManager, which serves the bias, gain and noise at the
 * window's first TDI line, and BiasManager, which debiases a synthetic AF window built from a
 * Gaussian LSF. IPDImpl then fits AL location and flux to the resulting electrons. The served gain
 * and noise shape the synthetic window, and one LSF sampler both generates the star and models it
 * in the fit.
 */
import gaia.cu1.mdb.cu3.idt.raw.dm.PreScan;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.PreScanImpl;
import gaia.cu1.mdb.cu3.idu.dm.BiasRecordDt;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.determination.PreScanDetermination;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.elsf.algoimpl.ELSFGaussianSampler;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.dmimpl.ElsfSolutionKeyImpl;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.ipd.algoimpl.IPDImpl;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.Range;

/**
 * A pipeline's part on made-up input: prescan bias records from PreScan packets, the bias served
 * for a window, its samples debiased into electrons and the location and flux that the IPD
 * fits to them.
 */
public class CalibrationExample {

    /**
     * The device used throughout: for the packets, the window, the bias lookups and the LSF key.
     */
    static final CCD_ROW ROW = CCD_ROW.ROW5;
    static final CCD_STRIP STRIP = CCD_STRIP.AF2;
    /** AF1 time of the transit: revolution 1500 [ns]. */
    static final long AF1_OBMT = TimeUtil.getApproxObmtNsFromRev(1500);
    /**
     * Nanoseconds per second; every time here is in ns.
     */
    static final long SEC = 1_000_000_000L;

    /** The true bias [ADU]: 1000 ADU, rising 0.05 ADU a second. */
    static double bias(long ns) {
        // Worked values: at AF1_OBMT - 60 s the offset is 0 s, giving 1000 ADU. At AF1_OBMT it is
        // 60 s, so 1000 + 0.05 * 60 = 1003 ADU. At +60 s it is 1006 ADU.
        return 1000 + 0.05 * (ns - AF1_OBMT + 60 * SEC) / SEC;
    }

    public static void main(String[] args) throws Exception {
        // Properties are loaded before any calibration class below is used.
        PropertyLoader.load();
        PropertyLoader.load("conf/calibrationtools.properties", true);
        // The fixed seed makes the noise, and so every printed figure, repeat from run to run.
        Random noise = new Random(42);

        // A 30-line PreScan packet every 20 s over two minutes around the transit.
        List<PreScan> packets = new ArrayList<>();
        // Steps of 20 s from -60 s to +60 s inclusive give seven packets.
        for (long t = AF1_OBMT - 60 * SEC; t <= AF1_OBMT + 60 * SEC; t += 20 * SEC) {
            PreScanImpl ps = new PreScanImpl();
            ps.setCcdRow(ROW.getCcdRowNumber());
            ps.setCcdStrip(STRIP.getCcdStripNumber());
            ps.setTime(t);
            ps.setDuration((short) 29);
            ps.setSample1((short) 2);
            ps.setSample2((short) 8);
            // Sixty values per packet, each the true bias at the packet time plus Gaussian noise
            // of sigma 2 ADU, rounded to whole ADU.
            int[] data = new int[60];
            for (int k = 0; k < data.length; k++) {
                data[k] = (int) Math.round(bias(t) + 2.0 * noise.nextGaussian());
            }
            ps.setData(data);
            packets.add(ps);
        }
        // The job range reaches 61 s either side, so the packets at exactly ±60 s lie inside it.
        Range<Long> job = Range.of(AF1_OBMT - 61 * SEC, AF1_OBMT + 61 * SEC);
        List<BiasRecordDt> records = new PreScanDetermination(packets, job).getBiasRecords();
        System.out.println("A1 prescan bias records from " + packets.size() + " PreScan packets:");
        for (BiasRecordDt r : records) {
            System.out.printf("  row %d strip %d sample %d: %d knots, bias %s ADU, errors %s, gain %.4f,"
                + " noise %.2f e-%n", r.getCcdRow(), r.getCcdStrip(), r.getSampleNumber(), r.getNumDataPoints(),
                fmt(r.getSplineCoeffs(), 2), fmt(r.getCoeffErrors(), 2), r.getGain(),
                r.getMeasuredTotalDetectionNoise());
        }

        // A bright transit (G class 2): 12 samples in AF1 and 12 in AF2, a star of 20000 e- at AL 0.7 pix
        // on 10 e- of background, in ADU on top of the bias.
        AstroObservationImpl ao = new AstroObservationImpl();
        ao.setTransitId(TransitIdParser.generateTransitId(AF1_OBMT / 50, (byte) 0, ROW.getCcdRowNumber(),
            (short) 1000));
        ao.setResRefTime((short) ((AF1_OBMT / 50) & 63));
        ao.setGClass((byte) 2);
        ao.setAcWinCoord(new byte[10]);
        SwsInfo sws = SwsUtil.getSwsInfo(ao, STRIP);
        // The first AL coordinate of the transmitted window, in TDI periods, times TDI_TO_NANOSEC
        // gives the time used for every bias lookup below.
        long lineNs = BasicObservationUtils.getWindowAlCoords(ao, STRIP, SamplingStrategy.TRANSMITTED)[0]
            * Params.TDI_TO_NANOSEC;

        // Bias, gain and noise of the device at the window's first TDI line.
        BiasPrescanManager prescan = BiasFactory.getNewBiasPrescanManager(records);
        Device dev = Device.of(ROW, STRIP);
        // Element 0 is the bias and element 1 its error; the printout sets them beside the true
        // bias(lineNs).
        double[] served = prescan.getInstantaneousBiasWithError(lineNs, dev);
        double gain = prescan.getBiasPrescanGain(dev, lineNs);
        double ron = prescan.getBiasPrescanMeasuredTotalDetectionNoise(dev, lineNs);
        System.out.printf("A2 bias served for %s at %d ns: %.3f +- %.3f ADU (true %.3f), status %s,"
            + " gain %.4f ADU/e-, noise %.2f e-%n", dev, lineNs, served[0], served[1], bias(lineNs),
            prescan.getBiasPrescanStatus(dev, lineNs), gain, ron);

        // The same sampler is passed to WindowModellerIPDSingle later, so the fit models the star
        // with the LSF that generated it.
        ELSFGaussianSampler lsf = new ELSFGaussianSampler(new ElsfObservationKeyImpl(), solutionKey(sws));
        lsf.setLocation(0.7);
        // Samples at AL location 0.7, scaled below by the 20000 e- flux.
        double[] star = lsf.getModelSamples(sws);
        // AF1 samples fill the first half and AF2 samples the second half; both halves get
        // identical values.
        int[] af = new int[2 * star.length];
        for (int i = 0; i < star.length; i++) {
            double e = 20000 * star[i] + 10;
            // Adds Gaussian noise of sigma sqrt(e + ron^2), shot plus read noise. For example, e =
            // 2010 e- with ron = 5 e- gives sigma = sqrt(2035) ≈ 45 e-.
            e += Math.sqrt(e + ron * ron) * noise.nextGaussian();
            // Converts to ADU with the served gain (ADU/e-) on top of the true bias at the window
            // time.
            af[i] = af[star.length + i] = (int) Math.round(bias(lineNs) + gain * e);
        }
        ao.setAfSamples(af);

        // Bias per sample and the samples in electrons.
        BiasManager biasManager = BiasFactory.getNewBiasManager(records);
        // Both calls work on the STRIP (AF2) samples, which the next print shows as the second
        // half of af.
        double[] sampleBias = biasManager.getWindowSampleBiases(ao, STRIP);
        double[] electrons = biasManager.getWindowSamplesWithoutBias(ao, STRIP);
        System.out.println("A3 " + STRIP + " samples [ADU]: " + Arrays.toString(Arrays.copyOfRange(af, star.length, af.length)));
        System.out.println("   bias per sample [ADU]: " + fmt(sampleBias, 2));
        System.out.println("   samples in electrons: " + fmt(electrons, 1));
        System.out.println("   mitigation: " + biasManager.getBiasMitigationTypeForLastProcessedWindow());

        // AL location and flux fitted to the electrons, with the Gaussian LSF.
        IPDImpl ipd = new IPDImpl();
        ipd.reset();
        ipd.setSwsInfo(sws);
        ipd.setDataValues(electrons);
        // A mask of all false entries.
        ipd.setIpdMask(new boolean[electrons.length]);
        double[] bkg = new double[electrons.length];
        Arrays.fill(bkg, 10);
        ipd.setBackground(bkg);
        ipd.setReadOutNoise(ron);
        // Starts from location 0 and a flux equal to the summed electrons less the 10 e-
        // background per sample; with 12 samples, 120 e- is subtracted.
        ipd.setInitialParamEstimates(new double[] { 0, Arrays.stream(electrons).sum() - 10 * electrons.length });
        // The background stays at the 10 e- given above instead of being fitted.
        ipd.setFitLocalBackground(false);
        ipd.setAbsoluteTolerances(IpdUtils.getAbsoluteTolerances(STRIP, sws.is2D(), false));
        ipd.setFracError(IpdUtils.getFracError());
        ipd.setMaxIter(IpdUtils.getMaxIter());
        ipd.setWinModeller(new WindowModellerIPDSingle(lsf, sws, false));
        ipd.invoke();
        // Index 0 is the AL location [pix] and index 1 the flux [e-], as printed below.
        double[] p = ipd.getNewParamEstimates();
        double[] err = ipd.getNewParamErrors();
        System.out.printf("G1 IPD %s after %d iterations: AL location %.3f +- %.3f pix (true 0.7),"
            + " flux %.0f +- %.0f e- (true 20000), chi2 %.1f for %d dof%n", ipd.getIpdStatus(),
            ipd.getIterationCount(), p[0], err[0], p[1], err[1], ipd.getIpdChi2Proxy(), ipd.getIpdDoF());
    }

    /**
     * Builds the LSF solution key for FOV1, the example's row and strip, no gate, and the window
     * class taken from the SWS info.
     */
    static ElsfSolutionKeyImpl solutionKey(SwsInfo sws) {
        ElsfSolutionKeyImpl key = new ElsfSolutionKeyImpl();
        key.setSolutionKeyFoV(FOV.FOV1);
        key.setCcdRow(ROW);
        key.setCcdStrip(STRIP);
        key.setCcdGate(CCD_GATE.NOGATE);
        key.setWinClass(sws.getWindowClass());
        return key;
    }

    /**
     * Joins the values, each formatted to the given number of decimals, as "[a, b, ...]"; an empty
     * array gives "[]".
     */
    static String fmt(double[] v, int decimals) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < v.length; i++) {
            s.append(i == 0 ? "" : ", ").append(String.format("%." + decimals + "f", v[i]));
        }
        return s.append("]").toString();
    }
}
