/*
 * Tests how BiasManager debiases the windows of one synthetic transit against fixed prescan
 * records. Every test shares RECS, which holds one linear record each for SM1 and AF2, and the
 * transit built by transit(). Expected biases come from prescanBias evaluated at the window's
 * first transmitted TDI line. nuManager adds a PARTIAL-mode NU library whose common baseline is 7
 * ADU, so the tests can check that the baseline is added per TDI line and that its variance is
 * summed in quadrature. The last test covers how the factory chooses a mitigation type and which
 * constructions are rejected.
 */
package gaia.cu5.caltools.bias.manager;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AcShiftsImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;
import gaia.cu5.caltools.util.observation.SamplingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * Debiasing of a science window: the bias of each transmitted sample from the prescan model at the
 * window's first TDI line (plus the NU common baseline with NU libraries), and the samples in
 * electrons.
 */
public class BiasManagerWindowTest extends CalibrationToolsTestCase {

    /**
     * Transit time in ns; the prescan records are centred on it so the window falls inside their
     * span.
     */
    private static final long AF1_OBMT = 2055L * 21_600_000_000_000L + 6_172_839_450L;
    private static final long HALF_SPAN = 1_000_000_000_000L;
    private static final CCD_ROW ROW = CCD_ROW.ROW5;
    /** Prescan records rise linearly from 1000 to 1100 ADU over AF1_OBMT -+ HALF_SPAN; gain 0.26. */
    private static final List<BiasRecordDt> RECS = Arrays.asList(record(CCD_STRIP.SM1), record(CCD_STRIP.AF2));

    /**
     * Two knots at AF1_OBMT - HALF_SPAN and AF1_OBMT + HALF_SPAN with values 1000 and 1100 and
     * knot errors 0.5, one record per strip the tests query.
     */
    private static BiasRecordDt record(CCD_STRIP strip) {
        return BiasPrescanManagerServeTest.rec(ROW, strip, 2, new long[] { AF1_OBMT - HALF_SPAN, AF1_OBMT + HALF_SPAN },
            new double[] { 1000, 1100 }, new double[] { 0.5, 0.5 });
    }

    /**
     * Linear interpolation between the two knots: AF1_OBMT gives 1050, AF1_OBMT + HALF_SPAN gives
     * 1100. It matches the manager only for times within the records' span.
     */
    private static double prescanBias(long ns) {
        return 1050 + 50.0 * (ns - AF1_OBMT) / HALF_SPAN;
    }

    /** A bright transit (G class 2: SM 20 x 3 samples of 2 x 2 hardware samples, AF 12 samples of 1). */
    private static AstroObservationImpl transit() {
        // The transit id is built from the time divided by 50, and resRefTime keeps the low six
        // bits of that same value.
        long obmt50 = AF1_OBMT / 50;
        AstroObservationImpl ao = new AstroObservationImpl();
        ao.setTransitId(TransitIdParser.generateTransitId(obmt50, (byte) 0, ROW.getCcdRowNumber(), (short) 1000));
        ao.setResRefTime((short) (obmt50 & 63));
        ao.setGClass((byte) 2);
        ao.setAcWinCoord(new byte[10]);
        // 60 SM values and 24 AF values; the AF array holds 12 samples for AF1 followed by 12 for
        // AF2, which is why AF2 reads from index 12.
        int[] sm = new int[60];
        for (int i = 0; i < sm.length; i++) {
            sm[i] = 9000 + i;
        }
        int[] af = new int[24];
        for (int i = 0; i < af.length; i++) {
            af[i] = 3000 + 10 * i;
        }
        ao.setSmSamples(sm);
        ao.setAfSamples(af);
        return ao;
    }

    /**
     * AL coordinate of the window's first transmitted sample in TDI lines; callers multiply it by
     * TDI_TO_NANOSEC before evaluating prescanBias.
     */
    private static long firstLine(AstroObservationImpl ao, CCD_STRIP strip) throws GaiaException {
        return BasicObservationUtils.getWindowAlCoords(ao, strip, SamplingStrategy.TRANSMITTED)[0];
    }

    @Test
    public void prescanBiasPerSampleAndSamplesInElectrons() throws GaiaException {
        AstroObservationImpl ao = transit();
        BiasManager bm = BiasFactory.getNewBiasManager(RECS);

        // Every sample of the window gets this one value, because the model is evaluated only at
        // the window's first line.
        double bSm = prescanBias(firstLine(ao, CCD_STRIP.SM1) * Params.TDI_TO_NANOSEC);
        double[][] sm = bm.getWindowSampleBiasesAndError(ao, CCD_STRIP.SM1);
        Assert.assertEquals(60, sm[0].length);
        for (int i = 0; i < 60; i++) {
            // 2 x 2 hardware samples a transmitted sample
            Assert.assertEquals(4 * bSm, sm[0][i], 1e-6);
            // The error scales by 4 just as the bias does: four hardware samples with knot error
            // 0.5 each.
            Assert.assertEquals(4 * 0.5, sm[1][i], 1e-9);
        }

        double bAf = prescanBias(firstLine(ao, CCD_STRIP.AF2) * Params.TDI_TO_NANOSEC);
        double[] af = bm.getWindowSampleBiases(ao, CCD_STRIP.AF2);
        double[] electrons = bm.getWindowSamplesWithoutBias(ao, CCD_STRIP.AF2);
        Assert.assertEquals(12, af.length);
        for (int i = 0; i < 12; i++) {
            Assert.assertEquals(bAf, af[i], 1e-6);
            // AF2 samples follow the 12 of AF1.
            Assert.assertEquals((3000 + 10 * (12 + i) - bAf) / 0.26f, electrons[i], 1e-4);
        }
        Assert.assertEquals(BiasMitigationType.PRESCAN, bm.getBiasMitigationTypeForLastProcessedWindow());
    }

    @Test
    public void nuCommonBaselineAddedFromLibraryStartInTdiLines() throws GaiaException {
        AstroObservationImpl ao = transit();
        // The library applies from 100000 TDI lines before the transit on.
        long libStartTdi = AF1_OBMT / Params.TDI_TO_NANOSEC - 100_000;
        BiasManager bm = nuManager(libStartTdi, true);
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY, bm.getBiasMitigationType());

        // Mitigation of a TDI line: prescan only before the library, common baseline from its first line.
        Device af2 = Device.of(ROW, CCD_STRIP.AF2);
        // The boundary is inclusive: one line before libStartTdi is prescan only, and libStartTdi
        // itself already gets the common baseline.
        Assert.assertEquals(BiasMitigationType.PRESCAN, bm.getBiasMitigationType(af2, libStartTdi - 1));
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY, bm.getBiasMitigationType(af2, libStartTdi));

        double bAf = prescanBias(firstLine(ao, CCD_STRIP.AF2) * Params.TDI_TO_NANOSEC);
        double[][] af = bm.getWindowSampleBiasesAndError(ao, CCD_STRIP.AF2);
        // The default common-baseline covariance is 0.001; errors add in quadrature.
        double err = Math.sqrt(0.5 * 0.5 + 0.001);
        for (int i = 0; i < 12; i++) {
            // The common baseline of 7 ADU set in nuManager is added on top of the prescan bias.
            Assert.assertEquals(bAf + 7, af[0][i], 1e-6);
            Assert.assertEquals(err, af[1][i], 1e-9);
        }

        double bSm = prescanBias(firstLine(ao, CCD_STRIP.SM1) * Params.TDI_TO_NANOSEC);
        for (double b : bm.getWindowSampleBiases(ao, CCD_STRIP.SM1)) {
            // The baseline is added per hardware sample before the 2 x 2 binning is applied, so
            // each SM value is 4 times (bSm + 7).
            Assert.assertEquals(4 * (bSm + 7), b, 1e-6);
        }
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY,
            bm.getBiasMitigationTypeForLastProcessedWindow());

        // This queries the encapsulated NU manager directly at AC position 14, ten lines into the
        // library, and returns the value and its error.
        Double[] offset = bm.getEncapsulatedBiasNuManager().getBiasNuOffsetForTdiLineAndAcPos(Device.of(ROW, CCD_STRIP.SM1),
            libStartTdi + 10, (short) 14);
        // The common baseline alone (default glitch and flush amplitudes are 0); its variance is the default 0.001
        // of the common baseline plus 0.001 of the glitch's constant term (its decaying terms have died away).
        Assert.assertEquals(7, offset[0], 1e-12);
        Assert.assertEquals(Math.sqrt(0.002), offset[1], 1e-12);
    }

    @Test
    public void partialModeServesTheCommonBaselineWhereTheFullModelExistsToo() throws GaiaException {
        AstroObservationImpl ao = transit();
        long libStartTdi = AF1_OBMT / Params.TDI_TO_NANOSEC - 100_000;
        // Same setup as in the earlier NU test, with the library valid throughout the window.
        BiasManager bm = nuManager(libStartTdi, true);
        // SM has its full model without object logs; PARTIAL mode still serves the common baseline only.
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY,
            bm.getBiasMitigationType(Device.of(ROW, CCD_STRIP.SM1), libStartTdi));
        double[][] sm = bm.getWindowSampleBiasesAndError(ao, CCD_STRIP.SM1);
        for (double e : sm[1]) {
            // The common baseline's variance 0.001, not the 0.002 of the full model.
            Assert.assertEquals(4 * Math.sqrt(0.5 * 0.5 + 0.001), e, 1e-9);
        }
    }

    /** A manager in PARTIAL mode with a library of default parameters (common baseline 7 ADU) from libStartTdi on. */
    private static BiasManager nuManager(long libStartTdi, boolean errors) throws GaiaException {
        // The default parameters are valid from libStartNs on; only the first common-baseline term
        // is overwritten with 7 ADU.
        long libStartNs = libStartTdi * Params.TDI_TO_NANOSEC;
        List<DeviceParam03> params = new ArrayList<>(BiasNonUniformityDefaultUtils.getDefaultDeviceParam03sForSmAfXp(
            Range.between(libStartNs, Long.MAX_VALUE), DeviceParam03.class));
        for (DeviceParam03 p : params) {
            p.getCommonBaseline()[0].setCoeffs(new double[] { 7.0 });
        }
        BiasNUCalibrationLibraryImpl lib = new BiasNUCalibrationLibraryImpl();
        lib.setDeviceParameters(params.toArray(new DeviceParam03[0]));
        lib.setObmtStartTime(libStartNs);
        return BiasFactory.getNewBiasManager(new BiasNUCalibrationLibrary[] { lib }, new long[] { libStartNs }, RECS, errors);
    }

    @Test
    public void windowStraddlingTheLibraryStartGetsTheCommonBaselineFromItsFirstLine() throws GaiaException {
        AstroObservationImpl ao = transit();
        long first = firstLine(ao, CCD_STRIP.AF2);
        // AF samples are one TDI line each: the first two lie before the library
        BiasManager bm = nuManager(first + 2, false);
        double[] af = bm.getWindowSampleBiases(ao, CCD_STRIP.AF2);
        double bAf = prescanBias(first * Params.TDI_TO_NANOSEC);
        for (int i = 0; i < 12; i++) {
            Assert.assertEquals(bAf + (i < 2 ? 0 : 7), af[i], 1e-6);
        }
    }

    @Test
    public void mitigationTypeFromInputsAndInconsistentRequests() throws GaiaException {
        List<DeviceParam03> params = Collections.singletonList(BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW,
            CCD_STRIP.AF2, (byte) 1, (byte) 0, Range.between(0L, Long.MAX_VALUE), DeviceParam03.class));
        List<ObjectLogAFXP> ols = Collections.<ObjectLogAFXP> singletonList(new ObjectLogAFXPImpl());
        List<AcShifts> shifts = Collections.<AcShifts> singletonList(new AcShiftsImpl());
        List<DeviceParam03> none = Collections.emptyList();

        // Without prescan records the factory returns null, even when NU parameters exist.
        Assert.assertNull(BiasFactory.getBiasMitigationType(params, Collections.<BiasRecordDt> emptyList(), ols, shifts));
        // With no NU parameters the type is PRESCAN, whatever object logs and shifts are given.
        Assert.assertEquals(BiasMitigationType.PRESCAN, BiasFactory.getBiasMitigationType(none, RECS, ols, shifts));
        // Missing AC shifts limit the NU part to PARTIAL; with shifts too the type becomes FULL.
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY,
            BiasFactory.getBiasMitigationType(params, RECS, ols, null));
        Assert.assertEquals(BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY,
            BiasFactory.getBiasMitigationType(params, RECS, ols, shifts));

        // The prescan manager is built first, so the last construction lacks only the NU manager
        // that its NU mitigation type needs.
        BiasPrescanManager psm = BiasFactory.getNewBiasPrescanManager(RECS);
        assertRejected(() -> BiasFactory.getNewBiasManager(RECS, null, null, null, null, null));
        assertRejected(() -> new BiasManager(null, null, BiasMitigationType.PRESCAN));
        assertRejected(() -> new BiasManager(psm, null, BiasMitigationType.PRESCAN_AND_PARTIAL_NON_UNIFORMITY));
    }

    private interface Build {
        void run() throws GaiaException;
    }

    /**
     * Passes only when build throws CalibrationToolsInvalidDataException; finishing without an
     * exception fails the test, and any other GaiaException propagates and fails it as well.
     */
    private static void assertRejected(Build build) throws GaiaException {
        try {
            build.run();
            Assert.fail("accepted");
        } catch (CalibrationToolsInvalidDataException e) {
            // expected
        }
    }
}
